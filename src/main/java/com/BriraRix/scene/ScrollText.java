/*
 * Shows a text label that can fill a background, draw a border or underline, cycle colours and
 * scroll text that is too wide through a moving substring window. The constructor reads flag bits
 * and may register a key code with the root panel. A -4 message lays the label out within a shared
 * short[] flow state, choosing width, truncation, alignment and visibility, and -7 ticks advance
 * the scroll and the colour. update and pause swap the text colour on and off and start or cancel
 * an image-cache task. The resolve methods run attached scripts or notify the owner.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

final public class ScrollText extends Entity
{
	int savedColor; 
	int bgColor;
	int textColor;
	byte kind5;
	byte frameCount;
	byte frameIndex;
	int[] frameColors;
	String visibleText;
	String label;
	boolean bordered;
	boolean underlined;
	short scrollStart;
	short scrollEnd;
	short textOffsetX;
	short textOffsetY;
	short textShift;
	byte padding;
	boolean measured;

	public ScrollText(MetricsSource listener, byte[] extras, short align, byte anchorX, byte anchorY, byte layer, int bgColor, byte kind5, int x, int y, int width, int height, short triggerId, int flags4, String name, WidgetGroup parent, String label, byte kind4, byte[] colorData, Object userData)
	{
		super(listener, extras, align, anchorX, anchorY, layer, x, y, width, height, triggerId, flags4, name, parent, kind4, userData);
		this.kind = -57;
		this.bgColor = bgColor;
		this.kind5 = kind5;
		// Flag bits: 1 gives no background fill (draw tests for bgColor -1), 4 a border, 64 an
		// underline.
		if (GameConnection.hasFlag(this.flags4, 1)) {
			this.bgColor = -1;
		}
		this.bordered = GameConnection.hasFlag(this.flags4, 4);
		this.underlined = GameConnection.hasFlag(this.flags4, 64);
		this.label = label;
		this.visibleText = "";
		this.textColor = -6764771;
		this.frameIndex = 0;
		this.scrollStart = 0;
		this.scrollEnd = 0;
		this.textShift = 0;
		this.padding = 0;
		if (this.kind5 >= 0)
		{
			// Padding is GameScene2.sceneFlag, doubled below for the 100-119 key ranges.
			this.padding = (byte)GameScene2.sceneFlag;

			Object group = parent;
			int j=0;
			// pick the hotkey character for this key index
			byte b = (byte)(this.kind5 / 10);
			// Values 0-9 map to their digit character codes (3 gives 51). Values 100-109 and
			// 110-119 map to 10800 and 9008 plus the units digit, and kind5 is remapped. Example:
			// 103 gives j 10803 and kind5 14.
			switch (b)
			{
				default:
					break;
				case 1:
					if (this.kind5 != 10)
					{
						this.kind5 = 21;
						j = 35;
					} else{
						j = 42;
					}
					break;
				case 10:
					j = 10800 + this.kind5 % 10;
					this.kind5 = (byte)(11+this.kind5 % 10);
					this.padding = (byte)(GameScene2.sceneFlag*2);
					break;
				case 11:
					j = 9008 + this.kind5 % 10;
					this.kind5 = (byte)(22+this.kind5 % 10);
					this.padding = (byte)(GameScene2.sceneFlag*2);
					break;
				case 0:
					j = kind5 + 48;
					break;
			}
			// register the hotkey with the root panel
			while (group!=null){
				// The root is the first ancestor with no widget above it; it is cast to Panel to
				// take the attachment.
				if(((WidgetGroup)group).widget==null){
					((Panel)group).addAttachment(this,j);
					break;
				}
				group = ((WidgetGroup)group).widget;
			}
					
		}
		if(this.kind4 == 2){
			// colorData holds a leading byte, then 3-byte colours: length 10 gives frameCount 3,
			// read at offsets 1, 4 and 7.
			this.frameCount = (byte)((colorData.length-1)/3);
			this.frameColors = new int[frameCount];
			for(int i=0;i<frameCount;i++)
				this.frameColors[i] = GameConnection.readInt24(colorData, i*3+1);
		}
		
		if (this.kind4 > 0){
			// The leading byte times 50 is the cache id, so 4 gives 200.
			this.cacheId = (short)(colorData[0] * 50);
			this.cacheRef = GameScene2.imageCacheA.schedule(this, this.cacheId);
		}
	}

	@Override
	protected final byte measureFrame(int dx, int dy, int touchX, int touchY)
	{
		// The hit test uses the anchor-padded box from the -4 layout, inclusive at both edges; a
		// miss also runs pause to undo the highlight.
		if ((this.offsetX <= touchX) && (this.offsetX + this.boundWidth >= touchX) && (this.offsetY <= touchY) && (this.offsetY + this.boundHeight >= touchY)) {
			return 100;
		}
		pause();
		return -1;
	}

	@Override
	protected final int resolveIndex(int param, short tag)
	{
		// shift by one pixel for a moment as press feedback
		this.posX = (short)(this.posX + 1);
		this.screenY = (short)(this.screenY + 1);
		this.widget.requestRedrawAll();
		GameView.sleepQuietly(50);
		this.posX = (short)(this.posX + -1);
		this.screenY = (short)(this.screenY + -1);
		this.widget.requestRedrawAll();
		// A dataOne script takes precedence; without one, getPower is called only for a non-zero
		// triggerId and a present owner.
		if (this.dataOne != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataOne, param, tag);
		}
		if ((this.triggerId != 0) && (this.owner != null)) {
			this.owner.getPower(this, this.triggerId);
		}
		return 0;
	}

	@Override
	public final void dispose()
	{
		this.stage = 1;
		// Hidden labels skip the scroll and colour ticks in -7.
		this.visible = false;
	}

	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object data)
	{
		switch (msg)
		{
		default:
			// Unhandled messages go to the containing widget; -100 is swallowed.
			this.widget.handleMessage(x, y, msg, arg, data);
			break;
		case -100:
			break;
		case -13:
		case -14:
			super.handleMessage(x, y, msg, arg, data);
			break;
		case -7:
			if (!this.visible) {
				break;
			}
			// advance the scrolling text window
			if ((!this.measured) || (this.kind4 == 1)) {
				if (this.scrollStart == 0)
				{
					this.scrollEnd = (short)(this.scrollEnd + 1);
					this.visibleText = this.name.substring(this.scrollStart, this.scrollEnd);
					this.textShift = ((short)GameView.paint.measureText(this.visibleText));
					if (this.textShift >= this.width - this.padding)
					{
						this.scrollStart = 1;
						this.visibleText = this.name.substring(this.scrollStart, this.scrollEnd);
						this.textShift = ((short)GameView.paint.measureText(this.visibleText));
					}
					if (this.scrollEnd == this.name.length()) {
						this.scrollStart = 1;
					}
					this.textShift = ((short)(this.width - this.textShift));
				}
				else
				{
					this.scrollStart = (short)(this.scrollStart + 1);
					this.scrollEnd = (short)(this.scrollEnd + 1);
					if (this.name.length() >= this.scrollEnd) {
						this.visibleText = this.name.substring(this.scrollStart, this.scrollEnd);
					} else {
						// The end is held at the name length, so the window shrinks rather than
						// overrunning.
						this.visibleText = this.name.substring(this.scrollStart, (this.scrollEnd = (short)(this.scrollEnd - 1)));
					}
				}

				if (this.scrollStart == this.name.length())
				{
					this.scrollStart = 0;
					this.scrollEnd = 0;
				}
			}
			if (this.kind4 == 2)
			{
				// frameIndex runs up to frameCount, then wraps to color 0 and index 1.
				if (this.frameIndex >= this.frameCount){
					this.textColor = this.frameColors[0];
					this.frameIndex = 1;
				}else{
					this.textColor = this.frameColors[this.frameIndex++];
				}
			}
			this.widget.requestRedrawAll();
			break;
		case -31:
			CacheEntry entry = (CacheEntry)data;
			// The loaded entry's bytes open a dialog, with y passed through.
			GameView.engine.openDialog((byte[])entry.value, y, this);
			break;
		case -4:
			// dataSix runs once, on the first layout, and is then dropped.
			if (this.dataSix != null)
			{
				GameScene2.sceneBuilder.runScript(this, this.dataSix, 0, this.triggerId);
				this.dataSix = null;
			}
			// In the flow array, [4] and [6] serve as the line's left edge and width, and [12] as
			// the lowest bottom so far. [8]+[9] is subtracted from y, [10] and [11] offset the
			// origin, [5] and [7] give the visible band, and [0]-[3] receive this label's bounds.
			short[] arrayOfShort = (short[])data;
			if (this.posY > arrayOfShort[12]) {
				arrayOfShort[12] = this.posY;
			}
			// i is the room left on the line: [4] 10, [6] 200 and posX 150 leave 60.
			int i = arrayOfShort[6] - (this.posX - arrayOfShort[4]);
			int j = 0;
			if (this.width <= 0)
			{
				// j is the wanted width: the measured name when width is unset, otherwise width,
				// plus padding in both cases.
				j = (int)(GameView.paint.measureText(this.name) + this.padding);
			}
			else
			{
				j = (int)(this.width + this.padding);
			}
			this.measured = true;
			if (this.height <= 0) {
				this.height = GameView.fontLineHeightRaw;
			}
			// With flags 1, an overflowing label that is not at the line start moves to [4], [12]
			// and is clamped to the line width. At the line start it takes the remaining room.
			if ((j > i) && (this.flags == 1))
			{
				if (arrayOfShort[6] > i)
				{
					this.posX = arrayOfShort[4];
					this.posY = arrayOfShort[12];
					if (j > arrayOfShort[6]) {
						j = arrayOfShort[6];
					}
				}
				else
				{
					j = i;
				}
			}
			else if (this.width <= 0)
			{
				// An auto-width label that fits takes its measured width and full text; j -1 skips
				// truncation.
				this.width = ((short)j);
				this.visibleText = this.name;
				j = -1;
			}
			if (j > 0)
			{
				if (j >= GameView.paint.measureText(this.name) + this.padding) {
					this.visibleText = this.name;
				} else {
					this.measured = false;
					// Too narrow: keep as many characters as chineseCharWidth allows and mark the
					// label unmeasured so -7 scrolls it. Example: j 60, padding 4 and char width
					// 14 give 4 characters.
					this.visibleText = this.name.substring(0, (j - this.padding) / GameView.chineseCharWidth);
				}
				this.width = ((short)j);
			}
			// layerX and layerY choose left, centre or right and top, middle or bottom placement;
			// other values keep the previous offsets.
			switch (this.layerX)
			{
			case 0:
				this.textOffsetX = 0;
				break;
			case 1:
				this.textOffsetX = ((short)(this.padding + (this.width - GameView.paint.measureText(this.name)) / 2.0F));
				break;
			case 2:
				this.textOffsetX = ((short)(this.padding + this.width - GameView.paint.measureText(this.name)));
			}
			switch (this.layerY)
			{
			case 0:
				this.textOffsetY = 0;
				break;
			case 1:
				this.textOffsetY = ((short)((this.height - GameView.fontLineHeightRaw) / 2));
				break;
			case 2:
				this.textOffsetY = ((short)(this.height - GameView.fontLineHeightRaw));
			}
			this.screenY = ((short)(this.posY - (arrayOfShort[8] + arrayOfShort[9])));
			this.originX = ((short)(this.posX + arrayOfShort[10]));
			this.originY = ((short)(this.screenY + arrayOfShort[11]));
			if ((this.clipping) && (this.widget.visible)){
				// Visible only when clipping is on, the parent widget is visible and the label's
				// vertical centre lies within half their combined heights of the band's centre.
				this.visible = (Math.abs(this.height / 2 + this.screenY - (arrayOfShort[7] / 2 + arrayOfShort[5] - arrayOfShort[9] - arrayOfShort[8])) < (arrayOfShort[7] + this.height) / 2);
			}else{
				this.visible = false;
			}
			this.offsetX = ((short)(this.originX - this.anchorX));
			this.offsetY = ((short)(this.originY - this.anchorY));
			// The hit box extends the drawn box by anchorX and anchorY on each side.
			this.boundWidth = ((short)(this.width + this.anchorX + this.anchorX));
			this.boundHeight = ((short)(this.height + this.anchorY + this.anchorY));
			// [12] is raised to this label's bottom so the next line starts below it.
			if (arrayOfShort[12] < this.posY + this.height) {
				arrayOfShort[12] = ((short)(this.posY + this.height));
			}
			arrayOfShort[0] = this.posX;
			arrayOfShort[1] = this.posY;
			arrayOfShort[2] = this.width;
			arrayOfShort[3] = this.height;
			break;
		}
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int y)
	{
		// -1 means no fill; the style goes back to STROKE so the border and underline draw as
		// outlines.
		if (this.bgColor != -1)
		{
			paint.setColor(this.bgColor);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(this.posX, this.screenY, this.posX + this.width, this.screenY + this.height, paint);
			paint.setStyle(Paint.Style.STROKE);
		}
		paint.setColor(this.textColor);
		if (this.bordered)
		{
			canvas.drawRect(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1, paint);
			// textShift is non-zero during the grow phase of scrolling.
			canvas.drawText(this.visibleText, this.posX + this.textShift + this.textOffsetX, this.screenY + this.textOffsetY - GameView.fontAscent, paint);
		}
		else
		{
			canvas.drawText(this.visibleText, this.posX + this.textShift + this.textOffsetX, this.screenY + this.textOffsetY - GameView.fontAscent, paint);
			if (this.underlined)
			{
				y = this.screenY + this.height - 1;
				canvas.drawLine(this.posX, y, this.posX + this.width, y, paint);
			}
		}
		return true;
	}

	@Override
	protected final byte update()
	{
		if (this.label != null) {
			GameView.touchController.setMessage(this.label);
		}
		// The saved colour is what pause restores.
		this.savedColor = this.textColor;
		this.textColor = -40121;
		if (this.dataFour != null) {
			GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
		} else if ((this.triggerId != 0) && (this.owner != null)) {
			this.owner.getCritical(this, this.triggerId);
		}
		this.widget.requestRedrawAll();
		// A truncated label with no pending task schedules cache task 600, which pause cancels.
		if ((!this.measured) && (this.cacheRef == null)) {
			this.cacheRef = GameScene2.imageCacheA.schedule(this, 600);
		}
		return 1;
	}

	@Override
	protected final int resolveOffset(int param, short tag)
	{
		if (this.dataTwo != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataTwo, param, tag);
		}
		return 0;
	}

	public final void setSingleColor(int color)
	{
		// One colour with kind4 2 keeps the -7 cycle fixed: index 0 gives colour 0, and each later
		// tick wraps back to colour 0.
		this.textColor = color;
		this.kind4 = 2;
		this.frameCount = 1;
		this.frameColors = new int[frameCount];
		for(int i=0;i<this.frameCount;i++){
			this.frameColors[i] = color;
		}
	}

	@Override
	protected final int resolveSize(int param, short tag)
	{
		if (this.dataThree != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataThree, param, tag);
		}
		return 0;
	}

	@Override
	protected final void pause()
	{
		if (this.label != null) {
			GameView.touchController.setMessage(null);
		}
		this.textColor = this.savedColor;
		// Only a truncated kind4 0 label with a pending task is reset. The task is cancelled and
		// the text returns to the static prefix of width / chineseCharWidth characters, or the
		// full name when that count is out of range.
		if ((!this.measured) && (this.cacheRef != null) && (this.kind4 == 0))
		{
			GameScene2.imageCacheA.cancelTask(this.cacheRef);
			this.cacheRef = null;
			this.textShift = 0;
			
			this.scrollStart = 0;
			this.scrollEnd = 0;
			int i = this.width / GameView.chineseCharWidth;
			if (i >= 0 && i < this.name.length()) {
				this.visibleText = this.name.substring(0, i);
			} else {
				this.visibleText = this.name;
			}
		}
		if (this.visible) {
			// dataFive runs only for a visible label.
			if (this.dataFive != null) {
				GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
			}
			this.widget.requestRedrawAll();
		}
	}

	@Override
	protected final int resolveFlags(int param, short tag)
	{
		// A dataNine script takes precedence over owner.getLevel.
		if (this.dataNine != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataNine, param, tag);
		}
		if ((this.triggerId != 0) && (this.owner != null)) {
			this.owner.getLevel(this);
		}
		return 0;
	}
}
