/*
 * A single shared tip window that shows one line of text and counts down 60 seconds on
 * GameScene2.imageCacheA, with this object as the scheduled task. show either builds the dialog,
 * with the constructor calling update, or rewrites the live dialog's text and restarts its
 * countdown. The first update builds the panel through handleMessage. Later updates re-center the
 * label and reschedule the timer. A -7 message cancels the timer, disposes the panel and calls the
 * callback with count(1). getRange clears both panel and instance, so the next show builds a fresh
 * dialog.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TimedTipDialog extends Action implements MetricsSource
{

   /**
    * Countdown length in milliseconds. Both the constructor and show reset it to 60000, so every
    * show starts a full countdown.
    */
   int durationMs;
   ScheduledTask countdownTimer;
   TextBubble messageLabel;
   Action callback;
   String text;
   Panel panel;
   /**
    * Stays non-null from the first show until getRange clears it. show uses it to decide between
    * building a dialog and reusing the current one.
    */
   public static TimedTipDialog instance;


   /**
    * panel is still null here, so update takes its build branch and starts the first countdown.
    */
   private TimedTipDialog(String message, Action callback) {
      this.text = message;
      this.callback = callback;
      this.durationMs = 60000;
      this.update();
   }

   public static void show(String message, Action callback) {
      if(instance != null) {
         // Replacing the callback means a callback passed to an earlier show is no longer invoked.
         instance.callback = callback;
         instance.durationMs = 60000;
         instance.text = message;
         instance.update();
      } else {
         instance = new TimedTipDialog(message, callback);
      }
   }

   public static void dismiss() {
      if(instance != null) {
         // dispose does not clear instance; only getRange does.
         instance.dispose();
      }
   }

   @Override
   protected final
   void handleMessage(int x, int y, int message, int arg, Object data) {

      // The timer is cancelled before dispose and the callback runs last. The callback therefore
      // sees the dialog already closed.
      if(message == -7) {
         AnimationThread cacheA = GameScene2.imageCacheA;
         cacheA.cancelTask(this.countdownTimer);
         this.dispose();
         if(this.callback != null) {
            this.callback.count(1);
         }
      } else {
         // Any other message code builds the window from resource 8. The text goes into child id
         // 1, whose initWidth is the measured pixel width of the text, cut to a short.
         byte[] bytes = GameView.loadFileById(8, (byte) 9);

         this.panel = GameView.engine.parseWindow(bytes, this);
         this.messageLabel = (TextBubble)this.panel.findChildById(1);
         messageLabel.name = text;
         messageLabel.initWidth = (short) GameView.paint.measureText(text);
         Panel panel2 = panel;
         panel2.handleMessage(0, 0, -5, 0, (Object) null);
         GameView.engine.activateWindow(panel, true);
      }
   }

   @Override
   protected final byte update() {
      // A null panel means the window has not been built yet. Otherwise the live window is updated
      // in place.
      if(this.panel == null) {
         this.handleMessage(0, 0, 0, 0, null);
         this.countdownTimer = GameScene2.imageCacheA.schedule(this, this.durationMs);
      } else {
         // Re-center the first line for the new text width
         short[] lefts = this.messageLabel.lineLefts;
         short left = lefts[0];
         float diff = GameView.paint.measureText((String) this.text) -
                 GameView.paint.measureText((String) this.messageLabel.lines[0]);
         lefts[0] = (short)((int)((float)left - diff / 2.0F));
         TextBubble messageLabel = this.messageLabel;
         messageLabel.lines[0] = this.text;
         this.panel.requestRedraw();
         // The old countdown is cancelled before a new one is scheduled, so only one timer is ever
         // pending for this dialog.
         if(this.countdownTimer != null) {
            AnimationThread cacheA = GameScene2.imageCacheA;
            cacheA.cancelTask(this.countdownTimer);
         }

         this.countdownTimer = GameScene2.imageCacheA.schedule(this, this.durationMs);
         GameScene2 fontA = GameView.engine;
         fontA.moveToLayer(this.panel);
      }

      return 1;
   }

   @Override
   public final void dispose() {
      // With no panel this is a no-op. The panel field itself is left set here and is cleared in
      // getRange.
      if(this.panel != null) {
         if(this.countdownTimer != null) {
            AnimationThread imageCacheA = GameScene2.imageCacheA;
            imageCacheA.cancelTask(this.countdownTimer);
            this.countdownTimer = null;
         }

         this.stage = 1;
         Panel panel2 = this.panel;
         panel2.dispose();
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

   /**
    * Clearing instance here is what lets the next show construct a new dialog instead of updating
    * a disposed one.
    */
   @Override
   public final int getRange(Panel panel2, short ID) {
      this.panel = null;
      instance = null;
      return 0;
   }

   @Override
   public final int getLevel(Entity entity) {
      return 1;
   }

   @Override
   public final int getPower(Entity entity, short delay) {
      return 1;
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
      return 0;
   }

   @Override
   public final int getDodge(Entity entity, short value) {
      return 0;
   }

   @Override
   protected final void pause() {}

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int layer) {
      return false;
   }

}
