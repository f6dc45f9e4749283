/*
 * Runs the role-selection screen and keeps one shared instance. open builds a window from a layout
 * file and fills four slots from a role list packet. Slot clicks arrive through getPower, which
 * moves the selection, rebuilds the preview sprite and asks for up to three sprite sheets through
 * sendPacket. Each sheet comes back through handleMessage as message type -22, is kept in one of
 * three pending cache entries and is copied onto the preview's blocks. Register, enter-world and
 * delete requests go to GameScene2.connection, with setSlotsEnabled switching the locked flags
 * around them, and dispose, close and getRange tear the screen down.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class RoleSelectScene extends Action
   implements MetricsSource {
   /**
    * Shared instance used by the static helpers; open replaces it, and close and getRange clear
    * it.
    */
   public static RoleSelectScene instance;
   Panel scene;
   /**
    * The slot arrays hold indexes 0 to 3, filled from layout child ids: buttons 1-4, frames 11-14,
    * icons 21-24, names 31-34, levels 41-44 and highlights 51-54, with the preview at id 60.
    */
   TextButton[] slotButtons;
   TextButton[] slotFrames;
   TextButton[] slotIcons;
   AnimatedSprite[] slotHighlights;
   AnimatedSprite[] nameTexts;
   AnimatedSprite[] levelTexts;
   TextButton previewSprite;
   /**
    * The slot button that is currently raised one frame above its normalFrame; null until the
    * first selection.
    */
   TextButton selectedSlot;
   /**
    * Cache entries for the sheets now applied to the preview, one per flag group; each is released
    * when replaced or on dispose.
    */
   CacheEntry pendingFirst;
   CacheEntry pendingSecond;
   CacheEntry pendingThird;
   /**
    * Text size picked by GameView.resolutionLevel, so that level must be 0 to 6.
    */
   public static final int[] fontSizes = new int[]{14, 12, 10, 22, 30, 22, 30};
      

   /**
    * The -22 passed here is the message type that handleMessage tests for an arrived sheet, and
    * this scene is passed as the receiver.
    */
   private void sendPacket(short resourceId) {
      GameView.spawnEffect(resourceId, (byte)3, (byte)-22, this, (short)0);
   }

   /**
    * Sets locked on all four slot buttons, on the highlights that are visible and on the preview;
    * hidden highlights keep their flag. Does nothing when no screen is open.
    */
   public static void setSlotsEnabled(boolean state) {
      if(instance != null) {
         for(int i = 0; i < 4; ++i) {
            instance.slotButtons[i].locked = state;
            if(instance.slotHighlights[i].visible) {
               instance.slotHighlights[i].locked = state;
            }

            instance.previewSprite.locked = state;
         }
      }

   }

   /**
    * Offset 6 makes handleMessage read the role count at data[6], and message type 0 selects the
    * branch that builds the layout.
    */
   public static void open(byte[] data) {
      if(instance != null) {
         instance.dispose();
      }

      instance = new RoleSelectScene();
      instance.handleMessage(6, 0, 0, 0, data);
   }

   public static void close() {
      if(instance != null) {
         instance.dispose();
         instance = null;
      }

   }

   /**
    * Fixed reply of 1, like getLevel, getSpeed, getHitDamage, update, getCritical, getDodge and
    * getDefense.
    */
   public final byte evaluate(int first, int second, byte flag) {
      return (byte)1;
   }

   /**
    * Every reply code first sets the locked flags to true. Code 1 (login timed out) and code 2
    * (server connection failed) also show an error dialog, and all codes return 1.
    */
   public final int count(int eventCode) {
      setSlotsEnabled(true);
      switch(eventCode) {
      case 1:
         MessageDialog.showInSlot("出错啦", "登陆失败，登陆超时了!请重试", (byte)1);
         return 1;
      case 2:
         MessageDialog.showInSlot("出错啦", "连接服务器失败，请检查您的网络", (byte)1);
         return 1;
      default:
         return 1;
      }
   }

   public final int getLevel(Entity entity) {
      return 1;
   }

   public final int getSpeed(Entity entity, short id) {
      return 1;
   }

   /**
    * Does nothing before the layout exists. Releases the pending entries before disposing the
    * panel, but leaves instance and the widget fields set, unlike close and getRange.
    */
   public final void dispose() {
      if(this.scene != null) {
         if(this.pendingFirst != null) {
            SpriteLoader.cache.releaseText(this.pendingFirst);
         }

         if(this.pendingSecond != null) {
            SpriteLoader.cache.releaseText(this.pendingSecond);
         }

         if(this.pendingThird != null) {
            SpriteLoader.cache.releaseText(this.pendingThird);
         }

         this.pendingFirst = this.pendingSecond = this.pendingThird = null;
         this.scene.dispose();
      }

   }

   protected final void handleMessage(int offset, int arg, int messageType, int extra, Object payload) {
      // Type -22 is a sprite sheet reply; any other type rebuilds the whole screen from a role
      // list.
      if(messageType == -22) {
         // A requested sprite sheet arrived; apply it to the preview if it still matches the role
         CacheEntry entry = (CacheEntry)payload;
         BitmapSheet sheet = (BitmapSheet)entry.value;
         // With no role in the preview the sheet has no target, so it is released at once.
         if(this.previewSprite.userData == null) {
            SpriteLoader.cache.releaseText(entry);
            return;
         }

         RoleData role = (RoleData)this.previewSprite.userData;
         // Flags 1-2, 3-4 and anything else map to the three pending entries. Each holds at most
         // one entry: the old one is released before the new one is stored.
         switch(sheet.flags) {
         case 1:
         case 2:
            // A reply for a role that is no longer previewed is released and not applied.
            if(role.firstKey != entry.key) {
               SpriteLoader.cache.releaseText(entry);
               return;
            }

            if(this.pendingFirst != null) {
               SpriteLoader.cache.releaseText(this.pendingFirst);
               this.pendingFirst = null;
            }

            this.pendingFirst = entry;
            break;
         case 3:
         case 4:
            if(role.secondKey != entry.key) {
               SpriteLoader.cache.releaseText(entry);
               return;
            }

            if(this.pendingSecond != null) {
               SpriteLoader.cache.releaseText(this.pendingSecond);
               this.pendingSecond = null;
            }

            this.pendingSecond = entry;
            break;
         default:
            if(role.thirdKey != entry.key) {
               SpriteLoader.cache.releaseText(entry);
               return;
            }

            if(this.pendingThird != null) {
               SpriteLoader.cache.releaseText(this.pendingThird);
               this.pendingThird = null;
            }

            this.pendingThird = entry;
         }

         // Runs only for a sheet that was kept above; a missing preview sprite leaves the entry
         // stored but unused.
         SheetFrame[] frames = sheet.frames;
         if(this.previewSprite.sprite != null) {
            SpriteFrame[][][][] blocks = this.previewSprite.sprite.blocks;

            // Every block whose frameCount equals a sheet frame's rows takes that frame's bitmap
            // and the sizes of the part chosen by the block's flags.
            for(int frame = 0; frame < frames.length; ++frame) {
               for(int layer = 0; layer < blocks.length; ++layer) {
                  for(int row = 0; row < blocks[layer].length; ++row) {
                     for(int col = 0; col < blocks[layer][row].length; ++col) {
                        for(int cell = 0; cell < blocks[layer][row][col].length; ++cell) {
                           SpriteFrame block = blocks[layer][row][col][cell];
                           if(block.frameCount == frames[frame].rows) {
                              Bounds part = frames[frame].parts[block.flags];
                              block.bitmap = frames[frame].bitmap;
                              block.width = part.left;
                              block.height = part.top;
                              // The source position moves by half the size change so the new part
                              // stays centred: an old offsetX of 40 and a part.right of 30 give
                              // srcX += 5, and offsetX then becomes 30.
                              block.srcX += (block.offsetX - part.right) / 2;
                              block.srcY += (block.offsetY - part.bottom) / 2;
                              block.offsetX = part.right;
                              block.offsetY = part.bottom;
                           }
                        }
                     }
                  }
               }
            }
         }

      } else {
         // Layout file id 4 defines the children looked up below by numeric id.
         byte[] layoutData = GameView.loadFileById(4, (byte)9);
         // A fresh screen starts with no sheets, so dispose releases only entries fetched for it.
         this.pendingFirst = this.pendingSecond = this.pendingThird = null;
         // Hides the map world while this screen is up; case 50 in getPower shows it again.
         MapScene.instance.world.visible = false;
         this.scene = GameView.engine.parseWindow(layoutData, this);
         this.previewSprite = (TextButton)this.scene.findChildById(60);
         int index = 0;

         for(this.slotButtons = new TextButton[4]; index < 4; ++index) {
            this.slotButtons[index] = (TextButton)this.scene.findChildById(index + 1);
         }

         index = 0;

         for(this.slotFrames = new TextButton[4]; index < 4; ++index) {
            this.slotFrames[index] = (TextButton)this.scene.findChildById(index + 11);
         }

         index = 0;

         for(this.slotIcons = new TextButton[4]; index < 4; ++index) {
            this.slotIcons[index] = (TextButton)this.scene.findChildById(index + 21);
         }

         index = 0;

         for(this.slotHighlights = new AnimatedSprite[4]; index < 4; ++index) {
            this.slotHighlights[index] = (AnimatedSprite)this.scene.findChildById(index + 51);
         }

         index = 0;

         for(this.nameTexts = new AnimatedSprite[4]; index < 4; ++index) {
            this.nameTexts[index] = (AnimatedSprite)this.scene.findChildById(index + 31);
         }

         index = 0;

         for(this.levelTexts = new AnimatedSprite[4]; index < 4; ++index) {
            this.levelTexts[index] = (AnimatedSprite)this.scene.findChildById(index + 41);
         }

         this.selectedSlot = null;
         // The packet holds the role count at data[offset], then one skipped byte, then the role
         // records.
         byte[] data = (byte[])payload;
         byte roleCount = data[offset];
         int position = offset + 1 + 1;
         int slot = 0;

         // Parse one record per role and fill the matching slot
         for(int roleIndex = 0; roleIndex < roleCount; ++roleIndex) {
            // Each record is six 2-byte fields, a frameIndex byte, a sex byte, an 18-byte name
            // field and a zero-terminated ASCII string; a 3-character valueText gives 12 + 2 + 18
            // + 4 = 36 bytes. Slots fill in order, so roleCount must not exceed 4.
            RoleData role = new RoleData();
            role.roleId = GameConnection.readShort(data, position);
            position += 2;
            role.serverId = GameConnection.readShort(data, position);
            position += 2;
            role.firstKey = GameConnection.readShort(data, position);
            position += 2;
            role.secondKey = GameConnection.readShort(data, position);
            position += 2;
            role.thirdKey = GameConnection.readShort(data, position);
            position += 2;
            // Only the low byte of the field is kept; a negative kind takes the else branch below.
            role.kind = (byte)GameConnection.readShort(data, position);
            position += 2;
            role.frameIndex = data[position++];
            role.sex = data[position++];
            role.nameText = GameConnection.readUnicodeZString(data, position);
            position += 18;
            role.valueText = GameConnection.readAsciiString(data, position);
            position += role.valueText.length() + 1;
            TextButton button = this.slotButtons[slot];
            button.userData = role;
            if(role.kind >= 0) {
               // Example: kind 2 with sex 2 gives button frame 2 * 2 + 10 = 14 and icon frame 2. A
               // negative kind gives frame 20 for sex 1 or 22 for sex 2, and icon 5.
               button.normalFrame = (byte)(role.kind * 2 + (role.sex - 1) * 10);
               button.frame = button.normalFrame;
               this.slotIcons[slot].normalFrame = (byte)role.kind;
               this.slotIcons[slot].frame = this.slotIcons[slot].normalFrame;
            } else {
               button.normalFrame = (byte)((role.sex - 1) * 2 + 20);
               button.frame = button.normalFrame;
               this.slotIcons[slot].normalFrame = 5;
               this.slotIcons[slot].frame = this.slotIcons[slot].normalFrame;
            }

            this.slotFrames[slot].normalFrame = role.frameIndex;
            this.slotFrames[slot].frame = this.slotFrames[slot].normalFrame;
            this.slotHighlights[slot].locked = true;
            this.nameTexts[slot].userData = role.nameText;
            // The level text shows the role's roleId, rendered later from this string.
            this.levelTexts[slot].userData = String.valueOf(role.roleId);
            ++slot;
         }

         // Top-level children are chained through the parent field, which this loop walks as a
         // sibling list. Kind -62 buttons load a frame set from pendingAction; kind -53 sprites
         // load an image from delay or else render their userData string. Each id is zeroed once
         // it has been used.
         for(Entity child = this.scene.firstTopChild; child != null; child = (Entity)child.parent) {
            switch(child.kind) {
            case -62:
               if(((TextButton)child).pendingAction > 0) {
                  ((TextButton)child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton)child).pendingAction);
                  if(((TextButton)child).cacheEntry != null) {
                     ((TextButton)child).sprite = (SpriteLayer)((TextButton)child).cacheEntry.value;
                  }

                  ((TextButton)child).pendingAction = 0;
               }
               break;
            case -53:
               if(((AnimatedSprite)child).delay > 0) {
                  ((AnimatedSprite)child).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite)child).delay, (byte)0);
                  if(((AnimatedSprite)child).cacheEntry != null) {
                     ((AnimatedSprite)child).frameBitmap = (Bitmap)((AnimatedSprite)child).cacheEntry.value;
                  }

                  ((AnimatedSprite)child).delay = 0;
               } else if(child.userData != null) {
                  ((AnimatedSprite)child).frameBitmap = GameView.renderText(child.width, child.height, fontSizes[GameView.resolutionLevel], (String)child.userData);
               }
            }
         }

         // The panel background comes from effectId, which is then cleared like the children's
         // ids.
         this.scene.messageData = SpriteLoader.loadImage(this.scene.effectId, (byte)0);
         this.scene.effectId = 0;
         if(this.scene.messageData != null) {
            this.scene.background = (Bitmap)this.scene.messageData.value;
         }

         this.scene.handleMessage(0, 0, -5, 0, null);
         TimedTipDialog.dismiss();

         // Second pass: only children whose sprite or bitmap loaded are laid out.
         for(Entity child = this.scene.firstTopChild; child != null; child = (Entity)child.parent) {
            switch(child.kind) {
            case -62:
               if(((TextButton)child).sprite != null) {
                  ((TextButton)child).layout(false);
               }
               break;
            case -53:
               if(((AnimatedSprite)child).frameBitmap != null) {
                  ((AnimatedSprite)child).initFrames(false);
               }
            }
         }

         GameView.engine.activateWindow(this.scene, true);
         // Preselect the first slot when it holds a role
         if(this.slotButtons[0].userData != null) {
            // Passing the button's triggerId as id takes the slot-selection path in getPower, the
            // same path as a click.
            this.getPower(this.slotButtons[0], this.slotButtons[0].triggerId);
         }

      }
   }

   /**
    * Clears the shared instance and every widget reference without disposing the panel or
    * releasing the pending entries; returns 1.
    */
   public final int getRange(Panel panel, short id) {
      instance = null;
      this.scene = null;
      this.previewSprite = null;
      this.selectedSlot = null;
      this.slotButtons = null;
      this.slotFrames = null;
      this.slotIcons = null;
      this.slotHighlights = null;
      this.nameTexts = null;
      this.levelTexts = null;
      return 1;
   }

   /**
    * Returns 0 for the panel itself and when a slot click changes the selection, and 1 in every
    * other case.
    */
   public final int getPower(Entity entity, short id) {
      int result = 0;
      if(entity != this.scene) {
         switch(id) {
         case 1:
            // Id 1 from another panel logs in with the selected role
            if(entity.widget != this.scene) {
               if(this.selectedSlot.userData != null) {
                  RoleData role = (RoleData)this.selectedSlot.userData;
                  setSlotsEnabled(false);
                  GameScene2.connection.sendRegister(role.nameText, role.valueText, role.serverId, this);
               }
               break;
            }
         case 2:
            // Buttons on other panels with id 2 do nothing.
            if(entity.widget != this.scene) {
               break;
            }
         case 3:
         case 4:
            // A second click on the selected slot confirms it: an empty slot opens role creation
            // and a filled one sends enter-world.
            if(this.selectedSlot == entity) {
               setSlotsEnabled(false);
               if(entity.userData == null) {
                  RoleCreateScreen.show();
               } else {
                  RoleData role = (RoleData)entity.userData;
                  GameScene2.connection.sendEnterWorld(role.nameText, role.valueText, role.serverId, 0, this);
               }
               break;
            }

            if(this.selectedSlot != null) {
               // Takes the old slot back to its normalFrame. Its highlight index comes from
               // triggerId - 1, which matches the id - 1 used when selecting, since the preselect
               // passes triggerId as id.
               --this.selectedSlot.frame;
               if(this.selectedSlot.userData != null) {
                  this.slotHighlights[this.selectedSlot.triggerId - 1].visible = false;
                  this.slotHighlights[this.selectedSlot.triggerId - 1].locked = false;
               }
            }

            this.selectedSlot = (TextButton)entity;
            ++this.selectedSlot.frame;
            if(this.selectedSlot.userData != null) {
               this.slotHighlights[id - 1].visible = true;
               this.slotHighlights[id - 1].locked = true;
               RoleData role = (RoleData)this.selectedSlot.userData;
               if(role.sex == 1) {
                  this.previewSprite.sprite = GameScene2.mapState.imageSet5.copy();
               } else {
                  this.previewSprite.sprite = GameScene2.mapState.imageSet6.copy();
               }

               this.previewSprite.layout(true);
               // The role is stored before the sheet requests so that handleMessage can match each
               // reply's key against it; keys of zero or less are not requested.
               this.previewSprite.userData = this.selectedSlot.userData;
               if(role.thirdKey > 0) {
                  this.sendPacket(role.thirdKey);
               }

               if(role.secondKey > 0) {
                  this.sendPacket(role.secondKey);
               }

               if(role.firstKey > 0) {
                  this.sendPacket(role.firstKey);
               }
            } else {
               this.previewSprite.sprite = null;
               this.previewSprite.userData = null;
               // An empty slot clears the preview and goes straight to role creation.
               RoleCreateScreen.show();
            }
            // Returns 0 here, while the other cases reach result = 1.
            return result;
         case 50:
            ((TextButton)entity).frameIndex = 1;
            MapScene.refreshSprite((TextButton)entity);
            this.dispose();
            MapScene.instance.world.visible = true;
            GameView.touchController.target = MapScene.instance.world;
            break;
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
            // Ids 51-55 ask for confirmation before deleting the selected role, with this scene
            // passed as the dialog's callback.
            if(this.selectedSlot.userData != null) {
               MessageDialog.showWithCallback("", "删除警告", "你确认要删除角色：\"" + ((RoleData)this.selectedSlot.userData).nameText + "\"吗?(删除角色具有不可逆性，你要三思而后行哦)", this);
            }
            break;
         case 60:
            // The preview button enters the world with the previewed role directly, without a
            // second slot click.
            if(entity.userData != null) {
               RoleData role = (RoleData)entity.userData;
               GameScene2.connection.sendEnterWorld(role.nameText, role.valueText, role.serverId, 0, this);
            }
            break;
         default:
            break;
         }

         result = 1;
      }

      return result;
   }

   public final int getHitDamage(Entity entity, short id, int x, int y) {
      return 1;
   }

   public final byte update() {
      return (byte)1;
   }

   public final int getCritical(Entity entity, short id) {
      return 1;
   }

   public final int getDodge(Entity entity, short id) {
      return 1;
   }

   public final int getDefense(Entity entity, short id) {
      return 1;
   }

   protected final void onRoleDeleted(byte[] data) {
      // The reply holds a status short at offset 4, where 0 means the role was removed, and the
      // role name at offset 6. The name is matched case-insensitively, and only the first matching
      // slot is cleared.
      TimedTipDialog.dismiss();
      setSlotsEnabled(true);
      short status = GameConnection.readShort(data, 4);
      if(status == 0) {
         String name = GameConnection.readUnicodeZString(data, 6);

         for(int slot = 0; slot < 4; ++slot) {
            if(this.slotButtons[slot].userData != null && ((RoleData)this.slotButtons[slot].userData).nameText.equalsIgnoreCase(name)) {
               TextButton button;
               // The selected slot gets frame 25, one above the empty frame 24, so the +1
               // selection offset holds and a later deselect lands on 24.
               if(this.selectedSlot == this.slotButtons[slot]) {
                  this.previewSprite.sprite = null;
                  this.previewSprite.userData = null;
                  button = this.slotButtons[slot];
                  this.slotButtons[slot].normalFrame = 25;
                  button.frame = 25;
               } else {
                  button = this.slotButtons[slot];
                  this.slotButtons[slot].normalFrame = 24;
                  button.frame = 24;
               }

               TextButton icon = this.slotIcons[slot];
               // Icon 5 is also the icon used for a negative kind, and frame 6 is the empty slot
               // frame.
               this.slotIcons[slot].normalFrame = 5;
               icon.frame = 5;
               TextButton frame = this.slotFrames[slot];
               this.slotFrames[slot].normalFrame = 6;
               frame.frame = 6;
               this.slotHighlights[slot].locked = false;
               this.slotHighlights[slot].visible = false;
               this.nameTexts[slot].userData = null;
               this.nameTexts[slot].frameBitmap = null;
               this.levelTexts[slot].userData = null;
               this.levelTexts[slot].frameBitmap = null;
               this.slotButtons[slot].userData = null;
               // The selection stays on this slot, so a second click on it opens role creation.
               break;
            }
         }

      }
   }

   /**
    * Nothing happens on pause.
    */
   protected final void pause() {
   }

   /**
    * Draws nothing itself and returns false.
    */
   public final boolean draw(Canvas canvas, Paint paint, int layer) {
      return false;
   }
}
