/*
 * Builds a purchasable-entry window for one role from a layout blob and a binary payload, then
 * turns the window's touch events into purchase dialogs or network requests. update drives setup
 * in three states: it requests the layout, then handleMessage stores it and calls draw, which
 * parses the window and fills it. The first payload record fills template widgets in
 * loadRoleFrame, and loadEntry clones those widgets for each later record. Touch handlers use
 * phase to choose between one scrolling list and tab pages. getSpeed with a null entity refreshes
 * the currency labels.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CharacterPreviewScreen extends Action implements MetricsSource {
   /**
    * Window layout bytes from the load request; null until handleMessage stores them, and update
    * checks this null to decide whether to request the layout.
    */
   byte[] avatarData;
   TextButton iconBar;
   GameScene2 owner;
   Creature panelNode;
   TabPanel sceneNode;
   /**
    * 0 puts every entry in one list under rootNode; any other value spreads entries over
    * sceneNode's tab pages, and the touch handlers test phase == 1.
    */
   byte phase;
   String roleName;
   short sceneId;
   TextBubble rankLabel;
   TextBubble levelLabel;
   /**
    * Chooses which currency labels show and the frame of rightButton; values outside 0 to 3 leave
    * both as the layout gives them.
    */
   byte modeType;
   Creature rootNode;
   static int roleId;
   Panel netSession;
   TextButton statusBar;
   AnimatedSprite leftButton;
   /**
    * Holds a short entry count at offset 0, then one record per entry, each after a 2-byte prefix:
    * short id, color byte, unsigned level byte, short icon id, little-endian int rank, and a name
    * stored as two bytes per character plus a two-byte terminator.
    */
   byte[] payload;
   TextBubble nameLabel;
   AnimatedSprite rightButton;
   TextBubble valueLabel;
   TextBubble titleLabel;

   /**
    * data must hold at least 28 bytes, or the payload allocation throws
    * NegativeArraySizeException. roleId is static, so each new screen overwrites the value for all
    * instances.
    */
   public CharacterPreviewScreen(GameScene2 owner, int roleId, short sceneId, byte phase, String roleName, byte modeType, short triggerId, byte[] data) {
      this.owner = owner;
      CharacterPreviewScreen.roleId = roleId;
      this.triggerId = triggerId;
      this.modeType = modeType;
      this.roleName = roleName;
      this.sceneId = sceneId;
      this.phase = phase;
      // skip the first 28 bytes of the data
      this.payload = new byte[data.length - 28];
      System.arraycopy(data, 28, this.payload, 0, this.payload.length);
   }

   /**
    * Binds the template row (child 1 of group, with its widgets at ids 1 to 7) and fills it from
    * the first payload record, which starts at offset 4 after the count and prefix. Returns the
    * offset just past that record's name.
    */
   private int loadRoleFrame(WidgetGroup group) {
      this.panelNode = (Creature)group.findChildById(1);
      this.titleLabel = (TextBubble)this.panelNode.findChildById(1);
      this.statusBar = (TextButton)this.panelNode.findChildById(6);
      this.iconBar = (TextButton)this.panelNode.findChildById(2);
      this.valueLabel = (TextBubble)this.panelNode.findChildById(4);
      this.rankLabel = (TextBubble)this.panelNode.findChildById(3);
      this.leftButton = (AnimatedSprite)this.panelNode.findChildById(5);
      this.rightButton = (AnimatedSprite)this.panelNode.findChildById(7);
      this.panelNode.userData = this;
      this.panelNode.triggerId = GameConnection.readShort(this.payload, 4);
      byte colorIndex = this.payload[6];
      // colorIndex is a signed byte used as an array index; a negative value or one past the array
      // end throws.
      this.titleLabel.color = GameConstants.channelColors[colorIndex];
      // The color index also serves as the status bar's frame, so the frame and the text color
      // stay paired.
      this.statusBar.hoverFrame = colorIndex;
      this.statusBar.normalFrame = colorIndex;
      // Read unsigned, so levels run from 0 to 255.
      this.valueLabel.name = String.valueOf(String.valueOf(GameConnection.readUnsignedByte(this.payload, 7))) + "级";
      this.valueLabel.color = this.titleLabel.color;
      GameView.spawnEffect(GameConnection.readShort(this.payload, 8), (byte)1, (byte)-21, this.iconBar, (short)0);
      this.rankLabel.name = String.valueOf(GameConnection.readIntLittleEndian(this.payload, 10));
      this.leftButton.triggerId = this.panelNode.triggerId;
      this.leftButton.userData = this.panelNode;
      // Sets only the template's rightButton; loadEntry passes this frameIndexes array to every
      // cloned mode button.
      switch(this.modeType) {
      case 0:
         this.rightButton.frameIndexes[0] = 0;
         break;
      case 1:
         this.rightButton.frameIndexes[0] = 1;
         break;
      case 2:
         this.rightButton.frameIndexes[0] = 3;
         break;
      case 3:
         this.rightButton.frameIndexes[0] = 4;
      }

      this.titleLabel.name = GameConnection.readUnicodeZString(this.payload, 14);
      // Example: a three-character name gives 14 + 6 + 2 = 22, the offset where the next entry's
      // prefix begins.
      return 14 + this.titleLabel.name.length() * 2 + 2;
   }

   // reads one entry record at the offset and builds its widgets from the template row
   private int loadEntry(WidgetGroup group, byte[] data, int offset, int offsetY, int offsetX) {
      short entryId = GameConnection.readShort(data, offset);
      int pos = offset + 2;
      byte colorIndex = data[pos];
      ++pos;
      short level = GameConnection.readUnsignedByte(data, pos);
      ++pos;
      short iconId = GameConnection.readShort(data, pos);
      pos += 2;
      int rankValue = GameConnection.readIntLittleEndian(data, pos);
      pos += 4;
      String entryName = GameConnection.readUnicodeZString(data, pos);
      pos += entryName.length() * 2 + 2;
      // Clones the template panel at the same size, shifted by offsetX and offsetY from the
      // template's position, and gives it the record's id.
      Creature entry = new Creature(this, this.panelNode.owner3, readSceneKey(this.panelNode), (byte)0, (byte)0, (byte)3, this.panelNode.layer, (short)0, (short)(this.panelNode.initX + offsetX), (short)(this.panelNode.initY + offsetY), this.panelNode.initWidth, this.panelNode.initHeight, this.panelNode.flags4, entryId, group, null, (byte)0, (byte)0, (byte)0, this);
      group.addChild(entry);
      // Each child keeps its template widget's triggerId, so getPower can find a cloned child with
      // the template's id, such as titleLabel.triggerId.
      TextBubble nameText = new TextBubble(this, null, readSceneKey(this.titleLabel), (byte)0, (byte)0, (byte)1, GameConstants.channelColors[colorIndex], this.titleLabel.initX, this.titleLabel.initY, this.titleLabel.initWidth, this.titleLabel.initHeight, this.titleLabel.triggerId, this.titleLabel.flags4, entryName, entry, (byte)0, null, null);
      TextButton statusButton = new TextButton(this, 0, null, readSceneKey(this.statusBar), (byte)0, (byte)0, (byte)1, (char)this.statusBar.pendingAction, colorIndex, colorIndex, this.statusBar.tapFrame, this.statusBar.state6, this.statusBar.initX, this.statusBar.initY, this.statusBar.initWidth, this.statusBar.initHeight, this.statusBar.triggerId, this.statusBar.flags4, this.statusBar.name, entry, null, null);
      TextButton iconButton = new TextButton(this, 0, null, readSceneKey(this.iconBar), (byte)0, (byte)0, (byte)1, (char)iconId, this.iconBar.normalFrame, this.iconBar.hoverFrame, this.iconBar.tapFrame, this.iconBar.state6, this.iconBar.initX, this.iconBar.initY, this.iconBar.initWidth, this.iconBar.initHeight, this.iconBar.triggerId, this.iconBar.flags4, this.iconBar.name, entry, null, null);
      TextBubble levelText = new TextBubble(this, null, readSceneKey(this.valueLabel), (byte)0, (byte)0, (byte)1, GameConstants.channelColors[colorIndex], this.valueLabel.initX, this.valueLabel.initY, this.valueLabel.initWidth, this.valueLabel.initHeight, this.valueLabel.triggerId, this.valueLabel.flags4, String.valueOf(String.valueOf(level)) + "级", entry, (byte)0, null, null);
      TextBubble rankText = new TextBubble(this, null, readSceneKey(this.rankLabel), (byte)0, (byte)0, (byte)1, this.rankLabel.color, this.rankLabel.initX, this.rankLabel.initY, this.rankLabel.initWidth, this.rankLabel.initHeight, this.rankLabel.triggerId, this.rankLabel.flags4, String.valueOf(rankValue), entry, (byte)0, null, null);
      // Unlike the other children, the action button takes entryId as its trigger id, so a press
      // reports which entry was chosen.
      AnimatedSprite actionButton = new AnimatedSprite(this, null, readSceneKey(this.leftButton), this.leftButton.anchorX, this.leftButton.anchorY, (byte)3, this.leftButton.delay, this.leftButton.frameIndexes, this.leftButton.frameWidth, this.leftButton.frameHeight, this.leftButton.initX, this.leftButton.initY, this.leftButton.initWidth, this.leftButton.initHeight, entryId, this.leftButton.flags4, this.leftButton.name, entry, null, entry);
      AnimatedSprite modeButton = new AnimatedSprite(this, null, readSceneKey(this.rightButton), this.rightButton.anchorX, this.rightButton.anchorY, (byte)3, this.rightButton.delay, this.rightButton.frameIndexes, this.rightButton.frameWidth, this.rightButton.frameHeight, this.rightButton.initX, this.rightButton.initY, this.rightButton.initWidth, this.rightButton.initHeight, this.rightButton.triggerId, this.rightButton.flags4, this.rightButton.name, entry, null, entry);
      entry.addChild(nameText);
      entry.addChild(statusButton);
      entry.addChild(iconButton);
      entry.addChild(levelText);
      entry.addChild(rankText);
      entry.addChild(actionButton);
      entry.addChild(modeButton);
      return pos;
   }

   // packs the layout attributes into one key
   private static short readSceneKey(Entity entity) {
      // Example: scaleY 1, scaleX 1, alignY 2, alignX 3 gives 256 + 64 + 16 + 3 = 339. The fields
      // stay apart only while alignX and alignY are below 8 and scaleX is below 4.
      return (short)((entity.scaleY << 8) + (entity.scaleX << 6) + (entity.alignY << 3) + entity.alignX);
   }

   /**
    * Like the other members that only return 0, this gives its interface a fixed answer and has no
    * other effect.
    */
   @Override
   public final byte evaluate(int first, int second, byte mode) {
      return 0;
   }

   @Override
   public final int count(int index) {
      return 0;
   }

   @Override
   public final int getRange(Panel panel, short code) {
      GameView.engine.removeWindow(this.netSession);
      this.nameLabel = null;
      this.levelLabel = null;
      this.titleLabel = null;
      this.statusBar = null;
      this.iconBar = null;
      this.valueLabel = null;
      this.rankLabel = null;
      this.leftButton = null;
      this.avatarData = null;
      this.netSession = null;
      return 0;
   }

   @Override
   public final int getLevel(Entity entity) {
      return 0;
   }

   @Override
   public final int getPower(Entity source, short action) {
      if (source.kind == -53) {
         if (source.userData == null) {
            this.netSession.dispose();
         } else {
            Creature entry = (Creature)source.userData;
            TextBubble nameText = (TextBubble)entry.findChildById(this.titleLabel.triggerId);
            PurchaseDialog dialog = this.owner.statusPanel;
            String title = nameText.name;
            short dialogTriggerId = this.triggerId;
            SpriteLayer icon = ((TextButton)entry.findChildById(this.iconBar.triggerId)).sprite;
            byte iconType = this.modeType;
            int color = nameText.color;
            byte frame = ((TextButton)entry.findChildById(this.statusBar.triggerId)).normalFrame;
            // parseInt cannot fail here, because loadEntry and loadRoleFrame write this text with
            // String.valueOf of an int.
            int rankValue = Integer.parseInt(entry.findChildById(this.rankLabel.triggerId).name);
            // The purchase ceiling counts silver and bound silver together.
            int total = GameScene2.mapView.silver + GameScene2.mapView.bindSilver;
            dialog.title = title;
            dialog.price = color;
            dialog.unitPrice = rankValue;
            dialog.maxTotal = total;
            dialog.itemId = action;
            dialog.icon = icon;
            dialog.quantity = 1;
            dialog.iconType = iconType;
            dialog.state2 = frame;
            dialog.triggerId = dialogTriggerId;
            // While the dialog has no data, a load request with the dialog as owner fetches its
            // layout; once data is there, the dialog is drawn at once.
            if (dialog.data == null) {
               LoadTask request = new LoadTask();
               request.type = 2;
               request.id = 11;
               request.mode = (byte)0;
               request.index = (byte)0;
               request.owner = dialog;
               GameScene2.eventBus.enqueue(request);
            } else {
               dialog.draw(null, null, 0);
            }
         }
      } else if (source.userData != null) {
         // Four bytes: the action as a short at 0, -1 at 2, and 0 left at 3.
         byte[] packet = new byte[4];
         GameConnection.writeShort(action, packet, 0);
         packet[2] = -1;
         GameScene2.connection.sendRoutedPacket((short)0, (short)33, (byte)1, packet);
      }

      return 0;
   }

   @Override
   public final int getHitDamage(Entity entity, short action, int x, int y) {
      if (this.phase == 1) {
         if (entity.kind == -102 && entity.userData != null) {
            ((Creature)this.sceneNode.currentChild.findChildById(1)).applyScrollDelta(y);
            return 1;
         }
      } else if (entity.kind == -102 && entity.userData != null) {
         this.rootNode.applyScrollDelta(y);
         return 1;
      }

      return 0;
   }

   @Override
   public final void dispose() {
      if (this.netSession != null) {
         this.netSession.dispose();
      }

      this.avatarData = null;
      this.payload = null;
   }

   @Override
   protected final void handleMessage(int first, int second, int code, int fourth, Object data) {
      // -31 is the mode update puts on its layout request, so data here is the CacheEntry holding
      // the layout bytes.
      switch(code) {
      case -31:
         SpriteLoader.cache.releaseBitmap((CacheEntry)data);
         this.avatarData = (byte[])((CacheEntry)data).value;
         this.draw((Canvas)null, (Paint)null, 0);
         GameView.engine.activateWindow(this.netSession, true);
      default:
      }
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int flags) {
      this.netSession = this.owner.parseWindow(this.avatarData, this);
      ((TextBubble)this.netSession.findChildById(2)).name = this.roleName;
      // The count includes the template record, so both layout loops start at index 1.
      short entryCount = GameConnection.readShort(this.payload, 0);
      this.nameLabel = (TextBubble)this.netSession.findChildById(3);
      this.levelLabel = (TextBubble)this.netSession.findChildById(4);
      // The mode picks which stats the labels show: 0 shows bindSilver and silver, 1 silver, 2 gold, 3
      // balance. getSpeed refreshes them with the same mapping.
      switch(this.modeType) {
      case 0:
         this.nameLabel.name = String.valueOf(GameScene2.mapView.bindSilver);
         this.levelLabel.name = String.valueOf(GameScene2.mapView.silver);
         break;
      case 1:
         this.nameLabel.clipping = false;
         this.netSession.findChildById(6).clipping = false;
         this.levelLabel.name = String.valueOf(GameScene2.mapView.silver);
         break;
      case 2:
         this.nameLabel.clipping = false;
         this.netSession.findChildById(6).clipping = false;
         ((AnimatedSprite)this.netSession.findChildById(7)).frameIndexes[0] = 3;
         this.levelLabel.name = String.valueOf(GameScene2.mapView.gold);
         break;
      case 3:
         this.nameLabel.clipping = false;
         this.netSession.findChildById(6).clipping = false;
         ((AnimatedSprite)this.netSession.findChildById(7)).frameIndexes[0] = 2;
         this.levelLabel.name = String.valueOf(GameScene2.mapView.balance);
      }

      if (this.phase == 0) {
         this.rootNode = (Creature)this.netSession.findChildById(1);
         int pos = this.loadRoleFrame(this.rootNode);
         int offsetY = 0;

         // entries fill two columns, a new row on every even index
         for(int index = 1; index < entryCount; ++index) {
            // pos + 2 skips the prefix of the next record.
            int entryOffset = pos + 2;
            if (index % 2 == 0) {
               // Rows step by the template's initY plus height. Example: with initY 10 and height
               // 60, index 1 sits right of the template at offset 0, index 2 starts a new row at
               // 70, and index 3 sits right of it.
               offsetY += this.panelNode.initY + this.panelNode.initHeight;
               pos = this.loadEntry(this.rootNode, this.payload, entryOffset, offsetY, 0);
            } else {
               int offsetX = this.panelNode.initWidth + this.panelNode.initX;
               pos = this.loadEntry(this.rootNode, this.payload, entryOffset, offsetY, offsetX);
            }
         }

         this.netSession.handleMessage(0, 0, -5, 0, null);
         this.owner.activateWindow(this.netSession, true);
      } else {
         // The template's page counts as group 0, and slot starts at 1 because the template
         // already fills slot 0.
         byte group = 0;
         this.sceneNode = (TabPanel)this.netSession.findChildById(1);
         Entity page = this.sceneNode.firstTopChild;
         WidgetGroup list = (WidgetGroup)((Panel)page).findChildById(1);
         int pos = this.loadRoleFrame(list);
         int offsetY = 0;
         int index = 1;
         byte slot = 1;

         // a change of the group byte moves on to the next page
         while (index < entryCount) {
            // In this layout, the prefix's first byte holds the record's group, and pos then skips
            // both prefix bytes.
            byte entryGroup = this.payload[pos];
            pos += 2;
            if (entryGroup != group) {
               // The next page is reached through the current page's parent.
               page = (Entity)page.parent;
               list = (WidgetGroup)((Panel)page).findChildById(1);
               // The first record of a new page goes to the top-left cell, and slot resets to 1 so
               // the next record goes in the right column.
               pos = this.loadEntry(list, this.payload, pos, 0, 0);
               offsetY = 0;
               slot = 1;
            } else {
               // Even slots open a new row in the left column; odd slots fill the right column of
               // the current row.
               if (slot % 2 == 0) {
                  offsetY += this.panelNode.initY + this.panelNode.initHeight;
                  pos = this.loadEntry(list, this.payload, pos, offsetY, 0);
               } else {
                  int offsetX = this.panelNode.initWidth + this.panelNode.initX;
                  pos = this.loadEntry(list, this.payload, pos, offsetY, offsetX);
               }

               ++slot;
               entryGroup = group;
            }

            ++index;
            group = entryGroup;
         }

         this.netSession.handleMessage(0, 0, -5, 0, null);
         this.owner.activateWindow(this.netSession, true);
      }

      return false;
   }

   @Override
   protected final byte update() {
      if (this.avatarData == null) {
         LoadTask request = new LoadTask();
         request.type = 2;
         request.id = this.sceneId;
         request.mode = -31;
         request.index = 0;
         request.owner = this;
         GameScene2.eventBus.enqueue(request);
      } else if (this.netSession == null) {
         this.draw((Canvas)null, (Paint)null, 0);
         GameView.engine.activateWindow(this.netSession, true);
      } else {
         GameView.engine.moveToLayer(this.netSession);
      }

      return 0;
   }

   @Override
   public final int getDefense(Entity entity, short action) {
      if (this.phase == 1) {
         if (entity.kind == -102 && entity.userData != null) {
            ((Creature)this.sceneNode.currentChild.findChildById(1)).pressed = true;
            return 1;
         }
      } else if (entity != this.netSession && entity != this.rootNode) {
         this.rootNode.pressed = true;
         return 1;
      }

      return 0;
   }

   @Override
   public final int getSpeed(Entity entity, short action) {
      if (entity == null) {
         if (this.netSession != null) {
            switch(action) {
            case 0:
               this.nameLabel.lines[0] = String.valueOf(GameScene2.mapView.bindSilver);
               break;
            case 1:
               this.levelLabel.lines[0] = String.valueOf(GameScene2.mapView.silver);
               break;
            case 2:
               this.levelLabel.lines[0] = String.valueOf(GameScene2.mapView.gold);
               break;
            case 3:
               this.levelLabel.lines[0] = String.valueOf(GameScene2.mapView.balance);
            }

            Panel panel = this.netSession;
            short posX = this.nameLabel.posX;
            short posY = this.nameLabel.posY;
            panel.requestRedrawAll();
         }

         return 0;
      } else if (this.phase == 1) {
         if (entity.kind == -102 && entity.userData != null) {
            ((Creature)this.sceneNode.currentChild.findChildById(1)).resetPress();
            return 1;
         }
      } else if (entity.kind == -102 && entity.userData != null) {
         this.rootNode.resetPress();
         return 1;
      }

      return 0;
   }

   @Override
   protected final void pause() {
   }

   @Override
   public final int getCritical(Entity entity, short action) {
      return 0;
   }

   @Override
   public final int getDodge(Entity entity, short action) {
      return 0;
   }
}
