/*
 * Runs a forge window in which one centre item is strengthened or merged using materials taken
 * from a bag list, and sends the request to the server. The widgets come from a panel asset
 * handled in handleMessage. Until then most fields are null, and getRange nulls them again on
 * close, so update asks for the panel again. getPower dispatches on an id: 8, 21 and 31 read the
 * bag and slot grids of the same widget ids, 6 auto-fills, 7 builds the request and 42 places the
 * selected item. Taps that change slotIndex are followed by refreshPreview, which recomputes cost
 * and rate and may push unfit materials back to the bag. handleServerResult applies the reply,
 * consuming materials and swapping in the resulting centre item.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Panel for strengthening (adding stars to) and merging items. The item being worked on sits in the
 * centre of a 3x3 slot grid and the materials fill the other slots; the bag list supplies both.
 * Slot indices are kept as bytes, -1 meaning an empty slot.
 */
public final class ForgePanel extends Action implements MetricsSource {

    GameScene2 gameCore;
    Panel uiContext;
    TabPanel playerState;
    GridView primaryGrid;       // strengthen slots
    GridView secondaryGrid;     // merge slots
    GridView backpackGrid;      // bag list
    /**
     * Bag item chosen by the last first tap on a bag cell; a second tap on it, or command 42,
     * places this item into the slots.
     */
    GroundItem selectedItem;
    
    /**
     * Holds the bag-list index (row * colCount + col) of the item in each of the nine slots. Both
     * tabs share it, and [1][1] is the centre item.
     */
    byte[][] slotIndex;
    /**
     * Number of bag-list cells that hold items. It bounds the scans in auto-fill and in
     * handleServerResult, and rises by one when a reply appends a new bag cell.
     */
    int itemCount;
    
    TextBubble goldText;
    TextBubble stoneText;
    
    /**
     * Shows the outcome picture after a reply; message -7 hides it again.
     */
    TextButton progressImage;
    /**
     * Task scheduled after each positive or zero reply; it is cancelled on message -7 and on
     * close.
     */
    ScheduledTask pendingDialog;
    
    /**
     * Holds the silver cost of the current setup as text; submit parses it back to check the
     * player's silver.
     */
    TextBubble resultText;
    TextBubble costText;
    TextBubble rateText;
    /**
     * When toggled, the check uses bound silver (bindSilver) instead of silver, and the request
     * carries 1 instead of 0 in byte 5.
     */
    TextLabel2 bindSettings;
    
    /**
     * Locked after each reply and unlocked just before a request is sent.
     */
    AnimatedSprite leftPanel;
    AnimatedSprite rightPanel;
    
    TextButton tipIcon;
    
    TextButton warningIcon;
    
    BagScene screenHost;
    MainUser playerData;
    
    ItemDetailPanel previewPanel;
    TextBubble hintLabel;
    TextBubble tipLabel;
    TextButton frameImage;
    TextButton frameImageAlt;
    TextButton highlightImage;
    TextButton decorImage;


    /**
     * Material value needed for a 100% rate when raising a centre to star count flagL + 1, indexed
     * by the target star count. Each entry is about 2.5 times the one before: 40, 100, 250, 625,
     * 1562.
     */
    public static final int[] starCost = new int[] {
                    40,100,250, 625,1562,3906,9765,24414,61035,
                    152587,381469,953674,2384185,5960464,14901161,37252902};
    /**
     * Value of one merge material by its quality, and the value a merge centre of quality q needs
     * at index q + 1; each step is five times the one before.
     */
    public static final int[] qualityCost = new int[] {20,100,500,2500,12500,62500,312500};
    /**
     * Value of one gem by its level (maxHp), and the total a gem merge needs for the next level.
     * Entry k equals starCost[k - 1], so a level-1 gem adds 40.
     */
    public static final int[] levelCost = new int[] {
        0,40,100,250,625,1562,3906,9765,24414,61035,
        152587,381469,953674,2384185,5960464,14901161,37252902};
    /**
     * Per-star silver base for strengthening, multiplied by the level band ((maxHp + 20) / 20) *
     * 20.
     */
    public static final int[] starBaseValue  = new int[] {2, 4, 7, 11, 17, 30, 35, 41, 48, 55, 62, 70, 81, 92, 103, 103};
    /**
     * Silver cost of merging a gem, indexed by the gem's level.
     */
    public static final int[] gemBaseValue    = new int[] {0, 70, 140, 245, 385, 595, 1050, 1225, 1435, 1680, 1925, 2170, 2450};
    /**
     * Per-quality silver base for merging anything other than a gem, multiplied by the same level
     * band.
     */
    public static final int[] qualityBaseValue = new int[] {2, 3, 5, 7, 8, 9, 11};

    /**
     * Starts with all nine slots empty. The widgets are not built here; they are set when the
     * panel asset arrives in handleMessage.
     */
    public ForgePanel(GameScene2 core, MainUser data, BagScene sceneHost) {
        gameCore = core;
        playerData = data;
        screenHost = sceneHost;
        slotIndex = new byte[3][3];
        for(int i = 0;i < 3;i++) {
            for(int j = 0;j < 3;j++) {
                slotIndex[i][j] = -1;
            }
        }
        // Created up front so getRange can dispose its sprite even if nothing was previewed.
        previewPanel = new ItemDetailPanel(this, "放入");
    }

    /** Puts the item of the given slot back into its bag cell. */
    private void returnSlotItem(GridView tgt, int x, int y) {
        NumberDisplay dt = tgt.cells[x][y];
        // slotIndex[x][y] must not be -1. The stored bag-list index is split back into row (index
        // / colCount) and column (index % colCount).
        NumberDisplay bt = backpackGrid.cells[slotIndex[x][y] / backpackGrid.colCount][slotIndex[x][y] % backpackGrid.colCount];
        // A count of 0 means the bag cell was emptied when the item moved out, so its icon,
        // quality frame and marker are copied back from the slot. Otherwise only the shown count
        // goes up.
        if(bt.triggerId == 0) {
            bt.triggerId = 1;
            bt.frameCounters[1] = 0;
            bt.frames[1] = dt.frames[1];
            bt.frameIndices[0] = dt.frameIndices[0];
            bt.frameIndices[2] = dt.frameIndices[2];
            bt.frameIndices[1] = dt.frameIndices[1];
        }
        else {
            bt.triggerId++;
            bt.count(bt.triggerId);
        }
        // Resets the slot to the values every empty cell gets at setup; the caller must still set
        // slotIndex to -1.
        dt.frameIndices[0] = 7;
        dt.frameIndices[2] = 0;
        dt.frames[1] = null;
        dt.tag = null;
        
            dt.notifyMoved();
    }

