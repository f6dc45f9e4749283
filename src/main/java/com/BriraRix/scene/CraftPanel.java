/*
 * Runs a two-tab item panel, one tab for drawing and one for crafting, where the player moves two
 * bag items into a left and a right slot, sees a cost and sends a request. update() asks for the
 * window layout, and the -31 branch of handleMessage builds the widgets and a bag grid of every
 * item whose kind is 2 or 3. getPower turns taps into moves between bag cells and slots, and the
 * start tap sends the request. handleServerMessage applies the reply, and getRange tears the panel
 * down. Each cell's triggerId works as its stack count, and leftSelected/rightSelected record
 * which bag cells feed the two slots.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 画图/打造面板
 */
public final class CraftPanel extends Action implements MetricsSource {
	//各品阶的费用系数
	public static final int[] tierSizes = {2, 3, 5, 7, 8, 9, 11};
	public static final int[] tierLimits = {
		2, 3, 5, 7, 8, 9, 11
	};
	
	/**
	 * Holds the cost as decimal text in lines[0], or an empty string when the two slots do not
	 * form a valid pair; the start tap parses this text to check the balance.
	 */
	TextBubble costLabel;			//花费标签
	/**
	 * Shows "100%" in the left item's quality colour once a pair is valid, and is cleared together
	 * with costLabel.
	 */
	TextBubble priceLabel;			//概率标签
	TextBubble silverLabel;			//银子标签
	TextBubble goldLabel;			//金子标签
	/**
	 * Completion tip: shown after a successful reply and hidden again by the -7 message from the
	 * scheduled task.
	 */
	TextButton cancelButton;		//完成提示
	
	TabPanel root;					//切页控件（根）
	GridView board;					//背包控件
	TextLabel2 bindToggle;		//切换绑定钱币
	
	/**
	 * Its locked flag gates slot input in getPower: it is cleared while a request is pending, and
	 * any reply sets it to true again.
	 */
	AnimatedSprite startButton;		//开始按钮
	AnimatedSprite resetButton;
	
	//绘图tab：品质框、道具图标、绑定标记
	TextButton materialSlot;
	TextButton paperSlot;
	TextButton stoneSlot;
	
	TextButton toolSlot;
	TextButton inputSlot;
	TextButton outputSlot;
	
	//打造tab：品质框、道具图标、绑定标记
	TextButton drawSlot1;
	TextButton drawSlot2;
	TextButton drawSlot3;
	
	TextButton craftSlot1;
	TextButton craftSlot2;
	TextButton craftSlot3;
	
	Panel panel;					//主面板
	MainUser session;
	ItemDetailPanel previewPainter;
	/**
	 * The bag item last tapped, set by event 8; placeItem and the slot checks in event 42 read it.
	 */
	GroundItem selectedItem;		//选择的道具
	
	/**
	 * -1 marks an empty slot. Both tabs use the same pair of fields, so getDodge empties the tab
	 * being left before the other tab is used.
	 */
	byte leftSelected;				//左栏道具所在的背包格
	byte rightSelected;				//右栏道具所在的背包格
	
	/**
	 * Number of filled bag cells built from the filtered items; a success reply that appends a
	 * result cell raises it by one.
	 */
	int itemCount;					//道具数目
	/**
	 * Handle of the task scheduled after a success reply. It is cancelled and nulled by the -7
	 * message or on teardown.
	 */
	ScheduledTask gameState;
	GameScene2 host;
	
	public CraftPanel(GameScene2 parentCtrl, MainUser consumer) {
		host = parentCtrl;
		session = consumer;
		previewPainter = new ItemDetailPanel(this, "放入");
	}
	
	@Override
	public final void dispose() {
	}
	
	/**
	 * 把栏位中的道具还回背包格
	 * @param addSlot
	 * @param imgSlot
	 * @param cdSlot
	 * @param idx
	 * @param right
	 */
	private final void revertSlot(TextButton addSlot, TextButton imgSlot, TextButton cdSlot, byte idx, boolean right) {
		// Cells are stored row-major, so with colCount 5 the index 7 maps to row 1, column 2.
		NumberDisplay cell = board.cells[idx / board.colCount][idx % board.colCount];
		// triggerId is the stack count. Zero means placeItem emptied the cell, so its picture is
		// rebuilt from the slot's quality frame, icon and bind mark.
		if(cell.triggerId == 0) {
			//格子空了，回填
			cell.triggerId = 1;
			cell.frameCounters[1] = 0;
			cell.frames[1] = imgSlot.sprite;
			cell.frameIndices[0] = addSlot.frame;
			cell.frameIndices[2] = cdSlot.frame; //是否绑定
			cell.frameIndices[1] = imgSlot.frame;
			cell.notifyMoved();
		}
		else {
			//背包格仍有数据，追加个数
			cell.triggerId++;//一定不为 0
			cell.count(cell.triggerId);
		}
		
		// Puts the slot back to its empty look: frame 7 is the same quality frame given to blank
		// bag cells when they are built.
		addSlot.frame = 7;
		cdSlot.frame = 0;
		imgSlot.sprite = null;
		imgSlot.userData = null;
		
		WidgetGroup container = imgSlot.widget;
		short aX = imgSlot.posX;
		short aY = imgSlot.screenY;
		short aW = imgSlot.width;
		short aH = imgSlot.height;
		
		container.requestRedrawAll();
		
		// Callers pass true for the left triple (paper or draw slots) and false for the right
		// triple (input or craft slots), and the matching index is reset to -1.
		if(right) {
			leftSelected = -1;
		}
		else {
			rightSelected = -1;
		}
	}
	
