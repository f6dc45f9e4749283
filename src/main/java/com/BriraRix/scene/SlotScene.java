/*
 * Keeps the tabbed chat log: eight text boxes, one per tab, taken from a window parsed out of
 * resource 116. ChatScene writes each message into tab 0 and into the type's tab, then calls
 * advanceCounters to count it and mark those tabs dirty. flushDirty refreshes the marked tabs; it
 * runs from update before the window is shown, or from ChatScene while the window is visible.
 * getPower handles the close code 50, presses on kind -53 sprites, and taps on kind-2 name and
 * item-link labels, which it treats as ChatScene does.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SlotScene extends Action implements MetricsSource {
  TextBox[] layers;
  GameScene2 manager;
  /**
   * Messages held per tab, capped at the matching GameConstants.levelCaps entry.
   */
  short[] counters;
  /**
   * A value of 1 marks a tab written since its last refresh.
   */
  byte[] dirtyFlags;
  TabPanel scene;

  public SlotScene() {
    this.manager = GameView.engine;
    this.layers = new TextBox[8];
    this.counters = new short[8];
    this.dirtyFlags = new byte[8];
  }

  /**
   * Drops the oldest message, every entry before the first kind-3 entry, and scrolls the box back
   * to the top.
   */
  private static void resetLayer(TextBox d) {
    Entity t = d.firstChild;
    while (t != null) {
      if (t.kind == 3) {
        d.firstChild = (Entity) t.parent;
        d.firstChild.child = null;
        break;
      }
      t.dispose();
      t = (Entity) t.parent;
    }
    d.scrollOffsetY = 0;
  }

  @Override
  public final int getCritical(Entity e, short a) {
    int r = 0;
    return r;
  }

  @Override
  public final int getLevel(Entity e) {
    int r = 0;
    return r;
  }

  @Override
  public final byte evaluate(int a, int b, byte c) {
    byte r = 1;
    return r;
  }

  @Override
  public final int getPower(Entity e, short a) {
    int r = 1;
    if (a == 50) {
      this.manager.removeWindow(this.scene);
      Entity.setVisibleRecursive(this.scene, false);
      r = 0;
    } else {
      AnimatedSprite sp;
      switch (e.kind) {
        case -53:
          sp = (AnimatedSprite) e;
          // The sprite is shifted by 2 and 3, redrawn, held for 150 ms on the calling thread and
          // shifted back; then the chat window opens with a as its byte argument.
          sp.offsetX2 += 2;
          sp.offsetY2 += 3;
          sp.widget.requestRedrawAll();
          GameView.sleepQuietly(150);
          sp.offsetX2 -= 2;
          sp.offsetY2 -= 3;
          sp.widget.requestRedrawAll();
          GameScene2.openChatWindow((byte) a, (Label2) null);
          break;
        case 2:
          if (a == 1) {
            // The player's own name returns 0 without opening the menu.
            if (((Label2) e.userData).size == GameScene2.mapView.roleId) {
              r = 0;
            } else {
              ChatScene.pool.open((Label2) e.userData, null);
            }
          } else {
            ChatScene.sendPacket((Position2) e.userData);
          }
          break;
        default:
          break;
      }
    }
    return r;
  }

  @Override
  public final int getHitDamage(Entity e, short a, int b, int c) {
    int r = 0;
    return r;
  }

  @Override
  protected final void handleMessage(int b, int c, int ftime, int d, Object e) {}

  @Override
  protected final void pause() {}

  @Override
  public final int getDefense(Entity e, short a) {
    int r = 0;
    return r;
  }

  @Override
  public final void dispose() {}

  protected final void init() {
    byte[] k;
    if (this.scene == null) {
      k = GameView.loadFileById(116, (byte) 9);
      this.scene = (TabPanel) GameView.engine.parseWindow(k, this);
      this.scene.handleMessage(0, 0, -5, 0, null);
      Entity.setVisibleRecursive(this.scene, false);
      int i = 0;
      // Expects at least eight children in the window, each holding its text box under id 1.
      while (i < 8) {
        this.layers[i] = (TextBox) this.scene.children[i].findChildById(1);
        this.layers[i].backColor = GameConstants.hashes[i];
        this.layers[i].cacheId = 100;
        i += 1;
      }
    }
  }

  @Override
  public final int getSpeed(Entity e, short a) {
    int r = 0;
    return r;
  }

  @Override
  protected final byte update() {
    if (this.scene == null) {
      this.init();
    }
    if (this.scene.visible) {
      this.manager.moveToLayer(this.scene);
    } else {
      this.flushDirty();
      Entity.setVisibleRecursive(this.scene, true);
      this.manager.activateWindow(this.scene, true);
    }
    return (byte) 1;
  }

  @Override
  public final boolean draw(Canvas can, Paint pai, int trans) {
    return false;
  }

  @Override
  public final int count(int a) {
    int r = 1;
    return r;
  }

  @Override
  public final int getRange(Panel p, short a) {
    int r = 0;
    return r;
  }

  public final void advanceCounters(byte idx) {
    // Once a tab reaches its cap, the oldest message is dropped instead of counting, so the count
    // stays at the cap; with a cap of 50 the 51st message still leaves 50. Tab 0 counts every
    // message, and idx 0 is not counted twice.
    if (this.counters[0] == GameConstants.levelCaps[0]) {
      resetLayer(this.layers[0]);
    } else {
      counters[0] += 1;
    }

    dirtyFlags[0] = 1;
    if (idx != 0) {
      if (this.counters[idx] == GameConstants.levelCaps[idx]) {
        resetLayer(this.layers[idx]);
      } else {
        counters[idx] += 1;
      }

      dirtyFlags[idx] = 1;
    }
  }

  @Override
  public final int getDodge(Entity e, short a) {
    int r = 0;
    return r;
  }

  public final void flushDirty() {
    for (int i = 0; i < 8; i++) {
      if (this.dirtyFlags[i] == 1) {
        this.dirtyFlags[i] = 0;
        this.layers[i].refresh();
      }
    }
    // Only the current tab is redrawn; scene is dereferenced here, so init must have run first.
    this.scene.currentChild.requestRedrawAll();
  }
}
