/*
 * Shows one map unit as an animated sprite that walks tile by tile, casts skills and plays a death
 * animation; pets, summons and carts get a tag after their name. The body sprite comes from
 * SpriteLoader.cache, and a placeholder is shown until a -21 message delivers the loaded entry to
 * applyFrameData. A scheduled animator drives handleMessage ticks, which advance whichever state
 * frameIndex selects: 0 idle, 1 walking, 2 casting, 3 dying. queueAction and the tick share a
 * synchronized queue of PathSteps. dispose marks stage 1, so later loads, ticks and draws are
 * ignored, and it releases the cache entries and cancels the animator.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class BattleUnit extends Unit {
   /**
    * Head and tail of a FIFO of pending PathSteps linked through next; queueAction appends,
    * dequeueAction removes, and both change these and queueCount only while synchronized on this
    * unit.
    */
   PathStep queueHead;
   PathStep queueTail;
   /**
    * Index into moveOffsetsX/Y and the frame drawn from row 1 while walking; each step starts it
    * at 0 or at stepTotal, depending on flipped.
    */
   byte moveFrame;
   /**
    * Idle frame drawn from row 0; it wraps to 0 after frameDurations[0] frames.
    */
   byte actionFrame;
   /**
    * Toggled after every finished step, so consecutive steps use alternate halves of the offset
    * tables: with stepTotal 4, one step plays frames 0 to 3 and the next 4 to 7.
    */
   boolean flipped;
   /**
    * Unit found for the last skill hit; at the end of a cast with effectFlags 0 its mode is set to
    * 1.
    */
   Unit targetUnit;
   /**
    * Offset of the death animation from the unit's screen position; it is 0 when the sprite
    * carries its own death frames.
    */
   short mountX;
   short mountY;
   /**
    * Row of displayData drawn in the death state: 3 for the unit's own sprite, 0 for the shared
    * one.
    */
   byte mountAnimType;
   byte castFrameCount;
   /**
    * Frame counts per state: [0] idle, [1] walking over two steps, [2] casting, [3] dying.
    */
   byte frameDurations[];
   byte castFrame;
   /**
    * Frame of the death animation; the unit is removed once it reaches frameDurations[3].
    */
   byte hitFrame;
   /**
    * Frames played in the current step, compared against moveFrameCount to detect the end of the
    * step.
    */
   byte moveFrameIndex;
   /**
    * Direction of the current step on each axis, -1, 0 or 1, found by comparing curX/curY with
    * offsetX/offsetY after moveUnit.
    */
   byte stepDirX;
   byte stepDirY;
   /**
    * Per-frame pixel advances for walking, indexed by moveFrame and taken from the sprite.
    */
   byte[] moveOffsetsX;
   byte[] moveOffsetsY;
   /**
    * Amount added to curX/curY along each moving axis when a step finishes.
    */
   byte stepSize;
   /**
    * Frames in a horizontal or diagonal step, half of frameDurations[1]; stepHalf is used instead
    * for purely vertical steps.
    */
   byte stepTotal;
   byte stepHalf;
   /**
    * Source of the death animation: the unit's own sprite or the shared GameView.iconImages.
    */
   SpriteLayer displayData;
   /**
    * Snapshot of sprite taken at the start of each three-argument draw.
    */
   SpriteLayer drawData;
   /**
    * Skill-effect sprite held through effectHandle and drawn over casts when effectFlags bit 0 is
    * set; its triggerId tells which effect it holds.
    */
   SpriteLayer effectData;
   /**
    * Scheduled task that drives this unit's ticks; each state sets its index field as the tick
    * interval: baseSpeed when idle, speed when walking, 50 after interrupt.
    */
   ScheduledTask animator;
   /**
    * Effect actors attached to this unit. They are filled from pendingPayload and spawnEffect,
    * drawn with the unit, and cleared by dispose and interrupt.
    */
   TimedEffect stats;
   MainUser config;
   /**
    * Cache entry of the body sprite for triggerId; it is released when swapped and on dispose.
    */
   CacheEntry skillRes;
   byte moveFrameCount;
   CacheEntry effectHandle;
   /**
    * Effect data given to the constructor; the first applyFrameData that runs with a real sprite
    * applies it and then clears it.
    */
   byte[] pendingPayload;
   /**
    * X offset that centres the label over the sprite; it is recomputed whenever the sprite or
    * position changes.
    */
   short labelX;
   short startGridX;
   /**
    * Idle tick interval, the sprite's modeQ times 50.
    */
   short baseSpeed;
   /**
    * Walking tick interval, derived from each step's depth and the queue length; it is raised to
    * at least 50 when more than one step is queued.
    */
   short speed;
   /**
    * Overlay animation created once per unit, with its style picked by labelStyle and its position
    * kept relative to startX/startY.
    */
   FrameAnimation auraSprite;
   /**
    * Index into colors for the name label, so values 0 to 4 are valid.
    */
   byte colorIndex;
   byte labelStyle;
   /**
    * Flags of the current skill hit: bit 0 draws effectData over the cast, values above 1 spawn a
    * FightEffect, and 0 sets the target's mode at the end of the cast.
    */
   byte effectFlags;
   /**
    * Number of queued PathSteps; the more there are, the faster the walking interval.
    */
   short queueCount;
   /**
    * Set to 1 by interrupt; the next tick while mode is 1 switches to the death animation and
    * clears it.
    */
   byte stateFlag;
   /**
    * Tile the unit left at the start of the current step.
    */
   short curX;
   short curY;
   int lockId;
   /**
    * Draw layer passed to buffPanel.drawSprite: 9 for hidden 0, 10 otherwise.
    */
   byte layer;
   /**
    * Name label colours, selected by colorIndex.
    */
   public static final int[] colors = new int[]{-2170129, -15337473, -336842, -8128221, -977409};

   /**
    * Places the unit on tile (entryGridX, entryGridY) and resolves its sprite; if the cache
    * already holds a loaded entry (state 2), that entry and the effect payload are applied at
    * once.
    */
   public BattleUnit(GameView lay, String name, long gainedExp, short charId, short skillId, short col, short entryGridX, short entryGridY, byte awardLevel, byte vipFlag, byte vipLevel, boolean autoCast, byte debutFlag, byte animFlag, byte[] data) {
      this.game = lay;
      this.triggerId = skillId;
      this.index = charId;
      this.uid = gainedExp;
      this.collidable = autoCast;
      this.flipped = false;
      this.colorIndex = debutFlag;
      this.labelStyle = animFlag;
      this.lastDir = 0;
      this.hitState = 0;
      this.mode = 1;
      this.timer = 0;
      this.startGridX = col;
      this.offsetX = entryGridX;
      this.offsetY = entryGridY;
      this.curX = this.offsetX;
      this.curY = this.offsetY;
      this.hitboxIndex = awardLevel;
      this.hidden = vipLevel;
      this.stateFlag = 0;
      this.stage = 0;
      this.kind = 1;
      this.sprite = null;
      this.label = name.trim();
      this.lockId = -1;
      this.flags = 0;
      this.solid = false;
      this.active = false;
      this.frameIndex = vipFlag;
      this.stepTotal = 4;
      this.stepHalf = 2;
      this.frameIndex = 0;
      this.config = GameScene2.mapView;
      this.stats = new TimedEffect();
      if(this.hidden == 0) {
         this.layer = 9;
      } else {
         this.layer = 10;
      }

      // The tag is appended before any applyFrameData call, so labelX is measured on the final
      // label.
      switch(this.hidden) {
      case 3:
         this.label = this.label + "[宠物]";
         break;
      case 4:
         this.label = this.label + "[召唤]";
         break;
      case 5:
         this.label = this.label + "[镖车]";
      }

      // getSprite may return null or an entry still loading; in both cases the placeholder path
      // requests a load, which answers with message -21 to this unit.
      this.skillRes = SpriteLoader.cache.getSprite(this.triggerId);
      if(this.skillRes != null && this.skillRes.state == 2) {
         this.pendingPayload = data;
         this.applyFrameData((SpriteLayer)this.skillRes.value);
      } else {
         // Show the placeholder sprite until the real one has been loaded.
         this.applyFrameData(this.game.imageSet10);
         // Stored after the placeholder applyFrameData on purpose: that call sees null, so the
         // payload is applied once, on the next applyFrameData.
         this.pendingPayload = data;
         GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
      }

      this.config.buffPanel.dirty = true;
   }

   // Applies a loaded sprite layout: screen position, animation timing and the aura overlay.
   private void applyFrameData(SpriteLayer res) {
      // Top-left pixel is the tile times the tile size minus the sprite size: tile 10, tile width
      // 24 and sprite width 30 give 210.
      this.originX = (short)(this.offsetX * MainUser.tileWidth - res.width);
      this.originY = (short)(this.offsetY * MainUser.tileHeight - res.height);
      // A modeQ of 4 gives an idle interval of 200.
      this.baseSpeed = (short)(res.modeQ * 50);
      // The animator is scheduled once and afterwards only its interval changes, so re-applying a
      // sprite adds no second task.
      if(this.animator == null) {
         this.animator = GameScene2.imageCacheC.schedule(this, this.baseSpeed);
      }

      this.animator.index = this.baseSpeed;
      // Centres the label across the sprite's startY, used here as its width: a sprite 60 wide and
      // a label 40 wide give labelX 10.
      this.labelX = (short)((int)((res.startY - GameView.paint.measureText(this.label)) / 2.0F));
      this.startX = (short)(this.originX - this.game.cameraX);
      this.startY = (short)(this.originY - this.game.cameraY);
      this.hitboxes = res.cells;
      this.sprite = res;
      if(this.auraSprite == null) {
         if(this.labelStyle == 1) {
            this.auraSprite = new FrameAnimation(this, this.game, (byte)4, (byte)3);
         } else {
            this.auraSprite = new FrameAnimation(this, this.game, (byte)2, (byte)1);
         }
      }

      // The aura receives the new layout first, because its posX/posY are read right after.
      this.auraSprite.handleMessage(0, 0, -4, 0, res);
      this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
      this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
      this.stepSize = this.sprite.modeR;
      this.moveOffsetsX = this.sprite.codes;
      this.moveOffsetsY = this.sprite.flags8;
      this.frameDurations = this.sprite.attributes;
      // A frameDurations[1] of 8 gives stepTotal 4 and stepHalf 2.
      this.stepTotal = (byte)(this.frameDurations[1] / 2);
      this.stepHalf = (byte)(this.stepTotal / 2);
      // While walking, the interval stays at the step speed instead of the baseSpeed set above.
      if(this.frameIndex == 1) {
         this.animator.index = this.speed;
      }

      this.castFrameCount = this.frameDurations[2];
      // With levelT 1 the sprite itself supplies death row 3; otherwise the shared iconImages
      // animation is centred over the aura.
      if(res.levelT == 1) {
         this.mountX = 0;
         this.mountY = 0;
         this.displayData = res;
         this.mountAnimType = 3;
      } else {
         // Use the shared death animation and take its frame count into a private copy.
         this.displayData = GameView.iconImages;
         this.mountX = (short)(this.auraSprite.posX - this.displayData.startY / 2 + this.auraSprite.sprite.startY / 2);
         this.mountY = (short)(this.auraSprite.posY - this.displayData.startX);
         this.mountAnimType = 0;
         // Copied so that setting frameDurations[3] leaves res.attributes unchanged.
         this.frameDurations = new byte[res.attributes.length];
         System.arraycopy(res.attributes, 0, this.frameDurations, 0, this.frameDurations.length);
         this.frameDurations[3] = this.displayData.attributes[0];
      }

      if(this.pendingPayload != null) {
         // The entry count is the payload length divided by tileColumns; the payload is cleared so
         // it is applied only once.
         GameView.loadActorEffects(this, this.stats, (byte)(this.pendingPayload.length / GameView.tileColumns), this.pendingPayload, 0);
         this.pendingPayload = null;
      }

   }

   // Removes and returns the head of the pending move queue, or null when it is empty.
   private PathStep dequeueAction() {
      PathStep p = null;
      synchronized(this) {
         if(this.queueHead != null) {
            p = this.queueHead;
            this.queueHead = p.next;
            // Clearing the tail on the last removal lets queueAction start a new list from an
            // empty queue.
            if(this.queueHead == null) {
               this.queueTail = null;
            }

            --this.queueCount;
         }

         return p;
      }
   }

   @Override
   public final void dispose() {
      // Once stage is 1, later -21 results only release their entry, ticks return early and draw
      // skips the unit.
      this.stage = 1;
      if(this.config.hasTarget && this.config.target == this) {
         this.config.clearTarget();
         GameScene2.connection.sendPing();
      }

      this.active = false;
      if(this.skillRes != null) {
         SpriteLoader.cache.releaseSprite(this.skillRes);
         this.skillRes = null;
      }

      if(this.effectHandle != null) {
         SpriteLoader.cache.releaseSprite(this.effectHandle);
         this.effectHandle = null;
      }

      if(this.auraSprite != null) {
         this.auraSprite.dispose();
      }

      if(this.animator != null) {
         AnimationThread.cancelTask(this.animator);
         this.animator = null;
      }

      GameView.clearActors(this.stats);
      this.config.buffPanel.dirty = true;
   }

   @Override
   protected final void handleMessage(int x, int y, int code, int data, Object payload) {
      switch(code) {
      case -100:
         // Every accepted reload sets timer to 1, and only -21 clears it, so further -100 messages
         // are ignored until a load result arrives.
         if(data == 1 && this.timer == 0) {
            CacheEntry oldRes = this.skillRes;
            this.skillRes = SpriteLoader.cache.getSprite(this.triggerId);
            if(oldRes != null) {
               SpriteLoader.cache.releaseSprite(oldRes);
            }
            if(this.skillRes != null && this.skillRes.state == 2) {
               this.applyFrameData((SpriteLayer)this.skillRes.value);
            } else {
               GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
            }

            this.timer = 1;
         }
         break;
      case -39:
         // Places the unit directly on tile (x, y), returns it to idle and recomputes its pixel,
         // screen, label and aura positions.
         this.offsetX = (short)x;
         this.offsetY = (short)y;
         this.curX = this.offsetX;
         this.curY = this.offsetY;
         this.originX = (short)(this.offsetX * MainUser.tileWidth - this.sprite.width);
         this.originY = (short)(this.offsetY * MainUser.tileHeight - this.sprite.height);
         this.frameIndex = 0;
         this.labelX = (short)((int)((this.sprite.startY - GameView.paint.measureText(this.label)) / 2.0F));
         this.startX = (short)(this.originX - this.game.cameraX);
         this.startY = (short)(this.originY - this.game.cameraY);
         this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
         this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
         this.game.requestRedraw();
         break;
      case -38:
         // Pushes the action onto the front of the list that the three-argument draw walks; draw
         // unlinks it once its stage is 1.
         Action action = (Action)payload;
         action.parent = this.parent2;
         this.parent2 = action;
         break;
      case -37:
         // With solid false the name label is hidden until update sets it again.
         this.solid = false;
         if(this.auraSprite != null) {
            this.auraSprite.pause();
         }

         this.game.requestRedraw();
         break;
      case -21:
         // Sprite resource finished loading.
         this.timer = 0;
         // A result that arrives after dispose only releases the entry it brought.
         if(this.stage == 1) {
            SpriteLoader.cache.releaseSprite((CacheEntry)payload);
            return;
         }

         // Only y 0 installs the entry; other values leave the current sprite in place.
         if(y == 0) {
            if(this.skillRes != null) {
               SpriteLoader.cache.releaseSprite(this.skillRes);
            }

            this.skillRes = (CacheEntry)payload;
            this.applyFrameData((SpriteLayer)this.skillRes.value);
            this.game.requestRedraw();
            // When the player's own slot holds this unit (slot 2 for hidden 3, slot 1 for hidden
            // 4, slot 3 or 4 for hidden 5 or 6), matched by lastTickTime equal to uid, that slot
            // gets the new sprite too.
            switch(this.hidden) {
            case 3:
               if(this.config.unitSlots[2] != null && this.config.unitSlots[2].lastTickTime == this.uid) {
                  this.config.unitSlots[2].setFrame(this.sprite);
               }
               break;
            case 4:
               if(this.config.unitSlots[1] != null && this.config.unitSlots[1].lastTickTime == this.uid) {
                  this.config.unitSlots[1].setFrame(this.sprite);
               }
               break;
            case 5:
            case 6:
               if(this.config.unitSlots[3] != null && this.config.unitSlots[3].lastTickTime == this.uid) {
                  this.config.unitSlots[3].setFrame(this.sprite);
               } else if(this.config.unitSlots[4] != null && this.config.unitSlots[4].lastTickTime == this.uid) {
                  this.config.unitSlots[4].setFrame(this.sprite);
               }
            }
         }
         break;
      case -9:
         // Animation tick.
         if(this.stage == 1) {
            return;
         }

         // The death animation starts only once mode is 1 and uses the shared animation's
         // interval; a modeQ of 3 gives 150.
         if(this.stateFlag == 1 && this.mode == 1) {
            this.frameIndex = 3;
            this.animator.index = GameView.iconImages.modeQ * 50;
            this.hitFrame = 0;
            this.game.requestRedraw();
            this.stateFlag = 0;
         } else if(this.frameIndex == 1) {
            // A step ends after moveFrameCount frames: 4 for a diagonal step with stepTotal 4, 2
            // for a vertical one.
            if(this.moveFrameIndex + 1 >= this.moveFrameCount) {
               // Current step finished; start the next queued move or return to idle.
               if(this.stepDirX > 0) {
                  this.curX += this.stepSize;
               } else if(this.stepDirX < 0) {
                  this.curX -= this.stepSize;
               }

               if(this.stepDirY > 0) {
                  this.curY += this.stepSize;
               } else if(this.stepDirY < 0) {
                  this.curY -= this.stepSize;
               }

               this.flipped = !this.flipped;
               PathStep next = this.dequeueAction();
               // With no step left, the unit goes back to idle at its current tile and the idle
               // interval is restored.
               if(next == null) {
                  this.actionFrame = 0;
                  this.frameIndex = 0;
                  this.animator.index = this.baseSpeed;
                  this.originX = (short)(this.offsetX * MainUser.tileWidth - this.sprite.width);
                  this.originY = (short)(this.offsetY * MainUser.tileHeight - this.sprite.height);
                  this.startX = (short)(this.originX - this.game.cameraX);
                  this.startY = (short)(this.originY - this.game.cameraY);
                  this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
                  this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
                  this.game.requestRedraw();
                  return;
               }

               this.stepDirX = 0;
               this.stepDirY = 0;
               this.moveFrameCount = this.stepTotal;
               // With depth 100 and stepTotal 4 the interval is (500-100)/4 = 100; with queueCount
               // 2 it drops by 100*30*2/100 = 60 to 40, which is then raised to 50.
               this.speed = (short)((500 - next.depth) / this.stepTotal);
               if(this.queueCount > 1) {
                  this.speed = (short)(this.speed - this.speed * 30 * this.queueCount / 100);
                  if(this.speed < 50) {
                     this.speed = 50;
                  }
               }

               // curX/curY keep the old tile, and the comparisons below read offsetX/offsetY after
               // moveUnit returns to get each axis direction.
               this.curX = this.offsetX;
               this.curY = this.offsetY;
               this.game.moveUnit(this.uid, this.offsetX, this.offsetY, next.offsetX, next.offsetY);
               if(this.curY > this.offsetY) {
                  this.stepDirY = -1;
               } else if(this.curY < this.offsetY) {
                  this.stepDirY = 1;
               }

               if(this.curX > this.offsetX) {
                  this.stepDirX = -1;
               } else if(this.curX < this.offsetX) {
                  this.stepDirX = 1;
               } else {
                  // A purely vertical step plays only stepHalf frames, and each frame applies the
                  // Y offset twice.
                  this.moveFrameCount = this.stepHalf;
               }

               this.actionFrame = 0;
               // The facing follows the step direction.
               this.hitboxIndex = MainUser.directionOf(this.stepDirX, this.stepDirY);
               this.animator.index = this.speed;
               this.moveFrameIndex = 0;
               // The first frame's offset is applied right away, so the step begins moving on this
               // tick.
               if(this.flipped) {
                  this.moveFrame = this.stepTotal;
               } else {
                  this.moveFrame = 0;
               }

               if(this.stepDirX > 0) {
                  this.originX += this.moveOffsetsX[this.moveFrame];
               } else if(this.stepDirX < 0) {
                  this.originX -= this.moveOffsetsX[this.moveFrame];
               }

               if(this.stepDirX == 0) {
                  if(this.stepDirY > 0) {
                     this.originY += this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  } else if(this.stepDirY < 0) {
                     this.originY -= this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  }
               } else if(this.stepDirY > 0) {
                  this.originY += this.moveOffsetsY[this.moveFrame];
               } else if(this.stepDirY < 0) {
                  this.originY -= this.moveOffsetsY[this.moveFrame];
               }

               this.startX = (short)(this.originX - this.game.cameraX);
               this.startY = (short)(this.originY - this.game.cameraY);
               this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
               this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
            } else {
               // Mid-step: advance one frame and add that frame's offsets to the pixel position.
               ++this.moveFrameIndex;
               ++this.moveFrame;
               if(this.stepDirX > 0) {
                  this.originX += this.moveOffsetsX[this.moveFrame];
               } else if(this.stepDirX < 0) {
                  this.originX -= this.moveOffsetsX[this.moveFrame];
               }

               if(this.stepDirX == 0) {
                  if(this.stepDirY > 0) {
                     this.originY += this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  } else if(this.stepDirY < 0) {
                     this.originY -= this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  }
               } else if(this.stepDirY > 0) {
                  this.originY += this.moveOffsetsY[this.moveFrame];
               } else if(this.stepDirY < 0) {
                  this.originY -= this.moveOffsetsY[this.moveFrame];
               }

               this.startX = (short)(this.originX - this.game.cameraX);
               this.startY = (short)(this.originY - this.game.cameraY);
               this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
               this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
            }

            this.game.requestRedraw();
         } else if(this.active) {
            switch(this.frameIndex) {
            case 0:
               // After interrupt (flags 1), idle frames stop advancing and the interval drops to
               // 50.
               if(this.flags == 1) {
                  this.animator.index = 50;
               } else {
                  // lastDir drives the idle pause. At the end of a loop 0 becomes 1, and 1 becomes
                  // -1 with a random interval; on the next tick -1 restores baseSpeed and becomes
                  // 0. So a pause follows every second full loop, and never when endX is -1.
                  if(this.lastDir == -1) {
                     this.animator.index = this.baseSpeed;
                     this.lastDir = 0;
                  }

                  if(this.actionFrame + 1 >= this.frameDurations[0]) {
                     this.actionFrame = 0;
                     // Insert a random pause between idle loops.
                     if(this.sprite.endX != -1 && this.lastDir == 1) {
                        this.animator.index = this.game.randomBetween((int)this.sprite.endX, (int)this.sprite.endY);
                        this.lastDir = -1;
                     } else {
                        this.lastDir = 1;
                     }
                  } else {
                     ++this.actionFrame;
                  }

                  this.game.requestRedraw();
               }
               break;
            case 1:
            default:
               break;
            case 2:
               // A cast plays castFrameCount frames and then returns to idle, optionally waiting a
               // random interval between endX and endY.
               if(this.castFrame + 1 >= this.castFrameCount) {
                  this.actionFrame = 0;
                  this.frameIndex = 0;
                  if(this.sprite.endX != -1) {
                     this.animator.index = this.game.randomBetween((int)this.sprite.endX, (int)this.sprite.endY);
                  }

                  // For a BattleUnit target, setting mode to 1 lets a pending interrupt start its
                  // death animation on its next tick.
                  if(this.effectFlags == 0 && this.targetUnit != null) {
                     this.targetUnit.mode = 1;
                  }
               } else {
                  ++this.castFrame;
               }

               this.game.requestRedraw();
               break;
            case 3:
               // Once all frameDurations[3] death frames have played, the game removes the unit by
               // uid and tile.
               if(this.hitFrame + 1 >= this.frameDurations[3]) {
                  this.game.removeUnitById(this.uid, this.offsetX, this.offsetY);
                  this.game.requestRedraw();
               } else {
                  ++this.hitFrame;
                  this.game.requestRedraw();
               }
            }
         }
         break;
      case 1:
         this.game.requestRedraw();
      }

   }

   @Override
   protected final void draw(Canvas canvas, Paint paint) {
      if(!this.collidable && this.active && this.solid) {
         paint.setColor(-16777216);
         FrameRect frame;
         // The death state takes its boxes from row 1, so this method reads hitboxes only for rows
         // 0 to 2.
         if(this.frameIndex == 3) {
            frame = this.hitboxes[1][this.hitboxIndex];
         } else {
            frame = this.hitboxes[this.frameIndex][this.hitboxIndex];
         }

         // Name with a one-pixel shadow.
         canvas.drawText(this.label, (float)(this.startX + this.labelX - 1), (float)(this.startY + 1 + frame.y - GameView.fontAscent), paint);
         paint.setColor(colors[this.colorIndex]);
         canvas.drawText(this.label, (float)(this.startX + this.labelX), (float)(this.startY + frame.y - GameView.fontAscent), paint);
      }

   }

   /**
    * Turns an EffectInfo into a visual by layer: 0 and 1 create a NumberSprite from imageSet3 or
    * imageSet4, 2 adds a TimedEffect to stats, and any other layer shows nothing.
    */
   protected final void spawnEffect(EffectInfo e) {
      switch(e.layer) {
      case 0:
         new NumberSprite(this.game, this, this.game.imageSet3, e.frameCount, e.delay);
         return;
      case 1:
         new NumberSprite(this.game, this, this.game.imageSet4, e.frameCount, e.delay);
         return;
      case 2:
         GameView.insertActor(this.stats, new TimedEffect(this, e.delay, 0, (short)95, (short)0, (short)0, (short)0, (short)0, (byte)1, (byte)1, (byte)0, (byte)0), 0);
         return;
      default:
      }
   }

   /**
    * Starts a cast for a skill hit. It makes sure effectData holds the effect sprite for res.x,
    * finds the target, may spawn a FightEffect, faces the target and enters state 2 with 700 -
    * res.dy spread over the cast frames. Nothing happens until the unit has a sprite and has been
    * drawn.
    */
   protected final void onSkillHit(Record res) {
      if(this.sprite != null && this.active) {
         // An effect sprite for another id is released before a new one is loaded, so at most one
         // effectHandle is held.
         if(this.effectData != null && this.effectData.triggerId != res.x) {
            SpriteLoader.cache.releaseSprite(this.effectHandle);
            this.effectHandle = null;
            this.effectData = null;
         }

         // A res.x of 0 or less loads no effect sprite; a failed load logs the id and abandons the
         // cast.
         if(this.effectData == null && res.x > 0) {
            this.effectHandle = SpriteLoader.loadFrameSet(res.x);
            if(this.effectHandle == null) {
               if(this.effectData == null) {
                  System.err.println("没有找到技能资源 GID=" + res.x);
                  return;
               }
            } else {
               this.effectData = (SpriteLayer)this.effectHandle.value;
            }
         }

         this.effectFlags = res.flags0;
         this.targetUnit = this.game.findUnitById(res.endTime, res.height, res.dx);
         // The total cast time is 700 - res.dy: a res.dy of 100 gives 600, so with 6 cast frames
         // each frame lasts 100.
         int i = 700 - res.dy;
         // A FightEffect is spawned only for flags above 1 and a target that is not disposed.
         if(res.flags0 > 1 && this.targetUnit != null && this.targetUnit.stage != 1) {
            new FightEffect(this, this.game, this.targetUnit, this.effectData, (short)i, this.effectFlags);
         }

         // Resets the idle or walking frame counter that the cast interrupts.
         switch(this.frameIndex) {
         case 0:
            this.actionFrame = 0;
            break;
         case 1:
            this.moveFrame = 0;
         }

         this.castFrame = 0;
         // Faces from this tile toward the target's tile.
         this.hitboxIndex = GameView.computeDirection(this.offsetX, this.offsetY, res.height, res.dx);
         this.animator.time = System.currentTimeMillis();
         this.animator.index = i / this.castFrameCount;
         this.castFrame = 0;
         this.frameIndex = 2;
         this.game.requestRedraw();
      }

   }

   /**
    * Switches the body sprite to a new id: it takes the cached entry, releases the old one, and
    * either applies the new entry at once when loaded (state 2) or requests a load answered by
    * -21. The same id does nothing.
    */
   public final void setSkillId(short skillId) {
      if(this.triggerId != skillId) {
         this.triggerId = skillId;
         CacheEntry oldRes = this.skillRes;
         this.skillRes = SpriteLoader.cache.getSprite(this.triggerId);
         if(oldRes != null) {
            SpriteLoader.cache.releaseSprite(oldRes);
         }
         if(this.skillRes != null && this.skillRes.state == 2) {
            this.applyFrameData((SpriteLayer)this.skillRes.value);
         } else {
            GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
         }
      }

   }

   /**
    * Appends a move to tile (x, y) with timing value d. If the unit is idle and has a sprite, the
    * oldest step starts at once; while walking, ticks take the steps in order.
    */
   public final void queueAction(short x, short y, short d) {
      PathStep p = new PathStep();
      p.offsetX = x;
      p.offsetY = y;
      p.depth = d;
      synchronized(this) {
         if(this.queueTail == null) {
            this.queueTail = p;
            this.queueHead = p;
         } else {
            this.queueTail.next = p;
            this.queueTail = p;
         }

         ++this.queueCount;
      }

      // Without a sprite the step stays queued, because ticks take steps only while walking.
      if(this.sprite != null) {
         this.config.buffPanel.dirty = true;
         if(this.frameIndex == 1) {
            // Already walking: speed up when moves pile up.
            if(this.queueCount > 1) {
               // A speed of 100 with 3 steps queued drops by 100*20*3/100 = 60 to 40, which is
               // then raised to 50.
               this.speed = (short)(this.speed - this.speed * 20 * this.queueCount / 100);
               if(this.speed < 50) {
                  this.speed = 50;
               }
            }

         } else {
            // Idle: start the oldest queued step now.
            PathStep next = this.dequeueAction();
            // Depth 100 and stepTotal 4 give 100, which the next line cuts by 10% to 90.
            this.speed = (short)((500 - next.depth) / this.stepTotal);
            this.speed = (short)(this.speed - this.speed * 0.1D);
            if(this.queueCount > 1) {
               this.speed = (short)(this.speed - this.speed * 20 * this.queueCount / 100);
               if(this.speed < 50) {
                  this.speed = 50;
               }
            }

            this.curX = this.offsetX;
            this.curY = this.offsetY;
            this.game.moveUnit(this.uid, this.offsetX, this.offsetY, next.offsetX, next.offsetY);
            // If offsetX/offsetY match the old tile after moveUnit, the unit is placed idle on
            // that tile instead of walking.
            if(this.curX == this.offsetX && this.curY == this.offsetY) {
               this.originX = (short)(this.offsetX * MainUser.tileWidth - this.sprite.width);
               this.originY = (short)(this.offsetY * MainUser.tileHeight - this.sprite.height);
               this.frameIndex = 0;
               this.labelX = (short)((int)((this.sprite.startY - GameView.paint.measureText(this.label)) / 2.0F));
               this.startX = (short)(this.originX - this.game.cameraX);
               this.startY = (short)(this.originY - this.game.cameraY);
               this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
               this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
               this.game.requestRedraw();
            } else {
               this.stepDirX = 0;
               this.stepDirY = 0;
               this.moveFrameCount = this.stepTotal;
               if(this.curY > this.offsetY) {
                  this.stepDirY = -1;
               } else if(this.curY < this.offsetY) {
                  this.stepDirY = 1;
               }

               if(this.curX > this.offsetX) {
                  this.stepDirX = -1;
               } else if(this.curX < this.offsetX) {
                  this.stepDirX = 1;
               } else {
                  this.moveFrameCount = this.stepHalf;
               }

               this.actionFrame = 0;
               this.hitboxIndex = MainUser.directionOf(this.stepDirX, this.stepDirY);
               this.animator.time = System.currentTimeMillis();
               this.animator.index = this.speed;
               this.moveFrameIndex = 0;
               if(this.flipped) {
                  this.moveFrame = this.stepTotal;
               } else {
                  this.moveFrame = 0;
               }

               if(this.stepDirX > 0) {
                  this.originX += this.moveOffsetsX[this.moveFrame];
               } else if(this.stepDirX < 0) {
                  this.originX -= this.moveOffsetsX[this.moveFrame];
               }

               if(this.stepDirX == 0) {
                  if(this.stepDirY > 0) {
                     this.originY += this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  } else if(this.stepDirY < 0) {
                     this.originY -= this.moveOffsetsY[this.moveFrame] + this.moveOffsetsY[this.moveFrame];
                  }
               } else if(this.stepDirY > 0) {
                  this.originY += this.moveOffsetsY[this.moveFrame];
               } else if(this.stepDirY < 0) {
                  this.originY -= this.moveOffsetsY[this.moveFrame];
               }

               this.startX = (short)(this.originX - this.game.cameraX);
               this.startY = (short)(this.originY - this.game.cameraY);
               // With frameIndex 1, the -9 tick takes over the remaining steps.
               this.frameIndex = 1;
               this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
               this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
               this.game.requestRedraw();
            }
         }
      }

   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int extra) {
      this.drawData = this.sprite;
      if(!this.collidable && this.displayData != null && this.drawData != null && this.stage != 1) {
         // With extra 1, the screen position is recomputed from the current camera.
         if(extra == 1) {
            this.startX = (short)(this.originX - this.game.cameraX);
            this.startY = (short)(this.originY - this.game.cameraY);
            this.auraSprite.originX = (short)(this.startX + this.auraSprite.posX);
            this.auraSprite.originY = (short)(this.startY + this.auraSprite.posY);
         }

         // The first successful draw enables ticks, skill hits and the name label, which all check
         // active.
         this.active = true;
         this.auraSprite.draw(canvas, paint, extra);
         if(this.drawData == this.game.imageSet10) {
            this.drawData.drawBlock(this.startX, this.startY, (byte)0, (byte)0, this.actionFrame, canvas);
         } else {
            switch(this.frameIndex) {
            case 0:
               this.drawData.drawBlock(this.startX, this.startY, (byte)0, this.hitboxIndex, this.actionFrame, canvas);
               break;
            case 1:
               this.drawData.drawBlock(this.startX, this.startY, (byte)1, this.hitboxIndex, this.moveFrame, canvas);
               break;
            case 2:
               this.drawData.drawBlock(this.startX, this.startY, (byte)2, this.hitboxIndex, this.castFrame, canvas);
               // Bit 0 of effectFlags overlays the effect sprite on the same frame as the cast.
               if((this.effectFlags & 1) > 0) {
                  this.effectData.drawBlock(this.startX, this.startY, (byte)0, this.hitboxIndex, this.castFrame, canvas);
               }
               break;
            case 3:
               // The death animation is shifted by mountX/mountY and drawn from row mountAnimType.
               this.displayData.drawBlock(this.startX + this.mountX, this.startY + this.mountY, this.mountAnimType, (byte)0, this.hitFrame, canvas);
            }
         }

         // Draw attached actions, unlinking the finished ones.
         Action node = this.parent2;
         Action prev = null;
         while(node != null) {
            if(node.stage == 1) {
               if(prev == null) {
                  this.parent2 = node.parent;
               } else {
                  prev.parent = node.parent;
               }

               node = node.parent;
               continue;
            }

            node.draw(canvas, paint, 0);
            prev = node;
            node = node.parent;
         }

         GameView.drawActors(canvas, paint, this.stats);
         this.config.buffPanel.drawSprite(this.layer, this.originX, this.originY);
         return true;
      } else {
         return false;
      }
   }

   @Override
   protected final byte update() {
      if(this.sprite != null) {
         this.solid = true;
      }

      switch(this.hidden) {
      case 3:
         if(this.config.petUnit == this) {
            return 0;
         }
         break;
      case 4:
         if(this.config.summonUnit == this) {
            return 0;
         }
         break;
      case 5:
      case 6:
         if(this.config.unitSlots[3] == null || this.config.unitSlots[3].lastTickTime != this.uid) {
            if(this.config.unitSlots[4] == null || this.config.unitSlots[4].lastTickTime != this.uid) {
               break;
            }
         }

         return 0;
      }

      this.game.game.addToGrid(this, true);
      this.auraSprite.update();
      return 0;
   }

   @Override
   protected final int getDamage() {
      if(this.hidden == 3 && this.config.petUnit == this) {
         return 0;
      } else if(this.hidden == 4 && this.config.summonUnit == this) {
         return 0;
      } else if((this.hidden == 5 || this.hidden == 6) && (this.config.unitSlots[3] != null && this.config.unitSlots[3].lastTickTime == this.uid || this.config.unitSlots[4] != null && this.config.unitSlots[4].lastTickTime == this.uid)) {
         return 0;
      } else {
         if(GameView.touchController.skillSlot != null) {
            if(GameView.touchController.skillSlot.kind == 4) {
               // Ground-targeted skill: aim at this unit's tile.
               FrameBox box = new FrameBox();
               box.left = this.offsetX;
               box.top = this.offsetY;
               TimedSprite marker = new TimedSprite((GameView)null, box);
               marker.kind = 10;
               this.config.useSkill(GameView.touchController.skillSlot, marker);
            } else {
               this.config.useSkill(GameView.touchController.skillSlot, this);
            }
         } else {
            this.config.onUnitClick(this);
         }

         this.game.game.hasTarget = true;
         GameView.touchController.setMarker((byte)-1, (short)0, (short)0);
         return 1;
      }
   }

   @Override
   protected final int getCost() {
      return 0;
   }

   /**
    * Begins the unit's death: flags 1 stops idle frames, and stateFlag 1 makes the next tick with
    * mode 1 play the death animation, which ends in removal. If the player targets this unit, the
    * stance is reset when inStance is 0, otherwise the target is cleared.
    */
   protected final void interrupt() {
      this.flags = 1;
      this.stateFlag = 1;
      this.animator.index = 50;
      GameView.clearActors(this.stats);
      if(this.config.target == this) {
         if(this.config.inStance == 0) {
            this.config.setStance((byte)0, (byte)0, false);
         } else {
            this.config.clearTarget();
         }
      }

   }
}
