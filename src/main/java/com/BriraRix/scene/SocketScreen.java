/*
 * Runs a two-page screen where equipment gets holes drilled with a drilling stone (page one) or an
 * inlay stone set into a chosen hole (page two). handleMessage builds the widgets from a loaded
 * layout and fills the grid from the bag. getPower routes taps, moving items between grid cells
 * and slots with takeItem and placeItem, after which updateCost reprices the pair. pendingIndexA
 * and pendingIndexB hold the grid positions of slotted items for both pages, so getDodge empties
 * the old page on a tab switch. refreshSlots asks the server for hole data, handleSlotUpdate
 * stores it, and Start's answer arrives in handleActionResult.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

final public class SocketScreen extends Action implements MetricsSource
{
  /**
   * Grid position (row × colCount + column) of the item in the current page's equipment slot, or
   * -1 when that slot is empty. The same field serves both pages.
   */
  byte pendingIndexA;
  /**
   * Grid position of the stone in the current page's second slot, or -1 when that slot is empty.
   */
  byte pendingIndexB;
  /**
   * Chosen hole row 0..4. It is -1 while hole data is not shown, and -2 when no row can be used:
   * all five rows are drilled on page one, or no hole is empty on page two. Start sends a request
   * only when it is 0 or more.
   */
  byte selectedIndex;
  ItemDetailPanel detailPanel;
  TextButton resultCell;
  TabPanel tabs;
  TextLabel2 bindToggle;
  Panel scene;
  TextBubble costBubble;
  TextBubble rateBubble;
  TextBubble goldBubble;
  TextBubble silverBubble;
  GameScene2 context;
  MainUser player;
  GridView grid;
  /**
   * The locked flags of these two sprites gate item moves. getPower's move logic runs only while
   * spriteA.locked is true; Start clears both flags and handleActionResult sets them back.
   */
  AnimatedSprite spriteA;
  AnimatedSprite spriteB;
  /**
   * Slots 1 and 2 sit on page one, and slots 3 and 4 on page two. Each slot has an icon button
   * whose frame is the item quality (7 when empty), an item button holding the picture and the
   * GroundItem in userData, and a mark button (frame 1 when extra is 1).
   */
  TextButton slotIcon1;
  TextButton slotItem1;
  TextButton slotMark1;
  TextButton slotIcon2;
  TextButton slotItem2;
  TextButton slotMark2;
  TextButton slotIcon3;
  TextButton slotItem3;
  TextButton slotMark3;
  TextButton slotIcon4;
  TextButton slotItem4;
  TextButton slotMark4;
  /**
   * Five hole rows per page. chainCells show the hole frame: 8 for an empty hole, 9 for an
   * undrilled row, otherwise a frame from the hole data. chainItems show the picture of the stone
   * set in that hole.
   */
  TextButton[] chainCells1;
  TextButton[] chainCells2;
  TextButton[] chainItems1;
  TextButton[] chainItems2;
  /**
   * Item last tapped in the grid; a second tap on the same item moves it into a slot.
   */
  GroundItem selectedItem;
  /**
   * Number of grid cells filled from the bag at load; the automatic stone search in getPower walks
   * only these cells.
   */
  int slotCount;
  /**
   * Base price by quality, so quality must stay within 0..6. Both tables hold the same values.
   */
  public static final int[] baseCostA = { 2, 3, 5, 7, 8, 9, 11 };
  public static final int[] baseCostB = { 2, 3, 5, 7, 8, 9, 11 };
  /**
   * Timer started on a successful result; it is cancelled on close and by message -7.
   */
  ScheduledTask effectTask;

  /**
   * Only stores the scene and player and builds the detail panel. Every widget field stays null
   * until the layout arrives as message -31, which update requests.
   */
  public SocketScreen(GameScene2 context, MainUser player)
  {
    this.context = context;
    this.player = player;
    detailPanel = new ItemDetailPanel(this, "放入");
  }

  // Puts the item shown in a slot back into its grid cell and empties the slot.
  private void placeItem(TextButton icon, TextButton item, TextButton mark, byte index, boolean primary)
  {
    // Grid positions are row-major: index 7 with colCount 4 is row 1, column 3.
    NumberDisplay cell = grid.cells[index / grid.colCount][index % grid.colCount];
    // An emptied cell (count 0) gets its picture, quality and mark frames back from the slot
    // buttons. A filled cell just gains one on its count.
    if (cell.triggerId == 0)
    {
      // Count 1 matches the load path, which calls count only for stacks above one.
      cell.triggerId = 1;
      cell.frameCounters[1] = 0;
      cell.frames[1] = item.sprite;
      cell.frameIndices[0] = icon.frame;
      cell.frameIndices[2] = mark.frame;
      cell.frameIndices[1] = item.frame;
      cell.notifyMoved();
    }
    else
    {
      cell.triggerId++;
      cell.count(cell.triggerId);
    }
    // Frame 7 and mark 0 are the same empty look a cell gets when its stack runs out.
    icon.frame = 7;
    mark.frame = 0;
    item.sprite = null;
    item.userData = null;
    short left = item.posX;
    short top = item.screenY;
    short width = item.width;
    short height = item.height;
    item.widget.requestRedraw();
    // Only the flag for the side being emptied is cleared, so callers pass true for the equipment
    // slot and false for the stone slot.
    if (primary)
      pendingIndexA = -1;
    else
      pendingIndexB = -1;
  }

  // Moves the selected grid item into a slot and takes one off the cell's stack.
  private void takeItem(TextButton icon, TextButton item, TextButton mark, boolean primary)
  {
    // The picture comes from grid.activeCells[0] and the position from the grid's anchor, so both
    // must still point at the cell that holds selectedItem.
    icon.frame = selectedItem.quality;
    if (selectedItem.extra == 1)
      mark.frame = 1;
    else
      mark.frame = 0;
    item.sprite = grid.activeCells[0].frames[1];
    item.layout(false);
    item.userData = selectedItem;
    if (primary)
      pendingIndexA = (byte)(grid.anchorRow * grid.colCount + grid.anchorCol);
    else
      pendingIndexB = (byte)(grid.anchorRow * grid.colCount + grid.anchorCol);
    short left = item.posX;
    short top = item.screenY;
    short width = item.width;
    short height = item.height;
    item.widget.requestRedraw();
    // Takes one off the stack. At 0 the cell is blanked like an empty slot; at 1 value goes back
    // to -1, as set at load for single items; above 1 the count display is refreshed.
    NumberDisplay cell = grid.activeCells[0];
    cell.triggerId--;
    if (cell.triggerId == 0)
    {
      cell.frameIndices[0] = 7;
      cell.frameIndices[2] = 0;
      cell.frames[1] = null;
    }
    else if (cell.triggerId == 1)
    {
      cell.value = -1;
    }
    else
    {
      cell.count(cell.triggerId);
    }
  }

  /**
   * Checks the pair on the visible page, returns any item that does not fit to the grid, and shows
   * the price. The first item must be equipment (kind 3) below subKind 11. On page one the second
   * item needs subKind 2; on page two it needs kind 4 and subKind 1. Start (case 7) parses the price
   * back with Integer.parseInt, so it must be a plain number whenever both slots are filled. This
   * method always returns 0.
   */
  private int updateCost()
  {
    GroundItem secondItem;
    GroundItem firstItem;
    // triggerId 1 on the current tab child marks page one; any other value is handled as page two.
    if (tabs.currentChild.triggerId == 1)
    {
      secondItem = (GroundItem)slotItem2.userData;
      firstItem = (GroundItem)slotItem1.userData;

      if ((firstItem == null) || (firstItem.kind != 3) || (firstItem.subKind >= 11))
      {
        // A first item that does not fit goes back to its grid cell, and the price and rate texts
        // are blanked. An empty first slot blanks them too, but leaves the second slot as it is.
        if (firstItem != null)
          placeItem(slotIcon1, slotItem1, slotMark1, pendingIndexA, true);
        costBubble.lines[0] = "";
        rateBubble.lines[0] = "";
        short left = tabs.posX;
        short top = costBubble.posY;
        scene.requestRedraw();
        return 0;
      }
      // The second item is checked only after the first one has passed, so a wrong stone is
      // returned only when the equipment fits.
      if ((secondItem == null) || (secondItem.subKind != 2))
      {
        if (secondItem != null)
          placeItem(slotIcon2, slotItem2, slotMark2, pendingIndexB, false);
        costBubble.lines[0] = "";
        rateBubble.lines[0] = "";
        short left = tabs.posX;
        short top = costBubble.posY;
        scene.requestRedraw();
        return 0;
      }
      // For quality 2 and maxHp 45 the price is 5 × ((45 + 20) / 20) × 20 = 5 × 3 × 20 = 300.
      // Integer division steps maxHp in twenties, so any maxHp from 0 to 19 costs base × 20.
      costBubble.lines[0] = String.valueOf(baseCostA[firstItem.quality] * ((firstItem.maxHp + 20) / 20) * 20);
      rateBubble.lines[0] = "100%";
      // The rate text takes the colour of the equipment quality, from the same 0..6 range as the
      // price table.
      rateBubble.color = GameConstants.channelColors[firstItem.quality];
    }
    else
    {
      secondItem = (GroundItem)slotItem4.userData;
      firstItem = (GroundItem)slotItem3.userData;

      if ((firstItem == null) || (firstItem.kind != 3) || (firstItem.subKind >= 11))
      {
        if (firstItem != null)
          placeItem(slotIcon3, slotItem3, slotMark3, pendingIndexA, true);
        costBubble.lines[0] = "";
        rateBubble.lines[0] = "";
        short left = tabs.posX;
        short top = costBubble.posY;
        scene.requestRedraw();
        return 0;
      }
      if ((secondItem == null) || (secondItem.kind != 4) || (secondItem.subKind != 1))
      {
        if (secondItem != null)
          placeItem(slotIcon4, slotItem4, slotMark4, pendingIndexB, false);
        costBubble.lines[0] = "";
        rateBubble.lines[0] = "";
        short left = tabs.posX;
        short top = costBubble.posY;
        scene.requestRedraw();
        return 0;
      }
      // Same formula as page one, with quality 5 and maxHp 10 giving 9 × 1 × 20 = 180.
      costBubble.lines[0] = String.valueOf(baseCostB[firstItem.quality] * ((firstItem.maxHp + 20) / 20) * 20);
      rateBubble.lines[0] = "100%";
      rateBubble.color = GameConstants.channelColors[firstItem.quality];
    }
    short left = tabs.posX;
    short top = costBubble.posY;
    scene.requestRedraw();
    return 0;
  }

  /**
   * Redraws the five hole rows of the current page from the equipment in its main slot and picks
   * the default row into selectedIndex. It first resets selectedIndex to -1, so Start waits until
   * hole data is shown. When the item has no hole data yet, the rows are hidden and a request is
   * sent; handleSlotUpdate calls this method again once the answer is stored.
   */
  private void refreshSlots()
  {
    selectedIndex = -1;
    TextButton mainSlot;
    TextButton[] slotButtons;
    TextButton[] slotGroups;
    boolean isChain2;
    if (tabs.currentChild.triggerId == 1)
    {
      mainSlot = slotItem1;
      slotButtons = chainCells1;
      slotGroups = chainItems1;
      isChain2 = false;
    }
    else
    {
      mainSlot = slotItem3;
      slotButtons = chainCells2;
      slotGroups = chainItems2;
      isChain2 = true;
    }

    // No equipment in the slot: every row is hidden and selectedIndex stays -1.
    if (pendingIndexA == -1)
    {
      for (int i = 0; i < 5; i++)
      {
        slotButtons[i].visible = false;
        slotButtons[i].hasIcon = false;
        slotButtons[i].locked = false;
        slotGroups[i].visible = false;
      }
      tabs.currentChild.requestRedrawAll();
      return;
    }

    GroundItem item = (GroundItem)mainSlot.userData;
    // Returns without a redraw and with selectedIndex left at -1.
    if (item == null)
      return;
    if (item.animation == null)
    {
      // The hole data is not known yet: ask the server for it.
      byte[] data = new byte[7];
      for (int i = 0; i < 5; i++)
      {
        slotButtons[i].visible = false;
        slotButtons[i].hasIcon = false;
        slotButtons[i].locked = false;
        slotGroups[i].visible = false;
      }
      // Request layout: total length at 0, command 225 at 2, the item id (frameWidth) at 4 and its
      // bag slot at 6.
      GameConnection.writeShort((short)data.length, data, 0);
      GameConnection.writeShort((short)225, data, 2);
      GameConnection.writeShort(item.frameWidth, data, 4);
      data[6] = item.slot;
      GameScene2.connection.sendRaw(data);
    }
    else
    {
      ArrayPair animation = item.animation;
      int effectCount;

      // Rows below flagM are existing holes. A positive short is the icon id of the stone set
      // there, loaded only when the row shows a different one; 0 marks an empty hole.
      for (effectCount = 0; effectCount < item.flagM; effectCount++)
      {
        slotButtons[effectCount].visible = true;
        // Existing hole rows are locked on page two only.
        slotButtons[effectCount].locked = isChain2;
        slotGroups[effectCount].visible = true;
        if (animation.shorts[effectCount] > 0)
        {
          slotButtons[effectCount].frameIndex = 0;
          slotButtons[effectCount].frame = animation.bytes[effectCount];
          if ((slotGroups[effectCount].sprite == null) || (slotGroups[effectCount].sprite.triggerId != animation.shorts[effectCount]))
          {
            // The stone picture is requested only when the row shows none or a different stone id,
            // so a repeated refresh does not load it again.
            GameView.spawnEffect(animation.shorts[effectCount], (byte)1, (byte)-21, slotGroups[effectCount], (short)0);
          }
        }
        else
        {
          if (slotGroups[effectCount].cacheEntry != null)
          {
            // A hole that is now empty releases its cached stone picture before the row is drawn
            // as empty.
            SpriteLoader.cache.releaseSprite(slotGroups[effectCount].cacheEntry);
            slotGroups[effectCount].sprite = null;
          }
          slotButtons[effectCount].frameIndex = 0;
          slotButtons[effectCount].frame = 8;
        }
      }

      // Page one: the next undrilled row becomes the target. With flagM 2 that is row 2; with five
      // holes nothing is left, which gives -2.
      if (tabs.currentChild.triggerId == 1)
      {
        for (int i = 0; i < 5; i++)
        {
          if (slotButtons[i].pressed)
            slotButtons[i].pressed = false;
        }
        if (effectCount < 5)
        {
          slotButtons[effectCount].hasIcon = true;
          slotButtons[effectCount].pressed = true;
          selectedIndex = (byte)effectCount;
        }
        else
        {
          selectedIndex = -2;
        }
      }
      else
      {
        // Page two: the first existing hole whose stone id is 0 becomes the target. With shorts
        // {12, 0, 0} it is row 1, and taps on ids 51..59 in getPower can pick another row later.
        int index = -1;
        for (int j = 0; j < 5; j++)
        {
          if (slotGroups[j].pressed)
            slotGroups[j].pressed = false;
          if ((index == -1) && (j < effectCount) && (animation.shorts[j] == 0))
            index = j;
        }
        if (index >= 0)
        {
          selectedIndex = (byte)index;
          slotGroups[index].pressed = true;
        }
        else
        {
          selectedIndex = -2;
        }
      }
      // Rows past flagM show frame 9 with no stone image.
      for (; effectCount < 5; effectCount++)
      {
        slotGroups[effectCount].visible = false;
        slotButtons[effectCount].visible = true;
        slotButtons[effectCount].locked = false;
        slotButtons[effectCount].frameIndex = 0;
        slotButtons[effectCount].frame = 9;
      }
    }
    tabs.currentChild.requestRedrawAll();
  }

  /**
   * The hooks that just return 0 or false do nothing for this screen.
   */
  @Override
  public final byte evaluate(int x, int y, byte mode)
  {
    return 0;
  }

  @Override
  public final int count(int value)
  {
    return 0;
  }

  /**
   * Tear-down when the closing id is this scene's. It stops the result timer, disposes the detail
   * panel's sprite and drops every widget reference, so the next update finds scene null and loads
   * the layout again. Any other id is ignored.
   */
  @Override
  public final int getRange(Panel source, short id)
  {
    if (id == this.scene.triggerId)
    {
      this.player.clearEffect(this.scene);
      if (this.effectTask != null)
      {
        GameScene2.imageCacheA.cancelTask(this.effectTask);
        this.effectTask = null;
      }
      this.scene = null;
      this.costBubble = null;
      this.rateBubble = null;
      this.goldBubble = null;
      this.silverBubble = null;
      this.resultCell = null;
      this.tabs = null;
      this.grid = null;
      this.selectedItem = null;
      if ((this.detailPanel != null) && (this.detailPanel.sprite != null))
      {
        this.detailPanel.sprite.dispose();
      }
      this.detailPanel = null;
      this.bindToggle = null;
      this.spriteA = null;
      this.spriteB = null;
      this.slotIcon1 = null;
      this.slotItem1 = null;
      this.slotMark1 = null;
      this.slotIcon2 = null;
      this.slotItem2 = null;
      this.slotMark2 = null;
      this.slotIcon3 = null;
      this.slotItem3 = null;
      this.slotMark3 = null;
      this.slotIcon4 = null;
      this.slotItem4 = null;
      this.slotMark4 = null;
      this.chainCells1 = null;
      this.chainCells2 = null;
      this.chainItems1 = null;
      this.chainItems2 = null;
      this.player.gameUi.chatPanel = null;
    }
    return 0;
  }

  @Override
  public final int getLevel(Entity actor)
  {
    return 0;
  }

  /**
   * Handles a tap on the widget with the given id and returns 0 in every case. Id 6 picks a stone
   * automatically, 7 starts the action, 51..59 choose a hole on page two, and 13, 16, 26 and 29
   * empty a slot. Id 8 (the grid) and id 42 lead to the move logic after the switch.
   */
  @Override
  public final int getPower(Entity actor, short id)
  {
    switch (id)
    {
    default:
      return 0;
    case 6:
    {
      TextButton target;
      TextButton markTarget;
      TextButton iconTarget;
      byte minValue;
      int wantedTier;
      int wantedCategory;
      if (tabs.currentChild.triggerId == 1)
      {
        // The checks run in order, so the first missing condition decides which hint is shown.
        if (pendingIndexA == -1)
        {
          GameView.touchController.setMessage("请首先从右边的列表中选择要开孔的装备！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
          return 0;
        }
        if (selectedIndex == -2)
        {
          GameView.touchController.setMessage("装备不能再打孔了！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
          return 0;
        }
        if (selectedIndex == -1)
        {
          GameView.touchController.setMessage("请稍后，正在获取装备的开孔数据..", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
          return 0;
        }
        // If the stone slot is already filled, the automatic pick does nothing.
        if (pendingIndexB != -1)
        {
          return 0;
        }
        GroundItem equipment = (GroundItem)slotItem1.userData;
        target = slotItem2;
        markTarget = slotMark2;
        iconTarget = slotIcon2;
        // An automatically picked drilling stone needs maxHp above flagM + 1; with 2 holes
        // that means 4 or more.
        minValue = (byte)(equipment.flagM + 1);
        wantedTier = 2;
        wantedCategory = 2;
      }
      else
      {
        if (pendingIndexA == -1)
        {
          GameView.touchController.setMessage("请首先从右边的列表中选择要镶嵌的装备！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
          return 0;
        }
        if (pendingIndexB != -1)
        {
          return 0;
        }
        if (selectedIndex == -1)
        {
          GameView.touchController.setMessage("请稍后，正在获取装备的开孔数据..", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
          return 0;
        }
        target = slotItem4;
        markTarget = slotMark4;
        iconTarget = slotIcon4;
        wantedTier = 1;
        wantedCategory = 4;
        // -1 lets any inlay stone with maxHp 0 or more pass the test below.
        minValue = -1;
      }

      // Look for the first fitting stone in the grid.
      NumberDisplay cell = null;
      boolean found = false;
      int index;
      // Only the first slotCount cells hold items, so the search stops there. Cells whose count is
      // 0 are skipped, and the first cell that matches wins.
      for (index = 0; index < slotCount; index++)
      {
        cell = grid.cells[index / grid.colCount][index % grid.colCount];
        if (cell.triggerId > 0)
        {
          GroundItem stone = (GroundItem)cell.tag;
          if ((stone.kind == wantedCategory) && (stone.subKind == wantedTier) && (stone.maxHp > minValue))
          {
            found = true;
            break;
          }
        }
      }

      if (found)
      {
        // The stone is taken as in takeItem, but its picture and frames come from the found cell
        // instead of the grid's active cell.
        pendingIndexB = (byte)index;
        target.sprite = cell.frames[1];
        target.layout(false);
        iconTarget.frame = cell.frameIndices[0];
        markTarget.frame = cell.frameIndices[2];
        target.userData = cell.tag;
        cell.triggerId--;
        if (cell.triggerId == 0)
        {
          cell.frameIndices[0] = 7;
          cell.frameIndices[2] = 0;
          cell.frames[1] = null;
        }
        else
        {
          cell.count(cell.triggerId);
        }
        short left = target.posX;
        short top = target.screenY;
        short width = target.width;
        short height = target.height;
        target.widget.requestRedraw();
        // Reprices the new pair; a stone that does not fit would be handed back here.
        updateCost();
      }
      return 0;
    }
    case 7:
      // -2 blocks Start with a hint for the current page. -1 (hole data pending) returns without a
      // hint. Any other value also needs both slots filled.
      if (selectedIndex == -2)
      {
        if (tabs.currentChild.triggerId == 1)
        {
          GameView.touchController.setMessage("条件不足，无法开始！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
        }
        else
        {
          GameView.touchController.setMessage("请先选择镶嵌的位置！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
        }
        return 0;
      }
      if (selectedIndex != -1)
      {
        if ((pendingIndexA != -1) && (pendingIndexB != -1))
        {
          if (bindToggle.toggled)
          {
            // The toggle picks which balance pays: bound money when toggled, free money otherwise.
            // This matches the byte written at offset 5 below.
            if (this.player.boundMoney < Integer.parseInt(this.costBubble.lines[0]))
            {
              MessageDialog.showInSlot("糟糕啦", "哦！你的绑定银子已经不够了！", (byte)-1);
              return 0;
            }
          }
          else if (this.player.freeMoney < Integer.parseInt(this.costBubble.lines[0]))
          {
            MessageDialog.showInSlot("糟糕啦", "哦！你的非绑定银子已经不够了！", (byte)-1);
            return 0;
          }

          // Request: length, command, action, money type, equipment id and slot, stone id and slot.
          byte[] request = new byte[15];
          GameConnection.writeShort((short)request.length, request, 0);
          GameConnection.writeShort((short)224, request, 2);

          if (tabs.currentChild.triggerId == 1)
          {
            // Action 4 is drilling on page one and 5 is inlay on page two; handleActionResult
            // reads it back from byte 4 of the answer.
            request[4] = 4;
            if (bindToggle.toggled)
            {
              request[5] = 1;
            }
            else
            {
              request[5] = 0;
            }
            GroundItem equipment = (GroundItem)slotItem1.userData;
            GameConnection.writeShort(equipment.frameWidth, request, 6);
            request[8] = equipment.slot;
            // Byte 9 is 1 for both actions.
            request[9] = 1;
            GroundItem stone = (GroundItem)slotItem2.userData;
            GameConnection.writeShort(stone.frameWidth, request, 10);
            // The stone's slot takes two bytes and the equipment's slot one; on page one byte 14
            // stays 0.
            GameConnection.writeShort(stone.slot, request, 12);
          }
          else
          {
            request[4] = 5;
            if (bindToggle.toggled)
            {
              request[5] = 1;
            }
            else
            {
              request[5] = 0;
            }
            GroundItem equipment = (GroundItem)this.slotItem3.userData;
            GameConnection.writeShort(equipment.frameWidth, request, 6);
            request[8] = equipment.slot;
            request[9] = 1;
            GroundItem stone = (GroundItem)slotItem4.userData;
            GameConnection.writeShort(stone.frameWidth, request, 10);
            GameConnection.writeShort(stone.slot, request, 12);
            // The chosen hole row goes last, and only for inlay.
            request[14] = selectedIndex;
          }
          // Item moves stay blocked until handleActionResult answers, and that method restores
          // both flags whatever the result code (the answer may come before sendRaw returns).
          this.spriteA.locked = false;
          this.spriteB.locked = false;
          GameScene2.connection.sendRaw(request);
          return 0;
        }
        GameView.touchController.setMessage("条件不足，无法开始！", slotItem4.originX, (short)(slotItem4.originY + slotItem4.height));
      }
      return 0;
    case 57:
    case 59:
    case 55:
    case 53:
    case 51:
      for (int k = 0; k < 5; k++)
      {
        if (chainItems2[k].pressed)
          chainItems2[k].pressed = false;
      }
      // Odd ids 51, 53, ..., 59 are page two's hole rows, so 55 gives (55 - 51) / 2 = 2. The
      // pressed mark moves to the chainItems2 button of that row.
      this.selectedIndex = (byte)((id - 51) / 2);
      chainItems2[this.selectedIndex].pressed = true;

      tabs.currentChild.requestRedrawAll();

      return 0;
    // Taps on the item buttons of slots 4, 3, 2 and 1 (ids 29, 26, 16 and 13, as looked up at
    // load) send the item back to the grid. Emptying an equipment slot also refreshes the hole
    // rows, which hides them.
    case 29:
      if (pendingIndexB != -1)
      {
        placeItem(slotIcon4, slotItem4, slotMark4, pendingIndexB, false);
        updateCost();
      }
      return 0;
    case 26:
      if (pendingIndexA != -1)
      {
        placeItem(slotIcon3, slotItem3, slotMark3, pendingIndexA, true);
        updateCost();
        refreshSlots();
      }
      return 0;
    case 16:
      if (pendingIndexB != -1)
      {
        placeItem(slotIcon2, slotItem2, slotMark2, pendingIndexB, false);
        updateCost();
      }
      return 0;
    case 13:
      if (pendingIndexA != -1)
      {
        placeItem(slotIcon1, slotItem1, slotMark1, pendingIndexA, true);
        updateCost();
        refreshSlots();
      }
      return 0;
    // Grid tap: the first tap on an item shows its details below the cell. A tap on the same item
    // again falls through to the move logic, and a tap on an empty cell clears the selection.
    case 8:
      if (this.grid.activeCells[0] != null)
      {
        GroundItem tapped = (GroundItem)this.grid.activeCells[0].tag;
        if ((tapped != null) && (this.grid.activeCells[0].triggerId != 0))
        {
          if (this.selectedItem != tapped)
          {
            this.selectedItem = tapped;
            NumberDisplay cell = this.grid.activeCells[0];
            short left = cell.originX;
            short top = (short)(cell.originY + cell.height);
            this.detailPanel.refresh(this.selectedItem, cell.frames[1], left, top, GameView.screenWidth, GameView.screenHeight, cell.width, cell.height, true);
            return 0;
          }
          // A second tap on the same item moves it into a slot.
          break;
        }
        this.selectedItem = null;
      }
      return 0;
    // Id 42 goes straight to the move logic for the current selectedItem.
    case 42:
      break;
    }

    this.detailPanel.update2();
    // Moves run only while spriteA.locked is true, that is, while no Start request is waiting for
    // its answer.
    if (this.spriteA.locked)
    {
      if (this.tabs.currentChild.triggerId == 1)
      {
        // On page one, equipment (kind 3) goes to slot 1, first sending any equipment already
        // there back to the grid. Any other item needs equipment in slot 1 first.
        if ((this.pendingIndexA == -1) && (this.selectedItem.kind != 3))
        {
          GameView.touchController.setMessage("请选择装备来装备开孔！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
          return 0;
        }
        if (this.selectedItem.kind == 3)
        {
          if (this.pendingIndexA != -1)
          {
            placeItem(this.slotIcon1, this.slotItem1, this.slotMark1, this.pendingIndexA, true);
          }
          // refreshSlots follows so that the rows match the new equipment; this may send a hole
          // data request.
          takeItem(this.slotIcon1, this.slotItem1, this.slotMark1, true);
          refreshSlots();
        }
        else
        {
          // This is non-null, because the check above returned when the main slot was empty. A
          // drilling stone needs kind 2, subKind 2 and maxHp above the current hole count.
          GroundItem equipment = (GroundItem)this.slotItem1.userData;

          if ((this.selectedItem.kind != 2) || (this.selectedItem.subKind != 2) || (this.selectedItem.maxHp <= equipment.flagM))
          {
            GameView.touchController.setMessage("需要更高等级的开孔石进行开孔！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
            return 0;
          }
          if (this.selectedIndex == -1)
          {
            GameView.touchController.setMessage("请稍后，正在获取装备的开孔数据..", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
            return 0;
          }
          // A stone already in slot 2 goes back to the grid first, so takeItem finds the slot
          // empty.
          if (this.pendingIndexB != -1)
          {
            placeItem(this.slotIcon2, this.slotItem2, this.slotMark2, this.pendingIndexB, false);
          }
          takeItem(this.slotIcon2, this.slotItem2, this.slotMark2, false);
        }
      }
      else
      {
        if ((this.pendingIndexA == -1) && (this.selectedItem.kind != 3))
        {
          GameView.touchController.setMessage("请选择装备来装备镶嵌！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
          return 0;
        }
        if (this.selectedItem.kind == 3)
        {
          if (this.pendingIndexA != -1)
          {
            placeItem(this.slotIcon3, this.slotItem3, this.slotMark3, this.pendingIndexA, true);
          }
          takeItem(this.slotIcon3, this.slotItem3, this.slotMark3, true);
          refreshSlots();
        }
        else
        {
          Object equipment = this.slotItem3.userData;
          // On page two the stone test ignores hole counts; the target hole comes from
          // selectedIndex.
          if ((this.selectedItem.kind != 4) || (this.selectedItem.subKind != 1))
          {
            GameView.touchController.setMessage("请选择镶嵌石进行镶嵌！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
            return 0;
          }
          if (this.selectedIndex == -1)
          {
            GameView.touchController.setMessage("请稍后，正在获取装备的开孔数据..", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
            return 0;
          }
          if (this.pendingIndexB != -1)
          {
            placeItem(this.slotIcon4, this.slotItem4, this.slotMark4, this.pendingIndexB, false);
          }
          takeItem(this.slotIcon4, this.slotItem4, this.slotMark4, false);
        }
      }
      // Reprices after every completed move. updateCost hands back a pair that breaks its rules,
      // such as equipment with subKind 11 or more.
      updateCost();
    }
    return 0;
  }

  @Override
  public final int getHitDamage(Entity actor, short id, int x, int y)
  {
    return 0;
  }

  @Override
  public final void dispose()
  {
  }

  @Override
  protected final void handleMessage(int source, int index, int what, int value, Object message)
  {
    // Messages: -31 brings the layout data, -21 a loaded item picture for grid position index, and
    // -7 ends the success image.
    switch (what)
    {
    case -31:
    {
      byte[] layoutData = (byte[])((CacheEntry)message).value;
      // The layout is parsed with this screen as listener; the ids looked up below must match the
      // layout data.
      this.scene = GameView.engine.parseWindow(layoutData, this);
      this.costBubble = (TextBubble)this.scene.findChildById(2);
      this.rateBubble = (TextBubble)this.scene.findChildById(4);
      this.goldBubble = (TextBubble)this.scene.findChildById(9);
      this.silverBubble = (TextBubble)this.scene.findChildById(10);
      this.resultCell = (TextButton)this.scene.findChildById(11);
      this.tabs = (TabPanel)this.scene.findChildById(1);
      this.grid = ((GridView)this.scene.findChildById(8));
      this.bindToggle = ((TextLabel2)this.scene.findChildById(3));
      this.spriteA = ((AnimatedSprite)this.scene.findChildById(6));
      this.spriteB = ((AnimatedSprite)this.scene.findChildById(7));
      // Page one's widgets are found on firstTopChild and page two's on its parent panel. Ids
      // 25..27 are used on both panels, so the panel searched matters.
      this.slotIcon1 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(12));
      this.slotItem1 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(13));
      this.slotMark1 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(14));
      this.slotIcon2 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(15));
      this.slotItem2 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(16));
      this.slotMark2 = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(17));

      this.chainCells1 = new TextButton[5];
      this.chainCells1[0] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(18));
      this.chainCells1[1] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(20));
      this.chainCells1[2] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(22));
      this.chainCells1[3] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(24));
      this.chainCells1[4] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(26));
      this.chainItems1 = new TextButton[5];
      this.chainItems1[0] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(19));
      this.chainItems1[1] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(21));
      this.chainItems1[2] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(23));
      this.chainItems1[3] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(25));
      this.chainItems1[4] = ((TextButton)((Panel)this.tabs.firstTopChild).findChildById(27));
      Panel secondPage = (Panel)this.tabs.firstTopChild.parent;
      this.slotIcon3 = ((TextButton)secondPage.findChildById(25));
      this.slotItem3 = ((TextButton)secondPage.findChildById(26));
      this.slotMark3 = ((TextButton)secondPage.findChildById(27));
      this.slotIcon4 = ((TextButton)secondPage.findChildById(28));
      this.slotItem4 = ((TextButton)secondPage.findChildById(29));
      this.slotMark4 = ((TextButton)secondPage.findChildById(30));
      this.chainCells2 = new TextButton[5];
      this.chainCells2[0] = ((TextButton)secondPage.findChildById(51));
      this.chainCells2[1] = ((TextButton)secondPage.findChildById(53));
      this.chainCells2[2] = ((TextButton)secondPage.findChildById(55));
      this.chainCells2[3] = ((TextButton)secondPage.findChildById(57));
      this.chainCells2[4] = ((TextButton)secondPage.findChildById(59));
      this.chainItems2 = new TextButton[5];
      this.chainItems2[0] = ((TextButton)secondPage.findChildById(52));
      this.chainItems2[1] = ((TextButton)secondPage.findChildById(54));
      this.chainItems2[2] = ((TextButton)secondPage.findChildById(56));
      this.chainItems2[3] = ((TextButton)secondPage.findChildById(58));
      this.chainItems2[4] = ((TextButton)secondPage.findChildById(60));
      GroundItem[] bagItems = this.player.gameUi.itemSlots;
      GroundItem[] usableItems = new GroundItem[bagItems.length];
      this.goldBubble.name = String.valueOf(this.player.boundMoney);
      this.silverBubble.name = String.valueOf(this.player.freeMoney);
      this.grid.currentData = GameView.uiImages;
      // Equipment, drilling stones and inlay stones are listed in the grid.
      int usable = 0;
      // Kinds kept: equipment (kind 3, subKind below 11), drilling stones (kind 2, subKind 2) and
      // inlay stones (kind 4, subKind 1), in bag order.
      for (int j = 0; j < bagItems.length; j++)
      {
        if ((bagItems[j] != null) && (((bagItems[j].kind == 3) && (bagItems[j].subKind < 11)) || ((bagItems[j].kind == 2) && (bagItems[j].subKind == 2)) || ((bagItems[j].kind == 4) && (bagItems[j].subKind == 1))))
          usableItems[(usable++)] = bagItems[j];
      }
      this.slotCount = usable;
      // The grid gets the count before its cells are filled, row-major, in the loop below.
      this.grid.growCells(usable);
      for (int j = 0; j < this.slotCount; j++)
      {
        GroundItem entry = usableItems[j];
        NumberDisplay cell = this.grid.cells[(j / this.grid.colCount)][(j % this.grid.colCount)];
        cell.frameTimers = new short[3];
        cell.frames = new SpriteLayer[3];
        cell.lastTime = new long[3];
        // triggerId holds the stack size, taken from maxMp; placeItem, takeItem and the automatic
        // pick change it by one.
        cell.triggerId = entry.maxMp;
        cell.loadedFrames = new CacheEntry[3];
        cell.frames[0] = GameView.npcImages;
        cell.frames[2] = GameView.effectImages;
        cell.frameIndices = new byte[3];
        // Layer 0 is the quality frame, layer 1 the item picture and layer 2 the mark. Layer 0
        // starts at 7 and ends up as entry.quality.
        cell.frameIndices[0] = 7;
        cell.frameIndices[2] = 0;
        cell.frameIndices[1] = 0;
        cell.frameCounters = new byte[3];
        cell.frameCounters[0] = 0;
        cell.frameCounters[2] = 0;
        cell.frameCounters[1] = 0;
        cell.value = -1;
        cell.digitSheet = this.grid.currentData;
        cell.tag = entry;
        cell.frameIndices[0] = entry.quality;
        // The item picture is requested with entry.originY as its id and this cell as the target.
        GameView.spawnEffect(entry.originY, (byte)1, (byte)-21, cell, (short)1);
        if (entry.extra > 0)
          cell.frameIndices[2] = 1;
        // Only stacks above one get a count display; single items keep value -1.
        if (entry.maxMp > 1)
          cell.count(entry.maxMp);
      }

      this.scene.handleMessage(0, 0, -5, 0, null);
      this.slotIcon1.sprite = GameView.npcImages;
      this.slotIcon1.layout(false);
      this.slotMark1.sprite = GameView.effectImages;
      this.slotMark1.layout(false);
      this.slotIcon2.sprite = GameView.npcImages;
      this.slotIcon2.layout(false);
      this.slotMark2.sprite = GameView.effectImages;
      this.slotMark2.layout(false);
      this.slotIcon3.sprite = GameView.npcImages;
      this.slotIcon3.layout(false);
      this.slotMark3.sprite = GameView.effectImages;
      this.slotMark3.layout(false);
      this.slotIcon4.sprite = GameView.npcImages;
      this.slotIcon4.layout(false);
      this.slotMark4.sprite = GameView.effectImages;
      this.slotMark4.layout(false);
      // Every hole row starts at frame 9 until hole data arrives.
      for (int j = 0; j < 5; j++)
      {
        this.chainCells1[j].sprite = GameView.buffImages;
        this.chainCells1[j].frame = 9;
        this.chainCells1[j].layout(false);
        this.chainCells2[j].sprite = GameView.buffImages;
        this.chainCells2[j].frame = 9;
        this.chainCells2[j].layout(false);
      }

      // -1 keeps Start waiting until refreshSlots shows hole data.
      this.selectedIndex = -1;
      this.context.activateWindow(this.scene, true);
      this.player.attachScene(this.scene);
      break;
    }
    case -21:
    {
      // loadedFrames[1] keeps the cache entry in every case. If the position sits in a slot, the
      // picture goes to that slot on the current page, and the cell's frames[1] is left as it is.
      NumberDisplay cell = this.grid.cells[(index / this.grid.colCount)][(index % this.grid.colCount)];
      cell.loadedFrames[1] = ((CacheEntry)message);
      if (pendingIndexA == index)
      {
        if (this.tabs.currentChild.triggerId == 1)
        {
          this.slotItem1.sprite = ((SpriteLayer)((CacheEntry)message).value);
          this.slotItem1.layout(true);
          break;
        }
        this.slotItem3.sprite = ((SpriteLayer)((CacheEntry)message).value);
        this.slotItem3.layout(true);
        break;
      }
      if (pendingIndexB == index)
      {
        if (this.tabs.currentChild.triggerId == 1)
        {
          this.slotItem2.sprite = ((SpriteLayer)((CacheEntry)message).value);
          this.slotItem2.layout(true);
          break;
        }
        this.slotItem4.sprite = ((SpriteLayer)((CacheEntry)message).value);
        this.slotItem4.layout(true);
        break;
      }
      cell.frames[1] = ((SpriteLayer)((CacheEntry)message).value);
      this.grid.handleMessage(0, 0, -3, 0, null);
      break;
    }
    case -7:
    {
      // Hides the success image and cancels its timer. The task reference is dropped so getRange
      // does not cancel it again.
      this.resultCell.visible = false;
      this.resultCell.frameIndex = 0;
      this.resultCell.frame = 0;
      GameScene2.imageCacheA.cancelTask(this.effectTask);
      short left = this.resultCell.posX;
      short top = this.resultCell.screenY;
      short width = this.resultCell.width;
      short height = this.resultCell.height;
      this.scene.requestRedraw();
      this.effectTask = null;
      break;
    }
    default:
      break;
    }
  }

  /**
   * Handles the server's answer to Start. Byte 4 is the action (4 drilling), byte 5 the bag slot
   * of the updated equipment, a short at 6 is read and ignored, and byte 8 is the result code.
   * Negative codes only show a hint. Code 1 shows the success image, schedules the timer with 800
   * and swaps the updated equipment into the slot.
   */
  public final void handleActionResult(byte[] response)
  {
    byte action = response[4];

    byte bagSlot = response[5];

    GameConnection.readShort(response, 6);

    byte result = response[8];
    // If the screen was closed meanwhile, the answer is dropped.
    if (this.scene != null)
    {
      switch (result)
      {
      case -5:
        GameView.touchController.setMessage("请放置正确的辅助材料！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
        break;
      case -4:
        GameView.touchController.setMessage("没有足够的背包格子哦！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
        break;
      case -3:
        GameView.touchController.setMessage("没有足够的银子了哦！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
        break;
      case -1:
        GameView.touchController.setMessage("没有所需要的材料！", this.slotItem4.originX, (short)(this.slotItem4.originY + this.slotItem4.height));
        break;
      case 1:
      {
        this.effectTask = GameScene2.imageCacheA.schedule(this, 800);
        this.resultCell.visible = true;
        this.resultCell.frameIndex = 0;
        this.resultCell.frame = 2;
        short cellLeft = this.resultCell.posX;
        short cellTop = this.resultCell.screenY;
        short cellWidth = this.resultCell.width;
        short cellHeight = this.resultCell.height;
        this.scene.requestRedraw();
        GroundItem previous;
        // Action 4 means page one's slots; any other action means page two's.
        if (action == 4)
        {
          previous = (GroundItem)this.slotItem1.userData;
          // The used stone leaves its slot on screen. Its grid cell loses its tag once that stack
          // is gone, and pendingIndexB is cleared.
          this.slotItem2.sprite = null;
          this.slotIcon2.frame = 7;
          this.slotMark2.frame = 0;
          // The equipment slot now holds the bag's updated item, which carries the new hole state.
          this.slotItem1.userData = this.player.gameUi.itemSlots[bagSlot];
          if (this.player.gameUi.itemSlots[bagSlot].extra == 1)
          {
            this.slotMark1.frame = 1;
          }
          else
          {
            this.slotMark1.frame = 0;
          }
          if (this.pendingIndexB != -1)
          {
            NumberDisplay cell = this.grid.cells[(this.pendingIndexB / this.grid.colCount)][(this.pendingIndexB % this.grid.colCount)];
            if (cell.triggerId == 0)
              cell.tag = null;
            this.pendingIndexB = -1;
          }
        }
        else
        {
          previous = (GroundItem)this.slotItem3.userData;
          this.slotItem4.sprite = null;
          this.slotIcon4.frame = 7;
          this.slotMark4.frame = 0;
          this.slotItem3.userData = this.player.gameUi.itemSlots[bagSlot];
          if (this.player.gameUi.itemSlots[bagSlot].extra == 1)
          {
            this.slotMark3.frame = 1;
          }
          else
          {
            this.slotMark3.frame = 0;
          }
          if (this.pendingIndexB != -1)
          {
            NumberDisplay cell = this.grid.cells[(this.pendingIndexB / this.grid.colCount)][(this.pendingIndexB % this.grid.colCount)];
            if (cell.triggerId == 0)
              cell.tag = null;
            this.pendingIndexB = -1;
          }
        }
        // previous is the equipment that was in the slot. When the answer names the same bag slot,
        // its grid cell at pendingIndexA gets the new object as well.
        if (bagSlot == previous.slot)
        {
          this.grid.cells[(this.pendingIndexA / this.grid.colCount)][(this.pendingIndexA % this.grid.colCount)].tag = this.player.gameUi.itemSlots[bagSlot];
        }
        this.grid.handleMessage(0, 0, -3, 0, null);
        this.tabs.requestRedrawAll();
        // The price is blanked because the stone slot has just been emptied.
        this.costBubble.lines[0] = "";
        this.rateBubble.lines[0] = "";
        short left = this.tabs.posX;
        short top = this.costBubble.posY;
        this.scene.requestRedraw();
        break;
      }
      default:
        break;
      }

      // Moves are allowed again after any result code.
      this.spriteA.locked = true;
      this.spriteB.locked = true;
    }
  }

  /**
   * Stores the hole data for one bag item. The item id is at 4, the bag slot at 6 and the hole
   * count at 7, followed by count shorts (stone ids, 0 for an empty hole) and count bytes (row
   * frames), read from start + 4. With count 2 and start 4, the shorts sit at 8..11 and the bytes
   * at 12 and 13.
   */
  public final void handleSlotUpdate(byte[] response, int start)
  {
    short itemId = GameConnection.readShort(response, 4);
    byte bagSlot = response[6];
    int offset = start + 2 + 1 + 1;
    byte holeCount = response[7];
    // Data whose id no longer matches the item in that bag slot is ignored.
    if (this.player.gameUi.itemSlots[bagSlot].frameWidth == itemId)
    {
      GroundItem item = this.player.gameUi.itemSlots[bagSlot];
      item.animation = new ArrayPair();
      // refreshSlots walks flagM rows out of five, so a count above 5 would index past the
      // rows. A count of 0 shows all five rows as undrilled.
      item.flagM = holeCount;
      item.animation.shorts = new short[holeCount];
      item.animation.bytes = new byte[holeCount];
      for (int m = 0; m < holeCount; m++)
      {
        item.animation.shorts[m] = GameConnection.readShort(response, offset);
        offset += 2;
      }
      for (int m = 0; m < holeCount; m++)
      {
        item.animation.bytes[m] = response[offset];
        offset++;
      }
      TextButton mainSlot;
      if (tabs.currentChild.triggerId == 1)
        mainSlot = slotItem1;
      else
        mainSlot = slotItem3;
      GroundItem current = (GroundItem)mainSlot.userData;
      // If the item sits in the main slot, the slot gets the stored object and the rows are
      // redrawn. Otherwise the grid cell showing that bag slot gets it, so a later move carries
      // the hole data along.
      if ((current != null) && (current.slot == bagSlot))
      {
        mainSlot.userData = item;
        this.refreshSlots();
        return;
      }
      for (int m = 0; m < slotCount; m++)
      {
        GroundItem cellItem = (GroundItem)grid.cells[(m / grid.colCount)][(m % grid.colCount)].tag;
        if ((cellItem != null) && (cellItem.slot == bagSlot))
        {
          grid.cells[(m / grid.colCount)][(m % grid.colCount)].tag = this.player.gameUi.itemSlots[bagSlot];
          return;
        }
      }
    }
  }

  @Override
  public final boolean draw(Canvas canvas, Paint paint, int flags)
  {
    return false;
  }

  /**
   * Runs when the screen is opened. Both slots are marked empty; then the layout is requested on
   * first use (its answer comes as message -31), brought to the front if it is already showing, or
   * made visible and activated again.
   */
  @Override
  protected final byte update()
  {
    this.pendingIndexA = -1;
    this.pendingIndexB = -1;
    if (this.scene == null)
    {
      GameView.spawnEffect(24, (byte)2, (byte)-31, this, (short)0);
    }
    else if (this.scene.visible)
    {
      this.context.moveToLayer(this.scene);
    }
    else
    {
      Entity.setVisibleRecursive(this.scene, true);
      this.context.activateWindow(this.scene, true);
    }
    return 0;
  }

  @Override
  public final int getDefense(Entity actor, short id)
  {
    return 0;
  }

  @Override
  public final int getSpeed(Entity selfActor, short skillId)
  {
    // With no actor, refreshes one money label: id 0 writes the bound money to goldBubble and id 1
    // the free money to silverBubble. Any other id returns without a redraw.
    if ((selfActor == null) && (this.scene != null))
    {
      switch (skillId)
      {
      case 0:
        this.goldBubble.lines[0] = String.valueOf(this.player.boundMoney);
        break;
      case 1:
        this.silverBubble.lines[0] = String.valueOf(this.player.freeMoney);
        break;
      default:
        return 0;
      }
      short left = this.goldBubble.posX;
      short top = this.goldBubble.posY;
      this.scene.requestRedraw();
    }
    return 0;
  }

  @Override
  protected final void pause()
  {
  }

  @Override
  public final int getCritical(Entity actor, short id)
  {
    return 0;
  }

  @Override
  public final int getDodge(Entity actor, short id)
  {
    // Tab change: the pending indexes are shared by both pages. When page two becomes current,
    // page one's slots are emptied back into the grid, and the other way round. updateCost then
    // reruns for the page now shown.
    if (this.tabs.triggerId == id)
    {
      if (this.tabs.currentChild.triggerId == 2)
      {
        if (this.pendingIndexA != -1)
        {
          placeItem(this.slotIcon1, this.slotItem1, this.slotMark1, this.pendingIndexA, true);
        }
        if (this.pendingIndexB != -1)
        {
          placeItem(this.slotIcon2, this.slotItem2, this.slotMark2, this.pendingIndexB, false);
        }
      }
      else
      {
        if (this.pendingIndexA != -1)
        {
          placeItem(this.slotIcon3, this.slotItem3, this.slotMark3, this.pendingIndexA, true);
        }
        if (this.pendingIndexB != -1)
        {
          placeItem(this.slotIcon4, this.slotItem4, this.slotMark4, this.pendingIndexB, false);
        }
      }
      updateCost();
    }
    return 0;
  }
}
