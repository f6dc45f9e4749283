/*
 * start resets the per-trade flags, stores the partner data and calls update. update parses layout
 * 42, caching its bytes in resourceBytes, and prepares two empty six-slot grids for the player's
 * and partner's offers. It fills the offer grid with the inventory items whose extra is 0 before
 * activating the window. sendTradeCommand packs screenData.size and a flag into a six-byte packet
 * on route 70. getRange clears every widget reference, so a later start can build the window
 * again.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Trade window between the player and a partner. The MetricsSource callbacks act as window hooks:
 * getPower handles button ids and getRange runs when the window closes.
 */
public final class TradeScreen extends Action implements MetricsSource
{
   TextBubble inputField;
   TextBubble labelB;
   TextBubble nameLabel;
   TextBubble partnerLabel;
   TextBubble labelE;
   TextBubble labelF;
   AnimatedSprite itemList;
   AnimatedSprite offerList;
   GridView offerGrid;
   GridView myGrid;
   GridView partnerGrid;
   Panel tradePanel; // primary trade window panel
   Label2 screenData;
   /**
    * Compared with 6 before an item is added; at 6 the add is refused with a chat message.
    */
   byte serverUpdate;
   byte offerUpdate;
   /**
    * A value of 1 blocks both confirming again (button 11) and adding more items (button 42).
    */
   byte det;
   /**
    * A value of 1 blocks opening the bid dialog again for this trade.
    */
   byte offerReset;
   /**
    * 0 while the trade window is open. Once it is 1, getRange no longer sends the flag-2 command.
    */
   byte tradeState;
   /**
    * Both engine references are read once, when this object is constructed.
    */
   GameScene2 tradeStyle = GameView.engine;
   MainUser tradeFont = GameScene2.mapView;
   /**
    * Layout bytes are loaded once and reused on every later update.
    */
   byte[] resourceBytes = null;
   NumberInputScreen offerDialog = null;
   /**
    * Detail popup shared by all three grids. Its item field is what button 42 compares with the
    * selected offer cell.
    */
   ItemDetailPanel tradeTimer = new ItemDetailPanel(this, "交易");

   @Override
   protected final
   void handleMessage(int x, int y, int message, int arg, Object data) {
   }

