/*
 * Shows a character's profile window with four tabs (equipment, attribute points, mount and social
 * ties) and fills them from local state or from byte packets. update() starts the work: on the
 * first call it requests the layout, and handleMessage(-31) builds the window and binds every
 * widget by id. Later calls re-show the cached window. For the player's own character the labels
 * come from gameState and the code sends ':'. For any other id it sends a routed request and
 * clears the labels until applyPlayerInfo, applyStats, applyEquipment and applyDiscipleList parse
 * the replies. getPower turns widget taps into local edits or outgoing packets, and dispose sends
 * ';' for the own character and frees every cached sprite.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/** 角色信息面板：装备、属性加点、坐骑、社会关系四个标签页 */
public final class DisciplePanel extends Action implements MetricsSource {
    /** 武器名：刀 杖 弓 扇 笛 */
    public static final String[] WEAPON_NAMES = { "刀", "杖", "弓", "扇", "笛" };
    /** 副手名：护盾 法球 箭囊 腰铃 法镜 */
    public static final String[] ACCESSORY_NAMES = { "护盾", "法球", "箭囊", "腰铃", "法镜" };
    /** 家族职位：0=成员 1=副族长 2=族长 */
    public static final String[] clanRanks = { "成员", "副族长", "族长" };
    /** 帮会职位：0=帮众 1=长老 2=副帮主 3=帮主 */
    public static final String[] guildRanks = { "帮众", "长老", "副帮主", "帮主" };
    /** 身份：0=平民 1=国王 */
    public static final String[] commonerTitles = { "平民", "国王" };

    /**
     * triggerId values of the widget groups in the parsed layout; getPower switches on these first
     * and then on the tapped child's action id.
     */
    private static final short ACTION_EQUIP_TAB = 101;
    private static final short ACTION_STAT_PAGE = 102;
    private static final short ACTION_MOUNT_TAB = 103;
    private static final short ACTION_MENTOR_SLOTS = 104;
    private static final short ACTION_CLOSE = 107;
    private static final short ACTION_MENTOR_MENU = 108;

    /** 面板窗口 */
    TabPanel battleScreen;

    // === 装备页 ===
    /** 面板内的动画控件 (id 105) */
    TextButton contentCell;
    /** 装备槽底图 */
    TextButton[] slotIcons;
    /** 装备槽物品图标 */
    TextButton[] slotLabels;
    /** 装备槽附加图标 */
    TextButton[] slotBadges;
    /** 装备槽品质框 */
    TextButton[] slotFrames;

    /** 角色外形预览及周边图标 */
    TextButton previewCell, portraitCell, avatarCell, gaugeCell, stateCell;
    /**
     * The name title and subtitle scroll widgets are bound from layout ids 2 and 8 but are not
     * written anywhere in this class.
     */
    ScrollText nameTitle, subtitle;
    /** 装备页上的属性摘要 */
    TextBubble attackSummary, defenseSummary, speedSummary, hitSummary;
    /** 预览转向按钮 */
    TextButton prevPageButton, nextPageButton;

    // === 属性页 ===
    TextBubble classText, nameText, levelText, hpText, mpText, expText;
    /**
     * Attack and defence are each shown as a "min - max" pair built from two little-endian ints in
     * applyStats.
     */
    TextBubble attackText, defenseText;
    /**
     * Set in two ways: refreshLabels writes 500 minus gameState.costUsed, and applyStats writes
     * the short that follows the six base stats.
     */
    TextBubble costText;
    /** 剩余可分配点数 */
    TextBubble pointsText;
    /** 六项基础属性 */
    TextBubble[] statTexts;
    /**
     * Its locked flag marks a confirmed state: applyStats sets it to true, and committing points
     * sets it to false until the next applyStats. Its visible flag decides whether refreshLabels
     * shows the plus and minus buttons.
     */
    AnimatedSprite pointsHeader;
    /**
     * Six entries filled in parallel with minusButtons from layout ids 24..29 and 34..39; both
     * arrays are shown, hidden and locked together.
     */
    AnimatedSprite[] plusButtons;
    AnimatedSprite[] minusButtons;
    TextBubble speedText, hitText, dodgeText, critText;

    // === 坐骑页 ===
    /** 坐骑预览 */
    TextButton pageIndicator;
    /** 坐骑预览转向按钮 */
    TextButton prevArrow, nextArrow;
    /**
     * Mount labels filled by applyEquipment. riderName's colour comes from the item kind in
     * equipment slot 11.
     */
    TextBubble riderName, riderLevel, riderExp, riderHp, riderAtk, riderDef, riderSpeed, riderDodge, riderCrit;

    // === 社交页 ===
    TextBubble[] infoTexts;
    /** 0=师父 1,2=徒弟 */
    ScrollText[] playerSlots;

    /**
     * Preview textY captured right after the first layout. A riding offset is always computed from
     * this value, so applying it again never moves the preview further.
     */
    short savedTextY;
    /**
     * Points still free to spend. applyStats loads it, a plus tap lowers it and a minus tap raises
     * it, so pendingPoints plus the sum of extraStats stays equal to the loaded value.
     */
    short pendingPoints;

    /** 当前查看的角色 id */
    int currentSect;

    /**
     * Set to true when ':' is sent for the own character. update() sends ';' to undo that only if
     * it is still set when switching to someone else.
     */
    boolean inBattle;
    /**
     * When it equals 1, the preview's textY is raised 25 above savedTextY. It comes from byte 31
     * of the player info packet.
     */
    byte layoutFlag;
    /**
     * When it equals 1, three overlay ids (itemIdA/B/C) follow in the packet, and their sheets
     * patch the preview sprite frames in handleMessage(-22).
     */
    byte extraFlag;
    /**
     * Overlay resource ids read at offsets 32, 34 and 36. Each is requested only when positive and
     * is cleared to 0 when extraFlag is not 1.
     */
    short itemIdA, itemIdB, itemIdC;
    /**
     * Set by showDialog to 88 for the mentor slot or 87 for an apprentice slot, then passed to
     * MessageDialog.show when the user confirms ending the relationship.
     */
    short dialogCode;

    /** 师徒操作弹出菜单 */
    Panel mentorWindow;

    /**
     * Bounds-checked lookup: for example, index 4 on guildRanks (length 4) returns "-" instead of
     * throwing.
     */
    private static String nameAt(final String[] names, final int index) {
        return index >= 0 && index < names.length ? names[index] : "-";
    }

    /**
     * Frees both kinds of image hold a button may have: a loaded sprite entry, which goes back to
     * the shared cache and also clears the sprite, and a scheduled image task in cacheRef, which
     * is cancelled.
     */
    private static void releaseSlot(final TextButton button) {
        if (button.cacheEntry != null) {
            SpriteLoader.cache.releaseSprite(button.cacheEntry);
            button.cacheEntry = null;
            button.sprite = null;
        }
        if (button.cacheRef != null) {
            GameScene2.imageCacheA.cancelTask(button.cacheRef);
            button.cacheRef = null;
        }
    }

    /**
     * Opens the mentor/apprentice popup at the touch point. The window is parsed from file 108
     * only once and is then reused until getRange drops it.
     */
    private void showDialog(final Label2 info, final short action) {
        this.dialogCode = action;
        // The freshly parsed window is hidden and registered without focus, so the positioning
        // below runs before it first appears.
        if (this.mentorWindow == null) {
            final byte[] data = GameView.loadFileById(108, (byte) 9);
            this.mentorWindow = this.gameScene.parseWindow(data, this);
            this.mentorWindow.handleMessage(0, 0, -5, 0, null);
            this.mentorWindow.visible = false;
            this.gameScene.activateWindow(this.mentorWindow, false);
        }
        // Children 31 (view) and 32 (end the relationship) both carry the tapped person's Label2,
        // which getPower reads back as actor.userData under ACTION_MENTOR_MENU.
        this.mentorWindow.findChildById(31).userData = info;
        this.mentorWindow.findChildById(32).userData = info;
        // Positioning example with a 800x480 screen and a 200x120 window: a tap at (700, 400)
        // overflows the bottom, so y becomes 280, and overflows the right edge, so x becomes 600.
        short dialogX = GameView.touchController.touchX;
        short dialogY = GameView.touchController.touchY;
        // At the bottom edge the window flips above the touch point instead of being clamped. The
        // check that follows then keeps a flipped window from going above y = 0.
        if (this.mentorWindow.height + dialogY > GameView.screenHeight) {
            dialogY -= this.mentorWindow.height;
        }
        if (this.mentorWindow.width + dialogX > GameView.screenWidth) {
            dialogX = (short) (GameView.screenWidth - this.mentorWindow.width);
        }
        if (dialogY < 0) {
            dialogY = 0;
        }
        this.mentorWindow.moveTo(dialogX, dialogY);
        GameScene2.setActiveWindow(this.mentorWindow);
        if (!this.mentorWindow.visible) {
            Entity.setVisibleRecursive(this.mentorWindow, true);
        }
    }

