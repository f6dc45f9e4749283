/*
 * Builds a server selection window from a server list message and handles taps and failures in it.
 * start() replaces any earlier instance and passes the bytes to handleMessage(). That method
 * parses the layout and clones template rows so there is one row per record. It fills each row,
 * mirrors the preselected record into the main button and activates the window. In getPower(), id
 * 20 sends a gateway login with the chosen record, and id 50 closes the window and shows the login
 * layer. count() takes failure codes.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class MapScene extends Action implements MetricsSource {
    /**
     * Holds the one live scene. start() disposes the previous one before replacing it.
     */
    public static MapScene instance;
    Creature stage4;
    TextButton mainSprite;
    Panel world;

    @Override
    public final int getRange(Panel role, short level) {
        this.world = null;
        instance = null;
        this.mainSprite = null;
        return 1;
    }

    @Override
    public final int getLevel(Entity host) {
        return 1;
    }

    @Override
    public final int getPower(Entity glyphGroup, short hitMode) {
        // Events on the window itself return 0. Every other id returns 1, whether it acts or not.
        if (glyphGroup == this.world) {
            return 0;
        }
        switch (hitMode) {
            // Id 20 is set on the main button and on each row's second button, whose userData
            // holds the parsed record. The button flashes, both controls are unlocked, and the
            // record goes out with the stored account and password.
            case 20: {
                TextButton btn = (TextButton) glyphGroup;
                refreshSprite(btn);
                this.mainSprite.locked = false;
                this.stage4.locked = false;
                ItemInfo userData = (ItemInfo) btn.userData;
                GameScene2.connection.sendGatewayLogin(userData, GameScene2.loginClient.account, GameScene2.loginClient.password, this);
                return 1;
            }
            // Id 50 shows frame 1, flashes, disposes the window and reveals the login layer.
            case 50: {
                TextButton btn = (TextButton) glyphGroup;
                btn.frameIndex = (byte) 1;
                refreshSprite(btn);
                dispose();
                LoginScene.rootLayer.visible = true;
                return 1;
            }
            default:
                return 1;
        }
    }

    @Override
    public final int getHitDamage(Entity battle, short baseStatId, int hpDelta, int mpDelta) {
        return 0;
    }

    @Override
    public final byte evaluate(int bossName, int str1, byte x) {
        return (byte) 1;
    }

    @Override
    public final int count(int capacity) {
        // Both controls are locked for any code. Only code 1 (login timeout) and code 2
        // (connection failure) show a dialog.
        this.mainSprite.locked = true;
        this.stage4.locked = true;
        switch (capacity) {
            case 1:
                MessageDialog.showInSlot("出错啦", "登陆失败，登陆超时了!请重试", (byte) 1);
                return 1;
            case 2:
                MessageDialog.showInSlot("出错啦", "连接服务器失败，请检查您的网络", (byte) 1);
                return 1;
            default:
                return 1;
        }
    }

    @Override
    public final int getDefense(Entity groupInMode, short skillId) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity children, short maxSpeedFixed) {
        return 0;
    }

    @Override
    public final int getCritical(Entity battle, short defStatId) {
        return 1;
    }

    @Override
    public final int getDodge(Entity battle, short attStatId) {
        return 1;
    }

    @Override
    protected final void handleMessage(int gameState, int messageId, int data, int renderPipeline, Object renderBufferIdx) {
        LoginScene.rootLayer.visible = false;
        byte[] tmp = GameView.loadFileById(2, (byte) 9);
        this.world = GameView.engine.parseWindow(tmp, this);
        // Children 1 to 4 of the window form the top row. Child 5 holds the list, and its children
        // 1 to 4 and 5 to 8 are the two template rows.
        TextButton[] serverValues = new TextButton[4];
        TextButton[] firstRow = new TextButton[4];
        TextButton[] secondRow = new TextButton[4];
        for (int i = 0; i < 4; i++) {
            serverValues[i] = (TextButton) this.world.findChildById(i + 1);
        }
        this.mainSprite = serverValues[1];
        this.mainSprite.triggerId = (short) 20;
        this.stage4 = (Creature) this.world.findChildById(5);
        for (int i = 0; i < 4; i++) {
            firstRow[i] = (TextButton) this.stage4.findChildById(i + 1);
        }
        for (int i = 0; i < 4; i++) {
            secondRow[i] = (TextButton) this.stage4.findChildById(i + 5);
        }
        byte[] buffer = (byte[]) renderBufferIdx;
        // gameState is the byte offset of the list, which is 8 when called from start(). The count
        // is read at 8, the preselected index at 10, and the records start at 12.
        short serverCount = GameConnection.readShort(buffer, gameState);
        int cursor = gameState + 2;
        short selectedIdx = GameConnection.readShort(buffer, cursor);
        int cursor2 = cursor + 2;
        // Each server record takes at least ten bytes, so the buffer bounds the count
        int maxRecords = Math.max(0, (buffer.length - cursor2) / 10);
        // A 52-byte buffer leaves room for (52 - 12) / 10 = 4 records, so a claimed count of 9
        // becomes 4 and a negative count becomes 0.
        serverCount = (short) Math.min(Math.max(serverCount, 0), maxRecords);
        TextButton[][] arr = new TextButton[Math.max(serverCount, 2)][]; // One widget row per server, at least the two template rows
        // The templates serve as rows 0 and 1. With fewer than two records, a template row stays
        // unfilled.
        arr[0] = firstRow;
        arr[1] = secondRow;
        // Taken from byte offset 0 of the first template button's data and read big-endian. It is
        // the vertical step added before every generated row.
        short serverHeight = GameConnection.readShortBigEndian((byte[]) firstRow[0].userData, 0);
        // With the second template at y 100 and a step of 24, row 2 sits at 124 and row 3 at 148.
        int rowBaseY = secondRow[0].initY;
        for (int row = 2; row < serverCount; row++) { // Create widget rows beyond the two template rows
            arr[row] = new TextButton[4];
            // Rows 2, 4, 6... are cloned from the first template row and start a new line. The
            // other rows clone the second template. Every column moves with its row.
            rowBaseY += serverHeight;
            if (row % 2 == 0) {
                for (int col = 0; col < 4; col++) {
                    TextButton src = firstRow[col];
                    // Packs the layout fields as ((scaleY*4 + scaleX)*4 + alignY)*8 + alignX. For
                    // example, scaleY 1, scaleX 0, alignY 2 and alignX 3 give 147.
                    short anchor = (short) ((short) ((short) ((short) ((short) ((short) (src.scaleY << 2) + src.scaleX) << 2) + src.alignY) << 3) + src.alignX);
                    // Each other column keeps its vertical offset from column 0 of its template,
                    // so a column 6 below column 0 stays 6 below rowBaseY.
                    if (col == 0) {
                        arr[row][col] = new TextButton(this, src.textColor, null, anchor, src.anchorX, src.anchorY, (byte) 1, (char) src.pendingAction, src.normalFrame, src.hoverFrame, src.tapFrame, src.state6, src.initX, rowBaseY, src.initWidth, src.initHeight, (short) 20, secondRow[0].flags4, "", this.stage4, null, null);
                    } else {
                        arr[row][col] = new TextButton(this, src.textColor, null, anchor, src.anchorX, src.anchorY, (byte) 1, (char) src.pendingAction, src.normalFrame, src.hoverFrame, src.tapFrame, src.state6, src.initX, rowBaseY + src.initY - firstRow[0].initY, src.initWidth, src.initHeight, (short) 20, secondRow[0].flags4, "", this.stage4, null, null);
                    }
                    this.stage4.addChild(arr[row][col]);
                }
            } else {
                for (int col = 0; col < 4; col++) {
                    TextButton src2 = secondRow[col];
                    short anchor2 = (short) ((short) ((short) ((short) ((short) ((short) (src2.scaleY << 2) + src2.scaleX) << 2) + src2.alignY) << 3) + src2.alignX);
                    if (col == 0) {
                        arr[row][col] = new TextButton(this, src2.textColor, null, anchor2, src2.anchorX, src2.anchorY, (byte) 1, (char) src2.pendingAction, src2.normalFrame, src2.hoverFrame, src2.tapFrame, src2.state6, src2.initX, rowBaseY, src2.initWidth, src2.initHeight, (short) 20, secondRow[0].flags4, "", this.stage4, null, null);
                    } else {
                        arr[row][col] = new TextButton(this, src2.textColor, null, anchor2, src2.anchorX, src2.anchorY, (byte) 1, (char) src2.pendingAction, src2.normalFrame, src2.hoverFrame, src2.tapFrame, src2.state6, src2.initX, rowBaseY + src2.initY - secondRow[0].initY, src2.initWidth, src2.initHeight, (short) 20, secondRow[0].flags4, "", this.stage4, null, null);
                    }
                    this.stage4.addChild(arr[row][col]);
                }
            }
        }
        if (selectedIdx == -1) { // No server selected
            serverValues[0].clipping = false;
            serverValues[1].clipping = false;
            serverValues[2].clipping = false;
            serverValues[3].clipping = false;
        }
        // Each server record: two shorts, five bytes and a string, applied to its row
        for (int row = 0; row < serverCount; row++) {
            ItemInfo connInfo = new ItemInfo();
            connInfo.width = GameConnection.readShort(buffer, cursor2);
            int cursor3 = cursor2 + 2;
            connInfo.height = GameConnection.readShort(buffer, cursor3);
            int cursor4 = cursor3 + 2;
            connInfo.kind = buffer[cursor4];
            int cursor5 = cursor4 + 1;
            connInfo.layer = buffer[cursor5];
            int cursor6 = cursor5 + 1;
            connInfo.flagE = buffer[cursor6];
            int cursor7 = cursor6 + 1;
            connInfo.flagF = buffer[cursor7];
            int cursor8 = cursor7 + 1;
            connInfo.flagG = buffer[cursor8];
            connInfo.text = GameConnection.readAsciiString(buffer, cursor8 + 1);
            // The cursor skips 9 fixed bytes, the text and one byte more. A record with text "abc"
            // therefore takes 9 + 3 + 1 = 13 bytes.
            cursor2 = connInfo.text.length() + 1 + cursor8 + 1;
            arr[row][1].userData = connInfo;
            arr[row][1].triggerId = (short) 20;
            // When flagG is 0, the second button gets frame 3 and is unlocked, and the first
            // button gets frame 0. Otherwise the button is locked and its frames come from layer
            // and flagE.
            if (connInfo.flagG == 0) {
                arr[row][1].frame = 3;
                arr[row][1].locked = false;
                arr[row][0].frame = 0;
            } else {
                arr[row][1].locked = true;
                arr[row][1].frame = connInfo.layer;
                arr[row][0].frame = connInfo.flagE;
            }
            arr[row][3].frame = connInfo.kind;
            arr[row][2].frame = connInfo.flagF;
            // The preselected record goes to the main button, so id 20 can send it without a row
            // being picked. An index of -1 or one out of range matches no row.
            if (row == selectedIdx) {
                this.mainSprite.userData = arr[row][1].userData;
                this.mainSprite.triggerId = (short) 20;
                this.mainSprite.locked = arr[row][1].locked;
                this.mainSprite.frame = arr[row][1].normalFrame;
                serverValues[3].frame = connInfo.kind;
                serverValues[2].frame = connInfo.flagF;
                serverValues[0].frame = connInfo.flagE;
            }
        }
        // The background id is read from effectId and then zeroed. The bitmap is used only if the
        // loader returned an entry.
        this.world.messageData = SpriteLoader.loadImage(this.world.effectId, (byte) 0);
        this.world.effectId = 0;
        if (this.world.messageData != null) {
            this.world.background = (Bitmap) this.world.messageData.value;
        }
        // The loop starts at firstTopChild and follows each child's parent field to the next one.
        // Each kind -62 button loads the frame set named by pendingAction, takes its sprite if one
        // loaded, and has pendingAction cleared.
        for (Entity child = this.stage4.firstTopChild; child != null; child = (Entity) child.parent) {
            if (child.kind == -62) {
                ((TextButton) child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton) child).pendingAction);
                if (((TextButton) child).cacheEntry != null) {
                    ((TextButton) child).sprite = (SpriteLayer) ((TextButton) child).cacheEntry.value;
                }
                ((TextButton) child).pendingAction = 0;
            }
        }
        for (Entity child = this.world.firstTopChild; child != null; child = (Entity) child.parent) {
            if (child.kind == -62) {
                ((TextButton) child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton) child).pendingAction);
                if (((TextButton) child).cacheEntry != null) {
                    ((TextButton) child).sprite = (SpriteLayer) ((TextButton) child).cacheEntry.value;
                }
                ((TextButton) child).pendingAction = 0;
            }
        }
        this.world.handleMessage(0, 0, -5, 0, null);
        // Layout runs after message -5, and only for buttons whose sprite loaded.
        for (Entity child = this.world.firstTopChild; child != null; child = (Entity) child.parent) {
            if (child.kind == -62 && ((TextButton) child).sprite != null) {
                ((TextButton) child).layout(false);
            }
        }
        for (Entity child = this.stage4.firstTopChild; child != null; child = (Entity) child.parent) {
            if (child.kind == -62 && ((TextButton) child).sprite != null) {
                ((TextButton) child).layout(false);
            }
        }
        TimedTipDialog.dismiss();
        GameView.engine.activateWindow(this.world, true);
    }

    @Override
    protected final byte update() {
        return (byte) 1;
    }

    @Override
    public final void dispose() {
        if (this.world != null) {
            this.world.dispose();
        }
    }

    @Override
    protected final void pause() {
    }

    public static void start(byte[] tsByteArray) {
        if (instance != null) {
            instance.dispose();
        }
        instance = new MapScene();
        instance.handleMessage(8, 0, 0, 0, tsByteArray);
    }

    public static void stop() {
        if (instance != null) {
            instance.dispose();
            instance = null;
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint g, int canvasWidth) {
        return false;
    }

    public static void refreshSprite(TextButton comp) {
        // Shifts the text 1 right and 2 down and redraws. It then blocks the caller for 150 ms and
        // shifts back, so the net offset is zero.
        comp.textX++;
        comp.textY += 2;
        comp.widget.requestRedrawAll();
        GameView.sleepQuietly(150);
        comp.textX--;
        comp.textY -= 2;
        comp.widget.requestRedrawAll();
    }
}
