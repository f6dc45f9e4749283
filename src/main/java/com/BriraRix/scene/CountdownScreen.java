/*
 * Runs one shared countdown window. open builds it from a cached layout resource, fills in two
 * numbers and a time label, records the start time and schedules this object on imageCacheA with a
 * delay of 1000. Message -7 rewrites the label with what is left of a 300-second limit, until
 * dispose sets stage to 1. Actions 4 and 5 send a packet of type 61 while mapView.frameIndex is 8,
 * and otherwise close the window.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownScreen extends Action implements MetricsSource {
    Panel layer;
    byte[] resource;
    ScheduledTask timerTask;
    TextBubble timeLabel;
    long startTime;
    int stage3;
    int threshold;
    /**
     * The instance is reused across opens, and its resource bytes are loaded only once, when it is
     * first created.
     */
    public static CountdownScreen current;
    static int counter=0;

    public static void open(int displayValue, int threshold) {
        // An existing instance with a live window is torn down first. dispose needs layer to be
        // non-null, which is also why close checks it.
        if (current != null) {
            if (current.layer != null) {
                current.dispose();
            }
        } else {
            current = new CountdownScreen();
            current.resource = GameView.loadFileById(7, (byte) 9);
        }
        // Stage 0 re-enables the -7 branch, which dispose blocks by setting stage to 1.
        current.stage = 0;
        current.stage3 = displayValue;
        current.threshold = threshold;
        current.handleMessage(0, 0, -31, 0, null);
    }

    public static void close() {
        if (current != null && current.layer != null) {
            current.dispose();
        }
    }

    @Override
    public final int getRange(Panel panel, short skillId) {
        return 0;
    }

    @Override
    public final int getLevel(Entity entity) {
        return 1;
    }

    @Override
    public final int getSpeed(Entity entity, short attackType) {
        return 0;
    }

    @Override
    public final int getHitDamage(Entity entity, short attackType, int hitCount, int statType) {
        return 0;
    }

    @Override
    public final int getDodge(Entity entity, short attackType) {
        return 0;
    }

    @Override
    public final byte evaluate(int i, int j, byte k) {
        return 1;
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final byte update() {
        return 1;
    }

    @Override
    public final int getCritical(Entity entity, short attackType) {
        return 0;
    }

    @Override
    protected final void handleMessage(int slot, int mask, int msg, int senderId, Object payload) {
        switch (msg) {
            case -31:
                byte[] data = this.resource;
                layer = GameView.engine.parseWindow(data, this);
                // The first label shows stage3 plus one, so a displayValue of 0 appears as "1".
                layer.findChildById(1).name = String.valueOf(stage3 + 1);
                layer.findChildById(2).name = String.valueOf(threshold);
                this.timeLabel = (TextBubble) layer.findChildById(3);
                AnimatedSprite animSprite = (AnimatedSprite) layer.findChildById(4);
                // Child 4 is unlocked and switched to frame 2 only when both tileMap and
                // touchState are below threshold.
                if (GameScene2.mapView.tileMap < threshold && GameScene2.mapView.touchState < threshold) {
                    animSprite.locked = false;
                    animSprite.frameIndexes[0] = 2;
                    animSprite.frameIndexes[1] = 2;
                }
                layer.handleMessage(0, 0, -5, 0, null);
                // Timing starts here, after the window is laid out and before the task is
                // scheduled.
                startTime = System.currentTimeMillis();
                timerTask = GameScene2.imageCacheA.schedule(this, 1000);
                GameView.engine.activateWindow(layer, true);
                break;
            case -7:
                // Skipped once dispose has run, because timeLabel and layer are null by then.
                if (stage != 1) {
                    // remaining time out of 300 seconds
                    long elapSec = (System.currentTimeMillis() - startTime) / 1000L;
                    // Example: 125 s elapsed leaves 175 s, shown as 2 minutes and 55 seconds. Past
                    // 300 s the value is clamped to 0.
                    long remaining = 300L - elapSec;
                    if (remaining < 0L) {
                        remaining = 0L;
                    }
                    timeLabel.lines[0] = remaining / 60L + "\u5206" + remaining % 60L + "\u79d2";
                    layer.requestRedraw();
                }
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int y) {
        return false;
    }

    @Override
    public final int getDefense(Entity entity, short action) {
        return 0;
    }

    @Override
    public final int getPower(Entity entity, short action) {
        // When the entity is the window itself, the window closes unless frameIndex is 8.
        if (entity == layer) {
            if (GameScene2.mapView.frameIndex != 8) {
                dispose();
            }
        } else {
            byte[] refreshData;
            switch (action) {
                // Action 4 sends a one-byte payload of 0 and action 5 a payload of 1, then unlocks
                // child 4 or 5. When frameIndex is not 8, either action closes the window instead.
                case 4:
                    if (GameScene2.mapView.frameIndex == 8) {
                        refreshData = new byte[1];
                        GameScene2.connection.sendRoutedPacket((short) 0, (short) 61, (byte) 1, refreshData);
                        layer.findChildById(4).locked = false;
                        break;
                    }
                    dispose();
                    break;
                case 5:
                    if (GameScene2.mapView.frameIndex == 8) {
                        refreshData = new byte[1];
                        refreshData[0] = 1;
                        GameScene2.connection.sendRoutedPacket((short) 0, (short) 61, (byte) 1, refreshData);
                        layer.findChildById(5).locked = false;
                        break;
                    }
                    dispose();
                    break;
            }
        }
        return 1;
    }

    @Override
    public final int count(int i) {
        return 1;
    }

    @Override
    public final void dispose() {
        AnimationThread scheduler = GameScene2.imageCacheA;
        // The task is cancelled and stage is set to 1, which also turns the -7 branch into a
        // no-op.
        AnimationThread.cancelTask(this.timerTask);
        stage = 1;
        this.timerTask = null;
        layer.dispose();
        layer = null;
        this.timeLabel = null;
    }
}
