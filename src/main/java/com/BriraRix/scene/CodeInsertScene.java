/*
 * Face-icon picker for the chat input. update asks GameView.spawnEffect for resource 118 with
 * reply code -31, or later shows or raises the same window again. handleMessage builds the grid
 * when that -31 message delivers its CacheEntry. A tap with a equal to 1 inserts the picked face
 * as "#NN", the syntax ChatScene.addMessageText turns back into an icon, into ChatWindow.current's
 * input field. A value of 50 only closes the picker, and both return to the chat form view.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Editable;

import com.BriraRix.MainActivity;

public final class CodeInsertScene extends Action implements MetricsSource {
  GridView list;
  Panel view;
  GameScene2 manager;

  public CodeInsertScene() {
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
        // The cell index is row * colCount + col, padded to two digits: with five columns, row 2
        // and column 3 give 13 and "#13", and index 7 gives "#07".
        int k = this.list.anchorRow * this.list.colCount + this.list.anchorCol;
        String tmp = (k < 10 ? ("#0" + k) : ("#" + k));
        int range = win.inputField.getSelectionStart();
        Editable str = win.inputField.getEditableText();
        // A cursor outside the text or at its end appends; otherwise the code goes in at the
        // cursor.
        if (range < 0 || range >= str.length()) {
          str.append(tmp);
        } else {
          str.insert(range, tmp);
        }
        // Nothing happens when no chat window is open; otherwise the picker is hidden and removed
        // before the chat form comes back.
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
    int k;
    byte i;
    NumberDisplay am;

    switch (ftime) {
      case -31:
        // The cache entry's bitmap is released and its value, the window bytes, is parsed.
        SpriteLoader.cache.releaseBitmap((CacheEntry) e);
        e = ((CacheEntry) e).value;
        k = GameView.monsterImages.blocks.length;

        this.view = GameView.engine.parseWindow((byte[]) e, this);
        this.list = (GridView) this.view.findChildById(1);
        this.list.growCells(GameView.monsterImages.blocks.length);
        i = 0;
        for (int row = 0; row < this.list.rowCount; row++) {
          for (int col = 0; col < this.list.colCount; col++) {
            // Each cell gets one frame layer from monsterImages whose frame index is the cell's
            // position counted row by row, and filling stops at the number of face blocks.
            am = this.list.cells[row][col];
            am.frameTimers = new short[1];
            am.frames = new SpriteLayer[1];
            am.lastTime = new long[1];
            am.loadedFrames = null;
            am.frames[0] = GameView.monsterImages;
            am.activateFrame(0, false);
            am.frameIndices = new byte[1];
            am.frameIndices[0] = i;
            i = (byte) (i + 1);
            am.frameCounters = new byte[1];
            am.frameCounters[0] = 0;
            if (i == k) {
              break;
            }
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
      GameView.spawnEffect(118, (byte) 2, (byte) -31, this, (short) 0);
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
