/*
 * Drives a status window with an icon, a title, two progress displays, a three-digit number and a
 * row of timed icons. The constructor loads the layout bytes and calls draw, which parses them
 * once and caches the child widgets; mode 1 treats both bars as arcs and any other mode as
 * straight bars. Timed icons form a doubly linked chain from queueHead, linked forward through
 * parent and back through child, with tail as the last entry. addEntry, removeEntry, the -9
 * message and dispose keep the chain, tail and activeCount in step. The type 1 message shows a
 * unit, retrying through a timer until its sprite is ready.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChallengeScreen extends Action implements MetricsSource {
    Panel scene;
    /**
     * Last entry of the icon chain, or queueHead itself when the chain is empty.
     */
    Action tail;
    AnimatedSprite queueHead;
    /**
     * Unit from the last type 1 message, kept so the -7 message can apply it once its sprite has
     * loaded.
     */
    Unit pendingEvent;
    TextButton rewardSlot;
    ProgressBar progressBar;
    ProgressBar timerBar;
    TextButton speedPanel;
    TextButton infoPanel;
    /**
     * Arc start and extent, used in mode 1. In other modes sweep holds the bar width instead.
     */
    short baseAngle;
    short sweep;
    short timerOffset;
    short timerWidth;
    TextButton anchorSlot;
    /**
     * Number of icons in the chain. A new icon is placed activeCount slots to the right of
     * anchorSlot.
     */
    byte activeCount;
    byte mode;
    long[] cooldowns;
    ScheduledTask pendingTimer;
    ScheduledTask idleTimer;
    TextBubble titleText;
    short originX2;
    short originY2;
    long lastTickTime;
    byte[] resourceData;
    MainUser player;

    /**
     * originX and originY place the window; an originX of -100 keeps the layout's own position.
     * The window is built at once by draw.
     */
    public ChallengeScreen(short fileId, byte mode, short originX, short originY) {
        this.resourceData = GameView.loadFileById(fileId, (byte) 9);
        this.player = GameScene2.mapView;
        this.activeCount = 0;
        this.mode = mode;
        this.cooldowns = new long[5];
        this.pendingTimer = null;
        this.idleTimer = null;
        this.originX2 = originX;
        this.originY2 = originY;
        // Here draw builds the window rather than painting. It needs resourceData and releases it
        // afterwards.
        draw(null, null, 0);
        this.triggerId = 0;
    }

    @Override
    public final void dispose() {
        synchronized (this) {
            if (this.scene != null) {
                // Disposes every icon after the head, then resets the chain to empty so addEntry
                // starts again at anchorSlot.
                for (TextButton n = (TextButton) this.queueHead.parent; n != null; n = (TextButton) n.parent) {
                    n.dispose();
                }
                this.activeCount = 0;
                this.tail = this.queueHead;
                this.queueHead.parent = null;
            }
            Entity.setVisibleRecursive(this.scene, false);
            if (this.scene.node != null) {
                GameView.engine.removeWindow(this.scene);
                this.scene.node = null;
            }
            this.triggerId = 0;
            this.lastTickTime = 0;
            // Cancelling idleTimer and setting it to null lets the next update schedule a new one.
            GameScene2.imageCacheC.cancelTask(this.idleTimer);
            this.idleTimer = null;
            this.pendingEvent = null;
        }
    }

    public final void setSpeedFrame(byte frame) {
        this.speedPanel.frameIndex = 0;
        this.speedPanel.frame = frame;
        this.scene.requestRedrawAll();
    }

    @Override
    public final byte evaluate(int busId, int val, byte fromCommand) {
        return (byte) 0;
    }

    @Override
    public final int getRange(Panel scene, short tag) {
        return 0;
    }

    @Override
    protected final byte update() {
        // The idle task is scheduled only while idleTimer is null, so repeated updates don't stack
        // tasks.
        if (this.idleTimer == null) {
            this.idleTimer = GameScene2.imageCacheC.schedule(this, (short) 200);
        }
        Entity.setVisibleRecursive(this.scene, true);
        this.scene.requestRedrawAll();
        GameView.engine.bringToFront(this.scene);
        return (byte) 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final void handleMessage(int busId, int val, int type, int param, Object payload) {
        boolean flag = false;
        switch (type) {
            case -9:
                // drop every entry whose time has passed and shift the following ones left
                TextButton n = (TextButton) this.queueHead.parent;
                long now = System.currentTimeMillis();
                while (n != null) {
                    if (now >= ((TimedPoint) n.userData).timeStamp) {
                        // Every entry's child is non-null, since the first entry's child is
                        // queueHead. So unlinking needs only the null check on parent.
                        n.child.parent = n.parent;
                        if (n.parent != null) {
                            n.parent.child = n.child;
                        }
                        // Entries after the removed one move left by its width, keeping the row
                        // packed. For example, removing a 20-wide icon moves the next one from 140
                        // to 120.
                        for (TextButton n2 = (TextButton) n.parent; n2 != null; n2 = (TextButton) n2.parent) {
                            n2.textX = (short) (n2.textX - n.width);
                            n2.posX = n2.textX;
                        }
                        // Removing the last entry makes its predecessor the tail, so addEntry
                        // links new icons after it.
                        if (this.tail == n) {
                            this.tail = n.child;
                        }
                        this.activeCount = (byte) (this.activeCount - 1);
                        n.dispose();
                        flag = true;
                    }
                    // The walk continues from the removed entry's parent, which unlinking leaves
                    // unchanged.
                    n = (TextButton) n.parent;
                }
                if (flag) {
                    this.scene.requestRedrawAll();
                    return;
                }
                return;
            case 1:
                this.pendingEvent = (Unit) payload;
                // With the sprite loaded, the icon shows its last frame; for example, 4 blocks
                // give frame 3. val then picks the title: -1 leaves it, 0 sets it, 1 sets it only
                // if titleText exists, and any other value also sets the number to 60 and both
                // bars to full.
                if (this.pendingEvent.sprite != null) {
                    this.lastTickTime = this.pendingEvent.uid;
                    this.infoPanel.sprite = this.pendingEvent.sprite;
                    this.infoPanel.frameIndex = 0;
                    byte length = (byte) (this.pendingEvent.sprite.blocks.length - 1);
                    this.infoPanel.hoverFrame = length;
                    this.infoPanel.frame = length;
                    this.infoPanel.layout(false);
                    switch (val) {
                        case -1:
                            break;
                        case 0:
                            this.titleText.lines[0] = this.pendingEvent.label;
                            break;
                        case 1:
                            if (this.titleText != null) {
                                this.titleText.lines[0] = this.pendingEvent.label;
                                break;
                            }
                            break;
                        default:
                            this.titleText.lines[0] = this.pendingEvent.label;
                            showNumber((short) 60, false);
                            updateProgress(1, 1, 1, 1, false);
                            break;
                    }
                    this.scene.requestRedrawAll();
                    return;
                }
                // Without a sprite, any earlier retry timer is cancelled first, so only one 1000
                // retry is pending.
                if (this.pendingTimer != null) {
                    GameScene2.imageCacheA.cancelTask(this.pendingTimer);
                    this.pendingTimer = null;
                }
                // the sprite is not loaded yet, try again later
                this.pendingTimer = GameScene2.imageCacheA.schedule(this, (short) 1000);
                return;
            case -7:
                // Re-runs the type 1 path only once the sprite has loaded, with val 0, which sets
                // the title. The retry timer is then dropped.
                if (this.pendingEvent != null && this.pendingEvent.sprite != null) {
                    handleMessage(0, 0, 1, 0, this.pendingEvent);
                }
                if (this.pendingTimer != null) {
                    GameScene2.imageCacheA.cancelTask(this.pendingTimer);
                    this.pendingTimer = null;
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Bar fills are integer proportions, so totalTicks and duration must not be 0. Mode 0 example:
     * a width of 100 with 3 of 4 ticks gives 75.
     */
    public final void updateProgress(int tickCount, int totalTicks, int elapsed, int duration, boolean flag) {
        if (this.mode == 0) {
            this.progressBar.shownValue = (short) ((this.sweep * tickCount) / totalTicks);
        } else {
            this.progressBar.shownValue = (short) ((this.sweep * tickCount) / totalTicks);
            // The arc keeps its end at baseAngle + sweep and moves its start. Example: base 270,
            // sweep 360 and 1 of 4 ticks give 90 shown and a start of 540, reduced once by 360 to
            // 180.
            this.progressBar.startAngle = (short) ((this.baseAngle + this.sweep) - this.progressBar.shownValue);
            if (this.progressBar.startAngle >= 360) {
                ProgressBar progressBar = this.progressBar;
                progressBar.startAngle = (short) (progressBar.startAngle - 360);
            }
        }
        // The timer bar uses timerWidth, which is the arc extent in mode 1 and the bar width
        // otherwise.
        this.timerBar.shownValue = (short) ((this.timerWidth * elapsed) / duration);
        // false skips the redraw; the default branch of the type 1 message passes false and then
        // redraws once itself.
        if (flag) {
            this.scene.requestRedrawAll();
        }
    }

    /**
     * Same icon setup as the type 1 message: the sprite's last block index becomes the frame.
     */
    public final void setFrame(SpriteLayer sprite) {
        this.infoPanel.sprite = sprite;
        this.infoPanel.frameIndex = 0;
        byte length = (byte) (sprite.blocks.length - 1);
        this.infoPanel.hoverFrame = length;
        this.infoPanel.frame = length;
        this.infoPanel.layout(false);
    }

    /**
     * An entry at the same posX and posY just takes the new point, and with it the new expiry
     * time. Otherwise a new icon is appended at anchorSlot.posX + activeCount * width, for example
     * 100 + 2 * 20 = 140. Nothing happens while scene is null.
     */
    public final void addEntry(short effectId, TimedPoint point) {
        if (this.scene != null) {
            TextButton n = (TextButton) this.queueHead.parent;
            while (n != null) {
                if (((TimedPoint) n.userData).posY == point.posY && ((TimedPoint) n.userData).posX == point.posX) {
                    n.userData = point;
                    return;
                }
                n = (TextButton) n.parent;
            }
            TextButton newButton = new TextButton(null, 0, null, (short) 0, (byte) 0, (byte) 0, (byte) 1, (char) 0, (byte) 0, (byte) 0, (byte) -1, (byte) 0, (short) (this.anchorSlot.posX + (this.activeCount * this.anchorSlot.width)), this.anchorSlot.posY, this.anchorSlot.width, this.anchorSlot.height, (short) 0, 0, null, this.scene, null, null);
            newButton.visible = true;
            newButton.posX = newButton.initX;
            newButton.textX = newButton.initX;
            this.activeCount = (byte) (this.activeCount + 1);
            this.tail.parent = newButton;
            newButton.child = this.tail;
            this.tail = newButton;
            // Requests the icon image for the new button, with message type -21.
            GameView.spawnEffect(effectId, (byte) 1, (byte) -21, newButton, (short) 0);
            newButton.screenY = this.anchorSlot.screenY;
            newButton.userData = point;
        }
    }

    /**
     * Unlinks the first entry at posX, posY in the same way as the -9 expiry sweep. If nothing
     * matches, the chain is left unchanged.
     */
    public final void removeEntry(short posX, short posY) {
        if (this.scene != null) {
            TextButton n = (TextButton) this.queueHead.parent;
            while (n != null) {
                if (((TimedPoint) n.userData).posY == posY && ((TimedPoint) n.userData).posX == posX) {
                    n.child.parent = n.parent;
                    if (n.parent != null) {
                        n.parent.child = n.child;
                    }
                    for (TextButton n2 = (TextButton) n.parent; n2 != null; n2 = (TextButton) n2.parent) {
                        n2.textX = (short) (n2.textX - n.width);
                        n2.posX = n2.textX;
                    }
                    if (this.tail == n) {
                        this.tail = n.child;
                    }
                    this.activeCount = (byte) (this.activeCount - 1);
                    n.dispose();
                    return;
                }
                n = (TextButton) n.parent;
            }
        }
    }

    /**
     * Each frame is the digit's character code minus '0'. One digit is centred between blanks and
     * two are right-aligned, so 60 gives 10, 6, 0. Strings of four or more characters leave the
     * frames as they were.
     */
    public final void showNumber(short number, boolean visible) {
        char[] digits = String.valueOf(number).toCharArray();
        // frame 10 is the blank digit
        switch (digits.length) {
            case 1:
                this.queueHead.frameIndexes[0] = (byte) 10;
                this.queueHead.frameIndexes[1] = (byte) (digits[0] - 48);
                this.queueHead.frameIndexes[2] = (byte) 10;
                break;
            case 2:
                this.queueHead.frameIndexes[0] = (byte) 10;
                this.queueHead.frameIndexes[1] = (byte) (digits[0] - 48);
                this.queueHead.frameIndexes[2] = (byte) (digits[1] - 48);
                break;
            case 3:
                this.queueHead.frameIndexes[0] = (byte) (digits[0] - 48);
                this.queueHead.frameIndexes[1] = (byte) (digits[1] - 48);
                this.queueHead.frameIndexes[2] = (byte) (digits[2] - 48);
                break;
        }
        if (visible) {
            this.scene.requestRedrawAll();
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int cameraX) {
        this.scene = GameView.engine.parseWindow(this.resourceData, this);
        // Any value other than -100 moves the window, with all its edge and clip fields, to the
        // given origin. The right and bottom edges are derived from the window's size.
        if (this.originX2 != -100) {
            this.scene.initY = this.originY2;
            this.scene.originY = this.originY2;
            this.scene.offsetY = this.originY2;
            this.scene.posY = this.originY2;
            this.scene.initX = this.originX2;
            this.scene.originX = this.originX2;
            this.scene.offsetX = this.originX2;
            this.scene.posX = this.originX2;
            this.scene.clipLeft = this.originX2;
            this.scene.clipTop = this.originY2;
            this.scene.originY3 = this.originY2;
            this.scene.originX3 = this.originX2;
            this.scene.bottomY = this.originY2;
            this.scene.clipRight = (short) (this.originX2 + this.scene.width);
            this.scene.bottomEdge = (short) (this.originY2 + this.scene.height);
            this.scene.screenY = this.originY2;
        }
        this.infoPanel = (TextButton) this.scene.findChildById((byte) 1);
        this.progressBar = (ProgressBar) this.scene.findChildById((byte) 2);
        this.timerBar = (ProgressBar) this.scene.findChildById((byte) 3);
        this.queueHead = (AnimatedSprite) this.scene.findChildById((byte) 4);
        this.anchorSlot = (TextButton) this.scene.findChildById((byte) 5);
        this.speedPanel = (TextButton) this.scene.findChildById((byte) 8);
        this.titleText = (TextBubble) this.scene.findChildById((byte) 6);
        this.rewardSlot = (TextButton) this.scene.findChildById((byte) 7);
        // The chain starts empty: tail is queueHead, and the links that come from the layout are
        // cut.
        this.tail = this.queueHead;
        this.scene.handleMessage(0, 0, -5, 0, null);
        this.tail.parent = null;
        this.anchorSlot.child = null;
        // Mode 1 reads arc angles from both bars, while other modes read their widths and leave
        // baseAngle unset.
        if (this.mode == 1) {
            this.sweep = this.progressBar.sweepAngle;
            this.baseAngle = this.progressBar.startAngle;
            this.timerOffset = this.timerBar.startAngle;
            this.timerWidth = this.timerBar.sweepAngle;
        } else {
            this.sweep = this.progressBar.width;
            this.timerWidth = this.timerBar.width;
        }
        // The layout bytes are dropped once they have been parsed.
        this.resourceData = null;
        return false;
    }

    @Override
    public final int getLevel(Entity actor) {
        if (actor == this.scene) {
            GameView.engine.count((byte) 126);
        }
        return 0;
    }

    @Override
    public final int count(int busId) {
        return 0;
    }

    @Override
    public final int getPower(Entity actor, short tag) {
        if (actor == this.scene) {
            GameView.engine.count((byte) 126);
        } else if (tag == 8) {
            SplashScreen.show();
        }
        return 0;
    }

    @Override
    public final int getCritical(Entity actor, short tag) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity actor, short tag) {
        return 1;
    }

    @Override
    public final int getDefense(Entity actor, short tag) {
        return 1;
    }

    @Override
    public final int getHitDamage(Entity actor, short tag, int attackPower, int level) {
        return 1;
    }

    @Override
    public final int getDodge(Entity actor, short tag) {
        return 0;
    }
}
