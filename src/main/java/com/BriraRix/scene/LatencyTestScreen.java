/*
 * Tests connection delay to each listed game host and saves the player's chosen host as the
 * preferred channel. handleMessage builds the window when the layout arrives. After that, each
 * code -7 step connects to the host at pageIndex and sends ten probe bytes. advance counts
 * matching replies, and recordResult writes the delay and moves to the next host. Once every host
 * is done, recordResult preselects the fastest one. getPower starts a test, copies a selection, or
 * writes the chosen host to storage.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Measures round-trip time to each host listed after the first in GameConnection.serverHost, and lets
 * the player save one as the preferred channel. Row r of resultList belongs to serverNames[r + 1]
 * and channelNames[r].
 */
public final class LatencyTestScreen extends Action implements MetricsSource {
   /**
    * Single shared screen; show creates it on demand, and getRange clears it when the window
    * closes.
    */
   public static LatencyTestScreen instance;
   Panel netSession;
   AnimatedSprite bottomBar;
   String[] serverNames;
   TextBubble resultPanel;
   ScheduledTask timer;
   AnimatedSprite topBar;
   TextBubble rightPanel;
   GridView resultList;
   TextBubble leftPanel;
   TextButton progressBar;
   /**
    * Probe bytes sent to the current host; -1 means the host has not been connected yet.
    */
   int currentIndex;
   /**
    * Index into serverNames of the host under test, starting at 1. Its result goes in row
    * pageIndex - 1.
    */
   int pageIndex;
   /**
    * Steps counted after all ten probes are sent; it resets on each send.
    */
   int waitTicks;
   /**
    * Replies counted for the current host by advance.
    */
   int tickCount;
   long startTime;

   private void recordResult(int timeTaken) {
      // -1 marks a timeout
      if (timeTaken == -1) {
         this.resultList.cells[this.pageIndex - 1][1].caption = "超时";
         this.resultList.cells[this.pageIndex - 1][1].tag = 100000;
      } else {
         // Example: 20000 ms elapsed gives 2222 - 2000 = 222 ms, while 15000 ms gives a negative
         // value that is shown and stored as 0.
         int delay = timeTaken / 9;
         this.resultList.cells[this.pageIndex - 1][1].caption = String.valueOf((delay -= 2000) < 0 ? 0 : delay) + "ms";
         this.resultList.cells[this.pageIndex - 1][1].tag = delay < 0 ? 0 : delay;
      }

      // Closing the connection and setting currentIndex to -1 makes the next step connect to the
      // next host.
      ++this.pageIndex;
      GameScene2.connection.closeConnection(true);
      this.currentIndex = -1;
      // All hosts are done once pageIndex passes the last index of serverNames.
      if (this.pageIndex == this.serverNames.length) {
         this.topBar.locked = true;
         this.bottomBar.locked = true;
         this.progressBar.visible = false;
         GameScene2.imageCacheA.cancelTask(this.timer);
         this.timer = null;
         int bestIndex = -1;
         int bestDelay = 1000000;

         // pick the channel with the lowest measured delay
         for(int row = 0; row < this.resultList.rowCount; ++row) {
            int rowDelay = ((Integer)this.resultList.cells[row][1].tag).intValue();
            // Strict less-than keeps the earlier row on ties. A timeout's 100000 is still below
            // the starting 1000000, so even when every host timed out, row 0 is chosen.
            if (rowDelay < bestDelay) {
               bestIndex = row;
               bestDelay = rowDelay;
            }
         }

         if (bestIndex != -1) {
            this.resultList.selectCell((short)bestIndex, (short)0);
            this.leftPanel.lines[0] = GameConstants.channelNames[bestIndex];
            this.leftPanel.userData = this.serverNames[bestIndex + 1];
            this.resultPanel.lines[0] = GameConstants.channelNames[bestIndex];
            this.resultPanel.userData = this.serverNames[bestIndex + 1];
         }
      }

   }

   /**
    * Creates the screen on first use; each call goes through update, which either loads the window
    * or raises it.
    */
   public static void show() {
      if (instance == null) {
         instance = new LatencyTestScreen();
      }

      instance.update();
   }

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
      if (this.timer != null) {
         GameScene2.imageCacheA.cancelTask(this.timer);
         this.timer = null;
      }

      if (!GameScene2.connection.loggedIn) {
         GameScene2.connection.loggedIn = true;
      }