	/**
	 * 放置道具
	 * @param addSlot
	 * @param imgSlot
	 * @param cdSlot
	 * @param right
	 */
	private final void placeItem(TextButton addSlot, TextButton imgSlot, TextButton cdSlot, boolean right) {
		// Reads the icon from board.activeCells[0], the cell just tapped, so this only gives a
		// correct result directly after a tap that set selectedItem from that same cell.
		addSlot.frame = selectedItem.quality;
		if(selectedItem.extra == 1) {
			cdSlot.frame = 1;
		}
		else {
			cdSlot.frame = 0;
		}
		imgSlot.sprite = board.activeCells[0].frames[1];
		imgSlot.layout(false);
		imgSlot.userData = selectedItem;
		// Keeps the tapped cell's row-major index so that revertSlot and the reply handler can
		// find the cell again.
		if(right) {
			leftSelected = (byte) (board.anchorRow * board.colCount + board.anchorCol);
		}
		else {
			rightSelected = (byte) (board.anchorRow * board.colCount + board.anchorCol);
		}
		
		WidgetGroup container = imgSlot.widget;
		short aX = imgSlot.posX;
		short aY = imgSlot.screenY;
		short aW = imgSlot.width;
		short aH = imgSlot.height;
		
		container.requestRedrawAll();
		
		//调整背包格数据
		NumberDisplay cell = board.activeCells[0];
		cell.triggerId--;
		if(cell.triggerId == 0) {
			cell.frameIndices[0] = 7;
			cell.frameIndices[2] = 0;
			cell.frames[1] = null;
		}
		else if(cell.triggerId == 1) {
			cell.value = -1;
		}
		else {
			cell.count(cell.triggerId);
		}
	}
	
