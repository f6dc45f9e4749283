/*
 * A hidden item grid window built from layout resource 36. It is filled from GameView.uiImages,
 * and a sprite layer is requested for it with effect id 20033. Message -21 stores that layer, and
 * message -7 hides the window, empties the grid, removes the window and cancels refreshTimer if
 * one is set. getPower turns a touch on the selected cell into a three-byte item packet on route
 * 33; any other touch hands action 126 to the engine. getLevel forwards Integer.MAX_VALUE to the
 * engine's onAction.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TradeItemPanel extends Action implements MetricsSource
{


   public TradeItemPanel(MainUser owner) {
      this.gameState = owner;
      // The request carries message code -21 and this object as its target, matching the
      // handleMessage case that stores a CacheEntry's value in itemRef.
      GameView.spawnEffect(20033, (byte) 1, (byte) -21, this, (short) 0);
      byte[] data = GameView.loadFileById(36, (byte) 9);
      this.panelRef = GameView.engine.parseWindow(data, this);
      // Child id 1 of the layout must be a GridView, or this cast throws ClassCastException.
      this.itemList = (GridView)this.panelRef.findChildById(1);
      Panel panel = this.panelRef;
      panel.handleMessage(0, 0, -5, 0, (Object)null);
      GridView grid = this.itemList;
      grid.currentData = GameView.uiImages;
      // The panel starts invisible with pressState 4 and is not activated or added to a layer
      // here.
      this.panelRef.visible = false;
      this.panelRef.pressState = 4;
   }

   @Override
   protected final
   void handleMessage(int x, int y, int message, int arg, Object data) {

      switch(message) {
         case -7:
            // Visibility is switched off for the whole child tree before the grid is cleared and
            // the window removed.
            Entity.setVisibleRecursive(this.panelRef, false);
            this.itemList.clear();
            Panel panel2 = this.panelRef;
            GameScene2 fontA = GameView.engine;
            fontA.removeWindow(panel2);
            // refreshTimer is nulled after cancelling, so a second -7 does not cancel the same
            // task again.
            if(this.refreshTimer != null) {
               AnimationThread imageCacheA = GameScene2.imageCacheA;
               imageCacheA.cancelTask(this.refreshTimer);
               this.refreshTimer = null;
            }
            break;
         case -21:
            // The CacheEntry value is the sprite layer; this case then falls through to the
            // default return.
            this.itemRef = (SpriteLayer)((CacheEntry)data).value;
         default:
            return;
      }

   }

   @Override
   public final int getPower(Entity entity, short delay) {
      // Only a touch inside the selected cell's row sends the item request
      if(this.itemList.activeCells[0] != null && GameView.touchController.touchY >= this.itemList.activeCells[0].originY && GameView.touchController.touchY <= this.itemList.activeCells[0].originY + this.itemList.cellHeight) {
         GroundItem groundItem = (GroundItem)this.itemList.activeCells[0].tag;
         // Payload layout: frameWidth as a short in bytes 0–1, then quality in byte 2.
         byte[] payload = new byte[3];
         GameConnection.writeShort(groundItem.frameWidth, payload, 0);
         payload[2] = groundItem.quality;
         GameConnection connection = GameScene2.connection;
         connection.sendRoutedPacket((short) 0, (short) 33, (byte) 1, payload);
      } else {
         // A miss, or no selected cell, passes action 126 to the engine instead of sending
         // anything.
         GameScene2 fontA = GameView.engine;
         fontA.onAction(126);
      }

      return 0;
   }

   @Override
   public final byte evaluate(int x, int y, byte type) {
      return 0;
   }

   @Override
   public final int getHitDamage(Entity target, short skillId, int x, int y) {
      return 0;
   }

   @Override
   public final int getLevel(Entity entity) {
      GameScene2 fontA = GameView.engine;
      fontA.onAction(Integer.MAX_VALUE);
      return 0;
   }

   @Override
   public final int getDefense(Entity entity, short value) {
      return 0;
   }

   @Override
   protected final byte update() {
      return 0;
   }

   @Override
   public final int count(int count) {
      return 0;
   }

   @Override
   public final int getRange(Panel panel, short ID) {
      return 0;
   }

   @Override
   public final int getSpeed(Entity entity, short value) {
      return 0;
   }

   @Override
   public final int getCritical(Entity entity, short value) {
      return 0;
   }

   @Override
   public final int getDodge(Entity entity, short value) {
      return 0;
   }

   @Override
   public final void dispose() {}

   @Override
   protected final void pause() {}

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int layer) {
      return false;
   }

   /**
    * Window built in the constructor. It is removed from the engine on -7 but never disposed here.
    */
   Panel panelRef;
   ScheduledTask refreshTimer;
   GridView itemList;
   /**
    * Filled only by the -21 message.
    */
   SpriteLayer itemRef;
   MainUser gameState;
}