    /** 装备物品详情，带“卸下”按钮 */
    ItemDetailPanel bye;

    /** 显示装备槽物品详情 */
    private void drawSlot(final TextButton button) {
        // The detail view is anchored at the button's bottom-right corner. The last argument is
        // true only when the viewed character is the player, which is what lets ItemDetailPanel
        // show its own-character options.
        final short srcX = (short) (button.posX + button.width);
        final short srcY = (short) (button.screenY + button.height);
        this.bye.refresh((GroundItem) button.userData, button.sprite, srcX, srcY, GameView.screenWidth, GameView.screenHeight,
                button.width, button.height, this.currentSect == this.gameState.playerId);
    }

    /** 按钮按下效果：偏移后停顿再复位 */
    private static void flashSlot(final TextButton targetSlot) {
        // Nudges the label 2 right and 3 down, redraws, pauses 150 on the calling thread through
        // GameView.sleepQuietly, then undoes the shift exactly, so textX and textY end where they
        // started.
        targetSlot.textX += 2;
        targetSlot.textY += 3;
        targetSlot.widget.requestRedrawAll();
        GameView.sleepQuietly(150);
        targetSlot.textX -= 2;
        targetSlot.textY -= 3;
        targetSlot.widget.requestRedrawAll();
    }

    /** 清空所有动态标签 */
    private void clearLabels() {
        // Used when viewing another character, so that no values from the previous character show
        // while the reply packets are on the way.
        this.attackSummary.lines[0] = "-";
        this.defenseSummary.lines[0] = "-";
        this.speedSummary.lines[0] = "-";
        this.hitSummary.lines[0] = "-";
        this.nameText.lines[0] = "-";
        this.classText.lines[0] = "-";
        this.levelText.lines[0] = "-";
        this.hpText.lines[0] = "-";
        this.mpText.lines[0] = "-";
        this.expText.lines[0] = "-";
        this.attackText.lines[0] = "-";
        this.defenseText.lines[0] = "-";
        this.speedText.lines[0] = "-";
        this.hitText.lines[0] = "-";
        this.dodgeText.lines[0] = "-";
        this.critText.lines[0] = "-";
        this.costText.lines[0] = "-";
        this.pointsText.lines[0] = "-";
        for (int i = 0; i < this.statTexts.length; i++) {
            this.statTexts[i].lines[0] = "-";
        }
        // Point buttons are hidden as well as unclipped, because attribute points are never
        // editable for another character.
        this.pointsHeader.visible = false;
        this.pointsHeader.clipping = false;
        for (int i = 0; i < this.plusButtons.length; i++) {
            this.plusButtons[i].visible = false;
            this.minusButtons[i].visible = false;
            this.plusButtons[i].clipping = false;
            this.minusButtons[i].clipping = false;
        }
        // Returns the window to the equipment tab.
        if (this.battleScreen.selectedIndex != 0) {
            this.battleScreen.selectChild(0);
        }
        for (int i = 0; i < this.infoTexts.length; i++) {
            this.infoTexts[i].lines[0] = "-";
        }
        for (int i = 0; i < this.playerSlots.length; i++) {
            this.playerSlots[i].visible = false;
            this.playerSlots[i].clipping = false;
        }
    }

    /** 基础属性值(6条) */
    short[] baseStats;
    /** 待提交的加点值 */
    short[] extraStats;
    /** 角色外形资源 */
    CacheEntry mapPacket;
    /** 类型 3/4 附加图层 */
    CacheEntry typeBPacket;
    /** 类型 1/2 附加图层 */
    CacheEntry typeAPacket;
    /** 其他类型附加图层 */
    CacheEntry defaultPacket;
    /** 当前显示的职业索引 */
    byte cachedIndex;

    /** 面板是否已打开 */
    boolean screenOpen;
    /**
     * Captured from GameScene2.mapView when the object is built, and refreshed by update() before
     * the first layout load.
     */
    MainUser gameState;
    GameScene2 gameScene;

    @Override
    public final int count(final int arg0) {
        return 0;
    }

    /** 关闭面板并释放资源 */
    @Override
    public final void dispose() {
        // Disposes and forgets the popup so that showDialog builds a new one the next time the
        // panel opens.
        if (this.mentorWindow != null) {
            this.mentorWindow.dispose();
            this.mentorWindow = null;
        }
        this.screenOpen = false;
        this.inBattle = false;
        // ';' is the counterpart of the ':' sent when the own character's panel opened; it is sent
        // only when the panel was showing that character.
        if (this.currentSect == this.gameState.playerId) {
            GameScene2.connection.sendChar(';');
        }
        this.gameScene.removeWindow(this.battleScreen);
        Entity.setVisibleRecursive(this.battleScreen, false);
        // Closes the item detail view if it is still showing an item.
        if (this.bye != null && this.bye.sprite != null) {
            this.bye.update2();
        }
        // Throws away uncommitted point allocations, so the stat labels fall back to their base
        // values in opaque yellow (-256 is 0xFFFFFF00 as an Android ARGB int).
        for (int i = 0; i < this.extraStats.length; ++i) {
            this.extraStats[i] = 0;
            this.statTexts[i].lines[0] = String.valueOf(this.baseStats[i]);
            this.statTexts[i].color = -256;
        }
        // The main sprite goes back through releaseSprite, while the three overlay sheets go back
        // through releaseText, matching how handleMessage stores each kind.
        if (this.mapPacket != null) {
            SpriteLoader.cache.releaseSprite(this.mapPacket);
            this.mapPacket = null;
        }
        if (this.typeAPacket != null) {
            SpriteLoader.cache.releaseText(this.typeAPacket);
            this.typeAPacket = null;
        }
        if (this.typeBPacket != null) {
            SpriteLoader.cache.releaseText(this.typeBPacket);
            this.typeBPacket = null;
        }
        if (this.defaultPacket != null) {
            SpriteLoader.cache.releaseText(this.defaultPacket);
            this.defaultPacket = null;
        }
    }

    @Override
    public final int getLevel(final Entity arg0) {
        return 0;
    }

    @Override
    public final int getRange(final Panel arg0, final short arg1) {
        // Called with a panel that is going away. If it is the mentor popup, the cached reference
        // is dropped so showDialog parses a new window next time.
        if (arg0 == this.mentorWindow) {
            this.mentorWindow = null;
        }
        return 0;
    }