	/**
	 * Checks the pair in the current tab and fills both labels. Any slot that breaks a rule goes
	 * back to the bag and the labels are emptied. Every path returns 0.
	 */
	private final int updateCost() {
		// A currentChild triggerId of 1 is the drawing tab; any other value is handled as the
		// crafting tab.
		if(root.currentChild.triggerId == 1) {
			GroundItem item1, item2;
			item1 = (GroundItem) inputSlot.userData;
			item2 = (GroundItem) paperSlot.userData;
			//绘图tab
			if(item2 == null || item2.kind != 3 || item2.subKind >= 11) {
				if(item2 != null) {
					//还原
					revertSlot(materialSlot, paperSlot, stoneSlot, leftSelected, true);
				}
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			//合成条件未达成
			if(item1 == null || item1.subKind != 3) {
				if(item1 != null) {
					//还原
					revertSlot(toolSlot, inputSlot, outputSlot, rightSelected, false);
				}
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			// A right item of lower quality than the left one is sent back to the bag.
			if(item2.quality > item1.quality) {
				//还原
				revertSlot(toolSlot, inputSlot, outputSlot, rightSelected, false);
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			// Cost is tierSizes[quality] times (maxHp + 20) / 20 in integer division, times 20.
			// For quality 2 and maxHp 45: 5 * (65 / 20 = 3) * 20 = 300.
			costLabel.lines[0] = String.valueOf(tierSizes[item2.quality] * ((item2.maxHp + 20) / 20) * 20);
			priceLabel.lines[0] = "100%";
			priceLabel.color = GameConstants.channelColors[item2.quality];
		}
		else {
			GroundItem item1, item2;
			item1 = (GroundItem) craftSlot2.userData;
			item2 = (GroundItem) drawSlot2.userData;
			//打造tab
			if(item2 == null || item2.kind != 2 || item2.subKind != 1) {
				if(item2 != null) {
					//还原
					revertSlot(drawSlot1, drawSlot2, drawSlot3, leftSelected, true);
				}
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			//合成条件未达成
			if(item1 == null || item1.subKind != 0) {
				if(item1 != null) {
					//还原
					revertSlot(craftSlot1, craftSlot2, craftSlot3, rightSelected, false);
				}
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			if(item2.quality > item1.quality) {
				//还原
				revertSlot(craftSlot1, craftSlot2, craftSlot3, rightSelected, false);
				
				costLabel.lines[0] = "";
				priceLabel.lines[0] = "";
				
				short rootX = root.posX;
				short labelY = costLabel.posY;
				panel.requestRedrawAll();
				
				return 0;
			}
			
			costLabel.lines[0] = String.valueOf(tierSizes[item2.quality] * ((item2.maxHp + 20) / 20) * 20);
			priceLabel.lines[0] = "100%";
			priceLabel.color = GameConstants.channelColors[item2.quality];
		}
		
		short rootX = root.posX;
		short labelY = costLabel.posY;
		panel.requestRedrawAll();
		
		return 0;
	}
	
	@Override
	public final byte evaluate(int objRef, int x, byte y) {
		return 0;
	}

	@Override
	public final int count(int objRef) {
		return 0;
	}

	@Override
	public final int getRange(Panel objId, short ptr) {
		// Only the event whose ptr equals the panel's own triggerId closes the panel. It cancels
		// the tip task, clears the session effect, drops every widget reference and unregisters
		// the panel from session.gameUi.
		if(ptr == panel.triggerId) {
			//移除引用
			if(gameState != null) {
				GameScene2.imageCacheA.cancelTask(gameState);
				gameState = null;
			}
			session.clearEffect(panel);
			
			panel = null;
			costLabel = null;
			priceLabel = null;
			silverLabel = null;
			goldLabel = null;
			cancelButton = null;
			
			root = null;
			board = null;
			selectedItem =  null;
			if(previewPainter != null && previewPainter.sprite != null) {
				previewPainter.sprite.dispose();
				previewPainter = null;
			}
			bindToggle = null;
			startButton = null;
			resetButton = null;
			
			materialSlot = null;
			paperSlot = null;
			stoneSlot = null;
			
			toolSlot = null;
			inputSlot = null;
			outputSlot = null;
			
			drawSlot1 = null;
			drawSlot2 = null;
			drawSlot3 = null;
			
			craftSlot1 = null;
			craftSlot2 = null;
			craftSlot3 = null;
			
			session.gameUi.npcPanel = null;
		}
		
		return 0;
	}
	
	@Override
	public final int getLevel(Entity src) {
		return 0;
	}

	/**
	 * 处理控件事件
	 * @param src
	 * @param codeDigit
	 * @return
	 */
	@Override
	public final int getPower(Entity src, short codeDigit) {
		// Dispatches widget events by code. 8 is a bag tap, 42 places the selected item, 3
		// switches the coin type, 7 starts, 6 picks a material automatically, and 14, 17, 27 and
		// 30 return single slots to the bag.
		switch(codeDigit) {
		case 8:
			//主要是tips用
			{
				// activeCells[0] is the touched bag cell. A tap on an empty cell, or on one whose
				// stack is 0, clears the selection.
				if(board.activeCells[0] == null) {
					break;
				}
				GroundItem item = (GroundItem) board.activeCells[0].tag;
				if(item == null || board.activeCells[0].triggerId == 0) {
					selectedItem = null;
					break;
				}
				// A first tap on an item only opens its detail preview below the cell. Tapping the
				// same item again falls through into case 42 and places it.
				if(selectedItem != item) {
					selectedItem = item;
					
					//更新到面板
					NumberDisplay cell = board.activeCells[0];
					short boxX = cell.originX;
					short boxY = (short)(cell.originY + cell.height);
					
					previewPainter.refresh(selectedItem, 
							cell.frames[1], 
							boxX, 
							boxY, 
							GameView.screenWidth, 
							GameView.screenHeight, 
							cell.width, 
							cell.height, 
							true);
					break;
				}
			}
			//再次点击已选中的道具时，按放入处理
		case 42: //当选择新的道具时
			// From here on, the placement rules only run while startButton is unlocked for input,
			// which is not the case while a request is pending.
			previewPainter.update2();
			
			//增加动作合法性检测
			if(startButton.locked) {
				if(root.currentChild.triggerId == 1) {
					//绘图tab
					if(leftSelected == -1 && selectedItem.kind != 3) {
						GameView.touchController.setMessage("只能选择装备来绘制装备图谱！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
						break;
					}
					
					// A new kind 3 item replaces the current left item, which goes back to the bag
					// first so that its count is restored.
					if(selectedItem.kind == 3) {
						//放入装备
						if(leftSelected != -1) {
							//先恢复
							revertSlot(materialSlot, paperSlot, stoneSlot, leftSelected, true);
						}
						
						//放入
						placeItem(materialSlot, paperSlot, stoneSlot, true);
					}
					else {
						GroundItem item2 = (GroundItem) paperSlot.userData;
						//合成条件不符合
						if(selectedItem.kind != 2 
								|| selectedItem.subKind != 3 
								|| selectedItem.quality < item2.quality
								) {
							GameView.touchController.setMessage("需要选择同等品质的图纸进行画图！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
							break;
						}
						
						//先恢复画材
						if(rightSelected != -1) {
							//先恢复
							revertSlot(toolSlot, inputSlot, outputSlot, rightSelected, false);
						}
						
						//放入
						placeItem(toolSlot, inputSlot, outputSlot, false);
					}
					
					updateCost();
				}
				else {
					//再次确认是石头
					if(selectedItem.kind != 2 || (selectedItem.subKind != 1 && drawSlot2.userData == null)) {
						GameView.touchController.setMessage("请先选择装备图谱，然后选择打造石！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
						break;
					}
					
					//放入装备图谱
					if(selectedItem.subKind == 1) {
						//先恢复画图
						if(leftSelected != -1) {
							revertSlot(drawSlot1, drawSlot2, drawSlot3, leftSelected, true);
						}
						
						placeItem(drawSlot1, drawSlot2, drawSlot3,  true);
					}		
					else {
						//同品质的打造石
						GroundItem item2 = (GroundItem) drawSlot2.userData;
						// The stone must have subKind 0 and at least the quality of the item in
						// the left crafting slot.
						if(selectedItem.subKind != 0 || item2.quality > selectedItem.quality) {
							GameView.touchController.setMessage("需要同品质的打造石进行打造", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
							break;
						}
						
						//先恢复画材
						if(rightSelected != -1) {
							revertSlot(craftSlot1, craftSlot2, craftSlot3, rightSelected, false);
						}
						
						placeItem(craftSlot1, craftSlot2, craftSlot3,  false);
					}
					
					updateCost();
				}
			}
			break;
		case 3:
			//切换使用锭
			if(bindToggle.toggled) {
				bindToggle.text = "使用银锭";
				bindToggle.visibleText = "使用银锭";
				bindToggle.color = 0xFFAAAAAA;
			}
			else {
				bindToggle.text = "使用金锭";
				bindToggle.visibleText = "使用金锭";
				bindToggle.color = 0xFFAAAA00;
			}
			
			panel.requestRedrawAll();
			break;
		case 7:
			// Both slots must be filled; the right one is checked only through its index.
			if(leftSelected == -1 || rightSelected == -1) {
				GameView.touchController.setMessage("条件不足，无法开始！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
				
				break;
			}
			
			//检查
			if(bindToggle.toggled) {
				// Compares the balance with the cost text written by updateCost. Bound silver is
				// used when toggled, plain silver otherwise.
				if(session.bindSilver < Integer.parseInt(costLabel.lines[0])) {
					//提示
					MessageDialog.showInSlot("糟糕啦", "\"哦！你的绑定银子已经不够了！\"", (byte)-1);
					
					break;
				}
			}
			else {
				if(session.silver < Integer.parseInt(costLabel.lines[0])) {
					//提示
					MessageDialog.showInSlot("糟糕啦", "哦！你的非绑定银子已经不够了！", (byte)-1);
					
					break;
				}
				
			}
			
			// Request layout, 14 bytes: [0-1] total length 14, [2-3] 224, [4] tab (0 drawing, 1
			// crafting), [5] 1 when bound, [6-7] left item id, [8] its slot, [9] 1, [10-11]
			// right item id, [12-13] right slot as a short.
			byte[] buffer = new byte[14];
			GameConnection.writeShort((short)14, buffer, 0);
			GameConnection.writeShort((short)224, buffer, 2);
			
			//判断哪个tab
			if(root.currentChild.triggerId == 1) {
				//绘图tab
				buffer[4] = 0;
				if(bindToggle.toggled) {
					buffer[5] = 1;
				}
				else {
					buffer[5] = 0;
				}
				
				GroundItem item = (GroundItem) paperSlot.userData;
				GameConnection.writeShort(item.frameWidth, buffer, 6);
				buffer[8] = item.slot;
				buffer[9] = 1;
				
				item = (GroundItem) inputSlot.userData;
				GameConnection.writeShort(item.frameWidth, buffer, 10);
				GameConnection.writeShort(item.slot, buffer, 12);
			}
			else {
				//打造tab
				buffer[4] = 1;
				if(bindToggle.toggled) {
					buffer[5] = 1;
				}
				else {
					buffer[5] = 0;
				}
				
				GroundItem item = (GroundItem) drawSlot2.userData;
				GameConnection.writeShort(item.frameWidth, buffer, 6);
				buffer[8] = item.slot;
				buffer[9] = 1;
				
				item = (GroundItem) craftSlot2.userData;
				GameConnection.writeShort(item.frameWidth, buffer, 10);
				GameConnection.writeShort(item.slot, buffer, 12);
			}
			
			// Both locked flags are cleared before the request goes out, so no slot changes until
			// the reply sets them again (it may come before the next line).
			//锁定
			startButton.locked = false;
			resetButton.locked = false;
			GameScene2.connection.sendRaw(buffer);
			
			break;
		case 6:
			//从背包中自动选择材料
			
			NumberDisplay cell;
			int i;
			TextButton addSlot, imgSlot, cdSlot;
			GroundItem item, targetItem;
			
			item = null;
			cell = null;
			i = 0;
			addSlot = null;
			cdSlot = null;
			imgSlot = null;
			byte category;
			
			// Auto-pick only fills an empty right slot, and needs a left item to set the minimum
			// quality.
			if(root.currentChild.triggerId == 1) {
				//绘图tab
				if(leftSelected == -1) {
					GameView.touchController.setMessage("请首先从右边的列表中选择要绘制的装备！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
					
					break;
				}
				
				if(rightSelected == -1) {
					targetItem = (GroundItem) paperSlot.userData;
					// Category is the subKind wanted: 3 for a drawing material, 0 for a crafting
					// stone.
					category = 3;
					addSlot = toolSlot;
					imgSlot = inputSlot;
					cdSlot = outputSlot;
				}
				else {
					//占位中，无操作
					
					break;
				}
			}
			else {
				//打造tab
				if(leftSelected == -1) {
					GameView.touchController.setMessage("请首先从右边的列表中选择一张装备图谱！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
					
					break;
				}
				
				if(rightSelected == -1) {
					category = 0;
					targetItem = (GroundItem) drawSlot2.userData;
					addSlot = craftSlot1;
					imgSlot = craftSlot2;
					cdSlot = craftSlot3;
				}
				else {
					//占位中，无操作
					
					break;
				}
			}
			
			cell = null;
			int found = 0;
			//自动找石
			for(i = 0; i < itemCount; i++) {
				cell = board.cells[i / board.colCount][i % board.colCount];
				
				if(cell.triggerId > 0) {
					item = (GroundItem) cell.tag;
					
					if(item.kind == 2 && item.subKind == category) {
						if(item.quality >= targetItem.quality) {
							found = 1;
							
							break;
						}
					}
				}
			}
			
			if(found != 0) {
				// i still holds the index of the match because the loop stopped there.
				rightSelected = (byte) i;
				// Copies the picture from the found cell itself, because placeItem would read the
				// touched cell instead.
				imgSlot.sprite = cell.frames[1];
				imgSlot.layout(false);
				addSlot.frame = cell.frameIndices[0];
				cdSlot.frame = cell.frameIndices[2];
				imgSlot.userData = cell.tag;
				// Takes one item from the stack, blanking the cell when it reaches zero.
				cell.triggerId--;
				if(cell.triggerId == 0) {
					cell.frameIndices[0] = 7;
					cell.frameIndices[2] = 0;
					cell.frames[1] = null;
				}
				else  {
					cell.count(cell.triggerId);
				}
				
				WidgetGroup container = imgSlot.widget;
				short aX = imgSlot.posX;
				short aY = imgSlot.screenY;
				short aW = imgSlot.width;
				short aH = imgSlot.height;
				
				container.requestRedrawAll();
				
				updateCost();
			}
			
			break;
		case 14:
			//还原材料
			if(leftSelected != -1) {
				//先恢复
				revertSlot(materialSlot, paperSlot, stoneSlot, leftSelected, true);
				
				updateCost();
			}
						
			break;
		case 17:
			//还原板子
			if(rightSelected != -1) {
				//先恢复
				revertSlot(toolSlot, inputSlot, outputSlot, rightSelected, false);
				
				updateCost();
			}
			
			break;
		case 27:
			//还原画图
			if(leftSelected != -1) {
				//先恢复
				revertSlot(drawSlot1, drawSlot2, drawSlot3, leftSelected, true);
				
				updateCost();
			}
			
			break;
		case 30:
			//还原打造
			if(rightSelected != -1) {
				//先恢复
				revertSlot(craftSlot1, craftSlot2, craftSlot3, rightSelected, false);
				
				updateCost();
			}
			
			break;
		}
		
		return 0;
	}

	@Override
	public final int getHitDamage(Entity src, short x, int y, int z) {
		return 0;
	}
	
	@Override
	protected final void handleMessage(int what, int src, int msg, int param1, Object param2) {
		byte[] payload;
		CacheEntry msgData;
		NumberDisplay cell;
		GroundItem[] slice;
		
		payload = null;
		msgData = null;
		cell = null;
		// Handles asynchronous results: -21 an icon loaded for bag cell src, -31 the window layout
		// loaded, and -7 the end of the completion tip.
		switch(msg) {
		case -21:
			//道具图标加载完成
			msgData = (CacheEntry) param2;
			
			// src is the row-major cell index passed when the icon was requested.
			cell = board.cells[src / board.colCount][src % board.colCount];
			cell.loadedFrames[1] = (CacheEntry) param2;
			
			//如果src是当前的画材，则更新道具
			if(leftSelected == src) {
				if(root.currentChild.triggerId == 1) {
					//绘图tab
					paperSlot.sprite = (SpriteLayer) ((CacheEntry)param2).value;
					paperSlot.layout(true);
				}
				else {
					//打造
					drawSlot2.sprite = (SpriteLayer) ((CacheEntry)param2).value;
					drawSlot2.layout(true);
				}
			}
			else if(rightSelected == src) {
				//右部tab
				craftSlot2.sprite = (SpriteLayer) ((CacheEntry)param2).value;
				craftSlot2.layout(true);
			}
			else {
				// Other cells show the icon themselves, and -3 asks the grid to refresh.
				cell.frames[1] = (SpriteLayer) ((CacheEntry)param2).value;
				
				board.handleMessage(0, 0, -3, 0, null);
			}
			break;
		
		case -31:
			//界面数据加载完成
			msgData = (CacheEntry) param2;
			payload = (byte[]) msgData.value;
			// Builds the window from the loaded bytes, with this panel receiving its events, and
			// then looks up each widget by its numeric id.
			panel = GameView.engine.parseWindow(payload, this);
			
			//获取控件
			costLabel = (TextBubble) panel.findChildById((byte)2);
			priceLabel = (TextBubble) panel.findChildById((byte)4);
			
			silverLabel = (TextBubble) panel.findChildById((byte)9);
			goldLabel = (TextBubble) panel.findChildById((byte)10);
			cancelButton = (TextButton) panel.findChildById((byte)11);
			
			root = (TabPanel) panel.findChildById((byte)1);
			board = (GridView) panel.findChildById((byte)8);
			bindToggle = (TextLabel2) panel.findChildById((byte)3);
			
			startButton = (AnimatedSprite) panel.findChildById((byte)6);
			resetButton = (AnimatedSprite) panel.findChildById((byte)7);
			
			//绘图
			materialSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)13);
			paperSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)14);
			stoneSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)15);
			
			toolSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)16);
			inputSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)17);
			outputSlot = (TextButton) ((Panel)root.firstTopChild).findChildById((byte)18);
			
			//打造
			drawSlot1 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)26);
			drawSlot2 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)27);
			drawSlot3 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)28);
			
			craftSlot1 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)29);
			craftSlot2 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)30);
			craftSlot3 = (TextButton) ((Panel)root.firstTopChild.parent).findChildById((byte)31);
			
			// The unsorted array is sized for the whole bag, but only its first size entries are
			// filled.
			slice = session.gameUi.itemSlots;
			GroundItem[] unsorted = new GroundItem[slice.length];
			
			//填充金钱
			silverLabel.name = String.valueOf(session.bindSilver);
			goldLabel.name = String.valueOf(session.silver);
			
	        //只要图纸和石头
	        int size = 0;
	        board.currentData = GameView.uiImages;
			for(int i = 0; i < slice.length; i++) {
				if(slice[i] == null) {
					continue;
				}
				
				// Only items of kind 3 or 2 enter the grid, kept in bag order.
				if(slice[i].kind == 3 || slice[i].kind == 2) {
					unsorted[size++] = slice[i];
				}
			}
		
			itemCount = size;
			
			//添加背包格
			board.growCells(size);
			
			int col = 0, row = 0;
			for(int i = 0; i < size; i++) {
				GroundItem item = unsorted[i];
				col = i % board.colCount;
				row = i / board.colCount;
				cell = board.cells[row][col];
				cell.frameTimers = new short[3];
				cell.frames = new SpriteLayer[3];
				cell.lastTime = new long[3];
				// The stack count comes from the item's maxMp.
				cell.triggerId = item.maxMp;
				cell.loadedFrames = new CacheEntry[3];
				
				//索引0是品质框，1是道具图标，2是绑定标记
				cell.frames[0] = GameView.npcImages;
				cell.frames[2] = GameView.effectImages;
				cell.frameIndices = new byte[3];
				cell.frameIndices[0] = 7;
				cell.frameIndices[2] = 0;
				cell.frameIndices[1] = 0;
				cell.frameCounters = new byte[3];
				cell.frameCounters[0] = 0;
				cell.frameCounters[2] = 0;
				cell.frameCounters[1] = 0;
				
				cell.value = -1;
				cell.digitSheet = board.currentData;
				cell.tag = item;
				cell.frameIndices[0] = item.quality;
				
				//加载道具图标
				GameView.spawnEffect(item.originY, (byte)1, (byte)-21, cell, (short)1);
				
				if(item.extra > 0) {
					//绑定
					cell.frameIndices[2] = 1;
				}
				
				// Only stacks larger than 1 show a count.
				if(item.maxMp > 1) {
					//叠加
					cell.count(item.maxMp);
				}
			}
			
			// Message -5 is sent to the panel after the grid is filled.
			panel.handleMessage(0, 0, -5, 0, null);
			
			// Every quality frame and bind-mark widget gets the shared image sets that the bag
			// cells use for indices 0 and 2.
			materialSlot.sprite = GameView.npcImages;
			materialSlot.layout(false);
			stoneSlot.sprite = GameView.effectImages;
			stoneSlot.layout(false);
			
			toolSlot.sprite = GameView.npcImages;
			toolSlot.layout(false);
			outputSlot.sprite = GameView.effectImages;
			outputSlot.layout(false);
			
			drawSlot1.sprite = GameView.npcImages;
			drawSlot1.layout(false);
			drawSlot3.sprite = GameView.effectImages;
			drawSlot3.layout(false);
			
			craftSlot1.sprite = GameView.npcImages;
			craftSlot1.layout(false);
			craftSlot3.sprite = GameView.effectImages;
			craftSlot3.layout(false);
			
			//激活
			host.activateWindow(panel, true);
			
			// Called last, once every widget reference above has been set.
			session.loadMapData(panel);
			break;
		case -7:
			//完成提示消失
			cancelButton.visible = false;
			cancelButton.frameIndex = 0;
			cancelButton.frame = 0;
			
			AnimationThread schedu = GameScene2.imageCacheA;
			schedu.cancelTask(gameState);
			
			short btnX = cancelButton.posX;
			short btnY = cancelButton.screenY;
			short btnW = cancelButton.width;
			short btnH = cancelButton.height;
			panel.requestRedrawAll();
			
			//移除引用
			gameState = null;
			break;
		}
	}
	
	/**
	 * 网络消息处理
	 * @param msgData
	 */
	public final void handleServerMessage(byte[] msgData) {
		// Reply layout: [4] tab (0 drawing), [5] index of the result item in session.gameUi.itemSlots,
		// [8] status, [9] 1 when the result needs a new bag cell. A negative status shows a tip
		// and 1 means success.
		GameConnection.readShort(msgData, 6);
		byte synthType = msgData[4];
		byte operationId = msgData[5];
		byte statusId = msgData[8];
		byte material = msgData[9];
		
		// A reply arriving after teardown is ignored, because all widget fields are null by then.
		if(panel == null) {
			return;
		}
		
		// Negative statuses only show a tip and leave the slots as they are. Any status falls
		// through to the unlock at the end.
		switch(statusId) {
		case -4:
			//背包满
			GameView.touchController.setMessage("没有足够的背包格子哦！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
			break;
		case -1:
			//缺少材料
			GameView.touchController.setMessage("没有所需要的材料！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
			break;
		case -5:
			//辅助材料错误
			GameView.touchController.setMessage("请放置正确的辅助材料！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
			break;
		case -3:
			//银子不足
			GameView.touchController.setMessage("没有足够的银子了哦！", craftSlot2.originX, (short)(craftSlot2.originY + craftSlot2.height));
			break;
		case 1:
			//完成
			gameState = GameScene2.imageCacheA.schedule(this, 800);
			
			cancelButton.visible = true;
			cancelButton.frameIndex = 0;
			cancelButton.frame = 2;
			
			short btnX = cancelButton.posX;
			short btnY = cancelButton.screenY;
			short btnW = cancelButton.width;
			short btnH = cancelButton.height;
			panel.requestRedrawAll();
			
			GroundItem opItem;
			// The right slot's item is consumed: that slot is blanked, and the left slot now holds
			// the result item from session.gameUi.itemSlots[operationId].
			if(synthType == 0) {
				//绘图
				//预览栏恢复初始状态
				opItem = (GroundItem) paperSlot.userData;
				inputSlot.sprite = null;
				inputSlot.userData = null;
				toolSlot.frame = 7;
				outputSlot.frame = 0;
				
				paperSlot.userData = session.gameUi.itemSlots[operationId];
				//更新框架绑定状态
				if(session.gameUi.itemSlots[operationId].extra == 1) {
					stoneSlot.frame = 1;
				}
				else {
					stoneSlot.frame = 0;
				}
								
				//清除工具
				if(rightSelected != -1) {
					//释放
					NumberDisplay cell = board.cells[rightSelected / board.colCount][rightSelected % board.colCount];
					// The cell whose stack placeItem took down to zero now loses its tag as well,
					// so it counts as empty from then on.
					if(cell.triggerId == 0) {
						//删除
						cell.tag = null;
					}
					
					rightSelected = -1;
				}
			}
			else {
				//打造
				//预览栏恢复初始状态
				opItem = (GroundItem) drawSlot2.userData;
				craftSlot2.sprite = null;
				craftSlot2.userData = null;
				craftSlot1.frame = 7;
				craftSlot3.frame = 0;
				
				drawSlot2.userData = session.gameUi.itemSlots[operationId];
				//更新框架绑定状态
				if(session.gameUi.itemSlots[operationId].extra == 1) {
					drawSlot3.frame = 1;
				}
				else {
					drawSlot3.frame = 0;
				}
								
				//清除工具
				if(rightSelected != -1) {
					//释放
					NumberDisplay cell = board.cells[rightSelected / board.colCount][rightSelected % board.colCount];
					
					if(cell.triggerId == 0) {
						cell.tag = null;
					}
					
					rightSelected = -1;
				}
			}
			
			// Locates the result in the bag. If it has the old left item's slot, that cell is
			// reused. If material is 1, a cell is appended. Otherwise the cell whose tag has that
			// slot is reused. leftSelected then points at that cell.
			if(operationId == opItem.slot) {
				//仍在原格
				NumberDisplay cell = board.cells[leftSelected / board.colCount][leftSelected % board.colCount];
				
				// The result stays in the left item's old cell. The reloaded icon reaches the left
				// slot through the leftSelected branch of the -21 handler.
				cell.tag = session.gameUi.itemSlots[operationId];
				GameView.spawnEffect(((GroundItem)cell.tag).originY, (byte)1, (byte)-21, this, (short)leftSelected);
			}
			else if(material == 1){
				//新增一个背包格
				GroundItem item = session.gameUi.itemSlots[operationId];
				board.growCells(1);
				itemCount++;
				
				// growCells(1) adds a single cell, so the last index is cellCount - 1. With
				// colCount 5 and 8 cells, that is index 7, row 1, column 2.
				int row = (board.cellCount - 1) / board.colCount;
				int col = (board.cellCount - 1) % board.colCount;
				NumberDisplay cell = board.cells[row][col];
				cell.frameTimers = new short[3];
				cell.frames = new SpriteLayer[3];
				// The new cell starts with a stack of 0 because the result sits in the left slot,
				// not in the bag.
				cell.triggerId = 0;
				cell.loadedFrames = new CacheEntry[3];
				
				//索引0是品质框，1是道具图标，2是绑定标记
				cell.frames[0] = GameView.npcImages;
				cell.frames[2] = GameView.effectImages;
				cell.frameIndices = new byte[3];
				cell.frameIndices[0] = 7;
				cell.frameIndices[2] = 0;
				cell.frameIndices[1] = 0;
				cell.frameCounters = new byte[3];
				cell.frameCounters[0] = 0;
				cell.frameCounters[2] = 0;
				cell.frameCounters[1] = 0;
				
				cell.value = -1;
				cell.digitSheet = board.currentData;
				cell.tag = item;
				GameView.spawnEffect(item.originY, (byte)1, (byte)-21, this, (short) (board.cellCount - 1));
				
				leftSelected = (byte) (board.cellCount - 1);
			}
			else {
				//界面上剩下的格子替换
				for(int i = 0; i < itemCount; i++) {
					int row = i / board.colCount;
					int col = i % board.colCount;
					NumberDisplay cell = board.cells[row][col];
					GroundItem reference = (GroundItem) cell.tag;
					if(reference != null && reference.slot == operationId) {
						cell.tag = session.gameUi.itemSlots[operationId];
						
						GameView.spawnEffect(((GroundItem)cell.tag).originY, (byte)1, (byte)-21, this, (short)i);
						
						leftSelected = (byte) i;
						break;
					}
				}
			}
			
			// Asks the grid to refresh, as after an icon load.
			board.handleMessage(0, 0, -3, 0, null);
			
			//清空附加内容
			root.requestRedrawAll();
			// Empty labels mean the next start tap needs a new valid pair before it can read a
			// cost.
			costLabel.lines[0] = "";
			priceLabel.lines[0] = "";

			short rootX = root.posX;
			short labelY = costLabel.posY;
			panel.requestRedrawAll();
			
			break;
		}
		
		// Input is allowed again after every reply that reaches this point, whatever its status.
		startButton.locked = true;
		resetButton.locked = true;			
	}

	
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pointerIdx) {
		return false;
	}
	
	@Override
	protected final byte update() {
		// Each time the panel is shown, both slot indices start as empty.
		leftSelected = -1;
		rightSelected = -1;
		
		if(panel == null) {
			// The first show loads layout resource 23. Its -31 reply builds the window and
			// activates it.
			GameView.spawnEffect(23, (byte)2, (byte)-31, this, (short)0);
		}
		else if(panel.visible) {
			// A panel that is already visible is only moved in the host's layers, while a hidden
			// one is made visible again and reactivated.
			host.moveToLayer(panel);
		}
		else {
			Entity.setVisibleRecursive(panel, true);
			
			host.activateWindow(panel, true);
		}
		
		return 0;
	}
	
	@Override
	public final int getDefense(Entity src, short code) {
		return 0;
	}
	
	/**
	 * A call with null src refreshes the balances: code 0 is bound silver and 1 silver. Other codes
	 * change nothing.
	 */
	@Override
	public final int getSpeed(Entity src, short codeDigit) {
		// Balance updates that come before the layout has loaded are skipped; the -31 branch fills
		// the labels from the session when it builds them.
		if(src == null && panel != null) {
			switch(codeDigit) {
			case 0:
				//绑银
				silverLabel.lines[0] = String.valueOf(session.bindSilver);
				break;
			case 1:
				//银子
				goldLabel.lines[0] = String.valueOf(session.silver);
				break;
			default:
				return 0;
			}
			
			//校正
			short labelX = silverLabel.posX;
			short labelY = silverLabel.posY;
			panel.requestRedrawAll();
		}
		
		return 0;
	}

	@Override
	protected final void pause() {
	}

	@Override
	public final int getCritical(Entity src, short pageDigit) {
		return 0;
	}

	@Override
	public final int getDodge(Entity src, short pageIdx) {
		// Reacts only to events from the tab control itself. The slots of the tab just left go
		// back to the bag, because both tabs share leftSelected and rightSelected.
		if(root.triggerId == pageIdx) {
			// triggerId 2 means the crafting tab is now showing, so the drawing slots are the ones
			// emptied.
			if(root.currentChild.triggerId == 2) {
				//切到打造tab，清空绘图栏
				if(leftSelected != -1) {
					//还原
					revertSlot(materialSlot, paperSlot, stoneSlot, leftSelected, true);
				}
				
				if(rightSelected != -1) {
					revertSlot(toolSlot, inputSlot, outputSlot, rightSelected, false);
				}
			}
			else {
				//切到绘图tab，清空打造栏
				if(leftSelected != -1) {
					//先恢复
					revertSlot(drawSlot1, drawSlot2, drawSlot3, leftSelected, true);
				}
				
				if(rightSelected != -1) {
					//还原
					revertSlot(craftSlot1, craftSlot2, craftSlot3, rightSelected, false);
				}
			}
			
			// Recomputes the labels for the tab now showing; with both indices cleared, they end
			// up empty.
			updateCost();
		}
				
		return 0;
	}
}