    /** Recomputes cost and success rate from the current slots; returns the rate in percent. */
    private int refreshPreview() {
        int res = 0;
        GroundItem sd;
        GridView wgd;
        int tp;
        // The page whose triggerId is 1 is the strengthen page; any other page is treated as
        // merge.
        if(playerState.currentChild.triggerId == 1) {
            wgd = primaryGrid;
            tp = 0;
        }
        else {
            wgd = secondaryGrid;
            tp = 1;
        }
        // The first value computed into res is the silver cost, stored in resultText. res is then
        // reused for the success rate in percent, which is what the method returns.
        if(wgd.cells[1][1].tag != null) {
            sd = (GroundItem)wgd.cells[1][1].tag;
            if(tp != 0) {
                if(sd.kind == 4 && sd.subKind == 0) {
                    res = gemBaseValue[sd.maxHp];
                } else
                    res = qualityBaseValue[sd.quality] * ((sd.maxHp + 20) / 20) * 20;
            } else {
                // Example: flagL 0 and maxHp 10 give 2 * (30 / 20 = 1) * 20 = 40 silver; maxHp 45
                // gives 2 * 3 * 20 = 120.
                res = starBaseValue[sd.flagL] * ((sd.maxHp + 20) / 20) * 20;
            }
            resultText.lines[0] = String.valueOf(res);
            int cur = 0;
            // Materials are summed in row-major order. Any that no longer fit the centre are sent
            // back to the bag here, so calling this method can change the slots.
            for(int i = 0;i < 3;i++) {
                for(int j = 0;j < 3;j++) {
                    if(slotIndex[i][j] == -1 || (i == 1 && j == 1))
                        continue;
                    NumberDisplay dt = wgd.cells[i][j];
                    GroundItem tg = (GroundItem)dt.tag;
                    if(tp != 0) {
                        if(sd.kind == 3) {
                            // Equipment centre: a material more than 20 levels below the centre is
                            // sent back.
                            if(tg.maxHp + 20 < sd.maxHp) {
                                returnSlotItem(wgd, i, j);
                                slotIndex[i][j] = -1;
                                continue;
                            }
                        } else {
                            // Other centres: a material above the centre in level or in quality is
                            // sent back.
                            if(tg.maxHp > sd.maxHp || tg.quality > sd.quality) {
                                returnSlotItem(wgd, i, j);
                                slotIndex[i][j] = -1;
                                continue;
                            }
                        }
                        if(sd.kind != 4 || sd.subKind != 0) {
                            
                                // A higher-quality equipment material adds its own value minus
                                // twice the value one quality lower. For quality 2 that is 500 -
                                // 100 - 100 = 300.
                                if(sd.kind == 3 && tg.quality > sd.quality) {
                                    cur += (qualityCost[tg.quality] - qualityCost[tg.quality - 1] - qualityCost[tg.quality - 1]);
                                } else
                                    cur += qualityCost[tg.quality];
                            
                        } else {
                            // Gem centre: each gem adds the value of its level, so a level-1 gem
                            // adds 40.
                            cur += levelCost[tg.maxHp];
                        }
                    } else {
                        // Strengthening counts only gems; any other material is moved back to the
                        // bag.
                        if(tg.kind != 4 || tg.subKind != 0) {
                            returnSlotItem(wgd, i, j);
                        } else
                            cur += levelCost[tg.maxHp];
                    }
                }
            }
            if(tp != 0) {
                if(sd.kind == 4 && sd.subKind == 0) {
                    // Gem merge: the rate is the material value against the next level's need. A
                    // level-1 centre needs levelCost[2] = 100, so two level-1 gems (80) give 80%.
                    res = cur * 100 / levelCost[sd.maxHp + 1];
                    int dnt = cur - levelCost[sd.maxHp + 1];
                    // Excess over 100% becomes a chance of jumping two levels, and this split is
                    // only computed below level 11. Four level-1 gems on a level-1 centre give
                    // 160, an excess of 60, and 60 * 100 / 250 = 24% for level 3 against 76% for
                    // level 2.
                    if(dnt > 0 && sd.maxHp < 11) {
                        int dt = dnt * 100 / levelCost[sd.maxHp + 2];
                        costText.lines[0] = (sd.maxHp + 2) + "级:" + dt + '%';
                        rateText.lines[0] = " " + (sd.maxHp + 1) + "级:" + (100 - dt) + '%';
                        rateText.color = GameConstants.channelColors[sd.quality];
                        costText.color = GameConstants.channelColors[sd.quality];
                    } else {
                        costText.lines[0] = "";
                        rateText.lines[0] = (sd.maxHp + 1) + "级:" + res + '%';
                        rateText.color = GameConstants.channelColors[sd.quality];
                    }
                } else {
                    // Non-gem merge: a quality-0 centre needs qualityCost[1] = 100, so two
                    // quality-0 materials (20 each) give 40%.
                    res = cur * 100 / qualityCost[sd.quality + 1];
                    int dnt = cur - qualityCost[sd.quality + 1];
                    // Excess is split the same way, capped at 100 and only below quality 5. Each
                    // share is coloured with the quality it leads to.
                    if(dnt > 0 && sd.quality < 5) {
                        int dt = dnt * 100 / qualityCost[sd.quality + 2];
                        if(dt > 100) dt = 100;
                        costText.lines[0] = dt + "%";
                        costText.color = GameConstants.channelColors[sd.quality + 2];
                        rateText.lines[0] = " " + (100 - dt) + '%';
                        rateText.color = GameConstants.channelColors[sd.quality + 1];
                    } else {
                        costText.lines[0] = "";
                        rateText.lines[0] = res + "%";
                        rateText.color = GameConstants.channelColors[sd.quality + 1];
                    }
                }
            } else {
                // Strengthen: flagL 0 needs starCost[1] = 100, so two level-1 gems (40 each) give
                // 80%.
                res = cur * 100 / starCost[sd.flagL + 1];
                // Above 100%, the player gets a message and the text shows 100%. The uncapped rate
                // is still returned, which also ends the auto-fill loop.
                if(cur > starCost[sd.flagL + 1]) {
                    com.BriraRix.scene.GameView.touchController.setMessage("装备强化概率超过了100%，为了节约成本，建议您按需调整下", tipIcon.originX, (short)(tipIcon.originY + tipIcon.height));
                    rateText.lines[0] = (sd.flagL + 1) + "星:100%";
                } else
                    rateText.lines[0] = (sd.flagL + 1) + "星:" + res + '%';
                costText.lines[0] = "";
                rateText.color = GameConstants.channelColors[sd.quality];
            }
            
                uiContext.requestRedrawAll();
        } else {
            // With no centre item, all three texts are cleared and the rate is 0.
            res = 0;
            resultText.lines[0] = "";
            rateText.lines[0] = "";
            costText.lines[0] = "";
            
                uiContext.requestRedrawAll();
        }
        return res;
    }

