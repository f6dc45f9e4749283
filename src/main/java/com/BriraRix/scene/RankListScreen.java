/*
 * Builds a window of three lists, two of PlayerRecord entries and one of enemy spawns, and moves
 * the game towards the chosen entry. update requests the window; handleMessage fills the grids and
 * schedules idleTimer for 5000 ms, and each interaction callback pushes idleTimer.time forward. A
 * press with action 1 starts a walk or a direct request and then closes the window, and getRange
 * cancels the timer.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class RankListScreen extends Action implements MetricsSource
{
	TabPanel loader;
	GameView owner;
	ScheduledTask idleTimer;

	public RankListScreen(GameView owner)
	{
		this.owner = owner;
	}

	@Override
	public final byte evaluate(int first, int second, byte flag)
	{
		return 0;
	}

	@Override
	public final int count(int value)
	{
		return 0;
	}

	@Override
	public final int getRange(Panel panel, short action)
	{
		loader = null;
		GameScene2.imageCacheA.cancelTask(idleTimer);
		idleTimer = null;
		return 0;
	}

	@Override
	public final int getLevel(Entity entity)
	{
		// These callbacks rely on idleTimer, which exists only between handleMessage and getRange.
		idleTimer.time = System.currentTimeMillis();
		return 0;
	}

	@Override
	public final int getPower(Entity entity, short subFlags)
	{
		idleTimer.time = System.currentTimeMillis();

		if (subFlags == 1)
		{
			SpriteRect spriteRect;
			PlayerRecord playerRec;
			// In map mode 8 nothing moves, but the window still closes below.
			if (owner.game.mapMode != 8)
			{
				GridView grid = (GridView)entity;

				// An empty grid returns at once and leaves the window open.
				if (grid.cells == null
						|| grid.cells.length == 0)
				{
					return 0;
				}

				// The row is the grid's anchorRow; its first cell carries the record set in
				// handleMessage.
				NumberDisplay cell = grid.cells[grid.anchorRow][0];

				switch (loader.selectedIndex)
				{
				case 0:
				case 1:
				{
					playerRec = (PlayerRecord)cell.tag;

					// Within levelA columns and levelB rows of the record, a request is sent in
					// place of walking: tileX 10, left 13 and levelA 3 count as close enough.
					if (Math.abs(owner.game.tileX - playerRec.left) <= playerRec.levelA
							&& Math.abs(owner.game.tileY - playerRec.top) <= playerRec.levelB)
					{
						GameScene2.connection.sendThrottled(playerRec, null);
						break;
					}

					// Running movement and target are cleared, and auto play stops when moveState
					// is 1, before the new walk starts.
					owner.game.stopMoving();
					owner.game.clearTarget();

					if (owner.game.moveState == 1)
					{
						owner.game.shopPanel.stopAutoPlay();
					}

					owner.game.moveTo(playerRec.left, playerRec.top, (byte)2, null, playerRec);
					owner.game.setAction(owner.game.walkAction);
					owner.game.autoFlag = 1;
					break;
				}

				case 2:
				{
					spriteRect = (SpriteRect)cell.tag;
					owner.game.stopMoving();
					owner.game.clearTarget();

					if (owner.game.moveState == 1)
					{
						owner.game.shopPanel.stopAutoPlay();
					}

					// Entries on tab 2 walk to the rectangle's right and bottom corner with mode
					// 0.
					owner.game.moveTo(spriteRect.right, spriteRect.bottom, (byte)0, GameScene2.mapView, spriteRect);
					owner.game.setAction(owner.game.walkAction);
					owner.game.autoFlag = 1;
					break;
				}
				}
			}
			// Waits 300 ms before closing the window; loader may already be null if getRange ran.
			GameView.sleepQuietly(300);
			if (loader != null)
			{
				loader.dispose();
			}
		}
		return 0;
	}

	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y)
	{
		idleTimer.time = System.currentTimeMillis();
		return 0;
	}

	@Override
	public final void dispose()
	{
	}

	@Override
	protected final void handleMessage(int id,
			int value, int flag, int user, Object data)
	{
		byte[] dat;
		Panel	 panel;
		GridView grid;
		PlayerRecord[] playerList;
		PlayerRecord playerRec;
		NumberDisplay cell;
		int i;

		// Flag -7 closes the window; any other message with data builds it.
		if (flag == -7)
		{
			loader.dispose();
		}
		else if (data != null)
		{
			SpriteLoader.cache.releaseBitmap((CacheEntry)data);
			dat = (byte[])((CacheEntry)data).value;
			loader = (TabPanel)owner.engine.parseWindow(dat, this);
			panel = (Panel)loader.firstTopChild;
			grid = (GridView)panel.findChildById(1);
			// Each list takes two passes: the first counts rows so addRows can size the grid, the
			// second fills them in order. The first list holds records whose layer is not 6.
			int countA = 0;
			playerList = owner.itemList;

			for (i = 0; i < owner.itemCount; ++i)
			{
				if (playerList[i].layer != 6)
				{
					countA++;
				}
			}

			grid.addRows(countA);
			int rIndex = 0;

			for (i = 0; i < owner.itemCount; ++i)
			{
				playerRec = playerList[i];
				if (playerRec.layer != 6)
				{
					cell = grid.cells[rIndex++][0];
					cell.tag = playerRec;
					cell.caption = playerRec.name;
					// Records with flagB below 9 get icon 20020 at frame flagB, with the caption
					// moved to x 25; only this first list also sets offsetY 8.
					if (playerRec.flagB < 9)
					{
						cell.captionX = 25;
						cell.offsetY = 8;
						cell.spriteIds = new short[1];
						cell.frameIndices = new byte[1];
						cell.frameCounters = new byte[1];
						cell.spriteIds[0] = 20020;
						cell.frameIndices[0] = playerRec.flagB;
						cell.frameCounters[0] = 0;
					}
				}
			}

			// One level up, the second grid takes the layer-6 records; its row count is what
			// remains of itemCount.
			panel = (Panel)panel.parent;
			grid = (GridView)panel.findChildById(1);
			grid.addRows(owner.itemCount - countA);
			rIndex = 0;

			for (i = 0; i < owner.itemCount; ++i)
			{
				playerRec = playerList[i];
				if (playerRec.layer == 6)
				{
					cell = grid.cells[rIndex++][0];
					cell.tag = playerRec;
					cell.caption = playerRec.name;
					if (playerRec.flagB < 9)
					{
						cell.captionX = 25;
						cell.spriteIds = new short[1];
						cell.frameIndices = new byte[1];
						cell.frameCounters = new byte[1];
						cell.spriteIds[0] = 20020;
						cell.frameIndices[0] = playerRec.flagB;
						cell.frameCounters[0] = 0;
					}
				}
			}

			// Spawns are loaded on first use and kept on owner.
			if (owner.enemySpawns == null)
			{
				owner.loadEnemySpawns();
			}

			panel = (Panel)panel.parent;
			grid = (GridView)panel.findChildById(1);
			countA = owner.enemySpawns.length;
			grid.addRows(countA);

			for (i = 0; i < countA; ++i)
			{
				cell = grid.cells[i][0];
				cell.tag = owner.enemySpawns[i];
				// Each caption is path followed by top and the 级 suffix in brackets.
				cell.caption = new StringBuilder(String.valueOf(owner.enemySpawns[i].path)).append("(").append(owner.enemySpawns[i].top).append("级)").toString();
			}
			loader.handleMessage(0, 0, -5, 0, null);
			// The idle timer is scheduled only after all grids are filled.
			idleTimer = GameScene2.imageCacheA.schedule(this, 5000);
			owner.engine.addToLayer(loader);
		}
	}

	@Override
	public final int getDefense(Entity entity, short action)
	{
		return 0;
	}

	@Override
	public final int getSpeed(Entity entity, short action)
	{
		return 0;
	}

	@Override
	protected final void pause()
	{
	}

	@Override
	public final int getCritical(Entity entity, short action)
	{
		idleTimer.time = System.currentTimeMillis();
		return 0;
	}

	@Override
	public final int getDodge(Entity entity, short action)
	{
		idleTimer.time = System.currentTimeMillis();
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int frameIndex) { return false; }

	@Override
	protected final byte update()
	{
		// Each call requests a new window load with effect id 125.
		GameView.spawnEffect(125,
				(byte)2, (byte)0, this, (short)0);
		return 0;
	}

}
