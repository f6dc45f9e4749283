/*
 * Item picker for inserting item references into the chat input, shown and built like the face
 * picker but from resource 117. When the -31 reply arrives, handleMessage lists the occupied
 * entries of mapView.gameUi.itemSlots in a grid and stores each GroundItem as its cell's tag. A
 * tap with a equal to 1 writes "[n]" into ChatWindow.current's input at the cursor, n being the
 * frameWidth of the item in the first active cell. A value of 50 only closes, and either way the
 * picker is hidden and the chat form view restored.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;

import com.BriraRix.MainActivity;

public final class ItemLinkScene extends Action implements MetricsSource {
  GridView list;
  Panel view;
  GameScene2 manager;

  public ItemLinkScene() {
    this.manager = GameView.engine;
  }

  @Override
  public final int getCritical(Entity e, short a) {
    return 0;
  }

  @Override
  public final int getLevel(Entity e) {
    return 0;
  }

  @Override
  public final byte evaluate(int a, int b, byte c) {
    return 0;
  }

  @Override
  public final int getPower(Entity e, short a) {
    if (a == 1) {
      ChatWindow win = ChatWindow.current;
      if (win != null) {
        // activeCells[0] is read as the selected cell; when its tag is null nothing is inserted,
        // but the picker still closes.
        GroundItem item = (GroundItem) this.list.activeCells[0].tag;
        if (item != null) {
          // An item whose frameWidth is 12 produces "[12]".
          String tmp = "[" + (int) item.frameWidth + "]";
          int range = win.inputField.getSelectionStart();
          Editable str = win.inputField.getEditableText();
          // Same placement rule as the face picker: a cursor out of range or at the end appends,
          // otherwise the text is inserted at the cursor.
          if (range < 0 || range >= str.length()) {
            str.append(tmp);
          } else {
            str.insert(range, tmp);
          }
        }
        Entity.setVisibleRecursive(this.view, false);
        this.manager.removeWindow(this.view);
        MainActivity.instance.SetView(win.formView);
      }
    } else if (a == 50) {
      Entity.setVisibleRecursive(this.view, false);
      this.manager.removeWindow(this.view);
      ChatWindow win = ChatWindow.current;
      if (win != null) {
        MainActivity.instance.SetView(win.formView);
      }
    }
    return 0;
  }

  @Override
  protected final void handleMessage(int b, int c, int ftime, int d, Object e) {
    int j;
    NumberDisplay am;

    switch (ftime) {
      case -31:
        SpriteLoader.cache.releaseBitmap((CacheEntry) e);
        e = ((CacheEntry) e).value;
        j = 0;
        this.view = GameView.engine.parseWindow((byte[]) e, this);
        this.list = (GridView) this.view.findChildById(1);
        // Empty slots are skipped and the rest packed to the front in order, so slots [A, null, B]
        // give t = [A, B], j = 2 and a grid grown to two cells.
        GroundItem[] l = GameScene2.mapView.gameUi.itemSlots;
        GroundItem[] t = new GroundItem[l.length];
        this.list.currentData = GameView.uiImages;
        for (int i = 0; i < l.length; i++) {
          if (l[i] != null) {
            t[j] = l[i];
            j += 1;
          }
        }
        this.list.growCells(j);
        for (int i = 0; i < j; i++) {
          GroundItem item = t[i];
          // Cells fill row by row; with four columns, item 5 lands at row 1, column 1.
          am = this.list.cells[i / this.list.colCount][i % this.list.colCount];
          // Each cell gets three frame layers: layer 0 draws the item's frameIndex from npcImages,
          // and layer 2 uses effectImages frame 1 when extra is positive and frame 0 otherwise;
          // layer 1 gets no sprite sheet here.
          am.frameTimers = new short[3];
          am.frames = new SpriteLayer[3];
          am.lastTime = new long[3];
          am.triggerId = item.maxMp;
          am.loadedFrames = new CacheEntry[3];
          am.frames[0] = GameView.npcImages;
          am.frames[2] = GameView.effectImages;
          am.frameIndices = new byte[3];
          am.frameIndices[0] = 7;
          am.frameIndices[2] = 0;
          am.frameIndices[1] = 0;
          am.frameCounters = new byte[3];
          am.frameCounters[0] = 0;
          am.frameCounters[2] = 0;
          am.frameCounters[1] = 0;
          am.value = -1;
          am.digitSheet = this.list.currentData;
          am.tag = item;
          am.frameIndices[0] = item.frameIndex;
          GameView.spawnEffect(item.originY, (byte) 1, (byte) -21, am, (short) 1);
          if (item.extra > 0) {
            am.frameIndices[2] = 1;
          }
          // count is called only when maxMp is above 1; maxMp is also stored as the cell's
          // triggerId.
          if (item.maxMp > 1) {
            am.count(item.maxMp);
          }
        }
        this.view.handleMessage(0, 0, -5, 0, null);
        this.manager.activateWindow(this.view, true);
        break;
      default:
        break;
    }
  }

  @Override
  public final void dispose() {}

  @Override
  public final int getSpeed(Entity e, short a) {
    return 0;
  }

  @Override
  protected final byte update() {
    if (this.view == null) {
      GameView.spawnEffect(117, (byte) 2, (byte) -31, this, (short) 0);
    } else if (this.view.visible) {
      this.manager.moveToLayer(this.view);
    } else {
      Entity.setVisibleRecursive(this.view, true);
      this.manager.activateWindow(this.view, true);
    }
    return 0;
  }

  @Override
  public final boolean draw(Canvas can, Paint pai, int trans) {
    return false;
  }

  @Override
  public final int count(int a) {
    return 0;
  }

  @Override
  public final int getRange(Panel p, short a) {
    return 0;
  }

  @Override
  public final int getDodge(Entity e, short a) {
    return 0;
  }

  @Override
  public final int getDefense(Entity e, short a) {
    return 0;
  }

  @Override
  protected final void pause() {}

  @Override
  public final int getHitDamage(Entity e, short a, int b, int c) {
    return 0;
  }
}
