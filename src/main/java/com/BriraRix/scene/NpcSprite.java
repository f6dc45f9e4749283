/*
 * Drives one non-player character on the map from a PlayerRecord. The constructor turns tile
 * coordinates into world pixels. requestLoad then fetches the sprite sheet, either straight from
 * SpriteLoader.cache or through GameView.spawnEffect, and the sheet comes back as message -21. The
 * next draw sees the new defaultFrame and calls setTarget, which rebinds the frames and hitboxes
 * and schedules an animation task on GameScene2.imageCacheA. That task's -7 ticks advance the
 * frame counters. draw with mode 1 culls against the camera and disposes the sprite once it leaves
 * view, and getDamage handles a tap by playing a skill effect, interacting within range, or
 * walking toward the character.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final  class NpcSprite extends Unit {
    /**
     * Cycle length for altFrameIndex, copied from baseFrame.attributes[0] in the constructor.
     */
    private byte baseDirection;
    private byte altFrameIndex;
    /**
     * Current frame within row frameIndex of the bound sheet; it wraps at frameCounts[frameIndex]
     * and setTarget resets it to 0.
     */
    private byte frameIndex2;
    /**
     * Task from GameScene2.imageCacheA.schedule, created at most once by setTarget while non-null;
     * dispose cancels it and sets it to null.
     */
    ScheduledTask animHandle;
    public SpriteLayer baseFrame;
    public SpriteLayer defaultFrame;
    public SpriteLayer target;
    /**
     * Frame count per row of the bound sheet (target.attributes), indexed by frameIndex.
     */
    byte[] frameCounts;
    PlayerRecord spawn;
    GameScene cameraView;
    /**
     * Cache entry currently held; it is released before being replaced and again in dispose, so at
     * most one entry is kept.
     */
    CacheEntry pendingLoad;
    short labelOffset;
    /**
     * Milliseconds until the next frame: modeQ * 50, so modeQ 4 gives 200 ms, or a random pause on
     * the last frame of a row.
     */
    int frameDelay;
    long lastFrameTime;
    /**
     * 0 means no load has been requested; requestLoad sets 1, and dispose or a -21 arriving after
     * disposal set it back to 0.
     */
    byte loadState;
    int labelColor;
    /**
     * Zero disables the expiry check in draw; otherwise draw compares it with the time elapsed
     * since stateTimer.
     */
    int timeoutMs;
    short labelX;
    short labelY;
    short rightX;
    long lastAnimTime;
    long stateTimer;
    SpriteFrame currentFrame;
    /**
     * Set by draw in mode 1; when false, draw disposes the sprite instead of painting it.
     */
    boolean inRange;
    FrameAnimation child2;
    /** Effects attached to this sprite (GameView.handleSpawnMonster adds them; drawn with the sprite). */
    TimedEffect effects = new TimedEffect();

    public NpcSprite(GameView game, PlayerRecord spawn) {

        this.game = game;
        state = 0;
        this.loadState = 0;
        hitState = 0;
        this.spawn = spawn;
        this.baseFrame = game.imageSet8;

        this.baseDirection = this.baseFrame.attributes[0];
        kind = spawn.layer;

        level = spawn.level;
        label = spawn.name;
        frameIndex2 = 0;
        timer = 0;
        frameIndex = spawn.flipY;

        hitboxIndex = spawn.flipX;
        animHandle = null;
        //精灵所属区域场景
        cameraView = this.game.game.buffPanel;
        uid = spawn.timeA;
        offsetX = spawn.left;
        offsetY = spawn.top;
        //左上坐标 + 精灵宽度 / 2
        originX = (short) (offsetX * MainUser.tileWidth + spawn.right / 2);
        //左上坐标 - 精灵高度
        originY = (short) (offsetY * MainUser.tileHeight - spawn.bottom);
        // rightX is the right edge in world pixels. With tileWidth 16, offsetX 3 and width 32,
        // originX is 64 and rightX is 96.
        rightX = (short) (originX + spawn.right);

        labelX = 0;
        labelY = 0;
        this.altFrameIndex = 0;
        active = false;
        lastDir = 0;
        frameDelay = 0;
        lastFrameTime = System.currentTimeMillis();
        lastAnimTime = lastFrameTime;
        stateTimer = 0L;
        timeoutMs = 0;

        if (this.label == null) {
            this.label = "";
        }
        inRange = false;
        // Kind 4 starts non-solid, update makes it solid, and message -37 clears it again; the
        // name label is only drawn while solid.
        if (kind == 4) {
            solid = false;
        } else {
            solid = true;
        }
        this.defaultFrame = this.game.imageSet10;
        // Kind 3 gets a different label colour from all other kinds; both values are ARGB ints
        // passed to Paint.setColor.
        if (this.kind == 3) {
            this.labelColor = -7155971;
        } else {
            this.labelColor = -15139109;
        }
    }

    @Override
    public final void dispose() {
        // Clears the map view's target lock first so that it does not keep pointing at a disposed
        // sprite.
        if (GameScene2.mapView.targetLocked && GameScene2.mapView.lockedTarget == this) {
            GameScene2.mapView.clearTarget();
        }
        // State 1 marks the sprite as disposed; a -21 arriving afterwards releases its entry
        // instead of keeping it.
        this.state = 1;
        if (this.pendingLoad != null) {
            SpriteLoader.cache.releaseSprite(this.pendingLoad);
            this.pendingLoad = null;
        }
        if (this.child2 != null) {
            this.child2.dispose();
        }
        if (this.animHandle != null) {
            AnimationThread scheduler = GameScene2.imageCacheA;
            AnimationThread.cancelTask(this.animHandle);
            this.animHandle = null;
        }
        this.loadState = 0;
    }

    @Override
    protected final void handleMessage(int source /* unused */, int param1 /* unused */, int code, int value, Object data) {

        switch (code) {
            case 1:
                this.game.requestRedraw();
                break;
            case -7:
                //动画帧/方向切换
                if (active) {
                    long currentTime = System.currentTimeMillis();
                    // With frameCounts[frameIndex] = 4, frameIndex2 runs 0,1,2,3,0. On reaching 3,
                    // if sprite.endX is not -1, the delay is randomised between endX and endY,
                    // which holds the last frame longer.
                    if (currentTime - lastFrameTime > frameDelay) {
                        lastFrameTime = currentTime;
                        if (this.frameIndex2 + 1 >= frameCounts[frameIndex]) {
                            this.frameIndex2 = 0;
                        } else {
                            this.frameIndex2 = (byte) (this.frameIndex2 + 1);
                        }
                        if (this.frameIndex2 + 1 >= frameCounts[frameIndex] && this.sprite.endX != -1) {
                            frameDelay = game.randomBetween(this.sprite.endX, this.sprite.endY);
                        } else {
                            frameDelay = this.sprite.modeQ * 50;
                        }
                    }
                    // The overhead marker animates on its own clock, lastAnimTime, using
                    // baseFrame.modeQ * 50 ms.
                    if (currentTime - lastAnimTime > baseFrame.modeQ * 50) {
                        lastAnimTime = currentTime;
                        if (this.altFrameIndex + 1 >= this.baseDirection) {
                            this.altFrameIndex = 0;
                        } else {
                            this.altFrameIndex = (byte) (this.altFrameIndex + 1);
                        }
                    }
                    game.requestRedraw();
                }
                break;
            case -21:
                //图集异步加载完成
                timer = 0;
                if (state == 1) {
                    SpriteLoader.cache.releaseSprite((CacheEntry) data);
                    this.loadState = 0;
                } else {
                    // Releases the previous entry before taking the new one, so cache references
                    // do not pile up.
                    if (this.pendingLoad != null) {
                        SpriteLoader.cache.releaseSprite(this.pendingLoad);
                    }
                    this.pendingLoad = (CacheEntry) data;
                    // Only defaultFrame changes here; draw notices that sprite differs from it and
                    // calls setTarget.
                    defaultFrame = (SpriteLayer) this.pendingLoad.value;
                }
                break;
            case -37:
                if (this.child2 != null) {
                    this.child2.pause();
                }
                if (this.kind == 4) {
                    this.solid = false;
                }
                //重绘触发
                game.requestRedraw();
                break;
            case -100:
                //触发异步加载
                if (value == 1 && timer == 0) {
                    timer = 1;
                    loadState = 0;
                    requestLoad();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected final void draw(Canvas canvas, Paint paint) {

        if (active && solid) {
            paint.setColor(0xff000000);
            // Draws a black copy offset by (-1, +1) under the coloured text as a shadow. The
            // hitbox y of row frameIndex, column hitboxIndex, minus fontAscent gives the baseline.
            canvas.drawText(label, startX + labelOffset - 1, startY + 1 + hitboxes[frameIndex][hitboxIndex].y - GameView.fontAscent, paint);
            paint.setColor(labelColor);
            canvas.drawText(label, startX + labelOffset, startY + hitboxes[frameIndex][hitboxIndex].y - GameView.fontAscent, paint);
        }
    }

    public final void setTarget(SpriteLayer target) {

        this.target = target;
        frameIndex2 = 0;
        //originX= offsetX* MainUser.tileWidth- target.width
        originX = (short) ((offsetX * MainUser.tileWidth) - target.width);
        //originY= offsetY* MainUser.tileHeight- target.height
        originY = (short) ((offsetY * MainUser.tileHeight) - target.height);
        // Centres the label over the frame: with target.startY 48 and a text width of 30,
        // labelOffset is 9.
        labelOffset = (short) ((target.startY - GameView.paint.measureText(label)) / 2);
        target.count -= baseFrame.startX;
        frameCounts = target.attributes;
        //startX= originX- cameraX
        startX = (short) (originX - game.cameraX);
        //startY= originY- cameraY
        startY = (short) (originY - game.cameraY);
        //labelX=(originX- cameraX)+ (target.width- baseFrame.startY/2)
        labelX = (short) (startX + (target.width - baseFrame.startY / 2));
        //labelY=originY- cameraY- fontLineHeightRaw- baseFrame.startX
        labelY = (short) ((startY - GameView.fontLineHeightRaw) - baseFrame.startX);
        
        // The task is scheduled with 100 only the first time; later calls set index back to 100
        // instead of scheduling a second task.
        if (this.animHandle == null) {
            this.animHandle = GameScene2.imageCacheA.schedule(this, 100);
        } else {
            this.animHandle.index = 100;
        }
        
        frameDelay = target.modeQ * 50;
        hitboxes = target.cells;
        this.sprite = target;
        
        //child精灵
        if (child2 == null) {
            // The child animation is created lazily, then fed the new sheet through message -4 and
            // placed relative to startX and startY.
            child2 = new FrameAnimation(this, game, (byte) 5, (byte) 1);
        }
        child2.handleMessage(0, 0, -4, 0, target);
        child2.originX = (short) (this.startX + child2.posX);
        child2.originY = (short) (this.startY + child2.posY);

        game.requestRedraw();
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int mode) {

        boolean result = true;
        // A disposed sprite reports false and draws nothing.
        if (state == 1) {
            result = false;
        } else {
            if (mode == 1) {
                // The sprite counts as out of view when the camera is more than mapViewW past its
                // right edge, or originY exceeds targetY by more than mapViewH. When mode is not
                // 1, inRange keeps its last value.
                if ((game.cameraX - rightX) > game.mapViewW || (originY - game.targetY) > game.mapViewH) {
                    //不在相机视野范围
                    active = false;
                    inRange = false;
                } else {
                    //在相机视野范围内
                    inRange = true;
                    if (child2 != null) {
                        active = true;
                        startX = (short) (this.originX - game.cameraX);
                        startY = (short) (this.originY - game.cameraY);
                        child2.originX = (short) (startX + child2.posX);
                        child2.originY = (short) (startY + child2.posY);
                        labelX = (short) (startX + (this.sprite.width - baseFrame.startY / 2));
                        labelY = (short) ((startY - GameView.fontLineHeightRaw) - baseFrame.startX);
                    }
                }
            }
            //生命周期过期
            if (this.timeoutMs != 0 && System.currentTimeMillis() - this.stateTimer >= this.timeoutMs) {
                // On expiry the unit is removed only when its tile is near the view; either way
                // this pass draws nothing.
                if (game.isNearView(offsetX, offsetY)) {
                    game.removeUnitById(uid, offsetX, offsetY);
                }
                result = true;
            } else if (!inRange) {
                //不在相机视野范围释放
                this.dispose();
                this.state = 0;
                this.defaultFrame = game.imageSet10;
                result = true;
            } else {
                //主动触发异步加载精灵
                if (this.loadState == 0) {
                    this.requestLoad();
                }
                //自动更换精灵
                if (this.sprite != defaultFrame) {
                    this.setTarget(defaultFrame);
                }

                target = sprite;
                child2.draw(canvas, paint, mode);
                
                target.drawBlock(startX, startY, frameIndex, hitboxIndex, frameIndex2, canvas);
                GameView.drawActors(canvas, paint, effects);
                
                // The marker is drawn only for flagB below 9, and flagB picks its row in both
                // baseFrame and GameView.sprites1.
                if (spawn.flagB < 9) {
                    baseFrame.drawBlock(labelX, labelY, spawn.flagB, (byte) 0, altFrameIndex, canvas);
                    
                    //在场景图层上按 1/8 比例绘制标记
                    GameScene cameraView = this.cameraView;
                    int mode2 = spawn.flagB;
                    short screenX = this.originX;
                    short screenY = this.originY;
                    if (cameraView.active) {
                        SpriteLayer overlaySet = GameView.sprites1;
                        // Scales world pixels to the 1/8 overview canvas: origin (640, 320) with
                        // offsets (10, 5) lands at (70, 35).
                        int drawX = (screenX / 8) - cameraView.offsetX;
                        int drawY = (screenY / 8) - cameraView.offsetY;
                        int frameIndex = mode2 + 0;
                        overlaySet.drawBlock(drawX, drawY, (byte) frameIndex, (byte) 0, (byte) 0, cameraView.canvas);
                    }
                }
                
                active = true;
            }
        }
        return result;
    }

    @Override
    protected final byte update() {

        // Registers the sprite in the grid on every update, before the child animation is updated.
        this.game.game.addToGrid(this, true);
        //FrameAnimation
        if (child2 != null) {
            this.child2.update();
        }

        if (kind == 4) {
            solid = true;
        }
        return 0;
    }

    @Override
    protected final int getDamage() {

        // A pending kind-4 skill is aimed at this tile instead of interacting: a kind-10
        // TimedSprite at offsetX/offsetY carries the effect, and the method returns early. Any
        // other pending skill is cancelled, and the tap continues as a normal interaction.
        if (GameView.touchController.skillSlot != null) {
            if (GameView.touchController.skillSlot.kind == 4) {
                FrameBox healthBar = new FrameBox();
                healthBar.left = offsetX;
                healthBar.top = offsetY;
                TimedSprite timedSprite = new TimedSprite((GameView) null, healthBar);
                timedSprite.kind = 10;
                game.game.playEffect(GameView.touchController.skillSlot, timedSprite);
                GameView.touchController.setMarker((byte) -1, (short) 0, (short) 0);
                game.game.redrawPending = true;
                return 1;
            } else {
                GameView.touchController.cancel();
            }
        }

        // The range check is per axis. With the player at (10, 5), the character at (12, 6),
        // levelA 2 and levelB 1, both differences fit, so the interaction is sent.
        if (Math.abs(game.game.tileX - offsetX) <= spawn.levelA && Math.abs(game.game.tileY - offsetY) <= spawn.levelB) {
            if (kind == 4) {
                // Kind 4 sends its tile and uid; other kinds send the spawn record with its
                // extraData through the throttled call.
                GameScene2.connection.sendShortShortLong(offsetX, offsetY, uid);
            } else {
                GameScene2.connection.sendThrottled(spawn, spawn.extraData);
            }
        } else {
            //超出交互范围触发移动
            game.game.requestMove(offsetX, offsetY, (byte) 2, null, spawn);
        }
        GameView.touchController.setMarker((byte) -1, (short) 0, (short) 0);
        game.game.redrawPending = true;
        return 1;
    }

    @Override
    protected final int getCost() {

        // Every interaction reports a cost of 1.
        return 1;
    }

    protected final void requestLoad() {

        // The guard makes this a no-op until dispose or a late -21 puts loadState back to 0.
        if (this.loadState == 0) {
            this.loadState = 1;
            this.state = 0;
            CacheEntry effectSprite = SpriteLoader.cache.getSprite(spawn.spacing);
            // A cached entry in state 2 is delivered at once through the same -21 path. Otherwise
            // GameView.spawnEffect is called with code -21 and this sprite as receiver.
            if (effectSprite != null && effectSprite.state == 2) {
                handleMessage(0, 0, -21, 0, effectSprite);
            } else {
                GameView.spawnEffect(spawn.spacing, (byte) 1, (byte) -21, this, (short) 0);
            }
        }
    }
}
