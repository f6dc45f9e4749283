/*
 * A map-placed animated unit whose frames come from a cached SpriteLayer keyed by triggerId. When
 * called with pass 1, draw tests whether it lies in the camera view. When visible without a layer
 * it calls loadFrame, which uses a ready cache entry at once or requests one that replies with
 * message -21; once off-screen it disposes and releases the entry. The -21 handler installs the
 * layer and schedules a timer whose -7 ticks step frameCounter against per-frame durations. It may
 * insert pauses of random length, during which nothing is drawn. game.pendingCount goes up for
 * each request and down when -21 arrives.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimedSprite
  extends Unit
{
  CacheEntry cacheEntry;
  SpriteLayer frameData;
  /**
   * Tick counts per frame index, taken from the layer's attributes.
   */
  byte[] frameDurations;
  /**
   * Ticks spent in the current frame; -1 marks a pause.
   */
  byte frameCounter;
  /**
   * 1 while requested or loaded; dispose resets it to 0 so loadFrame can request again.
   */
  byte loadState;
  ScheduledTask tween;
  /**
   * True during a pause; draw skips the frame then.
   */
  boolean playing;
  FrameBox spawn;
  /**
   * Right edge used by the horizontal view test: originX plus spawn.right.
   */
  short startX2;
  boolean visible;
  
  @Override
  public final byte evaluate(int first, int second, byte mode)
  {
    return 0;
  }
  
  @Override
  public final void dispose()
  {
    this.stage = 1;
    this.active = false;
    this.sprite = null;
    if (this.cacheEntry != null)
    {
      SpriteLoader.cache.releaseSprite(this.cacheEntry);
      this.cacheEntry = null;
    }
    if (this.tween != null)
    {
      GameScene2.imageCacheA.cancelTask(this.tween);
      this.tween = null;
    }
    this.loadState = 0;
  }
  
  @Override
  protected final void handleMessage(int x, int y, int msg, int arg, Object data)
  {
    Object entry = data;
    // The loop only lets -100 re-dispatch a cached entry as -21 through continue; every other path
    // returns after one pass.
    while (true)
    {
      switch (msg)
      {
      case -100: 
        if (arg == 1)
        {
          this.game.pendingCount -= 1;
          // A timer of 0 means no request is outstanding.
          if (this.timer == 0)
          {
            this.timer = 1;
            this.loadState = 1;
            this.stage = 0;
            this.game.pendingCount += 1;
            CacheEntry cached = SpriteLoader.cache.getSprite(this.triggerId);
            entry = cached;
            if ((entry != null) && (cached.state == 2))
            {
              // already cached: handle it as a finished load
              msg = -21;
              continue;
            }
            GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
          }
        }
        break;
      case -21: 
      {
        this.game.pendingCount -= 1;
        this.timer = 0;
        // Disposed while loading: the entry is released and the layer is not installed.
        if (this.stage == 1)
        {
          SpriteLoader.cache.releaseSprite((CacheEntry)entry);
          this.loadState = 0;
          break;
        }
        // The previous entry is released first, so only one is held.
        if (this.cacheEntry != null) {
          SpriteLoader.cache.releaseSprite(this.cacheEntry);
        }
        this.cacheEntry = ((CacheEntry)entry);
        SpriteLayer spriteLayer = (SpriteLayer)this.cacheEntry.value;
        this.frameCounter = 0;
        this.frameDurations = spriteLayer.attributes;
        this.startX = ((short)(this.originX - this.game.cameraX));
        this.startY = ((short)(this.originY - this.game.cameraY));
        // A positive modeQ runs the timer at modeQ times 50, e.g. 3 gives 150. With endX set, it
        // starts in a pause of random length between endX and endY. An existing timer is reused by
        // changing its index.
        if (spriteLayer.modeQ > 0)
        {
          if (spriteLayer.endX != -1)
          {
            int i = this.game.randomBetween((int)spriteLayer.endX, (int)spriteLayer.endY);
            this.tween = GameScene2.imageCacheA.schedule(this, i);
            this.frameCounter = -1;
            this.playing = true;
          }
          else if (this.tween == null)
          {
            this.tween = GameScene2.imageCacheA.schedule(this, spriteLayer.modeQ * 50);
          }
          else
          {
            this.tween.index = (spriteLayer.modeQ * 50);
          }
        }
        this.sprite = spriteLayer;
        this.game.requestRedraw();
        break;
      }
      case -7: 
        if (this.active)
        {
          // A pause has ended: the normal interval is restored and the frame restarts at 0.
          if (this.frameCounter == -1)
          {
            this.tween.index = (this.sprite.modeQ * 50);
            this.playing = false;
            this.frameCounter = 0;
            this.game.requestRedraw();
            break;
          }
          // Example: with duration 3 the counter goes 0, 1, 2, and on the tick at 2 the frame
          // ends. It then pauses or restarts at 0.
          if (this.frameCounter + 1 >= this.frameDurations[this.frameIndex])
          {
            if (this.sprite.endX != -1)
            {
              this.tween.index = this.game.randomBetween((int)this.sprite.endX, (int)this.sprite.endY);
              this.playing = true;
              this.frameCounter = -1;
            }
            else
            {
              this.frameCounter = 0;
            }
          }
          else {
            this.frameCounter = ((byte)(this.frameCounter + 1));
          }
          this.game.requestRedraw();
        }
        break;
      default: 
        break;
      }
      return;
    }
  }
  
  @Override
  protected final void draw(Canvas canvas, Paint paint) {}
  
  @Override
  public final boolean draw(Canvas canvas, Paint paint, int pass)
  {
    if (pass == 1)
    {
      // Visibility is recomputed only when pass is 1; other calls reuse the last result.
      if ((this.game.cameraX - this.startX2 <= this.game.mapViewW) && (this.originY - this.game.targetY <= this.game.mapViewH))
      {
        this.visible = true;
        this.active = true;
        this.startX = ((short)(this.originX - this.game.cameraX));
        this.startY = ((short)(this.originY - this.game.cameraY));
      }
      else
      {
        this.visible = false;
        this.active = false;
      }
    }
    if (!this.visible)
    {
      // Off-screen with a layer loaded: dispose frees it.
      if (this.sprite != null) {
        dispose();
      }
    }
    else
    {
      this.frameData = this.sprite;
      if (this.frameData == null) {
        loadFrame();
      } else if (!this.playing) {
        this.frameData.drawBlock(this.startX, this.startY, this.frameIndex, this.hitboxIndex, this.frameCounter, canvas);
      }
    }
    return true;
  }
  
  @Override
  protected final byte update()
  {
    return 0;
  }
  
  public TimedSprite(GameView game, FrameBox spawn)
  {
    this.game = game;
    this.stage = 0;
    this.spawn = spawn;
    this.loadState = 0;
    this.triggerId = spawn.spacing;
    this.frameCounter = 0;
    this.timer = 0;
    this.frameIndex = spawn.flipY;
    this.hitboxIndex = spawn.layer;
    this.tween = null;
    this.offsetX = spawn.left;
    this.offsetY = spawn.top;
    this.originX = ((short)(this.offsetX * MainUser.tileWidth));
    this.originY = ((short)(this.offsetY * MainUser.tileHeight - spawn.bottom));
    this.startX2 = ((short)(this.originX + spawn.right));
    this.visible = false;
    this.active = false;
    this.playing = false;
    this.kind = -2;
  }
  
  @Override
  protected final int getDamage()
  {
    return 0;
  }
  
  @Override
  protected final int getCost()
  {
    return 0;
  }
  
  protected final void loadFrame()
  {
    if (this.loadState == 0)
    {
      this.loadState = 1;
      this.stage = 0;
      this.game.pendingCount += 1;
      CacheEntry cached = SpriteLoader.cache.getSprite(this.triggerId);
      if ((cached != null) && (cached.state == 2)) {
        handleMessage(0, 0, -21, 0, cached);
      } else {
        GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
      }
    }
  }
}
