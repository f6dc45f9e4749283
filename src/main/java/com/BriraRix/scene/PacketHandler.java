/*
 * Decodes server packets for the local player and turns them into client state and UI updates: a
 * 42-slot inventory in itemSlots, two linked lists of map objects headed by firstMapObject and
 * secondMapObject, shop grids, an item tooltip and several progress bars. Every packet handler
 * except buildItemTooltip and dispatchPacket reads its fields from byte 4 on through
 * GameConnection readers. Those readers mix little-endian ints, shorts, single bytes and
 * zero-terminated UTF-16 strings that take twice their character count plus two bytes. The
 * inventory handlers readInventory, removeItems and clearItemSlot end by calling notifyMapChanged,
 * which checks first-list map objects against the slots. Local notices are built as packets and
 * routed through dispatchPacket just like server data.
 */
package com.BriraRix.scene;

public final class PacketHandler
{

  /**
   * Set together with screenHeight by resize, whose arguments come from the two ints of an
   * experience packet in handleExpMessage.
   */
  int screenWidth;
  
  int screenHeight;
  
  /**
   * mapX, mapY, mapZ and cameraX hold the local player's four values from a kind-0
   * updatePlayerPosition (the ints at 4, 20, 16 and 24). mapX and mapZ are also the baselines that
   * decide whether a gain number floats over the hero.
   */
  int mapX;
  
  int mapY;
  
  int mapZ;
  
  int cameraX;
  
  /**
   * cameraY and cameraZ hold the current target's values, written by kind 3 of
   * updatePlayerPosition and by updateNpcPosition.
   */
  int cameraY;
  
  int cameraZ;
  
  /**
   * Head of the list, linked through FrameInfo.next, of map objects whose alignX is positive;
   * notifyMapChanged walks only this list.
   */
  FrameInfo firstMapObject;
  
  /**
   * Head of the list of map objects whose alignX is zero or negative.
   */
  FrameInfo secondMapObject;
  
  /**
   * Optional bag view; when non-null, every slot change made here is mirrored into it.
   */
  BagScene minimap;
  
  CraftPanel npcPanel;
  
  SocketScreen chatPanel;
  
  /**
   * Dereferenced without a check when a kind-0 update for another player arrives, so it must be
   * set before such packets.
   */
  StationScreen rankPanel;
  
  /**
   * Pickup list, created on the first item readInventory shows with showNewItems.
   */
  TradeItemPanel petPanel;
  
  /**
   * Assigned on the first loadMapObjects; addMapObject and updateMapObject refresh it without
   * creating it, so a full list load must come first.
   */
  FormationPanel floorList;
  
  /**
   * Inventory indexed by slot number; null is an empty slot. Each GroundItem's frameWidth is its
   * type id and maxMp its quantity, as countItemsOfType reads them.
   */
  GroundItem[] itemSlots;
  
  short selectedSlot;
  
  MainUser game;
  
  ListData[] shopItems;
  
  SlotScene packetBuffer;
  
  /**
   * Receives every dispatched packet whose first byte is non-zero or whose sub-type byte is 0.
   */
  ChatScene packetWriter;
  
  byte state;
  
  public PacketHandler(MainUser game)
  {
    this.game = game;
    this.state = ((byte)0);
    
    // The writer wraps the buffer, so the buffer is created first.
    this.packetBuffer = new SlotScene();
    this.packetWriter = new ChatScene(this.packetBuffer);
    // Called for its side effect only; the returned instance is discarded.
    ClanPanel.getInstance();
    this.shopItems = new ListData[5];
    // 42 slots; isSlotIndex and hasEmptySlot take their bounds from this length.
    this.itemSlots = new GroundItem[42];
  }
  
  /**
   * Places a popup panel just below the TextButton stored as its action and fills it from the
   * button's TagEntry. It returns early when the button has no user data. The tag's text goes to
   * child 1 and its kind to child 2's data.
   */
  public static void refreshItemSlot(Panel panel)
  {
    TextButton button = (TextButton)panel.action;
    if (button.userData == null) {
      return;
    }
    short x = button.originX;
    
    short y = (short)(button.originY + button.height);
    // Open above the button when the panel would run off the bottom of the screen
    if (panel.height + y > GameView.screenHeight) {
      // Example: originY 400, height 20, panel height 150, screen 480 gives y 420; 420 + 150 = 570
      // exceeds 480, so y becomes 250 and the panel's bottom edge meets the button's top.
      y = (short)(y - button.height - panel.height);
    }
    panel.moveTo(x, y);
    
    TagEntry tag = (TagEntry)button.userData;
    
    TextBubble bubble = (TextBubble)panel.findChildById(1);
    bubble.name = tag.tag;
    
    Entity entity = panel.findChildById(2);
    // Clears a four-byte big-endian field at index 8 of child 2's data and stores the tag's kind
    // right after it at index 12.
    GameConnection.writeIntBigEndian(0, entity.dataOne, 8);
    entity.dataOne[12] = tag.kind;
  }
  
  /**
   * True only when, for every index j, the slots hold at least yPositions[j] units of type
   * xPositions[j]; the first shortfall returns false. Example: xPositions {7, 9} and yPositions
   * {3, 1}, with 5 of type 7 and none of type 9, fails on the second pair. The arrays must exist;
   * notifyMapChanged calls it only for entries with a non-zero mode.
   */
  private boolean meetsRequirements(FrameInfo obj)
  {
    boolean met = false;
    for (int j = 0; j < obj.xPositions.length; j++)
    {
      short s = countItemsOfType(obj.xPositions[j]);
      if (s < obj.yPositions[j]) {
        return met;
      }
    }
    met = true;
    return met;
  }
  
  // Inserts the entry into its list, ordered by kind and priority
  private void registerMapObject(FrameInfo obj)
  {
    // An entry on the current mode is also shown on the map at once.
    if (obj.top == this.game.currentMode) {
      GameScene2.mapState.activateEnemy(obj.width, obj.alignX, obj.alignY);
    }
    // Positive alignX selects the first list, anything else the second; the two branches are
    // otherwise the same.
    if (obj.alignX > 0)
    {
      if (this.firstMapObject != null)
      {
        FrameInfo obj1 = this.firstMapObject;
        for (FrameInfo obj2 = obj1; obj2 != null; obj2 = obj2.next) {
          if ((obj.alignY <= obj2.alignY) && (obj.height <= obj2.height))
          {
            if (obj2 == this.firstMapObject)
            {
              obj.next = this.firstMapObject;
              this.firstMapObject = obj;
              break;
            }
            obj1.next = obj;
            obj.next = obj2;break;
          }
          if (obj2.next == null)
          {
            obj2.next = obj;
            break;
          }
          obj1 = obj2;
        }
      }
      else
      {
        this.firstMapObject = obj;
        obj.next = null;
      }
    }
    else if (this.secondMapObject != null)
    {
      FrameInfo obj1 = this.secondMapObject;
      for (FrameInfo obj2 = obj1; obj2 != null; obj2 = obj2.next) {
        if ((obj.alignY <= obj2.alignY) && (obj.height <= obj2.height))
        {
          if (obj2 == this.secondMapObject)
          {
            obj.next = this.secondMapObject;
            this.secondMapObject = obj;
            break;
          }
          obj1.next = obj;
          obj.next = obj2;break;
        }
        if (obj2.next == null)
        {
          obj2.next = obj;
          break;
        }
        obj1 = obj2;
      }
    }
    else
    {
      this.secondMapObject = obj;
      obj.next = null;
    }
  }
  
  /**
   * For entries with requirements, sends the entry's left id when alignX is 2 and the items are
   * lacking, or when alignX is 1 and they are present. Entries with any other alignX, and all
   * second-list entries, never trigger a send.
   */
  private void notifyMapChanged()
  {
    for (FrameInfo obj = this.firstMapObject; obj != null; obj = obj.next) {
      if (obj.mode != 0) {
        if (((obj.alignX == 2) && (!meetsRequirements(obj))) || ((obj.alignX == 1) && (meetsRequirements(obj))))
        {
          GameScene2.connection.sendShortD(obj.left);
        }
      }
    }
  }
  