    /** 控件点击处理，返回 1 表示已处理 */
    @Override
    public final int getPower(final Entity actor, final short actionId) {
        // Returns 0 when the actor has no widget or when a path returns early (unequip, an empty
        // minus, a plus with no points left, close). Every other path falls through to 1.
        int handled = 0;
        if (actor.widget == null) {
            return handled;
        }
        // Unequip: the item detail view is closed first. Only the own character can unequip, and
        // item.slot holds the slot index negated, so -11 is slot 11, the first mount slot.
        if (actionId == 42) { // 卸下
            this.bye.update2();
            if (this.gameState.playerId == this.currentSect) {
                // Only checks that the bag has at least one empty slot before sending. The byte
                // sent is the positive slot index, for example 3 for item.slot -3.
                if (this.bye.item.slot != -11) {
                    final GroundItem[] bagItems = this.gameState.gameUi.itemSlots;
                    for (int slot = 0; slot < bagItems.length; slot++) {
                        if (bagItems[slot] == null) {
                            GameScene2.connection.sendByte((byte) (-this.bye.item.slot));
                            return handled;
                        }
                    }
                    // Reached only when every bag slot is occupied, so nothing is sent to the
                    // server.
                    MessageDialog.showInSlot("卸装失败", "背包已满，请先清理背包", (byte) -1);
                    return handled;
                }
                MessageDialog.showInSlot("提示", "马匹不能卸载！", (byte) -1);
            }
            return handled;
        }
        // Dispatches on the tapped control's group first, then on its action id within the group.
        switch (actor.widget.triggerId) {
            case ACTION_EQUIP_TAB: // 装备页
                switch (actionId) {
                    case 1:
                    case 2:
                    case 3:
                    case 8:
                    case 29:
                        break;
                    case 23:
                        DisciplePanel.flashSlot(this.nextPageButton);
                        // Turns the preview through eight states: next steps up and wraps from 7
                        // to 0, previous steps down and wraps from 0 to 7.
                        if (this.previewCell.state6 == 7) {
                            this.previewCell.state6 = 0;
                        } else {
                            final TextButton previewCell = this.previewCell;
                            ++previewCell.state6;
                        }
                        break;
                    case 24:
                        DisciplePanel.flashSlot(this.prevPageButton);
                        // Previous mirrors next: state6 at 0 wraps to 7.
                        if (this.previewCell.state6 == 0) {
                            this.previewCell.state6 = 7;
                        } else {
                            final TextButton previewCell2 = this.previewCell;
                            --previewCell2.state6;
                        }
                        break;
                    default:
                        // Equipment slot buttons use action ids 10 and up, mapped to
                        // slotLabels[actionId - 10]; for example action 13 opens slot 3. Empty
                        // slots carry no userData and are ignored.
                        if (this.slotLabels[actionId - 10].userData != null) {
                            this.drawSlot(this.slotLabels[actionId - 10]);
                        }
                        break;
                }
                break;
            case ACTION_STAT_PAGE: { // 属性加点
                // Commit: the points are sent only if at least one of the six extras is non-zero.
                // Unlocking the header and buttons marks the allocation as submitted, so the next
                // applyStats locks them again and zeroes extraStats.
                if (actionId == 13) { // 提交加点
                    int ki = 0;
                    // The scan reuses handled as its found-flag. That flag does not affect the
                    // return value, since the case ends with break and handled is set to 1 at the
                    // end anyway.
                    while (ki < 6) { if (this.extraStats[ki++] != 0) { handled = 1; break; } }
                    if (handled != 0) {
                        // Unlocked here means sent but not yet confirmed by an applyStats reply.
                        this.pointsHeader.locked = false;
                        int pi = 0;
                        while (pi < 6) { this.plusButtons[pi].locked = false; this.minusButtons[pi].locked = false; pi++; }
                        GameScene2.connection.sendShortArray(this.extraStats);
                    }
                    break;
                }
                // Actions below 30 take a point away from stat actionId - 24 (for example action
                // 26 changes stat 2). Higher actions add one to stat actionId - 34 (for example
                // action 36 also changes stat 2).
                if (actionId < 30) { // 减点按钮
                    final int ki = actionId - 24;
                    // A stat with no extra points cannot go lower, so a tap here never takes the
                    // shown value below the server's base.
                    if (this.extraStats[ki] == 0) {
                        return handled;
                    }
                    final short[] extraStats = this.extraStats;
                    --extraStats[ki];
                    if (this.extraStats[ki] == 0) {
                        this.statTexts[ki].lines[0] = String.valueOf(this.baseStats[ki]);
                        this.statTexts[ki].color = -256;
                    } else {
                        this.statTexts[ki].lines[0] = String.valueOf(String.valueOf(this.baseStats[ki])) + " +" + String.valueOf(this.extraStats[ki]);
                    }
                    // Each point taken back returns to the free pool. The label turns back to base
                    // text and yellow once the extra reaches 0.
                    this.pointsText.lines[0] = String.valueOf(++this.pendingPoints);
                } else { // 加点按钮
                    // No points left to spend, so the tap is ignored and pendingPoints never goes
                    // below zero.
                    if (this.pendingPoints == 0) {
                        return handled;
                    }
                    final int ki = actionId - 34;
                    final short[] extraStats2 = this.extraStats;
                    ++extraStats2[ki];
                    this.statTexts[ki].lines[0] = String.valueOf(String.valueOf(this.baseStats[ki])) + " +" + String.valueOf(this.extraStats[ki]);
                    // The colour changes to opaque green (-16711936 is 0xFF00FF00) only on the
                    // first added point, because later points keep the same colour.
                    if (this.extraStats[ki] == 1) {
                        this.statTexts[ki].color = -16711936;
                    }
                    this.pointsText.lines[0] = String.valueOf(--this.pendingPoints);
                }
                actor.widget.requestRedrawAll();
                break;
            }
            case ACTION_MOUNT_TAB: // 坐骑页
                switch (actionId) {
                    case 50:
                        DisciplePanel.flashSlot(this.prevArrow);
                        if (this.pageIndicator.state6 == 0) {
                            this.pageIndicator.state6 = 7;
                        } else {
                            final TextButton pageIndicator = this.pageIndicator;
                            --pageIndicator.state6;
                        }
                        break;
                    case 51:
                        DisciplePanel.flashSlot(this.nextArrow);
                        if (this.pageIndicator.state6 == 7) {
                            this.pageIndicator.state6 = 0;
                        } else {
                            final TextButton pageIndicator2 = this.pageIndicator;
                            ++pageIndicator2.state6;
                        }
                        break;
                    default:
                        // Mount slot buttons use their action id directly as the slot index,
                        // matching the layout where mount slots 11..15 are bound to ids 11..15.
                        if (this.slotLabels[actionId].userData != null) {
                            this.drawSlot(this.slotLabels[actionId]);
                        }
                        break;
                }
                break;
            case ACTION_MENTOR_SLOTS: // 师父/徒弟名字
                switch (actionId) {
                    case 20: // 师父
                        // Mentor slot taps open the popup with dialog code 88, and apprentice
                        // slots 21 and 22 use 87. The Label2 on the slot carries the id and name
                        // parsed in applyDiscipleList.
                        this.showDialog((Label2) actor.userData, (short) 88);
                        break;
                    case 21: // 徒弟
                    case 22:
                        this.showDialog((Label2) actor.userData, (short) 87);
                        break;
                    default:
                        break;
                }
                break;
            case ACTION_CLOSE:
                // Only action 100 in this group closes the panel.
                if (actionId == 100) {
                    this.dispose();
                    return handled;
                }
                break;
            case ACTION_MENTOR_MENU: { // 师徒弹出菜单
                switch (actionId) {
                    case 31: { // 查看该角色
                        final Label2 info = (Label2) actor.userData;
                        // The order matters: dispose() runs while currentSect still names the old
                        // character, so the ';' check applies to that character. After that,
                        // update() re-shows the cached window for the newly selected id.
                        this.battleScreen.selectChild(0);
                        this.dispose();
                        this.currentSect = info.size;
                        this.update();
                        break;
                    }
                    case 32: { // 解除师徒关系
                        final Label2 info = (Label2) actor.userData;
                        // Asks for confirmation before ending the relationship, passing the other
                        // person's id (info.size) and the code stored by showDialog, then closes
                        // the panel.
                        MessageDialog.show((short) 9, "", "解除师徒关系", "你确定要解除与\"" + info.text + "\"的师徒关系吗？ ", info.size, (short) 0, this.dialogCode, (byte) 1);
                        this.dispose();
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // Every path that reaches here counts as handled, even when the action id matched no case.
        handled = 1;
        return handled;
    }

    @Override
    public final int getSpeed(final Entity arg0, final short arg1) {
        return 0;
    }

    @Override
    public final int getCritical(final Entity arg0, final short arg1) {
        return 0;
    }

    @Override
    public final int getDodge(final Entity arg0, final short arg1) {
        return 0;
    }

    @Override
    public final int getDefense(final Entity arg0, final short arg1) {
        return 0;
    }

    @Override
    public final int getHitDamage(final Entity arg0, final short arg1, final int arg2, final int arg3) {
        return 0;
    }

    @Override
    public final byte evaluate(final int arg0, final int arg1, final byte arg2) {
        return 0;
    }

    @Override
    public final boolean draw(final Canvas arg0, final Paint arg1, final int arg2) {
        return false;
    }

    {
        // Runs before any constructor body. The two six-entry stat arrays match the six stat
        // widgets and buttons bound in the layout. cachedIndex -1 makes sure the first class seen
        // renames the two weapon slots.
        this.battleScreen = null;
        this.screenOpen = false;
        this.gameState = GameScene2.mapView;
        this.gameScene = GameView.engine;
        this.baseStats = new short[6];
        this.extraStats = new short[6];
        this.mapPacket = null;
        this.typeBPacket = null;
        this.typeAPacket = null;
        this.defaultPacket = null;
        this.cachedIndex = -1;
        this.bye = new ItemDetailPanel(this, "卸下");
    }

    /** 资源加载回调：-22 附加图层 / -21 角色外形 / -31 面板布局 */
    @Override
    protected final void handleMessage(final int command, final int data1, final int data2, final int data3, final Object data4) {
        // data2 carries the code given when the resource was requested: -22 for overlay sheets,
        // -21 for the preview sprite and -31 for the layout file.
        switch (data2) {
            case -22: // 附加图层
                final CacheEntry message = (CacheEntry) data4;
                // An overlay that arrives after the panel closed is released at once, so it is
                // never held.
                if (!this.screenOpen) {
                    SpriteLoader.cache.releaseText(message);
                    break;
                }
                final BitmapSheet sheet = (BitmapSheet) message.value;
                // Sheets are kept in three buckets by kind (1-2, 3-4 and any other kind). A new
                // sheet releases the one already in its bucket, so at most one sheet per bucket is
                // held.
                switch (sheet.kind) {
                    default:
                        if (this.defaultPacket != null) {
                            SpriteLoader.cache.releaseText(this.defaultPacket);
                        }
                        this.defaultPacket = message;
                        break;
                    case 3:
                    case 4:
                        if (this.typeBPacket != null) {
                            SpriteLoader.cache.releaseText(this.typeBPacket);
                        }
                        this.typeBPacket = message;
                        break;
                    case 1:
                    case 2:
                        if (this.typeAPacket != null) {
                            SpriteLoader.cache.releaseText(this.typeAPacket);
                        }
                        this.typeAPacket = message;
                        break;
                }
                // Patching happens only when the player info packet declared overlays. Each frame
                // in the sheet replaces every preview block whose frameCount equals that frame's
                // rows, and the block's flags choose which part rectangle to use.
                if (this.extraFlag == 1) {
                    // 用图层中的部件替换外形中对应的帧
                    final SheetFrame[] sheetFrames = sheet.frames;
                    // The blocks are patched on the object returned by sprite.copy(), not on the
                    // sprite previewCell held before.
                    this.previewCell.sprite = this.previewCell.sprite.copy();
                    final SpriteFrame[][][][] blocks = this.previewCell.sprite.blocks;
                    int i = 0;
                    while (i < sheetFrames.length) {
                        for (int j = 0; j < blocks.length; ++j) {
                            for (int j2 = 0; j2 < blocks[j].length; ++j2) {
                                for (int j3 = 0; j3 < blocks[j][j2].length; ++j3) {
                                    for (int j4 = 0; j4 < blocks[j][j2][j3].length; ++j4) {
                                        // Same-size overlays keep their position: srcX and srcY
                                        // shift by half the difference between the old and new
                                        // sizes, and only then are the new sizes stored. Example:
                                        // offsetX 40 and rect.right 30 give srcX += 5, keeping the
                                        // part centred.
                                        if (blocks[j][j2][j3][j4].frameCount == sheetFrames[i].rows) {
                                            final Bounds rect = sheetFrames[i].parts[blocks[j][j2][j3][j4].flags];
                                            blocks[j][j2][j3][j4].bitmap = sheetFrames[i].bitmap;
                                            blocks[j][j2][j3][j4].width = rect.left;
                                            blocks[j][j2][j3][j4].height = rect.top;
                                            final SpriteFrame spriteFrame = blocks[j][j2][j3][j4];
                                            spriteFrame.srcX += (blocks[j][j2][j3][j4].offsetX - rect.right) / 2;
                                            final SpriteFrame spriteFrame2 = blocks[j][j2][j3][j4];
                                            spriteFrame2.srcY += (blocks[j][j2][j3][j4].offsetY - rect.bottom) / 2;
                                            blocks[j][j2][j3][j4].offsetX = rect.right;
                                            blocks[j][j2][j3][j4].offsetY = rect.bottom;
                                        }
                                    }
                                }
                            }
                        }
                        ++i;
                    }
                    // Only the equipment tab shows the preview, so it is redrawn only when that
                    // tab is selected.
                    if (this.battleScreen.selectedIndex == 0) {
                        this.battleScreen.children[0].requestRedrawAll();
                        break;
                    }
                    break;
                } else {
                    break;
                }
            case -21: // 角色外形
                // Only preview sprites requested with this panel as the target arrive here. Slot
                // icons and the mount image go to their own buttons.
                if (this.mapPacket != null) {
                    SpriteLoader.cache.releaseSprite(this.mapPacket);
                }
                this.previewCell.sprite = (SpriteLayer) (this.mapPacket = (CacheEntry) data4).value;
                this.previewCell.layout(false);
                // The riding offset is applied again after every layout, always measured from
                // savedTextY.
                if (this.layoutFlag == 1) {
                    this.previewCell.textY = (short) (this.savedTextY - 25);
                }
                // Overlays are requested only after the base sprite is in place, so the -22
                // handler always patches the sprite that was just loaded. The ids are requested in
                // the order C, B, A.
                if (this.extraFlag == 1) {
                    if (this.itemIdC > 0) {
                        GameView.spawnEffect(this.itemIdC, (byte) 3, (byte) -22, this, (short) 0);
                    }
                    if (this.itemIdB > 0) {
                        GameView.spawnEffect(this.itemIdB, (byte) 3, (byte) -22, this, (short) 0);
                    }
                    if (this.itemIdA > 0) {
                        GameView.spawnEffect(this.itemIdA, (byte) 3, (byte) -22, this, (short) 0);
                    }
                    break;
                }
                break;
            case -31: { // 面板布局
                // The packet entry is returned to the cache, and its byte array is then used to
                // build the window.
                SpriteLoader.cache.releaseBitmap((CacheEntry) data4);
                final byte[] data5 = (byte[]) ((CacheEntry) data4).value;
                this.battleScreen = (TabPanel) this.gameScene.parseWindow(data5, this);
                this.contentCell = (TextButton) this.battleScreen.findChildById(105);
                final Panel equipPage = (Panel) this.battleScreen.firstTopChild;
                // Nineteen equipment slots, laid out as indices 0..10 on the equipment page (ids
                // 10..20 icons, 30..40 labels, 50..60 badges, 70..80 frames), 11..15 on the mount
                // page, and 16..18 again on the equipment page.
                this.slotIcons = new TextButton[19];
                this.slotLabels = new TextButton[19];
                this.slotBadges = new TextButton[19];
                this.slotFrames = new TextButton[19];
                // === 装备页 ===
                int index = 0;
                for (int k = 10; k <= 20; ++k) {
                    this.slotIcons[index] = (TextButton) equipPage.findChildById(k);
                    ++index;
                }
                int index2 = 0;
                for (int l = 30; l <= 40; ++l) {
                    this.slotLabels[index2] = (TextButton) equipPage.findChildById(l);
                    ++index2;
                }
                int index3 = 0;
                for (int n = 70; n <= 80; ++n) {
                    this.slotFrames[index3] = (TextButton) equipPage.findChildById(n);
                    ++index3;
                }
                int index4 = 0;
                for (int n2 = 50; n2 <= 60; ++n2) {
                    this.slotBadges[index4] = (TextButton) equipPage.findChildById(n2);
                    ++index4;
                }
                // Indices 16..18 come from ids 26..28 for icons, 46..48 for labels, 86..88 for
                // frames and 66..68 for badges.
                int index5 = 16;
                for (int n3 = 26; n3 <= 28; ++n3) {
                    this.slotIcons[index5] = (TextButton) equipPage.findChildById(n3);
                    ++index5;
                }
                int index6 = 16;
                for (int n4 = 46; n4 <= 48; ++n4) {
                    this.slotLabels[index6] = (TextButton) equipPage.findChildById(n4);
                    ++index6;
                }
                int index7 = 16;
                for (int n5 = 86; n5 <= 88; ++n5) {
                    this.slotFrames[index7] = (TextButton) equipPage.findChildById(n5);
                    ++index7;
                }
                int index8 = 16;
                for (int n6 = 66; n6 <= 68; ++n6) {
                    this.slotBadges[index8] = (TextButton) equipPage.findChildById(n6);
                    ++index8;
                }

                this.previewCell = (TextButton) equipPage.findChildById(1);
                this.portraitCell = (TextButton) equipPage.findChildById(9);
                this.avatarCell = (TextButton) equipPage.findChildById(25);
                this.stateCell = (TextButton) equipPage.findChildById(3);
                this.nameTitle = (ScrollText) equipPage.findChildById(2);
                this.gaugeCell = (TextButton) equipPage.findChildById(29);
                this.subtitle = (ScrollText) equipPage.findChildById(8);
                this.attackSummary = (TextBubble) equipPage.findChildById(4);
                this.defenseSummary = (TextBubble) equipPage.findChildById(5);
                this.speedSummary = (TextBubble) equipPage.findChildById(6);
                this.hitSummary = (TextBubble) equipPage.findChildById(7);
                this.prevPageButton = (TextButton) equipPage.findChildById(24);
                this.nextPageButton = (TextButton) equipPage.findChildById(23);

                // === 属性页 ===
                final Panel attrPanel = (Panel) equipPage.parent;
                this.classText = (TextBubble) attrPanel.findChildById(41);
                this.nameText = (TextBubble) attrPanel.findChildById(1);
                this.levelText = (TextBubble) attrPanel.findChildById(2);
                this.hpText = (TextBubble) attrPanel.findChildById(3);
                this.mpText = (TextBubble) attrPanel.findChildById(4);
                this.expText = (TextBubble) attrPanel.findChildById(5);
                this.attackText = (TextBubble) attrPanel.findChildById(6);
                this.defenseText = (TextBubble) attrPanel.findChildById(7);
                this.speedText = (TextBubble) attrPanel.findChildById(8);
                this.hitText = (TextBubble) attrPanel.findChildById(9);
                this.dodgeText = (TextBubble) attrPanel.findChildById(10);
                this.critText = (TextBubble) attrPanel.findChildById(11);
                this.costText = (TextBubble) attrPanel.findChildById(20);
                this.pointsText = (TextBubble) attrPanel.findChildById(12);
                this.statTexts = new TextBubble[6];
                this.plusButtons = new AnimatedSprite[6];
                this.minusButtons = new AnimatedSprite[6];
                int index13 = 0;
                for (int n7 = 14; n7 <= 19; ++n7) {
                    this.statTexts[index13] = (TextBubble) attrPanel.findChildById(n7);
                    ++index13;
                }
                this.pointsHeader = (AnimatedSprite) attrPanel.findChildById(13);
                int index15 = 0;
                for (int n8 = 24; n8 <= 29; ++n8) {
                    this.plusButtons[index15] = (AnimatedSprite) attrPanel.findChildById(n8);
                    this.minusButtons[index15] = (AnimatedSprite) attrPanel.findChildById(n8 + 10);
                    ++index15;
                }

                // === 坐骑页 ===
                final Panel mountPanel = (Panel) attrPanel.parent;
                // Mount slots 11..15 use the slot number itself as the icon id. Label, badge and
                // frame ids are offset to 21.., 41.. and 61.., so slot 12 uses ids 12, 22, 42 and
                // 62.
                int slot = 11;
                for (int labelId = 21, badgeId = 41, frameId = 61; slot <= 15; ++slot, ++labelId, ++badgeId, ++frameId) {
                    this.slotIcons[slot] = (TextButton) mountPanel.findChildById(slot);
                    this.slotBadges[slot] = (TextButton) mountPanel.findChildById(badgeId);
                    this.slotFrames[slot] = (TextButton) mountPanel.findChildById(frameId);
                    this.slotLabels[slot] = (TextButton) mountPanel.findChildById(labelId);
                }
                this.pageIndicator = (TextButton) mountPanel.findChildById(1);
                this.prevArrow = (TextButton) mountPanel.findChildById(50);
                this.nextArrow = (TextButton) mountPanel.findChildById(51);
                this.riderName = (TextBubble) mountPanel.findChildById(2);
                this.riderLevel = (TextBubble) mountPanel.findChildById(30);
                this.riderExp = (TextBubble) mountPanel.findChildById(31);
                this.riderHp = (TextBubble) mountPanel.findChildById(32);
                this.riderAtk = (TextBubble) mountPanel.findChildById(33);
                this.riderDef = (TextBubble) mountPanel.findChildById(34);
                this.riderSpeed = (TextBubble) mountPanel.findChildById(35);
                this.riderCrit = (TextBubble) mountPanel.findChildById(36);
                this.riderDodge = (TextBubble) mountPanel.findChildById(37);

                // === 社交页 ===
                final Panel infoPage = (Panel) mountPanel.parent;
                this.infoTexts = new TextBubble[12];
                this.playerSlots = new ScrollText[3];
                int index18 = 1;
                // Social texts 0..11 come from ids 1..12, and the three relationship slots from
                // ids 20..22 (mentor, then two apprentices).
                for (int n10 = 1; index18 <= 12; ++n10, ++index18) {
                    this.infoTexts[index18 - 1] = (TextBubble) infoPage.findChildById(n10);
                }
                int index19 = 20;
                for (int n11 = 0; index19 <= 22; ++index19, ++n11) {
                    this.playerSlots[n11] = (ScrollText) infoPage.findChildById(index19);
                }

                // === 初始化显示 ===
                this.battleScreen.handleMessage(0, 0, -5, 0, null);
                // Every slot starts with the same placeholder (icon frame 7 on npcImages, quality
                // frame 0) that applyDiscipleSlots uses for an empty slot.
                for (int n12 = 0; n12 < 19; ++n12) {
                    this.slotIcons[n12].sprite = GameView.npcImages;
                    this.slotIcons[n12].frameIndex = 0;
                    this.slotIcons[n12].frame = 7;
                    this.slotIcons[n12].layout(false);
                    this.slotFrames[n12].sprite = GameView.effectImages;
                    this.slotFrames[n12].frameIndex = 0;
                    this.slotFrames[n12].frame = 0;
                    this.slotFrames[n12].layout(false);
                }
                // Both previews start in state 7, and update() resets them there each time the
                // window is shown again.
                this.previewCell.state6 = 7;
                this.pageIndicator.state6 = 7;
                // Captured after layout and before any riding offset, so that it is the true
                // baseline.
                this.savedTextY = this.previewCell.textY;
                this.gameScene.activateWindow(this.battleScreen, true);
                this.gaugeCell.sprite = GameView.faceImages;
                this.gaugeCell.layout(false);
                this.screenOpen = true;

                // Same own-versus-other branch as in update(). The own character is filled at once
                // from gameState, while another character needs a routed request carrying the
                // 4-byte id and starts with cleared labels.
                if (this.currentSect == this.gameState.playerId) {
                    this.inBattle = true;
                    GameScene2.connection.sendChar(':');
                    this.refreshLabels(false);
                    for (int i = 0; i < this.infoTexts.length; ++i) {
                        this.infoTexts[i].lines[0] = "-";
                    }
                    for (int i = 0; i < this.playerSlots.length; ++i) {
                        this.playerSlots[i].visible = false;
                        this.playerSlots[i].clipping = false;
                    }
                } else {
                    // The social tab is not cleared here for the own character, because its data
                    // only comes from applyDiscipleList.
                    this.inBattle = false;
                    final byte[] out = new byte[4];
                    GameConnection.writeInt(this.currentSect, out, 0);
                    GameScene2.connection.sendRoutedPacket((short) 0, (short) 16, (byte) 1, out);
                    this.clearLabels();
                }
                // Sent for both cases after the branch, with the viewed character's id.
                GameScene2.connection.sendIntOnly(this.currentSect);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected final void pause() {
    }

    /** 面板打开/切换: 首次加载布局，否则刷新数据 */
    @Override
    protected final byte update() {
        // The item detail view always learns whose items it is showing, even while the layout is
        // still loading.
        this.bye.ownerId = this.currentSect;
        // First open: the layout file is requested with code -31. Setting up the window and
        // sending the server requests then happen in handleMessage once the file arrives, so this
        // call returns without touching any widgets.
        if (this.battleScreen == null) {
            this.gameState = GameScene2.mapView;
            GameView.spawnEffect(107, (byte) 2, (byte) -31, this, (short) 0);
            return 0;
        }
        this.screenOpen = true;
        // An already visible window is only brought to the front. No data is requested again.
        if (this.battleScreen.visible) {
            this.gameScene.moveToLayer(this.battleScreen);
            return 0;
        }
        this.contentCell.visible = true;
        // Schedules the animated cell's image again when it has no task, no tap frame and a
        // positive modeQ. The cache id is modeQ * 50, so modeQ 2 gives 100.
        if (this.contentCell.cacheRef == null && this.contentCell.tapFrame == -1 && this.contentCell.sprite.modeQ > 0) {
            this.contentCell.cacheId = (short) (this.contentCell.sprite.modeQ * 50);
            this.contentCell.cacheRef = GameScene2.imageCacheA.schedule(this.contentCell, this.contentCell.cacheId);
        }
        this.previewCell.state6 = 7;
        this.pageIndicator.state6 = 7;
        Entity.setVisibleRecursive(this.battleScreen, true);
        // For the own character ':' is sent every time the panel is shown again, and inBattle
        // records that.
        if (this.currentSect == this.gameState.playerId) {
            this.inBattle = true;
            GameScene2.connection.sendChar(':');
            this.refreshLabels(false);
            for (int i = 0; i < this.infoTexts.length; ++i) {
                this.infoTexts[i].lines[0] = "-";
            }
            for (int i = 0; i < this.playerSlots.length; ++i) {
                this.playerSlots[i].visible = false;
                this.playerSlots[i].clipping = false;
            }
        } else {
            // Moving from the own character to another one first sends ';' so that the earlier ':'
            // is matched.
            if (this.inBattle) {
                this.inBattle = false;
                GameScene2.connection.sendChar(';');
            }
            final byte[] out = new byte[4];
            GameConnection.writeInt(this.currentSect, out, 0);
            GameScene2.connection.sendRoutedPacket((short) 0, (short) 16, (byte) 1, out);
            this.clearLabels();
        }
        // Sent for every re-show, with the viewed character's id.
        GameScene2.connection.sendIntOnly(this.currentSect);
        this.gameScene.activateWindow(this.battleScreen, true);
        return 0;
    }

    /** 用自身角色数据填充标签 */
    final void refreshLabels(final boolean refresh) {
        // Fills the labels from local state, not from a packet. refresh also redraws the attribute
        // tab, which holds most of these labels.
        this.previewCell.sprite = this.gameState.avatarSprite;
        this.previewCell.layout(false);
        // ridingFlag 1 raises the preview 25 above savedTextY, the same offset layoutFlag gives
        // another character.
        if (this.gameState.ridingFlag == 1) {
            this.previewCell.textY = (short) (this.savedTextY - 25);
        }
        // A class index of -1 shows classNames[5] as the class label.
        if (this.gameState.classIndex == -1) {
            this.classText.lines[0] = GameConstants.classNames[5];
        } else {
            this.classText.lines[0] = GameConstants.classNames[this.gameState.classIndex];
        }
        // The two weapon slot names change only when the class changes. A class of -1 is stored as
        // 0, so its names follow the first entries of both arrays.
        if (this.cachedIndex != this.gameState.classIndex) {
            if ((this.cachedIndex = this.gameState.classIndex) == -1) {
                this.cachedIndex = 0;
            }
            this.slotIcons[0].name = DisciplePanel.ACCESSORY_NAMES[this.cachedIndex];
            this.slotIcons[1].name = DisciplePanel.WEAPON_NAMES[this.cachedIndex];
        }
        this.nameText.lines[0] = this.gameState.displayName;
        this.levelText.lines[0] = String.valueOf(this.gameState.level);
        // Shows gameUi.mapX/gameUi.mapY, for example "320/450"; the MP and EXP lines below use the
        // same "a/b" format from other gameUi fields.
        this.hpText.lines[0] = String.valueOf(String.valueOf(this.gameState.gameUi.mapX)) + "/" + String.valueOf(this.gameState.gameUi.mapY);
        this.mpText.lines[0] = String.valueOf(String.valueOf(this.gameState.gameUi.mapZ)) + "/" + String.valueOf(this.gameState.gameUi.cameraX);
        this.expText.lines[0] = String.valueOf(String.valueOf(this.gameState.gameUi.screenWidth)) + "/" + String.valueOf(this.gameState.gameUi.screenHeight);
        // The remaining budget is 500 minus the amount used, for example costUsed 120 shows "380".
        this.costText.lines[0] = String.valueOf(500 - this.gameState.costUsed);
        if (refresh) {
            this.battleScreen.children[1].requestRedrawAll();
        }
        // Point buttons become visible only when the attribute tab (index 1) is selected. The
        // block runs only while the header is hidden, so it never hides buttons that are already
        // visible.
        final boolean visible = this.battleScreen.selectedIndex == 1;
        if (!this.pointsHeader.visible) {
            this.pointsHeader.visible = visible;
            this.pointsHeader.clipping = true;
            int index = 0;
            while (index < this.plusButtons.length) {
                this.plusButtons[index].visible = visible;
                this.minusButtons[index].visible = visible;
                this.plusButtons[index].clipping = true;
                this.minusButtons[index].clipping = true;
                ++index;
            }
        }
    }

    /** 接收角色基本信息：名字、外形、装备、坐骑 */
    final void applyPlayerInfo(final byte[] data) {
        // Layout used: int id at 4, name string at 8, faction byte at 26, avatar short at 28,
        // flags at 30 and 31, overlay shorts at 32..37 and level at 38. A reply for a character
        // other than the one being viewed is dropped.
        final int playerId = GameConnection.readIntLittleEndian(data, 4);
        if (playerId != this.currentSect) {
            return;
        }
        final String name = GameConnection.readUnicodeZString(data, 8);
        // The faction tag is added only when byte 26 is a valid index into the tagged faction
        // names. Otherwise the bare name shows.
        this.nameText.lines[0] = name + (data[26] >= 0 && data[26] < MainUser.factionNamesTagged.length ? MainUser.factionNamesTagged[data[26]] : "");
        // Ids 5001 and 5002 reuse sprites already held in gameState.hero. Any other id is
        // requested, and its layout and overlay steps happen later in handleMessage(-21).
        final short avatarId = GameConnection.readShort(data, 28);
        this.extraFlag = data[30];
        this.layoutFlag = data[31];
        SpriteLayer sprite = null;
        // 5001 and 5002 use the outfits held in local state. Any other id is requested and arrives
        // through handleMessage -21.
        if (avatarId == 5001) {
            sprite = this.gameState.hero.imageSet1;
        } else if (avatarId == 5002) {
            sprite = this.gameState.hero.imageSet2;
        }
        // The sprite is already here, so the preview can be laid out at once, using the same
        // riding offset rule as the -21 handler.
        if (sprite != null) {
            this.previewCell.sprite = sprite;
            this.previewCell.layout(false);
            if (this.layoutFlag == 1) {
                this.previewCell.textY = (short) (this.savedTextY - 25);
            }
        } else {
            GameView.spawnEffect(avatarId, (byte) 1, (byte) -21, this, (short) 0);
        }
        // The overlay ids are read whenever extraFlag is 1. They are requested here only when the
        // base sprite is already present; otherwise the -21 handler requests them after the sprite
        // loads.
        if (this.extraFlag == 1) {
            this.itemIdA = GameConnection.readShort(data, 32);
            this.itemIdB = GameConnection.readShort(data, 34);
            this.itemIdC = GameConnection.readShort(data, 36);
            if (sprite != null) {
                if (this.itemIdC > 0) {
                    GameView.spawnEffect(this.itemIdC, (byte) 3, (byte) -22, this, (short) 0);
                }
                if (this.itemIdB > 0) {
                    GameView.spawnEffect(this.itemIdB, (byte) 3, (byte) -22, this, (short) 0);
                }
                if (this.itemIdA > 0) {
                    GameView.spawnEffect(this.itemIdA, (byte) 3, (byte) -22, this, (short) 0);
                }
            }
        } else {
            this.itemIdA = 0;
            this.itemIdB = 0;
            this.itemIdC = 0;
        }
        // Equipment slots start at 40. applyDiscipleSlots returns the offset where its data ends,
        // and mount data begins at that offset.
        this.levelText.lines[0] = String.valueOf(GameConnection.readShort(data, 38));
        this.applyEquipment(data, this.applyDiscipleSlots(data, 40));
        this.battleScreen.children[0].requestRedrawAll();
    }

    /** 接收属性数据 → 填充属性页 */
    final void applyStats(final byte[] data, int offset) {
        // Fixed layout: int pairs at 4/8 and 12/16, ints at 20 and 24, shorts at 28, 30 and 32.
        // The offset parameter only places the six base stats and the cost short that follows
        // them.
        int value = GameConnection.readIntLittleEndian(data, 4);
        this.attackText.lines[0] = String.valueOf(String.valueOf(value)) + " - " + String.valueOf(GameConnection.readIntLittleEndian(data, 8));
        value = GameConnection.readIntLittleEndian(data, 12);
        this.defenseText.lines[0] = String.valueOf(String.valueOf(value)) + " - " + String.valueOf(GameConnection.readIntLittleEndian(data, 16));
        value = GameConnection.readIntLittleEndian(data, 20);
        this.speedText.lines[0] = String.valueOf(value);
        value = GameConnection.readIntLittleEndian(data, 24);
        this.hitText.lines[0] = String.valueOf(value);
        value = GameConnection.readShort(data, 28);
        this.dodgeText.lines[0] = String.valueOf((int) value);
        value = GameConnection.readShort(data, 30);
        this.critText.lines[0] = String.valueOf((int) value);
        this.pendingPoints = GameConnection.readShort(data, 32);
        this.pointsText.lines[0] = String.valueOf((int) this.pendingPoints);
        // Adds the 30 bytes of fixed fields to offset. For example offset 4 gives 34, the six
        // stats take 34..45 and the cost short is at 46.
        offset += 4 + 4 + 4 + 4 + 4 + 4 + 2 + 2 + 2;
        int index = 0;
        while (index < 6) {
            this.baseStats[index] = GameConnection.readShort(data, offset);
            this.statTexts[index].lines[0] = String.valueOf((int) this.baseStats[index]);
            ++index;
            offset += 2;
        }
        // Overwrites the cost label that refreshLabels sets from local state.
        value = GameConnection.readShort(data, offset);
        this.costText.lines[0] = String.valueOf((int) value);
        // A locked header means this reply was not preceded by a commit, so the pending extras are
        // kept. After a commit it is unlocked, so this reply locks it again, zeroes extraStats and
        // restores the yellow colour. The labels already show base values from the loop above.
        if (!this.pointsHeader.locked) {
            this.pointsHeader.locked = true;
            int index2 = 0;
            while (index2 < 6) {
                this.plusButtons[index2].locked = true;
                this.minusButtons[index2].locked = true;
                if (this.extraStats[index2] != 0) {
                    this.extraStats[index2] = 0;
                    this.statTexts[index2].color = -256;
                }
                ++index2;
            }
        }
        // The equipment tab's summary copies the text just written to the attribute labels, so
        // both tabs always show the same figures.
        this.hitSummary.lines[0] = this.hitText.lines[0];
        this.speedSummary.lines[0] = this.speedText.lines[0];
        this.defenseSummary.lines[0] = this.defenseText.lines[0];
        this.attackSummary.lines[0] = this.attackText.lines[0];
        this.battleScreen.children[0].requestRedrawAll();
        this.battleScreen.children[1].requestRedrawAll();
    }

    /** 接收坐骑数据 → 填充坐骑页 */
    final void applyEquipment(final byte[] data, int offset) {
        // Despite its name, this parses mount data: a short id, then when the id is positive the
        // level short, the exp int, six stat shorts and a name string. The mount image is
        // requested with pageIndicator as the target.
        final short mountId = GameConnection.readShort(data, offset);
        offset += 2;
        if (mountId > 0) {
            // The hp..crit shorts are read in the order hp, atk, def, speed, dodge, crit, which is
            // not the layout id order of 32..37 (speed 35, crit 36, dodge 37).
            GameView.spawnEffect(mountId, (byte) 1, (byte) -21, this.pageIndicator, (short) 0);
            this.riderLevel.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderExp.lines[0] = String.valueOf(GameConnection.readIntLittleEndian(data, offset));
            offset += 4;
            this.riderHp.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderAtk.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderDef.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderSpeed.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderDodge.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderCrit.lines[0] = String.valueOf((int) GameConnection.readShort(data, offset));
            offset += 2;
            this.riderName.lines[0] = GameConnection.readUnicodeZString(data, offset);
            // The name colour uses the item kind shown in equipment slot 11, and out-of-range
            // values fall back to channelColors[0].
            final int colorIndex = this.slotIcons[11].frame;
            this.riderName.color = colorIndex >= 0 && colorIndex < GameConstants.channelColors.length
                    ? GameConstants.channelColors[colorIndex] : GameConstants.channelColors[0];
        } else {
            // No mount: any image held or pending on the preview button is released, and every
            // stat shows "0".
            DisciplePanel.releaseSlot(this.pageIndicator);
            this.riderLevel.lines[0] = "0";
            this.riderExp.lines[0] = "0";
            this.riderHp.lines[0] = "0";
            this.riderAtk.lines[0] = "0";
            this.riderDef.lines[0] = "0";
            this.riderSpeed.lines[0] = "0";
            this.riderDodge.lines[0] = "0";
            this.riderCrit.lines[0] = "0";
            this.riderName.lines[0] = "【无坐骑】";
            this.riderName.color = GameConstants.channelColors[0];
        }
        // The animated cell is hidden once mount data has arrived, whether or not a mount exists.
        this.contentCell.visible = false;
        this.battleScreen.children[2].requestRedrawAll();
    }

    /** 解析外形图标、职业与装备槽，返回其后的偏移 */
    final int applyDiscipleSlots(final byte[] data, final int start) {
        // Layout from start: status byte, progress byte, avatar short, portrait short, class byte,
        // mode byte, then slot records and finally 19 badge shorts. Returns the offset just past
        // the last badge.
        int offset = start + 1;
        final byte status = data[start];
        int pos = offset + 1;
        int progress = data[offset];
        this.stateCell.frameIndex = 0;
        this.stateCell.frame = status;
        this.stateCell.normalFrame = this.stateCell.frame;
        this.stateCell.hoverFrame = this.stateCell.normalFrame;
        // The avatar id is read only when status is positive, but its two bytes are always skipped
        // below so that later fields stay aligned.
        if (status > 0) {
            GameView.spawnEffect(GameConnection.readShort(data, pos), (byte) 1, (byte) -21, this.avatarCell, (short) 0);
        } else {
            DisciplePanel.releaseSlot(this.avatarCell);
        }
        // Only skips the two bytes of the avatar id, whether or not it was read.
        offset = pos + 2;
        // A positive progress value requests the portrait and shows gauge frame progress - 2, so
        // progress 5 shows frame 3. Zero or a negative value releases the portrait and resets the
        // gauge to frame 0.
        if (progress > 0) {
            GameView.spawnEffect(GameConnection.readShort(data, offset), (byte) 1, (byte) -21, this.portraitCell, (short) 0);
            this.gaugeCell.frameIndex = 0;
            progress -= 2;
            this.gaugeCell.frame = (byte) progress;
            this.gaugeCell.normalFrame = this.gaugeCell.frame;
            this.gaugeCell.hoverFrame = this.gaugeCell.normalFrame;
        } else {
            DisciplePanel.releaseSlot(this.portraitCell);
            this.gaugeCell.frameIndex = 0;
            this.gaugeCell.frame = 0;
            this.gaugeCell.normalFrame = 0;
            this.gaugeCell.hoverFrame = 0;
        }
        offset += 2;
        // === 职业 ===
        if (data[offset] < 0 || data[offset] >= GameConstants.classNames.length) {
            this.classText.lines[0] = GameConstants.classNames[5];
        } else {
            this.classText.lines[0] = GameConstants.classNames[data[offset]];
        }
        // The raw byte is compared and stored, then clamped to 0 if it is outside either name
        // array, so the weapon slot names never index past the arrays.
        if (this.cachedIndex != data[offset]) {
            this.cachedIndex = data[offset];
            if (this.cachedIndex < 0 || this.cachedIndex >= DisciplePanel.ACCESSORY_NAMES.length
                    || this.cachedIndex >= DisciplePanel.WEAPON_NAMES.length) {
                this.cachedIndex = 0;
            }
            this.slotIcons[0].name = DisciplePanel.ACCESSORY_NAMES[this.cachedIndex];
            this.slotIcons[1].name = DisciplePanel.WEAPON_NAMES[this.cachedIndex];
        }
        ++offset;
        pos = offset + 1;
        int first;
        int end;
        // 1 表示只更新单个槽位，槽位号同时是第一条记录的槽位字节
        if (data[offset] == 1) {
            first = data[pos];
            end = first + 1;
        } else {
            end = 19;
            first = 0;
        }
        // Each record begins with a slot byte and a kind byte. Kind -1 marks an empty slot of two
        // bytes. Any other kind adds quality, maxHp and flagL bytes plus one byte never read, the
        // icon short, the maxMp short and a name string. A 3-character name makes an 18-byte
        // record.
        for (; first < end; first++) {
            offset = pos + 1;
            final byte slot = data[pos];
            pos = offset + 1;
            final byte itemKind = data[offset];
            // A slot index outside the arrays still has its record fully consumed, so later
            // records are read from the right offset, but no widget is changed.
            final boolean inRange = slot >= 0 && slot < this.slotIcons.length;
            // An empty slot goes back to the placeholder frames and loses its userData, so a tap
            // on it opens nothing.
            if (itemKind == -1) {
                if (!inRange) {
                    continue;
                }
                this.slotIcons[slot].hasBorder = true;
                this.slotIcons[slot].frameIndex = 0;
                this.slotIcons[slot].frame = 7;
                if (this.slotBadges[slot].sprite != null) {
                    DisciplePanel.releaseSlot(this.slotBadges[slot]);
                }
                if (this.slotLabels[slot].sprite != null) {
                    DisciplePanel.releaseSlot(this.slotLabels[slot]);
                }
                this.slotLabels[slot].userData = null;
                this.slotFrames[slot].frameIndex = 0;
                this.slotFrames[slot].frame = 0;
            } else {
                // The item stores its slot negated, which is the form the unequip handler in
                // getPower reads back. ownerType 3 is set on every equipped item built here.
                final GroundItem equipItem = new GroundItem();
                equipItem.slot = (byte) (-slot);
                equipItem.kind = itemKind;
                equipItem.quality = data[pos];
                equipItem.maxHp = data[pos + 1];
                equipItem.flagL = data[pos + 2];
                pos += 4;
                final short iconId = GameConnection.readShort(data, pos);
                pos += 2;
                equipItem.originY = iconId;
                equipItem.maxMp = GameConnection.readShort(data, pos);
                pos += 2;
                equipItem.name = GameConnection.readUnicodeZString(data, pos);
                // Moves past the name as UTF-16 plus a two-byte terminator, for example 4
                // characters take 10 bytes.
                pos += equipItem.name.length() * 2 + 2;
                equipItem.ownerType = 3;
                if (inRange) {
                    this.slotIcons[slot].hasBorder = false;
                    this.slotIcons[slot].frameIndex = 0;
                    this.slotIcons[slot].frame = itemKind;
                    this.slotFrames[slot].frameIndex = 0;
                    this.slotFrames[slot].frame = equipItem.quality;
                    GameView.spawnEffect(iconId, (byte) 1, (byte) -21, this.slotLabels[slot], (short) 0);
                    this.slotLabels[slot].userData = equipItem;
                }
            }
        }
        // All 19 badge ids follow every time, even in single-slot mode. A positive id requests the
        // badge image, and any other value releases a badge that is showing.
        int index2 = 0;
        while (index2 < 19) {
            final short badgeId = GameConnection.readShort(data, pos);
            pos += 2;
            if (badgeId > 0) {
                GameView.spawnEffect(badgeId, (byte) 1, (byte) -21, this.slotBadges[index2], (short) 0);
            } else if (this.slotBadges[index2].sprite != null) {
                DisciplePanel.releaseSlot(this.slotBadges[index2]);
            }
            ++index2;
        }
        // The caller reads mount data from this offset.
        return pos;
    }

    /** 接收社会关系数据：阵营、身份、帮会、家族、师徒 */
    final void applyDiscipleList(final byte[] body, final int start) {
        // Faction, title, guild id and guild name come from fixed offsets 8..12, while later
        // fields follow pos. With start 4, pos reaches 12 after the next step, the same place the
        // fixed reads use. A reply for another character is dropped.
        final int playerId = GameConnection.readIntLittleEndian(body, 4);
        int pos = start + 4;
        if (this.currentSect != playerId) {
            return;
        }
        // Together with the += 3 below, this moves pos to start + 8.
        pos++;
        // Out-of-range faction or title bytes show "-" instead of throwing.
        this.infoTexts[0].lines[0] = body[8] >= 0 && body[8] < MainUser.factionNames.length ? MainUser.factionNames[body[8]] : "-";
        this.infoTexts[1].lines[0] = DisciplePanel.nameAt(DisciplePanel.commonerTitles, body[9]);
        final short guildId = GameConnection.readShort(body, 10);
        pos += 1 + 2;
        // Example: a 4-character guild name at 12 ends at 22, where the rank byte is read, and the
        // clan id then starts at 23.
        if (guildId > 0) {
            this.infoTexts[2].lines[0] = GameConnection.readUnicodeZString(body, 12); // 帮会名
            final int rankPos = this.infoTexts[2].lines[0].length() * 2 + 2 + 12;
            pos = rankPos + 1;
            this.infoTexts[3].lines[0] = DisciplePanel.nameAt(DisciplePanel.guildRanks, body[rankPos]); // 帮会职位
        } else {
            this.infoTexts[2].lines[0] = "-";
            this.infoTexts[3].lines[0] = "-";
        }
        // Without a guild, the clan id is read straight after the guild id. With a guild, it is
        // read after the guild rank byte.
        final short clanId = GameConnection.readShort(body, pos);
        pos += 2;
        if (clanId > 0) {
            this.infoTexts[4].lines[0] = GameConnection.readUnicodeZString(body, pos); // 家族名
            final int rankPos = this.infoTexts[4].lines[0].length() * 2 + 2 + pos;
            pos = rankPos + 1;
            this.infoTexts[5].lines[0] = DisciplePanel.nameAt(DisciplePanel.clanRanks, body[rankPos]); // 家族职位
        } else {
            this.infoTexts[4].lines[0] = "-";
            this.infoTexts[5].lines[0] = "-";
        }
        // An int shown unformatted on the social tab, followed by the mentor field that decides
        // which of the three formats below is parsed.
        final int value = GameConnection.readIntLittleEndian(body, pos);
        pos += 4;
        this.infoTexts[6].lines[0] = String.valueOf(value);
        // -1=无师徒关系 0=徒弟列表 其他=师父 id
        final int mentorId = GameConnection.readIntLittleEndian(body, pos);
        pos += 4;
        // Relationship slots are locked when viewing the own character and unlocked when viewing
        // others.
        if (this.currentSect == this.gameState.playerId) {
            this.playerSlots[0].locked = true;
            this.playerSlots[1].locked = true;
            this.playerSlots[2].locked = true;
        } else {
            this.playerSlots[0].locked = false;
            this.playerSlots[1].locked = false;
            this.playerSlots[2].locked = false;
        }
        switch (mentorId) {
            case -1:
                this.infoTexts[7].lines[0] = "-";
                this.infoTexts[8].lines[0] = "-";
                this.playerSlots[0].visible = false;
                this.playerSlots[0].clipping = false;
                this.playerSlots[1].visible = false;
                this.playerSlots[1].clipping = false;
                this.playerSlots[2].visible = false;
                this.playerSlots[2].clipping = false;
                break;
            case 0: {
                this.playerSlots[0].visible = false;
                this.playerSlots[0].clipping = false;
                // Apprentice mode: a count byte follows. Count 1 or 2 reads that many (id int,
                // name, state int) entries, and a state of -1 shows an offline text instead of the
                // number.
                int cursor = pos + 1;
                switch (body[pos]) {
                    case 1: {
                        final Label2 apprentice = new Label2();
                        apprentice.size = GameConnection.readIntLittleEndian(body, cursor);
                        cursor += 4;
                        apprentice.text = GameConnection.readUnicodeZString(body, cursor);
                        // The state int starts right after the name and its two-byte terminator.
                        final int statePos = cursor + (apprentice.text.length() * 2 + 2);
                        this.playerSlots[1].name = apprentice.text;
                        this.playerSlots[1].visibleText = apprentice.text;
                        this.playerSlots[1].userData = apprentice;
                        final int state = GameConnection.readIntLittleEndian(body, statePos);
                        pos = statePos + 4;
                        if (state == -1) {
                            this.infoTexts[7].lines[0] = "【不在线】";
                        } else {
                            this.infoTexts[7].lines[0] = String.valueOf(state);
                        }
                        this.playerSlots[1].visible = true;
                        this.playerSlots[1].clipping = true;
                        this.infoTexts[8].lines[0] = "-";
                        this.playerSlots[2].visible = false;
                        this.playerSlots[2].clipping = false;
                        break;
                    }
                    case 2: {
                        final Label2 apprentice = new Label2();
                        apprentice.size = GameConnection.readIntLittleEndian(body, cursor);
                        cursor += 4;
                        apprentice.text = GameConnection.readUnicodeZString(body, cursor);
                        final int statePos = cursor + (apprentice.text.length() * 2 + 2);
                        this.playerSlots[1].name = apprentice.text;
                        this.playerSlots[1].visibleText = apprentice.text;
                        this.playerSlots[1].userData = apprentice;
                        final int state = GameConnection.readIntLittleEndian(body, statePos);
                        int nextPos = statePos + 4;
                        if (state == -1) {
                            this.infoTexts[7].lines[0] = "下线";
                        } else {
                            this.infoTexts[7].lines[0] = String.valueOf(state);
                        }
                        this.playerSlots[1].visible = true;
                        this.playerSlots[1].clipping = true;
                        // The second apprentice entry starts right after the first entry's state
                        // int and fills slot 2 and text 8.
                        final Label2 apprentice2 = new Label2();
                        apprentice2.size = GameConnection.readIntLittleEndian(body, nextPos);
                        nextPos += 4;
                        apprentice2.text = GameConnection.readUnicodeZString(body, nextPos);
                        final int statePos2 = nextPos + (apprentice2.text.length() * 2 + 2);
                        this.playerSlots[2].name = apprentice2.text;
                        this.playerSlots[2].visibleText = apprentice2.text;
                        this.playerSlots[2].userData = apprentice2;
                        final int state2 = GameConnection.readIntLittleEndian(body, statePos2);
                        pos = statePos2 + 4;
                        if (state2 == -1) {
                            this.infoTexts[8].lines[0] = "下线";
                        } else {
                            this.infoTexts[8].lines[0] = String.valueOf(state2);
                        }
                        this.playerSlots[2].visible = true;
                        this.playerSlots[2].clipping = true;
                        break;
                    }
                    default:
                        this.infoTexts[7].lines[0] = "-";
                        this.infoTexts[8].lines[0] = "-";
                        this.playerSlots[1].visible = false;
                        this.playerSlots[1].clipping = false;
                        this.playerSlots[2].visible = false;
                        this.playerSlots[2].clipping = false;
                        // Any other count means no entries are parsed, and pos moves only past the
                        // count byte.
                        pos = cursor;
                        break;
                }
                break;
            }
            // Any other value is the mentor's id, and the mentor's name follows. Only slot 0 is
            // shown, and its Label2 holds the id so that the view action can open that character.
            default: {
                final Label2 mentor = new Label2();
                this.playerSlots[0].visible = true;
                this.playerSlots[0].clipping = true;
                mentor.size = mentorId;
                mentor.text = GameConnection.readUnicodeZString(body, pos);
                pos += mentor.text.length() * 2 + 2;
                this.playerSlots[0].name = mentor.text;
                this.playerSlots[0].visibleText = this.playerSlots[0].name;
                this.playerSlots[0].userData = mentor;
                this.infoTexts[7].lines[0] = "-";
                this.infoTexts[8].lines[0] = "-";
                this.playerSlots[1].visible = false;
                this.playerSlots[1].clipping = false;
                this.playerSlots[2].visible = false;
                this.playerSlots[2].clipping = false;
                break;
            }
        }
        // Three ints end the packet: text 9 shows one value, text 10 shows "a/b" from the next
        // two, and text 11 the last one, read at pos + 8 without moving pos.
        this.infoTexts[9].lines[0] = String.valueOf(GameConnection.readIntLittleEndian(body, pos));
        pos += 4;
        this.infoTexts[10].lines[0] = String.valueOf(String.valueOf(GameConnection.readIntLittleEndian(body, pos))) + "/" + GameConnection.readIntLittleEndian(body, pos + 4);
        this.infoTexts[11].lines[0] = String.valueOf(GameConnection.readIntLittleEndian(body, pos + 8));
        // The social tab is redrawn only when it is the selected tab (index 3).
        if (this.battleScreen.selectedIndex == 3) {
            this.battleScreen.currentChild.requestRedrawAll();
        }
    }

}
