/*
 * Builds and drives the inventory window. update asks for the bag layout through
 * GameView.spawnEffect. When the reply comes back as a type -31 message, handleMessage parses it,
 * fills the item grid from the player's item slots and shows it. Taps reach getPower as op codes
 * that select items, open the use and sell dialogs (also loaded on demand, through requests 1 and
 * 2), step the use count and send use, sell and other packets through GameScene2.connection.
 * getRange drops the fields of whichever panel it is handed, so a later request rebuilds that
 * panel.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class BagScene extends Action implements MetricsSource
{
	Panel bagView;
	GridView itemGrid;
	AnimatedSprite slotWidget;
	TextBubble goldLabel;
	TextBubble levelLabel;
	Panel useView;
	TextBubble useName;
	TextBubble useCount;
	Panel sellView;
	TextBubble sellName;
	TextBubble sellCount;
	/**
	 * Item picked by the last grid tap; a second tap on the same item uses it, and update clears
	 * it on each open.
	 */
	GroundItem selectedItem;
	GameScene2 game;
	MainUser player;
	ForgePanel shop;
	/**
	 * Detail popup for the selected item; its pending LoadScene is created once by op code 42 and
	 * reused after that.
	 */
	ItemDetailPanel helper;

	public BagScene(GameScene2 game, MainUser player) {
		this.game = game;
		this.player = player;
		this.helper = new ItemDetailPanel(this, "快捷");
	}

	private GroundItem currentItem()
	{
		// The cell index is row-major from the grid's anchor: with colCount 6, anchor row 2 and
		// column 3 give 2*6+3 = 15. An empty cell has a null tag, so callers get null and must
		// check it.
		int idx = this.itemGrid.anchorRow * this.itemGrid.colCount + this.itemGrid.anchorCol;
		NumberDisplay cell = this.itemGrid.getCell(idx);
		return cell.tag == null ? null : (GroundItem)cell.tag;
	}

	@Override
	protected final void handleMessage(int code, int requestId, int type, int value, Object data) {
		// Only type -31 is handled; requestId is the last argument of the spawnEffect request that
		// made it: 0 for the bag, 1 for the use dialog, 2 for the sell dialog.
		switch (type) {
		case -31:
			SpriteLoader.cache.getBitmap(((CacheEntry)data).key);
			Object ptr = ((CacheEntry)data).value;
			switch (requestId) {
			case 0:
				byte[] mem = (byte[])ptr;
				this.bagView = GameView.engine.parseWindow(mem, this);
				this.itemGrid = ((GridView)this.bagView.findChildById(1));
				this.goldLabel = ((TextBubble)this.bagView.findChildById(2));
				this.levelLabel = ((TextBubble)this.bagView.findChildById(3));
				// The scene is stored in gameUi.minimap here and removed from it in getRange when
				// the bag panel is released.
				GroundItem[] items = this.player.gameUi.itemSlots;
				this.player.gameUi.minimap = this;
				this.goldLabel.name = String.valueOf(this.player.gold);
				this.levelLabel.name = String.valueOf(this.player.silver);
				this.itemGrid.currentData = GameView.uiImages;
				// The grid is grown to 42 cells before it is filled; the loop below stops at the
				// grid size or the end of the item array, whichever comes first.
				this.itemGrid.growCells(42);
				int idx = 0;
				for (int row = 0; (row < this.itemGrid.rowCount) && (idx < items.length); row++) {
					for (int col = 0; (col < this.itemGrid.colCount) && (idx < items.length); col++) {
						// gridIdx always equals idx before the increment, so items fill the grid
						// row by row: with colCount 6, row 1 and column 2 take items[8].
						int gridIdx = col + row * this.itemGrid.colCount;
						idx++;
						fillSlot(this.itemGrid.cells[row][col], items[gridIdx]);
					}
				}
				this.slotWidget = ((AnimatedSprite)this.bagView.findChildById(16));
				// Each new panel gets the -5 message before activateWindow, as the use and sell
				// dialogs do below.
				this.bagView.handleMessage(0, 0, -5, 0, null);
				this.game.activateWindow(this.bagView, true);
				this.player.setBagView(this.bagView);
				break;
			case 1:
				byte[] mem1 = (byte[])ptr;
				this.useView = GameView.engine.parseWindow(mem1, this);
				this.useName = ((TextBubble)this.useView.findChildById(21));
				this.useCount = ((TextBubble)this.useView.findChildById(22));
				// The use dialog is parsed even if the bag has gone away, but it is filled and
				// shown only while a bag exists and the current item's maxMp is not 1.
				if (this.bagView == null) {
					return;
				}
				GroundItem chosen = currentItem();
				if ((chosen == null) || (chosen.maxMp == 1)) {
					return;
				}
				this.useView.userData = chosen;
				this.useName.name = chosen.name;
				// The count starts at half of maxMp, using integer division (7 gives 3); op codes
				// 23 to 26 step it from there.
				this.useCount.name = String.valueOf(chosen.maxMp / 2);

				this.useView.handleMessage(0, 0, -5, 0, null);
				this.game.activateWindow(this.useView, true);
				break;
			case 2:
				byte[] mem2 = (byte[])ptr;
				this.sellView = GameView.engine.parseWindow(mem2, this);
				this.sellName = ((TextBubble)this.sellView.findChildById(31));
				this.sellCount = ((TextBubble)this.sellView.findChildById(32));
				if (this.bagView == null) {
					return;
				}
				GroundItem target = currentItem();
				if (target == null) {
					return;
				}
				this.sellView.userData = target;
				this.sellName.name = target.name;
				// The sell dialog shows the whole maxMp as "×N" and has no adjustable count.
				this.sellCount.name = ("×" + String.valueOf(target.maxMp));
				this.sellView.handleMessage(0, 0, -5, 0, null);
				this.game.activateWindow(this.sellView, true);
			}
		}
	}

	@Override
	public final void dispose() {
	}

	@Override
	public final byte evaluate(int x, int y, byte kind) {
		return 0;
	}

	@Override
	public final int count(int errorCode) {
		return 0;
	}

	@Override
	public final int getPower(Entity sender, short opCode)
	{
		// Events sent by the bag panel itself return 1 at once, before any op code is looked at;
		// every other path returns 0.
		if (sender == this.bagView) {
			return 1;
		}
		switch (opCode) {
		// Op 10 closes the bag: it hides and removes the bag, then disposes the use and sell
		// dialogs and the helper's sprite where they exist. The bag panel stays built, so update
		// can show it again.
		case 10:
			Entity.setVisibleRecursive(this.bagView, false);
			this.game.removeWindow(this.bagView);
			if (this.useView != null) {
				this.useView.dispose();
			}
			if (this.sellView != null) {
				this.sellView.dispose();
			}
			if ((this.helper != null) && (this.helper.sprite != null)) {
				this.helper.sprite.dispose();
			}
			break;
		// Op 1 is a grid tap: an empty cell clears the selection, a second tap on the selected
		// item uses it through op 12, and a new item is selected and shown in the helper popup.
		case 1:
			if (this.itemGrid.activeCells[0] == null) {
				break;
			}
			GroundItem item = (GroundItem)this.itemGrid.activeCells[0].tag;
			if (item == null) {
				this.selectedItem = null;
			}
			else if (this.selectedItem == item) {
				getPower(null, (short)12);
			}
			else {
				this.selectedItem = item;
				NumberDisplay gridCell = this.itemGrid.activeCells[0];
				short slotX = gridCell.originX;
				// The popup is anchored at the cell's bottom-left corner; a cell at originY 100
				// with height 40 gives y 140. It is bounded by the screen width and by
				// slotWidget's originY.
				short slotY = (short)(gridCell.originY + gridCell.height);
				this.helper.refresh(this.selectedItem, gridCell.frames[1], slotX, slotY, (short)GameView.screenWidth, (short)this.slotWidget.originY, gridCell.width, gridCell.height, this.selectedItem.flagV == 1);
			}
			break;
		case 14:
			// Op 14 sends packet 31 with no payload.
			GameScene2.connection.sendRoutedPacket((short)0, (short)31, (byte)1, null);
			break;
		case 15:
			GroundItem slotItem = currentItem();
			if (slotItem == null) {
				return 0;
			}
			// Kind 0 items are refused here with a hint and never reach the sell dialog.
			if (slotItem.kind == 0) {
				MessageDialog.showInSlot("提示", "任务物品不能贱卖", (byte)-1);
				return 0;
			}
			// The first sell request loads the dialog through request 2. Later requests reuse it,
			// patching the text lines in place and placing the count 5 px after the measured item
			// name.
			if (this.sellView == null) {
				GameView.spawnEffect(95, (byte)2, (byte)-31, this, (short)2);
			}
			else {
				this.sellName.lines[0] = slotItem.name;
				this.sellCount.lines[0] = ("×" + String.valueOf(slotItem.maxMp));
				this.sellCount.lineLefts[0] = (short)(this.sellName.lineLefts[0] + GameView.paint.measureText(slotItem.name) + 5.0F);
				this.sellView.requestRedrawAll();
				this.sellView.userData = slotItem;
				Entity.setVisibleRecursive(this.sellView, true);
				this.game.moveToLayer(this.sellView);
				// The dialog takes over touch input, and whatever held it before is paused first.
				if (GameView.touchController.target != null) {
					GameView.touchController.target.pause();
				}
				GameView.touchController.target = this.sellView;
				this.sellView.update();
			}
			break;
		case 13:
			GroundItem activeItem = currentItem();
			// As in the use-dialog load, items with maxMp 1 are skipped, and the count starts at
			// maxMp / 2.
			if ((activeItem == null) || (activeItem.maxMp == 1)) {
				return 0;
			}
			if (this.useView == null) {
				GameView.spawnEffect(96, (byte)2, (byte)-31, this, (short)1);
			}
			else {
				this.useName.lines[0] = activeItem.name;
				this.useCount.lines[0] = String.valueOf(activeItem.maxMp / 2);
				this.useView.requestRedrawAll();
				this.useView.userData = activeItem;
				Entity.setVisibleRecursive(this.useView, true);
				this.game.moveToLayer(this.useView);
				if (GameView.touchController.target != null) {
					GameView.touchController.target.pause();
				}
				GameView.touchController.target = this.useView;
				this.useView.update();
			}
			break;
		case 33:
			GroundItem sellTarget = (GroundItem)this.sellView.userData;
			// Items with frameIndex 3 or more go to ConnectScreen instead of a direct sell. The
			// direct sell frame holds the item id as a short at 0 and subKind at 2.
			if (sellTarget.frameIndex >= 3) {
				ConnectScreen.start(sellTarget);
				Entity.setVisibleRecursive(this.sellView, false);
			}
			else {
				short sellItemId = sellTarget.frameWidth;
				byte[] sellFrame = new byte[3];
				GameConnection.writeShort(sellItemId, sellFrame, 0);
				sellFrame[2] = sellTarget.subKind;
				GameScene2.connection.sendRoutedPacket((short)0, (short)35, (byte)1, sellFrame);
				Entity.setVisibleRecursive(this.sellView, false);
			}
			break;
		case 23:
			// Op 23 lowers the count by one but never below 1; the label text is the only place
			// the count is stored.
			int remainCount = Short.parseShort(this.useCount.lines[0]);
			if (remainCount != 1) {
				remainCount--;
				this.useCount.lines[0] = String.valueOf(remainCount);
				this.useView.requestRedrawAll();
			}
			break;
		case 24:
			// Op 24 lowers the count by 10 and floors it at 1: a count of 7 becomes -3, then 1.
			int remainCount2 = (short)(Short.parseShort(this.useCount.lines[0]) - 10);
			if (remainCount2 <= 0) 
				remainCount2 = 1;
			this.useCount.lines[0] = String.valueOf(remainCount2);
			this.useView.requestRedrawAll();
			break;
		case 25:
			GroundItem usingItem = (GroundItem)this.useView.userData;
			// Ops 25 and 26 raise the count by 1 or 10 and cap it at maxMp - 1: with maxMp 20 and
			// a count of 15, adding 10 gives 25, which is capped to 19.
			remainCount2 = (short)(Short.parseShort(this.useCount.lines[0]) + 1);
			if (remainCount2 >= usingItem.maxMp) {
				remainCount2 = (short)(usingItem.maxMp - 1);
			}
			this.useCount.lines[0] = String.valueOf(remainCount2);
			this.useView.requestRedrawAll();
			break;
		case 26:
			GroundItem usingItem2 = (GroundItem)this.useView.userData;
			remainCount2 = (short)(Short.parseShort(this.useCount.lines[0]) + 10);
			if (remainCount2 >= usingItem2.maxMp) {
				remainCount2 = (short)(usingItem2.maxMp - 1);
			}
			this.useCount.lines[0] = String.valueOf(remainCount2);
			this.useView.requestRedrawAll();
			break;
		case 27:
			GroundItem confirmItem = (GroundItem)this.useView.userData;
			short confirmItemId = confirmItem.frameWidth;
			// The 5-byte frame holds the id at 0-1, subKind at 2 and the count as a short at 3-4.
			byte[] useFrame = new byte[5];
			GameConnection.writeShort(confirmItemId, useFrame, 0);
			useFrame[2] = confirmItem.subKind;
			// The count is read back from the label, so the number the player sees is the number
			// that is sent.
			GameConnection.writeShort(Short.parseShort(this.useCount.lines[0]), useFrame, 3);
			GameScene2.connection.sendRoutedPacket((short)0, (short)30, (byte)1, useFrame);
			Entity.setVisibleRecursive(this.useView, false);
			break;
		case 12:
			GroundItem target = currentItem();
			if (target == null) {
				return 0;
			}
			// flagV 1 is handled locally. Otherwise the job, level (maxHp as required level),
			// gender and kind are checked in that order, and the first failure shows its hint.
			if (target.flagV == 1) {
				this.player.useItem(target);
			}
			else if ((target.flagK > 0) && (this.player.job != target.flagK)) {
				this.player.gameUi.sendChatMessage("物品使用失败：职业不符合。", 0);
			}
			else if ((target.maxHp > 0) && (this.player.level < target.maxHp)) {
				this.player.gameUi.sendChatMessage("物品使用失败：等级不够。", 0);
			}
			else if ((target.flagJ > 0) && (this.player.gender != target.flagJ)) {
				this.player.gameUi.sendChatMessage("物品使用失败：性别不符合。", 0);
			}
			else if ((target.kind == 2) || (target.kind == 4) || (target.kind == 0)) {
				this.player.gameUi.sendChatMessage("物品使用失败：不能使用该类型物品。", 0);
			}
			else {
				// The use packet carries the id, the subKind and a fixed count of 1.
				short targetItemId = target.frameWidth;
				byte[] targetData = new byte[4];
				GameConnection.writeShort(targetItemId, targetData, 0);
				targetData[2] = target.subKind;
				targetData[3] = 1;
				GameScene2.connection.sendRoutedPacket((short)0, (short)29, (byte)1, targetData);
			}
			break;
		case 42:
			// Op 42 creates the helper's LoadScene once; later calls point its callback at the
			// item now in the helper before updating it.
			if (this.helper.pending == null) {
				this.helper.pending = new LoadScene(GameView.engine, (byte)1, this.helper.item);
			}
			else {
				this.helper.pending.callback = this.helper.item;
			}
			this.helper.pending.update();
			break;
		case 16:
			// Op 16 opens the forge panel and then closes the bag through op 10.
			this.shop = new ForgePanel(this.game, this.player, this);
			this.shop.update();
			getPower(null, (short)10);
		}
		return 0;
	}

	@Override
	protected final byte update() {
		// The first call only requests the layout; handleMessage case 0 shows the window when the
		// reply arrives.
		if (this.bagView == null) {
			GameView.spawnEffect(98, (byte)2, (byte)-31, this, (short)0);
		}
		else {
			// A hidden bag is shown again after refreshUsable re-checks every item against the
			// player's current level, job and gender; a visible bag is only raised.
			if (!this.bagView.visible) {
				Entity.setVisibleRecursive(this.bagView, true);
				refreshUsable();
				this.game.activateWindow(this.bagView, true);
			}
			else {
				this.game.moveToLayer(this.bagView);
			}
			this.selectedItem = null;
		}
		return 0;
	}

	@Override
	public final int getRange(Panel currentPanel, short callAction)
	{
		// Only the fields of the matching panel are dropped. Once the use or sell fields are null,
		// the next op 13 or 15 requests that dialog again.
		if (currentPanel == this.useView) {
			this.useView = null;
			this.useName = null;
			this.useCount = null;
		}
		else if (currentPanel == this.sellView) {
			this.sellView = null;
			this.sellName = null;
			this.sellCount = null;
		}
		else if (currentPanel == this.bagView) {
			// The bag was disposed (a log out, a world entry): the next open builds it anew.
			this.bagView = null;
			this.player.gameUi.minimap = null;
		}
		return 0;
	}

	@Override
	protected final void pause() {
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int frame) {
		return false;
	}

	@Override
	public final int getLevel(Entity sender) {
		return 0;
	}

	@Override
	public final int getSpeed(Entity dst, short type) {
		// Only calls with a null entity act: type 0 copies player.gold to goldLabel, type 1 copies
		// player.silver to levelLabel, and the window is redrawn only if it is visible. Other
		// types return without touching the labels.
		if (dst == null) {
			switch (type) {
			case 0:
				this.goldLabel.lines[0] = String.valueOf(this.player.gold);
				break;
			case 1:
				this.levelLabel.lines[0] = String.valueOf(this.player.silver);
				break;
			default:
				return 0;
			}
			if (this.bagView.visible) {
				this.bagView.requestRedrawAll();
			}
		}
		return 0;
	}

	final void setSlotItem(GroundItem item, byte slotIndex) {
		// Sets a single cell by index. With a null item, the icon in layer 1 is released and the
		// cell is reset to the empty frame 7 with value -1.
		NumberDisplay slotFrame = this.itemGrid.getCell(slotIndex);
		slotFrame.tag = item;
		if (item == null) {
			if (slotFrame.loadedFrames[1] != null) {
				SpriteLoader.cache.releaseSprite(slotFrame.loadedFrames[1]);
				slotFrame.loadedFrames[1] = null;
			}
			slotFrame.tag = null;
			slotFrame.frames[1] = null;
			slotFrame.value = -1;
			slotFrame.frameIndices[2] = 0;
			slotFrame.frameIndices[0] = 7;
			slotFrame.frameCounters[1] = 0;
		}
		else {
			// An item is unusable if it is kind 0, above the player's level, a job mismatch
			// when flagK is not -1, or a gender mismatch when flagJ is not 0. Unusable items
			// show frameIndex + 8.
			if ((item.kind == 0) || (item.maxHp > this.player.level) || ((item.flagK != -1) && (item.flagK != this.player.job)) || ((item.flagJ != 0) && (item.flagJ != this.player.gender))) {
				slotFrame.frameIndices[0] = ((byte)(item.frameIndex + 8));
			}
			else {
				slotFrame.frameIndices[0] = item.frameIndex;
			}
			// Unlike fillSlot, this branch rewrites the marker and the count each time. maxMp 1
			// gives value -1, the same as an empty cell.
			if (item.extra > 0) {
				slotFrame.frameIndices[2] = 1;
			} else {
				slotFrame.frameIndices[2] = 0;
			}
			slotFrame.setValue(item.maxMp > 1 ? item.maxMp : -1);
			slotFrame.frameCounters[1] = 0;
			// The icon is requested with the cell as target and last argument 1, the layer that
			// the null branch releases.
			GameView.spawnEffect(item.originY, (byte)1, (byte)-21, slotFrame, (short)1);
		}
	}

	public final void fillSlot(NumberDisplay slotFrame, GroundItem item)
	{
		// The per-layer arrays are allocated on first use. On later calls, any sprites held in the
		// three loadedFrames are released first, so a reused cell drops its old icons.
		if (slotFrame.frameTimers == null) {
			slotFrame.frameTimers = new short[3];
			slotFrame.frames = new SpriteLayer[3];
			slotFrame.lastTime = new long[3];
			slotFrame.loadedFrames = new CacheEntry[3];
			// Layer 0 always holds npcImages and layer 2 holds effectImages; frameIndices[0] of 7
			// is the empty-cell frame and value -1 means no count.
			slotFrame.frames[0] = GameView.npcImages;
			slotFrame.activateFrame(0, false);
			slotFrame.frames[2] = GameView.effectImages;
			slotFrame.frameIndices = new byte[3];
			slotFrame.frameIndices[0] = 7;
			slotFrame.frameCounters = new byte[3];
			slotFrame.frameCounters[0] = 0;
			slotFrame.frameCounters[2] = 0;
			slotFrame.frameCounters[1] = 0;
			slotFrame.digitSheet = this.itemGrid.currentData;
			slotFrame.value = -1;
		} else {
			for (int i = 0; i < 3; i++) {
				if (slotFrame.loadedFrames[i] != null) {
					SpriteLoader.cache.releaseSprite(slotFrame.loadedFrames[i]);
					slotFrame.loadedFrames[i] = null;
				}
			}
			slotFrame.frames[0] = GameView.npcImages;
			slotFrame.activateFrame(0, false);
			slotFrame.frames[2] = GameView.effectImages;
			slotFrame.frameIndices[0] = 7;
			slotFrame.frameIndices[1] = 0;
			slotFrame.frameCounters[0] = 0;
			slotFrame.frameCounters[2] = 0;
			slotFrame.frameCounters[1] = 0;
			slotFrame.value = -1;
		}
		if (item != null) {
			slotFrame.tag = item;
			// This is the same usability test as in setSlotItem and refreshUsable; the three
			// copies must agree, or frame indices drift between the shifted and normal values.
			if ((item.kind == 0) || (item.maxHp > this.player.level) || ((item.flagK != -1) && (item.flagK != this.player.job)) || ((item.flagJ != 0) && (item.flagJ != this.player.gender))) {
				slotFrame.frameIndices[0] = ((byte)(item.frameIndex + 8));
			}
			else {
				slotFrame.frameIndices[0] = item.frameIndex;
			}
			GameView.spawnEffect(item.originY, (byte)1, (byte)-21, slotFrame, (short)1);
			if (item.extra > 0) {
				slotFrame.frameIndices[2] = 1;
			}
			// A count is set only when maxMp > 1; otherwise value stays -1 from the reset above.
			if (item.maxMp > 1) {
				slotFrame.setValue(item.maxMp);
			}
		} else {
			slotFrame.frameIndices[2] = 0;
		}
	}

	final void clearSlots()
	{
		// Unlinks the grid's list and each cell's parent and child before the grid gets the -3
		// message; every cell ends empty, with frame 7 and value -1.
		this.itemGrid.listHead.parent = null;
		for (int row = 0; row < this.itemGrid.rowCount; row++) {
			for (int col = 0; col < this.itemGrid.colCount; col++) {
				NumberDisplay slotFrame = this.itemGrid.cells[row][col];
				if (slotFrame.loadedFrames[1] != null) {
					SpriteLoader.cache.releaseSprite(slotFrame.loadedFrames[1]);
					slotFrame.loadedFrames[1] = null;
				}
				slotFrame.tag = null;
				slotFrame.frames[1] = null;
				slotFrame.value = -1;
				slotFrame.frameIndices[2] = 0;
				slotFrame.frameIndices[0] = 7;
				slotFrame.parent = null;
				slotFrame.child = null;
			}
		}
		this.itemGrid.handleMessage(0, 0, -3, 0, null);
	}

	// unusable items show the frame 8 entries after their normal one
	public final void refreshUsable() {
		// Runs on each reopen from update. For example, an item with frameIndex 3 sits at 11 while
		// unusable and returns to 3 once the player qualifies.
		for (int row = 0; row < this.itemGrid.rowCount; row++) {
			for (int col = 0; col < this.itemGrid.colCount; col++) {
				NumberDisplay item = this.itemGrid.cells[row][col];
				GroundItem itemDesc = (GroundItem)item.tag;
				if (itemDesc != null) {
					if ((itemDesc.kind == 0) || (itemDesc.maxHp > this.player.level) || ((itemDesc.flagK != -1) && (itemDesc.flagK != this.player.job)) || ((itemDesc.flagJ != 0) && (itemDesc.flagJ != this.player.gender))) {
						// The < 8 guard keeps the +8 shift from being applied twice. Only indices
						// of 8 and above are shifted back.
						if (item.frameIndices[0] < 8) {
							item.frameIndices[0] = ((byte)(item.frameIndices[0] + 8));
						}
					} else if (item.frameIndices[0] >= 8) {
						item.frameIndices[0] = ((byte)(item.frameIndices[0] - 8));
					}
				}
			}
		}
	}

	@Override
	public final int getDodge(Entity sender, short action) {
		return 0;
	}

	@Override
	public final int getCritical(Entity sender, short action) {
		return 0;
	}

	@Override
	public final int getHitDamage(Entity sender, short action, int x, int y) {
		return 0;
	}

	@Override
	public final int getDefense(Entity sender, short action) {
		return 0;
	}
}
