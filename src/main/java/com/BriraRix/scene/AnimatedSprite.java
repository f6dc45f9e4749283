/*
 * Loads a sprite sheet from the cache, splits it into equal frames and draws either one current
 * frame or a row of listed frames inside its box. The bitmap arrives through message -20, whose
 * cache entry is stored and passed to initFrames; initFrames builds the per-frame source offsets
 * that draw relies on. Layout message -4 aligns the frame inside the box and, when delay is set,
 * requests that load once. Taps flash the end frame for 150 ms and then run a script or notify the
 * owner. dispose sets stage to 1, so a load that arrives later is released at once.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class AnimatedSprite
  extends Entity
{
  /**
   * When true, draw shows only currentFrame, and taps flash and redraw; when false, every entry of
   * frameIndexes is drawn side by side.
   */
  boolean animated;
  CacheEntry cacheEntry;
  /**
   * Passed to spawnEffect on the first -4 layout and then zeroed, so the sheet is requested only
   * once.
   */
  short delay;
  byte endFrame;
  Bitmap frameBitmap;
  short frameHeight;
  /**
   * Frame numbers into clipX/clipY. Element 0 is the start frame, and element 1, if present, is
   * the end frame shown while pressed.
   */
  byte[] frameIndexes;
  short frameWidth;
  boolean showBorder;
  /**
   * Source x of each frame in the sheet, indexed by frame number; clipY holds the matching y. Both
   * stay null until initFrames runs.
   */
  short[] clipX;
  byte currentFrame;
  short[] clipY;
  /**
   * Shift of the frame inside the box, set from layerX during -4 layout; offsetY2 is the same for
   * layerY.
   */
  short offsetX2;
  short offsetY2;
  String label;
  int labelColor;
  boolean showLabel;
  byte startFrame;
  byte state;
  
  @Override
  protected final byte measureFrame(int dx, int dy, int touchX, int touchY)
  {
    byte b = -1;
    // Returns 100 when the point (touchX, touchY) lies inside the bound box, edges included.
    // Otherwise it returns -1 and pause() runs, so leaving the box always triggers pause.
    if ((this.offsetX <= touchX) && (this.offsetX + this.boundWidth >= touchX) && (this.offsetY <= touchY) && (this.offsetY + this.boundHeight >= touchY))
    {
      b = 100;
    }
    else
    {
      pause();
    }
    return b;
  }
  
  @Override
  protected final int resolveIndex(int param, short tag)
  {
    int i = 0;
    if (this.animated)
    {
      // briefly show the pressed frame, then go back to the start frame
      this.currentFrame = this.endFrame;
      // The redraw is requested before the sleep so the pressed frame can appear during the pause.
      this.widget.requestRedrawAll();
      GameView.sleepQuietly(150);
      this.currentFrame = this.startFrame;
      this.widget.requestRedrawAll();
    }
    if (this.dataOne != null) {
      return GameScene2.sceneBuilder.runScript(this, this.dataOne, param, tag);
    }
    if ((this.triggerId != 0) && (this.owner != null)) {
      this.owner.getPower(this, this.triggerId);
    }
    return i;
  }
  
  @Override
  public final void dispose()
  {
    this.stage = 1;
    this.visible = false;
    if (this.cacheEntry != null)
    {
      SpriteLoader.cache.releasePage(this.cacheEntry);
      this.cacheEntry = null;
    }
    this.frameBitmap = null;
  }
  
  @Override
  protected final void handleMessage(int x, int y, int msg, int arg, Object data)
  {
    switch (msg)
    {
    // Ignored here rather than forwarded to the widget.
    case -100: 
      break;
    case -31: 
    {
      // The cache entry's value holds dialog bytes, which are opened together with y.
      byte[] arrayOfByte = (byte[])((CacheEntry)data).value;
      GameView.engine.openDialog(arrayOfByte, y, this);
      break;
    }
    case -20: 
      // Disposed before the load finished: the page is released instead of kept.
      if (this.stage == 1)
      {
        SpriteLoader.cache.releasePage((CacheEntry)data);
        break;
      }
      this.cacheEntry = ((CacheEntry)data);
      this.frameBitmap = ((Bitmap)this.cacheEntry.value);
      // Redraws only if the sprite is already visible.
      initFrames(this.visible);
      break;
    case -14: 
    case -13: 
      super.handleMessage(x, y, msg, arg, data);
      break;
    case -4: 
      super.handleMessage(x, y, msg, arg, data);
      // After the superclass layout, aligns the frame horizontally: 0 left, 1 centred, 2 right;
      // other values keep the previous offset. Example: width 100, frameWidth 40, layerX 1 gives
      // offsetX2 30.
      switch (this.layerX)
      {
      case 0: 
        this.offsetX2 = 0;
        break;
      case 1: 
        this.offsetX2 = ((short)((this.width - this.frameWidth) / 2));
        break;
      case 2: 
        this.offsetX2 = ((short)(this.width - this.frameWidth));
        break;
      default: 
        break;
      }
      switch (this.layerY)
      {
      case 0: 
        this.offsetY2 = 0;
        break;
      case 1: 
        this.offsetY2 = ((short)((this.height - this.frameHeight) / 2));
        break;
      case 2: 
        this.offsetY2 = ((short)(this.height - this.frameHeight));
        break;
      default: 
        break;
      }
      if (this.delay > 0)
      {
        GameView.spawnEffect(this.delay, (byte)0, (byte)-20, this, (short)-1);
        this.delay = 0;
      }
      break;
    case -3: 
      this.widget.requestRedrawAll();
      break;
    default: 
      // Unhandled messages are passed on to the owning widget.
      this.widget.handleMessage(x, y, msg, arg, data);
      break;
    }
  }
  
  /**
   * Needs frameBitmap set and non-zero frame sizes. When redraw is true, the widget is redrawn
   * afterwards.
   */
  public final void initFrames(boolean redraw)
  {
    // Without a frame list, the whole bitmap is one frame numbered 0.
    if (this.frameIndexes == null)
    {
      this.frameIndexes = new byte[1];
      this.frameIndexes[0] = 0;
      this.frameWidth = ((short)this.frameBitmap.getWidth());
      this.frameHeight = ((short)this.frameBitmap.getHeight());
    }
    this.startFrame = this.frameIndexes[0];
    this.endFrame = this.frameIndexes[0];
    if (this.frameIndexes.length >= 2) {
      this.endFrame = this.frameIndexes[1];
    }
    this.currentFrame = this.startFrame;
    // Rows and columns of the sheet. Example: a 128x64 sheet with 32x32 frames gives 2 rows and 4
    // columns (8 frames). Frame 5 is row 1, column 1, so it gets clipX 32 and clipY 32.
    int i = this.frameBitmap.getHeight() / this.frameHeight;
    int j = this.frameBitmap.getWidth() / this.frameWidth;
    this.clipX = new short[i * j];
    this.clipY = new short[this.clipX.length];
    // source offsets of each frame in the sheet, row by row
    for (int k = 0; k < i; k++)
    {
      int n = this.frameHeight * k;
      for (int m = 0; m < j; m++)
      {
        int i1 = j * k + m;
        this.clipX[i1] = ((short)(m * this.frameWidth));
        this.clipY[i1] = ((short)n);
      }
    }
    if (redraw) {
      this.widget.requestRedrawAll();
    }
  }
  
  @Override
  protected final byte update()
  {
    if (this.dataFour != null) {
      GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
    } else if ((this.triggerId != 0) && (this.owner != null)) {
      this.owner.getCritical(this, this.triggerId);
    }
    GameView.touchController.setMessage(this.label);
    byte b = 1;
    return b;
  }
  
  @Override
  protected final int resolveOffset(int param, short tag)
  {
    return this.dataTwo != null ? GameScene2.sceneBuilder.runScript(this, this.dataTwo, param, tag) : 0;
  }
  
  @Override
  protected final int resolveSize(int param, short tag)
  {
    return this.dataThree != null ? GameScene2.sceneBuilder.runScript(this, this.dataThree, param, tag) : 0;
  }
  
  @Override
  protected final void pause()
  {
    if (this.visible)
    {
      if (this.dataFive != null) {
        GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
      }
      this.widget.requestRedrawAll();
      GameView.touchController.setMessage((String)null);
    }
  }
  
  @Override
  protected final int resolveFlags(int param, short tag)
  {
    if (this.animated)
    {
      this.widget.requestRedrawAll();
      this.widget.focusedChild = null;
    }
    int i;
    if (this.dataNine != null)
    {
      i = GameScene2.sceneBuilder.runScript(this, this.dataNine, param, tag);
    }
    else
    {
      if ((this.triggerId != 0) && (this.owner != null)) {
        this.owner.getLevel(this);
      }
      i = 0;
    }
    return i;
  }
  
  public AnimatedSprite(MetricsSource listener, byte[] extras, short align, byte anchorX, byte anchorY, byte layer, short delay, byte[] frameIndexes, short frameWidth, short frameHeight, int x, int y, int width, int height, short triggerId, int flags4, String name, WidgetGroup parent, String label, Object userData)
  {
    super(listener, extras, align, anchorX, anchorY, layer, x, y, width, height, triggerId, flags4, name, parent, (byte)0, userData);
    this.visible = false;
    this.kind = -53;
    this.frameHeight = frameHeight;
    this.frameWidth = frameWidth;
    this.label = label;
    this.state = 0;
    this.frameIndexes = frameIndexes;
    this.labelColor = -16773278;
    // Bits of flags4: 2 shows the name, 524288 enables single-frame animation, and 4 draws a
    // border.
    this.showLabel = GameConnection.hasFlag(this.flags4, 2);
    this.animated = GameConnection.hasFlag(this.flags4, 524288);
    this.showBorder = GameConnection.hasFlag(this.flags4, 4);
    this.delay = delay;
    this.currentFrame = 0;
  }
  
  @Override
  public final boolean draw(Canvas canvas, Paint paint, int pass)
  {
    Bitmap bitmap = this.frameBitmap;
    if (bitmap != null) {
      if (this.animated)
      {
        if (this.clipX != null)
        {
          canvas.save();
          int i = this.posX + this.offsetX2;
          int j = this.offsetY2 + this.screenY;
          canvas.clipRect(i, j, i + this.frameWidth, j + this.frameHeight);
          canvas.drawBitmap(bitmap, i - this.clipX[this.currentFrame], j - this.clipY[this.currentFrame], null);
          canvas.restore();
        }
      }
      else {
        for (int k = 0; k < this.frameIndexes.length; k++)
        {
          canvas.save();
          int i = k * this.frameWidth + this.posX + this.offsetX2;
          int j = this.offsetY2 + this.screenY;
          canvas.clipRect(i, j, i + this.frameWidth, j + this.frameHeight);
          canvas.drawBitmap(bitmap, i - this.clipX[this.frameIndexes[k]], j - this.clipY[this.frameIndexes[k]], null);
          canvas.restore();
        }
      }
    }
    if (this.showLabel)
    {
      paint.setColor(this.labelColor);
      // Centres name in the box: the y value is half the spare height above the line, adjusted by
      // the font ascent, and x is half the spare width.
      int i = (this.height - GameView.fontLineHeightRaw) / 2 + this.screenY - GameView.fontAscent;
      int j = (int)((this.width - GameView.paint.measureText(this.name)) / 2.0F + this.posX);
      canvas.drawText(this.name, j, i, paint);
    }
    if (this.showBorder)
    {
      paint.setColor(-987120);
      // Two rounded rectangles of radius 12, the second inset by one pixel, make a two-pixel
      // border.
      canvas.drawRoundRect(new RectF(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1), 12.0F, 12.0F, paint);
      canvas.drawRoundRect(new RectF(this.posX + 1, this.screenY + 1, this.posX + 1 + this.width - 3, this.screenY + 1 + this.height - 3), 12.0F, 12.0F, paint);
    }
    return true;
  }
}