  /**
   * Fills the grid of window 146 from a shop page packet: page count short at 4, current page
   * short at 6, row count byte at 8, then one variable-length record per row from byte 9. Nothing
   * happens when the window is not open.
   */
  public static void updateShopItems(byte[] data)
  {
    Panel panel = GameView.engine.findWindow((short)146);
    if (panel != null)
    {
      GridView grid = (GridView)panel.findChildById(1);
      
      short pageCount = GameConnection.readShort(data, 4);
      short page = GameConnection.readShort(data, 6);
      
      TextBox pageText = (TextBox)panel.findChildById(2);
      // Zero pages empties the grid and shows the placeholder text instead of rows.
      if (pageCount == 0)
      {
        grid.clear();
        pageText.setText("无商品", true);
      }
      else
      {
        // Paging wraps: on page 3 of 3 next is 1 and previous is 2; on page 1 of 3 previous is 3.
        int nextPage;
        if (page < pageCount) {
          nextPage = page + 1;
        } else {
          nextPage = 1;
        }
        int prevPage;
        if (page > 1) {
          prevPage = page - 1;
        } else {
          prevPage = pageCount;
        }
        Entity pageButton = panel.findChildById(3);
        // Each page button carries its target page as a big-endian int at index 7 of its data.
        GameConnection.writeIntBigEndian(prevPage, pageButton.dataOne, 7);
        pageButton = panel.findChildById(4);
        GameConnection.writeIntBigEndian(nextPage, pageButton.dataOne, 7);
        
        pageText.setText(page + "/" + pageCount, true);
        byte rows = data[8];
        
        int i = 9;
        grid.clear();
        grid.addRows(rows);
        // The UI sheet is only a default; a sheet the grid already has is kept.
        if (grid.currentData == null) {
          grid.currentData = GameView.uiImages;
        }
        for (int j = 0; j < rows; j++)
        {
          // Record: id int, x int, y int, stride short, count short, height unsigned byte, quality
          // byte, then a zero-terminated UTF-16 name. That is 18 fixed bytes, so a 3-character
          // name makes a 26-byte record.
          ItemData entry = new ItemData();
          entry.id = GameConnection.readIntLittleEndian(data, i);i += 4;
          short pos = (short)i;
          entry.x = GameConnection.readIntLittleEndian(data, pos);
          pos = (short)(pos + 4);
          entry.y = GameConnection.readIntLittleEndian(data, pos);
          pos = (short)(pos + 4);
          entry.stride = GameConnection.readShort(data, pos);
          pos = (short)(pos + 2);
          entry.count = GameConnection.readShort(data, pos);
          pos = (short)(pos + 2);
          entry.height = GameConnection.readUnsignedByte(data, pos);
          pos = (short)(pos + 1);
          entry.quality = data[(pos++)];
          entry.name = GameConnection.readUnicodeZString(data, pos).trim();
          // The next record starts after the name's characters and its two-byte terminator,
          // measured on the trimmed name.
          i = (short)(pos + (entry.name.length() * 2 + 2));
          
          // Columns 1 to 3 show height, x and the formatted y; column 0 holds the icon, the name
          // and the stack count.
          grid.cells[j][1].caption = String.valueOf(entry.height);
          grid.cells[j][2].caption = String.valueOf(entry.x);
          grid.cells[j][3].caption = MailScreen.formatRemaining(entry.y);
          
          NumberDisplay cell = grid.cells[j][0];
          cell.digitSheet = grid.currentData;
          cell.tag = entry;
          cell.captionX = 55;
          cell.caption = entry.name;
          // quality indexes channelColors directly, so it must lie within that table.
          cell.colorOn = (cell.colorOff = GameConstants.channelColors[entry.quality]);
          // One-element animation arrays are allocated before spawnEffect uses them for the icon
          // chosen by stride; the frame index and counter are then reset to 0.
          cell.frameTimers = new short[1];
          cell.frames = new SpriteLayer[1];
          cell.loadedFrames = new CacheEntry[1];
          cell.frameIndices = new byte[1];
          cell.frameCounters = new byte[1];
          GameView.spawnEffect(entry.stride, (byte)1, (byte)-21, cell, (short)0);
          cell.frameIndices[0] = 0;
          cell.frameCounters[0] = 0;
          
          // -1 leaves the count unset; only stacks above one show a number.
          cell.value = -1;
          if (entry.count > 1) {
            cell.setValue((short) entry.count);
          }
        }
      }
    }
  }
  
  /**
   * Applies a stock change to window 106: item id int at 4, new count short at 8. The first row
   * whose ItemData id matches takes the new count, or is removed when the count is zero or less.
   * Rows must carry ItemData tags, as updateShopList sets them.
   */
  public static void updateItemCount(byte[] data)
  {
    Panel panel = GameView.engine.findWindow((short)106);
    if (panel != null)
    {
      int i = GameConnection.readIntLittleEndian(data, 4);
      short count = GameConnection.readShort(data, 8);
      
      GridView grid = (GridView)panel.findChildById(1);
      for (int j = 0; j < grid.rowCount; j++)
      {
        NumberDisplay cell = grid.cells[j][0];
        
        ItemData entry = (ItemData)cell.tag;
        if (entry.id == i) {
          if (count > 0)
          {
            entry.count = count;
            cell.setValue(count);
            cell.notifyMoved();
            break;
          }
          grid.removeRow(j);
          break;
        }
      }
    }
  }
  
  /**
   * Same paging and row handling as updateShopItems, but for window 106, with skill icons as the
   * default sheet and with no y field or third column.
   */
  public static void updateShopList(byte[] data)
  {
    Panel panel = GameView.engine.findWindow((short)106);
    if (panel != null)
    {
      GridView grid = (GridView)panel.findChildById(1);
      
      short pageCount = GameConnection.readShort(data, 4);
      short page = GameConnection.readShort(data, 6);
      
      TextBox pageText = (TextBox)panel.findChildById(2);
      if (pageCount == 0)
      {
        grid.clear();
        pageText.setText("无商品", true);
      }
      else
      {
        int nextPage;
        if (page < pageCount) {
          nextPage = page + 1;
        } else {
          nextPage = 1;
        }
        int prevPage;
        if (page > 1) {
          prevPage = page - 1;
        } else {
          prevPage = pageCount;
        }
        Entity pageButton = panel.findChildById(3);
        GameConnection.writeIntBigEndian(prevPage, pageButton.dataOne, 7);
        pageButton = panel.findChildById(4);
        GameConnection.writeIntBigEndian(nextPage, pageButton.dataOne, 7);
        
        pageText.setText(page + "/" + pageCount, true);
        byte rows = data[8];
        
        int i = 9;
        grid.clear();
        grid.addRows(rows);
        if (grid.currentData == null) {
          grid.currentData = GameView.skillImages;
        }
        for (int j = 0; j < rows; j++)
        {
          // Record: id int, x int, stride short, count short, height unsigned byte, quality byte
          // and a zero-terminated UTF-16 name, so 14 fixed bytes plus the name.
          ItemData entry = new ItemData();
          
          entry.id = GameConnection.readIntLittleEndian(data, i);i += 4;
          short pos = (short)i;
          entry.x = GameConnection.readIntLittleEndian(data, pos);
          pos = (short)(pos + 4);
          entry.stride = GameConnection.readShort(data, pos);
          pos = (short)(pos + 2);
          entry.count = GameConnection.readShort(data, pos);
          pos = (short)(pos + 2);
          entry.height = GameConnection.readUnsignedByte(data, pos);
          pos = (short)(pos + 1);
          entry.quality = data[(pos++)];
          entry.name = GameConnection.readUnicodeZString(data, pos).trim();
          i = (short)(pos + (entry.name.length() * 2 + 2));
          
          grid.cells[j][1].caption = String.valueOf(entry.height);
          grid.cells[j][2].caption = String.valueOf(entry.x);
          
          NumberDisplay cell = grid.cells[j][0];
          cell.digitSheet = grid.currentData;
          cell.tag = entry;
          cell.captionX = 55;
          cell.caption = entry.name;
          cell.colorOn = (cell.colorOff = GameConstants.channelColors[entry.quality]);
          cell.frameTimers = new short[1];
          cell.frames = new SpriteLayer[1];
          cell.loadedFrames = new CacheEntry[1];
          cell.frameIndices = new byte[1];
          cell.frameCounters = new byte[1];
          GameView.spawnEffect(entry.stride, (byte)1, (byte)-21, cell, (short)0);
          cell.frameIndices[0] = 0;
          cell.frameCounters[0] = 0;
          
          cell.value = -1;
          if (entry.count > 1) {
            cell.setValue((short) entry.count);
          }
        }
      }
    }
  }
  
  /**
   * Totals the quantity (maxMp) of every slot whose type id (frameWidth) matches; stacks of 20 and
   * 15 give 35. The sum is kept in a short and wraps past 32767.
   */
  public final short countItemsOfType(short itemType)
  {
    short total = 0;
    for (int i = 0; i < this.itemSlots.length; i++) {
      if ((this.itemSlots[i] != null) && (this.itemSlots[i].frameWidth == itemType)) {
        total = (short)(total + this.itemSlots[i].maxMp);
      }
    }
    return total;
  }
  
  /**
   * Same total as countItemsOfType, and also stores a matching slot in itemRef[0]. With several
   * matches, later slots overwrite earlier ones, so the highest-numbered slot wins. itemRef[0] is
   * left unchanged when nothing matches, and itemRef needs at least one element.
   */
  public final short findItemsOfType(short itemType, GroundItem[] itemRef)
  {
    short total = 0;
    for (int i = 0; i < this.itemSlots.length; i++) {
      if ((this.itemSlots[i] != null) && (this.itemSlots[i].frameWidth == itemType))
      {
        total = (short)(total + this.itemSlots[i].maxMp);
        itemRef[0] = this.itemSlots[i];
      }
    }
    return total;
  }
  
  /**
   * Creates the SocketScreen on first use, reuses it afterwards and updates it on every call.
   */
  public final void openMenu()
  {
    if (this.chatPanel == null) {
      this.chatPanel = new SocketScreen(GameView.engine, this.game);
    }
    this.chatPanel.update();
  }
  
