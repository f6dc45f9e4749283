/*
 * Places one animated sprite inside a ScrollPanel and shows it only while it overlaps the panel.
 * The owning panel drives it through handleMessage: -4 requests its sprite with -21 as the reply,
 * -21 stores the delivered CacheEntry, -14 moves it with the scrolled content and rechecks
 * visibility, and -7 steps its frame using the owner's nowTick. After dispose, stage is 1, so a
 * late sprite delivery is released instead of kept.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PanelItem extends Action
{
	boolean visible;
	int duration;
	byte sequence;
	long lastTime;
	ScrollPanel owner;
	short baseY;
	CacheEntry item;
	byte frameIndex;
	short baseX;
	/**
	 * -1 makes the item start at frame 0 and loop when its sprite has a nonzero modeQ; any other
	 * value is copied into frameIndex by ScrollPanel as the frame to show.
	 */
	byte repeat;
	short pendingId;
	SpriteLayer animation;
	byte style;

	public PanelItem(ScrollPanel scrollPanel)
	{
		this.owner = scrollPanel;
	}

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	protected final void handleMessage(int x, int y, int message, int offset, Object data)
	{
		boolean visibleFlag = true;
		switch(message)
		{
		case -21:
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
			if(this.repeat == -1 && this.animation.modeQ > 0)
			{
				this.lastTime = System.currentTimeMillis();
				// Each modeQ unit is 50 ms per frame, so modeQ 3 gives 150 ms.
				this.duration = this.animation.modeQ * 50;
				if(this.owner.cacheRef == null)
				{
					this.owner.cacheId = 150;
					this.owner.cacheRef = GameScene2.imageCacheA.schedule(this.owner, 150);
				}
			}

			// visible only while the item overlaps the owning panel
			if(this.owner.visible)
			{
				// Per-axis test of center distance, with animation.startX as the item's height and
				// startY as its width: owner height 100 at screenY 0 against startX 20 at originY
				// 130 gives distance 140 - 50 = 90 against (100+20)/2 = 60, so the item is hidden.
				this.visible = Math.abs(this.animation.startX / 2 + this.originY - (this.owner.height / 2 + this.owner.screenY)) < (this.owner.height + this.animation.startX) / 2 && Math.abs(this.animation.startY / 2 + this.originX - (this.owner.width / 2 + this.owner.posX)) < (this.owner.width + this.animation.startY) / 2;
			}
			else
			{
				this.visible = false;
			}
			break;
		case -14:
			this.originX = (short)(this.baseX + x);
			this.originY = (short)(this.baseY + y);
			if(this.animation == null || !this.owner.visible || Math.abs(this.animation.startX / 2 + this.originY - (this.owner.height / 2 + this.owner.screenY)) >= (this.owner.height + this.animation.startX) / 2 || Math.abs(this.animation.startY / 2 + this.originX - (this.owner.width / 2 + this.owner.posX)) >= (this.owner.width + this.animation.startY) / 2)
			{
				visibleFlag = false;
			}

			this.visible = visibleFlag;
			break;
		case -7:
			if(this.repeat < 0 && this.animation.modeQ != 0)
			{
				if(this.owner.nowTick - this.lastTime >= (long)this.duration)
				{
					this.lastTime = this.owner.nowTick;
					// Wraps after the last frame of the current sequence, which keeps frameIndex
					// in 0..attributes[sequence]-1.
					if(this.animation.attributes[this.sequence] - 1 == this.frameIndex)
					{
						this.frameIndex = 0;
					}
					else
					{
						++this.frameIndex;
					}
				}
			}
			break;
		case -4:
			this.originX = (short)(this.baseX + x);
			this.originY = (short)(this.baseY + y);
			if(this.pendingId > 0)
			{
				GameView.spawnEffect(this.pendingId, (byte)1, (byte)-21, this, (short)0);
				// Set negative so the sprite is requested only once.
				this.pendingId = -1;
			}

			this.visible = false;
		}

	}

	@Override
	public final int count(int keyCode)
	{
		return 0;
	}

	@Override
	public final byte evaluate(int x, int y, byte baseY)
	{
		return 0;
	}

	@Override
	protected final void pause()
	{
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int drawId)
	{
		// Needs animation to be set; the panel draws only visible items, and visible becomes true
		// only after a sprite has arrived.
		this.animation.drawBlock(this.originX, this.originY, this.sequence, this.style, this.frameIndex, canvas);
		return true;
	}

	@Override
	public final void dispose()
	{
		this.stage = 1;
		this.visible = false;
		if(this.item != null)
		{
			this.visible = false;
			if(this.item != null)
			{
				SpriteLoader.cache.releaseSprite(this.item);
				this.item = null;
			}
		}

	}
}
