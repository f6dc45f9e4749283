/*
 * Draws a widget built from animated sprite layers, an optional caption, a number made of digit
 * sprites and a selection outline. The owner drives it through messages. -4 lays it out and
 * requests each sprite in spriteIds. -21 stores each loaded sprite and starts its animation. -7
 * steps the frame counters on a timer, and -14 moves the widget. Loaded sprites stay in
 * loadedFrames until dispose releases them. Digits appear only after setValue has run while the
 * owner has a currentData sheet.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

final public class NumberDisplay extends Action
{
	GridView owner;
	Object tag;
	SpriteLayer[] frames;
	SpriteLayer digitSheet;
	SpriteFrame[] digits;
	String caption;
	short baseX;
	short baseY;
	short value;
	short[] frameTimers;
	CacheEntry[] loadedFrames;
	short[] spriteIds;
	byte[] label;
	byte[] frameCounters;
	short height;
	short width;
	byte captionX;
	byte captionY;
	byte offsetY;
	byte flags6;
	int colorOn;
	int colorOff;
	long[] lastTime;
	byte[] frameIndices;

	public NumberDisplay()
	{
		this.parent = null;
		this.child = null;
	}

	public NumberDisplay(GridView owner, short x, short y, short width, short height)
	{
		this.owner = owner;
		this.frames = new SpriteLayer[0];
		this.digitSheet = null;
		this.baseX = x;
		this.baseY = y;
		// -1 means no number; draw skips the digits while value is negative.
		this.value = -1;
		this.height = height;
		this.width = width;
		this.captionX = 3;
		this.lastTime = new long[0];
		// Caption colours come from the owner: colorOn when flags6 bit 0 is set, colorOff
		// otherwise.
		this.colorOn = this.owner.cursorColor;
		this.colorOff = this.owner.focusColor;
		this.offsetY = 0;
	}

	@Override
	public final byte evaluate(int first, int second, byte mode)
	{
		return 0;
	}

	@Override
	public final int count(int value)
	{
		return 0;
	}

	@Override
	public final void dispose()
	{
		// Stage 1 makes the -21 branch release sprites that finish loading after this point
		// instead of storing them.
		this.stage = 1;
		if (this.loadedFrames != null)
		{
			for (int i = 0; i < this.loadedFrames.length; i++) {
				if (this.loadedFrames[i] != null) {
					SpriteLoader.cache.releaseSprite(this.loadedFrames[i]);
				}
			}
			// Nulling the array keeps a second dispose from releasing the same entries again.
			this.loadedFrames = null;
		}
	}

	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object data)
	{
		switch (msg)
		{
		case -7:
			// A layer with non-zero modeQ moves one frame once frameTimers[i] ms have passed on
			// the owner's clock, wrapping at the block's frame count. Example: modeQ 2 gives a 100
			// ms timer, and with 4 frames the counter runs 0, 1, 2, 3, 0.
			for (int i = 0; i < this.frames.length; i++)
			{
				if ((this.frames[i] != null) && (this.frames[i].modeQ != 0))
				{
					long l = this.owner.lastTime;
					if (l - this.lastTime[i] >= this.frameTimers[i])
					{
						this.lastTime[i] = this.owner.lastTime;
						if (this.frames[i].attributes[this.frameIndices[i]] - 1 == this.frameCounters[i]) {
							this.frameCounters[i] = 0;
						} else {
							this.frameCounters[i] += 1;
						}
					}
				}
			}
			break;
		case -4:
			this.originX = ((short)(this.baseX + x));
			this.originY = ((short)(this.baseY + y));
			if (this.spriteIds != null)
			{
				// Every per-layer array is sized to the request count, so the layer index sent
				// with each load fits the -21 branch.
				this.frameTimers = new short[this.spriteIds.length];
				this.frameCounters = new byte[this.spriteIds.length];
				this.frames = new SpriteLayer[this.spriteIds.length];
				this.loadedFrames = new CacheEntry[this.spriteIds.length];
				this.lastTime = new long[this.spriteIds.length];
				for (short s = 0; s < this.spriteIds.length; s = (short)(s + 1)) {
					// Each request carries message code -21 and layer index s back to this
					// display.
					GameView.spawnEffect(this.spriteIds[s], (byte)1, (byte)-21, this, s);
				}
				// Clearing spriteIds makes later -4 messages only reposition instead of reloading.
				this.spriteIds = null;
			}
			break;
		case -21:
			// y is the layer index. After dispose the loaded sprite is released instead of
			// stored, and a sprite being replaced is released first.
			if (this.stage == 1)
			{
				SpriteLoader.cache.releaseSprite((CacheEntry)data);
			}
			else
			{
				if (this.loadedFrames[y] != null) {
					SpriteLoader.cache.releaseSprite(this.loadedFrames[y]);
				}
				this.loadedFrames[y] = ((CacheEntry)data);
				// The new sprite restarts at frame 0, and activateFrame with true then sends the
				// owner message -3.
				this.frameCounters[y] = 0;
				this.frames[y] = ((SpriteLayer)this.loadedFrames[y].value);
				activateFrame(y, true);
			}
			break;
		case -14:
			this.originX = ((short)(this.baseX + x));
			this.originY = ((short)(this.baseY + y));
			break;
		}
	}

	public final void activateFrame(int layer, boolean is)
	{
		// Layers with modeQ 0 or less get no timer or list link; only the -3 message below still
		// runs.
		if (this.frames[layer].modeQ > 0)
		{
			this.lastTime[layer] = System.currentTimeMillis();

			// modeQ counts 50 ms steps, so modeQ 3 waits 150 ms between frames.
			this.frameTimers[layer] = ((short)(this.frames[layer].modeQ * 50));
			// link this display into the owner's animation list
			if ((this.parent == null) && (this.child == null))
			{
				GridView grid = this.owner;
				// The display is inserted just before listHead: the head's old parent now points
				// forward to this, and this points forward to the head. The null test above stops
				// it from being linked twice.
				this.parent = grid.listHead.parent;
				if (grid.listHead.parent != null) {
					grid.listHead.parent.child = this;
				}
				this.child = grid.listHead;
				grid.listHead.parent = this;
			}
		}
		if (is) {
			this.owner.handleMessage(0, 0, -3, 0, null);
		}
	}

	public final void setValue(short value)
	{
		this.value = value;
		// Digits are rebuilt only for a real value with a sheet present; otherwise the previous
		// digitSheet and digits stay.
		if ((this.value != -1) && (this.owner.currentData != null))
		{
			this.digitSheet = this.owner.currentData;
			char[] arrayOfChar = String.valueOf(this.value).toCharArray();
			byte b1 = 0;
			this.digits = new SpriteFrame[arrayOfChar.length];
			// b2 is how many frames of the sheet's first row exceed the digit count, and s1 shifts
			// each copied source rectangle right by that many frame steps. Example: 5 frames and
			// value 42 give b2 3 and s1 = 3 × offsetX.
			int b2 = this.digitSheet.blocks[0][0][0].length - arrayOfChar.length;
			short s1 = (short)(b2 * this.digitSheet.blocks[0][0][0][0].offsetX);
			for (byte b3 = 0; b3 < arrayOfChar.length; )
			{
				SpriteFrame digit = new SpriteFrame();
				SpriteFrame frame = this.digitSheet.blocks[0][0][0][b3];
				digit.bitmap = frame.bitmap;
				digit.offsetY = frame.offsetY;
				digit.offsetX = frame.offsetX;
				digit.srcX = ((short)(frame.srcX + s1));
				digit.srcY = frame.srcY;
				digit.height = frame.height;
				// Width is the digit times the frame step, so '4' with offsetX 10 gets width 40
				// and '0' gets width 0.
				digit.width = ((short)((arrayOfChar[b1] - '0') * frame.offsetX));
				this.digits[b3] = digit;
				b3 = (byte)(b3 + 1);

				b1 = (byte)(b1 + 1);
			}
		}
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass)
	{
		for (int i = 0; i < this.frames.length; i++) {
			if (this.frames[i] != null) {
				this.frames[i].drawBlock(this.originX, this.originY + this.offsetY, this.frameIndices[i], (byte)0, this.frameCounters[i], canvas);
			}
		}
		if (this.caption != null)
		{
			if ((this.flags6 & 0x1) > 0) {
				paint.setColor(this.colorOn);
			} else {
				paint.setColor(this.colorOff);
			}
			canvas.drawText(this.caption, this.originX + this.captionX, this.originY + this.captionY - GameView.fontAscent, paint);
		}
		if ((this.digitSheet != null) && (this.value >= 0))
		{
			SpriteLayer.drawTiles(this.originX, this.originY, this.digits, canvas);
		}
		// The selection shows only when flags6 bit 1 is set and the owner's showSelection is
		// false. It uses the owner's nextData sprite if there is one, otherwise two rounded
		// rectangles inset by 1 and 2 pixels.
		if (((this.flags6 & 0x2) > 0) && (!this.owner.showSelection))
		{
			Object selection = this.owner.nextData;
			if (selection != null)
			{
				((SpriteLayer)selection).drawBlock(this.originX, this.originY, (byte)0, (byte)0, this.owner.animFrame, canvas);
			}
			else
			{
				paint.setColor(this.owner.selectionStrokeColor);
				selection = new RectF(this.originX + 1, this.originY + 1, this.originX + 1 + this.width - 2, this.originY + 1 + this.height - 2);
				canvas.drawRoundRect((RectF)selection, 6.0F, 6.0F, paint);
				selection = new RectF(this.originX + 2, this.originY + 2, this.originX + 2 + this.width - 4, this.originY + 2 + this.height - 4);
				canvas.drawRoundRect((RectF)selection, 6.0F, 6.0F, paint);
			}
		}
		return false;
	}

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	protected final void pause() {}

	public final void notifyMoved()
	{
		// Asks the owner's whole widget group to redraw, not just this display's area.
		WidgetGroup group = this.owner.widget;
		short s1 = this.originX;
		short s2 = this.originY;
		short s3 = this.width;
		short s4 = this.height;
		group.requestRedrawAll();
	}
}
