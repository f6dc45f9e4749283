/*
 * Lets the player pick an inventory item from a 42-cell grid window placed at the last touch
 * point, and hands the chosen item to a caller-supplied MetricsSource. open() resets the filters
 * and stores the listener and the slot indices to leave out, then update() loads the layout,
 * refills a hidden window or just repositions a visible one. fillItems() walks the inventory once
 * and puts each item that passes the filters into the next cell. Grid events reach getPower(): a
 * first tap on a cell shows the detail panel, and a second tap on the same cell or action 42
 * passes the item to the listener with code 100. Action 50 closes the window.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class MailScreen2 extends Action implements MetricsSource
{
    /**
     * The filter fields use -1 for no filtering; open() sets every one to -1 except typeFilter,
     * which it sets to 0.
     */
    byte rankFilter;
    byte qualityFilter;
    public static MailScreen2 instance;
    byte typeFilter;
    short minValue;
    Panel scene;
    GridView itemGrid;
    byte levelFilter;
    MetricsSource listener;
    byte[] excludedIds;
    /**
     * Cell whose detail panel is currently shown; it is compared by reference to tell a first tap
     * from a second one.
     */
    NumberDisplay selected;
    ItemDetailPanel sendButton;
    
    public MailScreen2()
    {
        // Registers itself as the shared instance; open() relies on this after calling new without
        // keeping the result.
        instance = this;
        this.selected = null;
        this.sendButton = new ItemDetailPanel(this, "寄送");
    }
    
    public static void open(MetricsSource listener, byte[] excludedIds)
    {
        if (instance == null) {
            new MailScreen2();
        }
        // With typeFilter 0 the grid lists only items whose extra value is 0.
        instance.typeFilter = 0;
        instance.rankFilter = -1;
        instance.qualityFilter = -1;
        instance.levelFilter = -1;
        instance.minValue = -1;
        instance.listener = listener;
        instance.excludedIds = excludedIds;
        instance.update();
    }
    
    /**
     * Inventory slots and grid cells advance separately: index moves through itemSlots and is
     * never reset within one call, so each item appears at most once and the cells after the last
     * match stay empty.
     */
    private void fillItems()
    {
        GroundItem[] items = GameScene2.mapView.inventory.itemSlots;
        int index = 0;
        this.itemGrid.currentData = GameView.uiImages;
        this.itemGrid.clear();
        this.itemGrid.growCells(42);
        byte colCount = this.itemGrid.colCount;
        byte row;
        byte col;
        for (int i = 0; i < 42; i++)
        {
            // Cells are filled row by row; with colCount 6, cell 13 is row 2, column 1.
            row = (byte)(i / colCount);
            col = (byte)(i % colCount);
            NumberDisplay cell = this.itemGrid.cells[row][col];
            GroundItem item = null;
            // find the next inventory item that is neither excluded nor filtered out
            while (index < items.length)
            {
                boolean isExcluded = false;
                // Exclusion compares the slot index, not the item, with each byte in excludedIds;
                // a match skips that slot.
                for (int j = 0; j < this.excludedIds.length; j++) {
                    if (index == this.excludedIds[j])
                    {
                        isExcluded = true;
                        index++;
                        break;
                    }
                }
                if (!isExcluded)
                {
                    item = items[(index++)];
                    if (item != null)
                    {
                        // typeFilter and rankFilter both test item.extra, and minValue tests maxHp
                        // for equality; an item must satisfy all five checks to end the search.
                        if (((this.typeFilter == -1) || (item.extra == this.typeFilter)) && ((this.rankFilter == -1) || (item.extra == this.rankFilter)) && ((this.qualityFilter == -1) || (item.quality == this.qualityFilter)) && ((this.levelFilter == -1) || (item.level == this.levelFilter)) && ((this.minValue == -1) || (item.maxHp == this.minValue))) {
                            break;
                        }
                        item = null;
                    }
                }
            }
            // Each cell gets fresh three-layer arrays on every refill: layer 0 uses npcImages with
            // frame 7 until an item sets its own frame, layer 2 uses effectImages, and layer 1 is
            // left for the item's loaded image.
            cell.frameTimers = new short[3];
            cell.frames = new SpriteLayer[3];
            cell.lastTime = new long[3];
            cell.loadedFrames = new CacheEntry[3];
            cell.frames[0] = GameView.npcImages;
            cell.activateFrame(0, false);
            cell.frames[2] = GameView.effectImages;
            
            cell.frameIndices = new byte[3];
            cell.frameIndices[0] = 7;
            cell.frameCounters = new byte[3];
            cell.frameCounters[0] = 0;
            cell.frameCounters[2] = 0;
            cell.frameCounters[1] = 0;
            cell.digitSheet = this.itemGrid.currentData;
            cell.value = -1;
            if (item != null)
            {
                cell.tag = item;
                cell.frameIndices[0] = ((byte)item.frameIndex);
                // Requests the item's resource, whose id is originY, for delivery to this cell
                // with message -21.
                GameView.spawnEffect(item.originY, (byte)1, (byte)-21, cell, (short)1);
                if (item.extra > 0) {
                    cell.frameIndices[2] = 1;
                }
                // count() is called only when maxMp is above 1.
                if (item.maxMp > 1) {
                    cell.count(item.maxMp);
                }
            }
            else
            {
                cell.frameIndices[2] = 0;
            }
        }
        layoutItems();
    }
    
    private void layoutItems()
    {
        // Places the window at the touch point. Example: a 800×480 screen, a 300×200 window and a
        // touch at (600, 400): 400+200 exceeds 480, so y becomes 200; 600+300 exceeds 800, so x
        // becomes 500.
        short x = GameView.touchController.touchX;
        short y = GameView.touchController.touchY;
        if (this.scene.height + y > GameView.screenHeight) {
            y = (short)(y - this.scene.height);
        }
        if (this.scene.width + x > GameView.screenWidth) {
            x = (short)(GameView.screenWidth - this.scene.width);
        }
        // Only y is clamped at 0, because moving the window above the touch point can make it
        // negative.
        if (y < 0) {
            y = 0;
        }
        this.scene.moveTo((short)x, (short)y);
    }
    
    @Override
    public final byte evaluate(int x, int y, byte power)
    {
        return 0;
    }
    
    @Override
    public final int count(int count)
    {
        return 0;
    }
    
    @Override
    public final int getRange(Panel source, short buff)
    {
        return 0;
    }
    
    @Override
    public final int getLevel(Entity item)
    {
        return 0;
    }
    
    @Override
    public final int getPower(Entity panel, short buff)
    {
        // Events whose source is the window itself are ignored; only child widgets act here.
        if (panel != this.scene) {
            switch (buff)
            {
                case 1:
                    GroundItem item = (GroundItem)this.itemGrid.activeCells[0].tag;
                    if (item != null)
                    {
                        // A first tap opens the detail panel just below the cell, using the cell's
                        // layer 1 as its image; tapping the same cell again passes its item to the
                        // listener.
                        if (this.selected != this.itemGrid.activeCells[0])
                        {
                            this.selected = this.itemGrid.activeCells[0];
                            NumberDisplay cell = this.itemGrid.activeCells[0];
                            short x = cell.originX;
                            short y = (short)(cell.originY + cell.height);
                            this.sendButton.refresh(item, cell.frames[1], x, y, GameView.screenWidth, GameView.screenHeight, cell.width, cell.height, true);
                        }
                        else
                        {
                            panel.userData = this.itemGrid.activeCells[0].tag;
                            this.listener.getPower(panel, (short)100);
                        }
                    }
                    break;
                case 42:
                    // Unlike case 1, this passes the active cell's tag without checking that it
                    // holds an item.
                    if (this.itemGrid.activeCells[0] != null)
                    {
                        panel.userData = this.itemGrid.activeCells[0].tag;
                        this.listener.getPower(panel, (short)100);
                    }
                    break;
                case 50:
                    if (this.scene.visible)
                    {
                        Entity.setVisibleRecursive(this.scene, false);
                        GameView.engine.removeWindow(this.scene);
                        // selected is cleared so that, once reopened, the first tap on a cell
                        // shows its details again.
                        this.sendButton.update2();
                        this.selected = null;
                    }
                    break;
            }
        }
        return 0;
    }
    
    @Override
    public final int getHitDamage(Entity entity, short skillId, int damage, int targetX)
    {
        return 0;
    }
    
    @Override
    public final void dispose()
    {
        // Full teardown: unlike closing through action 50, this drops the window, the panel and
        // the shared instance, so the next open() builds a new object and reloads the layout.
        if ((this.scene != null) && (this.scene.visible))
        {
            Entity.setVisibleRecursive(this.scene, false);
            GameView.engine.removeWindow(this.scene);
            if ((this.sendButton != null) && (this.sendButton.sprite != null)) {
                this.sendButton.sprite.dispose();
            }
            this.selected = null;
        }
        this.sendButton = null;
        this.scene = null;
        instance = null;
    }
    
    @Override
    protected final void handleMessage(int x, int y, int id, int param, Object data)
    {
        if (id == -31)
        {
            SpriteLoader.cache.releaseBitmap((CacheEntry)data);
            byte[] ui = (byte[])((CacheEntry)data).value;
            // This object, not the caller's listener, receives the window's events, so getPower()
            // sees them first and forwards only the picked item.
            this.scene = GameView.engine.parseWindow(ui, this);
            this.itemGrid = ((GridView)this.scene.findChildById(1));
            this.scene.handleMessage(0, 0, -5, 0, null);
            fillItems();
            GameView.engine.activateWindow(this.scene, true);
        }
    }
    
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags)
    {
        return false;
    }
    
    @Override
    protected final byte update()
    {
        if (this.scene == null) {
            GameView.spawnEffect((short)139, (byte)2, (byte)-31, this, (short)0);
        } else if (this.scene.visible) {
            layoutItems();
            GameView.engine.moveToLayer(this.scene);
            GameView.engine.setActiveWindow(this.scene);
        } else {
            Entity.setVisibleRecursive(this.scene, true);
            fillItems();
            GameView.engine.activateWindow(this.scene, true);
        }
        return 0;
    }
    
    @Override
    public final int getDefense(Entity entity, short skillId)
    {
        return 0;
    }
    
    @Override
    public final int getSpeed(Entity item, short debuff)
    {
        return 0;
    }
    
    @Override
    protected final void pause() {}
    
    @Override
    public final int getCritical(Entity item, short skillId)
    {
        return 0;
    }
    
    @Override
    public final int getDodge(Entity item, short skillId)
    {
        return 0;
    }
}
