/*
 * Fills and maintains a five-column GridView (id 10) in a window parsed with the StationScreen as
 * its handler. Row 0 is built from the player's level and names plus slots[4]. Rows 1..stageCount
 * come from slots[i-1]. Each row shows a level caption with a 级 suffix, two text captions, an icon
 * frame picked by updateRow, and a mapImages frame that is 0 or 1. The row methods edit the grid
 * in place and call update() so a visible window is redrawn.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RankListPanel extends Action implements MetricsSource {

	MainUser player;
	Panel view;
	StationScreen model;
	GameScene2 game;
	GridView grid;
	
	public RankListPanel(StationScreen model) {
		this.model = model;
		this.game = GameView.engine;
		this.player = GameScene2.mapView;
	}

	/**
	 * With no window, spawnEffect is asked for id 112. A visible window is redrawn and moved to
	 * the top layer, and a hidden one is shown and activated. Always returns 1.
	 */
	protected final byte update() {
		if (view == null)
			GameView.spawnEffect(112, (byte) 2, (byte) 0, this, (short) 0);
		else {
			if (view.visible) {
				view.requestRedraw();
				game.moveToLayer(view);
			} else {
				Entity.setVisibleRecursive(view, true);
				game.activateWindow(view, true);
			}
		}
		return 1;
	}

	protected final void handleMessage(int result, int terminal, int line,
			int terminal2, Object obj) {
		SpriteLoader.cache.releaseBitmap(((CacheEntry) (obj)));
		byte buf[] = (byte[]) ((CacheEntry) (obj)).value;
		view = game.parseWindow(buf, model);
		view.handleMessage(0, 0, -5, 0, null);

		this.grid = ((GridView) view.findChildById((short) 10));

		// This centers the icon in a cell. For example, cellHeight 40 and icon height 24 give 8.
		byte off = (byte) ((grid.cellHeight - model.startIcon.height) / 2);
		NumberDisplay dr1;
		// The grid gets stageCount + 1 rows. When stageCount is 0 or less no rows are added, and
		// the row methods then do nothing, except addRow and clearRows.
		if (model.stageCount > 0) {
			this.grid.addRows(model.stageCount + 1);
			ListData fu1 = model.slots[4];
			this.grid.cells[0][0].caption = player.level+"级";
			this.grid.cells[0][1].caption = player.displayName;
			this.grid.cells[0][2].caption = player.playerName;
			dr1 = this.grid.cells[0][3];
			dr1.frames = new SpriteLayer[1];
			dr1.loadedFrames = new CacheEntry[1];
			dr1.frames[0] = model.startIcon;
			dr1.offsetY = off;
			dr1.frameIndices = new byte[1];
			// frameIndices must be allocated before this call, because updateRow writes to index
			// 0. The call works here because addRows has already made rowCount positive.
			updateRow(0, false);
			dr1.frameCounters = new byte[1];
			dr1.frameCounters[0] = 0;

			dr1 = this.grid.cells[0][4];
			dr1.frames = new SpriteLayer[1];
			dr1.loadedFrames = new CacheEntry[1];
			dr1.frames[0] = GameView.mapImages;
			dr1.frameIndices = new byte[1];
			// Style 1 shows frame 0 and any other style shows frame 1, the same pair highlightRow
			// uses.
			if (fu1.style == 1) {
				dr1.frameIndices[0] = 0;
			} else {
				dr1.frameIndices[0] = 1;
			}
			dr1.frameCounters = new byte[1];
			dr1.frameCounters[0] = 0;

			for (int i = 1; i <= model.stageCount; i++) {
				ListData fu2 = model.slots[i - 1];
				this.grid.cells[i][0].caption = fu2.selected+"级";
				this.grid.cells[i][1].caption = fu2.text;
				this.grid.cells[i][2].caption = fu2.title;
				dr1 = this.grid.cells[i][3];
				dr1.frames = new SpriteLayer[1];
				dr1.loadedFrames = new CacheEntry[1];
				dr1.frames[0] = model.startIcon;
				dr1.frameIndices = new byte[1];
				dr1.offsetY = off;
				dr1.frameCounters = new byte[1];
				dr1.frameCounters[0] = 0;
				updateRow(i, false);

				dr1 = this.grid.cells[i][4];
				dr1.frames = new SpriteLayer[1];
				dr1.loadedFrames = new CacheEntry[1];
				dr1.frames[0] = GameView.mapImages;
				dr1.frameIndices = new byte[1];
				if (fu2.style == 1) {
					dr1.frameIndices[0] = 0;
				} else {
					dr1.frameIndices[0] = 1;
				}
				dr1.frameCounters = new byte[1];
				dr1.frameCounters[0] = 0;
			}

		}

		game.activateWindow(view, true);
	}

	protected final void pause() {
	}

	/**
	 * These handler methods return the fixed value 1, or false for draw.
	 */
	public final byte evaluate(int i, int j, byte k) { return 1; }
	public final int getLevel(Entity sprite) { return 1; }
	public final int getHitDamage(Entity sprite, short effect, int i, int j) { return 1; }
	public final int getPower(Entity sprite, short effect) { return 1; }
	public final int count(int i) { return 1; }
	public final int getRange(Panel parent, short effect) { return 1; }
	public final int getDefense(Entity sprite, short effect) { return 1; }
	public final int getSpeed(Entity sprite, short effect) { return 1; }
	public final int getCritical(Entity sprite, short effect) { return 1; }
	public final int getDodge(Entity sprite, short effect) { return 1; }
	public final boolean draw(Canvas canvas, Paint paint, int i) { return false; }
	/**
	 * The window is removed and hidden, but view stays set, so a later update() shows it again
	 * rather than reloading it.
	 */
	public final void dispose() {
		game.removeWindow(this.view);
		Entity.setVisibleRecursive(this.view, false);
	}

	/**
	 * Row 0 maps to slots[4] and row r to slots[r-1]. Only the column-2 caption is refreshed.
	 */
	final void refreshRow(int row) {

		ListData fu1;
		if (!(this.view == null || this.grid.rowCount <= 0)) {
			if (row == 0) {
				fu1 = this.model.slots[4];
			} else {
				fu1 = this.model.slots[row - 1];
			}
			this.grid.cells[row][2].caption = fu1.title;
			if (this.view.visible) {
				update();
				return;
			}
		}
	}

	/**
	 * Picks the column-3 icon frame from minSize: 0 gives 20, 1 gives gap + maxSize*5, and 2 gives
	 * gap + (maxSize+2)*5. For example, gap 3 and maxSize 1 with minSize 2 give 18. Any other
	 * minSize leaves the frame as it was.
	 */
	final void updateRow(int row, boolean flag) {
		ListData fu1;
		if (!(this.view == null || this.grid.rowCount <= 0)) {
			if (row == 0) {
				fu1 = this.model.slots[4];
			} else {
				fu1 = this.model.slots[row - 1];
			}
			NumberDisplay dr1 = this.grid.cells[row][3];
			switch (fu1.minSize) {
			case 0:
				dr1.frameIndices[0] = 20;
				break;
			case 1:
				dr1.frameIndices[0] = (byte) (fu1.gap + (fu1.maxSize * 5));
				break;
			case 2:
				dr1.frameIndices[0] = (byte) (fu1.gap + ((fu1.maxSize + 2) * 5));
				break;
			}
			if (this.view.visible && flag) {
				update();
			}
		}
	}

	/**
	 * Marks one row with frame 0 in column 4 and every other row with frame 1. A row index outside
	 * the grid sets all of them to 1.
	 */
	final void highlightRow(int row) {
		if (!(this.view == null || this.grid.rowCount <= 0)) {
			for (int i1 = 0; i1 < this.grid.rowCount; i1++) {
				if (i1 == row) {
					this.grid.cells[i1][4].frameIndices[0] = 0;
				} else {
					this.grid.cells[i1][4].frameIndices[0] = 1;
				}
			}
			if (this.view.visible) {
				update();
				return;
			}
		}
	}

	final void removeRow(int row) {
		if (!(this.view == null || this.grid.rowCount <= 0)) {
			this.grid.removeRow(row);
			if (this.view.visible) {
				update();
				return;
			}
		}
	}

	/**
	 * Appends one row at the last index, filled like the rows in handleMessage. Unlike the other
	 * row methods it does not require existing rows.
	 */
	final void addRow(ListData fu1) {
		NumberDisplay dr1;
		if (this.view != null) {
			this.grid.addRows(1);
			int i = this.grid.rowCount - 1;
			this.grid.cells[i][0].caption = fu1.selected+"级";
			this.grid.cells[i][1].caption = fu1.text;
			this.grid.cells[i][2].caption = fu1.title;
			dr1 = this.grid.cells[i][3];
			dr1.frames = new SpriteLayer[1];
			dr1.loadedFrames = new CacheEntry[1];
			dr1.frames[0] = this.model.startIcon;
			dr1.frameIndices = new byte[1];
			dr1.offsetY = (byte) ((this.grid.cellHeight - this.model.startIcon.height) / 2);
			dr1.frameCounters = new byte[1];
			dr1.frameCounters[0] = 0;
			updateRow(i, false);
			dr1 = this.grid.cells[i][4];
			dr1.frames = new SpriteLayer[1];
			dr1.loadedFrames = new CacheEntry[1];
			dr1.frames[0] = GameView.mapImages;
			dr1.frameIndices = new byte[1];
			if (fu1.style == 1) {
				dr1.frameIndices[0] = 0;
			} else {
				dr1.frameIndices[0] = 1;
			}
			dr1.frameCounters = new byte[1];
			dr1.frameCounters[0] = 0;
			if (this.view.visible) {
				update();
			}
		}
	}

	final void clearRows() {
		if (this.view != null) {
			this.grid.clear();
			if (this.view.visible) {
				update();
			}
		}
	}
}