    @Override
    public final byte evaluate(int hp, int p, byte a) {
        return 0;
    }

    @Override
    public final int count(int at) {
        return 0;
    }

    @Override
    public final int getRange(Panel window, short id) {
        // Only the close event whose id matches this panel's window tears it down; any other id is
        // ignored.
        if(id == uiContext.triggerId) {
            // Checked before previewPanel is set to null below.
            if(previewPanel != null && previewPanel.sprite != null) {
                previewPanel.sprite.dispose();
            }
            // Unbinding uses uiContext, so it runs before the field is cleared. Afterwards
            // uiContext is null, so update asks for the panel again and handleServerResult drops
            // late replies.
            playerData.unbindScene(uiContext);
            if(pendingDialog != null) {
                AnimationThread.cancelTask(pendingDialog);
                pendingDialog = null;
            }
            uiContext = null;
            resultText = null;
            rateText = null;
            costText = null;
            goldText = null;
            stoneText = null;
            progressImage = null;
            playerState = null;
            backpackGrid = null;
            primaryGrid = null;
            secondaryGrid = null;
            selectedItem = null;
            slotIndex = null;
            bindSettings = null;
            warningIcon = null;
            tipIcon = null;
            leftPanel = null;
            rightPanel = null;
            previewPanel = null;
            hintLabel = null;
            tipLabel = null;
            frameImage = null;
            frameImageAlt = null;
            highlightImage = null;
            decorImage = null;
            screenHost.shop = null;
        }
        return 0;
    }

    @Override
    public final int getLevel(Entity a) {
        return 0;
    }

