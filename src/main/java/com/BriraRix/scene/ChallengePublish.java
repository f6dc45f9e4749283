/*
 * Shows the window for publishing a challenge order and sends the order once the input passes
 * local checks. open reuses one shared instance, update requests resource 76, and handleMessage
 * builds the window when the type -31 message arrives. getPower on tag 12 validates the level,
 * checks ChallengeBoard's remaining world counters and the cost, then sends packet 79.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChallengePublish extends Action implements MetricsSource {
    TextLabel2 levelSelector;
    TextBox levelInput;
    /**
     * Gold cost for each publish option, indexed by levelSelector.chainPosition. Position 0 costs
     * 0, and position 3, for example, needs 2000 gold.
     */
    public static final int[] costTable = new int[]{0, 500, 1000, 2000, 3000, 5000, 10000, 20000, 50000};
    /**
     * Board scope passed in by ChallengeBoard, sent as the first byte of the publish packet.
     */
    byte type;
    Panel scene;
    public static ChallengePublish instance;

    public static void open(byte type) {
        if (instance == null) {
            instance = new ChallengePublish();
        }
        instance.update();
        instance.type = type;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final byte evaluate(int busId, int val, byte fromCommand) {
        return (byte) 0;
    }

    /**
     * Any trigger drops the shared instance, so the next open builds a new window.
     */
    @Override
    public final int getRange(Panel controller, short triggerId) {
        instance = null;
        return 0;
    }

    @Override
    protected final byte update() {
        if (this.scene == null) {
            GameView.spawnEffect((short) 76, (byte) 2, (byte) -31, this, (short) 0);
        } else {
            GameView.engine.moveToLayer(this.scene);
        }
        return (byte) 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final void handleMessage(int busId, int val, int type, int param, Object payload) {
        if (type == -31) {
            SpriteLoader.cache.releaseBitmap((CacheEntry) payload);
            this.scene = GameView.engine.parseWindow((byte[]) ((CacheEntry) payload).value, this);
            this.levelInput = (TextBox) this.scene.findChildById((byte) 13);
            this.levelSelector = (TextLabel2) ((WidgetGroup) this.scene.findChildById((byte) 10)).findChildById((byte) 1);
            this.scene.handleMessage(0, 0, -5, 0, null);
            // The selector starts at position 0, the free option, which costs nothing.
            this.levelSelector.chainPosition = 0;
            GameView.engine.activateWindow(this.scene, true);
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int cameraX) {
        return false;
    }

    @Override
    public final int getLevel(Entity actor) {
        return 0;
    }

    @Override
    public final int count(int busId) {
        return 0;
    }

    @Override
    public final int getPower(Entity actor, short tag) {
        if (tag == 12) {
            int level;
            try {
                // Any parse failure, such as empty or non-numeric text, shows the 0-30 hint and
                // stops.
                level = Integer.parseInt(this.levelInput.name);
            } catch (Exception e) {
                MessageDialog.showInSlot("提示", "请输入0-30的数字", (byte) 1);
                return 0;
            }
            if (level > 30 || level < 0) {
                MessageDialog.showInSlot("提示", "等级要介于0-30之间", (byte) 1);
            } else {
                // Position 0 needs a free publish left, and any other position needs a gold
                // publish left.
                if (this.levelSelector.chainPosition == 0) {
                    if (ChallengeBoard.freeWorldLeft == 0) {
                        MessageDialog.showInSlot("提示", "抱歉!你今天不能再发布免费的挑战令了", (byte) 1);
                        return 0;
                    }
                } else if (ChallengeBoard.goldWorldLeft == 0) {
                    MessageDialog.showInSlot("提示", "抱歉!你今天不能再发布擂金挑战令了", (byte) 1);
                    return 0;
                }
                // Example: with 1500 gold, position 2 (cost 1000) passes but position 3 (cost
                // 2000) is refused.
                if (GameScene2.mapView.gold < costTable[this.levelSelector.chainPosition]) {
                    MessageDialog.showInSlot("提示", "你已经没有足够的金锭发布擂金挑战令了", (byte) 1);
                } else {
                    // The body is type, option position and level, one byte each. The window
                    // closes after sending.
                    GameScene2.connection.sendRoutedPacket((short) 0, (short) 79, (byte) 1, new byte[]{this.type, this.levelSelector.chainPosition, (byte) level});
                    this.scene.dispose();
                }
            }
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity actor, short tag, int attackPower, int level) {
        return 0;
    }

    @Override
    public final int getCritical(Entity actor, short tag) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity actor, short tag) {
        return 0;
    }

    @Override
    public final int getDefense(Entity actor, short tag) {
        return 0;
    }

    @Override
    public final int getDodge(Entity actor, short tag) {
        return 0;
    }
}
