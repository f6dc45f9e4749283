/*
 * Draws a bordered button that shows one item from a grid and, when activated, opens that grid as
 * a drop-down panel placed next to it. Pressing the button (update) switches it to the press
 * colors and, when the auto-focus flag is set, opens the panel at once. resolveIndex opens the
 * panel too, and both then run an attached script or notify the owner. While the panel is open it
 * holds the touch controller's target; pause hands the previous target back, hides the panel and
 * grid, and restores the normal colors. The item drawn on the button is grid.activeCells[0], which
 * refresh and messages -14, -13 and -4 pick up again.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ActorSprite extends Entity {
   int borderColor;
   int normalFill;
   int pressFill;
   int normalStroke;
   int pressStroke;
   int activeFill;
   int activeStroke;
   GameView registry;
   Panel panel;
   GridView grid;
   NumberDisplay display;
   /**
    * Touch target saved when the panel takes focus, so that pause can give it back.
    */
   Action previousFocus;
   /**
    * Set once the panel has been added to the engine's layer, so it is added at most once however
    * often it opens.
    */
   boolean registered;
   boolean autoFocus;
   boolean showCursor;
   String hint;

   public ActorSprite(MetricsSource listener, GameView registry, byte[] data, short id, byte mode, byte subMode, byte style, int panelValue, byte[] colors, byte[] cellData, int cellWidth, int cellHeight, int left, int top, int boxWidth, int boxHeight, short depth, int extra, String label, WidgetGroup container, String hint, Object tag) {
      super(listener, data, id, mode, subMode, style, left, top, boxWidth, boxHeight, depth, extra, label, container, (byte)0, tag);
      // These are the defaults, kept when colors is null or shorter than 16 bytes.
      this.borderColor = -16777200;
      this.normalFill = -16715536;
      this.pressFill = -16715760;
      this.normalStroke = -16715760;
      this.pressStroke = -987120;
      this.registry = registry;
      this.hint = hint;
      // The reads start at offsets 0, 3, 7, 10 and 13. The read at 3 uses a different method and
      // the next one starts four bytes later, so the last read begins at 13 and the 16-byte check
      // covers it.
      if (colors != null && colors.length >= 16) {
         this.borderColor = GameConnection.readInt24(colors, 0);
         this.normalFill = GameConnection.readIntBigEndian(colors, 3);
         this.pressFill = GameConnection.readInt24(colors, 7);
         this.normalStroke = GameConnection.readInt24(colors, 10);
         this.pressStroke = GameConnection.readInt24(colors, 13);
      }

      // Flag bit 1 sets the normal fill to -1, which draw skips because it fills only when the
      // color is positive.
      if (GameConnection.hasFlag(this.flags4, 1)) {
         this.normalFill = -1;
      }

      // The panel takes the cell width and height as its size and gets the grid as its child. It
      // is added to the engine's layer only when it first opens.
      this.panel = new Panel(this.owner, registry, null, (short)5, (byte)0, (byte)0, (byte)2, panelValue, (short)0, 0, 0, cellWidth, cellHeight, (short)0, 0, depth, 0, null, null, (byte)0, (byte)0, (byte)0, null);
      this.grid = new GridView(this.owner, registry, data, (short)0, (byte)0, (byte)0, style, cellData, 0, 0, cellWidth, cellHeight, depth, extra, label, this.panel, this, null);
      this.panel.addChild(this.grid);
      // The grid stays hidden until the panel is opened.
      this.grid.visible = false;
      this.registered = false;
      this.display = null;
      // Flag bit 2097152 makes a press open the panel; bit 4194304 draws the cursor image at the
      // right end of the button.
      this.autoFocus = GameConnection.hasFlag(this.flags4, 2097152);
      this.showCursor = GameConnection.hasFlag(this.flags4, 4194304);
      // draw uses the active pair. update swaps in the press colors and pause restores this normal
      // pair.
      this.activeFill = this.normalFill;
      this.activeStroke = this.normalStroke;
      this.kind = -60;
   }

   @Override
   protected final byte measureFrame(int type, int code, int x, int y) {
      int result;
      // Bounds are inclusive: with offsetX 10 and boundWidth 40, any x from 10 to 50 hits and x 51
      // misses. A miss calls pause, which closes the panel unless the panel holds the touch
      // target.
      if (this.offsetX <= x && this.offsetX + this.boundWidth >= x && this.offsetY <= y && this.offsetY + this.boundHeight >= y) {
         result = 100;
      } else {
         this.pause();
         result = -1;
      }

      return (byte)result;
   }

   @Override
   protected final int resolveIndex(int index, short value) {
      // panel.clipping serves as the open flag, so an already open panel is not reset.
      if (!this.panel.clipping) {
         // open the drop-down panel and hand it the focus
         this.clampPanel();
         if (!this.registered) {
            GameView.engine.addToLayer(this.panel);
            this.registered = true;
         }

         // Saved before the panel takes focus so that pause can restore it.
         this.previousFocus = GameView.touchController.target;
         GameView.touchController.target = this.panel;
         this.grid.visible = true;
         this.panel.visible = true;
         this.panel.clipping = true;
         this.panel.focusedChild = this.grid;
         this.grid.update();
         if (this.display != null) {
            // Value 3 sets bits 1 and 2, so draw uses colorOn for the caption and paints the focus
            // frame. Mask 0xfd clears bit 2 on the previously selected cell before the selection
            // jumps to the anchor cell. The touch cursor is then moved to the grid's center.
            this.display.flags6 = 3;
            this.grid.cells[this.grid.selRow][this.grid.selCol].flags6 &= 0xfd;
            this.grid.selRow = this.grid.anchorRow;
            this.grid.selCol = this.grid.anchorCol;
            GameView.touchController.setTouch(this.grid.originX + this.grid.width / 2, this.grid.originY + this.grid.height / 2);
            this.panel.requestRedraw();
         }
      }

      int result;
      // With no dataOne script, a nonzero triggerId is reported to the owner's getPower and the
      // result is 0.
      if (this.dataOne != null) {
         result = GameScene2.sceneBuilder.runScript(this, this.dataOne, index, value);
      } else {
         if (this.triggerId != 0 && this.owner != null) {
            this.owner.getPower(this, this.triggerId);
         }
         result = 0;
      }

      return result;
   }

   // places the panel below the sprite, or above it when there is no room, within the screen
   private void clampPanel() {
      // Example: with screenHeight 480, panel height 200 and button height 30, a button at y 100
      // puts the panel at 130. A button at y 400 would overflow (630), so the panel goes above it
      // at 200. If there is no room either way, the panel sits flush with the bottom edge.
      if (this.originY + this.height + this.panel.height <= GameView.screenHeight) {
         this.panel.originY = (short)(this.originY + this.height);
      } else if (this.originY >= this.panel.height) {
         this.panel.originY = (short)(this.originY - this.panel.height);
      } else {
         this.panel.originY = (short)(GameView.screenHeight - this.panel.height);
      }

      // Example: with screenWidth 320 and panel width 150, a button at x 200 would overflow (350),
      // so the panel is shifted left to 170.
      if (this.panel.width + this.originX <= GameView.screenWidth) {
         this.panel.originX = this.originX;
      } else {
         this.panel.originX = (short)(GameView.screenWidth - this.panel.width);
      }

      // The offsets and the grid origin follow the panel so the grid is drawn where the panel now
      // sits.
      this.panel.originOffsetX = this.panel.originX;
      this.panel.originOffsetY = this.panel.originY;
      this.grid.originX = this.panel.originX;
      this.grid.originY = this.panel.originY;
   }

   @Override
   public final void dispose() {
      // Marks stage 1 and hides the sprite, and disposes of the panel along with it.
      this.stage = 1;
      this.visible = false;
      this.panel.dispose();
   }

   @Override
   protected final void handleMessage(int x, int y, int message, int extra, Object data) {
      switch(message) {
      // These messages go to the superclass first. The shown item is then re-read from the grid's
      // first active cell, which may have changed.
      case -14:
      case -13:
      case -4:
         super.handleMessage(x, y, message, extra, data);
         this.display = this.grid.activeCells[0];
         break;
      case -7:
         // Message -7 is ignored while the sprite is hidden. When the grid is not showing, its
         // lastTime is stamped with the current time, and the message is also passed on to the
         // shown item.
         if (this.visible) {
            if (!this.grid.visible) {
               this.grid.lastTime = System.currentTimeMillis();
            }

            if (this.display != null) {
               this.display.handleMessage(0, 0, -7, 0, null);
            }
            this.widget.requestRedrawAll();
         }
         break;
      default:
         this.widget.handleMessage(x, y, message, extra, data);
         break;
      }
   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int pass) {
      // The button is filled only when the color is positive, so -1 leaves it unfilled. The stroke
      // style set after filling carries over to the border.
      if (this.activeFill > 0) {
         paint.setColor(this.activeFill);
         paint.setStyle(Paint.Style.FILL);
         // Edges are inclusive, hence width - 1 and height - 1.
         canvas.drawRect(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1, paint);
         paint.setStyle(Paint.Style.STROKE);
      }

      paint.setColor(this.borderColor);
      canvas.drawRect(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1, paint);
      if (this.display != null) {
         NumberDisplay shown = this.display;
         // The shown item's frames, caption, digits and focus frame are drawn from the button's
         // top-left corner plus the item's own offsets.
         int x = this.posX;
         short y = this.screenY;
         for (int index = 0; index < shown.frames.length; index++) {
            if (shown.frames[index] != null) {
               shown.frames[index].drawBlock(x, shown.offsetY + y, shown.frameIndices[index], (byte)0, shown.frameCounters[index], canvas);
            }
         }

         if (shown.caption != null) {
            // Bit 1 of flags6, set when the panel opens, selects colorOn.
            if ((shown.flags6 & 1) > 0) {
               paint.setColor(shown.colorOn);
            } else {
               paint.setColor(shown.colorOff);
            }
            canvas.drawText(shown.caption, shown.captionX + x, shown.captionY + y - GameView.fontAscent, paint);
         }

         if (shown.digitSheet != null) {
            SpriteLayer.drawTiles(x, y, shown.digits, canvas);
         }

         // focus frame of the shown item
         if ((shown.flags6 & 2) > 0 && !shown.owner.showSelection) {
            // When the owner's nextData sprite is present, it is drawn instead of the two inset
            // rounded rectangles.
            SpriteLayer focusSprite = shown.owner.nextData;
            if (focusSprite != null) {
               focusSprite.drawBlock(x, y, (byte)0, (byte)0, shown.owner.animFrame, canvas);
            } else {
               paint.setColor(shown.owner.selectionStrokeColor);
               canvas.drawRoundRect(new RectF(x + 1, y + 1, x + 1 + shown.width - 2, y + 1 + shown.height - 2), 6.0F, 6.0F, paint);
               canvas.drawRoundRect(new RectF(x + 2, y + 2, x + 2 + shown.width - 4, y + 2 + shown.height - 4), 6.0F, 6.0F, paint);
            }
         }
      }

      if (this.showCursor) {
         // The cursor image sits 1 px inside the right edge on a filled box of its own width and
         // is centered vertically. With height 30 and a 20 px tall image, it is drawn 5 px below
         // the top.
         int cursorX = this.posX + this.width - GameScene2.cursorImage.getWidth() - 1;
         paint.setColor(-16777216);
         paint.setStyle(Paint.Style.FILL);
         canvas.drawRect(cursorX, this.screenY + 1, cursorX + GameScene2.cursorImage.getWidth(), this.screenY + this.height - 1, paint);
         paint.setStyle(Paint.Style.STROKE);
         canvas.drawBitmap(GameScene2.cursorImage, cursorX, this.screenY + (this.height - GameScene2.cursorImage.getHeight()) / 2, null);
      }

      // Always reports that it drew.
      return true;
   }

   @Override
   protected final void pause() {
      // Does nothing while the panel holds the touch target.
      if (this.panel != GameView.touchController.target) {
         this.activeFill = this.normalFill;
         this.activeStroke = this.normalStroke;
         if (this.visible) {
            if (this.panel.clipping) {
               this.panel.clipping = false;
               this.panel.visible = false;
               this.grid.visible = false;
               GameView.touchController.target = this.previousFocus;
               if (this.registry.firstFrame) {
                  this.registry.frameReady = true;
               } else {
                  this.registry.needsRedraw = true;
               }
            }

            // dataFive runs on every pause of a visible button, whether or not the panel was open,
            // with triggerId as its value.
            if (this.dataFive != null) {
               GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
            }

            this.widget.requestRedrawAll();
         }
      }

   }

   @Override
   protected final byte update() {
      // A hint is handed to the touch controller, which shows it as a bubble.
      if (this.hint != null) {
         GameView.touchController.setMessage(this.hint);
      }

      this.activeFill = this.pressFill;
      this.activeStroke = this.pressStroke;
      // Uses the same opening sequence as resolveIndex, but only when the auto-focus flag is set.
      if (this.autoFocus && !this.panel.clipping) {
         this.clampPanel();
         if (!this.registered) {
            GameView.engine.addToLayer(this.panel);
            this.registered = true;
         }

         this.previousFocus = GameView.touchController.target;
         GameView.touchController.target = this.panel;
         this.grid.visible = true;
         this.panel.visible = true;
         this.panel.clipping = true;
         this.panel.focusedChild = this.grid;
         this.grid.update();
         if (this.display != null) {
            this.display.flags6 = 3;
            this.grid.cells[this.grid.selRow][this.grid.selCol].flags6 &= 0xfd;
            this.grid.selRow = this.grid.anchorRow;
            this.grid.selCol = this.grid.anchorCol;
            GameView.touchController.setTouch(this.grid.originX + this.grid.width / 2, this.grid.originY + this.grid.height / 2);
            this.panel.requestRedraw();
         }
      }

      // dataFour takes precedence; without it, a nonzero triggerId goes to the owner's
      // getCritical.
      if (this.dataFour != null) {
         GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
      } else if (this.triggerId != 0 && this.owner != null) {
         this.owner.getCritical(this, this.triggerId);
      }

      this.widget.requestRedrawAll();
      return 1;
   }

   @Override
   protected final int resolveFlags(int index, short value) {
      int result;
      // Without dataNine, owner.getLevel is called only when triggerId is nonzero, though the id
      // itself is not passed.
      if (this.dataNine != null) {
         result = GameScene2.sceneBuilder.runScript(this, this.dataNine, index, value);
      } else {
         if (this.triggerId != 0 && this.owner != null) {
            this.owner.getLevel(this);
         }
         result = 0;
      }

      return result;
   }

   @Override
   protected final int resolveOffset(int index, short value) {
      // Both of these return 0 when no script is attached.
      return this.dataTwo != null ? GameScene2.sceneBuilder.runScript(this, this.dataTwo, index, value) : 0;
   }

   @Override
   protected final int resolveSize(int index, short value) {
      return this.dataThree != null ? GameScene2.sceneBuilder.runScript(this, this.dataThree, index, value) : 0;
   }

   protected final void refresh() {
      // Re-reads the shown item, requests a redraw and runs dataEight with index -1 and value 0.
      this.display = this.grid.activeCells[0];
      this.widget.requestRedrawAll();
      if (this.dataEight != null) {
         GameScene2.sceneBuilder.runScript(this, this.dataEight, -1, (short)0);
      }

   }
}
