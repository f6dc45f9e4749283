/*
 * Builds window widget trees from a compact binary layout, keeps open windows in four doubly
 * linked lists, routes touches to the topmost window or a map unit, and handles login,
 * registration and window-filling packets. Each read method decodes one widget and returns an
 * EntityOrder with the widget and the offset just past its bytes; container readers recurse on a
 * one-byte type tag per child. Each list runs from a head sentinel to a tail sentinel, both
 * holding a null widget, and every relink locks dialogLayer. Windows join before the tail that
 * pressState picks, are drawn walking forward and hit-tested walking backward, so the newest is on
 * top.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.lang.reflect.Array;

public final class GameScene2 extends Action {
    /**
     * Loader queue that receives the LoadTask of type 6 which handleMessage enqueues when it gets
     * event -9.
     */
    static SpriteLoader eventBus;

    static int[] clipX;
    static int[] clipY;
    /**
     * Script runner shared by all windows: updatePanel hands it raw packet bytes, and addToLayer
     * hands it a window's pendingScript right after the window is linked into its list.
     */
    static ScriptRunner sceneBuilder;
    static short sceneFlag;
    static AnimationThread imageCacheA;
    static AnimationThread imageCacheB;
    static AnimationThread imageCacheC;
    static Bitmap mapImage;

    static Bitmap dialogImage;
    static Bitmap cursorImage;
    /**
     * Map view state passed into every widget constructor here; its camera offset turns screen
     * touches into map pixels, its unit grid is what evaluate and onAction hit-test, and its
     * firstFrame flag decides whether frameReady or needsRedraw is set to request a frame.
     */
    static GameView mapState;
    /**
     * Player-side map state: combatMode gates tap-to-move in count and supplies the default chat
     * window id, while moveToTile and applyAction carry out taps on the map.
     */
    public static MainUser mapView;
    /**
     * Game connection whose loggedIn flag handleLoginResult sets or clears, and through which
     * requestClose sends its routed packet when no preview screen matches.
     */
    public static GameConnection connection;
    /**
     * Login socket: handleRegisterResult logs in through it after a successful registration, and
     * handleLoginResult disconnects and nulls it once a role has entered the game.
     */
    static SocketClient loginClient;
    public MainMenuScreen messageHandler;
    /**
     * Head sentinel of the list whose tail is dialogLayer; windows with pressState 1 are appended
     * there, and drawAll draws this list second in the non-HUD pass.
     */
    ElementNode backLayer;
    /**
     * Tail sentinel of the pressState 1 list; its monitor is the one lock taken by every method
     * that relinks nodes in any of the four lists.
     */
    ElementNode dialogLayer;
    /**
     * Head sentinel of the list whose tail is foregroundLayer (pressState 4); drawAll draws this
     * list only when called with flag true.
     */
    ElementNode hudLayer;
    /**
     * Tail sentinel of the pressState 2 list whose head is mapLayer; hit tests check it last among
     * the window lists.
     */
    ElementNode menuLayer;
    /**
     * Head sentinel of the list whose tail is effectLayer (pressState 3); drawAll draws it first,
     * so its windows sit beneath the other two non-HUD lists.
     */
    ElementNode npcLayer;
    /**
     * Tail sentinel of the pressState 3 list whose head is npcLayer.
     */
    ElementNode effectLayer;
    /**
     * Head sentinel of the list whose tail is menuLayer (pressState 2); drawn last in the non-HUD
     * pass, so its windows cover the other two lists.
     */
    ElementNode mapLayer;
    ScheduledTask chatPanel;
    /**
     * Newest character preview screen; older ones hang off it through their parent field, and
     * requestClose and handleFindChild walk that chain comparing triggerId.
     */
    CharacterPreviewScreen buddyList;

    PurchaseDialog statusPanel;
    /**
     * Tail sentinel of the pressState 4 list; evaluate looks only at the last window before this
     * sentinel, while onAction walks the whole list.
     */
    ElementNode foregroundLayer;

    /**
     * Reads a one-byte child count, then for each child a one-byte type tag followed by that
     * widget's body, appending every child to container in order. Returns the offset after the
     * last child, or -1 when a tag is 6 or outside 1..14. Example: bytes [2, 3, icon body, 12,
     * label body] add an icon, then a label, and return the offset just past the label body.
     */
    private int readChildren(byte[] buf, int pos, WidgetGroup container) {
        byte count = buf[pos++];
        EntityOrder result;
        for (int i = 0; i < count; ++i) {
            // The tag selects the reader; each case steps pos past the tag first, so every reader
            // starts at the first byte of its own body.
            switch (buf[pos]) {
                case 1:
                    ++pos;
                    result = readPanel(buf, pos, container, null);
                    break;
                case 2:
                    ++pos;
                    result = readWindowTree(buf, pos, container, null);
                    break;
                case 3:
                    ++pos;
                    result = readIcon(buf, pos, container, null);
                    break;
                case 4:
                    ++pos;
                    result = readText(buf, pos, container, null);
                    break;
                case 5:
                    ++pos;
                    result = readList(buf, pos, container, null);
                    break;
                case 6:
                // Tag 6 and unknown tags end the read with -1 at once; children appended before
                // the bad tag remain in the container.
                default:
                    System.err.println("错误的对话框类型");
                    return -1;
                case 7:
                    ++pos;
                    result = readSpriteDialog(buf, pos, container, null);
                    break;
                case 8:
                    ++pos;
                    result = readInput(buf, pos, container, null);
                    break;
                case 9:
                    ++pos;
                    result = readBitmap(buf, pos, container, null);
                    break;
                case 10:
                    ++pos;
                    result = readCheckBox(buf, pos, container, null);
                    break;
                case 11:
                    ++pos;
                    result = readButton(buf, pos, container, null);
                    break;
                case 12:
                    ++pos;
                    result = readLabel(buf, pos, container, null);
                    break;
                case 13:
                    ++pos;
                    result = readContainer(buf, pos, container, null);
                    break;
                case 14:
                    ++pos;
                    result = readRadio(buf, pos, container, null);
            }
            // The child is appended in read order and pos jumps to the reader's returned end
            // offset, which is where the next child's tag byte sits.
            container.addChild(result.entity);
            pos = result.order;
        }
        return pos;
    }

    /**
     * Opens a chat window for a channel: channel 1 uses the target's size as the window id, every
     * other channel uses mapView.combatMode.
     */
    public static void openChatWindow(byte channel, Label2 target) {
        int winId;
        String title;
        if (channel == 1) {
            winId = target.size;
            title = "与" + target.text + "私聊";
        } else {
            winId = mapView.combatMode;
        }

        // The range check runs after the window id was chosen, so a channel outside 1..7, for
        // example 0, still takes combatMode as its id and is then opened as channel 2.
        switch (channel) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                break;
            default:
                channel = 2;
        }
        new ChatWindow(channel, winId);
    }

    /**
     * Walks one list forward from the given node until it reaches the tail sentinel, whose widget
     * is null, drawing each visible window with the current tick and unlinking windows whose stage
     * is 1.
     */
    private void drawLayer(Canvas canvas, Paint paint, ElementNode node, int tick) {
        while (node.widget != null) {
            Panel scene = (Panel) node.widget;
            // A window in stage 1 is spliced out under the list lock and not drawn; node.next is
            // still followed afterwards, which works because the splice rewires only the
            // neighbours and leaves the removed node's own pointers in place.
            if (scene.stage == 1) {
                synchronized (dialogLayer) {
                    node.prev.next = node.next;
                    node.next.prev = node.prev;
                }
            } else if (scene.visible) {
                scene.draw(canvas, paint, tick);
            }
            node = node.next;
        }
    }

    /**
     * Reads label records until the end of data and adds a TextButton followed by a ScrollText to
     * container for each. A record is a zero-terminated UTF-16 name (two bytes per character plus
     * a two-byte terminator), a two-byte id, a one-byte maximum length and two skipped bytes.
     * Example: the name "AB" makes a record of 6 + 2 + 1 + 2 = 11 bytes. Because the loop stops
     * only at data.length, the label records must be the last thing in the array.
     */
    private static void readLabels(WidgetGroup container, byte[] data, int pos) {
        while (pos < data.length) {
            String name = GameConnection.readUnicodeZString(data, pos);
            pos += 2 + name.length() * 2;
            short id = GameConnection.readShort(data, pos);
            pos += 2;
            byte maxLen = data[pos];
            ++pos;
            ++pos;
            ++pos;
            // The button's offset value is 0 while container.lastTopChild is null and 16 once the
            // container already has a top child.
            int scrollHint = (container.lastTopChild == null ? 0 : 16);
            TextButton button = new TextButton(null, 0, null, (short) scrollHint, (byte) 0, (byte) 0, (byte) 81, '临', maxLen, (byte) -1, (byte) 0, (byte) 0, 0, 10, GameView.sprites1.startY, GameView.sprites1.startX, (short) 0, 0, null, container, null, null);
            container.addChild(button);
            byte[] style = {3};
            // script that sends the label's id back when the text is used
            byte[] script = new byte[12];
            // The id goes into bytes 5 and 6 high byte first, so id 300 is stored as 1 then 44.
            script[0] = 1;
            script[2] = 9;
            script[3] = 2;
            script[4] = 5;
            script[5] = (byte) (id >> 8);
            script[6] = (byte) id;
            script[9] = 1;
            // The text is offset vertically by half the gap between the sprite row height and the
            // font line height; with startY 40 and a line height of 24 the offset is 8.
            ScrollText textAction = new ScrollText(null, script, (short) 10, (byte) 0, (byte) 0,
                (byte) 3, -1, (byte) -1, 0, (GameView.sprites1.startY - GameView.fontLineHeightRaw) / 2, 0, -1, id, 3,
                name, container, null, (byte) 0, style, null);
            container.addChild(textAction);
        }
    }

    /**
     * Handles the server's answer to a registration request; the status is the short at offset 4
     * and 0 means the account was created.
     */
    public static void handleRegisterResult(byte[] data) {
        short code = GameConnection.readShort(data, 4);
        // Any failure first dismisses the waiting tip and sets the account screen busy, and then
        // the switch below shows the matching message.
        if (code != 0) {
            TimedTipDialog.dismiss();
            AccountScreen.instance.setBusy(true);
        }
        switch (code) {
            case 0:
                // The new account name is read at offset 6 and the password at offset 40, so the
                // name field spans the 34 bytes in between.
                String user = GameConnection.readUnicodeZString(data, 6);
                String pass = GameConnection.readUnicodeZString(data, 40);
                byte[] user2 = GameConnection.toUnicodeBytes(user);
                byte[] pass2 = GameConnection.toUnicodeBytes(pass);
                // The credentials are stored as UTF-16 records and copied into the login fields
                // before the account screen is disposed, so a later launch and the login scene
                // both start with them filled in.
                GameConnection.writeRmsRecord("user", user2);
                GameConnection.writeRmsRecord("pass", pass2);
                LoginScene.instance.userField.setText(user, true);
                LoginScene.instance.passField.setText(pass, true);
                LoginScene.instance.view.locked = false;
                AccountScreen.instance.dispose();
                // When the login through loginClient cannot start, an error is shown and the login
                // view is locked again.
                if (!loginClient.login(user, pass, LoginScene.instance.view)) {
                    MessageDialog.showInSlot("出错啦", "连接服务器失败，请检查您的网络", (byte) 0);
                    LoginScene.instance.view.locked = true;
                }
                break;
            default:
                MessageDialog.showInSlot("出错啦", "发生未知错误", (byte) 0);
                break;
            // Codes 2 and 4 share one message, as do 9 and 13; any other nonzero code shows the
            // generic error from the default branch.
            case 2:
            case 4:
                MessageDialog.showInSlot("出错啦", "帐号已存在", (byte) 0);
                break;
            case 3:
                MessageDialog.showInSlot("出错啦", "帐号或密码不合法", (byte) 0);
                break;
            case 9:
            case 13:
                MessageDialog.showInSlot("出错啦", "一般性服务器错误", (byte) 0);
        }
    }

    /**
     * Reads a TabPanel window and its children, recursing into containers. The body is: child
     * count, attribute count, default child id, a big-endian widget id, two type bytes, a
     * four-byte value, three big-endian shorts, attribute count times two bytes, a style byte,
     * four shorts, a colour byte, font, alignment, a four-byte id, a flag, a UTF-16 name, three
     * bytes and two blobs with two-byte lengths. Returns null when a child tag is not understood.
     */
    private EntityOrder readSpriteDialog(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        byte childCount = buf[pos++];
        byte attrCount = buf[pos++];
        byte defaultChildId = buf[pos++];
        short widgetId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte triggerType = buf[pos++];
        byte inputType = buf[pos++];
        int memPtr = GameConnection.readInt(buf, pos);
        pos += 4;
        short xPos = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short yPos = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attrA = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // The attribute block is two bytes per attribute, so an attribute count of 3 copies 6
        // bytes.
        byte[] attrBytes = new byte[attrCount * 2];
        System.arraycopy(buf, pos, attrBytes, 0, attrCount * 2);
        pos += attrCount * 2;
        byte bgStyle = buf[pos++];
        short bgX = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short bgY = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short bgW = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short bgH = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // A colour byte of -1 selects the font line height; any other byte is taken as unsigned,
        // so -56 becomes 200.
        short bgColor = buf[pos] == -1 ? (short) GameView.fontLineHeightRaw : (buf[pos] < 0 ? (short)(buf[pos] + 256) : (short)buf[pos]);
        ++pos;
        byte fontId = buf[pos++];
        short align = GameConnection.readUnsignedByte(buf, pos);
        ++pos;
        int memId = GameConnection.readInt(buf, pos);
        pos += 4;
        byte triggerFlag = buf[pos++];
        String triggerName = GameConnection.readUnicodeZString(buf, pos);
        // A string always costs its two-byte terminator and, when one was read, two bytes per
        // character; a null string advances only the two terminator bytes.
        pos += 2;
        if (triggerName != null) {
            pos += triggerName.length() * 2;
        }
        byte scalable = buf[pos++];
        byte showBorder = buf[pos++];
        byte borderColor = buf[pos++];

        // Each blob is preceded by a big-endian two-byte length; a length of zero or less leaves
        // the matching array null and consumes only the length field.
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len0 > 0) {
            itemData1 = new byte[len0];
            System.arraycopy(buf, pos, itemData1, 0, len0);
            pos += len0;
        }
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len1 > 0) {
            itemData2 = new byte[len1];
            System.arraycopy(buf, pos, itemData2, 0, len1);
            pos += len1;
        }

        // The four-byte id is passed with bit 1 forced on, so 4 becomes 6 and 7 stays 7.
        result.entity = new TabPanel(source, mapState, itemData1, bgStyle, widgetId, triggerType,
            inputType, triggerFlag, attrCount, memPtr, xPos, yPos, attrA, attrBytes, bgX, bgY,
            bgW, bgH, bgColor, fontId, align, memId | 2, triggerName, parent, scalable,
            showBorder, borderColor, itemData2);
        Panel container = (Panel) result.entity;
        // Unlike readChildren, this loop passes pos + 1 to each reader directly, so the tag byte
        // is skipped inside the call and pos is updated only from the reader's returned end
        // offset.
        for (byte i = 0; i < childCount; ++i) {
            EntityOrder child;
            switch (buf[pos]) {
                case 1:
                    child = readPanel(buf, pos + 1, container, source);
                    break;
                case 2:
                    child = readWindowTree(buf, pos + 1, container, source);
                    break;
                case 3:
                    child = readIcon(buf, pos + 1, container, source);
                    break;
                case 4:
                    child = readText(buf, pos + 1, container, source);
                    break;
                case 5:
                    child = readList(buf, pos + 1, container, source);
                    break;
                case 6:
                default:
                    System.err.println("遇到不能识别的信息对话框子类型:" + buf[pos]);
                    return null;
                case 7:
                    child = readSpriteDialog(buf, pos + 1, container, source);
                    break;
                case 8:
                    child = readInput(buf, pos + 1, container, source);
                    break;
                case 9:
                    child = readBitmap(buf, pos + 1, container, source);
                    break;
                case 10:
                    child = readCheckBox(buf, pos + 1, container, source);
                    break;
                case 11:
                    child = readButton(buf, pos + 1, container, source);
                    break;
                case 12:
                    child = readLabel(buf, pos + 1, container, source);
                    break;
                case 13:
                    child = readContainer(buf, pos + 1, container, source);
                    break;
                case 14:
                    child = readRadio(buf, pos + 1, container, source);
            }
            // The child whose triggerId equals the default child id from the header becomes
            // pendingChild; if several children share that id, the last one read wins.
            if (defaultChildId == child.entity.triggerId) {
                container.pendingChild = child.entity;
            }
            container.addChild(child.entity);
            pos = child.order;
        }
        // The end offset after the last child lets a caller read whatever data follows the window
        // body, as the label and condition handlers do.
        result.order = pos;
        return result;
    }

    /**
     * Writes "value1/value2" pairs into TextBubble children. The layout is a path of child ids
     * ended by a byte of 0 or less, then a run of positive target ids ended the same way, then two
     * shorts per target id. Example: bytes [3, 0, 5, 7, 0] descend into child 3, then fill
     * children 5 and 7 from the next 8 bytes.
     */
    private static void applyConditions(WidgetGroup root, byte[] buf, int pos) {
        // Each positive byte moves root one level down, so the targets are looked up under the
        // last container reached by the path.
        while (buf[pos] > 0) {
            WidgetGroup child = (WidgetGroup) root.findChildById(buf[pos]);
            ++pos;
            root = child;
        }
        ++pos;
        int count = 0;
        while (true) {
            // Counting advances pos past each id and past the terminator, so when the loop ends
            // pos already points at the first value pair.
            int next = pos++;
            if (buf[next] <= 0) break;
            ++count;
        }
        byte[] ids = new byte[count];
        // The ids start count + 1 bytes before pos; with two ids and their terminator, pos - 3 is
        // the first id.
        System.arraycopy(buf, pos - count - 1, ids, 0, count);
        for (int i = 0; i < ids.length; i++) {
            TextBubble ds = (TextBubble) root.findChildById(ids[i]);
            // An unknown target id still skips its four value bytes, keeping every later pair
            // aligned with its own id.
            if (ds == null) {
                System.err.println("条件数据控件ID无效:" + ids[i]);
                pos += 4;
            } else {
                short value1 = GameConnection.readShort(buf, pos);
                pos += 2;
                short value2 = GameConnection.readShort(buf, pos);
                pos += 2;
                // The two shorts are shown as a fraction, so 12 and 50 display as "12/50".
                ds.setNameAndRefresh(value1 + "/" + value2, false);
            }
        }
    }

    /**
     * Handles the login result code at offset 4. On success it closes every login and role screen,
     * drops the login socket, marks the game connection logged in, loads character data for the
     * role index at offset 5 and clears per-role screens. On failure it re-enables role selection,
     * shows a message for the code and closes the game connection.
     */
    public static void handleLoginResult(byte[] data) {
        byte code = data[4];
        TimedTipDialog.dismiss();
        if (code == 0) {
            if (LoginScene.instance != null) {
                LoginScene.instance.dispose();
            }
            MapScene.stop();
            RoleSelectScene.close();
            RoleCreateScreen.hide();
            // The login socket is disconnected and nulled only on success; on failure it stays
            // open.
            if (loginClient != null) {
                loginClient.disconnect(true);
                loginClient = null;
            }
            // loggedIn is set before loadCharacterData and before the panels are cleared, so both
            // run with the connection already marked as logged in.
            connection.loggedIn = true;
            connection.loadCharacterData(data[5]);
            mapView.clearAllPanels();
            if (ClanPanel.instance != null) ClanPanel.instance.resetState();
            // the mail list, its reader and its picker are built anew for the role that enters
            MailScreen.instance = null;
            GameScreen.instance = null;
            MailScreen2.instance = null;
        } else {
            // Role slots and the creation panel are enabled again before the message, so the
            // player can choose or create a role right after a failed attempt.
            RoleSelectScene.setSlotsEnabled(true);
            RoleCreateScreen.setPanelVisible(true);
            switch (code) {
                case 1:
                    MessageDialog.showInSlot("出错啦", "登陆失败(角色不存在),请稍后再试", (byte) 1);
                    break;
                case 2:
                    MessageDialog.showInSlot("出错啦", "登陆失败(账号密码错误),请稍后再试", (byte) 1);
                    break;
                default:
                    MessageDialog.showInSlot("出错啦", "登陆失败,请稍后再试", (byte) 1);
                    break;
                case 5:
                    MessageDialog.showInSlot("出错啦", "登陆失败(角色已经在其他终端登录),请稍后再试", (byte) 1);
                    break;
                case 10:
                    MessageDialog.showInSlot("出错啦", "登陆失败(内部错误，创建文件失败),请稍后再试", (byte) 1);
                    break;
                case 11:
                    MessageDialog.showInSlot("出错啦", "登陆失败(内部错误，复制文件失败),请稍后再试", (byte) 1);
                    break;
                case 12:
                    MessageDialog.showInSlot("出错啦", "登陆失败(内部错误，加载文件失败),请稍后再试", (byte) 1);
            }
            // A failed login always ends with loggedIn false and the game connection closed,
            // whatever message was shown.
            connection.loggedIn = false;
            connection.closeConnection(false);
        }
    }

    /**
     * Reads a GridView: a big-endian id, colour and type bytes, a name of up to 127 bytes with a
     * one-byte length, four shorts, a view flag, a four-byte id, an offset byte, a UTF-16 name,
     * two blobs with two-byte lengths, and then the cell data, which the grid reads itself.
     */
    private static EntityOrder readList(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        short listId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte color = buf[pos++];
        byte typeLabel = buf[pos++];
        // The name length is a signed byte, so a name is at most 127 bytes long.
        byte nameLen = buf[pos++];
        byte[] nameBytes = new byte[nameLen];
        System.arraycopy(buf, pos, nameBytes, 0, nameLen);
        pos += nameLen;
        short cellW = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short cellH = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short pageSize = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short totalSize = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte viewFlag = buf[pos++];
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte scrollHint = buf[pos++];
        String layoutName = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (layoutName != null) {
            pos += layoutName.length() * 2;
        }
        // The first blob read goes into itemData2 and the second into itemData1, and they are
        // passed to the constructor in that swapped order.
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len5 > 0) {
            itemData2 = new byte[len5];
            System.arraycopy(buf, pos, itemData2, 0, len5);
            pos += len5;
        }
        short len6 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len6 > 0) {
            itemData1 = new byte[len6];
            System.arraycopy(buf, pos, itemData1, 0, len6);
            pos += len6;
        }
        GridView gridView = new GridView(source, mapState, itemData2, listId, color, typeLabel, scrollHint, nameBytes, cellW, cellH, pageSize, totalSize, viewFlag, uid, layoutName, parent, null, itemData1);
        result.entity = gridView;
        // loadCells consumes the cell records that follow the header and returns the offset after
        // them, which becomes this widget's end offset.
        int lastRow = gridView.loadCells(buf, pos);
        result.order = lastRow;
        return result;
    }

    /**
     * Reads an ActorSprite: a big-endian id, colour and tab bytes, a three-byte value, two blobs
     * with one-byte lengths, six shorts, a type byte, a four-byte page id, a flag, two UTF-16
     * strings and two blobs with two-byte lengths, followed by cell data read by the sprite's own
     * grid.
     */
    private static EntityOrder readPanel(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        byte[] itemData4 = null;
        EntityOrder result = new EntityOrder();
        short panelId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte color = buf[pos++];
        byte tabOrder = buf[pos++];
        // readInt24 consumes three bytes, so pos advances by 3 rather than 4.
        int offset = GameConnection.readInt24(buf, pos);
        pos += 3;
        // These two blobs carry one-byte signed lengths, so each holds at most 127 bytes.
        byte len0 = buf[pos++];
        if (len0 > 0) {
            itemData1 = new byte[len0];
            System.arraycopy(buf, pos, itemData1, 0, len0);
            pos += len0;
        }
        byte len1 = buf[pos++];
        if (len1 > 0) {
            itemData2 = new byte[len1];
            System.arraycopy(buf, pos, itemData2, 0, len1);
            pos += len1;
        }
        short attr0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte type = buf[pos++];
        int pageId = GameConnection.readInt(buf, pos);
        pos += 4;
        byte attr6 = buf[pos++];
        String eventData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (eventData != null) {
            pos += eventData.length() * 2;
        }
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len2 > 0) {
            itemData4 = new byte[len2];
            System.arraycopy(buf, pos, itemData4, 0, itemData4.length);
            pos += len2;
        }
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len3 > 0) {
            itemData3 = new byte[len3];
            System.arraycopy(buf, pos, itemData3, 0, itemData3.length);
            pos += len3;
        }
        ActorSprite sprite = new ActorSprite(source, mapState, itemData4, panelId, color, tabOrder, attr6, offset, itemData1, itemData2, attr0, attr1, attr2, attr3, attr4, attr5, type, pageId, eventData, parent, linkData, itemData3);
        result.entity = sprite;
        // The sprite's grid reads its cells straight after the header and its return value is the
        // widget's end offset.
        result.order = sprite.grid.loadCells(buf, pos);
        // The inner panel receives the same handleMessage(0, 0, -5, 0, null) call that window
        // builders send to a finished window, followed by a redraw request, before it is returned.
        sprite.panel.handleMessage(0, 0, -5, 0, null);
        sprite.panel.requestRedraw();
        return result;
    }

    /**
     * Makes a window the touch target: the previous target is paused first so that only one target
     * is active, then the window gets update. It neither changes visibility nor requests a frame,
     * which is what separates it from showWindow.
     */
    public static void setActiveWindow(Panel scene) {
        if (GameView.touchController.target != null) {
            Action current = GameView.touchController.target;
            current.pause();
        }
        GameView.touchController.target = scene;
        scene.update();
    }

    /**
     * Reads a Creature container: a big-endian id, slot, layout and child-count bytes, a short, a
     * four-byte id, four shorts, an offset byte, a four-byte id, four flag bytes and two blobs
     * with two-byte lengths, then its children tag by tag as readWindowTree does.
     */
    private EntityOrder readContainer(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        short widgetId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        // The third body byte is the number of children read after the header.
        byte count = buf[pos++];
        short cols = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        // These four shorts are passed to the constructor as values; no bytes are copied for them.
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte scrollHint = buf[pos++];
        int viewId = GameConnection.readInt(buf, pos);
        pos += 4;
        byte attr0 = buf[pos++];
        byte attr1 = buf[pos++];
        byte attr2 = buf[pos++];
        byte attr3 = buf[pos++];
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData1 = new byte[len4];
            System.arraycopy(buf, pos, itemData1, 0, len4);
            pos += len4;
        }
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len5 > 0) {
            itemData2 = new byte[len5];
            System.arraycopy(buf, pos, itemData2, 0, len5);
            pos += len5;
        }

        result.entity = new Creature(source, mapState, widgetId, slot, layoutType, attr0, uid, cols,
            len0, len1, len2, len3, viewId, scrollHint, parent, itemData1, attr1, attr2, attr3, itemData2);
        WidgetGroup node = (WidgetGroup) result.entity;
        // Children are appended in order; unlike the window readers, no default child is chosen
        // here, and an unknown tag makes the whole container read return null.
        for (byte j = 0; j < count; ++j) {
            EntityOrder child;
            switch (buf[pos]) {
                case 1:
                    child = readPanel(buf, pos + 1, node, source);
                    break;
                case 2:
                    child = readWindowTree(buf, pos + 1, node, source);
                    break;
                case 3:
                    child = readIcon(buf, pos + 1, node, source);
                    break;
                case 4:
                    child = readText(buf, pos + 1, node, source);
                    break;
                case 5:
                    child = readList(buf, pos + 1, node, source);
                    break;
                case 6:
                default:
                    System.err.println("遇到不能识别的信息对话框子类型:" + buf[pos]);
                    return null;
                case 7:
                    child = readSpriteDialog(buf, pos + 1, node, source);
                    break;
                case 8:
                    child = readInput(buf, pos + 1, node, source);
                    break;
                case 9:
                    child = readBitmap(buf, pos + 1, node, source);
                    break;
                case 10:
                    child = readCheckBox(buf, pos + 1, node, source);
                    break;
                case 11:
                    child = readButton(buf, pos + 1, node, source);
                    break;
                case 12:
                    child = readLabel(buf, pos + 1, node, source);
                    break;
                case 13:
                    child = readContainer(buf, pos + 1, node, source);
                    break;
                case 14:
                    child = readRadio(buf, pos + 1, node, source);
            }
            node.addChild(child.entity);
            pos = child.order;
        }
        result.order = pos;
        return result;
    }

    /**
     * Shows a window that is already in a list: its whole subtree is made visible, the previous
     * touch target is paused, the window becomes the target and gets update, and then a frame is
     * requested.
     */
    public static void showWindow(Panel scene) {
        Entity.setVisibleRecursive(scene, true);
        if (GameView.touchController.target != null) {
            Action current = GameView.touchController.target;
            current.pause();
        }
        GameView.touchController.target = scene;
        scene.update();
        // Before the first frame the request goes through frameReady, afterwards through
        // needsRedraw.
        if (mapState.firstFrame) {
            mapState.frameReady = true;
        } else {
            mapState.needsRedraw = true;
        }
    }

    /**
     * Reads a ScrollPanel: a big-endian id, two action bytes, a three-byte value, seven shorts, a
     * colour byte, a four-byte id, a flag, a UTF-16 hint, a short, a count of nine-byte records
     * and two blobs with two-byte lengths.
     */
    private static EntityOrder readRadio(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short radioId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte triggerType = buf[pos++];
        byte action = buf[pos++];
        int offset = GameConnection.readInt24(buf, pos);
        pos += 3;
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short height = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short gap = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short attr1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte layoutFlag = buf[pos++];
        String hintData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (hintData != null) {
            pos += hintData.length() * 2;
        }

        // This short is read before the record count and is later stored in scrollY.
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte orientation = buf[pos++];
        // The count byte gives the number of nine-byte records, so a count of 3 copies 27 bytes; a
        // count of zero or less leaves itemData1 null.
        if (orientation > 0) {
            itemData1 = new byte[orientation * 9];
            System.arraycopy(buf, pos, itemData1, 0, itemData1.length);
            pos += itemData1.length;
        }
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len3 > 0) {
            itemData2 = new byte[len3];
            System.arraycopy(buf, pos, itemData2, 0, len3);
            pos += len3;
        }
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData3 = new byte[len4];
            System.arraycopy(buf, pos, itemData3, 0, len4);
            pos += len4;
        }

        ScrollPanel radio = new ScrollPanel(source, itemData1, itemData2, orientation, radioId, triggerType, action,
            layoutFlag, attr0, attr1, len0, len1, bgColor, uid, parent, itemData3);
        // These six values are stored on the widget after construction instead of being passed to
        // the constructor.
        radio.pendingId2 = height;
        radio.scrollX = gap;
        radio.hintText = hintData;
        radio.pendingId = width;
        radio.scrollY = len2;
        radio.bgColor = offset;
        result.entity = radio;
        result.order = pos;
        return result;
    }

    /**
     * Runs the script bytes in data from pos on through the shared runner, with no owning window.
     */
    public static void updatePanel(byte[] data, int pos) {
        sceneBuilder.runRange(null, data, pos, 0, 0, (short) 0);
    }

    /**
     * Reads a ProgressBar: a big-endian id, two action bytes, a width, two three-byte values, four
     * shorts, a flag, a four-byte image id, a colour byte, two UTF-16 strings, a state byte, two
     * fixed bytes, a blob with a one-byte length and two blobs with two-byte lengths.
     */
    private static EntityOrder readCheckBox(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short checkBoxId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte triggerType = buf[pos++];
        byte action = buf[pos++];
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // Both values here are three-byte integers, so each advances pos by 3.
        int uid = GameConnection.readInt24(buf, pos);
        pos += 3;
        int packageId = GameConnection.readInt24(buf, pos);
        pos += 3;
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte layoutFlag = buf[pos++];
        int imageId = GameConnection.readInt(buf, pos);
        pos += 4;
        byte bgColor = buf[pos++];
        String bgImage = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (bgImage != null) {
            pos += bgImage.length() * 2;
        }
        String boxImage = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (boxImage != null) {
            pos += boxImage.length() * 2;
        }
        byte checkState = buf[pos++];
        // Exactly two bytes are always copied here; there is no length prefix.
        byte[] hintData = new byte[2];
        System.arraycopy(buf, pos, hintData, 0, hintData.length);
        pos += 2;
        // This blob's length is a single signed byte, at most 127, unlike the two two-byte lengths
        // that follow.
        byte len4 = buf[pos++];
        if (len4 > 0) {
            itemData1 = new byte[len4];
            System.arraycopy(buf, pos, itemData1, 0, len4);
            pos += itemData1.length;
        }
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len5 > 0) {
            itemData2 = new byte[len5];
            System.arraycopy(buf, pos, itemData2, 0, len5);
            pos += len5;
        }
        short len6 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len6 > 0) {
            itemData3 = new byte[len6];
            System.arraycopy(buf, pos, itemData3, 0, len6);
            pos += len6;
        }
        result.entity = new ProgressBar(source, itemData2, checkBoxId, triggerType, action, bgColor, width, uid, packageId, len0, len1, len2, len3, layoutFlag, imageId, bgImage, parent, boxImage, checkState, hintData, itemData1, itemData3);
        result.order = pos;
        return result;
    }

    /**
     * Reads a TextButton: a big-endian id, slot and layout bytes, a three-byte value, a two-byte
     * character, four bytes, four shorts, a colour byte, a four-byte id, an offset byte, two
     * UTF-16 strings and two blobs with two-byte lengths.
     */
    private static EntityOrder readLabel(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        short labelId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        int uid = GameConnection.readInt24(buf, pos);
        pos += 3;
        // Two raw bytes become one character through toChar and are passed to the button
        // unchanged.
        char rawHint = GameConnection.toChar(buf[pos], buf[pos + 1]);
        pos += 2;
        byte attr0 = buf[pos++];
        byte color = buf[pos++];
        byte action = buf[pos++];
        byte attr1 = buf[pos++];
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid2 = GameConnection.readInt(buf, pos);
        pos += 4;
        byte scrollHint = buf[pos++];
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        String hyperData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (hyperData != null) {
            pos += hyperData.length() * 2;
        }
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData1 = new byte[len4];
            System.arraycopy(buf, pos, itemData1, 0, len4);
            pos += len4;
        }
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len5 > 0) {
            itemData2 = new byte[len5];
            System.arraycopy(buf, pos, itemData2, 0, len5);
            pos += len5;
        }

        result.entity = new TextButton(source, uid, itemData1, labelId, slot, layoutType,
            scrollHint, rawHint, attr0, attr1, action, color, len0, len1, len2, len3, bgColor,
            uid2, linkData, parent, hyperData, itemData2);
        result.order = pos;
        return result;
    }

    /**
     * Reads an AnimatedSprite: a big-endian id, slot and layout bytes, a width, a blob with a
     * one-byte length, six shorts, a colour byte, a four-byte id, a flag, two UTF-16 strings and
     * two blobs with two-byte lengths.
     */
    private static EntityOrder readIcon(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short iconId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // This first blob has a one-byte signed length, so it holds at most 127 bytes.
        byte len0 = buf[pos++];
        if (len0 > 0) {
            itemData2 = new byte[len0];
            System.arraycopy(buf, pos, itemData2, 0, itemData2.length);
            pos += itemData2.length;
        }
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len6 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte layoutFlag = buf[pos++];
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        String hyperData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (hyperData != null) {
            pos += hyperData.length() * 2;
        }
        short len8 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len8 > 0) {
            itemData1 = new byte[len8];
            System.arraycopy(buf, pos, itemData1, 0, len8);
            pos += len8;
        }
        short len9 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len9 > 0) {
            itemData3 = new byte[len9];
            System.arraycopy(buf, pos, itemData3, 0, len9);
            pos += len9;
        }
        result.entity = new AnimatedSprite(source, itemData1, iconId, slot, layoutType, layoutFlag, width, itemData2, len1, len2, len3, len4, len5, len6, bgColor, uid, linkData, parent, hyperData, itemData3);
        result.order = pos;
        return result;
    }

    /**
     * Reads a TextLabel2: a big-endian id, slot and layout bytes, a selected flag where any
     * nonzero byte means true, a decoration byte, four shorts, a colour byte, a four-byte id, a
     * flag, two UTF-16 strings, a state count, a state-image list with its own count byte, and two
     * blobs with two-byte lengths.
     */
    private static EntityOrder readButton(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short btnId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        boolean rawSelected = buf[pos++] != 0;
        byte decorStyle = buf[pos++];
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte layoutFlag = buf[pos++];
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        String hyperData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (hyperData != null) {
            pos += hyperData.length() * 2;
        }
        // The state count is kept as is, while the image list has its own length byte; for example
        // [2, 4, a, b, c, d] gives two states and four image bytes and advances pos by 6. A length
        // byte of zero or less leaves the list null and skips just that byte.
        byte numStates = buf[pos++];
        byte[] stateImages = null;
        if (buf[pos] > 0) {
            stateImages = new byte[buf[pos]];
            System.arraycopy(buf, pos + 1, stateImages, 0, stateImages.length);
            pos += stateImages.length + 1;
        } else ++pos;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len3 > 0) {
            itemData2 = new byte[len3];
            System.arraycopy(buf, pos, itemData2, 0, len3);
            pos += len3;
        }
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData3 = new byte[len4];
            System.arraycopy(buf, pos, itemData3, 0, len4);
            pos += len4;
        }

        result.entity = new TextLabel2(source, itemData2, btnId, slot, layoutType, layoutFlag, rawSelected, decorStyle, width, len0, len1, len2, bgColor, uid, linkData, parent, hyperData, numStates, stateImages, itemData3);
        result.order = pos;
        return result;
    }

    /**
     * Reads a ScrollText with the same layout as a button except for a three-byte value and an
     * extra byte near the start; its state count and image list follow the same rules as in
     * readButton.
     */
    private static EntityOrder readText(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData2 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short textId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        int uid = GameConnection.readInt24(buf, pos);
        pos += 3;
        byte attr0 = buf[pos++];
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid2 = GameConnection.readInt(buf, pos);
        pos += 4;
        byte scrollHint = buf[pos++];
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        String hyperData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (hyperData != null) {
            pos += hyperData.length() * 2;
        }
        byte numStates = buf[pos++];
        byte[] stateImages = null;
        if (buf[pos] > 0) {
            stateImages = new byte[buf[pos]];
            System.arraycopy(buf, pos + 1, stateImages, 0, stateImages.length);
            pos += stateImages.length + 1;
        } else ++pos;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len3 > 0) {
            itemData2 = new byte[len3];
            System.arraycopy(buf, pos, itemData2, 0, len3);
            pos += len3;
        }
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData3 = new byte[len4];
            System.arraycopy(buf, pos, itemData3, 0, len4);
            pos += len4;
        }
        // a non-positive width means: measure the text
        if (len1 <= 0) {
            // measureText returns a float, which the cast truncates, so a measured 57.6 pixels
            // becomes 57.
            len1 = (short) GameView.paint.measureText(linkData);
        }

        result.entity = new ScrollText(source, itemData2, textId, slot, layoutType, scrollHint, uid, attr0, width, len0, len1, len2, bgColor, uid2, linkData, parent, hyperData, numStates, stateImages, itemData3);
        result.order = pos;
        return result;
    }

    /**
     * Reads a TextBox: a big-endian id, slot and layout bytes, one-byte width and height, four
     * shorts, a colour byte, a four-byte id, a flag, a data block with a two-byte length, a UTF-16
     * string, three flag bytes and two blobs with two-byte lengths.
     */
    private static EntityOrder readBitmap(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        short canvasId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        // Width and height are single signed bytes, so each lies between -128 and 127.
        byte width = buf[pos++];
        byte height = buf[pos++];
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte layoutFlag = buf[pos++];
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // This block is copied whatever its length, so a zero length gives an empty array rather
        // than null, unlike the optional blobs.
        byte[] pixelData = new byte[len4];
        System.arraycopy(buf, pos, pixelData, 0, len4);
        pos += len4;
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (linkData != null) {
            pos += linkData.length() * 2;
        }
        byte hasContent = buf[pos++];
        byte requiresRedraw = buf[pos++];
        byte invisible = buf[pos++];
        short len5 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len5 > 0) {
            itemData1 = new byte[len5];
            System.arraycopy(buf, pos, itemData1, 0, len5);
            pos += len5;
        }
        short len6 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len6 > 0) {
            itemData2 = new byte[len6];
            System.arraycopy(buf, pos, itemData2, 0, len6);
            pos += len6;
        }

        result.entity = new TextBox(source, itemData1, canvasId, slot, layoutType, layoutFlag,
            width, height, len0, len1, len2, len3, bgColor, uid, pixelData, parent, linkData,
            hasContent, requiresRedraw, invisible, itemData2);
        result.order = pos;
        return result;
    }

    /**
     * Reads a TextBubble: a big-endian id, slot and layout bytes, a three-byte value, four shorts,
     * a colour byte, a four-byte id, a flag, a UTF-16 string, an extra byte, a hint list with a
     * one-byte count and two blobs with two-byte lengths.
     */
    private static EntityOrder readInput(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData3 = null;
        EntityOrder result = new EntityOrder();
        short inputId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte slot = buf[pos++];
        byte layoutType = buf[pos++];
        int uid = GameConnection.readInt24(buf, pos);
        pos += 3;
        short width = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len0 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte bgColor = buf[pos++];
        int uid2 = GameConnection.readInt(buf, pos);
        pos += 4;
        byte layoutFlag = buf[pos++];
        String linkData = GameConnection.readUnicodeZString(buf, pos);
        // pos moves past the string before an empty string is replaced by a single space, so the
        // substitute never shifts the parse.
        pos += 2 + linkData.length() * 2;
        if (linkData.length() == 0) {
            linkData = " ";
        }
        byte attr0 = buf[pos++];
        byte[] hintData = null;
        // A positive count byte is followed by that many hint bytes; otherwise the hint stays null
        // and only the count byte is skipped.
        if (buf[pos] > 0) {
            hintData = new byte[buf[pos++]];
            System.arraycopy(buf, pos, hintData, 0, hintData.length);
            pos += hintData.length;
        } else ++pos;
        short len3 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len3 > 0) {
            itemData1 = new byte[len3];
            System.arraycopy(buf, pos, itemData1, 0, len3);
            pos += len3;
        }
        short len4 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len4 > 0) {
            itemData3 = new byte[len4];
            System.arraycopy(buf, pos, itemData3, 0, len4);
            pos += len4;
        }

        result.entity = new TextBubble(source, itemData1, inputId, slot, layoutType, layoutFlag, uid, width, len0, len1, len2, bgColor, uid2, linkData, parent, attr0, hintData, itemData3);
        result.order = pos;
        return result;
    }

    /**
     * Hit test for a touch on the scene: windows are tried from the front of each list backward,
     * then units on the map near the touched tile. Returns 1 and sets the touch target on a hit, 0
     * otherwise.
     */
    @Override
    public final byte evaluate(int x, int y, byte ch) {
        // Kind 2 ignores the given coordinates and uses the touch controller's last touch
        // position.
        if (ch == 2) {
            x = GameView.touchController.touchX;
            y = GameView.touchController.touchY;
        }
        // Only the last window of the foreground list is checked; if it is visible and locked it
        // gets the touch with kind 3, becomes the target and moves to the front, and 1 is returned
        // whatever that window's own evaluate answered.
        ElementNode node = this.foregroundLayer.prev;
        if (node.widget != null) {
            Panel scene = (Panel) node.widget;
            if (scene.visible && scene.locked) {
                scene.evaluate(x, y, (byte) 3);
                GameView.touchController.target = scene;
                this.moveToLayer(scene);
                return 1;
            }
            node = node.prev;
        }

        // The dialog, effect and menu lists are tried in that order, each from its tail backward,
        // so the most recently raised window in a list is hit first.
        for (node = this.dialogLayer.prev; node.widget != null; node = node.prev) {
            if (tryClickWindow((Panel) node.widget, x, y)) {
                return 1;
            }
        }

        for (node = this.effectLayer.prev; node.widget != null; node = node.prev) {
            Panel scene = (Panel) node.widget;
            if (tryClickWindow(scene, x, y)) {
                return 1;
            }
        }

        for (node = this.menuLayer.prev; node.widget != null; node = node.prev) {
            Panel scene = (Panel) node.widget;
            if (tryClickWindow(scene, x, y)) {
                return 1;
            }
        }

        // With no tile atlas loaded the map cannot be hit, so the touch goes unhandled.
        if (mapState.tileAtlas == null) {
            return 0;
        }

        // Adding the camera offset turns screen coordinates into map pixels before dividing by the
        // tile size.
        x += mapState.cameraX;
        y += mapState.cameraY;
        short startX = (short)(x / MainUser.tileWidth);
        short startY = (short)(y / MainUser.tileHeight);
        // The scan covers four tile columns either side, the left one inclusive, and rows from one
        // above to nine below, clipped to the map. Example: touched tile (4, 2) scans columns 0 to
        // 7 and rows 1 to 11 when the map is large enough.
        int endXTentative = startX + 4;
        int startXal = startX - 4;
        if (startXal < 0) startXal = 0;
        int endX = endXTentative > mapState.mapWidthTiles ? mapState.mapWidthTiles : endXTentative;
        int endYTentative = startY + 10;
        int startYal = startY - 1;
        if (startYal < 0) startYal = 0;
        int endY = endYTentative > mapState.mapHeightTiles ? mapState.mapHeightTiles : endYTentative;

        for (int xi = startXal; xi < endX; ++xi) {
            // Map tiles are folded into the unit grid by modulo, so columns gridW apart share a
            // cell and every unit in that cell is tested.
            int gx = xi % mapState.gridW;
            int yiStart = startYal;
            while (yiStart < endY) {
                int gy = yiStart % mapState.gridH;
                Unit unit = mapState.unitGridA[gx][gy];
                while (unit != null) {
                    // Units of kind -2 are skipped, and the walk moves on through the parent
                    // field, which chains the units sharing a grid cell.
                    if (unit.kind == -2) {
                        unit = (Unit) unit.parent;
                        continue;
                    }
                    if (unit.evaluate(x, y, (byte) 3) == 1) {
                        GameView.touchController.target = unit;
                        return 1;
                    }
                    unit = (Unit) unit.parent;
                }
                ++yiStart;
            }
        }

        return 0;
    }

    /**
     * Handles a tap on the map while in combat mode: with a kind 4 skill slot it casts at the
     * tapped tile; with no skill slot it walks there and places a marker. Always returns 0.
     */
    @Override
    public final int count(int msgId) {
        // Integer.MAX_VALUE and any message other than 126 or GameView.colorTop fall straight
        // through to 0 without acting.
        if (msgId != Integer.MAX_VALUE) {
            if (msgId != 126 && msgId != GameView.colorTop) return 0;
            // Outside combat mode, with combatMode 0, taps on the map do nothing here.
            if (mapView.combatMode != 0) {
                short tx = (short)((mapState.cameraX + GameView.touchController.touchX) / MainUser.tileWidth);
                short ty = (short)((mapState.cameraY + GameView.touchController.touchY) / MainUser.tileHeight);
                if (GameView.touchController.skillSlot != null) {
                    // A skill slot of another kind consumes the tap without casting or moving.
                    if (GameView.touchController.skillSlot.kind == 4) {
                        FrameBox tmp = new FrameBox();
                        tmp.left = tx;
                        tmp.top = ty;
                        TimedSprite act = new TimedSprite(null, tmp);
                        act.kind = 10;
                        mapView.applyAction(GameView.touchController.skillSlot, act);
                    }
                } else {
                    // The marker goes on the tile's top-left pixel; with 32 by 32 tiles, tile (5,
                    // 3) gives (160, 96).
                    mapView.pathEnabled = false;
                    mapView.moveToTile(tx, ty, (byte) 0, null, null);
                    GameView.touchController.setMarker((byte) 1, (short)(tx * MainUser.tileWidth), (short)(ty * MainUser.tileHeight));
                }
            }
        }

        return 0;
    }

    /**
     * Loads the window description with id 81 and type 9, builds it, sends it the -5 message and
     * activates it through GameView.engine as the touch target.
     */
    public final Panel createWindow(MetricsSource source) {
        byte[] data = GameView.loadFileById(81, (byte) 9);
        Panel scene = parseWindow(data, source);
        scene.handleMessage(0, 0, -5, 0, null);
        GameView.engine.activateWindow(scene, true);
        return scene;
    }

    /**
     * Looks for a window by triggerId in the map, back, npc and HUD lists, in that order,
     * returning the first match or null; within a list the earliest linked window wins.
     */
    public final Panel findWindow(short id) {
        for (ElementNode node = mapLayer.next; node.widget != null; node = node.next) {
            if (node.widget.triggerId == id) {
                return (Panel) node.widget;
            }
        }

        for (ElementNode node = backLayer.next; node.widget != null; node = node.next) {
            if (node.widget.triggerId == id) {
                return (Panel) node.widget;
            }
        }

        for (ElementNode node = npcLayer.next; node.widget != null; node = node.next) {
            if (node.widget.triggerId == id) {
                return (Panel) node.widget;
            }
        }

        for (ElementNode node = hudLayer.next; node.widget != null; node = node.next) {
            if (node.widget.triggerId == id) {
                return (Panel) node.widget;
            }
        }

        return null;
    }

    /**
     * Builds a window from a description whose first byte is the root tag; only tags 2 and 7 are
     * built, and the body starts at offset 1.
     */
    public final Panel parseWindow(byte[] buf, MetricsSource source) {
        Panel scene = null;
        EntityOrder result = null;
        switch (buf[0]) {
            case 2:
                result = readWindowTree(buf, 1, null, source);
                break;
            case 7:
                result = readSpriteDialog(buf, 1, null, source);
                break;
            default:
                System.err.println("非法的对话框类型");
        }
        scene = (Panel) result.entity;
        return scene;
    }

    /**
     * Reads a Panel window and its children recursively. The body is child count, default child
     * id, a big-endian trigger id, state and mode bytes, a four-byte image reference, five shorts,
     * a colour byte, font, alignment, a four-byte id, a flag, a UTF-16 name, three bytes and two
     * blobs with two-byte lengths, then one tagged child after another. Returns null when a child
     * tag is not understood.
     */
    public final EntityOrder readWindowTree(byte[] buf, int pos, WidgetGroup parent, MetricsSource source) {
        byte[] itemData1 = null;
        byte[] itemData2 = null;
        EntityOrder result = new EntityOrder();
        byte childCount = buf[pos++];
        byte defaultChildId = buf[pos++];
        short triggerId = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        byte state = buf[pos++];
        byte modeFlag = buf[pos++];
        int imageRef = GameConnection.readInt(buf, pos);
        pos += 4;
        short x = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short y = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short angle = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short thickness = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        short spacing = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        // A colour byte of -1 selects the font line height; any other byte is read unsigned, so -1
        // is the only value that does not map to 0..255 as is.
        short bgColor = buf[pos] == -1 ? (short) GameView.fontLineHeightRaw : (buf[pos] < 0 ? (short)(buf[pos] + 256) : (short)buf[pos]);
        ++pos;
        byte fontId = buf[pos++];
        short align = GameConnection.readUnsignedByte(buf, pos);
        ++pos;
        int uid = GameConnection.readInt(buf, pos);
        pos += 4;
        byte showName = buf[pos++];
        String nameData = GameConnection.readUnicodeZString(buf, pos);
        pos += 2;
        if (nameData != null) {
            pos += nameData.length() * 2;
        }

        // These three bytes are passed to the Panel constructor unchanged.
        byte reserved2 = buf[pos++];
        byte reserved3 = buf[pos++];
        byte reserved4 = buf[pos++];

        short len1 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len1 > 0) {
            itemData1 = new byte[len1];
            System.arraycopy(buf, pos, itemData1, 0, len1);
            pos += len1;
        }
        short len2 = GameConnection.readShortBigEndian(buf, pos);
        pos += 2;
        if (len2 > 0) {
            itemData2 = new byte[len2];
            System.arraycopy(buf, pos, itemData2, 0, len2);
            pos += len2;
        }

        result.entity = new Panel(source, mapState, itemData1, triggerId, state, modeFlag, showName, imageRef, x, y, angle, thickness, spacing, bgColor, fontId, align, uid, nameData, parent, reserved2, reserved3, reserved4, itemData2);
        Panel container = (Panel) result.entity;
        EntityOrder result1;
        // Each child's tag is at pos and its body at pos + 1; pos moves only by the offset each
        // reader returns.
        for (byte i = 0; i < childCount; ++i) {
            switch (buf[pos]) {
                case 1:
                    result1 = readPanel(buf, pos + 1, container, source);
                    break;
                case 2:
                    result1 = readWindowTree(buf, pos + 1, container, source);
                    break;
                case 3:
                    result1 = readIcon(buf, pos + 1, container, source);
                    break;
                case 4:
                    result1 = readText(buf, pos + 1, container, source);
                    break;
                case 5:
                    result1 = readList(buf, pos + 1, container, source);
                    break;
                case 6:
                default:
                    System.err.println("遇到不能识别的信息对话框子类型:" + buf[pos]);
                    return null;
                case 7:
                    result1 = readSpriteDialog(buf, pos + 1, container, source);
                    break;
                case 8:
                    result1 = readInput(buf, pos + 1, container, source);
                    break;
                case 9:
                    result1 = readBitmap(buf, pos + 1, container, source);
                    break;
                case 10:
                    result1 = readCheckBox(buf, pos + 1, container, source);
                    break;
                case 11:
                    result1 = readButton(buf, pos + 1, container, source);
                    break;
                case 12:
                    result1 = readLabel(buf, pos + 1, container, source);
                    break;
                case 13:
                    result1 = readContainer(buf, pos + 1, container, source);
                    break;
                case 14:
                    result1 = readRadio(buf, pos + 1, container, source);
            }
            // The child whose triggerId equals the default child id becomes pendingChild; with
            // duplicates the last one read wins.
            if (defaultChildId == result1.entity.triggerId) {
                container.pendingChild = result1.entity;
            }
            container.addChild(result1.entity);
            pos = result1.order;
        }
        result.order = pos;
        return result;
    }

    @Override
    public final void dispose() {
    }

    /**
     * Receives loaded resources and input events by event code. -31 opens loaded bytes as a
     * dialog, -22 and -21 store sprite sheets in static slots, -20 stores bitmaps or builds the
     * tile atlas, -11 forwards a drag and -9 queues a load task.
     */
    @Override
    protected final void handleMessage(int param, int index, int event, int value, Object payload) {
        handled:
        switch (event) {
            // The cache entry is released and its bytes opened as a dialog, with index used as the
            // offset of the root tag.
            case -31:
                SpriteLoader.cache.releaseBitmap((CacheEntry) payload);
                openDialog((byte[]) ((CacheEntry) payload).value, index, (Action) null);
                break;
            // The sheet's flags choose the slot; flags 5 through 9 all go to imageKind5, and any
            // other value is ignored.
            case -22:
                SpriteLayer spriteSheet = (SpriteLayer) ((CacheEntry) payload).value;
                switch (spriteSheet.flags) {
                    case 1:
                        MainUser.imageKind1 = spriteSheet;
                        break handled;
                    case 2:
                        MainUser.imageKind2 = spriteSheet;
                        break handled;
                    case 3:
                        MainUser.imageKind3 = spriteSheet;
                        break handled;
                    case 4:
                        MainUser.imageKind4 = spriteSheet;
                        break handled;
                    case 5:
                        MainUser.imageKind5 = spriteSheet;
                        break handled;
                    case 6:
                        MainUser.imageKind5 = spriteSheet;
                        break handled;
                    case 7:
                        MainUser.imageKind5 = spriteSheet;
                        break handled;
                    case 8:
                        MainUser.imageKind5 = spriteSheet;
                        break handled;
                    case 9:
                        MainUser.imageKind5 = spriteSheet;
                    default:
                        break handled;
                }
            // For index 0 the sheet with triggerId 5001 becomes imageSet1 and any other sheet
            // becomes imageSet2.
            case -21:
                CacheEntry entry = (CacheEntry) payload;
                switch (index) {
                    case 0:
                        SpriteLayer textLayer = (SpriteLayer) entry.value;
                        if (textLayer.triggerId == 5001) {
                            mapState.imageSet1 = textLayer;
                        } else {
                            mapState.imageSet2 = textLayer;
                        }
                        break handled;

                    case 1:
                        // The frame delay is fifty times the sheet's modeQ, so modeQ 3 gives 150;
                        // a frame is then requested as in showWindow.
                        GameView.touchController.layer = (SpriteLayer) entry.value;
                        GameView.touchController.frameDelay = (short)(GameView.touchController.layer.modeQ * 50);
                        if (mapState.firstFrame) {
                            mapState.frameReady = true;
                        } else {
                            mapState.needsRedraw = true;
                        }
                        break handled;
                    case 2:
                        mapState.imageSet3 = (SpriteLayer) entry.value;
                        break handled;
                    case 3:
                        mapState.imageSet9 = (SpriteLayer) entry.value;
                        break handled;
                    case 4:
                        mapState.imageSet10 = (SpriteLayer) entry.value;
                        break handled;
                    case 5:
                        mapState.imageSet11 = (SpriteLayer) entry.value;
                        break handled;
                    case 6:
                        GameView.npcImages = (SpriteLayer) entry.value;
                        break handled;
                    case 7:
                        GameView.effectImages = (SpriteLayer) entry.value;
                        break handled;
                    case 8:
                        GameView.uiImages = (SpriteLayer) entry.value;
                        break handled;
                    case 9:
                        GameView.mapImages = (SpriteLayer) entry.value;
                        break handled;
                    case 10:
                        GameView.bossImages = (SpriteLayer) entry.value;
                        break handled;
                    case 11:
                        GameView.petImages = (SpriteLayer) entry.value;
                        break handled;
                    // Index 12 alone leaves the inner switch with a plain break and reaches the
                    // badgeImages assignment below; every other index leaves the whole switch.
                    case 12:
                        break;
                    case 13:
                        mapState.imageSet8 = (SpriteLayer) entry.value;
                        break handled;
                    case 14:
                        GameView.itemImages = (SpriteLayer) entry.value;
                        break handled;
                    case 15:
                        mapState.imageSet7 = (SpriteLayer) entry.value;
                        break handled;
                    case 16:
                        GameView.buffImages = (SpriteLayer) entry.value;
                        break handled;
                    case 17:
                        mapState.imageSet12 = (SpriteLayer) entry.value;
                        break handled;
                    case 18:
                        mapState.imageSet13 = (SpriteLayer) entry.value;
                        break handled;
                    case 19:
                        mapState.imageSet4 = (SpriteLayer) entry.value;
                        break handled;
                    case 20:
                        mapState.imageSet5 = (SpriteLayer) entry.value;
                        break handled;
                    case 21:
                        mapState.imageSet6 = (SpriteLayer) entry.value;
                        break handled;
                    case 22:
                        GameView.monsterImages = (SpriteLayer) entry.value;
                        break handled;
                    case 23:
                        GameView.faceImages = (SpriteLayer) entry.value;
                        break handled;
                    case 24:
                        GameView.iconImages = (SpriteLayer) entry.value;
                        break handled;
                    case 25:
                        GameView.sprites1 = (SpriteLayer) entry.value;
                        break handled;
                    case 26:
                        GameView.sprites2 = (SpriteLayer) entry.value;
                        break handled;
                    default:
                        break handled;
                }
                GameView.badgeImages = (SpriteLayer) entry.value;
                break;
            // Bitmap pages: index -1 is the empty tile atlas, 32767 the screen background, 32766
            // the shared cache bitmap, and any other index a source page copied tile by tile into
            // the atlas.
            case -20:
                CacheEntry ch = (CacheEntry) payload;
                SpriteLoader.cache.releasePage(ch);

                // The atlas must arrive before any source page, because the copy below draws into
                // mapState.tileAtlas.
                if (index == -1) {
                    mapState.tileAtlas = (Bitmap) ch.value;
                    break;
                }

                Bitmap bmp = (Bitmap) ch.value;

                // A background of another size is stretched to the screen, so a 480 by 320 image
                // on a 960 by 640 screen is scaled by 2 in both directions; a matching size is
                // used as is.
                if (index == 32767) {
                    if (bmp.getWidth() != GameView.screenWidth || bmp.getHeight() != GameView.screenHeight) {
                        int oldW = bmp.getWidth();
                        int oldH = bmp.getHeight();

                        float scaleX = (float) GameView.screenWidth / oldW;
                        float scaleY = (float) GameView.screenHeight / oldH;
                        Matrix matrix = new Matrix();
                        matrix.postScale(scaleX, scaleY);
                        bmp = Bitmap.createBitmap(bmp, 0, 0, oldW, oldH, matrix, true);
                    }

                    mapState.background = bmp;
                    break;
                }

                if (index == 32766) {
                    GameScene.cache = bmp;
                    break;
                }

                // tileAtlasPixels[index] lists what this page supplies: byte 0 is the first atlas
                // column (unsigned), byte 1 the number of tiles per row in the source page, and
                // each later byte an unsigned tile number copied into the next atlas column.
                short tileW = mapState.tileW;
                short tileH = mapState.tileH;
                Canvas canvas = new Canvas(mapState.tileAtlas);
                byte[] map = mapState.tileAtlasPixels[index];

                // Byte values are stored signed, so -1 becomes column 255.
                int tmp = map[0];
                int column = tmp < 0 ? tmp + 256 : tmp;

                byte row = map[1];
                new Paint();

                for (int i = 2; i < map.length; ++i) {
                    int tile = map[i];
                    if (tile < 0) {
                        tile += 256;
                    }

                    canvas.save();
                    int left = column * tileW;
                    canvas.clipRect(left, 0, left + tileW, tileH);
                    // Clipping to one atlas column and shifting the page puts the chosen tile
                    // exactly in that column. Example: 32-pixel tiles, 8 per row, column 3, tile
                    // 10: the page is drawn at (32, -32), so its tile at (64, 32) lands on (96,
                    // 0).
                    canvas.drawBitmap(bmp, left - tile % row * tileW, -(tile / row * tileH), null);
                    canvas.restore();
                    ++column;
                }

                // Each finished page clears its entry and lowers tileLayerType; when it reaches 0
                // every page has been copied and the whole table is dropped.
                mapState.tileAtlasPixels[index] = null;
                --mapState.tileLayerType;
                if (mapState.tileLayerType == 0) {
                    mapState.tileAtlasPixels = null;
                }
                break;
            // A drag is passed to the cursor listener at the last touch position, if one is set.
            case -11:
                if (MainUser.cursorListener != null) {
                    MainUser.cursorListener.dragTo(GameView.touchController.touchX, GameView.touchController.touchY);
                }
                break;
            // Queues a type 6 LoadTask on the loader.
            case -9:
                LoadTask task = new LoadTask();
                task.type = 6;
                eventBus.enqueue(task);
                break;
            default:
                break;
        }

    }

    /**
     * Spawns a load for arg tagged with -31, the event code whose handleMessage case opens the
     * loaded bytes as a dialog; the target defaults to this scene.
     */
    public final void sendEvent(int arg, Action target) {
        GameView.spawnEffect(arg, (byte) 2, (byte) -31, target != null ? target : this, (short) 0);
    }

    /**
     * With flag true only the HUD list is drawn; otherwise the npc, back and map lists are drawn
     * in that order, each later list painted over the earlier ones.
     */
    protected final void drawAll(Canvas canvas, Paint paint, int tick, boolean flag) {
        if (flag) {
            drawLayer(canvas, paint, this.hudLayer.next, tick);
        } else {
            ElementNode node = this.npcLayer.next;
            drawLayer(canvas, paint, node, tick);
            node = this.backLayer.next;
            drawLayer(canvas, paint, node, tick);
            node = this.mapLayer.next;
            drawLayer(canvas, paint, node, tick);
        }
    }

    /**
     * Splices the window out of its list under the list lock and clears its node, so bringToFront
     * will add it again later; a window with no node is left alone.
     */
    public final void removeWindow(Panel scene) {
        if (scene.node != null) {
            synchronized (this.dialogLayer) {
                scene.node.prev.next = scene.node.next;
                scene.node.next.prev = scene.node.prev;
            }
            scene.node = null;
            // If the removed window held the touch, the touch falls back to this scene.
            if (GameView.touchController.target == scene) {
                GameView.touchController.target = this;
            }
        }
    }

    /** Hides the window and its children and takes it out of its layer. */
    public final void hideScreen(Panel scene) {
        Entity.setVisibleRecursive(scene, false);
        this.removeWindow(scene);
    }

    /**
     * Adds the window to the list its pressState selects and, when activate is true, gives it the
     * touch: the previous target is paused, the window becomes the target, gets update and is
     * redrawn.
     */
    public final void activateWindow(Panel scene, boolean activate) {
        this.addToLayer(scene);
        if (activate) {
            if (GameView.touchController.target != null) {
                // If the current target is a group of kind -100 or -101 that has requested closing
                // and the new window has not, the new window is only redrawn and does not take the
                // touch.
                if ((GameView.touchController.target.kind == -101 || GameView.touchController.target.kind == -100) && ((WidgetGroup) GameView.touchController.target).closeRequested && !scene.closeRequested) {
                    scene.requestRedraw();
                    return;
                }

                Action current = GameView.touchController.target;
                current.pause();
            }

            GameView.touchController.target = scene;
            scene.update();
            scene.requestRedraw();
        }
    }

    /**
     * Applies a window packet that carries titles. The title block holds a count, one
     * zero-terminated child-id path per title, one more byte, then a UTF-16 string per title. With
     * window id 0 a new window is built and named; otherwise each group replaces one panel's
     * children in the open window and the titles are set afterwards; if the window is not open, a
     * type 8 load task carries the titles along.
     */
    public final void handleWindowUpdate(byte[] buf, int pos) {
        int[] dims = new int[2];
        // The title block sits at the short at offset 4 plus 6, so a value of 20 puts the title
        // count at offset 26.
        short dataPos = (short) (GameConnection.readShort(buf, 4) + 6);
        byte cellCount = buf[dataPos];
        dims[0] = cellCount;
        dims[1] = 5;
        short windowId = GameConnection.readShort(buf, 6);
        pos = pos + 2 + 2;
        // one child-id path (up to 5 levels, 0-terminated) per title
        byte[][] titlePaths = (byte[][]) Array.newInstance(byte.class, dims);
        // Path bytes are stored while depth is below 5 and a 0 starts the next path, so with two
        // titles the bytes [4, 2, 0, 3, 0] give the paths {4, 2} and {3}; deeper ids are read but
        // dropped.
        short readPos = (short) (dataPos + 1);
        short cell = 0;
        short depth = 0;
        while (cell < cellCount) {
            byte[] path = titlePaths[cell];
            short nextDepth = (short) (depth + 1);
            if (depth < path.length) {
                path[depth] = buf[readPos];
            }
            if (buf[readPos] == 0) {
                cell++;
                nextDepth = 0;
            }
            readPos++;
            depth = nextDepth;
        }
        String[] titles = new String[cellCount];
        // The text starts one byte after the last path terminator, and each title takes two bytes
        // per character plus a two-byte terminator.
        short textPos = (short) (readPos + 1);
        for (short k = 0; k < cellCount; k++) {
            titles[k] = GameConnection.readUnicodeZString(buf, textPos);
            textPos += (short) (titles[k].length() * 2 + 2);
        }

        // Window id 0 means the description is inline: the root tag is at offset 15 and the body
        // at offset 16.
        if (windowId == 0) {
            EntityOrder result;
            switch (buf[15]) {
                case 2:
                    result = this.readWindowTree(buf, 16, null, null);
                    break;
                case 7:
                    result = this.readSpriteDialog(buf, 16, null, null);
                    break;
                default:
                    System.err.println("非法的对话框类型");
                    return;
            }

            Panel scene = (Panel) result.entity;
            byte childId = 1;
            // Each path walks down from the window; reaching its 0 names the widget at that point
            // and clears the path's first id, which marks the title as applied. A path whose child
            // is missing ends without naming anything.
            for (short k = 0; k < titlePaths.length && childId > 0; k++) {
                if (titlePaths[k][0] != 0) {
                    int level = 0;
                    Entity target = scene;
                    while (level < 5 && target != null) {
                        childId = titlePaths[k][level];
                        if (childId == 0) {
                            target.name = titles[k];
                            titlePaths[k][0] = 0;
                            childId = 1;
                            break;
                        }
                        target = ((WidgetGroup) target).findChildById(childId);
                        level++;
                    }
                }
            }

            scene.handleMessage(0, 0, -5, 0, null);
            this.activateWindow(scene, true);
        } else {
            // Any running effect task is cancelled before the window's panels are rebuilt.
            Panel scene = this.findWindow(windowId);
            if (scene != null) {
                if (scene.effectNode != null) {
                    AnimationThread.cancelTask(scene.effectNode);
                    scene.effectNode = null;
                }

                int readAt = pos + 1;
                // The group count is at offset 8, and the groups start at pos + 5, just after it
                // when pos is 4.
                byte groupCount = buf[8];

                for (short group = 0; group < groupCount; group++) {
                    WidgetGroup container = scene;

                    // A group begins with a four-byte path slot; ids are followed until a 0 or a
                    // missing child, and all four bytes are consumed either way.
                    for (int level = 0; level < 4; level++) {
                        byte id = buf[readAt + level];
                        if (id == 0 || container == null) {
                            break;
                        }
                        container = (WidgetGroup) container.findChildById(id);
                    }

                    if (container == null) {
                        return;
                    }

                    readAt += 4;
                    int childPos = readAt + 1;
                    byte panelId = buf[readAt];
                    Panel panel = (Panel) container.findChildById(panelId);
                    if (panel == null) {
                        System.err.println("Panel控件ID无效:" + panelId);
                        return;
                    }

                    // All six child links are cleared so readChildren fills the panel from nothing
                    // instead of appending to its old children.
                    panel.firstTopChild = null;
                    panel.lastTopChild = null;
                    panel.firstChild = null;
                    panel.lastChild = null;
                    panel.firstPinnedChild = null;
                    panel.lastPinnedChild = null;
                    readAt = this.readChildren(buf, childPos, panel);
                    if (readAt == -1) {
                        return;
                    }

                    // The scroll position and the scroll bar are reset, because the old offset may
                    // exceed the new content.
                    panel.scrollOffset = 0;
                    if (panel.scrollBar != null) {
                        panel.scrollBar.offset = 0;
                    }

                    byte nextId = 1;
                    // Titles are tried again after each group, since a title path may point into
                    // the panel just rebuilt; titles already applied have their first id cleared
                    // and are skipped.
                    for (short k = 0; k < cellCount && nextId > 0; k++) {
                        if (titlePaths[k][0] != 0) {
                            short level = 0;
                            for (Entity target = scene; level < 5 && target != null; target = ((WidgetGroup) target).findChildById(nextId), level++) {
                                nextId = titlePaths[k][level];
                                if (nextId == 0) {
                                    titlePaths[k][0] = 0;
                                    target.name = titles[k];
                                    nextId = 1;
                                    break;
                                }
                            }
                        }
                    }

                    panel.handleMessage(0, 0, -5, 0, null);
                    short x = panel.posX;
                    short y = panel.screenY;
                    short w = panel.width;
                    short h = panel.height;
                    panel.requestRedrawAll();
                }
            } else {
                // When the window is not open, a type 8 load task is started for it from offset 6,
                // with the parsed paths and titles handed along.
                Object[] args = new Object[]{titlePaths, titles};
                new DataLoadTask(this, (byte) 8, buf, 6, windowId, args);
            }
        }

    }

    /**
     * Builds a window from the root tag at buf[pos], attaches the given action to it, sends it -5
     * and activates it as the touch target; tags other than 2 and 7 are logged and ignored.
     */
    public final void openDialog(byte[] buf, int pos, Action action) {
        EntityOrder result;
        switch (buf[pos++]) {
            case 2:
                result = this.readWindowTree(buf, pos, null, null);
                break;
            case 7:
                result = this.readSpriteDialog(buf, pos, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.action = action;
        scene.handleMessage(0, 0, -5, 0, null);
        this.activateWindow(scene, true);
    }

    /**
     * Builds a timed window from buf and settings from params: a window id, a trigger id, an
     * eight-byte time limit and two shorts. An open window with the same trigger id is disposed
     * first.
     */
    public final void handleCreateWindow(byte[] buf, byte[] params, int pos) {
        short windowId = GameConnection.readShort(params, pos);
        pos += 2;
        short triggerId = GameConnection.readShort(params, pos);
        pos += 2;
        long timeLimit = GameConnection.readLong(params, pos);
        pos += 8;
        short param1 = GameConnection.readShort(params, pos);
        short param2 = GameConnection.readShort(params, pos + 2);
        Panel existing = this.findWindow(triggerId);
        if (existing != null) {
            existing.dispose();
        }

        Panel scene = (Panel) this.readWindowTree(buf, 1, null, null).entity;
        scene.triggerId = triggerId;
        // Child 1 of the new window is taken to be the progress bar; only a nonzero time limit
        // writes the two shorts at offsets 2 and 4 and the limit at offset 8 of its dataTen bytes.
        ProgressBar bar = (ProgressBar) scene.findChildById(1);
        if (timeLimit != 0L) {
            GameConnection.writeShort(param1, bar.dataTen, 2);
            GameConnection.writeShort(param2, bar.dataTen, 4);
            GameConnection.writeLong(timeLimit, bar.dataTen, 8);
        }

        scene.handleMessage(0, 0, -5, 0, null);
        // The packet's window id becomes the bar's totalDuration, while the window itself is
        // registered under the trigger id.
        bar.totalDuration = windowId;
        this.activateWindow(scene, true);
    }

    /**
     * Builds a window from buf, registers it under the window id from params, disposes any open
     * window with that id, fills the panels listed in params and sets the titles. params holds the
     * window id, a group count and, per group, a four-byte path slot, a panel id and the children.
     */
    public final void handleUpdateChildren(byte[] buf, byte[] params, int pos, byte[][] titlePaths, String[] titles) {
        short windowId = GameConnection.readShort(params, pos);
        pos += 2;
        byte paramCount = params[pos++];
        EntityOrder result;
        switch (buf[0]) {
            case 2:
                result = this.readWindowTree(buf, 1, null, null);
                break;
            case 7:
                result = this.readSpriteDialog(buf, 1, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.triggerId = windowId;
        Panel existing = this.findWindow(windowId);
        if (existing != null) {
            existing.dispose();
        }

        byte done = 0;
        while (true) {
            if (done >= paramCount) {
                scene.handleMessage(0, 0, -5, 0, null);
                this.activateWindow(scene, true);
                break;
            }
            byte v = params[pos];
            int j = 0;
            WidgetGroup target = scene;

            // Up to four ids are followed from the window; a path slot [3, 5, 0, 0] selects child
            // 5 of child 3.
            while (v > 0) {
                ++j;
                target = (WidgetGroup) target.findChildById(v);
                v = params[pos + j];
                if (j == 4) {
                    break;
                }
            }

            // The panel id is always four bytes after the start of the path slot, however short
            // the path is.
            int panelIdPos = pos + 4;
            byte panelId = params[panelIdPos];
            WidgetGroup panel = (WidgetGroup) target.findChildById(panelId);
            // A missing panel or an unreadable child tag stops the loop before the window is
            // activated, so the new window is not shown.
            if (panel == null) {
                System.err.println("Panel控件ID无效:" + panelId);
                break;
            }

            pos = this.readChildren(params, panelIdPos + 1, panel);
            if (pos == -1) {
                break;
            }

            byte nextId = 1;
            for (short k = 0; k < titlePaths.length && nextId > 0; k++) {
                if (titlePaths[k][0] != 0) {
                    int level = 0;
                    Entity node = scene;
                    while (level < 5 && node != null) {
                        nextId = titlePaths[k][level];
                        if (nextId == 0) {
                            node.name = titles[k];
                            titlePaths[k][0] = 0;
                            nextId = 1;
                            break;
                        }
                        node = ((WidgetGroup) node).findChildById(nextId);
                        level++;
                    }
                }
            }
            done++;
        }

    }

    /**
     * Draws the three non-HUD lists and always reports true.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int tick) {
        drawAll(canvas, paint, tick, false);
        return true;
    }

    /**
     * Offers a touch to one window: only a visible, locked window whose own evaluate returns 1
     * takes it. That window becomes the touch target and is moved to the end of the list its
     * pressState selects, so it is drawn last and tried first next time.
     */
    public final boolean tryClickWindow(Panel scene, int x, int y) {
        boolean hit;
        if (scene.visible && scene.locked && scene.evaluate(x, y, (byte) 3) == 1) {
            ElementNode target = null;
            GameView.touchController.target = scene;
            ElementNode queue = scene.node;
            switch (scene.pressState) {
                case 1:
                    target = this.dialogLayer;
                    break;
                case 2:
                    target = this.menuLayer;
                    break;
                case 3:
                    target = this.effectLayer;
                    break;
                case 4:
                    target = this.foregroundLayer;
                    break;
                default:
                    break;
            }
            // move the window to the end of its layer so it is drawn and hit first
            synchronized (this.dialogLayer) {
                queue.prev.next = queue.next;
                queue.next.prev = queue.prev;
                // The splice places the node between the tail's old predecessor and the tail;
                // target.prev is read before the last line overwrites it, so the order of these
                // four writes matters.
                target.prev.next = queue;
                queue.next = target;
                queue.prev = target.prev;
                target.prev = queue;
                hit = true;
            }
        } else {
            hit = false;
        }
        return hit;
    }

    @Override
    protected final byte update() {
        return 0;
    }

    /**
     * Handles an action at the last touch position: with a kind 4 skill slot it casts at the
     * touched tile; otherwise it pauses the current target and offers the touch to every window in
     * the foreground, dialog, effect and menu lists, then to nearby map units, and finally walks
     * to the tile.
     */
    public final void onAction(int arg) {
        if (GameView.touchController.skillSlot != null && GameView.touchController.skillSlot.kind == 4) {
            short targetX = (short)((mapState.cameraX + GameView.touchController.touchX) / MainUser.tileWidth);
            short targetY = (short)((mapState.cameraY + GameView.touchController.touchY) / MainUser.tileHeight);
            FrameBox tmp = new FrameBox();
            tmp.left = targetX;
            tmp.top = targetY;
            TimedSprite act = new TimedSprite(null, tmp);
            act.kind = 10;
            mapView.applyAction(GameView.touchController.skillSlot, act);
        } else {
            // The current target is paused and then skipped in every list, so the action goes to
            // something other than the window that already had the touch.
            Action actor = GameView.touchController.target;
            actor.pause();
            short tx = GameView.touchController.touchX;
            short ty = GameView.touchController.touchY;

            ElementNode node;
            Panel scene;
            // Unlike evaluate, every window in the foreground list is tried here, not only the
            // last one.
            for (node = this.foregroundLayer.prev; node.widget != null; node = node.prev) {
                scene = (Panel) node.widget;
                if (scene != actor && this.tryClickWindow(scene, tx, ty)) {
                    return;
                }
            }

            for (node = this.dialogLayer.prev; node.widget != null; node = node.prev) {
                scene = (Panel) node.widget;
                if (scene != actor && this.tryClickWindow(scene, tx, ty)) {
                    return;
                }
            }

            for (node = this.effectLayer.prev; node.widget != null; node = node.prev) {
                scene = (Panel) node.widget;
                if (scene != actor && this.tryClickWindow(scene, tx, ty)) {
                    return;
                }
            }

            for (node = this.menuLayer.prev; node.widget != null; node = node.prev) {
                scene = (Panel) node.widget;
                if (scene != actor && this.tryClickWindow(scene, tx, ty)) {
                    return;
                }
            }

            int mapX = mapState.cameraX + GameView.touchController.touchX;
            int mapY = mapState.cameraY + GameView.touchController.touchY;
            short tileX = (short)(mapX / MainUser.tileWidth);
            short tileY = (short)(mapY / MainUser.tileHeight);
            int endX = tileX + 4;
            int startX = tileX - 4;
            if (startX < 0) {
                startX = 0;
            }

            int limitX = endX > mapState.mapWidthTiles ? (int) mapState.mapWidthTiles : endX;
            // Rows are scanned from one above the touched tile to seven below it, two fewer than
            // evaluate scans.
            int endY = tileY + 8;
            int startY = tileY - 1;
            if (startY < 0) {
                startY = 0;
            }

            if (endY > mapState.mapHeightTiles) {
                endY = mapState.mapHeightTiles;
            }

            for (; startX < limitX; startX++) {
                int gx = startX % mapState.gridW;
                for (int yi = startY; yi < endY; yi++) {
                    for (Unit unit = mapState.unitGridA[gx][yi % mapState.gridH]; unit != null; unit = (Unit) unit.parent) {
                        if (unit.kind != -2 && unit.evaluate(mapX, mapY, (byte) 3) == 1) {
                            GameView.touchController.target = unit;
                            // The unit that was hit becomes the touch target and is given the
                            // action through count(arg).
                            unit.count(arg);
                            return;
                        }
                    }
                }
            }

            // When nothing is hit, the touch returns to the scene, the player walks to the tile
            // and a marker is placed on its top-left pixel.
            GameView.touchController.target = this;
            mapView.moveToTile(tileX, tileY, (byte) 0, null, null);
            GameView.touchController.setMarker((byte) 1, (short)(tileX * MainUser.tileWidth), (short)(tileY * MainUser.tileHeight));
        }

    }

    /**
     * Moves a linked window to the end of the list its pressState selects, so it is drawn last and
     * hit first; the window must already have a node.
     */
    public final void moveToLayer(Panel scene) {
        ElementNode queue = scene.node;
        ElementNode target = null;
        switch (scene.pressState) {
            case 1:
                target = this.dialogLayer;
                break;
            case 2:
                target = this.menuLayer;
                break;
            case 3:
                target = this.effectLayer;
                break;
            case 4:
                target = this.foregroundLayer;
                break;
            default:
                break;
        }

        // Unlinking and re-appending happen under one lock, so a walk holding that lock never sees
        // the node in neither place.
        synchronized (this.dialogLayer) {
            queue.prev.next = queue.next;
            queue.next.prev = queue.prev;

            target.prev.next = queue;
            queue.next = target;
            queue.prev = target.prev;
            target.prev = queue;
        }

    }

    /** Puts the window in its layer when it is in none, otherwise moves it to the front of its layer. */
    public final void bringToFront(Panel scene) {
        if (scene.node == null) {
            this.addToLayer(scene);
        } else {
            this.moveToLayer(scene);
        }
    }

    /**
     * Applies a panel refresh: window id 0 opens the inline dialog whose root tag is 9 bytes after
     * the original pos; otherwise each group replaces one panel's children in the open window, and
     * a missing window is requested through requestOpen.
     */
    public final void handlePanelRefresh(byte[] data, int pos) {
        short windowId = GameConnection.readShort(data, pos);
        pos += 2;
        if (windowId == 0) {
            this.openDialog(data, pos + 7, (Action) null);
        } else {
            Panel target = this.findWindow(windowId);
            if (target != null) {
                if (target.effectNode != null) {
                    AnimationThread.cancelTask(target.effectNode);
                    target.effectNode = null;
                }

                int readAt = pos + 1;
                // The group count is the byte right after the window id, and the groups follow it.
                byte groupCount = data[pos];

                for (short group = 0; group < groupCount; group++) {
                    WidgetGroup container = target;
                    for (int level = 0; level < 4; level++) {
                        byte id = data[readAt + level];
                        if (id == 0 || container == null) {
                            break;
                        }
                        container = (WidgetGroup) container.findChildById(id);
                    }

                    if (container == null) {
                        return;
                    }

                    readAt += 4;
                    int childPos = readAt + 1;
                    byte panelId = data[readAt];
                    Panel panel = (Panel) container.findChildById(panelId);
                    if (panel == null) {
                        System.err.println("Panel控件ID无效:" + panelId);
                        return;
                    }

                    panel.firstTopChild = null;
                    panel.lastTopChild = null;
                    panel.firstChild = null;
                    panel.lastChild = null;
                    panel.firstPinnedChild = null;
                    panel.lastPinnedChild = null;
                    readAt = this.readChildren(data, childPos, panel);
                    if (readAt == -1) {
                        return;
                    }

                    panel.scrollOffset = 0;
                    if (panel.scrollBar != null) {
                        panel.scrollBar.offset = 0;
                    }

                    panel.handleMessage(0, 0, -5, 0, null);
                    short x = panel.posX;
                    short y = panel.screenY;
                    short w = panel.width;
                    short h = panel.height;
                    panel.requestRedrawAll();
                }
            } else {
                this.requestOpen(data);
            }
        }

    }

    /**
     * Builds a window from buf, registers it under the id from params, disposes any open window
     * with that id and lets child TextBox parse its data from params. The window id here is read
     * with readShortBigEndian, while the other handlers use readShort.
     */
    public final void handleItemUpdate(byte[] buf, byte[] params, int pos) {
        short windowId = GameConnection.readShortBigEndian(params, pos);
        pos += 2;
        byte childId = params[pos];
        EntityOrder result;
        switch (buf[0]) {
            case 2:
                result = this.readWindowTree(buf, 1, null, null);
                break;
            case 7:
                result = this.readSpriteDialog(buf, 1, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.triggerId = windowId;
        Panel existing = this.findWindow(windowId);
        if (existing != null) {
            existing.dispose();
        }

        // Without the requested child the new window is never activated.
        TextBox label = (TextBox) scene.findChildById(childId);
        if (label != null) {
            // The TextBox data starts two bytes after the child id's position, skipping the id
            // byte and the byte after it.
            pos += 2;
            label.parseChildren(params, pos);
            scene.handleMessage(0, 0, -5, 0, null);
            this.activateWindow(scene, true);
        }

    }

    @Override
    protected final void pause() {
    }

    /**
     * Wraps the window in a new node, appends it before the tail sentinel that pressState 1 to 4
     * selects, and then runs its pending script once.
     */
    public final void addToLayer(Panel scene) {
        ElementNode node = new ElementNode();
        node.widget = scene;
        // The node is stored on the window so that removeWindow and moveToLayer can find it later.
        scene.node = node;
        ElementNode target;
        switch (scene.pressState) {
            case 1:
                target = this.dialogLayer;
                break;
            case 2:
                target = this.menuLayer;
                break;
            case 3:
                target = this.effectLayer;
                break;
            case 4:
                target = this.foregroundLayer;
                break;
            default:
                target = null;
                break;
        }
        synchronized (this.dialogLayer) {
            target.prev.next = node;
            node.next = target;
            node.prev = target.prev;
            target.prev = node;
        }
        // The script runs only after linking, and pendingScript is cleared so that adding the
        // window again does not run it twice.
        if (scene.pendingScript != null) {
            sceneBuilder.runScript(scene, scene.pendingScript, 0, (short) 0);
            scene.pendingScript = null;
        }
    }

    /**
     * Starts a type 4 load task for the window whose id is the short at offset 6, passing the
     * packet from offset 4.
     */
    public final void requestWindow(byte[] data) {
        short windowId = GameConnection.readShort(data, 6);
        new DataLoadTask(this, (byte) 4, data, 4, windowId, null);
    }

    /**
     * Applies labels to a window. A five-byte child path sits at offsets 4 to 8 and the window id
     * at offset 10. With id 0 a new window is built and the label records after it go into the
     * path's target; otherwise each group replaces a panel's children, then the labels after the
     * last group go into the path's target; a missing window is requested.
     */
    public final void handleLabelPanelUpdate(byte[] data, int pos) {
        byte[] path = new byte[5];
        path[0] = data[4];
        path[1] = data[5];
        path[2] = data[6];
        path[3] = data[7];
        path[4] = data[8];
        short windowId = GameConnection.readShort(data, 10);
        int readAt = pos + 1 + 1 + 1 + 1 + 1 + 1 + 2;
        if (windowId == 0) {
            EntityOrder result;
            // The inline window's root tag is at offset 19 and its body at offset 20, independent
            // of pos.
            switch (data[19]) {
                case 2:
                    result = this.readWindowTree(data, 20, null, null);
                    break;
                case 7:
                    result = this.readSpriteDialog(data, 20, null, null);
                    break;
                default:
                    System.err.println("非法的对话框类型");
                    return;
            }
            int labelPos = result.order;
            WidgetGroup root = (WidgetGroup) result.entity;
            WidgetGroup target = root;
            // The path is followed until its first id of 0 or less, and up to five levels deep.
            for (int i = 0; i < path.length && path[i] > 0; i++) {
                target = (WidgetGroup) target.findChildById(path[i]);
            }
            // The label records start right where the window body ends, so they must be the last
            // bytes of the packet.
            readLabels(target, data, labelPos);
            root.handleMessage(0, 0, -5, 0, null);
            this.activateWindow((Panel) root, true);
            return;
        }
        Panel window = this.findWindow(windowId);
        if (window != null) {
            if (window.effectNode != null) {
                AnimationThread.cancelTask(window.effectNode);
                window.effectNode = null;
            }
            // The groups start at pos + 9, just after the group count at offset 12 when pos is 4.
            readAt++;
            byte groupCount = data[12];
            for (short group = 0; group < groupCount; group++) {
                WidgetGroup container = window;
                for (int level = 0; level < 4; level++) {
                    byte id = data[readAt + level];
                    if (id == 0 || container == null) {
                        break;
                    }
                    container = (WidgetGroup) container.findChildById(id);
                }
                if (container == null) {
                    return;
                }
                int panelIdPos = readAt + 4;
                byte panelId = data[panelIdPos];
                Panel panel = (Panel) container.findChildById(panelId);
                if (panel == null) {
                    System.err.println("Panel控件ID无效:" + panelId);
                    return;
                }
                panel.firstTopChild = null;
                panel.lastTopChild = null;
                panel.firstChild = null;
                panel.lastChild = null;
                panel.firstPinnedChild = null;
                panel.lastPinnedChild = null;
                readAt = this.readChildren(data, panelIdPos + 1, panel);
                if (readAt == -1) {
                    return;
                }
                panel.scrollOffset = 0;
                if (panel.scrollBar != null) {
                    panel.scrollBar.offset = 0;
                }
                panel.handleMessage(0, 0, -5, 0, null);
            }
            // The labels follow the last group, and readAt now points at them.
            WidgetGroup target = window;
            for (int i = 0; i < path.length && path[i] > 0; i++) {
                target = (WidgetGroup) target.findChildById(path[i]);
            }
            readLabels(target, data, readAt);
            target.handleMessage(0, 0, -5, 0, null);
            window.requestRedraw();
            return;
        }
        this.requestLabelPanel(data);
    }

    /**
     * Builds a window from buf, registers it under the id from params, disposes any open window
     * with that id and fills the panels listed in params, using the same group layout as
     * handleUpdateChildren but without titles.
     */
    public final void handleOpenPanel(byte[] buf, byte[] params, int pos) {
        short windowId = GameConnection.readShort(params, pos);
        pos += 2;
        byte panelCount = params[pos++];
        EntityOrder result;
        switch (buf[0]) {
            case 2:
                result = readWindowTree(buf, 1, null, null);
                break;
            case 7:
                result = readSpriteDialog(buf, 1, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.triggerId = windowId;
        Panel existing = findWindow(windowId);
        if (existing != null) {
            existing.dispose();
        }

        byte done = 0;
        while (true) {
            if (done >= panelCount) {
                scene.handleMessage(0, 0, -5, 0, null);
                activateWindow(scene, true);
                break;
            }
            byte v = params[pos];
            int j = 0;
            WidgetGroup target = scene;

            while (v > 0) {
                ++j;
                target = (WidgetGroup) target.findChildById(v);
                v = params[pos + j];
                if (j == 4) {
                    break;
                }
            }

            int panelIdPos = pos + 4;
            byte panelId = params[panelIdPos];
            WidgetGroup panel = (WidgetGroup) target.findChildById(panelId);
            if (panel == null) {
                System.err.println("Panel控件ID无效:" + panelId);
                break;
            }

            pos = this.readChildren(params, panelIdPos + 1, panel);
            if (pos == -1) {
                break;
            }
            done++;
        }

    }

    /** Disposes every window; drawLayer unlinks them on the drawing thread, as any disposed window. */
    public final void clearAllLayers() {
        // Each loop runs from a head sentinel to its paired tail, so these four pairs must match
        // the pairs that addToLayer and findWindow use.
        for (ElementNode node = backLayer.next; node != dialogLayer; node = node.next) {
            if (node.widget != null) {
                node.widget.dispose();
            }
        }
        for (ElementNode node = hudLayer.next; node != foregroundLayer; node = node.next) {
            if (node.widget != null) {
                node.widget.dispose();
            }
        }
        for (ElementNode node = npcLayer.next; node != effectLayer; node = node.next) {
            if (node.widget != null) {
                node.widget.dispose();
            }
        }
        for (ElementNode node = mapLayer.next; node != menuLayer; node = node.next) {
            if (node.widget != null) {
                node.widget.dispose();
            }
        }
    }

    /**
     * Starts a type 1 load task for the window whose id is the short at offset 4, passing the
     * packet from offset 4.
     */
    public final void requestOpen(byte[] buf) {
        short windowId = GameConnection.readShort(buf, 4);
        new DataLoadTask(this, (byte) 1, buf, 4, windowId, null);
    }

    /**
     * Applies condition values to a window. With id 0 a new window is built from the root tag at
     * offset 13, and the condition data right after its body is applied to it; otherwise each
     * group replaces a panel's children, the conditions after the last group are applied and the
     * window is redrawn; a missing window is requested with a type 3 load task.
     */
    public final void handlePanelItems(byte[] data, int pos) {
        short windowId = GameConnection.readShort(data, 4);
        pos += 2;
        if (windowId == 0) {
            EntityOrder result;
            switch (data[13]) {
                case 2:
                    result = this.readWindowTree(data, 14, null, null);
                    break;
                case 7:
                    result = this.readSpriteDialog(data, 14, null, null);
                    break;
                default:
                    System.err.println("非法的对话框类型:");
                    return;
            }

            int conditionPos = result.order;
            WidgetGroup root = (WidgetGroup) result.entity;
            applyConditions(root, data, conditionPos);
            root.handleMessage(0, 0, -5, 0, null);
            this.activateWindow((Panel) root, true);
        } else {
            Panel window = this.findWindow(windowId);
            if (window != null) {
                if (window.effectNode != null) {
                    AnimationThread.cancelTask(window.effectNode);
                    window.effectNode = null;
                }

                int readAt = pos + 1;
                // The group count is at offset 6, and the groups start at pos + 3, just after it
                // when pos is 4.
                byte groupCount = data[6];

                for (short group = 0; group < groupCount; group++) {
                    WidgetGroup container = window;
                    for (int level = 0; level < 4; level++) {
                        byte id = data[readAt + level];
                        if (id == 0 || container == null) {
                            break;
                        }
                        container = (WidgetGroup) container.findChildById(id);
                    }

                    if (container == null) {
                        return;
                    }

                    readAt += 4;
                    int childPos = readAt + 1;
                    byte panelId = data[readAt];
                    Panel panel = (Panel) container.findChildById(panelId);
                    if (panel == null) {
                        System.err.println("Panel控件ID无效:" + panelId);
                        return;
                    }

                    panel.firstTopChild = null;
                    panel.lastTopChild = null;
                    panel.firstChild = null;
                    panel.lastChild = null;
                    panel.firstPinnedChild = null;
                    panel.lastPinnedChild = null;
                    readAt = this.readChildren(data, childPos, panel);
                    if (readAt == -1) {
                        return;
                    }

                    panel.scrollOffset = 0;
                    if (panel.scrollBar != null) {
                        panel.scrollBar.offset = 0;
                    }

                    panel.handleMessage(0, 0, -5, 0, null);
                }

                // The condition data follows the last group, so the path in it is looked up from
                // the window itself.
                applyConditions(window, data, readAt);
                window.requestRedraw();
            } else {
                short requestId = GameConnection.readShort(data, 4);
                new DataLoadTask(this, (byte) 3, data, 4, requestId, null);
            }
        }

    }

    /**
     * Builds a window from buf and labels it from params: a five-byte child path, one skipped
     * byte, the window id, a group count, the groups, then label records until the end of params.
     * Any open window with the same id is disposed first.
     */
    public final void handleOpenLabelPanel(byte[] buf, byte[] params, int pos) {
        byte[] path = new byte[5];
        path[0] = params[pos];
        path[1] = params[pos + 1];
        path[2] = params[pos + 2];
        path[3] = params[pos + 3];
        path[4] = params[pos + 4];
        // Starting six bytes after pos skips the five path bytes and the byte after them.
        int readAt = pos + 4 + 1 + 1;
        short windowId = GameConnection.readShort(params, readAt);
        readAt += 2;
        byte panelCount = params[readAt++];
        EntityOrder result;
        switch (buf[0]) {
            case 2:
                result = this.readWindowTree(buf, 1, null, null);
                break;
            case 7:
                result = this.readSpriteDialog(buf, 1, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.triggerId = windowId;
        Panel existing = this.findWindow(windowId);
        if (existing != null) {
            existing.dispose();
        }

        byte done = 0;
        while (true) {
            // Labels are read only after every group succeeded, and they run to the end of params.
            if (done >= panelCount) {
                WidgetGroup target = scene;
                for (int i = 0; i < path.length && path[i] > 0; i++) {
                    target = (WidgetGroup) target.findChildById(path[i]);
                }
                readLabels(target, params, readAt);
                scene.handleMessage(0, 0, -5, 0, null);
                this.activateWindow(scene, true);
                break;
            }
            byte v = params[readAt];
            int j = 0;
            WidgetGroup target = scene;

            while (v > 0) {
                ++j;
                target = (WidgetGroup) target.findChildById(v);
                v = params[readAt + j];
                if (j == 4) {
                    break;
                }
            }

            int panelIdPos = readAt + 4;
            byte panelId = params[panelIdPos];
            WidgetGroup panel = (WidgetGroup) target.findChildById(panelId);
            if (panel == null) {
                System.err.println("Panel控件ID无效:" + panelId);
                break;
            }

            readAt = this.readChildren(params, panelIdPos + 1, panel);
            if (readAt == -1) {
                break;
            }
            done++;
        }
    }

    /**
     * Starts a type 2 load task for the window whose id is the short at offset 10, passing the
     * packet from offset 4.
     */
    public final void requestLabelPanel(byte[] buf) {
        short windowId = GameConnection.readShort(buf, 10);
        new DataLoadTask(this, (byte) 2, buf, 4, windowId, null);
    }

    /**
     * Closes a window or one of its widgets. The window id is at offset 4 and a depth byte at
     * offset 6; depth 0 disposes the whole window, otherwise depth child ids are followed and
     * resolveIndex is called on the widget reached.
     */
    public final void handleCloseWidget(byte[] data, int pos) {
        Panel scene = this.findWindow(GameConnection.readShort(data, 4));
        if (scene != null) {
            int readAt = pos + 2 + 1;
            byte depth = data[6];
            // The child ids start at pos + 3, right after the depth byte when pos is 4; a missing
            // child ends the walk without any effect.
            if (depth != 0) {
                Entity target = scene;
                while (depth > 0) {
                    WidgetGroup container = (WidgetGroup) target;
                    int next = readAt + 1;
                    target = container.findChildById(data[readAt]);
                    if (target == null) {
                        return;
                    }
                    depth--;
                    readAt = next;
                }
                target.resolveIndex(0, target.triggerId);
                return;
            }
            if (scene != null) {
                scene.dispose();
            }
        }
    }

    /**
     * Same as handleOpenPanel, except that after the last group the condition data that follows is
     * applied to the new window before it is activated.
     */
    public final void handleOpenWindowWithTree(byte[] buf, byte[] params, int pos) {
        short windowId = GameConnection.readShort(params, pos);
        pos += 2;
        byte panelCount = params[pos++];
        EntityOrder result;
        switch (buf[0]) {
            case 2:
                result = this.readWindowTree(buf, 1, null, null);
                break;
            case 7:
                result = this.readSpriteDialog(buf, 1, null, null);
                break;
            default:
                System.err.println("非法的对话框类型");
                return;
        }

        Panel scene = (Panel) result.entity;
        scene.triggerId = windowId;
        Panel existing = this.findWindow(windowId);
        if (existing != null) {
            existing.dispose();
        }

        byte done = 0;
        while (true) {
            if (done >= panelCount) {
                applyConditions(scene, params, pos);
                scene.handleMessage(0, 0, -5, 0, null);
                this.activateWindow(scene, true);
                break;
            }
            byte v = params[pos];
            int j = 0;
            WidgetGroup target = scene;

            while (v > 0) {
                ++j;
                target = (WidgetGroup) target.findChildById(v);
                v = params[pos + j];
                if (j == 4) {
                    break;
                }
            }

            int panelIdPos = pos + 4;
            byte panelId = params[panelIdPos];
            WidgetGroup panel = (WidgetGroup) target.findChildById(panelId);
            if (panel == null) {
                System.err.println("Panel控件ID无效:" + panelId);
                break;
            }

            pos = this.readChildren(params, panelIdPos + 1, panel);
            if (pos == -1) {
                break;
            }
            done++;
        }
    }

    /**
     * Starts a type 5 load task with id 25, passing the packet from offset 4.
     */
    public final void requestLoad(byte[] buf) {
        new DataLoadTask(this, (byte) 5, buf, 4, 25, null);
    }

    /**
     * Replaces the window with trigger id 13 by a fresh one loaded from file 13, stores a
     * timestamp from offsets 4, 6 and 8, and fills one grid row per record. The row count is at
     * offset 16, and each record is a two-byte code, a fixed 18-byte name and four style bytes, 24
     * bytes in all, so 3 rows take 72 bytes.
     */
    public final void handleSkillBar(byte[] buf, int pos) {
        Panel existing = findWindow((short) 13);
        if (existing != null) {
            existing.dispose();
        }
        byte[] data = GameView.loadFileById(13, (byte) 9);
        if (data != null) {
            // The buff panel is passed as the metrics source of this window.
            Panel scene = (Panel) this.readWindowTree(data, 1, null, mapView.buffPanel).entity;
            GridView list = (GridView) scene.findChildById(1);
            Timestamp timestamp = new Timestamp();
            timestamp.x = GameConnection.readShort(buf, 4);
            timestamp.y = GameConnection.readShort(buf, 6);
            timestamp.time = GameConnection.readLong(buf, 8);
            scene.userData = timestamp;
            byte count = buf[16];
            list.addRows(count);
            // The records start 13 bytes after pos, which is just after the count at offset 16
            // when pos is 4.
            pos = pos + 2 + 2 + 8 + 1;

            for (int i = 0; i < count; ++i) {
                NumberDisplay cell = list.cells[i][0];
                Label label = new Label();
                label.code = GameConnection.readShort(buf, pos);
                pos += 2;
                label.text = GameConnection.readUnicodeZString(buf, pos);
                // The name always takes 18 bytes, room for up to eight UTF-16 characters and the
                // terminator, whatever its real length.
                pos += 18;
                label.color = buf[pos++];
                label.align = buf[pos++];
                label.style = buf[pos++];
                label.flags = buf[pos++];
                cell.tag = label;
                cell.frames = new SpriteLayer[1];
                cell.loadedFrames = new CacheEntry[1];
                cell.frames[0] = GameView.petImages;
                cell.frameIndices = new byte[1];
                cell.digitSheet = list.currentData;
                cell.captionX = (byte) GameView.panelHeights[GameView.resolutionLevel];
                cell.caption = label.text;
                // The colour byte indexes the channel colour table, and the same colour is used
                // for both states.
                cell.colorOn = cell.colorOff = GameConstants.channelColors[label.color];
                cell.frameTimers = new short[1];
                cell.frames = new SpriteLayer[1];
                cell.lastTime = new long[1];
                cell.loadedFrames = new CacheEntry[1];
                cell.frameIndices = new byte[1];
                cell.frameCounters = new byte[1];
                // Each cell starts a load for its code tagged -21, the event code under which
                // handleMessage stores loaded sprite sheets, with the cell as the receiver.
                GameView.spawnEffect(label.code, (byte) 1, (byte) -21, cell, (short) 0);
                cell.frameIndices[0] = 0;
                cell.frameCounters[0] = 0;
                // The value starts at -1, and only a flags value above 1 replaces it through
                // setValue.
                cell.value = -1;
                if (label.flags > 1) {
                    cell.setValue(label.flags);
                }
            }

            scene.handleMessage(0, 0, -5, 0, null);
            this.activateWindow(scene, true);
        }
    }

    /**
     * If a preview screen with the window id at offset 4 is in the chain, it only gets update;
     * otherwise a routed packet with the id, code 2 and the mode byte at offset 6 is sent.
     */
    final void requestClose(byte[] data) {
        short windowId = GameConnection.readShort(data, 4);
        byte mode = data[6];
        for (CharacterPreviewScreen screen = this.buddyList; screen != null; screen = (CharacterPreviewScreen) screen.parent) {
            if (screen.triggerId == windowId) {
                screen.update();
                return;
            }
        }

        connection.sendRoutedPacket(windowId, (short) 2, mode, null);
    }

    /**
     * Opens a character preview unless one with the same id is already in the chain. The id is at
     * offset 4, a UTF-16 tag at offset 6, a short at 24, and single bytes at 26 and 27.
     */
    final void handleFindChild(byte[] data) {
        short id = GameConnection.readShort(data, 4);
        String tag = GameConnection.readUnicodeZString(data, 6);
        short px = GameConnection.readShort(data, 24);
        byte py = data[26];
        byte depth = data[27];
        for (CharacterPreviewScreen screen = this.buddyList; screen != null; screen = (CharacterPreviewScreen) screen.parent) {
            if (screen.triggerId == id) {
                return;
            }
        }

        // The new screen becomes the head of the chain, with the previous head as its parent, and
        // then gets update.
        CharacterPreviewScreen newScreen = new CharacterPreviewScreen(this, mapView.clearAll, px, py, tag, depth, id, data);
        newScreen.parent = this.buddyList;
        this.buddyList = newScreen;
        newScreen.update();
    }
}