   @Override
   protected final byte update()
   {
      if(resourceBytes == null) {
         byte[] data = GameView.loadFileById(42, (byte) 9);
         if(data == null) {
            // If the resource is not available yet, no window is built. Because tradePanel stays
            // null, a later start or update can try again.
            return 0;
         }

         resourceBytes = data;
      }

      tradePanel = GameView.engine.parseWindow(resourceBytes, this);
      inputField = (TextBubble)this.tradePanel.findChildById(5);
      labelB = (TextBubble)this.tradePanel.findChildById(3);
      nameLabel = (TextBubble)this.tradePanel.findChildById(4);
      partnerLabel = (TextBubble)this.tradePanel.findChildById(2);
      labelE = (TextBubble)this.tradePanel.findChildById(18);
      labelF = (TextBubble)this.tradePanel.findChildById(8);
      itemList = (AnimatedSprite)this.tradePanel.findChildById(10);
      offerList = (AnimatedSprite)this.tradePanel.findChildById(11);
      offerGrid = (GridView)this.tradePanel.findChildById(9);
      myGrid = (GridView)this.tradePanel.findChildById(7);
      partnerGrid = (GridView)this.tradePanel.findChildById(6);
      GroundItem[] groundItems = this.tradeFont.gameUi.itemSlots;
      // Sized to the whole inventory, so the filter below cannot overflow it even when every slot
      // qualifies.
      GroundItem[] filteredItems = new GroundItem[groundItems.length];
      GridView grid1 = this.offerGrid;
      grid1.currentData = GameView.uiImages;
      GridView grid2 = this.partnerGrid;
      grid2.currentData = GameView.uiImages;
      GridView grid3 = this.myGrid;
      grid3.currentData = GameView.uiImages;
      GridView grid4 = this.myGrid;
      // Both offer grids always get exactly six cells, matching the six-item trade limit checked
      // in button 42.
      grid4.growCells(6);
      GridView grid5 = this.partnerGrid;
      grid5.growCells(6);

      for(int slot = 0; slot < 6; ++slot) {
         // Cell index to grid position: with colCount 3, slot 4 maps to row 1, column 1.
         NumberDisplay numberDisplay = this.myGrid.cells[slot / this.myGrid.colCount][slot % this.myGrid.colCount];
         resetSlot(numberDisplay);
         numberDisplay = this.partnerGrid.cells[slot / this.partnerGrid.colCount][slot % this.partnerGrid.colCount];
         resetSlot(numberDisplay);
      }

      int itemCount = 0;

      // Collect only unbound items (extra 0)
      for (int idx = 0; idx < groundItems.length; ++idx) {
         if (groundItems[idx] != null && groundItems[idx].extra == 0) {
            filteredItems[itemCount] = groundItems[idx];
            itemCount++;
         }
      }

      // The offer grid gets one cell per qualifying item, so it may have zero cells.
      this.offerGrid.growCells(itemCount);

      for (int itemIndex = 0; itemIndex < itemCount; ++itemIndex) {
         GroundItem itemSlot = filteredItems[itemIndex];
         NumberDisplay display = this.offerGrid.cells[itemIndex / this.offerGrid.colCount][itemIndex % this.offerGrid.colCount];

         // Each cell gets the same three-frame setup as resetSlot, but frame 0 shows the item's
         // frameIndex and the tag holds the item.
         display.frameTimers = new short[3];
         display.frames = new SpriteLayer[3];
         display.lastTime = new long[3];
         display.value = itemSlot.maxMp;
         display.loadedFrames = new CacheEntry[3];
         display.frames[0] = GameView.npcImages;
         display.frames[2] = GameView.effectImages;
         display.frameIndices = new byte[3];
         display.frameIndices[2] = 0;
         display.frameIndices[1] = 0;
         display.frameCounters = new byte[3];
         display.frameCounters[0] = 0;
         display.frameCounters[2] = 0;
         display.frameCounters[1] = 0;
         display.value = -1;
         display.tag = itemSlot;
         display.frameIndices[0] = itemSlot.frameIndex;
         if (itemSlot.extra > 0) {
            display.frameIndices[2] = 1;
         }

         // A count is shown only for stacks larger than one.
         if (itemSlot.maxMp > 1) {
            display.setValue(itemSlot.maxMp);
         }

         // The item image is requested by the item's originY id with message code -21, and the
         // cell is the target.
         GameView.spawnEffect(itemSlot.originY, (byte) 1, (byte) -21, display, (short) 1);
      }

      this.partnerLabel.name = this.screenData.text;
      this.nameLabel.name = this.tradeFont.displayName;
      // The -5 message is sent to the panel before it is activated, the same order the other
      // windows use.
      this.tradePanel.handleMessage(0, 0, -5, 0, (Object)null);
      GameScene2 fontA = this.tradeStyle;
      fontA.activateWindow(this.tradePanel, true);
      return 0;
   }

   private static
   void resetSlot(NumberDisplay cell) {
      cell.frameTimers = new short[3];
      cell.frames = new SpriteLayer[3];
      cell.lastTime = new long[3];
      cell.value = 0;
      cell.loadedFrames = new CacheEntry[3];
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
      cell.tag = null;
   }

   private void refreshItemSlot(NumberDisplay slot, int length, boolean editable) {
      short x = slot.originX;
      // The detail popup opens just below the cell. For a cell at originY 300 with height 48, y is
      // 348.
      short y = (short)(slot.originY + slot.height);
      this.tradeTimer.refresh((GroundItem)slot.tag, slot.frames[1], x, y, GameView.screenWidth, GameView.screenHeight, slot.width, slot.height, editable);
      ItemDetailPanel timer = this.tradeTimer;
      // state3 is -1 for partner cells and 0 for the player's own cells. Only offer-grid cells
      // open the popup as editable.
      timer.state3 = length;
   }