    @Override
    public final int getPower(Entity src, short curVel) {
        // curVel selects the command: 6 auto-fill, 7 submit, 8 bag tap, 21 and 31 slot taps, 42
        // place; any other id does nothing.
        switch(curVel) {
            case 6: {
                // fill the free slots automatically until the rate reaches 100%
                int cur = 0;
                // begin is the bag-list scan position and persists across rounds. Each round
                // resumes at the last cell used, which is tried again while its count stays above
                // zero.
                int begin = 0;
                int tp;
                int enptyx, emptyy = 0;
                GridView wgd;
                if(playerState.currentChild.triggerId == 1) {
                    wgd = primaryGrid;
                    tp = 0;
                    // Auto-fill needs a centre item first; the message names the task of the
                    // current page.
                    if(slotIndex[1][1] == -1) {
                        com.BriraRix.scene.GameView.touchController.setMessage("请首先从右边的列表中选择要强化的装备！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                        return 0;
                    }
                } else {
                    tp = 1;
                    wgd = secondaryGrid;
                    if(slotIndex[1][1] == -1) {
                        com.BriraRix.scene.GameView.touchController.setMessage("请首先从右边的列表中选择要合成的物品！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                        return 0;
                    }
                }
                GroundItem sd = (GroundItem)wgd.cells[1][1].tag;
                NumberDisplay dt = null;
                boolean flg;
                // Each round puts one material into the first empty slot and reads the new rate.
                // The loop stops at 100%, when no slot is free, or when no suitable bag item
                // remains.
                while(cur < 100) {
                    enptyx = -1;
                    // The outer condition stops the search after the row in which the first empty
                    // slot was found.
                    for(int i = 0;i < 3 && enptyx == -1;i++) {
                        for(int j = 0;j < 3;j++) {
                            if(slotIndex[i][j] == -1) {
                                enptyx = i;
                                emptyy = j;
                                break;
                            }
                        }
                    }
                    if(enptyx == -1) return 0;
                    flg = false;
                    if(tp != 0) {
						if(sd.kind == 3) {
							// Equipment centre: candidates are equipment within 20 levels either
							// way, not above the centre's quality, and with flagL 0.
							for(;begin < itemCount;begin++) {
								dt = backpackGrid.cells[begin / backpackGrid.colCount][begin % backpackGrid.colCount];
								if(dt.triggerId <= 0) 
									continue;
								GroundItem tg = (GroundItem)dt.tag;
								if(tg.kind != 3) continue;
								if(Math.abs(tg.maxHp - sd.maxHp) > 20) continue;
								if(tg.quality > sd.quality) continue;
								if(tg.flagL != 0) continue;
								flg = true;
								break;
							}
						} else {
							// Other centres: a candidate needs the same kind and subKind, equal
							// maxHp and no higher quality. Both branches apply the same tests.
							for(;begin < itemCount;begin++) {
								dt = backpackGrid.cells[begin / backpackGrid.colCount][begin % backpackGrid.colCount];
								if(dt.triggerId <= 0) continue;
								GroundItem tg = (GroundItem)dt.tag;
								
									if(sd.kind == 4 && sd.subKind == 0) {
										if(tg.kind != sd.kind || tg.subKind != sd.subKind) continue;
										if(tg.quality > sd.quality) continue;
										if(tg.maxHp != sd.maxHp) continue;
									} else {
										if(tg.kind != sd.kind || tg.subKind != sd.subKind) continue;
										if(tg.quality > sd.quality) continue;
										if(tg.maxHp != sd.maxHp) continue;
									}
								
								flg = true;
								break;
							}
						}
                    } else {
                        // Strengthening stops at 15 stars, the same cap the placement path checks.
                        if(sd.flagL == 15) {
                            com.BriraRix.scene.GameView.touchController.setMessage("装备已满星！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                            return 0;
                        }
                        // Strengthening takes any gem, whatever its level.
                        for(;begin < itemCount;begin++) {
                            dt = backpackGrid.cells[begin / backpackGrid.colCount][begin % backpackGrid.colCount];
                            GroundItem tg = (GroundItem)dt.tag;
                            if(dt.triggerId <= 0 || tg.kind != 4 || tg.subKind != 0) continue;
                            flg = true;
                            break;
                        }
                    }

                    if(flg) {
                        // Moving a material works like manual placement. The slot gets the bag
                        // cell's icon frames and item, and the bag count drops; at zero the bag
                        // cell shows the empty frame.
                        slotIndex[enptyx][emptyy] = (byte)begin;
                        NumberDisplay dt1 = wgd.cells[enptyx][emptyy];
                        dt1.frames[1] = dt.frames[1];
                        dt1.frameIndices[0] = dt.frameIndices[0];
                        dt1.frameIndices[2] = dt.frameIndices[2];
                        dt1.frameIndices[1] = dt.frameIndices[1];
                        dt1.tag = dt.tag;
                        dt.triggerId--;
                        if(dt.triggerId == 0) {
                            dt.frameIndices[0] = 7;
                            dt.frameIndices[2] = 0;
                            dt.frames[1] = null;
                        } else {
                            dt.count(dt.triggerId);
                        }
                        dt1.notifyMoved();
                    } else {
                        return 0;
                    }

                    // refreshPreview may also send back materials that no longer fit, which frees
                    // slots for later rounds.
                    cur = refreshPreview();
                }
                return 0;
            }
            case 7: {
                int byteBuf = 0;
                // Submitting needs a centre item.
                if(slotIndex[1][1] == -1) return 0;
                for(int i = 0;i < 3;i++) {
                    for(int j = 0;j < 3;j++) {
                        if(slotIndex[i][j] != -1) byteBuf++;
                    }
                }
                // byteBuf counts the centre too, so a value of 1 means no materials are placed.
                if(byteBuf == 1) {
                    com.BriraRix.scene.GameView.touchController.setMessage("请从右边的列表中放入强化/合成的辅助物品！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                    return 0;
                }
                // The amount due is read back from resultText, which refreshPreview filled when
                // the centre was placed.
                if(bindSettings.toggled) {
                    if(playerData.bindSilver < Integer.parseInt(resultText.lines[0])) {
                        MessageDialog.showInSlot("糟糕啦", "\"哦！你的绑定银子已经不够了！\"", (byte)-1);
                        return 0;
                    }
                } else {
                    if(playerData.silver < Integer.parseInt(resultText.lines[0])) {
                        MessageDialog.showInSlot("糟糕啦", "\"哦！你的非绑定银子已经不够了！\"", (byte)-1);
                        return 0;
                    }
                }
                // packet: length, type 224, mode, bind flag, centre item, material count, materials
                byte[] data = new byte[byteBuf * 4 + 6];
                // The request has 10 header bytes plus 4 per material. Since byteBuf includes the
                // centre, byteBuf * 4 + 6 gives that size: for 3 materials, 4 * 4 + 6 = 22 = 10 +
                // 12.
                GameConnection.writeShort((short)data.length, data, 0);
                GameConnection.writeShort((short)224, data, 2);
                GridView bgd;
                if(playerState.currentChild.triggerId == 1) {
                    // Mode byte 3 means strengthen and 2 means merge; the reply carries the mode
                    // back in byte 4, where 2 selects the merge grid.
                    data[4] = 3;
                    bgd = primaryGrid;
                } else {
                    data[4] = 2;
                    bgd = secondaryGrid;
                }
                if(bindSettings.toggled) data[5] = 1;
                else data[5] = 0;
                GroundItem tg = (GroundItem)bgd.cells[1][1].tag;
                if(tg == null) return 0;
                // Centre item: frameWidth as a short at offsets 6 and 7, its slot as a byte at 8.
                // The material count follows at 9.
                GameConnection.writeShort(tg.frameWidth, data, 6);
                data[8] = tg.slot;
                int begin = 10;
                // The centre is removed from the count before it is written.
                byteBuf--;
                data[9] = (byte)byteBuf;
                for(int i = 0;i < 3;i++) {
                    for(int j = 0;j < 3;j++) {
                        // Materials follow in row-major order, 4 bytes each: frameWidth and then
                        // slot, both written as shorts.
                        if(slotIndex[i][j] != -1 && !(i == 1 && j == 1)) {
                            GroundItem st = (GroundItem)bgd.cells[i][j].tag;
                            GameConnection.writeShort(st.frameWidth, data, begin);
                            begin += 2;
                            GameConnection.writeShort(st.slot, data, begin);
                            begin += 2;
                        }
                    }
                }
                // Both panels are unlocked before the request goes out: handleServerResult locks
                // them again whenever it handles the reply, which may come before the next line.
                leftPanel.locked = false;
                rightPanel.locked = false;
                GameScene2.connection.sendRaw(data);
                return 0;
            }

            case 8: {
                // Bag tap. An empty cell, or one whose count has reached 0, clears the selection.
                if(backpackGrid.activeCells[0] == null) return 0;
                GroundItem dt = (GroundItem)backpackGrid.activeCells[0].tag;
                if(dt == null || backpackGrid.activeCells[0].triggerId == 0) {
                    selectedItem = null;
                    return 0;
                }
                // The first tap on a different item only selects it and opens its details below
                // the tapped cell.
                if(selectedItem != dt) {
                    selectedItem = dt;
                    NumberDisplay dt1 = backpackGrid.activeCells[0];
                    short sx = dt1.originX;
                    short sy = (short)(dt1.originY + dt1.height);
                    previewPanel.refresh(selectedItem, dt1.frames[1], sx, sy, GameView.screenWidth, GameView.screenHeight, dt1.width, dt1.height, true);
                    return 0;
                }
                // a second tap on the selected item places it like case 42
                break;
            }
            case 21: {
                // Tap on a strengthen slot: the item goes back to the bag and the preview is
                // recomputed. Tapping the centre removes only the centre; materials stay, and the
                // texts clear.
                if(primaryGrid.activeCells == null) return 0;
                GroundItem tg = (GroundItem)primaryGrid.activeCells[0].tag;
                if(tg == null) return 0;
                returnSlotItem(primaryGrid, primaryGrid.anchorRow, primaryGrid.anchorCol);
                slotIndex[primaryGrid.anchorRow][primaryGrid.anchorCol] = -1;
                refreshPreview();
                return 0;
            }

            case 31: {
                // Same as the strengthen slot tap, for the merge slots.
                if(secondaryGrid.activeCells == null) return 0;
                GroundItem tg = (GroundItem)secondaryGrid.activeCells[0].tag;
                if(tg == null) return 0;
                returnSlotItem(secondaryGrid, secondaryGrid.anchorRow, secondaryGrid.anchorCol);
                slotIndex[secondaryGrid.anchorRow][secondaryGrid.anchorCol] = -1;
                refreshPreview();
                return 0;
            }

            case 42:
                break;
            default:
                return 0;
        }
        // place the selected bag item into the slots
        int targetSlot = -1;
        int tp = 0;
        previewPanel.update2();
        GridView wgd;
        if(playerState.currentChild.triggerId == 1) {
            wgd = primaryGrid;
            // With a centre set, strengthening accepts only gems, placed in the first free slot in
            // row-major order.
            if(slotIndex[1][1] != -1) {
                if(selectedItem.kind != 4 || selectedItem.subKind != 0) {
                    com.BriraRix.scene.GameView.touchController.setMessage("只能选择强化宝石来强化装备！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                    return 0;
                }
                for(int i = 0;i < 3 && targetSlot == -1;i++) {
                    for(int j = 0;j < 3;j++) {
                        if(slotIndex[i][j] == -1) {
                            targetSlot = i;
                            tp = j;
                            break;
                        }
                    }
                }
            } else {
                // With no centre, only equipment (kind 3) below 15 stars can become the centre.
                if(selectedItem.kind != 3) {
                    com.BriraRix.scene.GameView.touchController.setMessage("请首先从右边的列表中选择要强化的装备！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                    return 0;
                }
                if(selectedItem.flagL == 15) {
                    com.BriraRix.scene.GameView.touchController.setMessage("装备已经满星了，不能再强化了！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                    return 0;
                }
                targetSlot = 1;
                tp = 1;
            }
        } else {
            wgd = secondaryGrid;
            if(slotIndex[1][1] != -1) {
                GroundItem tg = (GroundItem)wgd.cells[1][1].tag;
                // Unless both items are equipment, a material must match the centre's kind,
                // subKind and maxHp; equipment only has to be within 20 levels. Quality is checked
                // later by refreshPreview.
                if(selectedItem.kind != 3 || tg.kind != 3) {
                    if(selectedItem.kind != tg.kind || selectedItem.subKind != tg.subKind || selectedItem.maxHp != tg.maxHp) {
                        com.BriraRix.scene.GameView.touchController.setMessage("只能选择同类型且同品质以下的物品进行合成！", tipIcon.originX, (short)(tipIcon.originY + tipIcon.height));
                        return 0;
                    }
                }
                else if(Math.abs(tg.maxHp - selectedItem.maxHp) > 20) {
                    com.BriraRix.scene.GameView.touchController.setMessage("装备等级不够(等级差下限不能超过20级）", tipIcon.originX, (short)(tipIcon.originY + tipIcon.height));
                    return 0;
                }
                for(int i = 0;i < 3 && targetSlot == -1;i++) {
                    for(int j = 0;j < 3;j++) {
                        if(slotIndex[i][j] == -1) {
                            targetSlot = i;
                            tp = j;
                            break;
                        }
                    }
                }
            } else {
                // A centre whose speed equals its frameWidth is refused.
                if(selectedItem.speed == selectedItem.frameWidth) {
                    com.BriraRix.scene.GameView.touchController.setMessage("装备已经最高级了，不能再合成了！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                    return 0;
                }
                targetSlot = 1;
                tp = 1;
            }
        }
        if(targetSlot != -1) {
            // Stores the tapped bag cell as row * colCount + col, the form that returnSlotItem
            // splits again.
            slotIndex[targetSlot][tp] = (byte)(backpackGrid.anchorRow * backpackGrid.colCount + backpackGrid.anchorCol);
            NumberDisplay dt = backpackGrid.activeCells[0];
            NumberDisplay dt1 = wgd.cells[targetSlot][tp];
            dt1.frames[1] = dt.frames[1];
            dt1.frameIndices[0] = dt.frameIndices[0];
            dt1.frameIndices[2] = dt.frameIndices[2];
            dt1.frameIndices[1] = dt.frameIndices[1];
            dt1.tag = dt.tag;
            // The bag count drops by one. At 0 the cell shows the empty frame but keeps its item
            // tag; at 1 value is set to -1; otherwise count shows the new number.
            dt.triggerId--;
            if(dt.triggerId == 0) {
                dt.frameIndices[0] = 7;
                dt.frameIndices[2] = 0;
                dt.frames[1] = null;
            } else if(dt.triggerId == 1) {
                dt.value = -1;
            } else {
                dt.count(dt.triggerId);
            }
            dt1.notifyMoved();
            refreshPreview();
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity src, short curVel, int curX, int newVel) {
        return 0;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void handleMessage(int cp, int cu, int qe, int cop, Object obj) {
        switch(qe) {
            // Panel asset requested by update() has arrived; the widgets are looked up by their
            // ids in it.
            case -31: {
                // The asset's value is the raw panel data; the widgets are then found in the
                // parsed tree by their fixed ids.
                byte[] data = (byte[])((CacheEntry)obj).value;
                uiContext = GameView.engine.parseWindow(data, this);
                resultText = (TextBubble)uiContext.findChildById(2);
                rateText = (TextBubble)uiContext.findChildById(4);
                costText = (TextBubble)uiContext.findChildById(5);
                goldText = (TextBubble)uiContext.findChildById(9);
                stoneText = (TextBubble)uiContext.findChildById(10);
                progressImage = (TextButton)uiContext.findChildById(11);
                playerState = (TabPanel)uiContext.findChildById(1);
                backpackGrid = (GridView)uiContext.findChildById(8);
                leftPanel = (AnimatedSprite)uiContext.findChildById(6);
                rightPanel = (AnimatedSprite)uiContext.findChildById(7);
                bindSettings = (TextLabel2)uiContext.findChildById(3);
                // The two tab pages are found under playerState.firstTopChild and its parent.
                primaryGrid = (GridView)((Panel)playerState.firstTopChild).findChildById(21);
                warningIcon = (TextButton)((Panel)playerState.firstTopChild).findChildById(22);
                
                secondaryGrid = (GridView)((Panel)playerState.firstTopChild.parent).findChildById(31);
                tipIcon = (TextButton)((Panel)playerState.firstTopChild.parent).findChildById(32);
                // The bag list shows only itemSlots entries that exist and have a non-zero speed.
                // The first pass counts them to size the grid.
                GroundItem[] dts = playerData.gameUi.itemSlots;
                goldText.name = String.valueOf(playerData.bindSilver);
                stoneText.name = String.valueOf(playerData.silver);
                backpackGrid.currentData = com.BriraRix.scene.GameView.uiImages;
                int tds = 0;
                for(int i = 0;i < dts.length;i++) {
                    if(dts[i] == null || dts[i].speed == 0) continue;
                    tds++;
                }
                itemCount = tds;
                backpackGrid.growCells(tds);
                // j is the bag-list index and i the itemSlots index. They differ once an entry is
                // skipped, which is why replies find items by their slot field instead.
                for(int i = 0, j = 0;i < dts.length;i++) {
                    if(dts[i] == null || dts[i].speed == 0) continue;
                    NumberDisplay clic1 = backpackGrid.cells[j / backpackGrid.colCount][j % backpackGrid.colCount];
                    clic1.frameTimers = new short[3];
                    clic1.frames = new SpriteLayer[3];
                    clic1.lastTime = new long[3];
                    // triggerId holds the stack count (maxMp), and frameIndices[0] is then
                    // overwritten with the quality.
                    clic1.triggerId = dts[i].maxMp;
                    clic1.loadedFrames = new CacheEntry[3];
                    clic1.frames[0] = com.BriraRix.scene.GameView.npcImages;
                    clic1.frames[2] = com.BriraRix.scene.GameView.effectImages;
                    clic1.frameIndices = new byte[3];
                    clic1.frameIndices[0] = 7;
                    clic1.frameIndices[2] = 0;
                    clic1.frameIndices[1] = 0;
                    clic1.frameCounters = new byte[3];
                    clic1.frameCounters[0] = 0;
                    clic1.frameCounters[2] = 0;
                    clic1.frameCounters[1] = 0;
                    clic1.value = -1;
                    clic1.digitSheet = backpackGrid.currentData;
                    clic1.tag = dts[i];
                    clic1.frameIndices[0] = dts[i].quality;
                    // Requests the icon identified by originY, with the cell itself named as the
                    // receiver.
                    com.BriraRix.scene.GameView.spawnEffect(dts[i].originY, (byte)1, (byte)-21, clic1, (short)1 );
                    // frameIndices[2] = 1 marks items with extra > 0.
                    if(dts[i].extra > 0) clic1.frameIndices[2] = 1;
                    if(dts[i].maxMp > 1) {
                        clic1.count(dts[i].maxMp );
                    }
                    j++;
                }
                // Both slot grids get nine empty cells in the same setup. These are the values
                // returnSlotItem restores on emptied slots.
                primaryGrid.currentData = com.BriraRix.scene.GameView.uiImages;
                primaryGrid.growCells(9);
                for(int i = 0;i < primaryGrid.rowCount;i++) {
                    for(int j = 0;j < primaryGrid.colCount;j++) {
                        NumberDisplay clic1 = primaryGrid.cells[i][j];
                        clic1.frameTimers = new short[3];
                        clic1.frames = new SpriteLayer[3];
                        clic1.lastTime = new long[3];
                        clic1.loadedFrames = new CacheEntry[3];
                        clic1.frames[0] = com.BriraRix.scene.GameView.npcImages;
                        clic1.frames[2] = com.BriraRix.scene.GameView.effectImages;
                        clic1.frameIndices = new byte[3];
                        clic1.frameIndices[0] = 7;
                        clic1.frameIndices[2] = 0;
                        clic1.frameIndices[1] = 0;
                        clic1.frameCounters = new byte[3];
                        clic1.frameCounters[0] = 0;
                        clic1.frameCounters[2] = 0;
                        clic1.frameCounters[1] = 0;
                        clic1.value = -1;
                        clic1.digitSheet = primaryGrid.currentData;
                    }
                }
                secondaryGrid.currentData = com.BriraRix.scene.GameView.uiImages;
                secondaryGrid.growCells(9);
                for(int i = 0;i < secondaryGrid.rowCount;i++) {
                    for(int j = 0;j < secondaryGrid.colCount;j++) {
                        NumberDisplay clic1 = secondaryGrid.cells[i][j];
                        clic1.frameTimers = new short[3];
                        clic1.frames = new SpriteLayer[3];
                        clic1.lastTime = new long[3];
                        clic1.loadedFrames = new CacheEntry[3];
                        clic1.frames[0] = com.BriraRix.scene.GameView.npcImages;
                        clic1.frames[2] = com.BriraRix.scene.GameView.effectImages;
                        clic1.frameIndices = new byte[3];
                        clic1.frameIndices[0] = 7;
                        clic1.frameIndices[2] = 0;
                        clic1.frameIndices[1] = 0;
                        clic1.frameCounters = new byte[3];
                        clic1.frameCounters[0] = 0;
                        clic1.frameCounters[2] = 0;
                        clic1.frameCounters[1] = 0;
                        clic1.value = -1;
                        clic1.digitSheet = secondaryGrid.currentData;
                    }
                }
                // The panel is prepared, activated and bound to the player data in this order;
                // getRange undoes the binding on close.
                uiContext.handleMessage(0, 0, -5, 0, null);
                gameCore.activateWindow(uiContext, true);
                playerData.bindScene(uiContext);
                break;
            }
            case -21: {
                // Icon for bag-list index cu. The entry is cached on the bag cell, and the image
                // goes to the active page's centre slot when cu is the centre's index, otherwise
                // to the bag cell.
                NumberDisplay dt = backpackGrid.cells[cu / backpackGrid.colCount][cu % backpackGrid.colCount];
                dt.loadedFrames[1] = (CacheEntry)obj;
                if(slotIndex[1][1] == cu) {
                    if(playerState.currentChild.triggerId == 1) {
                        NumberDisplay dt1 = primaryGrid.cells[1][1];
                        dt1.frames[1] = (SpriteLayer)((CacheEntry)obj).value;
                        primaryGrid.handleMessage(0, 0, -3, 0, null);
                    } else {
                        NumberDisplay dt1 = secondaryGrid.cells[1][1];
                        dt1.frames[1] = (SpriteLayer)((CacheEntry)obj).value;
                        secondaryGrid.handleMessage(0, 0, -3, 0, null);
                    }
                } else {
                    dt.frames[1] = (SpriteLayer)((CacheEntry)obj).value;
                    backpackGrid.handleMessage(0, 0, -3, 0, null);
                }
                break;
            }
            case -7:
                // Ends the outcome display started by handleServerResult and drops its scheduled
                // task if it is still pending.
                progressImage.visible = false;
                progressImage.frameIndex = 0;
                progressImage.frame = 0;
                if(pendingDialog != null) {
                    AnimationThread.cancelTask(pendingDialog);
                    pendingDialog = null;
                }
                
                    uiContext.requestRedrawAll();
                break;
            default:
                break;
        }
    }

    public final void handleServerResult(byte[] dt) {
        // Reply layout: byte 4 is the mode (2 for merge, otherwise strengthen) and byte 5 the
        // itemSlots index of the resulting item. The short at 6 is read but not used, byte 8 is
        // the result code, and byte 9 set to 1 appends a new bag cell for the item.
        int tp = dt[4];
        int sel = dt[5];
        GameConnection.readShort(dt, 6);
        int errcode = dt[8];
        int db = dt[9];
        GridView wgd;
        NumberDisplay dt1;
        GroundItem tg;
        int cur;
        // A reply that arrives after the panel closed is dropped.
        if(uiContext == null) return;
        // Negative codes only show a message; 1 and 2 replace the centre with itemSlots[sel]; 0
        // only consumes the materials. Codes not listed change nothing, but the panels are still
        // locked.
        switch(errcode) {
            case -5:
                com.BriraRix.scene.GameView.touchController.setMessage("请放置正确的辅助材料！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                break;
            case -4:
                com.BriraRix.scene.GameView.touchController.setMessage("没有足够的背包格子哦！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                break;
            case -3:
                com.BriraRix.scene.GameView.touchController.setMessage("没有足够的银子了哦！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                break;
            case -1:
                com.BriraRix.scene.GameView.touchController.setMessage("强化/合成的材料无效！", warningIcon.originX, (short)(warningIcon.originY + warningIcon.height));
                break;
            case 1:
            case 2:
                if(tp == 2) {
                    wgd = secondaryGrid;
                } else {
                    wgd = primaryGrid;
                }
                pendingDialog = GameScene2.imageCacheA.schedule(this, 800);
                progressImage.visible = true;
                progressImage.frameIndex = 0;
                if(errcode == 1) {
                    // Code 1 shows frame 2; codes 2 and 0 show frame 1.
                    progressImage.frame = 2;
                } else {
                    progressImage.frame = 1;
                }
                
                    uiContext.requestRedrawAll();
                dt1 = null;
                // Materials are consumed: slot cells are cleared, and a bag cell whose count is
                // already 0 loses its item, so the search by slot below skips it.
                for(int i = 0;i < 3;i++) {
                    for(int j = 0;j < 3;j++) {
                        if(slotIndex[i][j] == -1 || (i == 1 && j == 1))
                            continue;
                        NumberDisplay slot = wgd.cells[i][j];
                        slot.frameIndices[0] = 7;
                        slot.frameIndices[2] = 0;
                        slot.frames[1] = null;
                        slot.tag = null;
                        dt1 = backpackGrid.cells[slotIndex[i][j] / backpackGrid.colCount][slotIndex[i][j] % backpackGrid.colCount];
                        if(dt1.triggerId == 0) dt1.tag = null;
                        slotIndex[i][j] = -1;
                    }
                }
                tg = (GroundItem)wgd.cells[1][1].tag;
                // Same index: the item changed in place in the same bag cell. Its icon is reloaded
                // only if originY changed.
                if(sel == tg.slot) {
                    dt1 = backpackGrid.cells[slotIndex[1][1] / backpackGrid.colCount][slotIndex[1][1] % backpackGrid.colCount];
                    dt1.tag = playerData.gameUi.itemSlots[sel];
                    if(tg.originY != ((GroundItem)dt1.tag).originY) {
                        com.BriraRix.scene.GameView.spawnEffect(((GroundItem)dt1.tag).originY, (byte)1, (byte)-21, this, slotIndex[1][1] );
                    }
                } else {
                    // Otherwise the item sits at another itemSlots index. An existing bag cell
                    // whose item has that slot is reused and becomes the centre's cell.
                    if(db != 1) {
                        for(int i = 0;i < itemCount;i++) {
                            GroundItem it = (GroundItem)backpackGrid.cells[i / backpackGrid.colCount][i % backpackGrid.colCount].tag;
                            if(it != null && it.slot == sel) {
                                dt1 = backpackGrid.cells[i / backpackGrid.colCount][i % backpackGrid.colCount];
                                dt1.tag = playerData.gameUi.itemSlots[sel];
                                if(tg.originY != ((GroundItem)dt1.tag).originY)  {
                                    com.BriraRix.scene.GameView.spawnEffect(((GroundItem)dt1.tag).originY, (byte)1, (byte)-21, this, (byte) i);
                                }
                                slotIndex[1][1] = (byte)i;
                                break;
                            }
                        }
                    } else {
                        // db == 1: a new bag cell is appended with count 0, so it cannot be picked
                        // from the bag while it sits in the centre.
                        tg = playerData.gameUi.itemSlots[sel];
                        backpackGrid.growCells(1);
                        itemCount++;
                        int tps = backpackGrid.cellCount - 1;
                        dt1 = backpackGrid.cells[tps / backpackGrid.colCount][tps % backpackGrid.colCount];
                        dt1.frameTimers = new short[3];
                        dt1.frames = new SpriteLayer[3];
                        dt1.triggerId = 0;
                        dt1.loadedFrames = new CacheEntry[3];
                        dt1.frames[0] = com.BriraRix.scene.GameView.npcImages;
                        dt1.frames[2] = com.BriraRix.scene.GameView.effectImages;
                        dt1.frameIndices = new byte[3];
                        dt1.frameIndices[0] = 7;
                        dt1.frameIndices[2] = 0;
                        dt1.frameIndices[1] = 0;
                        dt1.frameCounters = new byte[3];
                        dt1.frameCounters[0] = 0;
                        dt1.frameCounters[2] = 0;
                        dt1.frameCounters[1] = 0;
                        dt1.value = -1;
                        dt1.digitSheet = backpackGrid.currentData;
                        dt1.tag = tg;
                        if(((GroundItem)wgd.cells[1][1].tag).originY != tg.originY) {
                            com.BriraRix.scene.GameView.spawnEffect(tg.originY, (byte)1, (byte)-21, this, (short)tps );
                        }
                        slotIndex[1][1] = (byte)tps;
                    }
                }
                // dt1 is now the centre's bag cell. Its item, quality frame and marker are shown
                // in the centre slot.
                wgd.cells[1][1].tag = dt1.tag;
                wgd.cells[1][1].frameIndices[0] = ((GroundItem)dt1.tag).quality;
                if(((GroundItem)dt1.tag).extra == 1)
                    wgd.cells[1][1].frameIndices[2] = 1;
                else
                    wgd.cells[1][1].frameIndices[2] = 0;
                wgd.handleMessage(0, 0, -3, 0, null);
                backpackGrid.handleMessage(0, 0, -3, 0, null);
                // Silver cost for another round, using the same formulas as refreshPreview.
                tg = (GroundItem)dt1.tag;
                if(playerState.currentChild.triggerId == 2) {
                    if(tg.kind == 4 && tg.subKind == 0) cur = gemBaseValue[tg.maxHp];
                    else cur = qualityBaseValue[tg.quality] * ((20 + tg.maxHp) / 20) * 20;
                } else
                    cur = starBaseValue[tg.flagL] * ((20 + tg.maxHp) / 20) * 20;
                resultText.lines[0] = String.valueOf(cur);
                
                    uiContext.requestRedrawAll();
                break;
            case 0:
                if(tp == 2) {
                    wgd = secondaryGrid;
                } else {
                    wgd = primaryGrid;
                }
                pendingDialog = GameScene2.imageCacheA.schedule(this, 800);
                progressImage.visible = true;
                progressImage.frameIndex = 0;
                progressImage.frame = 1;
                
                    uiContext.requestRedrawAll();
                // Materials are cleared as above, except that the centre's own bag cell keeps its
                // item even at count 0; the centre item stays in place.
                for(int i = 0;i < 3;i++) {
                    for(int j = 0;j < 3;j++) {
                        if(slotIndex[i][j] == -1 || (i == 1 && j == 1))
                            continue;
                        dt1 = wgd.cells[i][j];
                        dt1.frameIndices[0] = 7;
                        dt1.frameIndices[2] = 0;
                        dt1.frames[1] = null;
                        dt1.tag = null;
                        dt1 = backpackGrid.cells[slotIndex[i][j] / backpackGrid.colCount][slotIndex[i][j] % backpackGrid.colCount];
                        if(dt1.triggerId == 0 && slotIndex[i][j] != slotIndex[1][1]) dt1.tag = null;
                        slotIndex[i][j] = -1;
                    }
                }
                wgd.handleMessage(0, 0, -3, 0, null);
                break;
        }
        leftPanel.locked = true;
        rightPanel.locked = true;
    }

    @Override
    public final boolean draw(Canvas cvs, Paint p, int layer) {
        return false;
    }

    @Override
    protected final byte update() {
        // Until the panel exists, this requests its asset, which is answered by the -31 case in
        // handleMessage. Once the panel exists, an open panel is moved to the layer and a hidden
        // one is made visible and activated again.
        if(uiContext == null) {
            GameView.spawnEffect(14, (byte)2, (byte)-31, this, (short)0);
        } else {
            if(uiContext.visible) {
                gameCore.moveToLayer(uiContext);
            } else {
                Entity.setVisibleRecursive(uiContext, true);
                gameCore.activateWindow(uiContext, true);
            }
        }
        return 0;
    }

    @Override
    public final int getCritical(Entity a, short p) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity src, short id) {
        // Called with no source to refresh the silver texts: id 0 updates bound silver, 1 updates
        // silver, and any other id returns without a redraw.
        if(src == null && uiContext != null) {
            switch(id) {
                case 0:
                    goldText.lines[0] = String.valueOf(playerData.bindSilver);
                    break;
                case 1:
                    stoneText.lines[0] = String.valueOf(playerData.silver);
                    break;
                default:
                    return 0;
            }
            uiContext.requestRedrawAll();
        }
        return 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getDefense(Entity src, short id) {
        return 0;
    }

    @Override
    public final int getDodge(Entity a, short p) {
        // When p is the tab control's id, every slotted item is returned from the grid of the page
        // that is not currentChild. All nine indices are reset, so the shared slotIndex starts
        // empty.
        if(playerState.triggerId == p) {
            GridView tgt;
            if(playerState.currentChild.triggerId == 1) tgt = secondaryGrid;
            else tgt = primaryGrid;
            for(int i = 0;i < 3;i++) {
                for(int j = 0;j < 3;j++) {
                    if(slotIndex[i][j] != -1) {
                        returnSlotItem(tgt, i, j);
                        slotIndex[i][j] = -1;
                    }
                }
            }
            resultText.lines[0] = "";
            rateText.lines[0] = "";
            costText.lines[0] = "";
            
                uiContext.requestRedrawAll();
            return 0;
        }
        return 0;
    }
}
