/*
 * Drives the clan window: it asks the engine for a layout, binds the parsed widgets, and keeps
 * them in step with server packets about three member lists, the user's own clan (clanInfo) and a
 * grouping of several clans (subClanInfo). Each handle* method decodes one packet into the
 * TextEntry linked lists, clanInfo or subClanInfo, then calls a refresh method. While the screen
 * is hidden those refreshes only set bits in the dirty masks, and update() replays them the next
 * time the window opens. getPower and handleEvent turn taps and menu choices into confirmation
 * dialogs, PlayerActionMenu popups and outgoing packets. update() must run first: it captures
 * mainUser and the engine and leads to handleMessage(-31), which binds every widget the other
 * methods use.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ClanPanel extends Action implements MetricsSource {
    /**
     * Single shared panel, created lazily by getInstance().
     */
    public static ClanPanel instance;
    /**
     * Indexed by FrameData.flip in refreshClanMembers and handleMemberRank, so role values must
     * stay within 0..2.
     */
    public static final String[] roleNames = { "成员", "副族长", "族长" };
    /**
     * Indexed by FrameData.layer when filling subMemberList rows, so group rank values must stay
     * within 0..3.
     */
    public static final String[] rankNames = { "帮众", "长老", "副帮主", "帮主" };
    public static final String[] titleNames = { "", "大将军", "宰相", "国王" };
    GameScene2 network;
    MainUser mainUser;
    TabPanel screen;
    /**
     * Widget 104, shown while a tab's data is being requested and hidden by update() once that tab
     * counts as loaded.
     */
    TextButton dialogPanel;
    /**
     * Widget 30 of the clan tab; setPanelVisible hides it once handleClanDetail has run and
     * resetClanData shows it again.
     */
    TextButton clanNode;
    TextButton subClanNode;
    /**
     * Grids 40, 41 and 42 of the first tab; their ids are the event ids getPower receives for row
     * taps, and they hold list kinds 0, 1 and 2.
     */
    GridView memberList0;
    GridView memberList1;
    GridView memberList2;
    /**
     * Grid 43; its rows follow clanInfo.animations order, which handleMemberRank relies on to
     * patch row i for member i.
     */
    GridView rankList;
    /**
     * Grid 44; it mixes one header row per clan with that clan's member rows.
     */
    GridView subMemberList;
    /**
     * Three doubly linked lists, one per list kind. Walking from a head through prev reaches every
     * entry and ends at the tail, while next points back toward the head; online entries are
     * pushed on the head side and offline ones on the tail side.
     */
    TextEntry memberHead0;
    TextEntry memberTail0;
    TextEntry memberHead1;
    TextEntry memberTail1;
    TextEntry memberHead2;
    TextEntry memberTail2;
    TextBubble nameLabel;
    TextBubble memberCountLabel;
    TextBubble rankLabel;
    TextBubble capacityLabel;
    TextBubble levelLabel;
    TextBubble pointsLabel;
    TextBox clanIntroEditor;
    ScrollText clanDissolveButton;
    ScrollText clanPublishButton;
    TextBubble subNameLabel;
    TextBubble subCountLabel;
    TextBubble subRankLabel;
    TextBubble subCapacityLabel;
    TextBubble contributionLabel;
    TextBubble fundLabel;
    TextBubble prosperityLabel;
    TextBox introEditor;
    ScrollText dissolveButton;
    ScrollText publishButton;
    /**
     * Popup menus created on first use by handleEvent; slot i always holds the menu built with id
     * 50 + i, and handleEvent leaves at most one of them visible.
     */
    PlayerActionMenu[] handlers;
    /**
     * The user's own clan: width is its clan id (compared with member clan ids), element the
     * member count, rank the number after the slash in the capacity label, animations the members
     * in up to 32 slots, skillName the announcement, and flags 1 once handleClanDetail has run.
     */
    MonsterTemplate clanInfo;
    /**
     * Grouping of clans: levels holds one AnimationData per clan received (rank of them), type is
     * the clan count shown before the slash and compared with rank to tell when every clan list
     * has arrived, element the number after the slash, iconPath the announcement, flags 1 after
     * handleSubDetail.
     */
    MonsterData subClanInfo;
    /**
     * Per-tab flags; while one is false, opening or selecting that tab sends its request
     * (sendToggleA, B or C) instead of hiding dialogPanel.
     */
    boolean clanListLoaded0 = false;
    boolean clanListLoaded1 = false;
    boolean clanListLoaded2 = false;
    /**
     * Bits 0x1, 0x2 and 0x4 mark member lists 0, 1 and 2 that changed while the screen was hidden;
     * update() rebuilds them and clears the mask.
     */
    byte dirtyListMask = 0;
    /**
     * Bit 0x1 asks update() for refreshClanInfo and bit 0x2 for refreshClanMembers; the same bits
     * in dirtySubMask ask for refreshSubInfo and refreshSubMembers.
     */
    byte dirtyClanMask = 0;
    byte dirtySubMask = 0;
    
    /**
     * Starts both records empty so the refresh methods can run before any packet arrives; the
     * 32-slot animations array and 16-slot levels array fix how many clan members and grouped
     * clans can be stored.
     */
    public ClanPanel() {
        this.handlers = new PlayerActionMenu[11];
        (this.clanInfo = new MonsterTemplate()).name = "";
        this.clanInfo.iconName = " ";
        this.clanInfo.width = 0;
        this.clanInfo.height = 0;
        this.clanInfo.hp = 0;
        this.clanInfo.attack = 0;
        this.clanInfo.defense = 0;
        this.clanInfo.element = 0;
        this.clanInfo.rank = 0;
        this.clanInfo.speed = 0;
        this.clanInfo.skillName = "";
        this.clanInfo.flags = 0;
        this.clanInfo.animations = new FrameData[32];
        (this.subClanInfo = new MonsterData()).name = "";
        this.subClanInfo.description = " ";
        this.subClanInfo.cost = 0;
        this.subClanInfo.cooldown = 0;
        this.subClanInfo.power = 0;
        this.subClanInfo.range = 0;
        this.subClanInfo.duration = 0;
        this.subClanInfo.damage = 0;
        this.subClanInfo.maxHp = 0;
        this.subClanInfo.type = 0;
        this.subClanInfo.element = 0;
        this.subClanInfo.rank = 0;
        this.subClanInfo.icon = 0;
        this.subClanInfo.flags = 0;
        this.subClanInfo.iconPath = "";
        this.subClanInfo.levels = new AnimationData[16];
    }
    
    @Override
    protected final void pause() {
    }
    
    @Override
    public final byte evaluate(final int x, final int y, final byte key) {
        return 0;
    }
    
    @Override
    public final int count(final int value) {
        return 1;
    }
    
    @Override
    public final int getRange(final Panel panel, final short eventId) {
        return 0;
    }
    
    @Override
    public final int getLevel(final Entity actor) {
        return 1;
    }
    
    /**
     * Main dispatcher for buttons, grid taps and menu choices; it returns 0 when an action is
     * refused (no clan, no group, or a target in the leader's own clan) and 1 otherwise. Events
     * whose actor is the screen itself return 1 at once without being dispatched.
     */
    @Override
    public final int getPower(final Entity actor, final short eventId) {
        if (actor == this.screen) {
            return 1;
        }
        switch (eventId) {
            // Button 12 does nothing without a clan; a user with clanRole 2 gets the dissolve
            // confirmation with code 22, anyone else the leave confirmation with code 24.
            case 12: {
                if (this.mainUser.clanId == 0) {
                    return 0;
                }
                if (this.mainUser.clanRole == 2) {
                    MessageDialog.show((short)12, "", "解散", "你确定要解散家族吗？", this.mainUser.userId, (short)0, (short)22, (byte)1);
                    break;
                }
                MessageDialog.show((short)12, "", "退出家族", "你确定要退出家族吗？", this.mainUser.userId, (short)0, (short)24, (byte)1);
                break;
            }
            case 13: {
                if (this.mainUser.clanRole == 2) {
                    // Publishing is skipped with a warning when the editor text still equals the
                    // stored announcement in clanInfo.skillName.
                    if (this.clanInfo.skillName.equals(this.clanIntroEditor.name)) {
                        MessageDialog.showInSlot("警告", "公告内容没有修改，无需重新发布", (byte)0);
                        break;
                    }
                    // The buffer holds two bytes per character plus a two-byte terminator, so a
                    // 5-character announcement needs 12 bytes.
                    final byte[] announcement = new byte[this.clanIntroEditor.name.length() * 2 + 2];
                    GameConnection.writeUnicodeString(this.clanIntroEditor.name, announcement, 0);
                    // The success notice appears only when sendRoutedPacket reports true;
                    // clanInfo.skillName is not changed here, it changes through handleClanDetail
                    // or handleClanInfoUpdate case 5.
                    if (GameScene2.connection.sendRoutedPacket((short)0, (short)72, (byte)1, announcement)) {
                        MessageDialog.showInSlot("提示", "公告发布成功", (byte)0);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 23: {
                // Same flow for the group tab: only helperRole 3 may publish, the text is compared
                // against subClanInfo.iconPath and sent with opcode 73.
                if (this.mainUser.helperRole == 3) {
                    if (this.subClanInfo.iconPath.equals(this.introEditor.name)) {
                        MessageDialog.showInSlot("警告", "公告内容没有修改，无需重新发布", (byte)0);
                        break;
                    }
                    final byte[] subAnnouncement = new byte[this.introEditor.name.length() * 2 + 2];
                    GameConnection.writeUnicodeString(this.introEditor.name, subAnnouncement, 0);
                    if (GameScene2.connection.sendRoutedPacket((short)0, (short)73, (byte)1, subAnnouncement)) {
                        MessageDialog.showInSlot("提示", "公告发布成功", (byte)0);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 22: {
                // Button 22: with helperId 0 the user has no group; helperRole 3 gets the dissolve
                // confirmation (code 38), a clanRole 2 user the one for taking the whole clan out
                // (code 40), and anyone else only a notice.
                if (this.mainUser.helperId == 0) {
                    return 0;
                }
                if (this.mainUser.helperRole == 3) {
                    MessageDialog.show((short)12, "", "解散", "你确定要解散帮派吗？", this.mainUser.userId, (short)0, (short)38, (byte)1);
                    break;
                }
                if (this.mainUser.clanRole == 2) {
                    MessageDialog.show((short)12, "", "退出帮派", "你确定要带领家族退出帮派吗？", this.mainUser.userId, (short)0, (short)40, (byte)1);
                    break;
                }
                MessageDialog.showInSlot("提示", "只有族长有权带领家族退出帮派，个人退出家族也同时退出帮派", (byte)0);
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43: {
                // Taps on grids 40–43: the anchor row's first cell carries the TextEntry or
                // FrameData placed there by the refresh methods; an empty selection or an untagged
                // row opens nothing.
                final GridView gridView = (GridView)actor;
                if (gridView.activeCells[0] != null && gridView.cells[gridView.anchorRow][0].tag != null) {
                    this.handleEvent((Label2)gridView.cells[gridView.anchorRow][0].tag, eventId);
                    break;
                }
                break;
            }
            case 44: {
                final GridView subGridView = (GridView)actor;
                // Grid 44 mixes clan header rows tagged with AnimationData and member rows tagged
                // with FrameData; only member rows open a menu.
                if (subGridView.activeCells[0] != null) {
                    final Object tag = subGridView.cells[subGridView.anchorRow][0].tag;
                    if (tag != null && tag.getClass() == FrameData.class) {
                        this.handleEvent((Label2)subGridView.cells[subGridView.anchorRow][0].tag, eventId);
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 50: {
                // Close: hides and removes the window, then disposes any menu still showing; data
                // and dirty masks are kept, so reopening shows the same state.
                Entity.setVisibleRecursive(this.screen, false);
                this.network.removeWindow(this.screen);
                for (int i = 0; i < this.handlers.length; ++i) {
                    if (this.handlers[i] != null && this.handlers[i].scene.visible) {
                        this.handlers[i].dispose();
                    }
                }
                break;
            }
            case 100: {
                // Choices 100 and 101 come from the clan leader's menu in slot 4: it is closed and
                // a second-level menu for the same member opens, slot 7 for 100 and slot 9 for
                // 101.
                this.handlers[4].dispose();
                this.handleEvent(this.handlers[4].target, (short)100);
                break;
            }
            case 101: {
                this.handlers[4].dispose();
                this.handleEvent(this.handlers[4].target, (short)101);
                break;
            }
            case 102: {
                // Choices 102 and 103 come from the group leader's menu in slot 6 and open slot 8
                // or slot 10 for the same member.
                this.handlers[6].dispose();
                this.handleEvent(this.handlers[6].target, (short)102);
                break;
            }
            case 103: {
                // A FrameData's offsetX is the member's clan id; a member of the leader's own clan
                // is refused here and the method returns 0 without closing the menu.
                if (((FrameData)this.handlers[6].target).offsetX == this.mainUser.clanId) {
                    MessageDialog.showInSlot("提示", "目标玩家是帮主家族成员，请在家族面板中将其逐出家族即可！", (byte)0);
                    return 0;
                }
                this.handlers[6].dispose();
                this.handleEvent(this.handlers[6].target, (short)103);
                break;
            }
            case 104: {
                this.handlers[7].dispose();
                // Slot 7 choices send opcode 25 as a 4-byte member id followed by one byte: 2 for
                // 104, 1 for 105, 0 for 106.
                final byte[] packet = new byte[5];
                GameConnection.writeInt(this.handlers[7].target.size, packet, 0);
                packet[4] = 2;
                GameScene2.connection.sendRoutedPacket((short)0, (short)25, (byte)1, packet);
                break;
            }
            case 105: {
                this.handlers[7].dispose();
                final byte[] packet = new byte[5];
                GameConnection.writeInt(this.handlers[7].target.size, packet, 0);
                packet[4] = 1;
                GameScene2.connection.sendRoutedPacket((short)0, (short)25, (byte)1, packet);
                break;
            }
            case 106: {
                this.handlers[7].dispose();
                final byte[] packet = new byte[5];
                GameConnection.writeInt(this.handlers[7].target.size, packet, 0);
                packet[4] = 0;
                GameScene2.connection.sendRoutedPacket((short)0, (short)25, (byte)1, packet);
                break;
            }
            case 107: {
                this.handlers[8].dispose();
                // Slot 8 choices send opcode 41 in 9 bytes: member id, the member's clan id
                // widened from short to int, then a byte from 3 for 107 down to 0 for 110.
                final byte[] packet = new byte[9];
                GameConnection.writeInt(this.handlers[8].target.size, packet, 0);
                GameConnection.writeInt((int)((FrameData)this.handlers[8].target).offsetX, packet, 4);
                packet[8] = 3;
                GameScene2.connection.sendRoutedPacket((short)0, (short)41, (byte)1, packet);
                break;
            }
            case 108: {
                this.handlers[8].dispose();
                final byte[] packet = new byte[9];
                GameConnection.writeInt(this.handlers[8].target.size, packet, 0);
                GameConnection.writeInt((int)((FrameData)this.handlers[8].target).offsetX, packet, 4);
                packet[8] = 2;
                GameScene2.connection.sendRoutedPacket((short)0, (short)41, (byte)1, packet);
                break;
            }
            case 109: {
                this.handlers[8].dispose();
                final byte[] packet = new byte[9];
                GameConnection.writeInt(this.handlers[8].target.size, packet, 0);
                GameConnection.writeInt((int)((FrameData)this.handlers[8].target).offsetX, packet, 4);
                packet[8] = 1;
                GameScene2.connection.sendRoutedPacket((short)0, (short)41, (byte)1, packet);
                break;
            }
            case 110: {
                this.handlers[8].dispose();
                final byte[] packet = new byte[9];
                GameConnection.writeInt(this.handlers[8].target.size, packet, 0);
                GameConnection.writeInt((int)((FrameData)this.handlers[8].target).offsetX, packet, 4);
                packet[8] = 0;
                GameScene2.connection.sendRoutedPacket((short)0, (short)41, (byte)1, packet);
                break;
            }
            case 111: {
                this.handlers[10].dispose();
                // Slot 10 sends the target's clan id, not the member id.
                GameScene2.connection.sendShortInt((short)39, ((FrameData)this.handlers[10].target).offsetX);
                break;
            }
            case 112: {
                this.handlers[9].dispose();
                // Slot 9 sends the target member's id with opcode 23.
                GameScene2.connection.sendShortInt((short)23, this.handlers[9].target.size);
                break;
            }
        }
        return 1;
    }
    
    @Override
    public final int getHitDamage(final Entity actor, final short eventId, final int x, final int y) {
        return 0;
    }
    
    @Override
    public final void dispose() {
    }
    
    /**
     * Only message -31 is handled: it carries the cached layout requested by update(). The bitmap
     * hold is released, the bytes are parsed into the tab screen with this panel as listener, and
     * the widgets are looked up by id under tabs 0, 1 and 2; the other methods use these fields
     * without null checks, so they depend on this having run.
     */
    @Override
    protected final void handleMessage(final int x, final int y, final int message, final int extra, final Object payload) {
        switch (message) {
            case -31: {
                SpriteLoader.cache.releaseBitmap((CacheEntry)payload);
                final byte[] layoutData = (byte[])((CacheEntry)payload).value;
                this.screen = (TabPanel)GameView.engine.parseWindow(layoutData, this);
                this.screen.handleMessage(0, 0, -5, 0, null);
                this.dialogPanel = (TextButton)this.screen.findChildById(104);
                final TabPanel tabPanel = (TabPanel)this.screen.children[0].firstTopChild;
                this.memberList0 = (GridView)tabPanel.children[0].findChildById(40);
                this.memberList1 = (GridView)tabPanel.children[1].findChildById(41);
                this.memberList2 = (GridView)tabPanel.children[2].findChildById(42);
                final TabPanel clanTabPanel = (TabPanel)this.screen.children[1].firstTopChild;
                final Panel clanPanel = clanTabPanel.children[0];
                this.nameLabel = (TextBubble)clanPanel.findChildById(1);
                this.memberCountLabel = (TextBubble)clanPanel.findChildById(2);
                this.rankLabel = (TextBubble)clanPanel.findChildById(3);
                this.capacityLabel = (TextBubble)clanPanel.findChildById(4);
                this.levelLabel = (TextBubble)clanPanel.findChildById(5);
                this.pointsLabel = (TextBubble)clanPanel.findChildById(6);
                this.clanIntroEditor = (TextBox)clanPanel.findChildById(10);
                this.clanDissolveButton = (ScrollText)clanPanel.findChildById(12);
                this.clanPublishButton = (ScrollText)clanPanel.findChildById(13);
                this.clanNode = (TextButton)clanPanel.findChildById(30);
                this.rankList = (GridView)clanTabPanel.children[1].findChildById(43);
                final TabPanel subTabPanel = (TabPanel)this.screen.children[2].firstTopChild;
                final Panel subPanel = subTabPanel.children[0];
                this.subNameLabel = (TextBubble)subPanel.findChildById(1);
                this.subCountLabel = (TextBubble)subPanel.findChildById(2);
                this.subRankLabel = (TextBubble)subPanel.findChildById(3);
                this.subCapacityLabel = (TextBubble)subPanel.findChildById(4);
                this.contributionLabel = (TextBubble)subPanel.findChildById(5);
                this.fundLabel = (TextBubble)subPanel.findChildById(6);
                this.prosperityLabel = (TextBubble)subPanel.findChildById(7);
                this.introEditor = (TextBox)subPanel.findChildById(10);
                this.dissolveButton = (ScrollText)subPanel.findChildById(22);
                this.publishButton = (ScrollText)subPanel.findChildById(23);
                this.subClanNode = (TextButton)subPanel.findChildById(30);
                this.subMemberList = (GridView)subTabPanel.children[1].findChildById(44);
                // Initial button state by role: helperRole 3 gets the dissolve label, others get
                // an unlocked publish button with no text and an unlocked editor;
                // refreshAnnouncementButtons and refreshSubAnnouncement apply the fuller rule once
                // details arrive.
                if (this.mainUser.helperRole == 3) {
                    this.dissolveButton.visibleText = "解散帮派";
                }
                else {
                    this.publishButton.locked = false;
                    this.publishButton.visibleText = "";
                    this.introEditor.locked = false;
                }
                if (this.mainUser.clanRole == 2) {
                    this.clanDissolveButton.visibleText = "解散家族";
                }
                else {
                    this.clanPublishButton.locked = false;
                    this.clanPublishButton.visibleText = "";
                    this.clanIntroEditor.locked = false;
                }
                // The loading panel is shown and tab 0's request is sent here, because update()
                // skipped those steps while screen was still null.
                this.dialogPanel.visible = true;
                GameScene2.connection.sendToggleA(true);
                GameView.engine.activateWindow(this.screen, true);
                break;
            }
        }
    }
    
    @Override
    public final boolean draw(final Canvas canvas, final Paint paint, final int flags) {
        return false;
    }
    
    /**
     * Batch of member records for one list: data[4] is the count, data[5] the list kind, records
     * start at byte 6. Each record is a zero-terminated UTF-16 name, a second string read from a
     * fixed 6-byte slot, a 4-byte id, a 2-byte count, then kind and level bytes; with a
     * 3-character name at 6 the second string starts at 14, the id at 20, the count at 24, kind at
     * 26, level at 27 and the next record at 28.
     */
    public final void handleMemberRecord(final byte[] data) {
        final byte recordCount = data[4];
        short offset = 6;
        final byte listKind = data[5];
        for (int i = 0; i < recordCount; ++i) {
            final TextEntry textEntry = new TextEntry();
            textEntry.text = GameConnection.readUnicodeZString(data, offset);
            final short textPos = (short)(offset + (textEntry.text.length() * 2 + 2));
            textEntry.text2 = GameConnection.readUnicodeZString(data, textPos);
            final short idPos = (short)(textPos + 6);
            textEntry.size = GameConnection.readIntLittleEndian(data, idPos);
            final short countPos = (short)(idPos + 4);
            textEntry.count = GameConnection.readShortBigEndian(data, countPos);
            final short kindPos = (short)(countPos + 2);
            final short levelPos = (short)(kindPos + 1);
            textEntry.kind = data[kindPos];
            offset = (short)(levelPos + 1);
            textEntry.level = data[levelPos];
            // Each entry is linked by its own kind byte, while only the list named by data[5] is
            // redrawn afterwards.
            this.addToList(textEntry);
        }
        this.refreshMemberList(listKind);
    }
    
    /**
     * One member in a fixed layout: id at 4, count at 8, name from 10 and a second string from 28,
     * kind at 34, level at 35; the list chosen by kind is redrawn.
     */
    public final void handleMemberAdd(final byte[] data) {
        final TextEntry textEntry = new TextEntry();
        textEntry.size = GameConnection.readIntLittleEndian(data, 4);
        textEntry.count = GameConnection.readShort(data, 8);
        textEntry.text = GameConnection.readUnicodeZString(data, 10);
        textEntry.text2 = GameConnection.readUnicodeZString(data, 28);
        textEntry.kind = data[34];
        textEntry.level = data[35];
        this.addToList(textEntry);
        this.refreshMemberList(textEntry.kind);
    }
    
    /**
     * Unlinks the member from the list named by data[8], walking from the head through prev and
     * relinking its neighbours; an id that is not found leaves the list unchanged.
     */
    public final void handleMemberRemove(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final byte listKind = data[8];
        GridView gridView = null;
        switch (listKind) {
            case 0: {
                gridView = this.memberList0;
                for (TextEntry entry = this.memberHead0; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        // No prev means the entry was the tail, so its next neighbour becomes the
                        // tail; no next means it was the head, so its prev neighbour becomes the
                        // head.
                        if (entry.prev != null) {
                            entry.prev.next = entry.next;
                        }
                        else {
                            this.memberTail0 = entry.next;
                        }
                        if (entry.next != null) {
                            entry.next.prev = entry.prev;
                            break;
                        }
                        this.memberHead0 = entry.prev;
                        break;
                    }
                }
                break;
            }
            case 1: {
                gridView = this.memberList1;
                for (TextEntry entry = this.memberHead1; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        if (entry.prev != null) {
                            entry.prev.next = entry.next;
                        }
                        else {
                            this.memberTail1 = entry.next;
                        }
                        if (entry.next != null) {
                            entry.next.prev = entry.prev;
                            break;
                        }
                        this.memberHead1 = entry.prev;
                        break;
                    }
                }
                break;
            }
            case 2: {
                gridView = this.memberList2;
                for (TextEntry entry = this.memberHead2; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        if (entry.prev != null) {
                            entry.prev.next = entry.next;
                        }
                        else {
                            this.memberTail2 = entry.next;
                        }
                        if (entry.next != null) {
                            entry.next.prev = entry.prev;
                            break;
                        }
                        this.memberHead2 = entry.prev;
                        break;
                    }
                }
                break;
            }
        }
        // When visible, the grid row whose tag has the id is removed in place instead of
        // rebuilding the grid; when hidden, the list is marked dirty for update().
        if (this.screen.visible) {
            final short rowCount = gridView.rowCount;
            for (int row = 0; row < rowCount; ++row) {
                if (((TextEntry)gridView.cells[row][0].tag).size == memberId) {
                    gridView.removeRow(row);
                    return;
                }
            }
            return;
        }
        switch (listKind) {
            case 0: {
                this.dirtyListMask |= 0x1;
                break;
            }
            case 1: {
                this.dirtyListMask |= 0x2;
                break;
            }
            case 2: {
                this.dirtyListMask |= 0x4;
                break;
            }
        }
    }
    
    /**
     * Updates a member's count (non-zero is online) and moves the entry: it is unlinked and pushed
     * on the tail side when the count is 0, else on the head side, matching addToList; a lone
     * entry needs no move and an unknown id returns without redrawing.
     */
    public final void handleMemberPosition(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final short newCount = GameConnection.readShort(data, 8);
        final byte listKind = data[10];
        switch (listKind) {
            case 0: {
                TextEntry entry;
                for (entry = this.memberHead0; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        entry.count = newCount;
                        break;
                    }
                }
                if (entry == null) {
                    return;
                }
                if (entry == this.memberHead0 && entry == this.memberTail0) {
                    this.refreshMemberList(listKind);
                    return;
                }
                // For the head, its prev becomes the new head; otherwise the neighbour on the head
                // side (next) is made to skip over it. The tail side below is handled the same
                // way.
                if (entry == this.memberHead0) {
                    this.memberHead0 = entry.prev;
                }
                else {
                    entry.next.prev = entry.prev;
                }
                if (entry == this.memberTail0) {
                    this.memberTail0 = entry.next;
                }
                else {
                    entry.prev.next = entry.next;
                }
                // Links are cleared so the reinsertion does not keep stale neighbours.
                entry.next = null;
                entry.prev = null;
                if (entry.count == 0) {
                    entry.next = this.memberTail0;
                    this.memberTail0.prev = entry;
                    this.memberTail0 = entry;
                    break;
                }
                this.memberHead0.next = entry;
                entry.prev = this.memberHead0;
                this.memberHead0 = entry;
                break;
            }
            case 1: {
                TextEntry entry;
                for (entry = this.memberHead1; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        entry.count = newCount;
                        break;
                    }
                }
                if (entry == null) {
                    return;
                }
                if (entry == this.memberHead1 && entry == this.memberTail1) {
                    this.refreshMemberList(listKind);
                    return;
                }
                if (entry == this.memberHead1) {
                    this.memberHead1 = entry.prev;
                }
                else {
                    entry.next.prev = entry.prev;
                }
                if (entry == this.memberTail1) {
                    this.memberTail1 = entry.next;
                }
                else {
                    entry.prev.next = entry.next;
                }
                entry.next = null;
                entry.prev = null;
                if (entry.count == 0) {
                    entry.next = this.memberTail1;
                    this.memberTail1.prev = entry;
                    this.memberTail1 = entry;
                    break;
                }
                this.memberHead1.next = entry;
                entry.prev = this.memberHead1;
                this.memberHead1 = entry;
                break;
            }
            case 2: {
                TextEntry entry;
                for (entry = this.memberHead2; entry != null; entry = entry.prev) {
                    if (entry.size == memberId) {
                        entry.count = newCount;
                        break;
                    }
                }
                if (entry == null) {
                    return;
                }
                if (entry == this.memberHead2 && entry == this.memberTail2) {
                    this.refreshMemberList(listKind);
                    return;
                }
                if (entry == this.memberHead2) {
                    this.memberHead2 = entry.prev;
                }
                else {
                    entry.next.prev = entry.prev;
                }
                if (entry == this.memberTail2) {
                    this.memberTail2 = entry.next;
                }
                else {
                    entry.prev.next = entry.next;
                }
                entry.next = null;
                entry.prev = null;
                if (entry.count == 0) {
                    entry.next = this.memberTail2;
                    this.memberTail2.prev = entry;
                    this.memberTail2 = entry;
                    break;
                }
                this.memberHead2.next = entry;
                entry.prev = this.memberHead2;
                this.memberHead2 = entry;
                break;
            }
        }
        this.refreshMemberList(listKind);
    }
    
    /**
     * Partial clan update: data[4] picks which fields follow from byte 8; other selector values
     * change nothing but still redraw. Case 3 keeps only the low byte of each short.
     */
    public final void handleClanInfoUpdate(final byte[] data) {
        switch (data[4]) {
            case 0: {
                this.clanInfo.hp = GameConnection.readIntLittleEndian(data, 8);
                break;
            }
            case 1: {
                this.clanInfo.attack = GameConnection.readIntLittleEndian(data, 8);
                this.clanInfo.defense = GameConnection.readIntLittleEndian(data, 12);
                break;
            }
            case 3: {
                this.clanInfo.element = (byte)GameConnection.readShort(data, 8);
                this.clanInfo.rank = (byte)GameConnection.readShort(data, 10);
                break;
            }
            case 4: {
                this.clanInfo.height = GameConnection.readShort(data, 8);
                this.clanInfo.speed = GameConnection.readShort(data, 10);
                break;
            }
            case 5: {
                this.clanInfo.skillName = GameConnection.readUnicodeZString(data, 8);
                break;
            }
        }
        this.refreshClanInfo();
    }
    
    /**
     * Full clan record in fixed slots: name at 4 and a second string at 22, shorts at 40 and 42,
     * ints at 44, 48 and 52, bytes at 56 and 57, a short at 58 and the announcement at 60. flags =
     * 1 lets update() keep clanNode hidden on later openings.
     */
    public final void handleClanDetail(final byte[] data) {
        this.clanInfo.name = GameConnection.readUnicodeZString(data, 4).trim();
        this.clanInfo.iconName = GameConnection.readUnicodeZString(data, 22).trim();
        this.clanInfo.width = GameConnection.readShort(data, 40);
        this.clanInfo.height = GameConnection.readShort(data, 42);
        this.clanInfo.hp = GameConnection.readIntLittleEndian(data, 44);
        this.clanInfo.attack = GameConnection.readIntLittleEndian(data, 48);
        this.clanInfo.defense = GameConnection.readIntLittleEndian(data, 52);
        this.clanInfo.element = data[56];
        this.clanInfo.rank = data[57];
        this.clanInfo.speed = GameConnection.readShort(data, 58);
        this.clanInfo.skillName = GameConnection.readUnicodeZString(data, 60);
        this.clanInfo.skillName.length();
        this.clanInfo.flags = 1;
        // clanNode is hidden and the clan tab's buttons are recomputed for the user's clanRole
        // before the labels refresh.
        setPanelVisible(this.clanNode, false);
        this.refreshSubAnnouncement();
        this.refreshClanInfo();
    }
    
    /**
     * Member list of the user's clan: clan id at 4, member count at 7, records from 8. Each record
     * is id (4 bytes), duration (4), single bytes flip, layer, alpha and blend, then a
     * zero-terminated UTF-16 name; a 2-character name makes an 18-byte record, so the second
     * record starts at 26.
     */
    public final void handleClanMemberList(final byte[] data) {
        this.clanInfo.width = GameConnection.readShort(data, 4);
        this.clanInfo.race = data[6];
        final MonsterTemplate clanInfo = this.clanInfo;
        int offset = 8;
        clanInfo.element = data[7];
        // The count read into element bounds the loop and stays as the member count; animations
        // has 32 slots, and each member gets the clan id as offsetX for later lookups.
        for (int i = 0; i < this.clanInfo.element; ++i) {
            final FrameData frameData = new FrameData();
            frameData.offsetX = this.clanInfo.width;
            frameData.size = GameConnection.readIntLittleEndian(data, offset);
            offset += 4;
            final short durationPos = (short)offset;
            frameData.duration = GameConnection.readIntLittleEndian(data, durationPos);
            final short flipPos = (short)(durationPos + 4);
            final short layerPos = (short)(flipPos + 1);
            frameData.flip = data[flipPos];
            final short alphaPos = (short)(layerPos + 1);
            frameData.layer = data[layerPos];
            final short blendPos = (short)(alphaPos + 1);
            frameData.alpha = data[alphaPos];
            final short namePos = (short)(blendPos + 1);
            frameData.blend = data[blendPos];
            frameData.text = GameConnection.readUnicodeZString(data, namePos);
            offset = (short)(namePos + (frameData.text.length() * 2 + 2));
            this.clanInfo.animations[i] = frameData;
        }
        // Online members (blend 1) are moved ahead before the grid is rebuilt.
        sortMembers(this.clanInfo.animations);
        this.clanInfo.gender = 1;
        this.refreshClanMembers();
    }
    
    /**
     * Announces a join and adds the member to the user's clan and to the matching clan entry of
     * the group. Layout: id at 4, duration at 8, flip, layer, alpha and blend at 12–15, name at
     * 16, clan id at 34, helperId at 36.
     */
    public final void handleMemberJoin(final byte[] data) {
        final FrameData frameData = new FrameData();
        frameData.size = GameConnection.readIntLittleEndian(data, 4);
        frameData.duration = GameConnection.readIntLittleEndian(data, 8);
        frameData.flip = data[12];
        frameData.layer = data[13];
        frameData.alpha = data[14];
        frameData.blend = data[15];
        frameData.text = GameConnection.readUnicodeZString(data, 16).trim();
        frameData.offsetX = GameConnection.readShort(data, 34);
        final short helperId = GameConnection.readShort(data, 36);
        // When the joiner is this user, the clan and group ids come from the packet and both roles
        // reset to 0; this runs before the chat check, so the user's own join reports as a clan
        // join.
        if (frameData.size == this.mainUser.userId) {
            this.mainUser.helperId = helperId;
            this.mainUser.helperRole = 0;
            this.mainUser.clanId = frameData.offsetX;
            this.mainUser.clanRole = 0;
        }
        if (frameData.offsetX == this.mainUser.clanId) {
            this.mainUser.gameUi.sendChatMessage("\"" + frameData.text + "\"加入家族", 3);
        }
        else {
            this.mainUser.gameUi.sendChatMessage("\"" + frameData.text + "\"加入帮派", 3);
        }
        // Appended at index element, then re-sorted so online members stay first.
        if (frameData.offsetX == this.clanInfo.width) {
            this.clanInfo.animations[this.clanInfo.element] = frameData;
            this.clanInfo.element++;
            sortMembers(this.clanInfo.animations);
            this.refreshClanMembers();
        }
        // The member also goes into the group entry whose level equals their clan id, at index
        // type, which counts that clan's members.
        if (this.subClanInfo.rank > 0) {
            for (int i = 0; i < this.subClanInfo.rank; ++i) {
                if (this.subClanInfo.levels[i].level == frameData.offsetX) {
                    final AnimationData animationData = this.subClanInfo.levels[i];
                    animationData.frames[animationData.type] = frameData;
                    ++animationData.type;
                    sortMembers(animationData.frames);
                    this.refreshSubMembers();
                    break;
                }
            }
        }
        // The capacity label is refreshed even when neither list took the member.
        this.refreshClanCapacity();
    }
    
    /**
     * Handles a member leaving: id at 4, clan id at 8, name at 10. If it is this user leaving the
     * loaded clan, both records and all of mainUser's clan and group fields are cleared and
     * nothing else runs.
     */
    public final void handleMemberLeave(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final short clanId = GameConnection.readShort(data, 8);
        final String memberName = GameConnection.readUnicodeZString(data, 10);
        if (clanId == this.clanInfo.width && memberId == this.mainUser.userId) {
            this.resetClanData();
            this.resetSubData();
            this.mainUser.helperRole = 0;
            this.mainUser.clanRole = 0;
            this.mainUser.helperId = 0;
            this.mainUser.clanId = 0;
            this.mainUser.gameUi.sendChatMessage("你退出了家族", 3);
            return;
        }
        if (clanId == this.clanInfo.width) {
            this.mainUser.gameUi.sendChatMessage("\"" + memberName + "\"退出了家族", 3);
        }
        else {
            this.mainUser.gameUi.sendChatMessage("\"" + memberName + "\"退出了帮派", 3);
        }
        // Removal shifts every later slot left by one across the whole 32-slot array and nulls the
        // last, keeping members contiguous from index 0; removing index 1 of [A, B, C] gives [A,
        // C, null].
        if (clanId == this.clanInfo.width) {
            for (int index = 0; index < this.clanInfo.element; ++index) {
                if (this.clanInfo.animations[index].size == memberId) {
                    --this.clanInfo.element;
                    for (int i = index; i < this.clanInfo.animations.length - 1; ++i) {
                        this.clanInfo.animations[i] = this.clanInfo.animations[i + 1];
                    }
                    this.clanInfo.animations[this.clanInfo.animations.length - 1] = null;
                    this.refreshClanCapacity();
                    this.refreshClanMembers();
                    break;
                }
            }
        }
        // The member is also dropped from the matching group entry; the method returns after the
        // first clan whose level matches.
        for (int j = 0; j < this.subClanInfo.rank; ++j) {
            if (this.subClanInfo.levels[j].level == clanId) {
                final AnimationData animationData = this.subClanInfo.levels[j];
                for (int k = 0; k < animationData.frames.length; ++k) {
                    if (animationData.frames[k].size == memberId) {
                        --animationData.type;
                        for (int l = k; l < animationData.frames.length - 1; ++l) {
                            animationData.frames[l] = animationData.frames[l + 1];
                        }
                        animationData.frames[animationData.frames.length - 1] = null;
                        break;
                    }
                }
                this.refreshSubMembers();
                return;
            }
        }
    }
    
    /**
     * A clan left the group: clan id at 6, clan name at 8 for the chat line. For another clan, its
     * entry is shifted out of levels and both type and rank drop by one, keeping the pair
     * handleSubMemberList compares in step; for the user's own clan all group data is reset.
     */
    public final void handleMemberKicked(final byte[] data) {
        GameConnection.readShort(data, 4);
        final short clanId = GameConnection.readShort(data, 6);
        this.mainUser.gameUi.sendChatMessage("\"" + GameConnection.readUnicodeZString(data, 8) + "\"家族离开了我帮", 3);
        if (clanId != this.mainUser.clanId) {
            for (int i = 0; i < this.subClanInfo.rank; ++i) {
                if (this.subClanInfo.levels[i].level == clanId) {
                    --this.subClanInfo.type;
                    --this.subClanInfo.rank;
                    for (int j = i; j < this.subClanInfo.levels.length - 1; ++j) {
                        this.subClanInfo.levels[j] = this.subClanInfo.levels[j + 1];
                    }
                    this.subClanInfo.levels[this.subClanInfo.levels.length - 1] = null;
                    this.refreshSubMembers();
                    this.refreshSubCapacity();
                    return;
                }
            }
            return;
        }
        this.resetSubData();
    }
    
    /**
     * Sets the blend byte at 10, which the menus read as the online flag, then re-sorts and
     * redraws: the clan list when the clan id matches, and the group entry for that clan.
     */
    public final void handleMemberPermission(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final short clanId = GameConnection.readShort(data, 8);
        final byte blend = data[10];
        if (clanId == this.clanInfo.width) {
            for (int i = 0; i < this.clanInfo.element; ++i) {
                if (this.clanInfo.animations[i].size == memberId) {
                    this.clanInfo.animations[i].blend = blend;
                    sortMembers(this.clanInfo.animations);
                    this.refreshClanMembers();
                    break;
                }
            }
        }
        for (int j = 0; j < this.subClanInfo.rank; ++j) {
            if (this.subClanInfo.levels[j].level == clanId) {
                final AnimationData animationData = this.subClanInfo.levels[j];
                for (int k = 0; k < animationData.frames.length; ++k) {
                    if (animationData.frames[k].size == memberId) {
                        animationData.frames[k].blend = blend;
                        sortMembers(animationData.frames);
                        this.refreshSubMembers();
                        break;
                    }
                }
                return;
            }
        }
    }
    
    /**
     * Adds amount to a clan member's duration, shown in column 3 of rankList; nothing is redrawn
     * here, so the grid shows the new total on the next refreshClanMembers.
     */
    public final void handleContributionUpdate(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final int amount = GameConnection.readIntLittleEndian(data, 8);
        GameConnection.readShort(data, 12);
        for (int i = 0; i < this.clanInfo.element; ++i) {
            if (this.clanInfo.animations[i].size == memberId) {
                this.clanInfo.animations[i].duration += amount;
                break;
            }
        }
    }
    
    /**
     * Sets a member's role (flip) and patches rankList row i directly, which works because
     * refreshClanMembers fills rows in animations order; role indexes roleNames, so it must be
     * 0..2.
     */
    public final void handleMemberRank(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final short role = GameConnection.readShort(data, 8);
        GameConnection.readShort(data, 10);
        int i = 0;
        while (i < this.clanInfo.element) {
            if (this.clanInfo.animations[i].size == memberId) {
                this.clanInfo.animations[i].flip = (byte)role;
                this.rankList.cells[i][2].caption = ClanPanel.roleNames[role];
                if (this.rankList.visible) {
                    this.rankList.relayout();
                }
                break;
            }
            else {
                ++i;
            }
        }
    }
    
    /**
     * Adds amount to every matching member of the clan with this id; null slots past the member
     * count are skipped, and like handleContributionUpdate nothing is redrawn.
     */
    public final void handleSubContribution(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final int amount = GameConnection.readIntLittleEndian(data, 8);
        final short clanId = GameConnection.readShort(data, 12);
        GameConnection.readShort(data, 14);
        for (int i = 0; i < this.subClanInfo.rank; ++i) {
            if (this.subClanInfo.levels[i].level == clanId) {
                final AnimationData animationData = this.subClanInfo.levels[i];
                for (int j = 0; j < animationData.frames.length; ++j) {
                    if (animationData.frames[j] != null && animationData.frames[j].size == memberId) {
                        animationData.frames[j].duration += amount;
                    }
                }
            }
        }
    }
    
    /**
     * Stores the group rank in layer, an index into rankNames (0..3), rebuilds subMemberList and
     * relayouts it when visible.
     */
    public final void handleSubRank(final byte[] data) {
        final int memberId = GameConnection.readIntLittleEndian(data, 4);
        final short rank = GameConnection.readShort(data, 8);
        final short clanId = GameConnection.readShort(data, 10);
        for (int i = 0; i < this.subClanInfo.rank; ++i) {
            if (this.subClanInfo.levels[i].level == clanId) {
                final AnimationData animationData = this.subClanInfo.levels[i];
                for (int j = 0; j < animationData.frames.length; ++j) {
                    if (animationData.frames[j].size == memberId) {
                        animationData.frames[j].layer = (byte)rank;
                        this.refreshSubMembers();
                        if (this.subMemberList.visible) {
                            this.subMemberList.relayout();
                        }
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Full group record: name at 4, second string at 22, shorts at 40 and 42, ints at 44 through
     * 60, bytes at 64 (type) and 65 (element), a short at 66 and the announcement at 68. flags = 1
     * keeps subClanNode hidden on later openings.
     */
    public final void handleSubDetail(final byte[] data) {
        this.subClanInfo.name = GameConnection.readUnicodeZString(data, 4).trim();
        this.subClanInfo.description = GameConnection.readUnicodeZString(data, 22).trim();
        this.subClanInfo.cost = GameConnection.readShort(data, 40);
        this.subClanInfo.cooldown = GameConnection.readShort(data, 42);
        this.subClanInfo.power = GameConnection.readIntLittleEndian(data, 44);
        this.subClanInfo.range = GameConnection.readIntLittleEndian(data, 48);
        this.subClanInfo.duration = GameConnection.readIntLittleEndian(data, 52);
        this.subClanInfo.damage = GameConnection.readIntLittleEndian(data, 56);
        this.subClanInfo.maxHp = GameConnection.readIntLittleEndian(data, 60);
        this.subClanInfo.type = data[64];
        this.subClanInfo.element = data[65];
        this.subClanInfo.icon = GameConnection.readShort(data, 66);
        this.subClanInfo.iconPath = GameConnection.readUnicodeZString(data, 68);
        this.clanInfo.skillName.length();
        this.subClanInfo.flags = 1;
        this.refreshAnnouncementButtons();
        setPanelVisible(this.subClanNode, false);
        this.refreshSubInfo();
    }
    
    /**
     * Partial group update keyed by data[4], same pattern as handleClanInfoUpdate; case 3 keeps
     * the low byte of each short.
     */
    public final void handleSubInfoUpdate(final byte[] data) {
        switch (data[4]) {
            case 0: {
                this.subClanInfo.power = GameConnection.readIntLittleEndian(data, 8);
                break;
            }
            case 1: {
                this.subClanInfo.range = GameConnection.readIntLittleEndian(data, 8);
                this.subClanInfo.duration = GameConnection.readIntLittleEndian(data, 12);
                break;
            }
            case 2: {
                this.subClanInfo.damage = GameConnection.readIntLittleEndian(data, 8);
                this.subClanInfo.maxHp = GameConnection.readIntLittleEndian(data, 12);
                break;
            }
            case 3: {
                this.subClanInfo.type = (byte)GameConnection.readShort(data, 8);
                this.subClanInfo.element = (byte)GameConnection.readShort(data, 10);
                break;
            }
            case 4: {
                this.subClanInfo.cooldown = GameConnection.readShort(data, 8);
                this.subClanInfo.icon = GameConnection.readShort(data, 10);
                break;
            }
            case 5: {
                this.subClanInfo.iconPath = GameConnection.readUnicodeZString(data, 8);
                break;
            }
        }
        this.refreshSubInfo();
    }
    
    /**
     * One clan of the group: name at 4, clan id at 22, member count at 24, a join flag at 25 and
     * member records from 28 in the same format as handleClanMemberList. A positive flag means a
     * newly joined clan, so type grows and the capacity label updates; the entry is appended at
     * levels[rank].
     */
    public final void handleSubMemberList(final byte[] data) {
        final AnimationData animationData = new AnimationData();
        animationData.frames = new FrameData[32];
        animationData.name = GameConnection.readUnicodeZString(data, 4);
        animationData.level = GameConnection.readShort(data, 22);
        animationData.type = data[24];
        final byte joinFlag = data[25];
        int offset = 28;
        if (joinFlag > 0) {
            ++this.subClanInfo.type;
            this.refreshSubCapacity();
        }
        this.subClanInfo.levels[this.subClanInfo.rank++] = animationData;
        for (int i = 0; i < animationData.type; ++i) {
            final FrameData frameData = new FrameData();
            frameData.offsetX = animationData.level;
            frameData.size = GameConnection.readIntLittleEndian(data, offset);
            offset += 4;
            final short durationPos = (short)offset;
            frameData.duration = GameConnection.readIntLittleEndian(data, durationPos);
            final short flipPos = (short)(durationPos + 4);
            final short layerPos = (short)(flipPos + 1);
            frameData.flip = data[flipPos];
            final short alphaPos = (short)(layerPos + 1);
            frameData.layer = data[layerPos];
            final short blendPos = (short)(alphaPos + 1);
            frameData.alpha = data[alphaPos];
            final short namePos = (short)(blendPos + 1);
            frameData.blend = data[blendPos];
            frameData.text = GameConnection.readUnicodeZString(data, namePos);
            offset = (short)(namePos + (frameData.text.length() * 2 + 2));
            animationData.frames[i] = frameData;
        }
        sortMembers(animationData.frames);
        this.subClanInfo.tier = 1;
        // The grid is rebuilt only once as many clans have arrived as type says; with type 3, the
        // first two packets only store their clans.
        if (this.subClanInfo.type == this.subClanInfo.rank) {
            this.refreshSubMembers();
        }
    }
    
    /**
     * Opens or refreshes the window. On the first call it records mainUser and the engine and
     * calls GameView.spawnEffect with message -31, answered by handleMessage(-31); if the screen
     * is visible it moves to the top layer. Otherwise it is shown, the selected tab requests data
     * or hides dialogPanel, placeholders are reapplied, pending dirty refreshes run and the window
     * is activated; it always returns 1.
     */
    @Override
    protected final byte update() {
        if (this.screen == null) {
            this.mainUser = GameScene2.mapView;
            this.network = GameView.engine;
            GameView.spawnEffect(110, (byte)2, (byte)(-31), this, (short)0);
        }
        else if (this.screen.visible) {
            this.network.moveToLayer(this.screen);
        }
        else {
            Entity.setVisibleRecursive(this.screen, true);
            switch (this.screen.selectedIndex) {
                case 0: {
                    if (!this.clanListLoaded0) {
                        GameScene2.connection.sendToggleA(true);
                        break;
                    }
                    this.dialogPanel.visible = false;
                    this.dialogPanel.updateCache(false);
                    break;
                }
                case 1: {
                    if (!this.clanListLoaded1) {
                        GameScene2.connection.sendToggleB(true);
                        break;
                    }
                    this.dialogPanel.visible = false;
                    this.dialogPanel.updateCache(false);
                    break;
                }
                case 2: {
                    if (!this.clanListLoaded2) {
                        GameScene2.connection.sendToggleC(true);
                        break;
                    }
                    this.dialogPanel.visible = false;
                    this.dialogPanel.updateCache(false);
                    break;
                }
            }
            // flags 1 means details have arrived, so the placeholder stays hidden.
            if (this.clanInfo.flags == 1) {
                setPanelVisible(this.clanNode, false);
            }
            if (this.subClanInfo.flags == 1) {
                setPanelVisible(this.subClanNode, false);
            }
            // Dirty bits are replayed now that the screen is visible, so the refresh calls redraw
            // instead of marking again.
            if ((this.dirtyListMask & 0x1) > 0) {
                this.refreshMemberList((byte)0);
            }
            if ((this.dirtyListMask & 0x2) > 0) {
                this.refreshMemberList((byte)1);
            }
            if ((this.dirtyListMask & 0x4) > 0) {
                this.refreshMemberList((byte)2);
            }
            this.dirtyListMask = 0;
            if ((this.dirtyClanMask & 0x1) > 0) {
                this.refreshClanInfo();
            }
            if ((this.dirtyClanMask & 0x2) > 0) {
                this.refreshClanMembers();
            }
            this.dirtyClanMask = 0;
            if ((this.dirtySubMask & 0x1) > 0) {
                this.refreshSubInfo();
            }
            if ((this.dirtySubMask & 0x2) > 0) {
                this.refreshSubMembers();
            }
            this.dirtySubMask = 0;
            this.network.activateWindow(this.screen, true);
        }
        return 1;
    }
    
    @Override
    public final int getDefense(final Entity actor, final short eventId) {
        return 0;
    }
    
    @Override
    public final int getSpeed(final Entity actor, final short eventId) {
        return 0;
    }
    
    @Override
    public final int getCritical(final Entity actor, final short eventId) {
        return 0;
    }
    
    /**
     * Event 110: for the selected tab whose data is not loaded, shows dialogPanel and sends that
     * tab's request; loaded tabs and other events do nothing, and the result is always 0.
     */
    @Override
    public final int getDodge(final Entity actor, final short eventId) {
        switch (eventId) {
            case 110: {
                switch (this.screen.selectedIndex) {
                    case 0: {
                        if (!this.clanListLoaded0) {
                            this.dialogPanel.visible = true;
                            this.dialogPanel.updateCache(true);
                            GameScene2.connection.sendToggleA(true);
                        }
                        break;
                    }
                    case 1: {
                        if (!this.clanListLoaded1) {
                            this.dialogPanel.visible = true;
                            this.dialogPanel.updateCache(true);
                            GameScene2.connection.sendToggleB(true);
                        }
                        break;
                    }
                    case 2: {
                        if (!this.clanListLoaded2) {
                            this.dialogPanel.visible = true;
                            this.dialogPanel.updateCache(true);
                            GameScene2.connection.sendToggleC(true);
                        }
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }
    
    /**
     * Toggles a widget and splices it in or out of a parent/child chain. Hiding links its child
     * straight to its parent, so P→T→C becomes P→C; showing puts T back between C and C's current
     * parent. Nothing happens when the visibility already matches.
     */
    static void setPanelVisible(final TextButton textButton, final boolean visible) {
        if (textButton.visible != visible) {
            Entity.setVisibleRecursive(textButton, visible);
            if (visible) {
                final Entity actor = (Entity)textButton.child.parent;
                if (actor != textButton) {
                    textButton.child.parent = textButton;
                    if (actor != null) {
                        actor.child = textButton;
                    }
                }
            }
            else {
                textButton.child.parent = textButton.parent;
                if (textButton.parent != null) {
                    textButton.parent.child = textButton.child;
                }
            }
        }
    }
    
    /**
     * Opens the popup menu for a tapped row or menu choice after disposing any visible menu. Each
     * slot is created once with id 50 + slot, takes its online flag from the row (TextEntry.count
     * or FrameData.blend) and opens on that row; for grids 43 and 44 and choices 100–103 nothing
     * opens when the row is the user.
     */
    private void handleEvent(final Label2 label2, final short eventId) {
        for (int i = 0; i < this.handlers.length; ++i) {
            if (this.handlers[i] != null && this.handlers[i].scene.visible) {
                this.handlers[i].dispose();
            }
        }
        switch (eventId) {
            case 40: {
                if (this.handlers[0] == null) {
                    this.handlers[0] = new PlayerActionMenu((short)50, this);
                }
                this.handlers[0].online = (((TextEntry)label2).count != 0);
                this.handlers[0].open(label2, null);
                break;
            }
            case 41: {
                if (this.handlers[2] == null) {
                    this.handlers[2] = new PlayerActionMenu((short)52, this);
                }
                this.handlers[2].online = (((TextEntry)label2).count != 0);
                this.handlers[2].open(label2, null);
                break;
            }
            case 42: {
                if (this.handlers[1] == null) {
                    this.handlers[1] = new PlayerActionMenu((short)51, this);
                }
                this.handlers[1].online = (((TextEntry)label2).count != 0);
                this.handlers[1].open(label2, null);
                break;
            }
            case 43: {
                // In the clan grid a clanRole 2 user gets the menu in slot 4, whose choices 100
                // and 101 getPower handles; others get slot 3.
                if (this.mainUser.userId != label2.size) {
                    if (this.mainUser.clanRole == 2) {
                        if (this.handlers[4] == null) {
                            this.handlers[4] = new PlayerActionMenu((short)54, this);
                        }
                        this.handlers[4].online = (((FrameData)label2).blend != 0);
                        this.handlers[4].open(label2, null);
                    }
                    else {
                        if (this.handlers[3] == null) {
                            this.handlers[3] = new PlayerActionMenu((short)53, this);
                        }
                        this.handlers[3].online = (((FrameData)label2).blend != 0);
                        this.handlers[3].open(label2, null);
                    }
                }
                break;
            }
            case 44: {
                // In the group grid a helperRole 3 user gets slot 6, whose choices 102 and 103
                // getPower handles; others get slot 5.
                if (this.mainUser.userId != label2.size) {
                    if (this.mainUser.helperRole == 3) {
                        if (this.handlers[6] == null) {
                            this.handlers[6] = new PlayerActionMenu((short)56, this);
                        }
                        this.handlers[6].online = (((FrameData)label2).blend != 0);
                        this.handlers[6].open(label2, null);
                    }
                    else {
                        if (this.handlers[5] == null) {
                            this.handlers[5] = new PlayerActionMenu((short)55, this);
                        }
                        this.handlers[5].online = (((FrameData)label2).blend != 0);
                        this.handlers[5].open(label2, null);
                    }
                }
                break;
            }
            case 100: {
                if (this.mainUser.userId != label2.size) {
                    if (this.handlers[7] == null) {
                        this.handlers[7] = new PlayerActionMenu((short)57, this);
                    }
                    this.handlers[7].online = (((FrameData)label2).blend != 0);
                    this.handlers[7].open(label2, null);
                }
                break;
            }
            case 101: {
                if (this.mainUser.userId != label2.size) {
                    if (this.handlers[9] == null) {
                        this.handlers[9] = new PlayerActionMenu((short)59, this);
                    }
                    this.handlers[9].online = (((FrameData)label2).blend != 0);
                    this.handlers[9].open(label2, null);
                }
                break;
            }
            case 102: {
                if (this.mainUser.userId != label2.size) {
                    if (this.handlers[8] == null) {
                        this.handlers[8] = new PlayerActionMenu((short)58, this);
                    }
                    this.handlers[8].online = (((FrameData)label2).blend != 0);
                    this.handlers[8].open(label2, null);
                }
                break;
            }
            case 103: {
                if (this.mainUser.userId != label2.size) {
                    if (this.handlers[10] == null) {
                        this.handlers[10] = new PlayerActionMenu((short)60, this);
                    }
                    this.handlers[10].online = (((FrameData)label2).blend != 0);
                    this.handlers[10].open(label2, null);
                }
                break;
            }
        }
    }
    
    /**
     * Closes the window and drops all loaded data so the next openings request everything again;
     * does nothing before the layout exists. The reset methods' refresh calls run with the screen
     * hidden, so they only set dirty bits.
     */
    protected final void resetState() {
        if (this.screen != null) {
            Entity.setVisibleRecursive(this.screen, false);
            this.network.removeWindow(this.screen);
            this.clanListLoaded0 = false;
            this.clanListLoaded1 = false;
            this.clanListLoaded2 = false;
            this.memberHead0 = null;
            this.memberTail0 = null;
            this.memberHead1 = null;
            this.memberTail1 = null;
            this.memberHead2 = null;
            this.memberTail2 = null;
            this.resetSubData();
            this.resetClanData();
        }
    }
    
    // Online members go to the head of the list, offline ones to the tail.
    private void addToList(final TextEntry entry) {
        // Example: adding A online, B offline, then C online gives the head-to-tail order C, A, B
        // through prev. An empty list takes the entry as both head and tail, and an unknown kind
        // is dropped.
        switch (entry.kind) {
            case 0: {
                if (this.memberHead0 == null) {
                    this.memberHead0 = entry;
                    this.memberTail0 = entry;
                    break;
                }
                if (entry.count == 0) {
                    entry.next = this.memberTail0;
                    this.memberTail0.prev = entry;
                    this.memberTail0 = entry;
                    break;
                }
                this.memberHead0.next = entry;
                entry.prev = this.memberHead0;
                this.memberHead0 = entry;
                break;
            }
            case 1: {
                if (this.memberHead1 == null) {
                    this.memberHead1 = entry;
                    this.memberTail1 = entry;
                    break;
                }
                if (entry.count == 0) {
                    entry.next = this.memberTail1;
                    this.memberTail1.prev = entry;
                    this.memberTail1 = entry;
                    break;
                }
                this.memberHead1.next = entry;
                entry.prev = this.memberHead1;
                this.memberHead1 = entry;
                break;
            }
            case 2: {
                if (this.memberHead2 == null) {
                    this.memberHead2 = entry;
                    this.memberTail2 = entry;
                    break;
                }
                if (entry.count == 0) {
                    entry.next = this.memberTail2;
                    this.memberTail2.prev = entry;
                    this.memberTail2 = entry;
                    break;
                }
                this.memberHead2.next = entry;
                entry.prev = this.memberHead2;
                this.memberHead2 = entry;
                break;
            }
        }
    }
    
    /**
     * Rebuilds one first-tab grid from its linked list, or only marks it dirty while hidden. Rows
     * are counted by walking prev from the head and filled in that order: the tag is the entry,
     * the icon frame is its level and the frame counter is 1 when offline (count <= 0); message -3
     * goes to the grid afterwards.
     */
    private void refreshMemberList(final byte listKind) {
        if (!this.screen.visible) {
            switch (listKind) {
                case 0: {
                    this.dirtyListMask |= 0x1;
                    break;
                }
                case 1: {
                    this.dirtyListMask |= 0x2;
                    break;
                }
                case 2: {
                    this.dirtyListMask |= 0x4;
                    break;
                }
            }
            return;
        }
        GridView list = null;
        TextEntry textEntry = null;
        TextEntry next = null;
        switch (listKind) {
            case 0: {
                list = this.memberList0;
                next = (textEntry = this.memberHead0);
                break;
            }
            case 1: {
                list = this.memberList1;
                next = (textEntry = this.memberHead1);
                break;
            }
            case 2: {
                list = this.memberList2;
                next = (textEntry = this.memberHead2);
                break;
            }
        }
        int rowCount = 0;
        while (next != null) {
            next = next.prev;
            ++rowCount;
        }
        list.clear();
        list.addRows(rowCount);
        for (int i = 0; i < rowCount; ++i) {
            // An entry of another kind leaves its row blank but still advances the row index.
            if (textEntry.kind == listKind) {
                list.cells[i][0].tag = textEntry;
                list.cells[i][0].frames = new SpriteLayer[] { GameView.bossImages };
                list.cells[i][0].loadedFrames = new CacheEntry[1];
                list.cells[i][0].frameIndices = new byte[] { textEntry.level };
                list.cells[i][0].frameCounters = new byte[] { (byte)((textEntry.count <= 0) ? 1 : 0) };
                list.cells[i][1].caption = textEntry.text;
                list.cells[i][2].caption = textEntry.text2;
            }
            textEntry = textEntry.prev;
        }
        list.handleMessage(0, 0, -3, 0, null);
    }
    
    // Moves members whose blend flag is 1 ahead of the others, keeping their order.
    private static void sortMembers(final FrameData[] members) {
        // Example with blend values A0, B1, C0, D1: B swaps past A, then D swaps past C and A,
        // giving B, D, A, C. The scan stops at the first null slot.
        for (int i = 1; i < members.length && members[i] != null; ++i) {
            if (members[i].blend == 1) {
                for (int j = i; j > 0 && members[j - 1].blend != 1; --j) {
                    final FrameData frameData = members[j];
                    members[j] = members[j - 1];
                    members[j - 1] = frameData;
                }
            }
        }
    }
    
    /**
     * Creates the single instance on first call; callers read ClanPanel.instance afterwards.
     */
    public static void getInstance() {
        if (ClanPanel.instance == null) {
            ClanPanel.instance = new ClanPanel();
        }
    }
    
    /**
     * Writes element, a slash and rank, so 12 and 20 give "12/20"; while hidden it sets clan dirty
     * bit 0x1, and the later refreshClanInfo rewrites this label too.
     */
    private void refreshClanCapacity() {
        if (!this.screen.visible) {
            this.dirtyClanMask |= 0x1;
            return;
        }
        this.capacityLabel.lines[0] = String.valueOf(String.valueOf(this.clanInfo.element)) + "/" + this.clanInfo.rank;
        if (this.capacityLabel.visible) {
            this.screen.children[1].requestRedrawAll();
        }
    }
    
    private void refreshSubCapacity() {
        if (!this.screen.visible) {
            this.dirtySubMask |= 0x1;
            return;
        }
        this.subCapacityLabel.lines[0] = String.valueOf(String.valueOf(this.subClanInfo.type)) + "/" + this.subClanInfo.element;
        if (this.subCapacityLabel.visible) {
            this.screen.children[2].requestRedrawAll();
        }
    }
    
    /**
     * Copies clanInfo into the clan tab's labels and editor, or marks clan dirty bit 0x1 while
     * hidden. A negative speed shows a fixed unranked text instead of a number, and tab 1 is
     * redrawn only when selected.
     */
    private void refreshClanInfo() {
        if (!this.screen.visible) {
            this.dirtyClanMask |= 0x1;
            return;
        }
        this.nameLabel.lines[0] = this.clanInfo.name;
        this.memberCountLabel.lines[0] = String.valueOf(this.clanInfo.height);
        if (this.clanInfo.speed < 0) {
            this.rankLabel.lines[0] = "未排名";
        }
        else {
            this.rankLabel.lines[0] = String.valueOf(this.clanInfo.speed);
        }
        this.capacityLabel.lines[0] = String.valueOf(String.valueOf(this.clanInfo.element)) + "/" + this.clanInfo.rank;
        this.levelLabel.lines[0] = String.valueOf(this.clanInfo.hp);
        this.pointsLabel.lines[0] = String.valueOf(String.valueOf(this.clanInfo.attack)) + "/" + this.clanInfo.defense;
        this.clanIntroEditor.setText(this.clanInfo.skillName, false);
        if (this.screen.selectedIndex == 1) {
            this.screen.children[1].requestRedrawAll();
        }
    }
    
    /**
     * Copies subClanInfo into the group tab the same way; a negative icon value shows the unranked
     * text, and tab 2 is redrawn only when selected.
     */
    private void refreshSubInfo() {
        if (!this.screen.visible) {
            this.dirtySubMask |= 0x1;
            return;
        }
        this.subNameLabel.lines[0] = this.subClanInfo.name;
        this.subCountLabel.lines[0] = String.valueOf(this.subClanInfo.cooldown);
        if (this.subClanInfo.icon < 0) {
            this.subRankLabel.lines[0] = "未排名";
        }
        else {
            this.subRankLabel.lines[0] = String.valueOf(this.subClanInfo.icon);
        }
        this.subCapacityLabel.lines[0] = String.valueOf(String.valueOf(this.subClanInfo.type)) + "/" + this.subClanInfo.element;
        this.contributionLabel.lines[0] = String.valueOf(this.subClanInfo.power);
        this.fundLabel.lines[0] = String.valueOf(String.valueOf(this.subClanInfo.range)) + "/" + this.subClanInfo.duration;
        this.prosperityLabel.lines[0] = String.valueOf(String.valueOf(this.subClanInfo.damage)) + "/" + this.subClanInfo.maxHp;
        this.introEditor.setText(this.subClanInfo.iconPath, false);
        if (this.screen.selectedIndex == 2) {
            this.screen.children[2].requestRedrawAll();
        }
    }
    
    /**
     * Rebuilds rankList from animations: icon frame from alpha, frame counter 0 when online, then
     * name, role name and duration. With no members the grid is only cleared and no -3 message is
     * sent.
     */
    private void refreshClanMembers() {
        if (!this.screen.visible) {
            this.dirtyClanMask |= 0x2;
            return;
        }
        this.rankList.clear();
        if (this.clanInfo.element == 0) {
            return;
        }
        this.rankList.addRows(this.clanInfo.element);
        for (int i = 0; i < this.clanInfo.element; ++i) {
            final FrameData frameData = this.clanInfo.animations[i];
            this.rankList.cells[i][0].tag = frameData;
            this.rankList.cells[i][0].frames = new SpriteLayer[] { GameView.bossImages };
            this.rankList.cells[i][0].loadedFrames = new CacheEntry[1];
            this.rankList.cells[i][0].frameIndices = new byte[] { frameData.alpha };
            this.rankList.cells[i][0].frameCounters = new byte[] { (byte)((frameData.blend > 0) ? 0 : 1) };
            this.rankList.cells[i][1].caption = frameData.text;
            this.rankList.cells[i][2].caption = ClanPanel.roleNames[frameData.flip];
            this.rankList.cells[i][3].caption = String.valueOf(frameData.duration);
        }
        if (this.rankList.visible) {
            this.rankList.handleMessage(0, 0, -3, 0, null);
        }
    }
    
    // Each clan gets a header row followed by one row per member.
    private void refreshSubMembers() {
        if (!this.screen.visible) {
            this.dirtySubMask |= 0x2;
            return;
        }
        this.subMemberList.clear();
        if (this.subClanInfo.rank == 0) {
            return;
        }
        // Row count is all members plus one header per clan, so two clans of 3 and 1 members give
        // 6 rows; header rows are tagged with AnimationData, which getPower event 44 ignores.
        int memberCount = 0;
        for (int i = 0; i < this.subClanInfo.rank; ++i) {
            memberCount += this.subClanInfo.levels[i].type;
        }
        this.subMemberList.addRows(memberCount + this.subClanInfo.rank);
        int row = 0;
        for (int j = 0; j < this.subClanInfo.rank; ++j) {
            final AnimationData animationData = this.subClanInfo.levels[j];
            this.subMemberList.cells[row][0].tag = animationData;
            this.subMemberList.cells[row][0].frames = new SpriteLayer[] { GameView.bossImages };
            this.subMemberList.cells[row][0].loadedFrames = new CacheEntry[1];
            this.subMemberList.cells[row][0].frameIndices = new byte[] { 0 };
            this.subMemberList.cells[row][0].frameCounters = new byte[] { 0 };
            this.subMemberList.cells[row][1].caption = animationData.name;
            ++row;
            for (int k = 0; k < animationData.type; ++k) {
                final FrameData frameData = animationData.frames[k];
                this.subMemberList.cells[row][0].tag = frameData;
                this.subMemberList.cells[row][0].frames = new SpriteLayer[] { GameView.bossImages };
                this.subMemberList.cells[row][0].loadedFrames = new CacheEntry[1];
                this.subMemberList.cells[row][0].frameIndices = new byte[] { frameData.alpha };
                this.subMemberList.cells[row][0].frameCounters = new byte[] { (byte)((frameData.blend > 0) ? 0 : 1) };
                this.subMemberList.cells[row][1].caption = frameData.text;
                this.subMemberList.cells[row][2].caption = ClanPanel.rankNames[frameData.layer];
                this.subMemberList.cells[row][3].caption = String.valueOf(frameData.duration);
                ++row;
            }
        }
        if (this.subMemberList.visible) {
            this.subMemberList.handleMessage(0, 0, -3, 0, null);
        }
    }
    
    /**
     * Sets the group tab's buttons for the user's role: helperRole 3 locks the publish button with
     * its name shown and locks the editor, others unlock both and clear the button text. It needs
     * the layout; it redraws tab 2 when visible, else sets sub dirty bit 1.
     */
    public final void refreshAnnouncementButtons() {
        if (this.screen != null) {
            if (this.mainUser.helperRole == 3) {
                this.dissolveButton.visibleText = "解散帮派";
                this.publishButton.locked = true;
                this.publishButton.visibleText = this.publishButton.name;
                this.introEditor.locked = true;
            }
            else {
                this.dissolveButton.visibleText = "退出帮派";
                this.publishButton.locked = false;
                this.publishButton.visibleText = "";
                this.introEditor.locked = false;
            }
            if (this.screen.children[2].visible) {
                this.screen.children[2].requestRedrawAll();
            }
            else {
                this.dirtySubMask |= 1;
            }
        }
    }
    
    /**
     * Same rule for the clan tab keyed on clanRole 2; it redraws tab 1 when visible, else sets
     * clan dirty bit 1.
     */
    public final void refreshSubAnnouncement() {
        if (this.screen != null) {
            if (this.mainUser.clanRole == 2) {
                this.clanDissolveButton.visibleText = "解散家族";
                this.clanPublishButton.locked = true;
                this.clanPublishButton.visibleText = this.clanPublishButton.name;
                this.clanIntroEditor.locked = true;
            }
            else {
                this.clanDissolveButton.visibleText = "退出家族";
                this.clanPublishButton.locked = false;
                this.clanPublishButton.visibleText = "";
                this.clanIntroEditor.locked = false;
            }
            if (this.screen.children[1].visible) {
                this.screen.children[1].requestRedrawAll();
            }
            else {
                this.dirtyClanMask |= 1;
            }
        }
    }
    
    /**
     * Empties the user's clan record, marks tab 1 as not loaded so opening it requests data again,
     * and shows clanNode. It needs the widgets bound by handleMessage(-31); the refreshes either
     * redraw the empty labels and grid or mark them dirty.
     */
    public final void resetClanData() {
        for (int i = 0; i < this.clanInfo.element; ++i) {
            this.clanInfo.animations[i] = null;
        }
        this.clanListLoaded1 = false;
        this.clanInfo.name = "";
        this.clanInfo.iconName = " ";
        this.clanInfo.width = 0;
        this.clanInfo.height = 0;
        this.clanInfo.hp = 0;
        this.clanInfo.attack = 0;
        this.clanInfo.defense = 0;
        this.clanInfo.element = 0;
        this.clanInfo.rank = 0;
        this.clanInfo.speed = 0;
        this.clanInfo.skillName = "";
        this.clanInfo.gender = 0;
        this.clanInfo.flags = 0;
        for (int i = 0; i < this.clanInfo.animations.length; ++i) {
            this.clanInfo.animations[i] = null;
        }
        this.clanIntroEditor.locked = false;
        setPanelVisible(this.clanNode, true);
        this.refreshClanInfo();
        this.refreshClanMembers();
    }
    
    /**
     * Empties the group record under a fixed placeholder name, marks tab 2 as not loaded, shows
     * subClanNode and refreshes; tier and flags go back to 0 so update() no longer hides the
     * placeholder.
     */
    public final void resetSubData() {
        for (int i = 0; i < this.subClanInfo.type; ++i) {
            this.subClanInfo.levels[i] = null;
        }
        this.subClanInfo.name = "无";
        this.subClanInfo.description = " ";
        this.subClanInfo.cost = 0;
        this.subClanInfo.cooldown = 0;
        this.subClanInfo.power = 0;
        this.subClanInfo.range = 0;
        this.subClanInfo.duration = 0;
        this.subClanInfo.damage = 0;
        this.subClanInfo.maxHp = 0;
        this.subClanInfo.type = 0;
        for (int i = 0; i < this.subClanInfo.levels.length; ++i) {
            this.subClanInfo.levels[i] = null;
        }
        this.subClanInfo.rank = 0;
        this.subClanInfo.element = 0;
        this.subClanInfo.icon = 0;
        this.subClanInfo.iconPath = "";
        this.introEditor.locked = false;
        this.subClanInfo.tier = 0;
        this.subClanInfo.flags = 0;
        this.clanListLoaded2 = false;
        setPanelVisible(this.subClanNode, true);
        this.refreshSubInfo();
        this.refreshSubMembers();
    }
}