   private void sendTradeCommand(short tradeFlag) {
      // Layout: screenData.size as an int in bytes 0–3, then the flag as a short in bytes 4–5.
      // Flag 2 is sent on closing and flag 1 from button 11.
      byte[] payload = new byte[6];
      GameConnection.writeInt(this.screenData.size, payload, 0);
      GameConnection.writeShort(tradeFlag, payload, 4);
      GameScene2.connection.sendRoutedPacket((short)0, (short)70, (byte)1, payload);
   }

   public final void start(Label2 tradeData) {
      // While a trade window is open, further starts are ignored, so the flags and partner data
      // are not replaced in the middle of a trade.
      if(this.tradePanel == null) {
         this.serverUpdate = 0;
         this.offerUpdate = 0;
         this.det = 0;
         this.offerReset = 0;
         this.tradeState = 0;
         this.screenData = tradeData;
         this.update();
      }
   }

   @Override
   public final byte evaluate(int x, int y, byte type) {
      return 1;
   }

   @Override
   public final int getHitDamage(Entity target, short skillId, int x, int y) {
      return 0;
   }

   @Override
   public final int count(int count) {
      return 1;
   }

   @Override
   public final int getRange(Panel panel, short ID) {
      // A flag-2 command is sent only if the window is closed while tradeState is still 0. Button
      // 1 sets it to 1 first, so the command is not sent twice.
      if(this.tradeState == 0) {
         this.sendTradeCommand((short)2);
      }

      this.tradeState = 1;
      if(this.tradeTimer != null && this.tradeTimer.sprite != null) {
         this.tradeTimer.sprite.dispose();
      }

      this.inputField = null;
      this.labelB = null;
      this.nameLabel = null;
      this.partnerLabel = null;
      this.labelE = null;
      this.labelF = null;
      this.itemList = null;
      this.offerGrid = null;
      this.myGrid = null;
      this.partnerGrid = null;
      this.tradePanel = null;
      // With tradePanel and screenData nulled, start treats the screen as closed and will rebuild
      // it.
      this.screenData = null;
      this.offerDialog = null;
      return 1;
   }

   @Override
   public final int getLevel(Entity entity) {
      return 1;
   }

