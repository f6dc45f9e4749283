/*
 * Runs the mail window: the player's mails are kept in a singly linked list of TimerNode records,
 * and that list is copied into a four-column GridView. A compose form sits beside it, with four
 * attachment slots, a money field and three toggles. Server replies are handled by the public and
 * package-level handlers, which parse a byte buffer, edit the list, the form or the open detail
 * screen, and then refresh the table. User actions arrive as widget ids in getPower, which sends
 * requests and opens the attachment popup and the slot popup next to the touch point. update()
 * builds the window on its first call and shows or hides it on later calls, and handleMessage
 * removes expired mail.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class MailScreen extends Action implements MetricsSource {
    /**
     * Every constructor call sets this; showMail creates the first instance on demand and reuses
     * it after that.
     */
    public static MailScreen instance;
    /**
     * Handle returned when the constructor schedules this action on imageCacheA with 60000.
     */
    ScheduledTask refreshTimer;
    /**
     * Parsed from file 141 on the first update() and null before that; findCell and refreshList do
     * nothing while it is null.
     */
    TabPanel screen;
    /**
     * Rows are rebuilt from the mail list: column 0 keeps the TimerNode as its tag, column 1 the
     * shortened name, column 2 the shortened text, and column 3 the remaining-time text.
     */
    GridView mailTable;
    /**
     * Made visible whenever a list request or a send goes out; loadMailList and handleSendResult
     * hide it again.
     */
    TextButton sendButton;
    AnimatedSprite deleteButton;
    AnimatedSprite takeButton;
    /**
     * Its userData holds the Label2 header passed to showMail, and resetForm sets it back to null.
     */
    TextBox recipientField;
    TextBox titleField;
    TextBox bodyField;
    TextBox moneyField;
    AnimatedSprite replyButton;
    /**
     * The send step reads only attachToggle and noFeeToggle, never payToggle; resetForm is the
     * only place payToggle is set.
     */
    TextLabel2 attachToggle;
    TextLabel2 payToggle;
    TextLabel2 noFeeToggle;
    /**
     * Three parallel arrays indexed by slot 0..3, filled from widget ids 24..27, 37..40 and
     * 28..31.
     */
    TextButton[] attachSlots;
    TextButton[] attachSlotStates;
    AnimatedSprite[] attachCounters;
    /**
     * When true, update() asks the server for mail based on the highest held id instead of only
     * showing the cached list; loadMailList sets it back to false.
     */
    boolean needsRefresh;
    /**
     * Set when handleMessage drops a mail and cleared by rebuildList, so update() rebuilds the
     * table when the window is reopened.
     */
    boolean listDirty;
    /**
     * The list is linked through next; loadMailList adds each batch at the front or at the back,
     * and removeMail and handleMessage unlink nodes.
     */
    TimerNode mailHead = null;
    TimerNode mailTail = null;
    /**
     * Must equal the number of linked nodes, because rebuildList adds exactly this many rows and
     * walks exactly this many nodes.
     */
    int mailCount = 0;
    /**
     * Cached popup windows; null means the next open parses the window again from the saved bytes,
     * and getRange and case 50 reset them.
     */
    Panel attachmentPanel;
    Panel replyPanel;
    TextBubble attachmentLabel;
    /**
     * Raw window bytes for ids 142 and 144, loaded once and kept so later re-parses skip the file
     * load.
     */
    byte[] attachmentPanelData;
    byte[] replyPanelData;
    /**
     * Index 0..3 of the slot tapped last (widget id minus 24); cases 100, 110 and 111 all act on
     * this slot.
     */
    byte selectedSlot;
    /**
     * Mail of the table's anchor row at the time the attachment popup last opened; cases 51 to 54
     * and 70 to 72 act on it.
     */
    TimerNode currentMail;
    Label2 pendingMailHeader;

    /**
     * Registers the singleton and schedules this action with 60000, keeping the handle; the window
     * itself is not built until update() runs.
     */
    public MailScreen() {
        instance = this;
        needsRefresh = false;
        listDirty = false;
        attachmentPanel = null;
        replyPanel = null;
        attachmentPanelData = null;
        pendingMailHeader = null;
        refreshTimer = GameScene2.imageCacheA.schedule(this, 60000);
    }

    /**
     * Scans the rows for the one whose column-0 mail has the id mailId and returns that row's cell
     * in column colIdx; returns null if the window was never built or if no row matches.
     */
    private NumberDisplay findCell(int mailId, int colIdx) {
        if (screen != null) {
            for (int r = 0; r < mailTable.rowCount; r++) {
                if (((TimerNode) mailTable.cells[r][0].tag).x == mailId) {
                    return mailTable.cells[r][colIdx];
                }
            }
        }
        return null;
    }

    /**
     * Empties one compose slot. The cached sprite goes back to SpriteLoader.cache and any pending
     * task is cancelled, and both steps are guarded by null checks, so an empty slot can be
     * cleared again. The state widget returns to frame 7.
     */
    private void clearSlot(byte idx) {
        attachSlots[idx].userData = null;
        if (attachSlots[idx].cacheEntry != null) {
            SpriteLoader.cache.releaseSprite(attachSlots[idx].cacheEntry);
            attachSlots[idx].cacheEntry = null;
        }
        if (attachSlots[idx].cacheRef != null) {
            AnimationThread thread = GameScene2.imageCacheA;
            AnimationThread.cancelTask(attachSlots[idx].cacheRef);
            attachSlots[idx].cacheRef = null;
        }
        attachSlots[idx].sprite = null;
        attachSlotStates[idx].frameIndex = 0;
        attachSlotStates[idx].frame = 7;
        // digit frame 10 shows an empty digit
        attachCounters[idx].frameIndexes[0] = 10;
        attachCounters[idx].frameIndexes[1] = 10;
        attachCounters[idx].frameIndexes[2] = 10;
    }

    /**
     * Opens the compose tab (showing the window, which update() would hide when it is shown). A
     * non-null header fills in the recipient and subject and is kept as
     * recipientField.userData so that a send can pass on its target id.
     */
    public static void showMail(Label2 mailHeader, String subject) {
        if (instance == null) {
            new MailScreen();
        }
        instance.pendingMailHeader = mailHeader;
        // update() either builds the window or makes it visible here; calling it on a shown window
        // would hide it, which is why the visibility check comes first.
        if (instance.screen == null || !instance.screen.visible) instance.update();
        if (mailHeader != null) {
            instance.recipientField.clearChildren(false);
            instance.recipientField.addLabel(mailHeader.text, -16777216);
            instance.recipientField.refresh();
            instance.recipientField.userData = mailHeader;
            instance.titleField.clearChildren(false);
            instance.titleField.addLabel(subject, -16777216);
            instance.titleField.refresh();
        }
        // Switches to tab 1 whether or not a header was given.
        instance.screen.selectChild(1);
    }

    /**
     * Picks one of four outputs: -1 gets its own fixed text, values below 3600 a second fixed
     * text, 3600 to 86399 the whole hours (7200 gives 2), and 86400 or more the whole days (90000
     * gives 1).
     */
    public static String formatRemaining(int seconds) {
        if (seconds == -1) {
            return "[\u6c38\u4e45]";
        }
        System.currentTimeMillis();
        int i2 = seconds + 0;
        return i2 < 3600 ? "[\u5c0f\u4e8e1\u5c0f\u65f6]" : (i2 < 3600 || i2 >= 86400) ? "\u5269\u4f59[" + (i2 / 86400) + "\u5929]" : "\u5269\u4f59[" + (i2 / 3600) + "\u5c0f\u65f6]";
    }

    /**
     * Puts the compose form back to empty. All four slots are cleared, the recipient header is
     * detached so the next send writes target id 0, and the toggles return to attach off with
     * state 2, pay off and no-fee on, so a fresh form carries no money.
     */
    private void resetForm() {
        for (byte i = 0; i < 4; i++) {
            clearSlot(i);
        }
        recipientField.userData = null;
        recipientField.clearChildren(false);
        recipientField.name = "";
        titleField.clearChildren(false);
        titleField.name = "";
        bodyField.clearChildren(false);
        bodyField.name = "";
        moneyField.clearChildren(false);
        moneyField.name = "";
        attachToggle.state = 2;
        attachToggle.toggled = false;
        payToggle.toggled = false;
        noFeeToggle.toggled = true;
    }

    /**
     * Returns the highest id in the list, or 0 for an empty list; cases 12 and update() send this
     * value negated.
     */
    private int maxMailId() {
        TimerNode c = mailHead;
        int maxId = 0;
        while (c != null) {
            if (c.x > maxId) {
                maxId = c.x;
            }
            c = c.next;
        }
        return maxId;
    }

    /**
     * Only acts once the window exists. After the rebuild it sends the window the same -5 message
     * that update() sends after parsing, then redraws everything.
     */
    private void refreshList() {
        if (screen != null) {
            TabPanel current = screen;
            rebuildList();
            screen.handleMessage(0, 0, -5, 0, null);
            screen.requestRedrawAll();
        }
    }

    /**
     * Clears the table and adds one row per mail in list order, then fills its cells. Column 0
     * gets a one-frame icon from GameView.petImages, using the mail's style as the frame and its
     * align as the counter.
     */
    private void rebuildList() {
        mailTable.clear();
        listDirty = false;
        if (mailCount != 0) {
            mailTable.addRows(mailCount);
            TimerNode cur = mailHead;
            int altRow = 0;
            for (int i = 0; i < mailCount; i++) {
                NumberDisplay cell = mailTable.cells[i][0];
                cell.tag = cur;
                cell.frames = new SpriteLayer[1];
                cell.loadedFrames = new CacheEntry[1];
                cell.frames[0] = GameView.petImages;
                cell.frameIndices = new byte[1];
                cell.frameIndices[0] = cur.style;
                cell.frameCounters = new byte[1];
                cell.frameCounters[0] = cur.align;
                // Names longer than 8 characters are cut and given "..", so "abcdefghij" becomes
                // "abcdefgh.."; column 2 cuts the text at 6 characters in the same way.
                if (cur.name.length() > 8) {
                    mailTable.cells[i][1].caption = new StringBuilder(String.valueOf(cur.name.substring(0, 8))).append("..").toString();
                } else {
                    mailTable.cells[i][1].caption = cur.name;
                }
                // altRow switches between 0 and 1 on each row, so neighbouring rows use masks[0]
                // and masks[1].
                mailTable.cells[i][1].colorOff = GameConstants.masks[altRow];
                mailTable.cells[i][1].colorOn = GameConstants.masks[altRow];
                if (cur.text.length() > 6) {
                    mailTable.cells[i][2].caption = new StringBuilder(String.valueOf(cur.text.substring(0, 6))).append("..").toString();
                } else {
                    mailTable.cells[i][2].caption = cur.text;
                }
                mailTable.cells[i][2].colorOff = GameConstants.masks[altRow];
                mailTable.cells[i][2].colorOn = GameConstants.masks[altRow];
                altRow = altRow == 0 ? 1 : 0;
                // A duration of 0 marks mail that cases 54, 70 and 71 refuse to return or answer;
                // its time cell gets colour -256 for both states.
                if (cur.duration == 0) {
                    mailTable.cells[i][3].colorOn = -256;
                    mailTable.cells[i][3].colorOff = -256;
                }
                // Shows the stored y as it is, not reduced by the time elapsed since the list
                // arrived.
                mailTable.cells[i][3].caption = formatRemaining(cur.y);
                cur = cur.next;
            }
        }
    }

    @Override
    public final byte evaluate(int a, int b, byte c) {
        return (byte) 0;
    }

    @Override
    public final int count(int type) {
        return 0;
    }

    /**
     * Ids 142 and 144 are the same as the file ids of the two popups; dropping the reference makes
     * the next open parse them again. Id 143 clears GameScreen.instance. Returns 0.
     */
    @Override
    public final int getRange(Panel panel, short id) {
        switch (id) {
            case 142:
                attachmentPanel = null;
                break;
            case 143:
                GameScreen.instance = null;
                break;
            case 144:
                replyPanel = null;
                break;
        }
        return 0;
    }

    @Override
    public final int getLevel(Entity source) {
        return 0;
    }

    /**
     * Handles widget actions by id and returns 0 on every path. A break leaves the switch and also
     * reaches the final return 0.
     */
    @Override
    public final int getPower(Entity source, short id) {
        int totalFee;
        switch (id) {
            case 11:
                // Acts only when the table has cells and a first active cell exists; the mail of
                // the anchor row becomes currentMail for the popup's buttons.
                if (mailTable.cellCount != 0 && mailTable.activeCells[0] != null) {
                    currentMail = (TimerNode) mailTable.cells[mailTable.anchorRow][0].tag;
                    if (attachmentPanel == null) {
                        if (attachmentPanelData == null) {
                            attachmentPanelData = GameView.loadFileById(142, (byte) 9);
                        }
                        attachmentPanel = GameView.engine.parseWindow(attachmentPanelData, this);
                        attachmentLabel = (TextBubble) attachmentPanel.findChildById(1);
                        // Walks the chain from firstChild through each node's parent field. Each
                        // kind -53 sprite gets the bitmap whose id was held in its delay, and
                        // delay is then zeroed.
                        Entity ch = attachmentPanel.firstChild;
                        while (ch != null) {
                            if (ch.kind == -53) {
                                CacheEntry ce = SpriteLoader.loadImage(((AnimatedSprite) ch).delay, (byte) 0);
                                ((AnimatedSprite) ch).frameBitmap = (Bitmap) ce.value;
                                ((AnimatedSprite) ch).delay = 0;
                            }
                            ch = (Entity) ch.parent;
                        }
                        // The order matters: bitmaps are attached first, then the -5 message is
                        // sent, and only after that does a second walk call initFrames on the same
                        // sprites.
                        attachmentPanel.handleMessage(0, 0, -5, 0, null);
                        Entity ch2 = attachmentPanel.firstChild;
                        while (ch2 != null) {
                            if (ch2.kind == -53) {
                                ((AnimatedSprite) ch2).initFrames(false);
                            }
                            ch2 = (Entity) ch2.parent;
                        }
                        GameView.engine.activateWindow(attachmentPanel, true);
                    }
                    // Style 1 means the mail has an attachment, and the label text and colour are
                    // set to match.
                    if (currentMail.style == 1) {
                        attachmentLabel.lines[0] = "【有附件】";
                        attachmentLabel.color = -1342242816;
                    } else {
                        attachmentLabel.lines[0] = "【无附件】";
                        attachmentLabel.color = -1342177281;
                    }
                    // Places the popup at the touch point and keeps it on screen. For example,
                    // with touch y 400, height 150 and screen height 480, 550 is past the edge, so
                    // y becomes 250. A right edge past the screen is pinned to the screen edge,
                    // and a negative y is raised to 0.
                    short newX = GameView.touchController.touchX;
                    short newY = GameView.touchController.touchY;
                    if (attachmentPanel.height + newY > GameView.screenHeight) {
                        newY -= attachmentPanel.height;
                    }
                    if (attachmentPanel.width + newX > GameView.screenWidth) {
                        newX = (short) (GameView.screenWidth - attachmentPanel.width);
                    }
                    if (newY < 0) {
                        newY = 0;
                    }
                    attachmentPanel.moveTo(newX, newY);
                    attachmentPanel.requestRedrawAll();
                    return 0;
                }
                break;
            case 12:
                // Case 12 sends the negated highest id and case 13 the lowest id as it is; with an
                // empty list these are 0 and Integer.MAX_VALUE.
                GameScene2.connection.sendIntC(-maxMailId());
                sendButton.visible = true;
                source.locked = false;
                return 0;
            case 13:
                GameConnection gc = GameScene2.connection;
                TimerNode p = mailHead;
                int minId = Integer.MAX_VALUE;
                while (p != null) {
                    if (p.x < minId) {
                        minId = p.x;
                    }
                    p = p.next;
                }
                gc.sendIntC(minId);
                sendButton.visible = true;
                source.locked = false;
                return 0;
            case 24:
            case 25:
            case 26:
            case 27:
                // Ids 24..27 map to slots 0..3. A filled slot opens the slot popup; an empty slot
                // opens MailScreen2 instead.
                selectedSlot = (byte) (id - 24);
                if (attachSlots[selectedSlot].userData != null) {
                    if (replyPanel == null) {
                        if (replyPanelData == null) {
                            replyPanelData = GameView.loadFileById(144, (byte) 9);
                        }
                        replyPanel = GameView.engine.parseWindow(replyPanelData, this);
                        Entity ch3 = replyPanel.firstChild;
                        while (ch3 != null) {
                            if (ch3.kind == -53) {
                                CacheEntry ce2 = SpriteLoader.loadImage(((AnimatedSprite) ch3).delay, (byte) 0);
                                ((AnimatedSprite) ch3).frameBitmap = (Bitmap) ce2.value;
                                ((AnimatedSprite) ch3).delay = 0;
                            }
                            ch3 = (Entity) ch3.parent;
                        }
                        replyPanel.handleMessage(0, 0, -5, 0, null);
                        Entity ch4 = replyPanel.firstChild;
                        while (ch4 != null) {
                            if (ch4.kind == -53) {
                                ((AnimatedSprite) ch4).initFrames(false);
                            }
                            ch4 = (Entity) ch4.parent;
                        }
                        GameView.engine.activateWindow(replyPanel, true);
                    }
                    short newX2 = GameView.touchController.touchX;
                    short newY2 = GameView.touchController.touchY;
                    if (replyPanel.height + newY2 > GameView.screenHeight) {
                        newY2 -= replyPanel.height;
                    }
                    if (replyPanel.width + newX2 > GameView.screenWidth) {
                        newX2 = (short) (GameView.screenWidth - replyPanel.width);
                    }
                    if (newY2 < 0) {
                        newY2 = 0;
                    }
                    replyPanel.moveTo(newX2, newY2);
                    replyPanel.requestRedrawAll();
                } else {
                    // Collects the slot byte of each filled slot in slot order; with slots 0 and 2
                    // filled the array has length 2.
                    byte[] types = new byte[4];
                    int cnt = 0;
                    for (int i = 0; i < 4; i++) {
                        if (attachSlots[i].userData != null) {
                            types[cnt] = ((GroundItem) attachSlots[i].userData).slot;
                            cnt++;
                        }
                    }
                    byte[] compact = new byte[cnt];
                    for (int i2 = 0; i2 < cnt; i2++) {
                        compact[i2] = types[i2];
                    }
                    MailScreen2.open(this, compact);
                }
                return 0;
            case 35:
                // Checks run in this order: at least 500 silver, a recipient that is not blank,
                // and a recipient that is not the player's own name, ignoring case. The first
                // check that fails shows a dialog and nothing is sent.
                if (GameScene2.mapView.silver < 500) {
                    MessageDialog.showInSlot("错误", "哦，你连支付邮费的银锭都不够了！", (byte) 0);
                } else if (recipientField.name.trim().length() == 0) {
                    MessageDialog.showInSlot("错误", "请输入接收者的名字！", (byte) 0);
                } else if (recipientField.name.trim().equalsIgnoreCase(GameScene2.mapView.playerName)) {
                    MessageDialog.showInSlot("错误", "自己还要给自己发邮件？系统不同意哦！", (byte) 0);
                } else {
                    Label2 targetHeader = (Label2) recipientField.userData;
                    if (moneyField.name.length() > 0) {
                        try {
                            // Math.abs turns "-50" into 50. Text that does not parse shows an
                            // error, and break ends the case without sending.
                            totalFee = Math.abs(Integer.parseInt(moneyField.name));
                        } catch (Exception e) {
                            MessageDialog.showInSlot("错误", "输入的钱数有误", (byte) 0);
                            break;
                        }
                    } else {
                        totalFee = 0;
                    }
                    if (noFeeToggle.toggled) {
                        totalFee = 0;
                    } else if (attachToggle.toggled) {
                        // The payer needs the amount plus 10 percent: 100 needs 110 gold. The
                        // dialog shows the largest amount payable, so 110 gold gives 110*100/110 =
                        // 100.
                        if (GameScene2.mapView.gold < (totalFee * 110) / 100) {
                            MessageDialog.showInSlot("错误", "你的金锭不足以支付给对方指定的金锭(税金10%),你最多可以支付:" + ((GameScene2.mapView.gold * 100) / 110), (byte) 0);
                            break;
                        }
                    } else {
                        // With neither toggle on, the amount is sent as a negative number.
                        totalFee = -totalFee;
                    }
                    GroundItem[] attachItems = new GroundItem[4];
                    int attachCount = 0;
                    for (int i3 = 0; i3 < 4; i3++) {
                        if (attachSlots[i3].userData != null) {
                            attachItems[attachCount] = (GroundItem) attachSlots[i3].userData;
                            attachCount++;
                        }
                    }
                    // The recipient is not part of this test; the mail counts as empty only when
                    // it has no attachments, no title, no money and no body.
                    if (attachCount == 0 && titleField.name.length() == 0 && totalFee == 0 && bodyField.name.length() == 0) {
                        MessageDialog.showInSlot("错误", "不能发送空邮件", (byte) 0);
                    } else {
                        // target id, money, recipient, title, body, attachment count, then 3 bytes per attachment
                        byte[] buf = new byte[recipientField.name.length() * 2 + 8 + 2 + titleField.name.length() * 2 + 2 + bodyField.name.length() * 2 + 2 + 1 + (attachCount * 3)];
                        // The target id is the header's size only when the header text, trimmed,
                        // equals the typed recipient, trimmed; otherwise it is 0.
                        GameConnection.writeInt((targetHeader == null || !targetHeader.text.trim().equals(recipientField.name.trim())) ? 0 : targetHeader.size, buf, 0);
                        GameConnection.writeInt(totalFee, buf, 4);
                        GameConnection.writeUnicodeString(recipientField.name, buf, 8);
                        // Each string takes 2 bytes per character plus a 2-byte terminator. With
                        // recipient "ab" and an empty title and body, the title starts at 14, the
                        // body at 16 and the count at 18, which makes a 19-byte buffer.
                        int pos = recipientField.name.length() * 2 + 2 + 8;
                        GameConnection.writeUnicodeString(titleField.name, buf, pos);
                        int pos2 = pos + (titleField.name.length() * 2 + 2);
                        GameConnection.writeUnicodeString(bodyField.name, buf, pos2);
                        int pos3 = bodyField.name.length() * 2 + 2 + pos2;
                        buf[pos3] = (byte) attachCount;
                        int bufIdx = pos3 + 1;
                        for (int i4 = 0; i4 < attachCount; i4++) {
                            GroundItem attached = attachItems[i4];
                            // Each attachment takes 3 bytes: its frameWidth as a short, then its
                            // slot byte.
                            GameConnection.writeShort(attached.frameWidth, buf, bufIdx);
                            int typePos = bufIdx + 2;
                            bufIdx = typePos + 1;
                            buf[typePos] = attached.slot;
                        }
                        // Both widget states are set before packet 49 goes out; handleSendResult
                        // undoes them when the reply arrives.
                        sendButton.visible = true;
                        replyButton.locked = false;
                        GameScene2.connection.sendRoutedPacket((short) 0, (short) 49, (byte) 1, buf);
                    }
                }
                return 0;
            case 50:
                // Closes the whole mail window. The window is hidden and removed but screen is
                // kept, so a later update() shows the same window again. The form is reset, and
                // the item picker and the detail scene are disposed.
                Entity.setVisibleRecursive(screen, false);
                GameView.engine.removeWindow(screen);
                resetForm();
                if (MailScreen2.instance != null) {
                    MailScreen2.instance.dispose();
                }
                if (GameScreen.instance != null && GameScreen.instance.scene != null) {
                    GameScreen.instance.scene.dispose();
                }
                attachmentPanel = null;
                replyPanel = null;
                return 0;
            case 51:
                if (mailTable.cellCount != 0) {
                    // Cases 51 to 54 act on currentMail and close the attachment popup after the
                    // request. Case 51 sends opcode 51, 52 sends 55 only when there is an
                    // attachment, 53 sends 52 only when there is none, and 54 sends 56.
                    GameScene2.connection.sendShortInt((short) 51, currentMail.x);
                    attachmentPanel.dispose();
                    break;
                }
                break;
            case 52:
                if (mailTable.cellCount != 0) {
                    if (currentMail.style == 0) {
                        MessageDialog.showInSlot("提示", "附件是空的哦", (byte) 1);
                    } else {
                        GameScene2.connection.sendShortInt((short) 55, currentMail.x);
                        attachmentPanel.dispose();
                    }
                }
                return 0;
            case 53:
                if (mailTable.cellCount != 0) {
                    if (currentMail.style == 1) {
                        MessageDialog.showInSlot("提示", "邮件中含有附件，请提取附件后再删除", (byte) 1);
                    } else {
                        GameScene2.connection.sendShortInt((short) 52, currentMail.x);
                        attachmentPanel.dispose();
                    }
                }
                return 0;
            case 54:
                if (mailTable.cellCount != 0) {
                    // Return is refused for mail with duration 0 and for mail whose name starts
                    // with char 12304.
                    if (currentMail.duration == 0) {
                        MessageDialog.showInSlot("提示", "系统邮件，不能退回", (byte) 1);
                    } else if (currentMail.name.length() > 0 && currentMail.name.charAt(0) == 12304) {
                        MessageDialog.showInSlot("提示", "既然对方已经退信了，您何必还要再退呢！", (byte) 1);
                    } else {
                        GameScene2.connection.sendShortInt((short) 56, currentMail.x);
                        attachmentPanel.dispose();
                    }
                }
                return 0;
            case 60:
                GameScreen.instance.dispose();
                return 0;
            case 65:
            case 66:
            case 67:
            case 68:
                if (source.userData != null) {
                    // Sends 5 bytes as packet 54: the glyph's code, which parseMail sets to the
                    // mail id, followed by its baseline byte.
                    GlyphInfo gi = (GlyphInfo) source.userData;
                    byte[] buf2 = new byte[5];
                    GameConnection.writeInt(gi.code, buf2, 0);
                    buf2[4] = gi.baseline;
                    GameScene2.connection.sendRoutedPacket((short) 0, (short) 54, (byte) 1, buf2);
                    return 0;
                }
                break;
            case 70:
                if (mailTable.cellCount != 0) {
                    // Follows the same rules as case 54, but closes the detail screen instead of
                    // the popup.
                    if (currentMail.duration == 0) {
                        MessageDialog.showInSlot("提示", "系统邮件，不能退回", (byte) 1);
                    } else if (currentMail.name.length() > 0 && currentMail.name.charAt(0) == 12304) {
                        MessageDialog.showInSlot("提示", "既然对方已经退信了，您何必还要再退呢！", (byte) 1);
                    } else {
                        source.locked = false;
                        GameScene2.connection.sendShortInt((short) 56, currentMail.x);
                        GameScreen.instance.dispose();
                    }
                }
                return 0;
            case 71:
                if (mailTable.cellCount != 0) {
                    if (currentMail.duration == 0) {
                        MessageDialog.showInSlot("提示", "系统邮件，不能回复", (byte) 1);
                    } else {
                        resetForm();
                        // The reply header takes the sender text and the duration. Because the
                        // recipient field then holds that same text, the send step matches the two
                        // and writes the duration as the target id.
                        Label2 header = new Label2();
                        header.text = currentMail.text;
                        header.size = currentMail.duration;
                        showMail(header, "回复:" + currentMail.name);
                        source.locked = false;
                        GameScreen.instance.dispose();
                    }
                }
                return 0;
            case 72:
                if (mailTable.cellCount != 0) {
                    if (currentMail.style == 0) {
                        MessageDialog.showInSlot("提示", "附件是空的哦", (byte) 1);
                    } else {
                        GameScene2.connection.sendShortInt((short) 55, currentMail.x);
                        source.locked = false;
                    }
                }
                return 0;
            case 100: {
                byte slot = selectedSlot;
                // The chosen item arrives as source.userData and replaces whatever the selected
                // slot held.
                GroundItem item = (GroundItem) source.userData;
                clearSlot(slot);
                attachSlots[slot].userData = item;
                attachSlots[slot].cacheEntry = SpriteLoader.loadFrameSet(item.originY);
                attachSlots[slot].frameIndex = 0;
                attachSlots[slot].sprite = (SpriteLayer) attachSlots[slot].cacheEntry.value;
                attachSlots[slot].layout(true);
                attachSlotStates[slot].frameIndex = 0;
                attachSlotStates[slot].frame = item.frameIndex;
                // Counts of 1 or less show three blank digits. 123 shows 1,2,3, 45 shows
                // blank,4,5, and 7 shows blank,blank,7.
                if (item.maxMp <= 1) {
                    attachCounters[slot].frameIndexes[0] = 10;
                    attachCounters[slot].frameIndexes[1] = 10;
                    attachCounters[slot].frameIndexes[2] = 10;
                } else if (item.maxMp > 99) {
                    attachCounters[slot].frameIndexes[0] = (byte) (item.maxMp / 100);
                    attachCounters[slot].frameIndexes[1] = (byte) ((item.maxMp % 100) / 10);
                    attachCounters[slot].frameIndexes[2] = (byte) (item.maxMp % 10);
                } else if (item.maxMp > 9) {
                    attachCounters[slot].frameIndexes[0] = 10;
                    attachCounters[slot].frameIndexes[1] = (byte) (item.maxMp / 10);
                    attachCounters[slot].frameIndexes[2] = (byte) (item.maxMp % 10);
                } else {
                    attachCounters[slot].frameIndexes[0] = 10;
                    attachCounters[slot].frameIndexes[1] = 10;
                    attachCounters[slot].frameIndexes[2] = (byte) item.maxMp;
                }
                WidgetGroup container = attachSlots[slot].widget;
                short posX = attachSlots[slot].posX;
                short screenY = attachSlots[slot].screenY;
                short width = attachSlots[slot].width;
                short height = attachSlots[slot].height;
                container.requestRedrawAll();
                // After the slot is filled, MailScreen2's own case 50 runs.
                MailScreen2.instance.getPower(null, (short) 50);
                return 0;
            }
            case 110:
                // Clears the selected slot and closes the slot popup; nothing happens if the popup
                // was never opened.
                if (replyPanel != null) {
                    clearSlot(selectedSlot);
                    WidgetGroup container = attachSlots[selectedSlot].widget;
                    short posX = attachSlots[selectedSlot].posX;
                    short screenY = attachSlots[selectedSlot].screenY;
                    short width = attachSlots[selectedSlot].width;
                    short height = attachSlots[selectedSlot].height;
                    container.requestRedrawAll();
                    replyPanel.dispose();
                }
                return 0;
            case 111:
                // Collects the slots of the other filled slots, leaving out the selected one, and
                // opens MailScreen2 with them to choose a replacement.
                byte[] types2 = new byte[4];
                int cnt2 = 0;
                for (int i5 = 0; i5 < 4; i5++) {
                    if (i5 != selectedSlot && attachSlots[i5].userData != null) {
                        types2[cnt2] = ((GroundItem) attachSlots[i5].userData).slot;
                        cnt2++;
                    }
                }
                byte[] compact2 = new byte[cnt2];
                for (int i6 = 0; i6 < cnt2; i6++) {
                    compact2[i6] = types2[i6];
                }
                MailScreen2.open(this, compact2);
                if (replyPanel != null) {
                    replyPanel.dispose();
                }
                return 0;
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity source, short weapon, int stat, int chance) {
        return 0;
    }

    @Override
    public final void dispose() {
    }

    /**
     * On code -7, removes at most one mail whose time has run out. Remaining time is y minus the
     * whole seconds since its timestamp, so y 100 after 101 seconds gives -1 and the mail is
     * removed. A y of -1 never expires.
     */
    @Override
    protected final void handleMessage(int a, int b, int code, int d, Object data) {
        if (code == -7) {
            int oldCount = mailCount;
            if (mailHead != null) {
                long now = System.currentTimeMillis();
                TimerNode prev = mailHead;
                TimerNode cur = mailHead;
                // drops at most one expired mail per tick
                while (cur != null) {
                    int remaining = cur.y - (int) (now - cur.timestamp) / 1000;
                    if (cur.y == -1 || remaining >= 0) {
                        prev = cur;
                        cur = cur.next;
                    } else {
                        if (cur == mailHead) {
                            mailHead = cur.next;
                        } else {
                            prev.next = cur.next;
                        }
                        if (cur == mailTail) {
                            mailTail = cur == prev ? null : prev;
                        }
                        mailCount--;
                        break;
                    }
                }
            }
            // Any removal marks the list dirty. The table is rebuilt at once only while the window
            // is visible; otherwise update() rebuilds it on reopen.
            if (oldCount != mailCount) {
                listDirty = true;
                if (screen.visible) {
                    TabPanel current = screen;
                    rebuildList();
                }
            }
        }
    }

    /**
     * The mail id is at byte 4 and the result flag at byte 8. A flag of 1 means success; any other
     * value is a failure.
     */
    public final void handleTakeResult(byte[] data) {
        int mailId = GameConnection.readIntLittleEndian(data, 4);
        if (data[8] == 1) {
            // On success, the table row for that mail loses its attachment flag and its icon frame
            // changes to match.
            if (screen != null) {
                for (int i = 0; i < mailTable.rowCount; i++) {
                    NumberDisplay cell = mailTable.cells[i][0];
                    TimerNode mail = (TimerNode) cell.tag;
                    if (mail.x == mailId) {
                        mail.style = 0;
                        cell.frameIndices[0] = mail.style;
                        cell.notifyMoved();
                        break;
                    }
                }
            }
            // If the detail screen is showing, all four count displays are blanked. The first
            // gameData.style slots are emptied, and the money and amount labels are reset.
            if (GameScreen.instance != null && GameScreen.instance.scene != null && GameScreen.instance.scene.visible) {
                GameScreen s = GameScreen.instance;
                for (int i2 = 0; i2 < 4; i2++) {
                    s.cardSlots[i2].sprite = null;
                    s.countDigits[i2].frameIndexes[0] = 10;
                    s.countDigits[i2].frameIndexes[1] = 10;
                    s.countDigits[i2].frameIndexes[2] = 10;
                }
                for (int b = 0; b < s.gameData.style; b++) {
                    s.cardSlots[b].userData = null;
                    s.cardSlots[b].sprite = null;
                    s.cardTexts[b].frameIndex = 0;
                    s.cardTexts[b].frame = 7;
                }
                s.gameData.style = 0;
                s.gameData.startY = 0;
                s.feeLabel.lines[0] = "金钱：";
                s.amountLabel.lines[0] = "0";
                s.scene.requestRedrawAll();
                return;
            }
            return;
        }
        if (GameScreen.instance != null && GameScreen.instance.scene != null && GameScreen.instance.scene.visible) {
            // On failure, frame 2 of the detail screen is locked before the dialog appears.
            GameScreen.instance.cardFrames[2].locked = true;
        }
        MessageDialog.showInSlot("提取邮件附件", "提取邮件附件失败:钱不够支付或者背包格子不够", (byte) 1);
    }

    /**
     * Builds a TextBlock for one mail and hands it to GameScreen.start. It also marks the matching
     * row: align is set to 1 and copied into its frame counter.
     */
    final void parseMail(byte[] data, int offset) {
        TextBlock detail = new TextBlock();
        Label2 info = new Label2();
        detail.font = info;
        // The mail id is read at byte 4, the size at 8, startY at 12, and the align and count
        // bytes at 16 and 17, all from the start of data.
        detail.startX = GameConnection.readIntLittleEndian(data, 4);
        int headerEnd = offset + 4;
        NumberDisplay cell = findCell(detail.startX, 0);
        if (cell != null) {
            TimerNode m = (TimerNode) cell.tag;
            m.align = 1;
            cell.frameCounters[0] = m.align;
            cell.notifyMoved();
        }
        info.size = GameConnection.readIntLittleEndian(data, 8);
        detail.startY = GameConnection.readIntLittleEndian(data, 12);
        detail.align = data[16];
        detail.style = data[17];
        detail.glyphs = new GlyphInfo[detail.style];
        // Glyph records begin at offset + 14, which is byte 18 when offset is 4, right after the
        // count at byte 17.
        int pos = headerEnd + 4 + 4 + 1 + 1;
        for (int i = 0; i < detail.style; i++) {
            GlyphInfo gi = new GlyphInfo();
            detail.glyphs[i] = gi;
            gi.code = detail.startX;
            // Each record takes 23 bytes: an 18-byte text field, a 2-byte width, then the
            // baseline, advance and flags bytes. Every glyph's code is set to the mail id.
            gi.text = GameConnection.readUnicodeZString(data, pos);
            pos += 18;
            gi.width = GameConnection.readShort(data, pos);
            int pos2 = pos + 2;
            int pos3 = pos2 + 1;
            gi.baseline = data[pos2];
            int pos4 = pos3 + 1;
            gi.advance = data[pos3];
            pos = pos4 + 1;
            gi.flags = data[pos4];
        }
        // Three strings follow, each skipped by 2 bytes per character plus 2. An empty title or
        // body is replaced by fixed text, and an ASCII string comes last.
        info.text = GameConnection.readUnicodeZString(data, pos);
        int pos6 = pos + (info.text.length() * 2) + 2;
        detail.name = GameConnection.readUnicodeZString(data, pos6);
        int pos7 = pos6 + (detail.name.length() * 2) + 2;
        if (detail.name.length() == 0) {
            detail.name = "[无标题]";
        }
        detail.altName = GameConnection.readUnicodeZString(data, pos7);
        int pos8 = pos7 + (detail.altName.length() * 2) + 2;
        if (detail.altName.length() == 0) {
            detail.altName = "[无内容]";
        }
        detail.extra = GameConnection.readAsciiString(data, pos8);
        GameScreen.start(detail, this);
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags) {
        return false;
    }

    /**
     * Has three states. The first call builds the window, looks up its widgets, requests the list
     * with 0 and activates it. A hidden window is shown again, and a visible one is hidden.
     * Returns 0 on every path.
     */
    @Override
    protected final byte update() {
        if (screen == null) {
            byte[] data = GameView.loadFileById(141, (byte) 9);
            screen = (TabPanel) GameView.engine.parseWindow(data, this);
            WidgetGroup leftPanel = (WidgetGroup) screen.firstTopChild;
            mailTable = (GridView) leftPanel.findChildById(11);
            sendButton = (TextButton) leftPanel.findChildById(104);
            deleteButton = (AnimatedSprite) leftPanel.findChildById(12);
            takeButton = (AnimatedSprite) leftPanel.findChildById(13);
            // The right panel is reached through the left panel's parent field, and the compose
            // widgets are looked up from there.
            WidgetGroup rightPanel = (WidgetGroup) leftPanel.parent;
            recipientField = (TextBox) rightPanel.findChildById(21);
            titleField = (TextBox) rightPanel.findChildById(22);
            bodyField = (TextBox) rightPanel.findChildById(23);
            moneyField = (TextBox) rightPanel.findChildById(34);
            replyButton = (AnimatedSprite) rightPanel.findChildById(35);
            attachToggle = (TextLabel2) rightPanel.findChildById(32);
            payToggle = (TextLabel2) rightPanel.findChildById(33);
            noFeeToggle = (TextLabel2) rightPanel.findChildById(36);
            attachSlots = new TextButton[4];
            attachSlotStates = new TextButton[4];
            attachCounters = new AnimatedSprite[4];
            for (int i = 0; i < 4; i++) {
                attachSlots[i] = (TextButton) rightPanel.findChildById(i + 24);
                attachSlotStates[i] = (TextButton) rightPanel.findChildById(i + 37);
                attachCounters[i] = (AnimatedSprite) rightPanel.findChildById(i + 28);
            }
            screen.handleMessage(0, 0, -5, 0, null);
            GameScene2.connection.sendIntC(0);
            GameView.engine.activateWindow(screen, true);
            return 0;
        }
        if (!screen.visible) {
            Entity.setVisibleRecursive(screen, true);
            // Reopening locks the id 35 widget and then either sends a new request or rebuilds a
            // dirty list from cache.
            replyButton.locked = true;
            if (needsRefresh) {
                GameScene2.connection.sendIntC(-maxMailId());
                sendButton.visible = true;
            } else {
                sendButton.visible = false;
                if (listDirty) {
                    TabPanel current = screen;
                    rebuildList();
                }
            }
            GameView.engine.activateWindow(screen, true);
            return 0;
        }
        // A visible window sends the pending request, if one is needed, before it is hidden.
        if (needsRefresh) {
            GameScene2.connection.sendIntC(-maxMailId());
            sendButton.visible = true;
        }
        GameView.engine.hideScreen(screen);
        return 0;
    }

    @Override
    public final int getDefense(Entity source, short weapon) {
        return 0;
    }

    /**
     * The result code is read at byte 4. The send state is always reset first, so the form can be
     * used again whatever the outcome.
     */
    final void handleSendResult(byte[] data) {
        int result = GameConnection.readIntLittleEndian(data, 4);
        sendButton.visible = false;
        replyButton.locked = true;
        // Codes -6 to -1 each post their own chat message, 0 and unknown codes do nothing, and
        // only 1 resets the form and redraws the current tab.
        switch (result) {
            case -6:
                GameScene2.mapView.messageBox.sendChatMessage("邮件发送失败，数据库异常", 0);
                return;
            case -5:
                GameScene2.mapView.messageBox.sendChatMessage("目标玩家不存在，邮件发送失败", 0);
                return;
            case -4:
                GameScene2.mapView.messageBox.sendChatMessage("附件物品有异常，邮件发送失败", 0);
                return;
            case -3:
                GameScene2.mapView.messageBox.sendChatMessage("银锭不够，连邮资都无法支付了", 0);
                return;
            case -2:
                GameScene2.mapView.messageBox.sendChatMessage("附件个数超出最大数量,发送失败", 0);
                return;
            case -1:
                GameScene2.mapView.messageBox.sendChatMessage("金锭不足，邮件发送失败", 0);
                return;
            case 0:
            default:
                return;
            case 1:
                GameScene2.mapView.messageBox.sendChatMessage("邮件发送成功", 0);
                resetForm();
                screen.currentChild.requestRedrawAll();
                return;
        }
    }

    @Override
    public final int getSpeed(Entity source, short weapon) {
        return 0;
    }

    @Override
    protected final void pause() {
    }

    /**
     * Reads a batch of mail records and links them into the list.
     */
    public final void loadMailList(byte[] data) {
        short count = GameConnection.readShort(data, 4);
        // If the status bar hero shows frame 1, it is reset to frame 0 before the batch is parsed.
        if (GameScene2.mapView.statusBar.hero.frame == 1) {
            GameScene statusBar = GameScene2.mapView.statusBar;
            statusBar.hero.frameIndex = 0;
            statusBar.hero.frame = 0;
        }
        needsRefresh = false;
        sendButton.visible = false;
        // Delete and take stay locked, whatever the batch contains.
        deleteButton.locked = true;
        takeButton.locked = true;
        if (count != 0) {
            int minId = 0;
            TimerNode list = null;
            TimerNode tail = null;
            // Records start at byte 6, after the count at byte 4. Each holds id, y and duration as
            // 4-byte ints, then the align and style bytes, then the text and name strings.
            int pos = 6;
            short i = 0;
            while (i < count) {
                TimerNode newMail = new TimerNode();
                // Each mail is timestamped on arrival, which handleMessage later uses to measure
                // its expiry.
                newMail.timestamp = System.currentTimeMillis();
                newMail.x = GameConnection.readIntLittleEndian(data, pos);
                pos += 4;
                short pos2 = (short) pos;
                newMail.y = GameConnection.readIntLittleEndian(data, pos2);
                short pos3 = (short) (pos2 + 4);
                newMail.duration = GameConnection.readIntLittleEndian(data, pos3);
                short pos4 = (short) (pos3 + 4);
                short pos5 = (short) (pos4 + 1);
                newMail.align = data[pos4];
                short pos6 = (short) (pos5 + 1);
                newMail.style = data[pos5];
                newMail.text = GameConnection.readUnicodeZString(data, pos6);
                short pos7 = (short) (pos6 + (newMail.text.length() * 2 + 2));
                newMail.name = GameConnection.readUnicodeZString(data, pos7);
                pos = (short) (pos7 + (newMail.name.length() * 2 + 2));
                if (newMail.name.length() == 0) {
                    newMail.name = "[无标题]";
                }
                // minId keeps the first non-zero id in the batch, and that id decides where the
                // batch goes.
                if (minId == 0) {
                    minId = newMail.x;
                }
                if (list == null) {
                    list = newMail;
                } else {
                    tail.next = newMail;
                }
                mailCount++;
                i = (short) (i + 1);
                tail = newMail;
            }
            // newer mails go in front, older ones are appended
            if (maxMailId() < minId) {
                // For example, with held ids 5 to 7 and a batch starting at 9, 7 < 9, so the batch
                // is linked in front. Otherwise it goes after mailTail, or becomes the whole list
                // when the list was empty.
                tail.next = mailHead;
                mailHead = list;
                if (mailTail == null) {
                    mailTail = tail;
                }
            } else {
                if (mailTail != null) {
                    mailTail.next = list;
                } else {
                    mailHead = list;
                }
                mailTail = tail;
            }
            // The table is refreshed only when the batch had records; an empty batch still clears
            // needsRefresh and the button states.
            refreshList();
        }
    }

    @Override
    public final int getCritical(Entity source, short weapon) {
        return 0;
    }

    /**
     * Unlinks the first node whose id matches the one at byte 4, moves the tail back to the
     * previous node when needed, and then always refreshes the table, even if no node matched.
     */
    public final void removeMail(byte[] data) {
        int mailId = GameConnection.readIntLittleEndian(data, 4);
        if (mailHead != null) {
            TimerNode prev = null;
            TimerNode cur = mailHead;
            while (true) {
                if (cur == null) {
                    break;
                }
                if (cur.x != mailId) {
                    prev = cur;
                    cur = cur.next;
                } else {
                    if (prev == null) {
                        mailHead = cur.next;
                    } else {
                        prev.next = cur.next;
                    }
                    if (cur == mailTail) {
                        mailTail = prev;
                    }
                    mailCount--;
                    break;
                }
            }
        }
        refreshList();
    }

    @Override
    public final int getDodge(Entity source, short weapon) {
        return 0;
    }

    /**
     * Stores the new y for the matching mail and resets its timestamp, so expiry is counted from
     * now. The time cell is updated only when both the node and its row exist.
     */
    public final void updateMailExpiry(byte[] data) {
        int mailId = GameConnection.readIntLittleEndian(data, 4);
        int newY = GameConnection.readIntLittleEndian(data, 8);
        TimerNode c;
        for (c = mailHead; c != null; c = c.next) {
            if (c.x == mailId) {
                c.y = newY;
                c.timestamp = System.currentTimeMillis();
                break;
            }
        }
        TimerNode mail = c;
        NumberDisplay cell = findCell(mailId, 3);
        if (cell != null && mail != null) {
            cell.caption = formatRemaining(mail.y);
            cell.notifyMoved();
        }
    }
}
