/*
 * Builds a window from layout resource 105 with no MetricsSource handler, keeps its child id 1 as
 * a ProgressBar, and adds the window to the engine's layer. screenRef and dataRef stay null until
 * load runs.
 */
package com.BriraRix.scene;

public final class TradeLoader {

   public TradeLoader(MainUser owner) {
      this.owner = owner;
   }

   public final void load() {
      byte[] data = GameView.loadFileById(105, (byte) 9);

      this.screenRef = GameView.engine.parseWindow(data, (MetricsSource)null);
      this.dataRef = (ProgressBar)this.screenRef.findChildById(1);
      Panel panel = this.screenRef;
      panel.handleMessage(0, 0, -5, 0, (Object)null);
      GameScene2 fontA = GameView.engine;
      fontA.addToLayer(this.screenRef);
   }

   Panel screenRef;
   ProgressBar dataRef;
   MainUser owner;
}