   @Override
   public final int getPower(Entity entity, short delay) {
      // Events reported by the panel itself are acknowledged without being dispatched. Every other
      // id goes through the button switch.
      if(entity == this.tradePanel) {
         return 1;
      } else {
         switch (delay) {
            case 1:
               this.sendTradeCommand((short)2);
               // tradeState is set before the panel is disposed, so the close hook does not send
               // flag 2 again.
               this.tradeState = 1;
               Panel panel5 = this.tradePanel;
               panel5.dispose();
               break;
            default:
               break;
            case 6:
               if(this.partnerGrid.activeCells[0] != null && this.partnerGrid.activeCells[0].tag != null) {
                  this.refreshItemSlot(this.partnerGrid.activeCells[0], -1, false);
               }
               break;
            case 7:
               if(this.myGrid.activeCells[0] != null && this.myGrid.activeCells[0].tag != null) {
                  this.refreshItemSlot(this.myGrid.activeCells[0], 0, false);
               }
               break;
            case 9:
               if(this.offerGrid.activeCells[0] != null && this.offerGrid.activeCells[0].tag != null) {
                  this.refreshItemSlot(this.offerGrid.activeCells[0], 0, true);
               }
               break;
            case 10:
               if(this.offerReset == 1) {
                  MessageDialog.showInSlot("错误提示", "本次交易你已经出过价了", (byte) 0);
               } else {
                  // Highest allowed offer: money * 100 / 110
                  int maxOffer = this.tradeFont.money * 100 / 110;
                  // Example: money 1000 gives a cap of 909, and money 1 gives 0, which is refused
                  // here.
                  if(maxOffer == 0) {
                     MainUser messageBox2 = this.tradeFont;
                     messageBox2.gameUi.sendChatMessage("你身上没有非绑定的钱,不能出价", 0);
                     break;
                  }

                  if(this.offerDialog == null) {
                     // The dialog is created once and then reused, with only its range text and
                     // maxValue refreshed. For a cap of 909 the subtitle reads "1-909".
                     this.offerDialog = new NumberInputScreen(this.inputField, "出价", "1-" + maxOffer, maxOffer, this);
                  } else {
                     this.offerDialog.subtitle = "1-" + maxOffer;
                     this.offerDialog.maxValue = maxOffer;
                  }

                  this.offerDialog.update();
               }
               break;
            case 11:
               if(this.det == 1) {
                  MessageDialog.showInSlot("错误提示", "本次交易你已经确认过了", (byte) 0);
               } else {
                  this.sendTradeCommand((short)1);
               }
               break;
            case 42:
               if(this.offerGrid.activeCells[0] != null) {
                  // An item is added only when the selected offer cell holds the same item that
                  // the detail popup is showing.
                  if(this.offerGrid.activeCells[0].tag != this.tradeTimer.item) {
                     break;
                  }

                  if(this.det == 1) {
                     MessageDialog.showInSlot("错误提示", "本次交易你已经确认,不能再添加物品了", (byte) 0);
                  } else if(this.serverUpdate == 6) {
                     MainUser messageBox1 = this.tradeFont;
                     messageBox1.gameUi.sendChatMessage("超过交易最大物品数量:6", 0);
                     return 0;
                  } else {
                     GameConnection connection = GameScene2.connection;
                     GroundItem item = this.tradeTimer.item;
                     connection.sendItemQuery(item);
                     this.tradeTimer.update2();
                  }
               }
               break;
            case 44:
               // Layout: screenData.size as an int at 0, -1 as an int at 4, the item's frameWidth
               // as a short at 8 and its quality at 10. Bytes 11–12 stay zero. After sending, the
               // detail popup is hidden.
               byte[] firmData = new byte[13];
               GameConnection.writeInt(this.screenData.size, firmData, 0);
               GameConnection.writeInt(-1, firmData, 4);
               GameConnection.writeShort(this.tradeTimer.item.frameWidth, firmData, 8);
               firmData[10] = this.tradeTimer.item.quality;
               GameScene2.connection.sendRoutedPacket((short)0, (short)26, (byte)1, firmData);
               Panel sprite = this.tradeTimer.sprite;
               Entity.setVisibleRecursive(sprite, false);
               break;
            case 120:
               // Integer.parseInt throws NumberFormatException if the field text is not a whole
               // number.
               int amount = Integer.parseInt(this.inputField.name);
               // The entered amount is checked against the same money * 100 / 110 cap. Amounts of
               // 0 or less are silently ignored.
               if(amount > this.tradeFont.money * 100 / 110) {
                  MainUser messageBox = this.tradeFont;
                  messageBox.gameUi.sendChatMessage("你身上的非绑定钱不足以支付出价", 0);
               } else if(amount > 0) {
                  GameConnection fontB = GameScene2.connection;
                  fontB.sendInt(amount);
               }
         }

         // Every dispatched button id, handled or not, returns 1.
         return 1;
      }
   }

   @Override
   public final int getDefense(Entity entity, short value) {
      return 0;
   }

   @Override
   public final int getSpeed(Entity entity, short value) {
      return 0;
   }

   @Override
   public final int getCritical(Entity entity, short value) {
      return 1;
   }

   @Override
   public final int getDodge(Entity entity, short value) {
      return 1;
   }

   @Override
   public final void dispose() {}

   @Override
   protected final void pause() {}

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int layer) {
      return false;
   }


}
