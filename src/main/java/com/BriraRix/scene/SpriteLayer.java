/*
 * Keeps a grid of sprite frames indexed four levels deep, draws any one cell of it, and fills in
 * the frames' bitmaps as cache pages arrive. Each type -20 message carries one page and a page
 * index in y. The page is stored in tiles, and the bitmap goes to every frame whose frameCount
 * matches y. Once loadedCount reaches totalCount, the host's result is set to state 2. After
 * dispose sets stage 1, later pages are released straight back to the cache.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class SpriteLayer extends Action
{
	byte levelS;
	byte levelT;
	byte modeR;
	byte modeQ;
	byte loadedCount;
	byte totalCount;
	short startY;
	short startX;
	short endX;
	short endY;
	short width;
	short height;
	short count;
	LoadTask host;
	FrameRect[][] cells;
	byte[] attributes;
	byte[] codes;
	byte[] flags8;
	SpriteFrame[][][][] blocks;
	CacheEntry[] tiles;

	/**
	 * Draws each frame clipped to an offsetX by offsetY box at (drawX+srcX, drawY+srcY). The
	 * bitmap is shifted by (width, height) so that its region at that point fills the box. For
	 * example, drawX=10, srcX=5, offsetX=16 and width=32 clip x to 15..31 and place the bitmap at
	 * -17.
	 */
	public static void drawTiles(int drawX, int drawY, SpriteFrame[] tiles, Canvas c)
	{
		for (int i = 0; i < tiles.length; i++)
		{
			SpriteFrame t = tiles[i];
			c.save();
			int x = drawX + t.srcX;
			int y = drawY + t.srcY;
			c.clipRect(x, y, t.srcX + drawX + t.offsetX, t.offsetY + drawY + t.srcY);
			c.drawBitmap(t.bitmap, x - t.width, y - t.height, null);
			c.restore();
		}
	}

	/**
	 * Same clipped drawing as drawTiles, applied to the frame list stored at blocks[x][y][z].
	 */
	public final void drawBlock(int drawX, int drawY, byte x, byte y, byte z, Canvas c)
	{
		SpriteFrame[] tiles = blocks[x][y][z];
		for (int i = 0; i < tiles.length; i++)
		{
			SpriteFrame t = tiles[i];
			c.save();
			int startX = drawX + t.srcX;
			int startY = drawY + t.srcY;
			c.clipRect(startX, startY, drawX + t.srcX + t.offsetX, drawY + t.srcY + t.offsetY);
			c.drawBitmap(t.bitmap, startX - t.width, startY - t.height, null);
			c.restore();
		}
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paintR, int offset)
	{
		return false;
	}

	@Override
	public final void dispose()
	{
		// Setting stage first makes handleMessage release any page that arrives later instead of
		// storing it in the nulled array.
		stage = 1;
		CacheManager cache = SpriteLoader.cache;
		if (tiles != null)
		{
			for (int i = 0; i < tiles.length; i++)
			{
				if (tiles[i] != null)
				{
					cache.releasePage(tiles[i]);
					tiles[i] = null;
				}
			}
			tiles = null;
		}
	}

	/**
	 * The parameter order puts startY before startX. The drop array is kept as cells, and the
	 * layer takes its triggerId from the host's id.
	 */
	public SpriteLayer(LoadTask host, short startY, short startX, short endX, short endY, short width, short height, byte levelS, byte levelT, byte modeQ, byte modeR, byte[] attributes, SpriteFrame[][][][] blocks, FrameRect[][]
		drop)
	{
		this.startX = startX;
		this.startY = startY;
		this.endX = endX;
		this.endY = endY;
		this.blocks = blocks;
		this.width = width;
		this.height = height;
		this.cells = drop;
		this.attributes = attributes;
		this.triggerId = (short)host.id;
		this.modeQ = modeQ;
		this.kind = -5;
		this.flags = 0;
		this.modeR = modeR;
		this.host = host;
		this.levelS = levelS;
		this.levelT = levelT;
	}

	public final SpriteLayer copy()
	{
		// A throwaway task supplies only the id for the constructor's triggerId. The copy gets
		// fresh frame objects that reuse the same bitmaps, and it shares cells, attributes, codes
		// and flags8.
		LoadTask task = new LoadTask();
		task.id = triggerId;
		SpriteLayer hLayer = new SpriteLayer(task, startY, startX, endX, endY, width, height, levelS, levelT, modeQ, modeR, attributes, null, cells);

		// deep copy of the frame blocks, sharing the bitmaps
		SpriteFrame[][][][] block = new SpriteFrame[blocks.length][][][];
		for (int bi = 0; bi < block.length; bi++)
		{
			block[bi] = new SpriteFrame[blocks[bi].length][][];
			for (int bj = 0; bj < blocks[bi].length; bj++)
			{
				block[bi][bj] = new SpriteFrame[blocks[bi][bj].length][];
				for (int bk = 0; bk < blocks[bi][bj].length; bk++)
				{
					block[bi][bj][bk] = new SpriteFrame[blocks[bi][bj][bk].length];
					for (int bx = 0; bx < blocks[bi][bj][bk].length; bx++)
					{
						SpriteFrame f = new SpriteFrame();
						SpriteFrame s = blocks[bi][bj][bk][bx];
						f.bitmap = s.bitmap;
						f.flags = s.flags;
						f.offsetY = s.offsetY;
						f.width = s.width;
						f.height = s.height;
						f.srcX = s.srcX;
						f.srcY = s.srcY;
						f.frameCount = s.frameCount;
						f.offsetX = s.offsetX;
						block[bi][bj][bk][bx] = f;
					}
				}
			}
		}
		hLayer.blocks = block;
		hLayer.codes = codes;
		hLayer.flags8 = flags8;
		hLayer.count = count;
		hLayer.totalCount = totalCount;
		// The copy has no host, so it is not linked to the original's loading progress.
		hLayer.host = null;

		return hLayer;
	}

	@Override
	public final int count(int i)
	{
		return 0;
	}

	@Override
	protected final void handleMessage(int x, int y, int type, int key, Object value)
	{
		if (type == -20)
		{
			if (stage != 1)
			{
				// Needs tiles already sized to hold index y. A page's index is matched against
				// each frame's frameCount, not against its position in the array.
				tiles[y] = (CacheEntry)value;
				for (int bi = 0; bi < blocks.length; bi++)
				{
					for (int bj = 0; bj < blocks[bi].length; bj++)
					{
						for (int bk = 0; bk < blocks[bi][bj].length; bk++)
						{
							for (int bx = 0; bx < blocks[bi][bj][bk].length; bx++)
							{
								SpriteFrame sf = blocks[bi][bj][bk][bx];
								if (sf.frameCount == y)
									sf.bitmap = (Bitmap)((CacheEntry)value).value;
							}
						}
					}
				}
				loadedCount++;
				// Compares byte counters. Once every expected page has arrived, the host is marked
				// done and then dropped.
				if (loadedCount >= totalCount)
				{
					host.result.state = 2;
					host = null;
				}
			}
			else
				SpriteLoader.cache.releasePage((CacheEntry)value);

		}
	}

	@Override
	public final byte evaluate(int x, int y, byte fc)
	{
		return 0;
	}

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	protected final void pause()
	{
	}

}
