/*
 * Shows a clipped, scrollable view of a background bitmap with child PanelItems and animated edge
 * arrows on top. Loaded resources arrive as messages: -21 delivers the arrow sprite and -20 the
 * background page, and both are requested from -4. Dragging (-11) or, in tiled mode, each tick
 * (-7) changes scrollX and scrollY. Each child is then repositioned at posX - scrollX, screenY -
 * scrollY through message -14. Ticks also set nowTick, which the children read for their own frame
 * timing, and the canScroll flags choose which arrows draw shows.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class ScrollPanel extends Entity
{
	PanelItem[] items;
	SpriteLayer animation;
	byte frame;
	boolean canScrollUp;
	boolean canScrollLeft;
	boolean canScrollUpBack;
	boolean canScrollLeftBack;
	short[] arrowPosX;
	short[] arrowPosY;
	int textColor;
	short contentWidth;
	short contentHeight;
	int bgColor;
	CacheEntry item;
	Bitmap background;
	CacheEntry bufferItem;
	/**
	 * Offset of the viewport into the background, kept between 0 and content size minus panel size
	 * by layoutBackground and the drag handler.
	 */
	short scrollY;
	short scrollX;
	/**
	 * Set on each visible tick and read by the child items for their frame timing.
	 */
	long nowTick;
	long lastTick;
	int scrollDelay;
	/**
	 * Tiled panels ignore drags and scroll horizontally by themselves, wrapping the background.
	 */
	boolean tiled;
	boolean debugDraw;
	String hintText;
	short pendingId;
	short pendingId2;

	public ScrollPanel(MetricsSource listener, byte[] itemData, byte[] nameBytes, byte childCount, short key,
			byte type, byte index, byte state, int width, int height, int hasChild, int noChild, short interval,
			int onVisible, WidgetGroup parent, Object tag)
	{
		super(listener, nameBytes, key, type, index, state, width, height, hasChild, noChild, interval, onVisible, null, parent, (byte)0, tag);
		int offset = 0;
		this.kind = -63;
		this.frame = 0;
		this.textColor = -16777201;
		this.items = new PanelItem[childCount];
		int i = 0;

		// each child record: id (2), sequence, style, repeat, x (2), y (2)
		while(i < childCount)
		{
			this.items[i] = new PanelItem(this);
			// Each child record is 9 bytes with big-endian shorts, so childCount 2 consumes
			// itemData offsets 0 to 17.
			this.items[i].pendingId = GameConnection.readShortBigEndian(itemData, offset);
			offset += 2;
			PanelItem entry = this.items[i];
			int next = offset + 1;
			entry.sequence = itemData[offset];
			entry = this.items[i];
			offset = next + 1;
			entry.style = itemData[next];
			entry = this.items[i];
			next = offset + 1;
			entry.repeat = itemData[offset];
			this.items[i].baseX = GameConnection.readShortBigEndian(itemData, next);
			offset = next + 2;
			this.items[i].baseY = GameConnection.readShortBigEndian(itemData, offset);
			offset += 2;
			// repeat doubles as the fixed starting frame, with -1 mapped to frame 0.
			this.items[i].frameIndex = this.items[i].repeat;
			if(this.items[i].frameIndex == -1)
			{
				this.items[i].frameIndex = 0;
			}

			++i;
		}

		this.cacheId = 0;
		// Bits of flags4 select auto-scrolling tiled mode and the debug outline.
		this.tiled = GameConnection.hasFlag(this.flags4, 1048576);
		if(this.tiled)
		{
			this.scrollDelay = 50;
			this.cacheId = 50;
			// Registered with imageCacheA using 50, the same value kept in cacheId; dispose
			// cancels this cacheRef.
			this.cacheRef = GameScene2.imageCacheA.schedule(this, 50);
		}

		this.debugDraw = GameConnection.hasFlag(this.flags4, 4);
	}

	@Override
	protected final int resolveIndex(int count, short arg1)
	{
		int value = 0;
		if(this.dataOne != null)
		{
			// Runs the attached script when present; otherwise the owner callback is called and 0
			// is returned, because its result is not used.
			value = GameScene2.sceneBuilder.runScript(this, this.dataOne, count, arg1);
		}
		else if(this.triggerId != 0 && this.owner != null)
		{
			this.owner.getPower(this, this.triggerId);
		}

		return value;
	}

	@Override
	protected final void pause()
	{
		// Undoes update: clears the hint message and restores the normal textColor.
		GameView.touchController.setMessage((String)null);
		this.textColor = -16777201;
		this.widget.requestRedrawAll();
	}

	@Override
	protected final int resolveFlags(int value, short key)
	{
		int result = 0;
		if(this.dataNine != null)
		{
			result = GameScene2.sceneBuilder.runScript(this, this.dataNine, value, key);
		}
		else if(this.triggerId != 0 && this.owner != null)
		{
			this.owner.getLevel(this);
		}

		return result;
	}

	@Override
	protected final int resolveSize(int width, short channel)
	{
		int value = 0;
		if(this.dataThree != null)
		{
			value = GameScene2.sceneBuilder.runScript(this, this.dataThree, width, channel);
		}

		return value;
	}

	protected final void layoutBackground(boolean visible)
	{
		boolean dirty = false;
		// Clamps the scroll offset to the new bitmap size and sets which directions can still
		// scroll; content width 300, width 200 and scrollX 150 give 150+200 >= 300, so scrollX
		// becomes 100 and canScrollLeftBack turns false.
		this.contentWidth = (short)this.background.getWidth();
		this.contentHeight = (short)this.background.getHeight();
		this.canScrollUp = true;
		this.canScrollUpBack = true;
		this.canScrollLeft = true;
		this.canScrollLeftBack = true;
		if(this.scrollX + this.width >= this.contentWidth)
		{
			this.scrollX = (short)(this.contentWidth - this.width);
			this.canScrollLeftBack = false;
			dirty = true;
		}

		if(this.scrollY + this.height >= this.contentHeight)
		{
			this.scrollY = (short)(this.contentHeight - this.height);
			this.canScrollUp = false;
			dirty = true;
		}

		if(this.scrollX == 0)
		{
			this.canScrollLeft = false;
		}

		if(this.scrollY == 0)
		{
			this.canScrollUpBack = false;
		}

		// Children are repositioned only when the offset was clamped; otherwise their origins
		// already match scrollX and scrollY.
		if(dirty)
		{
			int offsetX = this.posX - this.scrollX;
			int offsetY = this.screenY - this.scrollY;

			for(int index = 0; index < this.items.length; ++index)
			{
				this.items[index].handleMessage(offsetX, offsetY, -14, 0, null);
			}
		}

		if(visible)
		{
			this.widget.requestRedrawAll();
		}

	}

	@Override
	protected final void handleMessage(int x, int y, int message, int offset, Object data)
	{
		int offsetX;
		int offsetY;
		switch(message)
		{
		case -100:
			break;
		case -21:
			// After dispose, stage is 1 and a late sprite delivery is released at once rather than
			// stored.
			if(this.stage == 1)
			{
				SpriteLoader.cache.releaseSprite((CacheEntry)data);
				break;
			}

			if(this.item != null)
			{
				SpriteLoader.cache.releaseSprite(this.item);
			}

			this.item = (CacheEntry)data;
			this.animation = (SpriteLayer)this.item.value;
			boolean wasVisible = this.visible;
			// Scheduled only when no cacheRef exists, so a tiled panel keeps its 50 ms
			// scrollDelay.
			if(this.animation.modeQ > 0 && this.cacheRef == null)
			{
				this.scrollDelay = this.animation.modeQ * 50;
				this.cacheId = 150;
				this.cacheRef = GameScene2.imageCacheA.schedule(this, 150);
			}

			// scroll arrows: slots 4..7 hold positions relative to the panel, 0..3 absolute ones
			this.arrowPosX = new short[8];
			this.arrowPosY = new short[8];
			this.arrowPosX[7] = 1;
			// startX serves as the arrow sprite's height and startY as its width; left and right
			// arrows are centered vertically, top and bottom ones horizontally, each 1 pixel in
			// from the border.
			this.arrowPosY[7] = (short)((this.height - 2 - this.animation.startX) / 2);
			this.arrowPosX[3] = (short)(this.posX + this.arrowPosX[7]);
			this.arrowPosY[3] = (short)(this.screenY + this.arrowPosY[7]);
			this.arrowPosX[5] = (short)(this.width - 2 - this.animation.startY);
			this.arrowPosY[5] = (short)((this.height - 2 - this.animation.startX) / 2);
			this.arrowPosX[1] = (short)(this.posX + this.arrowPosX[5]);
			this.arrowPosY[1] = (short)(this.screenY + this.arrowPosY[5]);
			this.arrowPosX[6] = (short)((this.width - 2 - this.animation.startY) / 2);
			this.arrowPosY[6] = 1;
			this.arrowPosX[2] = (short)(this.posX + this.arrowPosX[6]);
			this.arrowPosY[2] = (short)(this.screenY + this.arrowPosY[6]);
			this.arrowPosX[4] = (short)((this.width - 2 - this.animation.startY) / 2);
			this.arrowPosY[4] = (short)(this.height - 2 - this.animation.startX);
			this.arrowPosX[0] = (short)(this.posX + this.arrowPosX[4]);
			this.arrowPosY[0] = (short)(this.screenY + this.arrowPosY[4]);
			if(wasVisible)
			{
				this.widget.requestRedrawAll();
			}
			break;
		case -20:
			if(this.stage == 1)
			{
				SpriteLoader.cache.releasePage((CacheEntry)data);
				break;
			}

			if(this.bufferItem != null)
			{
				SpriteLoader.cache.releasePage(this.bufferItem);
			}

			this.bufferItem = (CacheEntry)data;
			this.background = (Bitmap)this.bufferItem.value;
			// A new page changes the content size, so scroll limits and child positions are
			// recomputed.
			this.layoutBackground(this.visible);
			break;
		case -14:
			super.handleMessage(x, y, message, offset, data);
			offsetX = this.posX - this.scrollX;
			offsetY = this.screenY - this.scrollY;

			for(int index = 0; index < this.items.length; ++index)
			{
				this.items[index].handleMessage(offsetX, offsetY, -14, 0, null);
			}

			// Arrows exist only after the first sprite delivery; only the Y coordinates of the
			// absolute slots are refreshed here.
			if(this.arrowPosY != null)
			{
				this.arrowPosY[0] = (short)(this.screenY + this.arrowPosY[4]);
				this.arrowPosY[1] = (short)(this.screenY + this.arrowPosY[5]);
				this.arrowPosY[2] = (short)(this.screenY + this.arrowPosY[6]);
				this.arrowPosY[3] = (short)(this.screenY + this.arrowPosY[7]);
			}
			break;
		case -13:
			super.handleMessage(x, y, message, offset, data);
			break;
		case -12:
			GameView.touchController.setBaseTile((byte)0);
			if(this.triggerId != 0 && this.owner != null)
			{
				this.owner.getSpeed(this, this.triggerId);
			}
			break;
		case -11:
			// drag: x and y are the pointer deltas
			if(!this.tiled)
			{
				// An owner handler returning 1 takes the drag, and the panel does not scroll.
				if(this.triggerId != 0 && this.owner != null && this.owner.getHitDamage(this, this.triggerId, x, y) == 1)
				{
					HintThread.suppressed = true;
					break;
				}

				boolean moved = false;
				// A positive delta moves content with the pointer by lowering scrollX: scrollX 10
				// with x 15 gives -5, clamped to 0, and canScrollLeft turns false.
				if(x > 0)
				{
					if(this.scrollX > 0)
					{
						this.scrollX -= x;
						if(this.scrollX <= 0)
						{
							this.scrollX = 0;
							this.canScrollLeft = false;
						}
						else
						{
							this.canScrollLeft = true;
						}

						this.canScrollLeftBack = true;
						moved = true;
					}
				}
				else if(x < 0 && this.scrollX < this.contentWidth - this.width)
				{
					// A negative delta raises scrollX up to contentWidth - width, where
					// canScrollLeftBack turns false.
					this.scrollX -= x;
					if(this.scrollX >= this.contentWidth - this.width)
					{
						this.scrollX = (short)(this.contentWidth - this.width);
						this.canScrollLeftBack = false;
					}
					else
					{
						this.canScrollLeftBack = true;
					}

					this.canScrollLeft = true;
					moved = true;
				}

				if(y > 0)
				{
					if(this.scrollY > 0)
					{
						// Same rules on the vertical axis: canScrollUpBack clears at the top and
						// canScrollUp at the bottom.
						this.scrollY -= y;
						if(this.scrollY <= 0)
						{
							this.scrollY = 0;
							this.canScrollUpBack = false;
						}
						else
						{
							this.canScrollUpBack = true;
						}

						this.canScrollUp = true;
						moved = true;
					}
				}
				else if(y < 0 && this.scrollY < this.contentHeight - this.height)
				{
					this.scrollY -= y;
					if(this.scrollY >= this.contentHeight - this.height)
					{
						this.scrollY = (short)(this.contentHeight - this.height);
						this.canScrollUp = false;
					}
					else
					{
						this.canScrollUp = true;
					}

					this.canScrollUpBack = true;
					moved = true;
				}

				if(moved)
				{
					offsetX = this.posX - this.scrollX;
					offsetY = this.screenY - this.scrollY;

					for(int index = 0; index < this.items.length; ++index)
					{
						this.items[index].handleMessage(offsetX, offsetY, -14, 0, null);
					}

					this.widget.requestRedrawAll();
					break;
				}

				// Reached only when the drag could not move the view in either axis.
				HintThread.suppressed = true;
			}
			break;
		case -10:
			GameView.touchController.setBaseTile((byte)2);
			if(this.triggerId != 0 && this.owner != null)
			{
				this.owner.getDefense(this, this.triggerId);
			}
			break;
		case -7:
			if(this.visible)
			{
				// nowTick is stored before the children are ticked, since PanelItem times its
				// frames from it.
				this.nowTick = System.currentTimeMillis();
				if(this.animation != null && this.nowTick - this.lastTick >= (long)this.scrollDelay)
				{
					this.lastTick = this.nowTick;
					// The arrow animation cycles through attributes[0] frames.
					if(this.animation.attributes[0] - 1 == this.frame)
					{
						this.frame = 0;
					}
					else
					{
						++this.frame;
					}
				}

				for(offsetY = 0; offsetY < this.items.length; ++offsetY)
				{
					if(this.items[offsetY].visible)
					{
						this.items[offsetY].handleMessage(0, 0, -7, 0, null);
					}
				}

				if(this.tiled && this.background != null)
				{
					// Tiled panels advance 3 pixels per tick and wrap: background width 256 and
					// scrollX 254 give 257 % 256 = 1.
					this.scrollX = (short)((this.scrollX + 3) % this.background.getWidth());
				}

				this.widget.requestRedrawAll();
			}
			break;
		case -4:
			// Requests the arrow sprite (reply -21) and the background page (reply -20), each only
			// once, then lets each child request its own sprite.
			if(this.pendingId2 > 0)
			{
				GameView.spawnEffect(this.pendingId2, (byte)1, (byte)-21, this, (short)0);
				this.pendingId2 = 0;
			}

			if(this.pendingId > 0)
			{
				GameView.spawnEffect(this.pendingId, (byte)0, (byte)-20, this, (short)-1);
				this.pendingId = 0;
			}

			super.handleMessage(x, y, message, offset, data);
			offsetX = this.posX - this.scrollX;
			offsetY = this.screenY - this.scrollY;

			for(int index = 0; index < this.items.length; ++index)
			{
				this.items[index].handleMessage(offsetX, offsetY, -4, 0, null);
			}
			break;
		default:
			this.widget.handleMessage(x, y, message, offset, data);
			break;
		}

	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int drawId)
	{
		canvas.save();
		// Background, children, arrows and outline are all clipped to the panel bounds.
		if(canvas.clipRect(this.posX, this.screenY, this.posX + this.width, this.screenY + this.height))
		{
			if(this.bgColor != -1)
			{
				paint.setColor(this.bgColor);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect((float)this.posX, (float)this.screenY, (float)(this.posX + this.width - 1), (float)(this.screenY + this.height - 1), paint);
				paint.setStyle(Paint.Style.STROKE);
			}

			if(this.background != null)
			{
				// Bitmap width left of scrollX that still fits: width 100, bitmap 256 and scrollX
				// 200 give 56, and the wrap below draws the remaining 44 pixels from the bitmap's
				// left edge.
				int drawWidth = Math.min(this.width, this.background.getWidth() - this.scrollX);

				canvas.save();
				canvas.clipRect(this.posX, this.screenY, this.posX + drawWidth, this.screenY + this.height);
				canvas.drawBitmap(this.background, (float)(this.posX - this.scrollX), (float)(this.screenY - this.scrollY), null);
				canvas.restore();
				// tiled backgrounds wrap around to fill the rest of the panel
				if(this.tiled && this.width > drawWidth)
				{
					int tileOffset = this.posX + drawWidth;
					canvas.save();
					canvas.clipRect(tileOffset, this.screenY, this.width + tileOffset - drawWidth, this.screenY + this.height);
					canvas.drawBitmap(this.background, (float)tileOffset, (float)(this.screenY - this.scrollY), null);
					canvas.restore();
				}
			}

			for(int index = 0; index < this.items.length; ++index)
			{
				if(this.items[index].visible)
				{
					this.items[index].draw(canvas, paint, 0);
				}
			}

			if(this.animation != null)
			{
				// Each flag shows one edge's arrow: canScrollUp the bottom, canScrollLeftBack the
				// right, canScrollUpBack the top and canScrollLeft the left, using styles 0, 2, 4
				// and 6.
				if(this.canScrollUp)
				{
					this.animation.drawBlock(this.arrowPosX[0], this.arrowPosY[0], (byte)0, (byte)0, this.frame, canvas);
				}

				if(this.canScrollLeftBack)
				{
					this.animation.drawBlock(this.arrowPosX[1], this.arrowPosY[1], (byte)0, (byte)2, this.frame, canvas);
				}

				if(this.canScrollUpBack)
				{
					this.animation.drawBlock(this.arrowPosX[2], this.arrowPosY[2], (byte)0, (byte)4, this.frame, canvas);
				}

				if(this.canScrollLeft)
				{
					this.animation.drawBlock(this.arrowPosX[3], this.arrowPosY[3], (byte)0, (byte)6, this.frame, canvas);
				}
			}

			if(this.debugDraw)
			{
				paint.setColor(this.textColor);
				canvas.drawRect((float)this.posX, (float)this.screenY, (float)(this.posX + this.width - 1), (float)(this.screenY + this.height - 1), paint);
			}
		}

		canvas.restore();
		return true;
	}

	@Override
	protected final byte measureFrame(int anchor, int value, int x, int y)
	{
		byte result;
		// Inclusive hit test against the bounds; a miss also clears the highlight through pause.
		if(this.offsetX <= x && this.offsetX + this.boundWidth >= x && this.offsetY <= y && this.offsetY + this.boundHeight >= y)
		{
			result = 100;
		}
		else
		{
			this.pause();
			result = -1;
		}

		return result;
	}

	@Override
	public final void dispose()
	{
		// stage 1 makes later -21 and -20 deliveries release their entries instead of storing
		// them.
		this.stage = 1;
		this.visible = false;
		if(this.cacheRef != null)
		{
			GameScene2.imageCacheA.cancelTask(this.cacheRef);
			this.cacheRef = null;
		}

		if(this.item != null)
		{
			SpriteLoader.cache.releaseSprite(this.item);
			this.item = null;
		}

		if(this.bufferItem != null)
		{
			SpriteLoader.cache.releasePage(this.bufferItem);
			this.bufferItem = null;
		}

		for(int index = 0; index < this.items.length; ++index)
		{
			this.items[index].dispose();
		}

	}

	@Override
	protected final byte update()
	{
		// Within this class textColor is read only by the debug outline in draw.
		this.textColor = -65536;
		if(this.hintText != null)
		{
			GameView.touchController.setMessage(this.hintText);
		}

		if(this.dataFour != null)
		{
			// Runs the attached script, else notifies the owner; this method returns 1 in either
			// case.
			GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
		}
		else if(this.triggerId != 0 && this.owner != null)
		{
			this.owner.getCritical(this, this.triggerId);
		}

		this.widget.requestRedrawAll();
		return 1;
	}

	@Override
	protected final int resolveOffset(int written, short message)
	{
		int result = 0;
		if(this.dataTwo != null)
		{
			result = GameScene2.sceneBuilder.runScript(this, this.dataTwo, written, message);
		}

		return result;
	}
}