  /**
   * Stores the new size and rescales the team panel's shown value as newWidth × width / newHeight,
   * computed in long before the cast to short: 800 × 60 / 480 gives 100. A zero height throws
   * ArithmeticException from the long division.
   */
  public final void resize(int newWidth, int newHeight)
  {
    this.screenWidth = newWidth;
    this.screenHeight = newHeight;
    
    TradeLoader loader = this.game.teamPanel;
    loader.dataRef.shownValue = ((short)((long)newWidth * loader.dataRef.width / newHeight));
    loader.dataRef.widget.requestRedraw();
    // Battle labels are refreshed only while the chat panel is open and in battle.
    if ((loader.owner.chatPanel.screenOpen) && (loader.owner.chatPanel.inBattle)) {
      loader.owner.chatPanel.refreshLabels(true);
    }
  }
  
  /**
   * Fills a tooltip panel from a description record starting at offset, then activates the panel.
   * Fixed child ids (1 to 5 and 43 to 45) locate the widgets, and details receives one widget per
   * shown line or value. Reading is strictly sequential, so every optional field has to be
   * consumed exactly as laid out, or all later fields shift.
   */
  public final void buildItemTooltip(Panel panel, byte[] descData, int offset)
  {
    // Stays empty unless the item is equipment with sockets; the final layout loop walks it.
    TextButton[] eventHandlers = new TextButton[0];
    
    TextBubble nameText = (TextBubble)panel.findChildById(1);
    TextButton tierIcon = (TextButton)panel.findChildById(2);
    TextBubble elementText = (TextBubble)panel.findChildById(3);
    TextButton qualityFrame = (TextButton)panel.findChildById(43);
    TextButton itemIcon = (TextButton)panel.findChildById(44);
    TextButton bindIcon = (TextButton)panel.findChildById(45);
    Creature details = (Creature)panel.findChildById(5);
    TextButton badgeIcon = (TextButton)panel.findChildById(4);
    

    // Header: name, icon id short, price int and source byte, then eight single bytes from
    // required job to element.
    String itemName = GameConnection.readUnicodeZString(descData, offset);
    offset += itemName.length() * 2 + 2;
    
    short iconId = GameConnection.readShort(descData, offset);
    offset += 2;
    
    int itemPrice = GameConnection.readIntLittleEndian(descData, offset);offset += 4;
    
    // 127: no source item; >= 0: bag slot; < 0: entry of the chat panel
    byte note = descData[offset];offset++;
    
    GroundItem itemData;
    if (note != Byte.MAX_VALUE) {
      if (note >= 0)
      {
        // A bag slot is reused only when its icon matches this record; the record bytes are then
        // kept on that item as frames.
        if ((isSlotIndex(note)) && (this.itemSlots[note] != null) && (this.itemSlots[note].originY == iconId))
        {
          itemData = this.itemSlots[note];
          itemData.frames = descData;
        }
        else
        {
          // A fresh GroundItem means the socket data written below reaches no stored item.
          itemData = new GroundItem();
        }
      }
      else
      {
        // Negative notes map to chat panel entries: -1 is entry 0, -2 is entry 1; indexes past the
        // panel's labels fall back to a fresh item.
        int chatIndex = -1 - note;
        itemData = chatIndex < this.game.chatPanel.slotLabels.length ? (GroundItem)this.game.chatPanel.slotLabels[chatIndex].userData : null;
        if (itemData != null)
        {
          itemData.frames = descData;
        }
        else
        {
          itemData = new GroundItem();
        }
      }
    } else {
      itemData = new GroundItem();
    }
    byte requiredJob = descData[(offset++)];
    
    short requiredLevel = GameConnection.readUnsignedByte(descData, offset);offset++;
    
    byte gender = descData[(offset++)];
    
    byte bindFlag = descData[(offset++)];
    
    byte quality = descData[(offset++)];
    
    byte itemType = descData[(offset++)];
    
    byte tier = descData[(offset++)];
    
    byte element = descData[(offset++)];
    
    nameText.name = itemName;
    nameText.color = GameConstants.channelColors[quality];
    if (element > 0) {
      // Element wraps modulo 5 into elementTags, so element 7 uses tag 2.
      elementText.name = GameConstants.elementTags[(element % 5)];
    } else {
      elementText.name = "";
    }
    badgeIcon.sprite = GameView.badgeImages;
    // Only equipment (type 3) of quality 3 to 6 gets a badge, using frames 1 to 4; every other
    // case hides the badge.
    if (itemType == 3) {
      switch (quality)
      {
      case 3: 
        badgeIcon.label = "绿色装备徽章";
        badgeIcon.frame = 1;
        badgeIcon.hoverFrame = 1;
        badgeIcon.normalFrame = 1;
        break;
      case 4: 
        badgeIcon.label = "紫色装备徽章";
        badgeIcon.frame = 2;
        badgeIcon.hoverFrame = 2;
        badgeIcon.normalFrame = 2;
        break;
      case 5: 
        badgeIcon.label = "完美紫装备徽章";
        badgeIcon.frame = 3;
        badgeIcon.hoverFrame = 3;
        badgeIcon.normalFrame = 3;
        break;
      case 6: 
        badgeIcon.label = "神圣紫装备徽章";
        badgeIcon.frame = 4;
        badgeIcon.hoverFrame = 4;
        badgeIcon.normalFrame = 4;
        break;
      default: 
        badgeIcon.frame = 0;
        badgeIcon.visible = false;
      }
    }
    else
    {
      badgeIcon.frame = 0;
      badgeIcon.visible = false;
    }
    
    qualityFrame.sprite = GameView.npcImages;
    // Quality doubles as the frame index of the quality border.
    qualityFrame.frame = quality;
    qualityFrame.hoverFrame = quality;
    
    itemIcon.pendingAction = iconId;
    
    tierIcon.frameIndex = 0;
    tierIcon.frame = tier;
    bindIcon.sprite = GameView.effectImages;
    // Bind flag 1 selects frame 1; any other value selects frame 0.
    if (bindFlag == 1) {
      bindIcon.frame = 1;
    } else {
      bindIcon.frame = 0;
    }
    if (itemType == 3)
    {
      // Equipment carries a maker name, shown with a suffix when non-empty.
      String maker = GameConnection.readUnicodeZString(descData, offset);
      if (maker.length() != 0)
      {
        offset += maker.length() * 2 + 2;
        
        TextBubble bubble = new TextBubble(null, null, (short)17, (byte)0, (byte)0, (byte)1, -4605511, 0, 0, 0, 0, (short)0, 0, new StringBuilder(String.valueOf(maker)).append("打造").toString(), details, (byte)0, null, null);
        details.addChild(bubble);
      }
      else
      {
        // An empty string is only its two-byte terminator, which still has to be skipped.
        offset += 2;
      }
    }
    if (requiredLevel > 0)
    {
      TextBubble bubble = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "等级:", details, (byte)0, null, null);
      details.addChild(bubble);
      // Each requirement value gets one of two values by whether the hero meets it: the level
      // passes when the hero's level is at least the requirement, gender and job when they are
      // equal.
      int levelColor = this.game.level >= requiredLevel ? -16711936 : -65536;
      bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, levelColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(requiredLevel), details, (byte)0, null, null);
      details.addChild(bubble);
      if (gender > 0)
      {
        int genderColor = gender == this.game.gender ? -16711936 : -65536;
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -1118482, 15, 0, 0, 0, (short)0, 0, "性别:", details, (byte)0, null, null);
        details.addChild(bubble);
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, genderColor, 0, 0, 0, 0, (short)0, 0, GameConstants.genders[gender], details, (byte)0, null, null);
        details.addChild(bubble);
      }
    }
    else if (gender > 0)
    {
      int genderColor = gender == this.game.gender ? -16711936 : -65536;
      TextBubble bubble = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "性别:", details, (byte)0, null, null);
      details.addChild(bubble);
      bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, genderColor, 0, 0, 0, 0, (short)0, 0, GameConstants.genders[gender], details, (byte)0, null, null);
      details.addChild(bubble);
    }
    // With a job requirement the price reuses the job's pass or fail value; without one it uses a
    // fixed value.
    if (requiredJob > 0)
    {
      TextBubble bubble = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "职业:", details, (byte)0, null, null);
      details.addChild(bubble);
      int jobColor;
      if (requiredJob == this.game.job) {
        jobColor = -16711936;
      } else {
        jobColor = -65536;
      }
      bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, GameConstants.classNames[requiredJob], details, (byte)0, null, null);
      details.addChild(bubble);
      if (itemPrice > 0)
      {
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -1118482, 15, 0, 0, 0, (short)0, 0, "价格:", details, (byte)0, null, null);
        details.addChild(bubble);
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(itemPrice), details, (byte)0, null, null);
        details.addChild(bubble);
      }
      // A negative price is shown as its absolute value under the same label: -500 displays 500.
      if (itemPrice < 0)
      {
        bubble = new TextBubble(null, null, (short)10, (byte)15, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "价格:", details, (byte)0, null, null);
        details.addChild(bubble);
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, jobColor, 0, 0, 0, 0, (short)0, 0, String.valueOf(-itemPrice), details, (byte)0, null, null);
        details.addChild(bubble);
      }
    }
    else
    {
      if (itemPrice > 0)
      {
        TextBubble bubble = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "价格:", details, (byte)0, null, null);
        details.addChild(bubble);
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -14336, 0, 0, 0, 0, (short)0, 0, String.valueOf(itemPrice), details, (byte)0, null, null);
        details.addChild(bubble);
      }
      if (itemPrice < 0)
      {
        TextBubble bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "价格:", details, (byte)0, null, null);
        details.addChild(bubble);
        bubble = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -14336, 0, 0, 0, 0, (short)0, 0, String.valueOf(-itemPrice), details, (byte)0, null, null);
        details.addChild(bubble);
      }
    }
    // Only equipment has a stat block; other types go straight to the description.
    switch (itemType)
    {
    case 3: 
    {
      // Stat block header: equipment type and damage type bytes, then current and maximum
      // durability as unsigned bytes.
      byte equipType = descData[(offset++)];
      byte damageType = descData[(offset++)];
      
      short durability = GameConnection.readUnsignedByte(descData, offset);offset++;
      short maxDurability = GameConnection.readUnsignedByte(descData, offset);offset++;
      // equipType and damageType index equipSlots and damageTypes directly; damageType is shown
      // only with a positive equipType.
      if (equipType > 0)
      {
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "装备类型:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5408531, 0, 0, 0, 0, (short)0, 0, GameConstants.equipSlots[equipType], details, (byte)0, null, null);
        
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -2433453, 0, 0, 0, 0, (short)0, 0, GameConstants.damageTypes[damageType], details, (byte)0, null, null);
        
        details.addChild(fx3);
      }
      // Durability appears only when a maximum exists; the value text uses one of two values
      // depending on whether the current value is above zero.
      if (maxDurability > 0)
      {
        int n = durability > 0 ? -16711936 : -65536;
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "耐久度:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, n, 0, 0, 0, 0, (short)0, 0, durability + "/" + maxDurability, details, (byte)0, null, null);
        
        details.addChild(fx3);
      }
      // Each stat group starts with a short, and only a positive one is followed by its extra
      // shorts. A zero physMin therefore consumes 2 bytes, and a positive one consumes 8 (min,
      // max, bonus, delta).
      short physMin = GameConnection.readShort(descData, offset);offset += 2;
      if (physMin > 0)
      {
        short physMax = GameConnection.readShort(descData, offset);offset += 2;
        short physBonus = GameConnection.readShort(descData, offset);offset += 2;
        short physDelta = GameConnection.readShort(descData, offset);offset += 2;
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "物理攻击:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, physMin + " - " + physMax, details, (byte)0, null, null);
        
        details.addChild(fx3);
        if (physBonus > 0)
        {
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, new StringBuilder("+").append(physBonus).toString(), details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
        if (physDelta != 0)
        {
          int i1 = physDelta > 0 ? -16711936 : -65536;
          // The arrow is placed before the signed value, so a delta of -5 reads " ↓-5".
          String str3 = physDelta > 0 ? " ↑" + physDelta : " ↓" + physDelta;
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, str3, details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
      }
      short magMin = GameConnection.readShort(descData, offset);offset += 2;
      if (magMin > 0)
      {
        short magMax = GameConnection.readShort(descData, offset);offset += 2;
        short magBonus = GameConnection.readShort(descData, offset);offset += 2;
        short magDelta = GameConnection.readShort(descData, offset);offset += 2;
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "魔法攻击:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, magMin + " - " + magMax, details, (byte)0, null, null);
        
        details.addChild(fx3);
        if (magBonus > 0)
        {
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, new StringBuilder("+").append(magBonus).toString(), details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
        if (magDelta != 0)
        {
          int i1 = magDelta > 0 ? -16711936 : -65536;
          String str3 = magDelta > 0 ? " ↑" + magDelta : " ↓" + magDelta;
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, str3, details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
      }
      // Defence and life groups carry value, bonus and delta: 6 bytes when the value is positive,
      // 2 when it is not.
      short physDef = GameConnection.readShort(descData, offset);offset += 2;
      if (physDef > 0)
      {
        short physDefBonus = GameConnection.readShort(descData, offset);offset += 2;
        short physDefDelta = GameConnection.readShort(descData, offset);offset += 2;
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "物理防御:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(physDef), details, (byte)0, null, null);
        
        details.addChild(fx3);
        if (physDefBonus > 0)
        {
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, new StringBuilder("+").append(physDefBonus).toString(), details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
        if (physDefDelta != 0)
        {
          int i1 = physDefDelta > 0 ? -16711936 : -65536;
          String str3 = physDefDelta > 0 ? " ↑" + physDefDelta : " ↓" + physDefDelta;
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, str3, details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
      }
      short magDef = GameConnection.readShort(descData, offset);offset += 2;
      if (magDef > 0)
      {
        short magDefBonus = GameConnection.readShort(descData, offset);offset += 2;
        short magDefDelta = GameConnection.readShort(descData, offset);offset += 2;
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "魔法防御:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(magDef), details, (byte)0, null, null);
        
        details.addChild(fx3);
        if (magDefBonus > 0)
        {
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, new StringBuilder("+").append(magDefBonus).toString(), details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
        if (magDefDelta != 0)
        {
          int i1 = magDefDelta > 0 ? -16711936 : -65536;
          String str3 = magDefDelta > 0 ? " ↑" + magDefDelta : " ↓" + magDefDelta;
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, str3, details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
      }
      short life = GameConnection.readShort(descData, offset);offset += 2;
      if (life > 0)
      {
        short lifeBonus = GameConnection.readShort(descData, offset);offset += 2;
        short lifeDelta = GameConnection.readShort(descData, offset);offset += 2;
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "生命值:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(life), details, (byte)0, null, null);
        
        details.addChild(fx3);
        if (lifeBonus > 0)
        {
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5915866, 0, 0, 0, 0, (short)0, 0, new StringBuilder("+").append(lifeBonus).toString(), details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
        if (lifeDelta != 0)
        {
          int i1 = lifeDelta > 0 ? -16711936 : -65536;
          String str3 = lifeDelta > 0 ? " ↑" + lifeDelta : " ↓" + lifeDelta;
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, str3, details, (byte)0, null, null);
          
          details.addChild(fx3);
        }
      }
      // Mana has no bonus or delta, so it always takes exactly 2 bytes.
      short mana = GameConnection.readShort(descData, offset);offset += 2;
      if (mana > 0)
      {
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, "法术值:", details, (byte)0, null, null);
        details.addChild(fx3);
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, GameConstants.channelColors[quality], 0, 0, 0, 0, (short)0, 0, String.valueOf(mana), details, (byte)0, null, null);
        
        details.addChild(fx3);
      }
      // Extra attributes, terminated by -1; the value width depends on the attribute
      byte attrId = descData[(offset++)];
      // The loop ends on the first id that is negative or outside any of the three tables, so the
      // terminating byte is consumed as well.
      while ((attrId >= 0) && (attrId < GameConstants.attributeNames.length) && (attrId < GameConstants.attributeKinds.length) && (attrId < GameConstants.attributeUnits.length))
      {
        String str3 = GameConstants.attributeNames[attrId];
        
        TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, str3 + ":", details, (byte)0, null, null);
        
        details.addChild(fx3);
        int v;
        // Kind 1 reads a signed byte, 2 a short and 4 an int; kind 0 and unknown kinds read
        // nothing and show 0.
        switch (GameConstants.attributeKinds[attrId])
        {
        case 0: 
          v = 0;
          break;
        case 1: 
          v = descData[offset];
          offset++;
          break;
        case 2: 
          v = GameConnection.readShort(descData, offset);offset += 2;
          break;
        case 4: 
          v = GameConnection.readIntLittleEndian(descData, offset);offset += 4;
          break;
        default: 
          v = 0;
        }
        // The value is followed directly by the attribute's unit string.
        fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5636011, 0, 0, 0, 0, (short)0, 0, v + GameConstants.attributeUnits[attrId], details, (byte)0, null, null);
        

        details.addChild(fx3);
        attrId = descData[(offset++)];
      }
      // A negative socket count is treated as zero.
      byte socketCount = descData[(offset++)];
      if (socketCount < 0) {
        socketCount = 0;
      }
      
      // Gem ids and frames are also stored on itemData, which is the bag or chat item when one was
      // matched above.
      itemData.animation = new ArrayPair();
      itemData.flagM = socketCount;
      itemData.animation.shorts = new short[socketCount];
      itemData.animation.bytes = new byte[socketCount];
      String[] gemNames = new String[socketCount];
      short[] gemValues = new short[socketCount];
      eventHandlers = new TextButton[socketCount];
      
      // Socket frames are spaced 45 apart on the x axis, so socket 2 sits at 90; the first socket
      // uses a different leading argument than the rest.
      for (int i = 0; i < socketCount; i++)
      {
        if (i == 0) {
          eventHandlers[i] = new TextButton(null, 0, null, (short)16, (byte)0, (byte)0, (byte)1, '\000', (byte)8, (byte)8, (byte)0, (byte)0, 0, 0, 42, 42, (short)0, 0, null, details, null, null);
        } else {
          eventHandlers[i] = new TextButton(null, 0, null, (short)8, (byte)0, (byte)0, (byte)1, '\000', (byte)8, (byte)8, (byte)0, (byte)0, i * 45, 0, 42, 42, (short)0, 0, null, details, null, null);
        }
        details.addChild(eventHandlers[i]);
        eventHandlers[i].sprite = GameView.buffImages;
        
        short gemId = GameConnection.readShort(descData, offset);offset += 2;
        
        itemData.animation.shorts[i] = gemId;
        // A filled socket adds its gem icon and carries a frame byte, a name and a value short. An
        // empty socket reads nothing more and records frame 8.
        if (gemId > 0)
        {
          TextButton gemIcon = new TextButton(null, 0, null, (short)8, (byte)0, (byte)0, (byte)81, (char)gemId, (byte)0, (byte)0, (byte)0, (byte)0, i * 45, 0, 42, 42, (short)0, 0, null, details, null, null);
          

          details.addChild(gemIcon);
          
          eventHandlers[i].frame = descData[(offset++)];
          
          itemData.animation.bytes[i] = eventHandlers[i].frame;
          eventHandlers[i].hoverFrame = eventHandlers[i].frame;
          
          gemNames[i] = GameConnection.readUnicodeZString(descData, offset);
          offset += gemNames[i].length() * 2 + 2;
          
          gemValues[i] = GameConnection.readShort(descData, offset);offset += 2;
        }
        else
        {
          itemData.animation.bytes[i] = 8;
        }
      }
      // Gem name and value lines come after all socket frames; empty sockets have no name and are
      // skipped.
      for (int i = 0; i < socketCount; i++) {
        if (gemNames[i] != null)
        {
          TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -4144960, 0, 0, 0, 0, (short)0, 0, gemNames[i], details, (byte)0, null, null);
          

          details.addChild(fx3);
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, -5605547, 0, 0, 0, 0, (short)0, 0, String.valueOf(gemValues[i]), details, (byte)0, null, null);
          

          details.addChild(fx3);
        }
      }
      // The soul flag byte is always present for equipment; the soul name is present only when
      // element is positive.
      byte soulFlag = descData[(offset++)];
      if (element > 0)
      {
        String soulName = GameConnection.readUnicodeZString(descData, offset);
        if (soulName.length() > 0)
        {
          // A positive soul flag picks the first of two values for the soul value text.
          int i1 = soulFlag > 0 ? -4194112 : -4144960;
          
          offset += soulName.length() * 2 + 2;
          
          short soulValue = GameConnection.readShort(descData, offset);
          
          TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -4194112, 0, 0, 0, 0, (short)0, 0, "灵魂属性", details, (byte)0, null, null);
          

          details.addChild(fx3);
          fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -8355585, 0, 0, 0, 0, (short)0, 0, soulName + ":", details, (byte)0, null, null);
          

          details.addChild(fx3);
          fx3 = new TextBubble(null, null, (short)10, (byte)0, (byte)0, (byte)1, i1, 0, 0, 0, 0, (short)0, 0, String.valueOf(soulValue), details, (byte)0, null, null);
          


          details.addChild(fx3);
          // Skips the value short; break leaves the switch with offset just past it.
          offset += 2;
          break;
        }
        // Empty soul name: only its terminator is skipped.
        offset += 2;
      }
      break;
    }
    default: 
      break;
    }
    // Every item type ends with a free-text description, shown indented by two spaces when
    // non-empty.
    String description = GameConnection.readUnicodeZString(descData, offset);
    
    description.length();
    if (description.length() > 0)
    {
      TextBubble fx3 = new TextBubble(null, null, (short)16, (byte)0, (byte)0, (byte)1, -1118482, 0, 0, 0, 0, (short)0, 0, new StringBuilder("  ").append(description).toString(), details, (byte)0, null, null);
      

      details.addChild(fx3);
    }
    // Sends message -5 to the panel once all detail children exist, then lays out the icon widgets
    // and each socket frame before activating the window.
    panel.handleMessage(0, 0, -5, 0, null);
    qualityFrame.layout(false);
    bindIcon.layout(false);
    badgeIcon.layout(false);
    for (int i = 0; i < eventHandlers.length; i++) {
      eventHandlers[i].layout(false);
    }
    GameView.engine.activateWindow(panel, true);
  }
  
  /**
   * Builds a local message packet and routes it through dispatchPacket at offset 4. Byte 4 (0)
   * selects the typed path, and byte 6 (flag) picks the route: 0 to packetWriter, 1 to TextPage, 2
   * to system chat, 3 to world chat. Bytes 0 to 3 stay zero. The text "hi" makes a 15-byte array:
   * 9 header bytes, 4 text bytes and room for a 2-byte terminator.
   */
  public final void sendChatMessage(String content, int flag)
  {
    byte[] message = new byte[content.length() * 2 + 11];
    message[4] = 0;
    message[5] = 0;
    message[6] = ((byte)flag);
    message[7] = 1;
    message[8] = 0;
    GameConnection.writeUnicodeString(content, message, 9);
    dispatchPacket(message, (short)4);
  }
  
  /**
   * Experience packet: amount int at 4, two ints at 8 and 12 passed to resize as width and height,
   * and a type byte at 16. Only type 1 is handled. It posts the amount as a message with flag 0,
   * so the message reaches packetWriter. It also applies the size and floats the amount over the
   * hero. Other types are ignored.
   */
  public final void handleExpMessage(byte[] data)
  {
    int exp = GameConnection.readIntLittleEndian(data, 4);
    int i = GameConnection.readIntLittleEndian(data, 8);
    int j = GameConnection.readIntLittleEndian(data, 12);
    switch (data[16])
    {
    case 1: 
      sendChatMessage("经验 " + exp, 0);
      resize(i, j);
      new NumberSprite(this.game.hero, this.game, this.game.hero.imageSet12, exp, (short)0);
      break;
    }
  }
  
  /**
   * A non-zero byte at offset always goes to packetWriter; a zero byte switches on the byte at
   * offset + 2. Sub-types 2 and 3 read their text at absolute index 9 whatever the offset, which
   * matches the sendChatMessage layout; other sub-types are dropped.
   */
  public final void dispatchPacket(byte[] packet, short offset)
  {
    if (packet[offset] == 0) {
      switch (packet[(offset + 2)])
      {
      case 0: 
        // The writer is updated before it handles each message.
        this.packetWriter.update();
        this.packetWriter.handleMessage(packet, offset);
        break;
      case 1: 
        TextPage.loadPage(packet, offset);
        break;
      case 2: 
        this.game.systemChat.show(GameConnection.readUnicodeZString(packet, 9), GameConstants.chatColors[0]);
        break;
      case 3: 
        this.game.worldChat.show(GameConnection.readUnicodeZString(packet, 9), GameConstants.chatColors[0]);
      }
    } else {
      this.packetWriter.update();
      this.packetWriter.handleMessage(packet, offset);
    }
  }
  
  /**
   * Applies an inventory packet: item count byte at 4, then one variable-length record per item
   * from byte 5. clearExisting first empties every slot and the bag view. showNewItems compares
   * each incoming quantity with the slot's old one and announces gains. notifyMapChanged runs
   * once, after all records.
   */
  public final void readInventory(byte[] data, boolean clearExisting, boolean showNewItems)
  {
    if (clearExisting)
    {
      for (int i = 0; i < this.itemSlots.length; i++) {
        this.itemSlots[i] = null;
      }
      if (this.minimap != null) {
        this.minimap.clearSlots();
      }
    }
    int itemCount = 5;
    byte itemsToRead = data[4];
    for (int index = 0; index < itemsToRead; index++)
    {
      // Record: type id, quantity, icon and speed as shorts, price int, durability short, twelve
      // single bytes from slot to flagV, then the UTF-16 name. That is 26 fixed bytes, so a
      // 2-character name makes a 32-byte record.
      GroundItem item = new GroundItem();
      item.ownerType = 1;
      
      short itemId = item.frameWidth = GameConnection.readShort(data, itemCount);itemCount += 2;
      short currentPos = (short)itemCount;
      item.maxMp = GameConnection.readShort(data, currentPos);
      currentPos = (short)(currentPos + 2);
      item.originY = GameConnection.readShort(data, currentPos);
      currentPos = (short)(currentPos + 2);
      item.speed = GameConnection.readShort(data, currentPos);
      currentPos = (short)(currentPos + 2);
      item.price = GameConnection.readIntLittleEndian(data, currentPos);
      currentPos = (short)(currentPos + 4);
      item.durability = GameConnection.readShort(data, currentPos);
      currentPos = (short)(currentPos + 2);
      item.slot = data[(currentPos++)];
      item.quality = data[(currentPos++)];
      item.maxHp = GameConnection.readUnsignedByte(data, currentPos);
      currentPos = (short)(currentPos + 1);
      item.subKind = data[(currentPos++)];
      item.extra = data[(currentPos++)];
      item.frameIndex = data[(currentPos++)];
      item.kind = data[(currentPos++)];
      item.flagJ = data[(currentPos++)];
      item.flagK = data[(currentPos++)];
      item.flagL = data[(currentPos++)];
      item.flagM = data[(currentPos++)];
      byte itemFlag = item.flagV = data[(currentPos++)];
      item.name = GameConnection.readUnicodeZString(data, currentPos);
      currentPos = (short)(currentPos + (short)(item.name.length() * 2 + 2));
      
      byte slotIndex = item.slot;
      // A record for an out-of-range slot is skipped, but the read position still moves past it.
      if (!isSlotIndex(slotIndex))
      {
        itemCount = currentPos;
        continue;
      }
      // A zero or negative quantity, or a zero type id, empties the slot.
      if ((item.maxMp <= 0) || (item.frameWidth == 0)) {
        item = null;
      }
      if (showNewItems && item != null)
      {
        // The gain is the quantity difference against the previous slot content: 5 held and 8
        // received gives 3; an empty slot counts the full quantity.
        short difference = item.maxMp;
        if (this.itemSlots[slotIndex] != null) {
          difference = (short)(item.maxMp - this.itemSlots[slotIndex].maxMp);
        }
        // The pickup panel is created on the first item shown this way, whether or not it brings a
        // gain.
        if (this.petPanel == null) {
          this.petPanel = new TradeItemPanel(this.game);
        }
        // Show the gained amount in the pickup list and post it as a message
        if (difference > 0)
        {
          TradeItemPanel displayPanel = this.petPanel;
          if (!displayPanel.panelRef.visible)
          {
            Entity.setVisibleRecursive(displayPanel.panelRef, true);
            GameView.engine.addToLayer(displayPanel.panelRef);
          }
          // The first gain schedules the panel on a 3000 ms timer; later gains reset that timer's
          // time to now.
          if (displayPanel.refreshTimer == null) {
            displayPanel.refreshTimer = GameScene2.imageCacheA.schedule(displayPanel, 3000);
          } else {
            displayPanel.refreshTimer.time = System.currentTimeMillis();
          }
          displayPanel.itemList.addRows(1);
          NumberDisplay display = displayPanel.itemList.cells[(displayPanel.itemList.rowCount - 1)][0];
          
          // Three frame layers: layer 0 draws from npcImages at the item's quality frame, and
          // layer 2 draws from effectImages, switched to frame 1 when extra is positive.
          display.frameTimers = new short[3];
          display.frames = new SpriteLayer[3];
          display.lastTime = new long[3];
          display.loadedFrames = new CacheEntry[3];
          
          display.frames[0] = GameView.npcImages;
          display.frames[2] = GameView.effectImages;
          
          display.frameIndices = new byte[3];
          display.frameIndices[0] = 7;
          
          display.captionX = ((byte)displayPanel.itemList.cellHeight);
          display.colorOn = (display.colorOff = GameConstants.channelColors[item.frameIndex]);
          display.frameIndices[1] = 0;
          
          display.frameCounters = new byte[3];
          display.frameCounters[0] = 0;
          display.frameCounters[2] = 0;
          display.frameCounters[1] = 0;
          
          display.digitSheet = GameView.uiImages;
          display.value = -1;
          display.tag = item;
          display.frameIndices[0] = item.frameIndex;
          GameView.spawnEffect(item.originY, (byte)1, (byte)-21, display, (short)1);
          if (item.extra > 0) {
            display.frameIndices[2] = 1;
          }
          if (difference > 1) {
            display.setValue(difference);
          }
          GridView list = displayPanel.itemList;
          short originalSeed = displayPanel.itemList.rowCount;
          
          int height = displayPanel.itemList.contentHeight;
          int viewHeight = displayPanel.itemList.viewportHeight;
          // Scroll to the bottom so the new row is visible
          if (height > viewHeight)
          {
            // Example: content 300, viewport 200 and cell height 25 give scrollY 100 and rows 4 to
            // 12, with lastRow clamped to the final row.
            list.scrollY = ((short)(list.contentHeight - list.viewportHeight));
            list.firstRow = ((short)(list.scrollY / list.cellHeight));
            list.lastRow = ((short)((list.scrollY + list.viewportHeight) / list.cellHeight));
            if (list.lastRow >= list.rowCount) {
              list.lastRow = ((short)(list.rowCount - 1));
            }
            list.syncScroll();
            WidgetGroup parentView = list.widget;
            short x = list.posX;
            short y = list.posY;
            short w = list.width;
            short h = list.height;
            parentView.requestRedraw();
          }
          displayPanel.panelRef.requestRedraw();
          // The notice is assembled in a 256-byte scratch buffer and copied to its exact length.
          // Dispatched at offset 0, its zero bytes at 0 and 2 send it to packetWriter.
          byte[] descData = new byte[256];
          descData[0] = 0;descData[1] = 0;descData[2] = 0;descData[3] = 1;
          
          descData[4] = 0;
          GameConnection.writeUnicodeString("获得", descData, 5);
          
          descData[11] = 2;
          // Fixed positions: icon short at 13, type id at 23, slot at 25, quality frame at 26 and
          // name from 27. A marker byte, one skipped byte and the quantity string follow.
          GameConnection.writeShort(item.originY, descData, 13);
          GameConnection.writeShort(item.frameWidth, descData, 23);
          descData[25] = item.slot;
          descData[26] = item.frameIndex;
          GameConnection.writeUnicodeString(item.name, descData, 27);
          int descPos = 27 + item.name.length() * 2 + 2;
          descData[descPos] = 1;
          descPos += 2;
          String qtyStr = "×" + difference;
          GameConnection.writeUnicodeString(qtyStr, descData, descPos);
          descPos += qtyStr.length() * 2 + 2;
          byte[] msgData = new byte[descPos];
          System.arraycopy(descData, 0, msgData, 0, descPos);
          dispatchPacket(msgData, (short)0);
        }
      }
      // The slot is overwritten even when item was nulled above, which empties it.
      this.itemSlots[slotIndex] = item;
      if (this.minimap != null) {
        this.minimap.setSlotItem(item, slotIndex);
      }
      // Items with flagV 1 refresh the matching skill entry by type id.
      if (itemFlag == 1) {
        this.game.buffs.refreshSkill(itemId);
      }
      itemCount = currentPos;
    }
    notifyMapChanged();
  }
  
  /**
   * Returns the lowest-numbered slot holding the type id, or null when none does.
   */
  public final GroundItem findItemByType(short id)
  {
    for (int i = 0; i < this.itemSlots.length; i++) {
      if ((this.itemSlots[i] != null) && (this.itemSlots[i].frameWidth == id)) {
        return this.itemSlots[i];
      }
    }
    return null;
  }
  
  /**
   * Creates the CraftPanel on first use and updates it on every call.
   */
  public final void openChatMenu()
  {
    if (this.npcPanel == null) {
      this.npcPanel = new CraftPanel(GameView.engine, this.game);
    }
    this.npcPanel.update();
  }
  
  /**
   * Replaces both map-object lists from a full list packet: count short at 4, records from byte 6.
   * A record is a label, then left, top and width shorts, alignX, alignY and padX bytes, height as
   * an unsigned byte, a mode byte and mode (x, y) short pairs. Unlike addMapObject there is no
   * spacing byte. A 4-character label with mode 2 takes 10 + 11 + 8 = 29 bytes.
   */
  public final void loadMapObjects(byte[] data)
  {
    this.firstMapObject = null;
    this.secondMapObject = null;
    short count = GameConnection.readShort(data, 4);
    int i = 6;
    for (int j = 0; j < count; j++)
    {
      FrameInfo obj = new FrameInfo();
      obj.label = GameConnection.readUnicodeZString(data, i);
      short s = (short)(i + (obj.label.length() * 2 + 2));
      
      obj.left = GameConnection.readShort(data, s);
      s = (short)(s + 2);
      obj.top = GameConnection.readShort(data, s);
      s = (short)(s + 2);
      obj.width = GameConnection.readShort(data, s);
      s = (short)(s + 2);
      obj.alignX = data[(s++)];
      obj.alignY = data[(s++)];
      obj.padX = data[(s++)];
      
      obj.height = GameConnection.readUnsignedByte(data, s);
      s = (short)(s + 1);
      obj.mode = data[(s++)];
      // A zero or negative mode leaves the requirement arrays null, and reading continues after
      // the mode byte.
      if (obj.mode > 0)
      {
        obj.xPositions = new short[obj.mode];
        obj.yPositions = new short[obj.mode];
        i = s;
        for (int k = 0; k < obj.mode; k++)
        {
          obj.xPositions[k] = GameConnection.readShort(data, i);i += 2;
          s = (short)i;
          obj.yPositions[k] = GameConnection.readShort(data, s);
          i = (short)(s + 2);
        }
      }
      else
      {
        i = s;
      }
      // Each entry is sorted into its list and shown if it is on the current mode.
      registerMapObject(obj);
    }
    this.game.questLog.refresh();
    // floorList is taken from the engine's message handler on the first load and kept afterwards.
    if (this.floorList == null) {
      this.floorList = GameView.engine.messageHandler.music;
    }
    this.floorList.refresh();
  }
  
  /**
   * Shows on the map every entry of both lists whose top equals the current mode, with the same
   * call registerMapObject makes.
   */
  public final void redrawMapObjects()
  {
    for (FrameInfo obj = this.firstMapObject; obj != null; obj = obj.next) {
      if (obj.top == this.game.currentMode) {
        GameScene2.mapState.activateEnemy(obj.width, obj.alignX, obj.alignY);
      }
    }
    for (FrameInfo obj = this.secondMapObject; obj != null; obj = obj.next) {
      if (obj.top == this.game.currentMode) {
        GameScene2.mapState.activateEnemy(obj.width, obj.alignX, obj.alignY);
      }
    }
  }
  
  /**
   * Adds one map object from a fixed-layout packet. The label is read from byte 4, but the numeric
   * fields start at 22 whatever its length, so the label has an 18-byte field. Spacing at 32 and
   * mode at 33 come before the requirement pairs from 34.
   */
  public final void addMapObject(byte[] data)
  {
    FrameInfo obj = new FrameInfo();
    obj.label = GameConnection.readUnicodeZString(data, 4);
    
    obj.left = GameConnection.readShort(data, 22);
    obj.top = GameConnection.readShort(data, 24);
    obj.width = GameConnection.readShort(data, 26);
    
    obj.alignX = data[28];
    obj.alignY = data[29];
    obj.padX = data[30];
    
    obj.height = GameConnection.readUnsignedByte(data, 31);
    obj.spacing = data[32];
    obj.mode = data[33];
    if (obj.mode > 0)
    {
      obj.xPositions = new short[obj.mode];
      obj.yPositions = new short[obj.mode];
      
      int i = 34;
      for (int j = 0; j < obj.mode; j++)
      {
        obj.xPositions[j] = GameConnection.readShort(data, i);i += 2;
        short s = (short)i;
        obj.yPositions[j] = GameConnection.readShort(data, s);
        i = (short)(s + 2);
      }
    }
    registerMapObject(obj);
    // Only a positive-alignX entry with requirements can change what notifyMapChanged sends, so
    // only then is it re-run.
    if ((obj.alignX > 0) && (obj.mode > 0)) {
      notifyMapChanged();
    }
    this.game.questLog.refresh();
    // floorList must already have been set by loadMapObjects.
    this.floorList.refresh();
  }
  
  /**
   * Applies a state change to one map object: id short at 4, new top and width shorts at 6 and 8,
   * new state byte at 10, list selector byte at 11 and action byte at 12.
   */
  public final void updateMapObject(byte[] data)
  {
    short entityId = GameConnection.readShort(data, 4);
    
    short newMode = GameConnection.readShort(data, 6);
    
    short newPlane = GameConnection.readShort(data, 8);
    
    byte entityType = data[10];
    
    byte entityKind = data[11];
    
    byte action = data[12];
    // Action 1 with state 1 or 3 also plays a timed effect on the hero; the two cases differ only
    // in the effect id.
    if (action == 1) {
      if (entityType == 1) {
        GameView.insertActor(this.game.hero.rootActor, new TimedEffect(null, 0, 0, (short)4412, (short)0, (short)0, (short)0, (short)30, (byte)3, (byte)1, (byte)0, (byte)0), 0);
      } else if (entityType == 3) {
        GameView.insertActor(this.game.hero.rootActor, new TimedEffect(null, 0, 0, (short)4413, (short)0, (short)0, (short)0, (short)30, (byte)3, (byte)1, (byte)0, (byte)0), 0);
      }
    }
    FrameInfo target;
    
    // Selector 0 searches the second list; any other value searches the first.
    if (entityKind == 0) {
      target = this.secondMapObject;
    } else {
      target = this.firstMapObject;
    }
    if (entityType < 0)
    {
      // Negative type: the entry moved to another map cell
      for (FrameInfo obj = target; obj != null; obj = obj.next) {
        if (obj.left == entityId)
        {
          if (obj.top == this.game.currentMode) {
            // The old position is hidden with (9, 0) before the move, and the entry is shown again
            // at its new position if it is still on the current mode.
            GameScene2.mapState.activateEnemy(obj.width, (byte)9, (byte)0);
          }
          obj.top = newMode;
          obj.width = newPlane;
          if (obj.top == this.game.currentMode) {
            GameScene2.mapState.activateEnemy(obj.width, obj.alignX, obj.alignY);
          }
          break;
        }
      }
    }
    else
    {
      FrameInfo prev = target;
      // prev trails obj so that an entry in the middle of the list can be unlinked.
      FrameInfo obj = target;for (FrameInfo nobj; obj != null; obj = nobj)
      {
        if (obj.left == entityId)
        {
          // Type 3 removes the entry; a change between zero and non-zero state moves it to the other list
          if ((entityType == 3) || ((obj.alignX == 0) && (entityType > 0)) || ((entityType == 0) && (obj.alignX > 0)))
          {
            FrameInfo nextEntry = obj.next;
            // A head entry is unlinked by moving its list's head pointer instead.
            if ((obj != this.secondMapObject) && (obj != this.firstMapObject)) {
              prev.next = nextEntry;
            } else if (obj == this.secondMapObject) {
              this.secondMapObject = nextEntry;
            } else {
              this.firstMapObject = nextEntry;
            }
            // For a state change, the entry is re-inserted into the list its new alignX selects:
            // an entry with alignX 0 that receives state 2 leaves the second list and joins the
            // first.
            if (entityType != 3)
            {
              obj.next = null;
              obj.alignX = entityType;
              registerMapObject(obj);
            }
            else if (obj.top == this.game.currentMode)
            {
              // State 3 also hides the removed entry when it was on the current mode.
              GameScene2.mapState.activateEnemy(obj.width, (byte)9, (byte)0);
            }
          }
          else
          {
            // Within the same list only alignX changes; the map is updated when the entry has a
            // positive width and is on the current mode.
            obj.alignX = entityType;
            if ((obj.width > 0) && (obj.top == this.game.currentMode)) {
              GameScene2.mapState.activateEnemy(obj.width, entityType, obj.alignY);
            }
          }
        }
        nobj = obj.next;
        prev = obj;
      }
    }
    this.game.questLog.refresh();
    this.floorList.refresh();
  }
  
  /**
   * True as soon as one slot is null; a full bag of 42 items returns false.
   */
  public final boolean hasEmptySlot()
  {
    for (int i = 0; i < this.itemSlots.length; i++) {
      if (this.itemSlots[i] == null) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Every slot index taken from packet data passes through this check before use; only 0 to 41
   * pass.
   */
  private boolean isSlotIndex(int slot)
  {
    return (slot >= 0) && (slot < this.itemSlots.length);
  }
  
  /**
   * Selects a skill entry: index short at 4 into game.skillSlots, ignored when out of range or
   * empty. In window 99 each skill's button is found with pivotX as the tab child and pivotY as
   * the child id. The old selection's button is reset to frame 0 and the new one set to frame 2.
   */
  public final void equipItem(byte[] data)
  {
    short equipmentId = GameConnection.readShort(data, 4);
    if ((equipmentId < 0) || (equipmentId >= this.game.skillSlots.length)) {
      return;
    }
    DetailedInfo cellData = this.game.skillSlots[equipmentId];
    if (cellData == null) {
      return;
    }
    TabPanel inventoryWindow = (TabPanel)GameView.engine.findWindow((short)99);
    if (inventoryWindow != null)
    {
      // This has to run before selectedSkill is replaced, because it reads the old selection's
      // position from it.
      Creature windowPanel = (Creature)inventoryWindow.children[this.game.selectedSkill.pivotX].findChildById(this.game.selectedSkill.pivotY);
      TextButton region = (TextButton)windowPanel.findChildById(1);
      region.normalFrame = 0;
      region.hoverFrame = 0;
      region.frame = 0;
      short x = region.posX;
      short y = region.posY;
      short w = region.width;
      short h = region.height;
      
      windowPanel.requestRedrawAll();
    }
    this.game.selectedSkillIndex = ((byte)equipmentId);
    this.game.selectedSkill = cellData;
    if (inventoryWindow != null)
    {
      Creature newPanel = (Creature)inventoryWindow.children[cellData.pivotX].findChildById(cellData.pivotY);
      TextButton buttonPanel = (TextButton)newPanel.findChildById(1);
      buttonPanel.normalFrame = 2;
      buttonPanel.hoverFrame = 2;
      buttonPanel.frame = 2;
      short x = buttonPanel.posX;
      short y = buttonPanel.posY;
      short w = buttonPanel.width;
      short h = buttonPanel.height;
      
      newPanel.requestRedrawAll();
    }
  }
  
  /**
   * Swaps two bag slots given by bytes 4 and 5, ignoring the packet if either index is out of
   * range. Each item's slot field is kept in step with its new position.
   */
  public final void swapItemSlots(byte[] data)
  {
    byte slotA = data[4];
    byte slotB = data[5];
    if ((!isSlotIndex(slotA)) || (!isSlotIndex(slotB))) {
      return;
    }
    GroundItem temp = this.itemSlots[slotA];
    this.itemSlots[slotA] = this.itemSlots[slotB];
    if (this.itemSlots[slotA] != null) {
      this.itemSlots[slotA].slot = slotA;
    }
    this.itemSlots[slotB] = temp;
    if (temp != null) {
      temp.slot = slotB;
    }
    if (this.minimap != null)
    {
      BagScene itemWin = this.minimap;
      if (itemWin.bagView != null)
      {
        // Grid cells are row-major: with 6 columns, slot 14 is row 2, column 2.
        int rowA = slotA / itemWin.itemGrid.colCount;
        int colA = slotA % itemWin.itemGrid.colCount;
        NumberDisplay slotCellA = itemWin.itemGrid.cells[rowA][colA];
        
        // The cells are refilled from the slots of GameScene2.mapView.packetHandler.
        itemWin.fillSlot(slotCellA, GameScene2.mapView.packetHandler.itemSlots[slotA]);
        int rowB = slotB / itemWin.itemGrid.colCount;
        int colB = slotB % itemWin.itemGrid.colCount;
        NumberDisplay slotCellB = itemWin.itemGrid.cells[rowB][colB];
        
        itemWin.fillSlot(slotCellB, GameScene2.mapView.packetHandler.itemSlots[slotB]);
      }
    }
  }
  
  /**
   * Removes items listed by slot: count byte at 4, then one slot byte each from byte 5. Invalid or
   * already empty slots are skipped. Each removal refreshes the skill entry when flagV is 1,
   * re-runs notifyMapChanged and passes the now-null slot to the bag view.
   */
  public final void removeItems(byte[] data)
  {
    short itemCount = 5;
    byte itemsToRemove = data[4];
    for (int index = 0; index < itemsToRemove; index++)
    {
      byte slot = data[(itemCount++)];
      if ((!isSlotIndex(slot)) || (this.itemSlots[slot] == null)) {
        continue;
      }
      
      byte flag = this.itemSlots[slot].flagV;
      short itemId = this.itemSlots[slot].frameWidth;
      this.itemSlots[slot] = null;
      if (flag == 1) {
        this.game.buffs.refreshSkill(itemId);
      }
      notifyMapChanged();
      if (this.minimap != null) {
        this.minimap.setSlotItem(this.itemSlots[slot], slot);
      }
    }
  }
  
  /**
   * Sets a slot's quantity from the short at 4 for the slot byte at 6; quantity 0 empties the
   * slot, and invalid or empty slots are ignored.
   */
  public final void clearItemSlot(byte[] data)
  {
    short newQuantity = GameConnection.readShort(data, 4);
    byte slot = data[6];
    if ((!isSlotIndex(slot)) || (this.itemSlots[slot] == null)) {
      return;
    }
    
    // The flag and type id are captured first, because the slot may be nulled before refreshSkill
    // needs them.
    byte flag = this.itemSlots[slot].flagV;
    short itemId = this.itemSlots[slot].frameWidth;
    if (newQuantity == 0) {
      this.itemSlots[slot] = null;
    } else {
      this.itemSlots[slot].maxMp = newQuantity;
    }
    if (flag == 1) {
      this.game.buffs.refreshSkill(itemId);
    }
    notifyMapChanged();
    if (this.minimap != null) {
      this.minimap.setSlotItem(this.itemSlots[slot], slot);
    }
  }
  
  /**
   * Routes a four-value update (ints at 4, 16, 20 and 24) for a unit id (long at 8) by the kind
   * byte at 29; byte 28 set to 1 allows floating gain numbers. Kinds 1 to 5 update the HUD panel
   * whose pending unit matches. Kinds 3, 4 and 5 send a request to the server when none matches,
   * and other kinds are ignored.
   */
  public final void updatePlayerPosition(byte[] data)
  {
    int newMode = GameConnection.readIntLittleEndian(data, 4);
    long playerId = GameConnection.readLong(data, 8);
    
    int hp = GameConnection.readIntLittleEndian(data, 16);
    int mp = GameConnection.readIntLittleEndian(data, 20);
    int sp = GameConnection.readIntLittleEndian(data, 24);
    
    byte isLocalPlayer = data[28];
    
    byte kind = data[29];
    switch (kind)
    {
    case 0: 
      // Kind 0 for the local player: gains float over the hero before the new values replace the
      // stored baselines. Example: mapX 1200 and an incoming 1500 show 300.
      if (playerId == this.game.playerUid)
      {
        if ((newMode > this.mapX) && (isLocalPlayer == 1)) {
          new NumberSprite(this.game.hero, this.game, this.game.hero.imageSet4, newMode - this.mapX, (short)100);
        }
        this.mapX = newMode;
        
        this.mapY = mp;
        if ((hp > this.mapZ) && (isLocalPlayer == 1)) {
          new NumberSprite(this.game.hero, this.game, this.game.hero.imageSet13, hp - this.mapZ, (short)500);
        }
        this.mapZ = hp;
        
        this.cameraX = sp;
        this.game.mapCamera.updateProgress(this.mapX, this.mapY, this.mapZ, this.cameraX, true);
        if ((this.game.chatPanel.screenOpen) && (this.game.chatPanel.inBattle)) {
          this.game.chatPanel.refreshLabels(true);
        }
      }
      else
      {
        // Another player's kind-0 update goes to the rankPanel row whose size equals the id's low
        // 32 bits, followed by an angle update for that row.
        StationScreen members = this.rankPanel;
        int playerIdInt = (int)playerId;
        for (int i = 0; i < members.stageCount; i++) {
          if (members.slots[i].size == playerIdInt)
          {
            members.slots[i].rows = newMode;
            members.slots[i].columns = mp;
            members.slots[i].cellHeight = hp;
            members.slots[i].cellWidth = sp;
            
            members.updateAngles(i);
            
            break;
          }
        }
      }
      break;
    case 1: 
      if ((this.game.hudPanels[2] != null) && (this.game.hudPanels[2].pendingEvent != null) && (this.game.hudPanels[2].pendingEvent.uid == playerId)) {
        this.game.hudPanels[2].updateProgress(newMode, mp, hp, sp, true);
      }
      break;
    case 2: 
      if ((this.game.hudPanels[1] != null) && (this.game.hudPanels[1].pendingEvent != null) && (this.game.hudPanels[1].pendingEvent.uid == playerId)) {
        this.game.hudPanels[1].updateProgress(newMode, mp, hp, sp, true);
      }
      break;
    case 3: 
      if ((this.game.hudPanels[0] == null) || (this.game.hudPanels[0].pendingEvent == null) || (this.game.hudPanels[0].pendingEvent.uid != playerId))
      {
        GameScene2.connection.sendRequestD();
      }
      else
      {
        if ((hp > this.mapZ) && (isLocalPlayer == 1)) {
          new NumberSprite(this.game.hero, this.game, this.game.hero.imageSet13, hp - this.mapZ, (short)500);
        }
        // Only the values at 20 and 24 are kept, in cameraY and cameraZ.
        this.cameraY = mp;
        this.cameraZ = sp;
        this.game.hudPanels[0].updateProgress(newMode, this.cameraY, hp, this.cameraZ, true);
      }
      break;
    // Kinds 4 and 5 try panel 3, then panel 4, and otherwise send the unit id to the server.
    case 4: 
    case 5: 
      if ((this.game.hudPanels[3] != null) && (this.game.hudPanels[3].pendingEvent != null) && (this.game.hudPanels[3].pendingEvent.uid == playerId)) {
        this.game.hudPanels[3].updateProgress(newMode, mp, hp, sp, true);
      } else if ((this.game.hudPanels[4] != null) && (this.game.hudPanels[4].pendingEvent != null) && (this.game.hudPanels[4].pendingEvent.uid == playerId)) {
        this.game.hudPanels[4].updateProgress(newMode, mp, hp, sp, true);
      } else {
        GameScene2.connection.sendLong(playerId);
      }
      break;
    }
  }
  
  /**
   * Updates the target panel, hudPanels[0], when the long at 8 matches its pending unit. The ints
   * at 16 and 24 go to cameraY and cameraZ and are passed on with the ints at 20 and 28. The byte
   * at 33 becomes the unit's index, and the unsigned byte at 34 is shown as a number. The shorts
   * at 4 and 6 are read and discarded, and hudPanels[0] must exist because it is read before the
   * id check.
   */
  public final void updateNpcPosition(byte[] data)
  {
    Unit target = this.game.hudPanels[0].pendingEvent;
    
    GameConnection.readShort(data, 4);
    GameConnection.readShort(data, 6);
    long npcId = GameConnection.readLong(data, 8);
    if ((target != null) && (target.uid == npcId))
    {
      this.cameraY = GameConnection.readIntLittleEndian(data, 16);
      int max = GameConnection.readIntLittleEndian(data, 20);
      this.cameraZ = GameConnection.readIntLittleEndian(data, 24);
      int value = GameConnection.readIntLittleEndian(data, 28);
      
      this.game.hudPanels[0].updateProgress(max, this.cameraY, value, this.cameraZ, false);
      target.index = data[33];
      short hpValue = GameConnection.readUnsignedByte(data, 34);
      
      this.game.hudPanels[0].showNumber(hpValue, true);
      // Index 0 sets the stance bar to mode 1; any other index sets mode 2.
      if (target.index == 0) {
        this.game.stanceBar.setMode((byte) 1);
      } else {
        this.game.stanceBar.setMode((byte) 2);
      }
    }
  }
}