      instance = null;
      this.netSession = null;
      return 0;
   }

   @Override
   public final int getLevel(Entity entity) {
      return 0;
   }

   @Override
   public final int getPower(Entity source, short action) {
      if (source != this.netSession) {
         switch(action) {
         case 1:
            GameScene2.connection.closeConnection(true);
            this.progressBar.visible = true;
            this.topBar.locked = false;
            this.bottomBar.locked = false;
            if (this.timer != null) {
               GameScene2.imageCacheA.cancelTask(this.timer);
            }

            // Any earlier task is cancelled first, so only one schedule runs; recordResult cancels
            // this one when all hosts finish.
            this.timer = GameScene2.imageCacheA.schedule(this, 2000);
            this.currentIndex = -1;
            this.pageIndex = 1;
            break;
         case 4:
            // Copies only when the grid has an active cell; the row's tag is its host string.
            if (this.resultList.cellCount > 0 && this.resultList.activeCells[0] != null) {
               this.resultPanel.lines[0] = this.resultList.cells[this.resultList.anchorRow][0].caption;
               this.resultPanel.userData = this.resultList.cells[this.resultList.anchorRow][0].tag;
            }
         case 2:
         case 3:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         default:
            break;
         case 10:
            MessageDialog.showWithCallback("", "提示", "测算网络需要断开当前角色的网络连接，并且可能需要1-2分钟时间，确认要测算吗？", this);
            break;
         case 11:
            if (this.resultPanel.userData != null) {
               // Saving is skipped when already logged in and the chosen channel name matches the
               // one in use.
               if (GameScene2.connection.loggedIn && this.resultPanel.lines[0].equalsIgnoreCase(this.rightPanel.name)) {
                  MessageDialog.showInSlot("提示", "要设置的通道和当期使用的通道一致，无需设置", (byte)1);
                  break;
               }

               String selectedHost = (String)this.resultPanel.userData;
               GameScene2.connection.closeConnection(true);
               // The host is stored as ASCII under a record named by the first serverHost entry,
               // which is never tested itself.
               GameConnection.writeRmsRecord(GameConnection.serverHost.split(",")[0], GameConnection.toAsciiBytes(selectedHost));
               GameScene2.connection.loggedIn = true;
               this.netSession.dispose();
            }
         }
      }

      return 0;
   }

   @Override
   public final int getHitDamage(Entity entity, short action, int x, int y) {
      return 0;
   }

   @Override
   public final void dispose() {
   }

   /**
    * Counts replies whose index matches the host under test, so late replies from an earlier host
    * are ignored. The tenth reply records the elapsed time.
    */
   public final void advance(byte index) {
      if (this.pageIndex == index) {
         ++this.tickCount;
         if (this.tickCount == 10) {
            this.recordResult((int)(System.currentTimeMillis() - this.startTime));
         }
      }

   }

   @Override
   protected final void handleMessage(int first, int second, int code, int fourth, Object data) {
      // any code other than -7 delivers the window layout
      if (code != -7) {
         SpriteLoader.cache.releaseBitmap((CacheEntry)data);
         byte[] layout = (byte[])((CacheEntry)data).value;
         this.netSession = GameView.engine.parseWindow(layout, this);
         this.resultList = (GridView)this.netSession.findChildById(4);
         this.resultPanel = (TextBubble)this.netSession.findChildById(3);
         this.leftPanel = (TextBubble)this.netSession.findChildById(2);
         this.rightPanel = (TextBubble)this.netSession.findChildById(1);
         this.progressBar = (TextButton)this.netSession.findChildById(5);
         this.topBar = (AnimatedSprite)this.netSession.findChildById(10);
         this.bottomBar = (AnimatedSprite)this.netSession.findChildById(11);
         // Example: "a,b,c" gives two rows, b and c; a is not tested.
         this.serverNames = GameConnection.serverHost.split(",");
         this.resultList.addRows(this.serverNames.length - 1);

         for(int server = 1; server < this.serverNames.length; ++server) {
            // rightPanel shows the channel name of the host currently connected.
            if (this.serverNames[server].equalsIgnoreCase(GameScene2.connection.host)) {
               this.rightPanel.name = GameConstants.channelNames[server - 1];
            }

            this.resultList.cells[server - 1][0].caption = GameConstants.channelNames[server - 1];
            this.resultList.cells[server - 1][0].tag = this.serverNames[server];
            this.resultList.cells[server - 1][1].caption = "---";
         }

         this.netSession.handleMessage(0, 0, -5, 0, null);
         GameView.engine.activateWindow(this.netSession, true);
      } else {
         // A test step: the first step for a host connects and starts timing.
         if (this.currentIndex == -1) {
            GameScene2.connection.closeConnection(true);
            this.startTime = System.currentTimeMillis();
            GameScene2.connection.connectSocket(this.serverNames[this.pageIndex]);
            this.tickCount = 0;
            this.currentIndex = 0;
         }

         if (this.currentIndex < 10) {
            this.waitTicks = 0;
            ++this.currentIndex;
            // The byte sent is pageIndex, the same value advance compares against.
            GameScene2.connection.sendByte((byte)this.pageIndex);
         } else {
            ++this.waitTicks;
            // If ten replies have not arrived within 15 steps after the tenth probe, the elapsed
            // time is recorded anyway.
            if (this.waitTicks >= 15) {
               this.recordResult((int)(System.currentTimeMillis() - this.startTime));
            }
         }
      }

   }

   @Override
   public final boolean draw(Canvas canvas, Paint paint, int flags) {
      return false;
   }

   @Override
   protected final byte update() {
      // No window yet: asks for the layout, which arrives through handleMessage. Otherwise it
      // raises the window.
      if (this.netSession == null) {
         GameView.spawnEffect(47, (byte)2, (byte)-31, this, (short)0);
      } else {
         GameView.engine.moveToLayer(this.netSession);
      }

      return 0;
   }

   @Override
   public final int getDefense(Entity entity, short action) {
      return 0;
   }

   @Override
   public final int getSpeed(Entity entity, short action) {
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
