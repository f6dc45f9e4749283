/*
 * Shows the challenge-order board for one scope (1 is world, any other value is home country), a
 * paged list of challenges fetched from the server. open keeps a single shared instance. update
 * requests the window resource, and handleMessage builds the window when a type -31 message
 * arrives, then sends the first list request. loadEntries fills the grid from each reply, and
 * getPower maps button tags to refresh, next page, publish, details, accept and rankings. getRange
 * drops window references by window id, and the static counters filled here are read by
 * ChallengePublish before it lets the player publish.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ChallengeBoard extends Action implements MetricsSource {
    /**
     * Grid of entries: column 0 holds each row's ChallengeEntry as its tag, and columns 1 to 4
     * show size, level/state, the size range and y.
     */
    GridView list;
    TextButton listPanel;
    TextBubble freeText;
    TextBubble localFreeText;
    /**
     * Id of the last entry received. The next-page button (tag 15) sends it so the server
     * continues after it, and a full refresh resets it to 0.
     */
    int lastId;
    /**
     * Time of the last list request. The refresh and next-page buttons share it, so either is
     * refused within 10000 ms of any request.
     */
    long lastRefreshTime;
    Panel scene;
    Panel dialogScene;
    ScrollText nameField;
    Panel rankingDialog;
    TextBubble countText;
    /**
     * 1 selects the world board and any other value the home-country board. It is sent with every
     * list request.
     */
    byte scope;
    public static ChallengeBoard instance;
    /**
     * Remaining daily publish counts from the last full list reply. ChallengePublish checks the
     * world pair before sending.
     */
    public static byte freeWorldLeft;
    public static byte goldWorldLeft;
    public static byte freeLocalLeft;
    public static byte goldLocalLeft;

    public static void open(byte scope) {
        // A board shown for the other scope is closed (getRange 75 clears instance), so the new
        // one is built with that scope's title and list.
        if (instance != null && instance.scene != null && instance.scope != scope) {
            instance.scene.dispose();
        }
        if (instance == null) {
            instance = new ChallengeBoard();
        }
        instance.scope = scope;
        instance.update();
    }

    public static void notifyRefresh() {
        if (instance != null) {
            instance.refreshBoard();
        }
    }

    /**
     * Requests the list from the start (id 0) with no rate check. listPanel is shown while the
     * request is pending, and loadEntries hides it again when the reply arrives.
     */
    private void refreshBoard() {
        this.listPanel.visible = true;
        this.lastRefreshTime = System.currentTimeMillis();
        GameScene2.connection.sendIntByteB((short) 0, this.scope);
        this.lastId = 0;
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final byte evaluate(int busId, int val, byte fromCommand) {
        return (byte) 0;
    }

    /**
     * Clears references by window id: 75 matches the board resource requested in update, 78 the
     * detail file loaded in getPower, and 81 is the ranking window. Case 75 also disposes any open
     * detail and ranking windows and clears instance, so the next open builds a new board.
     */
    @Override
    public final int getRange(Panel controller, short triggerId) {
        switch (triggerId) {
            case (short) 75:
                instance = null;
                if (this.dialogScene != null) {
                    this.dialogScene.dispose();
                    this.dialogScene = null;
                }
                if (this.rankingDialog != null) {
                    this.rankingDialog.dispose();
                    this.rankingDialog = null;
                    break;
                }
                break;
            case (short) 78:
                this.dialogScene = null;
                break;
            case (short) 81:
                this.rankingDialog = null;
                break;
        }
        return 0;
    }

    @Override
    protected final byte update() {
        // The first call only requests resource 75, and handleMessage builds the window later.
        // Once the window exists, later calls bring it forward with moveToLayer.
        if (this.scene == null) {
            GameView.spawnEffect((short) 75, (byte) 2, (byte) -31, this, (short) 0);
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
            WidgetGroup panel = (WidgetGroup) this.scene.findChildById((byte) 1);
            TextBubble titleBubble = (TextBubble) panel.findChildById((byte) 1);
            // Scope 1 appends the world suffix to the title, and any other scope appends the
            // home-country suffix.
            if (this.scope == 1) {
                titleBubble.name = new StringBuilder(String.valueOf(titleBubble.name)).append("世界").toString();
            } else {
                titleBubble.name = new StringBuilder(String.valueOf(titleBubble.name)).append("本国").toString();
            }
            this.list = (GridView) panel.findChildById((byte) 12);
            this.freeText = (TextBubble) panel.findChildById((byte) 10);
            this.localFreeText = (TextBubble) panel.findChildById((byte) 11);
            this.listPanel = (TextButton) panel.findChildById((short) 104);
            // The window gets its -5 message before activation. The first page is then requested
            // from id 0, and the request time is recorded for the rate limit.
            this.scene.handleMessage(0, 0, -5, 0, null);
            GameScene2.connection.sendIntByteB((short) 0, this.scope);
            this.lastRefreshTime = System.currentTimeMillis();
            this.lastId = 0;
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
        switch (tag) {
            case (short) 12:
                // An empty list ignores the button. Otherwise the selected row (anchorRow)
                // supplies the entry, and an entry whose x equals the player's id is the player's
                // own, so it can't be opened.
                if (this.list.rowCount != 0) {
                    ChallengeEntry data = (ChallengeEntry) this.list.cells[this.list.anchorRow][0].tag;
                    if (data.x == GameScene2.mapView.playerId) {
                        MessageDialog.showInSlot("提示", "这个是你本人的挑战令", (byte) 1);
                    } else {
                        // The detail window is built once and reused. A new one takes name and
                        // count before its -5 message, while a reused one also gets visibleText
                        // and lines[0] written directly and a full redraw.
                        if (this.dialogScene == null) {
                            this.dialogScene = GameView.engine.parseWindow(GameView.loadFileById((short) 78, (byte) 9), this);
                            this.nameField = (ScrollText) this.dialogScene.findChildById((byte) 20);
                            this.countText = (TextBubble) this.dialogScene.findChildById((byte) 21);
                            this.countText.name = String.valueOf(data.size);
                            this.nameField.name = data.name;
                            this.dialogScene.handleMessage(0, 0, -5, 0, null);
                            GameView.engine.activateWindow(this.dialogScene, true);
                        } else {
                            this.nameField.visibleText = data.name;
                            this.nameField.name = data.name;
                            this.countText.name = String.valueOf(data.size);
                            this.countText.lines[0] = this.countText.name;
                            this.dialogScene.requestRedrawAll();
                            GameView.engine.moveToLayer(this.dialogScene);
                        }
                        // Kept on the window so tags 20 and 22 act on the entry that was opened,
                        // even if the list is refreshed in the meantime.
                        this.dialogScene.userData = data;
                        break;
                    }
                }
                break;
            case (short) 13:
                // Requires level 31 or more (level > 30). The publish window gets this board's
                // scope.
                if (GameScene2.mapView.level > 30) {
                    ChallengePublish.open(this.scope);
                    break;
                } else {
                    MessageDialog.showInSlot("提示", "30级以上才能参加本活动", (byte) 1);
                    break;
                }
            case (short) 14:
                // Example: after a request at time t, a press at t+9999 ms shows the too-fast
                // message, while a press at t+10000 runs the full refresh.
                if (System.currentTimeMillis() - this.lastRefreshTime >= 10000) {
                    refreshBoard();
                    break;
                } else {
                    MessageDialog.showInSlot("提示", "刷新频率太快了，请稍后再刷新", (byte) 1);
                    break;
                }
            case (short) 15:
                // Next page: sends lastId instead of 0 and leaves lastId as it is. loadEntries
                // appends the new rows when the reply's first counter byte is -1.
                if (System.currentTimeMillis() - this.lastRefreshTime >= 10000) {
                    this.listPanel.visible = true;
                    this.lastRefreshTime = System.currentTimeMillis();
                    GameScene2.connection.sendIntByteB(this.lastId, this.scope);
                    break;
                } else {
                    MessageDialog.showInSlot("提示", "刷新频率太快了，请稍后再刷新", (byte) 1);
                    break;
                }
            case (short) 16:
                if (this.rankingDialog != null) {
                    GameView.engine.moveToLayer(this.rankingDialog);
                    break;
                } else {
                    // createWindow builds the ranking window with this board as its handler. Later
                    // presses reuse it until getRange 81 clears the field.
                    this.rankingDialog = GameView.engine.createWindow(this);
                    break;
                }
            case (short) 17:
                // Sends the scope as a one-byte routed packet 80, then closes any open ranking
                // window.
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 80, (byte) 1, new byte[]{this.scope});
                if (this.rankingDialog != null) {
                    this.rankingDialog.dispose();
                    break;
                }
                break;
            case (short) 20:
                if (this.dialogScene != null) {
                    // The entry's x, the same player id compared in tag 12, is handed to the chat
                    // panel as currentSect.
                    GameScene2.mapView.chatPanel.currentSect = ((ChallengeEntry) this.dialogScene.userData).x;
                    GameScene2.mapView.chatPanel.update();
                    break;
                }
                break;
            case (short) 22:
                if (this.dialogScene != null) {
                    // Nine-byte body: x at 0 and id at 4 (both written by
                    // GameConnection.writeInt), then scope at 8. The detail window closes after
                    // sending.
                    byte[] bytes = new byte[9];
                    GameConnection.writeInt(((ChallengeEntry) this.dialogScene.userData).x, bytes, 0);
                    GameConnection.writeInt(((ChallengeEntry) this.dialogScene.userData).id, bytes, 4);
                    bytes[8] = this.scope;
                    GameScene2.connection.sendRoutedPacket((short) 0, (short) 81, (byte) 1, bytes);
                    this.dialogScene.dispose();
                    break;
                }
                break;
            case (short) 50:
                this.scene.dispose();
                break;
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

    /**
     * Parses one list reply: bytes 4 to 7 hold the four counters, byte 8 the entry count, and
     * entries start at offset + 5. A first counter of -1 keeps the current rows and counters and
     * appends to them. Any other value stores all four counters, rewrites both counter lines and
     * clears the list first.
     */
    public final void loadEntries(byte[] data, int offset) {
        // the header bytes are read from fixed positions in the packet
        byte freeWorld = data[4];
        byte goldWorld = data[5];
        byte freeLocal = data[6];
        byte goldLocal = data[7];
        int offset2 = offset + 1 + 1 + 1 + 1 + 1;
        byte count = data[8];
        this.listPanel.visible = false;
        if (freeWorld != -1) {
            freeWorldLeft = freeWorld;
            goldWorldLeft = goldWorld;
            freeLocalLeft = freeLocal;
            goldLocalLeft = goldLocal;
            // Each line shows the free count out of 3 and the gold count out of 7.
            this.freeText.lines[0] = new StringBuilder("免费:").append(freeWorld).append("/3 擂金:").append(goldWorld).append("/7").toString();
            this.localFreeText.lines[0] = new StringBuilder("免费:").append(freeLocal).append("/3 擂金:").append(goldLocal).append("/7").toString();
            this.list.clear();
        }
        // New rows go after the existing ones, so an appended page continues the row numbering and
        // the alternating colours.
        int rowIndex = this.list.rowCount;
        this.list.addRows(count);
        int row = rowIndex;
        int i = 0;
        int idx = offset2;
        while (i < count) {
            // Each record is 18 fixed bytes (three little-endian 4-byte ints, a short and four
            // single bytes) followed by a zero-terminated name of 2 bytes per char plus 2. For
            // example, a 3-char name makes a 26-byte record.
            ChallengeEntry data2 = new ChallengeEntry();
            data2.id = GameConnection.readIntLittleEndian(data, idx);
            idx += 4;
            data2.x = GameConnection.readIntLittleEndian(data, idx);
            idx += 4;
            data2.y = GameConnection.readIntLittleEndian(data, idx);
            idx += 4;
            data2.size = GameConnection.readShort(data, idx);
            idx += 2;
            int idx2 = idx + 1;
            data2.type = data[idx];
            idx = idx2 + 1;
            data2.level = data[idx2];
            idx2 = idx + 1;
            data2.state = data[idx];
            idx = idx2 + 1;
            data2.rank = data[idx2];
            data2.name = GameConnection.readUnicodeZString(data, idx);
            idx += (data2.name.length() * 2) + 2;
            NumberDisplay[] cell = this.list.cells[row];
            int rowIndex2 = row + 1;
            cell[0].tag = data2;
            // Names longer than 5 chars are cut to 5 chars plus "..", so ABCDEFG shows as ABCDE..
            if (data2.name.length() > 5) {
                cell[0].caption = new StringBuilder(String.valueOf(data2.name.substring(0, 5))).append("..").toString();
            } else {
                cell[0].caption = data2.name;
            }
            cell[1].caption = String.valueOf(data2.size);
            cell[2].caption = new StringBuilder(String.valueOf(data2.level)).append("/").append(data2.state).toString();
            // Shows size minus rank to size plus rank; for example, size 20 and rank 3 give 17-23.
            cell[3].caption = new StringBuilder(String.valueOf(data2.size - data2.rank)).append("-").append(data2.size + data2.rank).toString();
            cell[4].caption = String.valueOf(data2.y);
            // alternate row colours
            if (rowIndex2 % 2 == 0) {
                // rowIndex2 is row + 1, so 0-based rows 1, 3, 5 take this colour and rows 0, 2, 4
                // take the other.
                for (int j = 0; j < 5; j++) {
                    cell[j].colorOn = -2302756;
                    cell[j].colorOff = -2302756;
                }
            } else {
                for (int j = 0; j < 5; j++) {
                    cell[j].colorOn = -4128832;
                    cell[j].colorOff = -4128832;
                }
            }
            // After the loop lastId is the id of the final record, the starting point for the next
            // page. An empty page leaves it unchanged.
            this.lastId = data2.id;
            i++;
            row = rowIndex2;
        }
        this.scene.requestRedrawAll();
    }

    /**
     * Confirms a recall in chat. If any shown row belongs to the player (x equals playerId), the
     * list is first reloaded from id 0, bypassing the 10000 ms limit.
     */
    public final void recallChallenge() {
        boolean hasMine = false;
        int count = this.list.rowCount;
        int i = 0;
        while (i < count) {
            if (((ChallengeEntry) this.list.cells[i][0].tag).x == GameScene2.mapView.playerId) {
                hasMine = true;
                break;
            }
            i++;
        }
        if (hasMine) {
            refreshBoard();
        }
        GameScene2.mapView.gameUi.sendChatMessage("你已经成功收回了你的挑战令", 0);
    }
}
