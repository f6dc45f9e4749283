/*
 * Runs a warehouse dialog in which storageGrid shows 42 backpack slots and three bagGrids each
 * show a warehouse page of 42 slots, backed by the 126-entry storage array. Tapping a slot selects
 * it and shows an ItemDetailPanel preview; tapping the same slot again asks the server to move the
 * item, by sendItemMove into the open page or by sendItemDrop back to the backpack. loadState
 * applies the server's data, rewriting storage entries and their cells and locking or showing each
 * page by the number of opened pages. update builds the dialog once and refreshes it on reopening.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class WarehouseScene extends Action implements MetricsSource {
    /**
     * Set by the constructor and cleared by getRange.
     */
    public static WarehouseScene instance;
    // 资源引用
    Panel dialog;
    TabPanel scene;
    // 仓库/背包状态
    GroundItem[] storage;
    /**
     * Number of opened pages. storeItem refuses any page at or above it, and unlockStorage reports
     * it while it is below 3.
     */
    byte storageLevel = 0;
    short bagIndex;
    // 界面引用
    GridView storageGrid;
    /**
     * Page p shows storage indices p*42 to p*42+41.
     */
    GridView[] bagGrids;
    /**
     * Per-page cover entities, made visible by loadState for pages not yet opened.
     */
    Entity[] bagPanels;
    TextButton scrollBar;
    // 选中已在预览模式的物品
    NumberDisplay selected;
    ItemDetailPanel storeButton;
    ItemDetailPanel retrieveButton;

    public WarehouseScene() {
        instance = this;
        storeButton = new ItemDetailPanel(this, "入库");
        retrieveButton = new ItemDetailPanel(this, "出库");
        // Only the retrieve panel gets state3 = -1.
        retrieveButton.state3 = -1;
    }

    /* 将物品还回背包 */
    private void returnToBag(GroundItem item) {
        // Succeeds if any backpack slot is null. Otherwise a message is shown and nothing is sent.
        boolean hasEmpty = false;
        GroundItem[] items = GameScene2.mapView.backpack.itemSlots;
        for (int i = 0; i < items.length; i++) {
            if (items[i] == null) {
                hasEmpty = true;
                break;
            }
        }
        if (hasEmpty) {
            this.storageGrid.locked = false;
            for (int i = 0; i < 3; i++) {
                this.bagGrids[i].locked = false;
            }
            GameScene2.connection.sendItemDrop(item);
        } else
            MessageDialog.showInSlot("提示", "出库失败了，背包没有空格了", (byte) 0);
    }

    /* 从仓库出库显示预览信息 */
    private void showPreview(GroundItem item, int index) {
        // The preview sits just below the page's first active cell, whose origin is on the screen.
        NumberDisplay slot = this.bagGrids[index].activeCells[0];
        short x = slot.originX;
        short y = (short) (slot.originY + slot.height);
        short w = slot.width;
        short h = slot.height;
        this.retrieveButton.levelOffset = 48;
        this.retrieveButton.refresh(item, slot.frames[1], x, y, GameView.screenWidth, GameView.screenHeight, w, h, true);
    }

    private void storeItem(GroundItem item, int index) {
        // index is the selected tab. With storageLevel 2, pages 0 and 1 are accepted and page 2 is
        // refused.
        if (this.storageLevel <= index)
            MessageDialog.showInSlot("提示", "入库失败了，仓库还没有开启", (byte) 0);
        else {
            boolean hasEmpty = false;
            // Scans only the page's own slots: page 1 checks indices 42 to 83.
            int i = index * 42;
            for (int end = i + 42; i < end; i++) {
                if (this.storage[i] == null) {
                    hasEmpty = true;
                    break;
                }
            }
            if (hasEmpty) {
                this.storageGrid.locked = false;
                for (int idx = 0; idx < 3; idx++) {
                    this.bagGrids[idx].locked = false;
                }
                // Only the item and the page number are sent, not a target slot.
                GameScene2.connection.sendItemMove(item, (byte) index);
            } else
                MessageDialog.showInSlot("提示", "入库失败了，仓库没有空位了", (byte) 0);
        }
    }

    /* 仓库未全部开启时显示按钮并发送当前开启数 */
    private void unlockStorage() {
        // Once all 3 pages are open, this shows nothing and sends nothing; loadState hides
        // scrollBar again.
        if (this.storageLevel < 3) {
            this.scrollBar.visible = true;
            GameScene2.connection.sendByteD(this.storageLevel);
        }
    }

    /* 清空三个标签页的格子 */
    private void refreshBag() {
        // Resets each page grid to 42 empty cells; storage contents reach these cells only through
        // loadState while dialog is non-null.
        for (int i = 0; i < 3; i++) {
            GridView grid = this.bagGrids[i];
            grid.currentData = GameView.uiImages;
            grid.clear();
            grid.growCells(42);
            byte cols = grid.colCount;
            for (int idx = 0; idx < 42; idx++) {
                // Cells are laid out row by row: with 6 columns, idx 13 is row 2, column 1.
                NumberDisplay slot = grid.cells[idx / cols][idx % cols];
                this.initSlot(slot, null);
            }
        }
    }

    /* 用背包物品填充格子 */
    private void refreshStorage() {
        // Backpack slot i fills cell i, so the backpack array must hold at least 42 entries.
        GroundItem[] bouns = GameScene2.mapView.backpack.itemSlots;
        this.storageGrid.currentData = GameView.uiImages;
        this.storageGrid.clear();
        this.storageGrid.growCells(42);
        byte cols = this.storageGrid.colCount;
        int idx = 0;
        for (int i = 0; i < 42; i++) {
            NumberDisplay slot = this.storageGrid.cells[i / cols][i % cols];
            this.initSlot(slot, bouns[idx++]);
        }
    }

    @Override
    public final byte evaluate(int a1, int a2, byte flag) {
        return 0;
    }

    @Override
    public final int count(int a1) {
        return 0;
    }

    @Override
    public final boolean draw(Canvas arg0, Paint arg1, int arg2) {
        return false;
    }

    @Override
    public final int getRange(Panel panel, short code) {
        // With dialog cleared, the next update rebuilds the whole dialog from its layout file.
        instance = null;
        this.dialog = null;
        return 0;
    }

    @Override
    public final int getLevel(Entity e) {
        return 0;
    }

    @Override
    public final int getPower(Entity entity, short code) {
        // Item cases use a two-tap pattern: the first tap on a cell previews it, a second tap on
        // the same cell moves its item.
        switch (code) {
            //点击背包物品: 首次预览, 再次入库
            case 1:
                // Task items (kind 0) are refused; any other item goes into the currently selected
                // page.
                if (storageGrid.activeCells[0] != null) {
                    GroundItem item = (GroundItem) storageGrid.activeCells[0].tag;
                    if (item != null) {
                        if (selected != storageGrid.activeCells[0]) {
                            selected = storageGrid.activeCells[0];
                            NumberDisplay slot = storageGrid.activeCells[0];
                            short x = slot.originX;
                            short y = (short) (slot.originY + slot.height);
                            short w = slot.width;
                            short h = slot.height;
                            storeButton.refresh(item, slot.frames[1], x, y, GameView.screenWidth, GameView.screenHeight, w, h, true);
                        } else {
                            if (item.kind == 0)
                                MessageDialog.showInSlot("提示", "抱歉：任务物品不能放入仓库", (byte) 1);
                            else {
                                this.storeItem(item, scene.selectedIndex);
                                storeButton.update2();
                            }
                        }
                    }
                }
                break;
            //出库物品 (仓库第1页)
            case 10:
                // Cases 10, 20 and 30 are the same flow for pages 0, 1 and 2; the page comes from
                // the case, not from the selected tab.
                if (bagGrids[0].activeCells[0] != null) {
                    GroundItem item = (GroundItem) bagGrids[0].activeCells[0].tag;
                    if (item != null) {
                        if (selected != bagGrids[0].activeCells[0]) {
                            selected = bagGrids[0].activeCells[0];
                            showPreview(item, 0);
                        } else {
                            returnToBag(item);
                            retrieveButton.update2();
                        }
                    }
                }
                break;
            // 发送请求后关闭界面
            case 11:
            case 21:
            case 31:
                // Sends the code itself in the packet, then calls case 50 to dispose the dialog.
                GameScene2.connection.sendRoutedPacket(bagIndex, code, (byte) 0, null);
                this.getPower((Entity) null, (short) 50);
                break;
            case 20:
                if (bagGrids[1].activeCells[0] != null) {
                    GroundItem item = (GroundItem) bagGrids[1].activeCells[0].tag;
                    if (item != null) {
                        if (selected != bagGrids[1].activeCells[0]) {
                            selected = bagGrids[1].activeCells[0];
                            showPreview(item, 1);
                        } else {
                            returnToBag(item);
                            retrieveButton.update2();
                        }
                    }
                }
                break;
            case 30:
                if (bagGrids[2].activeCells[0] != null) {
                    GroundItem item = (GroundItem) bagGrids[2].activeCells[0].tag;
                    if (item != null) {
                        if (selected != bagGrids[2].activeCells[0]) {
                            selected = bagGrids[2].activeCells[0];
                            showPreview(item, 2);
                        } else {
                            returnToBag(item);
                            retrieveButton.update2();
                        }
                    }
                }
                break;
            //入库信息面板
            case 42:
                // Uses storeButton.item, so a backpack item must have been previewed through case
                // 1 first.
                if (storeButton.item.kind == 0)
                    MessageDialog.showInSlot("提示", "抱歉：任务物品不能放入仓库", (byte) 1);
                else {
                    this.storeItem(this.storeButton.item, scene.selectedIndex);
                    this.storeButton.update2();
                }
                break;
            case 44:
                // Sends the previewed item's frameWidth and storage slot.
                GameScene2.connection.sendShortByte(this.retrieveButton.item.frameWidth, this.retrieveButton.item.slot);
                break;
            case 48:
                GroundItem item = this.retrieveButton.item;
                byte index = scene.selectedIndex;
                this.returnToBag(item);
                this.retrieveButton.update2();
                break;
            //销毁
            case 50:
                // The dialog field itself is not cleared here; only getRange clears it.
                dialog.dispose();
                if (this.storeButton != null && this.storeButton.sprite != null)
                    this.storeButton.sprite.dispose();
                if (this.retrieveButton != null && this.retrieveButton.sprite != null)
                    retrieveButton.sprite.dispose();
                break;
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity entity, short code, int a1, int a2) {
        return 0;
    }

    @Override
    public final void dispose() {

    }

    @Override
    protected final void handleMessage(int a1, int a2, int a3, int a4, Object a5) {
    }

    /**
     * Three layers per cell: 0 is the icon (frame 7 when empty), 1 is the item sprite bound by
     * spawnEffect, and 2 is the background, using frame 1 for items with extra. A value of -1
     * hides the number; counts are shown only above 1.
     */
    public final void initSlot(NumberDisplay slot, GroundItem item) {
        slot.frameTimers = new short[3];
        slot.frames = new SpriteLayer[3];
        slot.lastTime = new long[3];
        slot.loadedFrames = new CacheEntry[3];
        // Layer 0 is activated before frameIndices exists; the arrays for layers 1 and 2 are
        // filled below.
        slot.frames[0] = GameView.npcImages;//默认图标
        slot.activateFrame(0, false);
        slot.frames[2] = GameView.effectImages;//背景
        slot.frameIndices = new byte[3];
        slot.frameIndices[0] = 7;
        slot.frameCounters = new byte[3];
        slot.frameCounters[0] = 0;
        slot.frameCounters[2] = 0;
        slot.frameCounters[1] = 0;
        // Digits always come from storageGrid's current sheet, even for page cells.
        slot.digitSheet = this.storageGrid.currentData;//字符精灵
        slot.value = -1; //物品数量
        if (item != null) {
            slot.tag = item;
            slot.frameIndices[0] = item.frameIndex; //物品SpriteId
            GameView.spawnEffect(item.originY, (byte) 1, (byte) -21, slot, (short) 1);//绑定精灵
            if (item.extra > 0)
                slot.frameIndices[2] = 1;
            if (item.maxMp > 1)
                slot.setValue(item.maxMp);
        } else {
            slot.tag = null;
            slot.frameIndices[2] = 0;
        }
    }

    // 解析仓库数据: [4]已开启页数, [5]物品数量, 之后依次为各物品
    public final void loadState(byte[] data, int offset) {
        int posS;
        // The header bytes are read at fixed indices 4 and 5, while the item records start at
        // offset + 2.
        this.storageLevel = data[4];
        this.scrollBar.visible = false;
        // Opened pages get their covers unlocked and hidden and their grids locked; the loop below
        // does the opposite for the rest.
        for (int i = 0; i < this.storageLevel; i++) {
            this.bagPanels[i].locked = false;
            this.bagPanels[i].visible = false;
            this.bagGrids[i].locked = true;
        }
        for (byte level = this.storageLevel; level < 3; level++) {
            this.bagPanels[level].locked = true;
            this.bagPanels[level].visible = true;
            this.bagGrids[level].locked = false;
        }
        byte count = data[5];
        int posT = offset + 2;
        // Each record has 26 fixed bytes (six numeric fields, 14 bytes, then 12 single bytes),
        // followed by the name.
        for (int i = 0; i < count; i++) {
            GroundItem item = new GroundItem();
            item.ownerType = 1;
            item.frameWidth = GameConnection.readShort(data, posT);
            posT += 2;
            item.maxMp = GameConnection.readShort(data, posT);
            posT += 2;
            item.originY = GameConnection.readShort(data, posT);
            posT += 2;
            item.speed = GameConnection.readShort(data, posT);
            posT += 2;
            // price is read with the little-endian helper, unlike the short fields.
            item.price = GameConnection.readIntLittleEndian(data, posT);
            posT += 4;
            item.durability = GameConnection.readShort(data, posT);
            posT += 2;
            item.slot = data[posT++];
            item.quality = data[posT++];
            item.maxHp = GameConnection.readUnsignedByte(data, posT++);
            item.subKind = data[posT++];
            item.extra = data[posT++];
            item.frameIndex = data[posT++];
            item.kind = data[posT++];
            item.flagJ = data[posT++];
            item.flagK = data[posT++];
            item.flagL = data[posT++];
            item.flagM = data[posT++];
            item.flagV = data[posT++];
            item.name = GameConnection.readUnicodeZString(data, posT);
            // The name takes 2 bytes per character plus a 2-byte terminator, so a 3-character name
            // takes 8 bytes.
            posS = posT + (short) (2 + item.name.length() * 2);
            byte index = item.slot;
            // A count of 0 or less, or frameWidth 0, empties the slot.
            if (item.maxMp <= 0 || item.frameWidth == 0)
                item = null;
            // A null is stored too, which clears the slot.
            this.storage[index] = item;
            // Without a dialog only the array changes.
            if (this.dialog != null) {
                // Slot 50 maps to page 1, cell 8.
                GridView grid = this.bagGrids[index / 42];
                NumberDisplay slot = grid.getCell(index % 42);
                slot.tag = item;
                if (item == null) {
                    // The cached sprite for layer 1 is released before the reference is dropped.
                    if (slot.loadedFrames[1] != null) {
                        SpriteLoader.cache.releaseSprite(slot.loadedFrames[1]);
                        slot.loadedFrames[1] = null;
                    }
                    slot.tag = null;
                    slot.frames[1] = null;
                    slot.value = -1;
                    slot.frameIndices[2] = 0;
                    slot.frameIndices[0] = 7;
                    slot.frameCounters[1] = 0;
                } else {
                    slot.frameIndices[0] = item.frameIndex;
                    if (item.extra > 0)
                        slot.frameIndices[2] = 1;
                    else
                        slot.frameIndices[2] = 0;
                    // A count of 1 passes -1, which hides the number.
                    slot.setValue(item.maxMp > 1 ? item.maxMp : (short) -1);
                    slot.frameCounters[1] = 0;
                    GameView.spawnEffect(item.originY, (byte) 1, (byte) -21, slot, (short) 1);
                }
            }
            // Moves to the next record, just past the name's terminator.
            posT = posS;
        }
    }

    //初始化或重新显示界面
    @Override
    protected final byte update() {
        // First open: parses layout 138 and finds the grids, then allocates storage and fills the
        // cells.
        if (dialog == null) {
            byte[] data = GameView.loadFileById(138, (byte) 9);
            dialog = GameView.engine.parseWindow(data, this);
            storageGrid = (GridView) dialog.findChildById(1);
            scene = (TabPanel) dialog.findChildById(2);
            bagGrids = new GridView[3];
            bagPanels = new Entity[3];
            scrollBar = (TextButton) scene.findChildById(100);
            // Walks the tree: each pass looks up ids 10+10i and 11+10i in the current group and
            // then moves to its parent, so pass 1 finds 20 and 21.
            WidgetGroup panel = (WidgetGroup) scene.firstTopChild;
            for (int i = 0; i < 3; i++) {
                bagGrids[i] = (GridView) panel.findChildById(10 + i * 10);
                bagPanels[i] = (Entity) panel.findChildById(11 + i * 10);
                panel = (WidgetGroup) panel.parent;
            }

            dialog.handleMessage(0, 0, -5, 0, null);
            storage = new GroundItem[42 * 3];
            this.unlockStorage();
            this.refreshBag();
            this.refreshStorage();
            GameView.engine.activateWindow(dialog, true);
        } else {
            if (!dialog.visible) {
                Entity.setVisibleRecursive(dialog, true);
                this.unlockStorage();
                this.refreshStorage();
                this.refreshBag();
                GameView.engine.activateWindow(dialog, true);
            } else
                GameView.engine.moveToLayer(dialog);
        }
        return 0;
    }

    @Override
    public final int getDefense(Entity entity, short code) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity entity, short code) {
        return 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity entity, short code) {
        return 0;
    }

    @Override
    public final int getDodge(Entity entity, short code) {
        return 0;
    }
}
