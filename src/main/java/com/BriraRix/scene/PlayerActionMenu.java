/*
 * Shows a popup of actions on another player and carries out the one that is tapped. open stores
 * the target label and an optional record, then calls update. On the first call, update loads the
 * window file sceneId, parses it with this object as listener, puts the target name into child 1
 * and shows it. Later calls refresh the name and show it again. getPower maps each button code to
 * an action. Most actions check the online flag, send a request through GameScene2.connection with
 * target.size as the player id, post a chat note and close the menu through dispose. Codes it does
 * not know go to the parent listener.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PlayerActionMenu extends Action implements MetricsSource {

    GameScene2 network;
    MainUser world;
    short sceneId;
    /**
     * When no parent is given this field points to the menu itself. getPower treats that as "no
     * parent", so it never calls itself.
     */
    MetricsSource parentListener;
    Panel scene;
    TextBubble nameText;
    Label2 target;
    /**
     * Optional. Action 6 copies it into world.selectedRecord, and only closes the menu when it is
     * not null.
     */
    TileWalker pendingRecord;
    /**
     * The constructor sets it to true. While it is false, most actions show a "not online" dialog
     * instead of sending anything.
     */
    boolean online;

    public PlayerActionMenu(short sceneId, MetricsSource parentListener) {
        this.sceneId = sceneId;
        this.network = GameView.engine;
        this.online = true;
        if (parentListener == null) {
            this.parentListener = this;
        } else {
            this.parentListener = parentListener;
        }
    }

    @Override
    public byte evaluate(int i, int j, byte byte0) {
        return 0;
    }

    @Override
    public int count(int i) {
        return 0;
    }

    /**
     * Drops the window references, so the next update loads and parses the window file again.
     */
    @Override
    public int getRange(Panel panel, short short1) {
        scene = null;
        nameText = null;
        return 0;
    }

    @Override
    public int getLevel(Entity entity) {
        return 0;
    }

    @Override
    public int getPower(Entity source, short action) {
        if (source == scene) {
            return 0;
        }
        // target and world must already be set by open; every action except 24 and 50 reads one of
        // them.
        switch (action) {
            case 2:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                // Points the chat panel at target.size and refreshes the panel before closing.
                world.chatPanel.currentSect = target.size;
                world.chatPanel.update();
                dispose();
                break;
            case 3:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                // A team invite is blocked when stageCount is not 0 and shopItems[4].style is not
                // 1. It is also blocked when the target is already in the team.
                if (world.gameUi.rankPanel.stageCount != 0 && world.gameUi.shopItems[4].style != 1) {
                    world.gameUi.sendChatMessage("你不是队长或者已经有队伍了，不能发起组队邀请", 0);
                    break;
                }
                if (world.gameUi.rankPanel.hasStation(target.size)) {
                    world.gameUi.sendChatMessage("对方已经在你的队伍中了", 0);
                    break;
                }
                GameScene2.connection.sendShortInt((short) 9, target.size);
                world.gameUi.sendChatMessage("你的组队请求已经发出", 0);
                dispose();
                break;
            case 4:
                // This action alone checks the send result and skips the online check. If the send
                // fails, an error dialog appears and the menu stays open.
                if (GameScene2.connection.sendShortInt((short) 68, target.size)) {
                    world.gameUi.sendChatMessage("你的交易请求已经发出，正在等待\"" + target.text + "\"答复", 0);
                    dispose();
                } else {
                    MessageDialog.showInSlot("出错啦", "发送消息失败", (byte) -1);
                }
                break;
            case 5:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                GameScene2.openChatWindow((byte) 1, target);
                dispose();
                break;
            case 6:
                if (pendingRecord != null) {
                    world.selectedRecord = pendingRecord;
                    dispose();
                }
                break;
            case 7:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                GameScene2.connection.sendNamedRequest((byte) 1, target.size, "Hi,你好!很高兴看到你");
                dispose();
                break;
            case 8:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                // The target id is written from offset 0, and the last byte, index 6, picks the
                // variant: 0 here, 2 in action 9 and 1 in action 13. Any byte not written stays
                // zero, as new Java arrays start zeroed.
                byte bargs[] = new byte[7];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[6] = 0;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 17, (byte) 1, bargs);
                dispose();
                break;
            case 9:
                // bargs is declared once in action 8, because all switch cases share one scope.
                // Action 9, like action 13, skips the online check.
                bargs = new byte[7];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[6] = 2;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 17, (byte) 1, bargs);
                dispose();
                break;
            case 10:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                // Inviting to the family needs familyRank above 0. Inviting to the guild, in
                // action 11, needs guildRank of at least 2.
                if (world.familyRank <= 0) {
                    world.gameUi.sendChatMessage("你不是族长或者副族长，不能招收家人", 0);
                    break;
                }
                world.gameUi.sendChatMessage("你的请求已经发出，正在等待\"" + target.text + "\"答复", 0);
                GameScene2.connection.sendShortInt((short) 20, target.size);
                dispose();
                break;
            case 11:
                if (!online) {
                    MessageDialog.showInSlot("提示", "[" + target.text + "]没有上线", (byte) 0);
                    break;
                }
                if (world.guildRank < 2) {
                    world.gameUi.sendChatMessage("你不是帮主或者副帮主，不能招收帮众", 0);
                    break;
                }
                world.gameUi.sendChatMessage("你的请求已经发出，正在等待\"" + target.text + "\"答复", 0);
                GameScene2.connection.sendShortInt((short) 36, target.size);
                dispose();
                break;
            case 12:
                // Opens the mail screen addressed to the target with an empty body.
                MailScreen.showMail(target, "");
                dispose();
                break;
            case 13:
                bargs = new byte[7];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[6] = 1;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 17, (byte) 1, bargs);
                dispose();
                break;
            case 20:
                GameScene2.connection.sendShortInt((short) 14, target.size);
                dispose();
                break;
            case 21:
                GameScene2.connection.sendShortInt((short) 13, target.size);
                dispose();
                break;
            case 22:
                GameScene2.connection.sendShortInt((short) 18, target.size);
                dispose();
                break;
            case 23:
                GameScene2.connection.sendShortInt((short) 27, target.size);
                dispose();
                break;
            case 24:
                world.gameUi.rankPanel.controller.update();
                dispose();
                break;
            case 25:
                GameScene2.connection.sendShortInt((short) 12, target.size);
                dispose();
                break;
            case 26:
                // Actions 26 to 28 send the same 5-byte request under code 19. Only byte 4
                // differs: 0, 1 or 2.
                bargs = new byte[5];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[4] = 0;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 19, (byte) 1, bargs);
                dispose();
                break;
            case 27:
                bargs = new byte[5];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[4] = 1;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 19, (byte) 1, bargs);
                dispose();
                break;
            case 28:
                bargs = new byte[5];
                GameConnection.writeInt(target.size, bargs, 0);
                bargs[4] = 2;
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 19, (byte) 1, bargs);
                dispose();
                break;
            case 29:
                GameScene2.connection.sendShortInt((short) 71, target.size);
                dispose();
                break;
            case 30:
                GameScene2.connection.sendShortInt((short) 85, target.size);
                dispose();
                // Here the chat note is posted after the menu has closed, not before sending.
                world.gameUi.sendChatMessage("你的请求已经发出，正在等待\"" + target.text + "\"答复", 0);
                break;
            case 50:
                dispose();
                break;

            // Codes not handled here go to the parent listener, if one was given.
            default:
                // The check against this skips forwarding when no parent was given.
                if (parentListener != this) {
                    parentListener.getPower(source, action);
                }
                break;
        }
        return 0;
    }

    @Override
    public int getHitDamage(Entity entity, short action, int i, int j) {
        return 0;
    }

    @Override
    public int getDefense(Entity entity, short action) {
        return 0;
    }

    @Override
    public int getSpeed(Entity entity, short action) {
        return 0;
    }

    @Override
    public int getCritical(Entity entity, short action) {
        return 0;
    }

    @Override
    public int getDodge(Entity entity, short action) {
        return 0;
    }

    @Override
    public void dispose() {
        // scene is kept, so a later update finds it non-null. If the window is not visible by
        // then, update shows it again with the current target's name.
        network.removeWindow(scene);
        Entity.setVisibleRecursive(scene, false);
    }

    @Override
    protected void handleMessage(int i, int j, int signal, int j1, Object data) {
        // 解压缓存中的资源数据
        SpriteLoader.cache.releaseBitmap((CacheEntry) data);
        // The bytes come from the CacheEntry that was passed in, not from loadFileById as in
        // update. Everything after this repeats update's load steps, so target must already be
        // set.
        byte ags[] = (byte[]) (byte[]) ((CacheEntry) data).value;
        // 解析界面中的数据
        scene = network.parseWindow(ags, this);
        nameText = (TextBubble) scene.findChildById(1);
        nameText.name = target.text;
        //scene是窗口
        scene.handleMessage(0, 0, -5, 0, null);
        network.activateWindow(scene, true);
    }

    public void open(Label2 target, TileWalker pendingRecord) {
        // Must be called before any action: target and world stay null until here, and world is
        // read from GameScene2.mapView at this point, not in the constructor.
        this.target = target;
        this.pendingRecord = pendingRecord;
        world = GameScene2.mapView;
        update();
    }

    @Override
    public final boolean draw(Canvas g, Paint p, int offY) {
        return false;
    }

    @Override
    protected byte update() {
        if (scene == null) {
            // Loads the window file for sceneId with kind 9 synchronously, on this call.
            byte data[] = GameView.loadFileById(sceneId, (byte) 9);
            scene = network.parseWindow(data, this);
            nameText = (TextBubble) scene.findChildById(1);
            nameText.name = target.text;
            scene.handleMessage(0, 0, -5, 0, null);
            network.activateWindow(scene, true);
        } else if (scene.visible) {
            // The target may have changed since the last call, so the name line is refreshed
            // before the window is redrawn and raised.
            nameText.lines[0] = target.text;
            scene.requestRedraw();
            network.moveToLayer(scene);
            // shown but maybe without the touch focus (a tap outside it took it): it takes it back
            GameScene2.setActiveWindow(scene);
        } else {
            // The hidden window is reused with the new name instead of being parsed again.
            nameText.lines[0] = target.text;
            Entity.setVisibleRecursive(scene, true);
            network.activateWindow(scene, true);
        }
        return 0;
    }

    @Override
    protected void pause() {

    }
}
