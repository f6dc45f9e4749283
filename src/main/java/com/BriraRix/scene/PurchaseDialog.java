/*
 * Shows a quantity picker for buying one item. handleMessage takes the window bytes from a
 * CacheEntry, and draw builds the window, fills its labels and records the current touch target.
 * Actions from the window then step or parse the quantity, keeping quantity times unitPrice within
 * maxTotal and quantity at least 1. Action 1 sends the purchase, closes the window and restores
 * the touch target.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PurchaseDialog extends Action implements MetricsSource {
    Panel layer;
    byte[] data;
    String title;
    /**
     * Written into the color field of label 8, not shown as text.
     */
    int price;
    /**
     * Upper bound on quantity * unitPrice. The largest allowed quantity is maxTotal / unitPrice,
     * rounded down.
     */
    int maxTotal;
    short itemId;
    int unitPrice;
    int quantity;
    byte iconType;
    GameScene2 engine;
    SpriteLayer icon;
    TextBox inputField;
    TextBubble totalLabel;
    byte state2;
    /** The window that had the touch focus when the dialog opened (the shop); the buy hands it back. */
    Action previousFocus;

    @Override
    public final int getPower(Entity entity, short action) {
        switch (action) {
            case 1:
                // Layout: roleId as an int at 0, triggerId at 4, itemId at 6, quantity as a short
                // at 8 and iconType at 10, eleven bytes in all.
                byte[] buyData = new byte[11];
                GameConnection.writeInt(GameScene2.mapView.roleId, buyData, 0);
                GameConnection.writeShort(this.triggerId, buyData, 4);
                GameConnection.writeShort(itemId, buyData, 6);
                GameConnection.writeShort((short) quantity, buyData, 8);
                buyData[10] = this.iconType;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 64, (byte) 1, buyData);
                this.layer.dispose();
                // Hands touch focus back to the target saved in draw.
                GameView.touchController.target = previousFocus;
                break;
            case 2:
                quantity++;
                // Example: with unitPrice 30 and maxTotal 100, quantity 3 becomes 4. Since 120
                // exceeds 100, it drops back to 100 / 30 = 3.
                if (quantity * unitPrice > maxTotal) {
                    quantity = maxTotal / unitPrice;
                }
                // Each step updates the total, the text child of the input field and the field's
                // name, so the shown count and the name stay equal.
                totalLabel.lines[0] = String.valueOf(unitPrice * quantity);
                String s = String.valueOf(quantity);
                ((TextBlock2) this.inputField.firstChild).lines[0] = s;
                this.inputField.name = s;
                entity.widget.requestRedraw();
                break;
            case 3:
                quantity--;
                // Decrementing from 1 gives 0, which is reset to 1.
                if (quantity <= 0) {
                    quantity = 1;
                }
                totalLabel.lines[0] = String.valueOf(unitPrice * quantity);
                String s2 = String.valueOf(quantity);
                ((TextBlock2) this.inputField.firstChild).lines[0] = s2;
                this.inputField.name = s2;
                entity.widget.requestRedraw();
                break;
            case 4:
                // From 1 the step goes to 10 rather than 11, so repeated presses give 10, 20, 30.
                if (quantity == 1) {
                    quantity = 10;
                } else {
                    quantity += 10;
                }
                if (quantity * unitPrice > maxTotal) {
                    quantity = maxTotal / unitPrice;
                }
                totalLabel.lines[0] = String.valueOf(unitPrice * quantity);
                String s3 = String.valueOf(quantity);
                ((TextBlock2) this.inputField.firstChild).lines[0] = s3;
                this.inputField.name = s3;
                entity.widget.requestRedraw();
                break;
            case 5:
                quantity -= 10;
                // Example: 15 becomes 5, while 8 becomes -2 and is reset to 1.
                if (quantity <= 0) {
                    quantity = 1;
                }
                totalLabel.lines[0] = String.valueOf(unitPrice * quantity);
                String s4 = String.valueOf(quantity);
                ((TextBlock2) this.inputField.firstChild).lines[0] = s4;
                this.inputField.name = s4;
                entity.widget.requestRedraw();
                break;
            case 9:
                // Four-byte payload: itemId at 0, -1 at byte 2, and byte 3 left at 0. It is sent
                // as packet type 0x21.
                byte[] removeData = new byte[4];
                GameConnection.writeShort(itemId, removeData, 0);
                removeData[2] = -1;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 0x21, (byte) 1, removeData);
                break;
        }
        return 0;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int y) {
        this.layer = GameView.engine.parseWindow(data, this);
        TextButton buyBtn = (TextButton) this.layer.findChildById(9);
        buyBtn.sprite = icon;
        TextButton checkBtn = (TextButton) this.layer.findChildById(11);
        checkBtn.normalFrame = state2;
        checkBtn.hoverFrame = state2;
        TextBubble goldLabel = (TextBubble) this.layer.findChildById(8);
        goldLabel.name = title;
        goldLabel.color = price;
        // iconType picks the frame of child 10. Values 0 and 1 map to themselves, 2 maps to frame
        // 3 and 3 maps to frame 2. Other values leave the frame as parsed.
        switch (iconType) {
            case 0:
                ((AnimatedSprite) this.layer.findChildById(10)).frameIndexes[0] = 0;
                break;
            case 1:
                ((AnimatedSprite) this.layer.findChildById(10)).frameIndexes[0] = 1;
                break;
            case 2:
                ((AnimatedSprite) this.layer.findChildById(10)).frameIndexes[0] = 3;
                break;
            case 3:
                ((AnimatedSprite) this.layer.findChildById(10)).frameIndexes[0] = 2;
                break;
        }
        totalLabel = (TextBubble) this.layer.findChildById(7);
        totalLabel.name = String.valueOf(unitPrice);
        this.inputField = (TextBox) this.layer.findChildById(6);
        // The hint shows the allowed range; for example, maxTotal 1000 and unitPrice 30 give
        // "0-33".
        this.inputField.text = "请输入购买数量:" + "0-" + maxTotal / unitPrice;
        this.layer.handleMessage(0, 0, -5, 0, null);
        buyBtn.textX = buyBtn.posX;
        buyBtn.textY = 0;
        // Saved before this window is activated, so the purchase can restore the earlier target.
        previousFocus = GameView.touchController.target;
        engine.activateWindow(this.layer, true);
        return false;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final byte update() {
        return 0;
    }

    @Override
    protected final void handleMessage(int slot, int mask, int msg, int senderId, Object payload) {
        // The payload must be a CacheEntry holding the window bytes.
        data = (byte[]) ((CacheEntry) payload).value;
        draw(null, null, 0);
    }

    @Override
    public final int getRange(Panel panel, short skillId) {
        // Drops the widget references, while data, the numbers and previousFocus are kept.
        layer = null;
        icon = null;
        title = null;
        totalLabel = null;
        inputField = null;
        return 0;
    }

    @Override
    public final int getDodge(Entity touchEvent, short skillId) {
        try {
            // Non-numeric text becomes 1. The value is then capped like the step buttons, and zero
            // or negative input becomes 1. Example: with unitPrice 30 and maxTotal 1000, "500"
            // becomes 33 and "-4" becomes 1.
            quantity = Integer.parseInt(touchEvent.name);
        } catch (Exception e) {
            quantity = 1;
        }
        if (quantity * unitPrice > maxTotal) {
            quantity = maxTotal / unitPrice;
        } else if (quantity <= 0) {
            quantity = 1;
        }
        totalLabel.lines[0] = String.valueOf(unitPrice * quantity);
        String countStr = String.valueOf(quantity);
        ((TextBlock2) this.inputField.firstChild).lines[0] = countStr;
        this.inputField.name = countStr;
        touchEvent.widget.requestRedraw();
        return 0;
    }

    @Override
    public final int getCritical(Entity touchEvent, short skillId) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity touchEvent, short skillId) {
        return 0;
    }

    @Override
    public final int getDefense(Entity attacker, short skillId) {
        return 0;
    }

    @Override
    public final int getHitDamage(Entity touchEvent, short skillId, int weaponId, int formulaBonus) {
        return 0;
    }

    @Override
    public final int getLevel(Entity target) {
        return 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int count(int i) {
        return 0;
    }

    @Override
    public final byte evaluate(int i, int j, byte k) {
        return 0;
    }
}
