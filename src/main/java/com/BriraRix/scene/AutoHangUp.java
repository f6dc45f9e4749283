/*
 * Runs the character's auto play: a byte config, saved per display name, drives target search, HP
 * and MP potion use and three groups of skill casts. The constructor loads that config, or a
 * 16-byte default. handleMessage with any message other than -7 builds the settings panel from
 * window data, sorts the skill bar into normal, range and buff lists, and shows the saved choices
 * on the toggles. getPower with template id 45 or 46 reads the toggles back into a new config,
 * saves it and records where its variable blocks start; 45 also calls startAutoPlay. While
 * game.autoMode is 1, handleMessage with -7 runs one pass of the automatic logic against that
 * layout.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class AutoHangUp extends Action implements MetricsSource {
	/** 0无 1自动挂机 */
	public static byte mode;
    /**
     * When set, a normal skill whose kind is not 2 fires once its frameCount cooldown has passed,
     * without the frameStart wait; the tick clears it after that cast.
     */
    boolean rangeTriggered;

	/**
	 * Handle from GameScene2.imageCacheA.schedule; startAutoPlay cancels any earlier one before
	 * scheduling again, and stopAutoPlay cancels and clears it.
	 */
	ScheduledTask task;

    /** 设置面板 */
    Panel panel;
    /** config[3..11] 中是否有开启项 */
    byte hasSpecialFlag;
    /** config中目标技能选择所在位置 */
    byte potionIndexPos;
    /** config中拾取开关所在位置 */
    byte posIndex;
    /** config中普通技能开关的起始位置,-1为无 */
	byte skillBlockStart;
    /** config中范围技能开关的起始位置,-1为无 */
	byte buffBlockStart;
	/**
	 * sceneManager, game and mapGrid are read from static fields when the object is built, so
	 * those statics must be set first; later changes to them are not seen here.
	 */
	GameScene2 sceneManager=GameView.engine
	;
	MainUser game=GameScene2.mapView;
	GameView mapGrid=GameScene2.mapState;
    /** 范围技能对各目标的上次使用时间 */
	long[][] lastUseTimes;
    /**
     * Same bypass as rangeTriggered, but for normal skills of kind 2; starts false.
     */
    boolean normalTriggered;
    PacketHandler battleInfo;
    /**
     * While true, a panel build opens the window and returns, instead of saving and starting
     * through getPower.
     */
    boolean firstRun;
    /** 挂机配置,按角色名保存 */
    byte[] config;
	/**
	 * Potion ids and usage thresholds, one entry per level tier of 20 levels; null until
	 * loadPotionTable fills them, which getPower checks before starting.
	 */
	short[] hpPotionIds;
	int[] hpThresholds;
	short[] mpPotionIds;
	int[] mpThresholds;
    /** 普通技能 */
    DetailedInfo[] normalSkills;
    /** 范围技能 */
    DetailedInfo[] rangeSkills;
    DetailedInfo[] buffSkills;
    /**
     * Filled entries of each skill list, recounted from the skill bar on every panel build; after
     * the build, buffCount also counts the no-target option.
     */
    byte normalCount;
    byte rangeCount;
    byte buffCount;
    /** 开始挂机时的位置 */
    short startX;
    short startY;
    /**
     * Leash choices; the index of the toggled one is stored in config[0] and selects 5, 15 or 25
     * tiles.
     */
    TextLabel2[] typeToggles;
    /** 0-2 回血阈值, 3-5 回蓝阈值 */
    TextLabel2[] skillToggles;
    TextLabel2 autoRecover;
    TextLabel2 autoSkill;
    TextLabel2 autoMove;
    TextLabel2[] buffToggles;
    TextLabel2 pickupToggle;
    /**
     * One toggle per normal skill and one per range skill, created in handleMessage; their states
     * fill the two variable blocks of config.
     */
    TextLabel2[] petToggles;
    TextLabel2[] itemToggles;
    /**
     * Entry 0 comes from the panel and means no target skill; entry i selects buffSkills[i - 1],
     * matching the index stored in config.
     */
    TextLabel2[] targetToggles;

    /**
     * Registers itself as game.shopPanel and loads the record named after the display name. With
     * no record, the default is 16 bytes with the first 14 set to 1: leash, HP and MP option 1,
     * every switch on, target skill index 1, and zero normal and range skills. This matches the
     * saved length 16 + 0 + 0.
     */
    public AutoHangUp() {
		game.shopPanel=this;
        normalTriggered = false;
        battleInfo = game.gameUi;
        firstRun = true;
        config = GameConnection.readFile(game.displayName + "_Guaji");
        if (config == null) {
            int len = 16;
            config = new byte[len];
            for (int i2 = 0; i2 < len - 2; i2++) {
                config[i2] = 1;
            }
        }
        mode = 0;
        normalSkills = new DetailedInfo[16];
        rangeSkills = new DetailedInfo[16];
        buffSkills = new DetailedInfo[8];
        normalCount = 0;
        rangeCount = 0;
        buffCount = 0;
	}

	/**
	 * Drops the panel and the toggle references it held, then returns 0. The next update finds
	 * panel null and asks for the window again; getPower must not run before handleMessage has
	 * rebuilt the toggles.
	 */
	@Override
	public final int getRange(Panel layout,short id){
	    typeToggles =null;
		skillToggles =null;
		autoRecover = null;
		autoSkill = null;
		autoMove = null;
		buffToggles = null;
        pickupToggle = null;
		petToggles = null;
		itemToggles = null;
		panel = null;
		return 0;
	}

	@Override
	public final int getLevel(Entity actor) {
        return 0;
    }

	/**
	 * Acts only for template ids 45 and 46, and returns 0 either way. When each choice group has
	 * one toggle on, the record is 16 + normalCount + rangeCount bytes: options at 0 to 2,
	 * switches at 3 to 5, buff switches at 6 to 11, pickup at 12, target index at 13, then
	 * normalCount and its flags, then rangeCount and its flags. With two normal skills and one
	 * range skill, the record is 19 bytes, skillBlockStart is 15 and buffBlockStart is 18.
	 */
	@Override
	public final int getPower(Entity gameView, short templateId) {
        if (templateId == 45 || templateId == 46) {
            int i = 0;
            byte[] data = new byte[16 + normalCount + rangeCount];
            for (int i1 = 0; i1 < 3; i1++) {
                if (typeToggles[i1].toggled) {
                    data[i++] = (byte) (i1);
                    break;
                }
            }
            for (int i1 = 0; i1 < 3; i1++) {
                if (skillToggles[i1].toggled) {
                    data[i++] = (byte) i1;//0-2
                    break;
                }
            }
            for (int i1 = 3; i1 < 6; i1++) {//3-5
                if (skillToggles[i1].toggled) {
                    data[i++] = (byte) (i1 - 3);
                    break;
                }
            }
            data[i++] = autoRecover.toggled ? (byte) 1 : (byte) 0;
            data[i++] = autoSkill.toggled ? (byte) 1 : (byte) 0;
            data[i++] = autoMove.toggled ? (byte) 1 : (byte) 0;
            for (int i1 = 0; i1 < 6; i1++) {
                data[i++] = buffToggles[i1].toggled ? (byte) 1 : (byte) 0;
            }
            posIndex = (byte) i;
            // Pickup is stored as on only when game.selectedEnemy is non-null as well as the
            // toggle being on.
            data[i] = game.selectedEnemy != null && pickupToggle.toggled ? (byte) 1 : (byte) 0;
            i++;
            potionIndexPos = (byte) i;
            // Written as 0 first, so that no toggled entry means no target skill; the loop then
            // overwrites it with the toggled index.
            data[i++] = 0;//目标技能索引
            for (int i1 = 0; i1 < buffCount; i1++) {
                if (targetToggles[i1].toggled) {
                    data[i - 1] = (byte) i1;
                    break;
                }
            }
            data[i++] = (byte) (normalCount);
            // Both stay -1 when their block is empty, and the tick skips a block unless its start
            // is above 0.
            skillBlockStart = -1;
            buffBlockStart = -1;
            if (normalCount > 0) {
                skillBlockStart = (byte) (i);
            }
            for (int i1 = 0; i1 < normalCount; i1++) {
                data[i++] = petToggles[i1].toggled ? (byte) 1 : (byte) 0;
            }
            data[i++] = (byte) (rangeCount);
            if (rangeCount > 0) {
                buffBlockStart = (byte) (i);
            }
            for (int i1 = 0; i1 < rangeCount; i1++) {
                data[i++] = itemToggles[i1].toggled ? (byte) 1 : (byte) 0;
            }
            // The saved bytes also become the live config, so the tick reads the new layout at
            // once.
            GameConnection.writeRmsRecord(game.displayName + "_Guaji", data);
            config = data;
            if (templateId == 45) {
                // When no potion table has been loaded, sends routed packet 66 without payload
                // before starting.
                if (hpPotionIds == null) {
                    GameScene2.connection.sendRoutedPacket((short) 0, (short) 66, (byte) 1, null);
                }
                mode = 1;
                startAutoPlay();
                hasSpecialFlag = 0;
                for (int i1 = 3; i1 < 12; i1++) {
                    if (config[i1] == 1) {
                        hasSpecialFlag = 1;
                        break;
                    }
                }
            }
			panel.requestRedrawAll();
			return 0;
		}
		return 0;
	}

	/**
	 * For an entity of kind -102 other than template id 10, treats it as a Panel, calls resetPress
	 * and returns 1; otherwise it does nothing and returns 0.
	 */
	@Override
	public final int getSpeed(Entity gameView, short templateId) {
		int i=0;
		if(gameView.kind==-102&&templateId!=10){
			((Panel)gameView).resetPress();
			i=1;
		}
		return i;
	}

	/**
	 * Same filter as getSpeed, but marks the Panel as pressed instead.
	 */
	@Override
	public final int getDefense(Entity gameView, short templateId) {
		int i=0;
		if(gameView.kind==-102&&templateId!=10){
			Panel painter=(Panel)gameView;
			painter.pressed=true;
			i=1;
		}
		return i;
	}

	@Override
	public final int getCritical(Entity gameView, short templateId) {
		return 0;
	}

	@Override
	public final int getDodge(Entity gameView, short templateId) {
		int i=0;
		return i;
	}

	/**
	 * Routes a vertical delta perY for kind -102 entities other than template id 10. A Panel with
	 * template id 33 or above whose contentLength exceeds viewLength is handled here and returns
	 * 0: it returns early while the content can still move in perY's direction, and applies perY
	 * to the panel only otherwise. In every other case the delta goes to the entity's widget and
	 * the method returns 1.
	 */
	@Override
	public final int getHitDamage(Entity gameView, short templateId, int perX, int perY) {
		int i=0;
		if (gameView.kind == -102&&templateId!=10){
			if (templateId >= 33) {
				Panel tl = (Panel) gameView;
				if (tl.contentLength > tl.viewLength) {
					if (perY > 0) {
						if (tl.scrollOffset + tl.viewLength < tl.contentLength) {
							return i;
						}
					} else if (perY < 0) {
						if (tl.scrollOffset > 0) {
							return i;
						}
					}
					((Panel) gameView).applyScrollDelta(perY);
					return i;
				}
			}
			gameView.widget.applyScrollDelta(perY);
			i=1;
		}
		return i;
	}

	@Override
	public final int count(int c_key) {
		return 0;
	}

	@Override
	public final byte evaluate(int state, int code, byte terminal) { return 0; }

	/**
	 * Before a panel exists, calls GameView.spawnEffect with this object; once built, a visible
	 * panel is passed to moveToLayer. Always returns 0.
	 */
	@Override
	protected final byte update() {
        if (panel == null) {
            GameView.spawnEffect(37, (byte) 2, (byte) 0, this, (short) 0);
        } else if (panel.visible) {
            sceneManager.moveToLayer(panel);
        }
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass) { return false; }

	/**
	 * Two jobs, chosen by msg. Any msg other than -7 carries window data in a CacheEntry and
	 * builds the settings panel, the skill lists and the toggles from config. A msg of -7 runs one
	 * auto-play pass when game.autoMode is 1: target search or return to start, then HP and MP
	 * checks, the target skill, normal skills and range skills.
	 */
	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object data) {
		if (msg != -7) {
			byte[] panelData = (byte[]) ((CacheEntry)data).value;
			panel = GameView.engine.parseWindow(panelData, this);
            // Counts are reset before sorting, so repeated builds do not pile up; the lists hold
            // at most 16 normal, 16 range and 8 buff skills, so the skill bar must stay within
            // those.
            normalCount = 0;
            rangeCount = 0;
            buffCount = 0;
            DetailedInfo[] skillBar = GameScene2.mapView.skillBar;
            for (int i = 0; i < skillBar.length; i++) {
                if (skillBar[i] != null) {
                    switch (skillBar[i].priority) {
                        case 1:
                            normalSkills[normalCount++] = skillBar[i];
                            break;
                        case 2:
                            rangeSkills[rangeCount++] = skillBar[i];
                            break;
                        case 3:
                            buffSkills[buffCount++] = skillBar[i];
                            break;
                    }
                }
            }
            if (rangeCount > 0) {
	            // Rows are the five shopItems slots checked by the range pass; columns are the
	            // range skills.
	            lastUseTimes =new long[5][] ;
                for (int i = 0; i < 5; i++) {
                    lastUseTimes[i] = new long[rangeCount];
                }
            }
			// Group 10 holds sub-groups 30 to 35: leash options, HP and MP options, switches with
			// buff toggles, normal skill toggles, range skill toggles, and pickup with the target
			// options.
			WidgetGroup tl = (WidgetGroup) panel.findChildById(10);
			typeToggles = new TextLabel2[3];
			WidgetGroup type0Panel = (WidgetGroup) tl.findChildById(30);
			for (int i = 1; i < 4; i++) {
				typeToggles[i-1] = (TextLabel2) type0Panel.findChildById(i);
			}
			type0Panel = (WidgetGroup) tl.findChildById(31);
			skillToggles = new TextLabel2[7];
			for (int i = 1; i < 7; i++) {
				skillToggles[i-1] = (TextLabel2) type0Panel.findChildById(i);
			}
			type0Panel = (WidgetGroup) tl.findChildById(32);
			autoRecover = (TextLabel2) type0Panel.findChildById(1);
			autoSkill = (TextLabel2) type0Panel.findChildById(2);
			autoMove = (TextLabel2) type0Panel.findChildById(3);
			buffToggles = new TextLabel2[6];
			for (int i = 4; i < 10; i++) {
				buffToggles[i-4] = (TextLabel2) type0Panel.findChildById(i);
			}
			type0Panel = (WidgetGroup) tl.findChildById(33);
			if (normalCount > 0) {
				petToggles = new TextLabel2[normalCount];
				for (int i = 0; i < normalCount; i++) {
					// Generated toggles take ids from 3 upward and alternate between two sets of
					// constructor arguments by even and odd index.
					if (i%2 == 0) {
						petToggles[i] = new TextLabel2(this, null, (short)16, (byte) 0, (byte) 0,
								(byte) 3, false, (byte) 0, 0, 10, 0, 0, (short)(i+3), 2, normalSkills[i].name,
								type0Panel, null, (byte) 0, new byte[0], null);
					} else {
						petToggles[i] = new TextLabel2(this, null, (short)10, (byte) 0, (byte) 0,
								(byte) 3, false, (byte) 0, 10, 0, 0, 0, (short)(i+3), 2, normalSkills[i].name,
								type0Panel, null, (byte) 0, new byte[0], null);
					}
					type0Panel.addChild(petToggles[i]);
				}
			} else {
				// 无普通技能时把该分组从链表中移除
				type0Panel.child.parent = type0Panel.parent;
				type0Panel.parent.child = type0Panel.child;
			}
			type0Panel = (WidgetGroup) tl.findChildById(34);
			if (rangeCount > 0) {
				itemToggles = new TextLabel2[rangeCount];
				for (int i = 0; i < rangeCount; i++) {
					if (i%2 == 0) {
						itemToggles[i] = new TextLabel2(this, null, (short)16, (byte) 0, (byte) 0,
								(byte) 3, false, (byte) 0, 0, 10, 0, 0, (short)(i+3), 2, rangeSkills[i].name,
								type0Panel, null, (byte) 0, new byte[0], null);
					} else {
						itemToggles[i] = new TextLabel2(this, null, (short)10, (byte) 0, (byte) 0,
								(byte) 3, false, (byte) 0, 10, 0, 0, 0, (short)(i+3), 2, rangeSkills[i].name,
								type0Panel, null, (byte) 0, new byte[0], null);
					}
					type0Panel.addChild(itemToggles[i]);
				}
			} else {
				type0Panel.child.parent = type0Panel.parent;
				type0Panel.parent.child = type0Panel.child;
			}
			type0Panel = (WidgetGroup) tl.findChildById(35);
            pickupToggle = (TextLabel2) type0Panel.findChildById(1);
            // The extra slot is the no-target option at index 0, so buff skill i - 1 sits at
            // toggle i; the reset at the start of the build keeps this from adding up.
            buffCount += 1;
			targetToggles = new TextLabel2[buffCount];
			targetToggles[0] = (TextLabel2) type0Panel.findChildById(2);
			for (int i = 1; i < buffCount; i++) {
				if (i%2 == 0) {
					targetToggles[i] = new TextLabel2(this, null, (short)16, (byte) 0, (byte) 0,
							(byte) 3, false, (byte) 0, 0, 10, 0, 0, (short)(i+3), 2, buffSkills[i-1].name,
							type0Panel, null, (byte) 0, new byte[0], null);
				} else {
					targetToggles[i] = new TextLabel2(this, null, (short)10, (byte) 0, (byte) 0,
							(byte) 3, false, (byte) 0, 10, 0, 0, 0, (short)(i+3), 2, buffSkills[i-1].name,
							type0Panel, null, (byte) 0, new byte[0], null);
				}
				type0Panel.addChild(targetToggles[i]);
				targetToggles[i].locked = true;
				targetToggles[i].groupId = 1;
			}

            // Each choice group ends with exactly one toggle on: all are cleared and the stored
            // index is switched on, so config[0] to config[2] must be 0 to 2. config[2] is offset
            // by 3 into the MP half of skillToggles.
            typeToggles[0].toggled = false;
            typeToggles[1].toggled = false;
            typeToggles[2].toggled = false;
            typeToggles[config[0]].toggled = true;
            for (int i = 0; i < 6; i++) {
                skillToggles[i].toggled = false;
            }
            skillToggles[config[1]].toggled = true;
            skillToggles[config[2] + 3].toggled = true;
            autoRecover.toggled = (config[3] == 1);
            autoSkill.toggled = (config[4] == 1);
            autoMove.toggled = (config[5] == 1);
            // Reads back in the order getPower wrote; a stored block count must not exceed the
            // toggles just built.
            int i = 6;
            for (int j = 0; j < 6; j++) {
                buffToggles[j].toggled = (config[i++] == 1);
            }

            pickupToggle.toggled = (config[i++] == 1);

            for (int j = 0; j < buffCount; j++) {
                if (config[i] == j) {
                    targetToggles[j].toggled = true;
                } else {
                    targetToggles[j].toggled = false;
                }
			}
            i++;
            byte toggleCount = config[i++];
			for (int j = 0; j < toggleCount; j++) {
				petToggles[j].toggled = (config[i++] == 1);
			}
			toggleCount = config[i++];
            for (int j = 0; j < toggleCount; j++) {
				itemToggles[j].toggled = (config[i++] == 1);
            }
            panel.handleMessage(0, 0, -5, 0, null);
            if (firstRun) {
                this.sceneManager.activateWindow(this.panel, true);
                return;
            }
            getPower(null, (short) 45);
            firstRun = false;
			return;
		}
        // 自动操作逻辑
        if (game.autoMode != 1) {
            return;
        }
        if (game.pendingAction == -1) {
            Unit target = game.target;
            // A unit counts as a target when its stage is not 1, its kind is 1 and hidden is 0;
            // the search below uses the same test.
            if (target != null && target.stage != 1 && target.kind == 1 && target.hidden == 0) {
                if (game.pathFinder != null) {
                    game.walkTo(target.offsetX, target.offsetY, (byte) 6, target, null);
                }
            } else {
                Unit enemy = null;
                boolean found = false;
                // 离开起点过远时先走回起点
                boolean next = false;
                int searchRange = 0;
                // config[0] sets the leash half-width around the start tile: 0, 1 and 2 give 5, 15
                // and 25 tiles. Outside that box the character walks back and skips the search.
                // Any other value leaves searchRange 0, so nothing is searched.
                switch (config[0]) {
                    case 0:
                        if (Math.abs(game.tileX - startX) <= 5 && Math.abs(game.tileY - startY) <= 5) {
                            searchRange = 5;
                        } else {
                            game.walkTo(startX, startY, (byte) 0, null, null);
                            next = true;
                        }
                        break;
                    case 1:
                        if (Math.abs(game.tileX - startX) <= 15 && Math.abs(game.tileY - startY) <= 15) {
                            searchRange = 15;
                        } else {
                            game.walkTo(startX, startY, (byte) 0, null, null);
                            next = true;
                        }
                        break;
                    case 2:
                        if (Math.abs(game.tileX - startX) <= 25 && Math.abs(game.tileY - startY) <= 25) {
                            searchRange = 25;
                        } else {
                            game.walkTo(startX, startY, (byte) 0, null, null);
                            next = true;
                        }
                        break;
                    default:
                        break;
                }
                if (!next) {
                    short centerX = game.tileX;
                    short centerY = game.tileY;
                    short maxRow = game.mapWidth;
                    short maxCol = game.mapHeight;
                    // 由近到远逐圈搜索目标
                    for (int ring = 1; ring < searchRange && !found; ring++) {
                        // Each ring is the square border at that distance: the full edges at
                        // colStart and colEnd, then the side edges without corners. At (10,10),
                        // ring 2 covers rows 8 to 12 of columns 8 and 12, then columns 9 to 11 of
                        // rows 8 and 12, 16 cells. Edges off the map are skipped, and rings stop
                        // before searchRange, so leash 5 searches rings 1 to 4.
                        short rowStart = (short) (centerX - ring);
                        short colStart = (short) (centerY - ring);
                        short rowEnd = (short) (centerX + ring);
                        short colEnd = (short) (centerY + ring);
                        int rowFrom = rowStart <= 0 ? 1 : rowStart;
                        short rowTo = rowEnd >= maxRow - 1 ? (short) (maxRow - 1) : rowEnd;
                        if (colStart > 0) {
                            for (int row = rowFrom; row <= rowTo && !found; row++) {
                                enemy = mapGrid.findUnitAt((short) row, colStart);
                                found = enemy != null && enemy.stage != 1 && enemy.kind == 1 && enemy.hidden == 0;
                            }
                        }
                        if (colEnd < maxCol) {
                            for (int row = rowFrom; row <= rowTo && !found; row++) {
                                enemy = mapGrid.findUnitAt((short) row, colEnd);
                                found = enemy != null && enemy.stage != 1 && enemy.kind == 1 && enemy.hidden == 0;
                            }
                        }
                        int colTop = (short) (colStart + 1);
                        short colBottom = (short) (colEnd - 1);
                        if (colTop <= 0) {
                            colTop = 1;
                        }
                        if (colBottom >= maxCol - 1) {
                            colBottom = (short) (maxCol - 1);
                        }
                        if (rowStart > 0) {
                            for (int col = colTop; col <= colBottom && !found; col++) {
                                enemy = mapGrid.findUnitAt(rowStart, (short) col);
                                found = enemy != null && enemy.stage != 1 && enemy.kind == 1 && enemy.hidden == 0;
                            }
                        }
                        if (rowEnd < maxRow) {
                            for (int col = colTop; col <= colBottom && !found; col++) {
                                enemy = mapGrid.findUnitAt(rowEnd, (short) col);
                                found = enemy != null && enemy.stage != 1 && enemy.kind == 1 && enemy.hidden == 0;
                            }
                        }
                    }
                    // With no target found, walks back to the start tile, or, once there, resets
                    // pathStep, stance and frameCounter.
                    if (!found) {
                        if (game.tileX != startX || game.tileY != startY) {
                            game.walkTo(startX, startY, (byte) 0, null, null);
                        } else {
                            game.pathStep = 0;
                            game.stance = game.restStance;
                            game.frameCounter = 0;
                        }
                    }
                }
                if (found) {
                    enemy.pause();
                    if (game.pathFinder != null) {
                        game.walkTo(enemy.offsetX, enemy.offsetY, (byte) 6, enemy, null);
                    }
                    game.hasTarget = true;
                }
            }
        }
        switch (config[1]) {
            case 0:
                // Integer percentage of mapX (HP) over mapY (max HP, as the HUD frame reads them);
                // options 0, 1, 2 trigger below 10, 40 and 70. For example 30*100/80 = 37, which
                // triggers at option 1 or 2.
                if (battleInfo.mapX * 100 / battleInfo.mapY < 10) {
                    useHpPotionIfLow();
                }
                break;
            case 1:
                if (battleInfo.mapX * 100 / battleInfo.mapY < 40) {
                    useHpPotionIfLow();
                }
                break;
            case 2:
                if (battleInfo.mapX * 100 / battleInfo.mapY < 70) {
                    useHpPotionIfLow();
                }
                break;
        }
        // Same three options for MP, computed as mapZ * 100 / cameraX.
        switch (config[2]) {
            case 0:
                if (battleInfo.mapZ * 100 / battleInfo.cameraX < 10) {
                    useMpPotionIfLow();
                }
                break;
            case 1:
                if (battleInfo.mapZ * 100 / battleInfo.cameraX < 40) {
                    useMpPotionIfLow();
                }
                break;
            case 2:
                if (battleInfo.mapZ * 100 / battleInfo.cameraX < 70) {
                    useMpPotionIfLow();
                }
                break;
        }
        // config at potionIndexPos holds the target skill choice: 0 means none and n means
        // buffSkills[n - 1]. It is cast only with no active action, or one at stage 1, once
        // frameCount ms have passed since its MainUser.cooldownTimes entry. potionIndexPos and
        // both block starts come from the last getPower call.
        if (config[potionIndexPos] > 0 && (game.activeAction==null||game.activeAction.stage==1)) {
            long now = System.currentTimeMillis();
            DetailedInfo buffSkill = buffSkills[config[potionIndexPos] - 1];
            if (now - MainUser.cooldownTimes[buffSkill.originX] >= (long) buffSkill.frameCount) {
                game.useSkill(buffSkill);
            }
        }
        // A flagged normal skill needs frameCount ms since its cooldown entry, and frameStart ms
        // too unless the matching trigger flag is set; kind 2 uses normalTriggered, other kinds
        // use rangeTriggered.
        if (skillBlockStart > 0) {
            byte baseIndex = this.skillBlockStart;
            long now = System.currentTimeMillis();
            for (int j = 0; j < normalCount; j++) {
                long elapsed = now - MainUser.cooldownTimes[normalSkills[j].originX];
                if (config[baseIndex + j] == 1 && elapsed >= normalSkills[j].frameCount) {
                    if (normalSkills[j].kind == 2) {
                        if (normalTriggered || elapsed >= normalSkills[j].frameStart) {
                            game.useSkill(normalSkills[j], (Unit) null);
                            normalTriggered = false;
                        }
                    } else if (rangeTriggered || elapsed >= normalSkills[j].frameStart) {
                        game.useSkill(normalSkills[j], (Unit) null);
                        rangeTriggered = false;
                    }
                }
            }
        }
        // Each flagged range skill is tried against each of the first five shopItems slots. Its
        // cooldown must allow it, and frameStart ms must have passed since it was last used on
        // that slot; after a cast, that slot's time is recorded.
        if (buffBlockStart > 0) {
            byte baseIndex = buffBlockStart;
            ListData[] nearbyEnemies = battleInfo.shopItems;
            long now = System.currentTimeMillis();
            for (int j = 0; j < rangeCount; j++) {
                for (int k = 0; k < 5; k++) {
                    if (nearbyEnemies[k] != null && config[baseIndex + j] == 1) {
                        if (now - MainUser.cooldownTimes[rangeSkills[j].originX] >= rangeSkills[j].frameCount && now - lastUseTimes[k][j] >= rangeSkills[j].frameStart) {
                            game.useSkill(rangeSkills[j], nearbyEnemies[k]);
                            lastUseTimes[k][j] = now;
                        }
                    }
                }

            }
        }
	}

    /** 读取药品表:每条16字节,依次为回血药ID、回血阈值、回蓝药ID、回蓝阈值 */
    public final void loadPotionTable(byte[] data, int offset) {
        // count ignores offset: (data.length - 4) / 16 records, so 52 bytes give 3. Each threshold
        // is scaled by 1.5, so a stored 200 becomes 300, and ids are cut to short.
        int count = (data.length - 4) / 16;
        hpPotionIds = new short[count];
        mpPotionIds = new short[count];
        hpThresholds = new int[count];
        mpThresholds = new int[count];
        for (int j = 0; j < count; j++) {
            hpPotionIds[j] = (short) GameConnection.readInt(data, offset);
            offset += 4;
            hpThresholds[j] = (int) (GameConnection.readInt(data, offset) * 1.5);
            offset += 4;
            mpPotionIds[j] = (short) GameConnection.readInt(data, offset);
            offset += 4;
            mpThresholds[j] = (int) (GameConnection.readInt(data, offset) * 1.5);
            offset += 4;
        }
    }

    /**
     * Looks for a held HP potion from the character's tier down to tier 0, and uses the first one
     * found only if it is of kind 1 and its cooldown has passed. With none held and a free slot,
     * sends routed packet 65 with that tier's id as 2 bytes when game.hp or game.mp exceeds the
     * tier's threshold. The tier must exist in the table, so 3 entries cover levels 1 to 60.
     */
    private void useHpPotionIfLow() {
        // Tier index from the level: 1..20 give 0, 21..40 give 1, 45 gives 2.
        int i = ((game.level - 1) / 20);
        for (int j = i; j >= 0; j--) {
            GroundItem item = battleInfo.findItemByType(hpPotionIds[j]);
            if (item != null) {
                if (item.kind == 1 && System.currentTimeMillis() - MainUser.cooldownTimes[item.originX] > (long) ((ImageInfo) item).frameCount) {
                    game.useItem(item);
                }
                // Returns after the first held potion even while it is still cooling down, so
                // lower tiers are not tried.
                return;
            }
        }
        if (battleInfo.hasEmptySlot()) {
            if (game.hp > hpThresholds[i] || game.mp > hpThresholds[i]) {
                byte[] data = new byte[2];
                GameConnection.writeShort(hpPotionIds[i], data, 0);
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 65, (byte) 1, data);
            }
        }
    }

    /**
     * Mirrors useHpPotionIfLow, using the MP id and threshold tables.
     */
    private void useMpPotionIfLow() {
        int i = ((game.level - 1) / 20);
        for (int j = i; j >= 0; j--) {
            GroundItem item = battleInfo.findItemByType(mpPotionIds[j]);
            if (item != null) {//回蓝
                if (item.kind == 1 && System.currentTimeMillis() - MainUser.cooldownTimes[item.originX] > (long) ((ImageInfo) item).frameCount) {
                    game.useItem(item);
                }
                return;
            }
        }
        if (battleInfo.hasEmptySlot()) {
            if (game.hp > mpThresholds[i] || game.mp > mpThresholds[i]) {
                // 2字节物品ID
                byte[] data = new byte[2];
                GameConnection.writeShort(mpPotionIds[i], data, 0);
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 65, (byte) 1, data);
            }
        }
    }


    /** 自动对战开始 */
    public final void startAutoPlay() {
        // Cancels any earlier task first, so only one schedule remains; the start tile recorded
        // next is the leash centre and the tick's return point.
        if (task != null) {
            AnimationThread.cancelTask(task);
        }
        startX = GameScene2.mapView.tileX;
        startY = GameScene2.mapView.tileY;
        if (game.autoInit == 1) {
            game.hasTarget=false;
            game.moveTo(startX, startY, (byte) 0, null, null);
            game.cancelPendingAction();
        }
        // Schedules this object with 400, applies the effect list and sets autoMode to 1, which
        // enables the -7 pass; stopAutoPlay undoes each of these.
        task=GameScene2.imageCacheA.schedule(this, 400);
        game.applyEffects(GameScene2.mapView.effectList);
        this.game.autoMode = 1;
        this.game.inputHandler.setBaseTile((byte) 1);
        this.game.mainConfig.setRightHeroEnabled((byte) 0);
    }

    /** 自动对战结束 */
    public final void stopAutoPlay() {
        // Reverses startAutoPlay: cancels and clears the task, clears the effects, sets autoMode
        // to 0 so the -7 pass returns at once, and restores the base tile and right hero settings.
        // mode and the start tile keep their values.
        if (task != null) {
            AnimationThread.cancelTask(task);
            task = null;
        }
        MainUser.clearEffect(GameScene2.mapView.effectList);
        this.game.autoMode = 0;
        this.game.inputHandler.setBaseTile((byte) 0);
        this.game.mainConfig.setRightHeroEnabled((byte) 1);
    }

	@Override
	public final void dispose() {
	}

	@Override
	protected final void pause() {
	}

}
