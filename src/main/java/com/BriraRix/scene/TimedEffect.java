/*
 * Plays a sprite animation for a set time, either drawn relative to a Unit and aligned to its
 * first hitbox, or placed on the screen when there is no unit. The constructor keeps the delay and
 * duration as relative milliseconds. update schedules a task on GameScene2.imageCacheA, makes
 * those times absolute, and takes the SpriteLayer from the cache or requests it, in which case it
 * arrives as message -21. Each -7 message steps frameCounter through repeatCount frames and, at
 * the end of a cycle once time has run out, disposes the effect; draw shows the frame only while
 * active is set.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimedEffect extends Action {
    GameView owner;

    Unit target;
    /**
     * Milliseconds until expiry before update, an absolute time afterwards; -1 never expires, and
     * 0 ends the effect after its first full cycle.
     */
    long expireTime;
    /**
     * Start delay, relative until update adds the start time to it.
     */
    long startTime;
    ScheduledTask timer;
    SpriteLayer frame;
    short pendingId;
    CacheEntry sprite;
    /**
     * Whether frameCounter wraps to 0 after the last frame while time remains; otherwise the last
     * frame is held until expiry.
     */
    boolean loop;

    short tileX;
    short tileY;
    short offsetX;
    short offsetY;
    /**
     * Layer index passed to drawBlock and used to read the default repeatCount from the frame's
     * attributes.
     */
    private byte frameSlot;
    private byte frameCounter;
    byte alignX;
    byte alignY;
    /**
     * Starts at -1; when 0 or more, dispose at expiry is followed by a routed packet carrying
     * cellX and cellY.
     */
    byte linkId;
    byte cellX;
    byte cellY;
    byte repeatCount;
    boolean active;
    /**
     * Time of the last update call, 0 before the first one.
     */
    private long startedAt;

    public TimedEffect() {
    }

    public TimedEffect(Unit unit, int spawnDelay, int duration, short frameListId, short tileX,
            short tileY, short offsetX, short offsetY, byte alignX, byte alignY,
            byte layer, byte repeat) {
        this.owner = GameScene2.mapState;
        // A non-negative duration or -1 loops; any other negative value is made positive and turns
        // looping off, so -3000 keeps 3000 ms without looping.
        if (duration >= 0 || duration == -1) {
            this.expireTime = duration;
            this.loop = true;
        } else {
            this.expireTime = -duration;
            this.loop = false;
        }
        this.startTime = spawnDelay;
        this.target = unit;
        this.pendingId = frameListId;
        this.tileX = tileX;
        this.tileY = tileY;
        this.frameCounter = (byte) 0;
        this.timer = null;
        this.active = false;
        this.originX = offsetX;
        this.originY = offsetY;
        this.offsetX = this.originX;
        this.offsetY = this.originY;
        this.linkId = (byte) -1;
        this.alignX = alignX;
        this.alignY = alignY;
        this.frameSlot = layer;
        this.repeatCount = repeat;
    }

    /**
     * Matches only when both tile coordinates agree, with tileY first in the parameters; an
     * ordinary tile gets a new absolute expiry, or -1 for none, and the method returns true.
     */
    public final boolean trigger(short tileY, short tileX, int duration) {
        if (this.tileX != tileX || this.tileY != tileY) {
            return false;
        }
        // 30000/30001 为特殊值：不设定时长，而是重新启动效果
        if (this.tileX != 30000 && this.tileX != 30001) {
            if (duration == -1) {
                this.expireTime = -1;
            } else {
                this.expireTime = System.currentTimeMillis() + ((long) duration);
            }
        } else if (this.stage == (byte) 1 || this.timer == null) {
            // Special tiles restart only when the effect is disposed or was never started.
            update();
        }
        return true;
    }

    @Override
    protected final byte update() {
        // A running task is cancelled before a new one is scheduled, so restarts do not stack
        // timers.
        if (this.timer != null) {
            AnimationThread thread = GameScene2.imageCacheA;
            AnimationThread.cancelTask(this.timer);
        }
        // A restart turns the times from the previous start back into relative ones.
        if (this.startedAt != 0) {
            this.startTime -= this.startedAt;
            if (this.expireTime > 0) {
                this.expireTime -= this.startedAt;
            }
        }
        // The delay is passed while startTime is still relative: startTime 500 first started at
        // 10000 becomes 10500, and a restart subtracts 10000 to get back to 500 before
        // rescheduling.
        this.timer = GameScene2.imageCacheA.schedule(this, (int) this.startTime);
        this.startedAt = System.currentTimeMillis();
        if (this.expireTime > 0) {
            this.expireTime += this.startedAt;
        }
        this.startTime += this.startedAt;
        // The sprite is loaded once: a cache entry in state 2 is applied immediately, otherwise it
        // is requested and arrives as message -21; pendingId is then cleared.
        if (this.pendingId > (short) 0) {
            this.sprite = SpriteLoader.cache.getSprite(this.pendingId);
            if (this.sprite == null || this.sprite.state != (byte) 2) {
                GameView.spawnEffect(this.pendingId, (byte) 1, (byte) -21, this, (short) 0);
            } else {
                applyFrame((SpriteLayer) this.sprite.value);
            }
            this.pendingId = (short) 0;
        }
        return (byte) 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final void handleMessage(int code, int subCode, int messageType, int extra, Object payload) {
        switch (messageType) {
            case -21:
                // After dispose, a late sprite is released rather than kept.
                if (this.stage == (byte) 1) {
                    SpriteLoader.cache.releaseSprite((CacheEntry) payload);
                } else {
                    this.sprite = (CacheEntry) payload;
                    SpriteLayer layer = (SpriteLayer) this.sprite.value;
                    if (layer != null) {
                        applyFrame(layer);
                    }
                }
                break;
            case -7:
                // Until a frame exists, the timer's index is set to 200 and counting waits; once
                // the frame is present, its modeQ * 50 is used instead and active turns on so draw
                // starts.
                if (!this.active) {
                    if (this.frame == null) {
                        this.timer.index = 200;
                        break;
                    } else {
                        this.timer.index = this.frame.modeQ * 50;
                    }
                    this.active = true;
                }
                // At the last frame the effect ends if expireTime is 0 or has been reached;
                // otherwise looping effects wrap to the first frame and non-looping ones keep the
                // last frame.
                if (this.frameCounter >= this.repeatCount - 1) {
                    if (this.expireTime == 0 || (this.expireTime > 0 && System.currentTimeMillis() >= this.expireTime)) {
                        dispose();
                        if (this.linkId >= (byte) 0) {
                            GameScene2.connection.sendRoutedPacket(this.linkId, this.cellX, this.cellY, null);
                            return;
                        }
                        return;
                    } else if (this.loop) {
                        this.frameCounter = (byte) 0;
                    }
                } else {
                    this.frameCounter = (byte) (this.frameCounter + 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void dispose() {
        this.stage = (byte) 1;
        // The sprite is released unless the frame's triggerId is 4414 or 4415, in which case the
        // reference is kept.
        if (!(this.sprite == null || (this.frame != null && (this.frame.triggerId == (short) 4414 || this.frame.triggerId == (short) 4415)))) {
            SpriteLoader.cache.releaseSprite(this.sprite);
            this.sprite = null;
        }
        if (this.timer != null) {
            AnimationThread thread = GameScene2.imageCacheA;
            AnimationThread.cancelTask(this.timer);
            this.timer = null;
        }
        // Clearing active stops draw from using the frame.
        this.active = false;
    }

    /**
     * Stores the frame, fills in repeatCount from the frame's attributes when it was 0, and
     * positions the effect inside an anchor box: the whole screen without a target, otherwise the
     * target's first hitbox read as x, y, width and height.
     */
    private void applyFrame(SpriteLayer frame) {
        int minX;
        int minY;
        int maxX;
        int maxY;
        this.frame = frame;
        this.frameCounter = (byte) 0;
        if (this.repeatCount == (byte) 0) {
            this.repeatCount = this.frame.attributes[this.frameSlot];
        }
        if (this.target == null) {
            minX = 0;
            minY = 0;
            maxX = GameView.screenWidth;
            maxY = GameView.screenHeight;
        } else if (this.target.hitboxes == null) {
            // A target without hitboxes leaves the offsets as they were.
            return;
        } else {
            FrameRect rect = this.target.hitboxes[0][0];
            minX = rect.x;
            minY = rect.y;
            maxX = rect.width;
            maxY = rect.height;
        }
        this.offsetX = this.originX;
        this.offsetY = this.originY;
        // Align 1 adds the box start, 2 puts the frame's far edge on the box's far edge, 3 centres
        // the frame, and any other value keeps the raw origin; with box x 10, width 100, frame
        // width 40 and origin 0, align 2 gives 70 and align 3 gives 40.
        switch (this.alignX) {
            case (byte)1:
                this.offsetX = (short) (this.offsetX + minX);
                break;
            case (byte)2:
                this.offsetX = (short) ((short) (((maxX + minX) - this.frame.width) + this.offsetX));
                break;
            case (byte)3:
                this.offsetX = (short) ((short) ((((maxX - this.frame.width) / 2) + minX) + this.offsetX));
                break;
        }
        switch (this.alignY) {
            case (byte)1:
                this.offsetY = (short) (this.offsetY + minY);
                return;
            case (byte)2:
                this.offsetY = (short) ((short) (((maxY + minY) - this.frame.height) + this.offsetY));
                return;
            case (byte)3:
                this.offsetY = (short) ((short) ((((maxY - this.frame.height) / 2) + minY) + this.offsetY));
                return;
            default:
                return;
        }
    }

    @Override
    public final int count(int value) {
        return 0;
    }

    @Override
    public final byte evaluate(int first, int second, byte mode) {
        return (byte) 0;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int pass) {
        // A targeted effect is drawn relative to the target's start point; once the target's stage
        // is 1, the effect disposes itself and returns false.
        if (this.active) {
            if (this.target == null) {
                this.frame.drawBlock(this.offsetX, this.offsetY, this.frameSlot, (byte) 0, this.frameCounter, canvas);
            } else if (this.target.stage == (byte) 1) {
                dispose();
                return false;
            } else {
                this.frame.drawBlock(this.target.startX + this.offsetX, this.target.startY + this.offsetY, this.frameSlot, (byte) 0, this.frameCounter, canvas);
            }
        }
        return true;
    }
}
