/*
 * Implements a scrollable table widget that arranges NumberDisplay cells in a rows-by-columns
 * array, with an optional header, grid lines, a selection bar, a border and up to two ScrollBar
 * instances. The constructor parses a config byte array for cell height, column widths, selection
 * capacity, the initial anchor and optional colors, and loadCells then fills the cells from a
 * separate data buffer. handleMessage drives layout (-4), repositioning (-14, -13), focus (-10,
 * -12), drag scrolling (-11), animation ticks (-7) and image delivery (-21), while measureFrame,
 * resolveIndex, update and selectCell move the cursor or change the selection. scrollX and scrollY
 * define the visible range firstRow..lastRow by firstCol..lastVisibleCol, which draw uses to limit
 * its work, and syncScroll pushes the scroll offsets to every cell. appendRow, removeRow, clear,
 * growCells and draw synchronize on the widget, so the cells array is not replaced while it is
 * being drawn.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class GridView extends Entity
{
	/**
	 * Screen whose firstFrame flag decides whether closing the popup sets frameReady or
	 * needsRedraw.
	 */
	GameView screen;
	/**
	 * Image delivered by message -21 with a non-zero y. Its modeQ sets the animation step interval
	 * and attributes[0] sets the frame count that animFrame cycles through.
	 */
	SpriteLayer nextData;
	/**
	 * Cache entry that holds nextData; dispose releases it.
	 */
	CacheEntry nextMessage;
	/**
	 * Cache entry for the image delivered with y == 0; dispose releases it.
	 */
	CacheEntry currentMessage;
	SpriteLayer currentData;
	/**
	 * Timestamp taken at each -7 tick and compared against lastStepTime.
	 */
	long lastTime;
	/**
	 * Current animation frame, kept in 0..attributes[0]-1 of nextData.
	 */
	byte animFrame;
	long lastStepTime;
	
	// grid dimensions and visible range
	short rowCount;
	/**
	 * Column indexes are bytes throughout, so colCount and every column index must fit in a signed
	 * byte.
	 */
	byte colCount;
	/**
	 * Row height in pixels. A non-positive config value is replaced by the font line height plus
	 * 2.
	 */
	short cellHeight;
	/**
	 * First visible row, derived from scrollY / cellHeight.
	 */
	short firstRow;
	byte firstCol;
	/**
	 * Last visible row, inclusive, clamped to rowCount - 1.
	 */
	short lastRow;
	/**
	 * Last visible column, inclusive, clamped to colCount - 1.
	 */
	byte lastVisibleCol;
	
	// selection state
	short selRow;
	/**
	 * Cursor column. The cell under the cursor carries bit 2 in its flags6.
	 */
	byte selCol;
	/**
	 * Row and column of the most recent selection. anchorRow becomes -1 when a multi-select toggle
	 * removes a cell, and draw places the selection bar on anchorRow.
	 */
	short anchorRow;
	byte anchorCol;
	/**
	 * Sentinel node. Its parent field points to the first node of the chain that message -7 walks.
	 */
	NumberDisplay listHead;// head of the animated cell list
	/**
	 * Number of cells holding content. It can be smaller than rowCount * colCount when the last
	 * row is only partly filled, and draw counts it down while painting.
	 */
	short cellCount;
	
	/**
	 * When non-null, the grid acts as a popup inside this sprite's panel: confirming or pausing
	 * hides the panel and returns touch focus to the sprite's previousFocus.
	 */
	ActorSprite owner2;
	/**
	 * Set by message -10 and cleared by -12. draw paints the scroll bars only while this is true.
	 */
	boolean focused;
	boolean showSelection;
	boolean showGridLines;
	
	// cell data
	NumberDisplay[] activeCells;// currently selected cells
	/**
	 * Cells in row-major order, each with colCount entries. A cell's flat index is row * colCount
	 * + col.
	 */
	NumberDisplay[][] cells;// [row][col]
	
	// configuration
	byte mode;
	/**
	 * A value of 1 means a new selection replaces the old one. Any other value makes selection a
	 * toggle across that many slots.
	 */
	byte selectionMode;// number of cells that can be selected at once
	/**
	 * Pixel width of each column, read from config starting at byte 4.
	 */
	short[] colWidths;
	/**
	 * Each offset centers its label in its column as (width - text width) / 2, so a label wider
	 * than its column gets a negative offset.
	 */
	short[] headerOffsets;// header text x offsets inside each column
	
	// styling colors
	int backgroundColor = 0xFFFFFFFF;
	int borderColor = 0xFF101010;
	int headerTextColor = 0xFFF00F00;
	int headerBackColor = 0xFF000F00;
	int focusColor = 0xFF0000F0;
	int cursorColor = 0xFFF00000;
	int defaultSelectionColor = 0xFFA0A0A0;
	int gridLineColor = 0xFFA01010;
	int selectionStrokeColor = 0xFFF0F010;
	int scrollbarColor = 0xFF00F010;
	int focusedSelectionColor = 0xFF0AAFAA;
	/**
	 * Zero unless the header is shown, so every row-position formula that subtracts it is
	 * unaffected in that case.
	 */
	byte headerHeight;
	/**
	 * Starts as defaultSelectionColor; update switches it to focusedSelectionColor.
	 */
	int selectionFillColor;// current fill color
	
	// flags
	boolean showBorder;
	boolean hasScrollbars;
	boolean showHeader;
	String[] headerLabels;// header text parts split by |
	/**
	 * Content pixels scrolled off the left edge. Drag scrolling keeps it within 0..contentWidth -
	 * viewportWidth.
	 */
	short scrollX;
	short scrollY;
	/**
	 * Sum of the column widths. contentHeight is rowCount * cellHeight + 2.
	 */
	short contentWidth;
	short contentHeight;
	/**
	 * viewportWidth equals the widget width. viewportHeight is the widget height minus
	 * headerHeight.
	 */
	short viewportWidth;
	short viewportHeight;
	/**
	 * Both bars stay null unless hasScrollbars is set and the content overflows on that axis
	 * during layout.
	 */
	ScrollBar leftScroll;// vertical
	ScrollBar rightScroll;// horizontal
	/**
	 * Image id read by loadCells. It is requested once during layout with tag 0 and then zeroed,
	 * so later layouts do not request it again.
	 */
	short pendingLeft;
	/**
	 * Second image id, requested with tag 1 so it arrives as the animated next image.
	 */
	short hintId;
	
	/**
	 * Parses config as follows: byte 0 is the mode, bytes 1-2 the cell height, byte 3 the column
	 * count, then two bytes per column width, one byte for the selection capacity and two bytes
	 * for the initial anchor index. The color block is read only when the array is exactly 41 + 2
	 * * colCount bytes: one 4-byte background color followed by ten 3-byte colors. Example with 3
	 * columns: widths at bytes 4..9, capacity at 10, anchor at 11..12, colors from 13 to 47, and
	 * 47 = 41 + 6.
	 */
	public GridView(MetricsSource owner, GameView screen, byte[] data, short id, byte left, byte top,
			byte right, byte[] config, int centerX, int centerY, int width, int height, short unused1, int index,
			String headerText, WidgetGroup parent, ActorSprite ownerSprite, Object backgroundRef)
    {
		super(owner, data, id, left, top, right, centerX, centerY, width, height, unused1, index, headerText, parent, (byte)0, backgroundRef);
		this.screen = screen;
		this.mode = config[0];
		this.cellHeight = GameConnection.readShortBigEndian(config, 1);
		this.colCount = config[3];
		this.owner2 = ownerSprite;
		// cacheId is reused as the animation step interval in milliseconds. It stays 0 until
		// message -21 delivers a next image.
		super.cacheId = 0;
		int value = 4;
		this.focused = false;
		this.colWidths = new short[this.colCount];
		for(int i = 0; i < this.colCount; i++, value += 2)
		{
			this.colWidths[i] = GameConnection.readShortBigEndian(config, value);
		}
		this.selectionMode = config[value++];
		short multi = GameConnection.readShortBigEndian(config, value);
		value += 2;
		// The anchor arrives as a flat cell index. With 4 columns, index 9 gives row 2, column 1.
		this.anchorRow = (short)(multi / this.colCount);
		this.anchorCol = (byte)(multi % this.colCount);
		this.activeCells = new NumberDisplay[this.selectionMode];
		// When the optional color block is absent, the field initializers above stay in effect.
		if (config.length == 41 + this.colCount * 2)
		{
			this.backgroundColor = GameConnection.readIntBigEndian(config, value);
			value += 4;
			// Each remaining color takes three bytes.
			this.borderColor = GameConnection.readInt24(config, value);
			value += 3;
			this.headerTextColor = GameConnection.readInt24(config, value);
			value += 3;
			this.headerBackColor = GameConnection.readInt24(config, value);
			value += 3;
			this.focusColor = GameConnection.readInt24(config, value);
			value += 3;
			this.cursorColor = GameConnection.readInt24(config, value);
			value += 3;
			this.defaultSelectionColor = GameConnection.readInt24(config, value);
			value += 3;
			this.gridLineColor = GameConnection.readInt24(config, value);
			value += 3;
			this.selectionStrokeColor = GameConnection.readInt24(config, value);
			value += 3;
			this.scrollbarColor = GameConnection.readInt24(config, value);
			value += 3;
			this.focusedSelectionColor = GameConnection.readInt24(config, value);
		}
		// Flag bit 1 forces the -1 sentinel, so no background is filled even when the color block
		// supplied one.
		if (GameConnection.hasFlag(this.flags4, 1))
		{
			this.backgroundColor = -1;
		}
		if (this.cellHeight <= 0)
		{
			this.cellHeight = (short)(GameView.fontLineHeightRaw + 2);
		}
		this.selectionFillColor = this.defaultSelectionColor;
		// Each display option is a separate bit of flags4: 262144 enables the selection bar, 4 the
		// border, 2 the header, 131072 the grid lines and 512 the scroll bars.
		this.showSelection = GameConnection.hasFlag(this.flags4, 262144);
		this.showBorder = GameConnection.hasFlag(this.flags4, 4);
		this.showHeader = GameConnection.hasFlag(this.flags4, 2);
		this.showGridLines = GameConnection.hasFlag(this.flags4, 131072);
		if (this.showHeader)
		{
			// The header band is one text line tall plus 2 pixels.
			this.headerHeight = (byte)(GameView.fontLineHeightRaw + 2);
		}
		this.kind = -59;
		this.hasScrollbars = GameConnection.hasFlag(this.flags4, 512);
		this.showBorder = GameConnection.hasFlag(this.flags4, 4);
		// The entity name carries the header text, with columns separated by '|'. It may hold at
		// most colCount - 1 separators. Example: width 100 and a measured text width of 40 give an
		// offset of 30. The name is cleared once the labels are extracted.
		if (this.showHeader)
		{
			char[] sliced = super.name.toCharArray();
			int index2 = 0;
			this.headerLabels = new String[this.colCount];
			this.headerOffsets = new short[this.colCount];
			StringBuffer sub = new StringBuffer();
			for(int i = 0; i < sliced.length; i++)
			{
				if (sliced[i] == '|')
				{
					this.headerLabels[index2] = sub.toString();
					this.headerOffsets[index2] = (short)((this.colWidths[index2] - GameView.paint.measureText(this.headerLabels[index2])) / 2f);
					index2++;
					sub.setLength(0);
				}
				else
				{
					sub.append(sliced[i]);
				}
			}
			// The text after the last '|' (or the whole text when there is none) becomes the label
			// of the current column.
			this.headerLabels[index2] = sub.toString();
			this.headerOffsets[index2] = (short)((this.colWidths[index2] - GameView.paint.measureText(this.headerLabels[index2])) / 2f);
			super.name = null;
		}
		// The empty sentinel lets message -7 start its walk from listHead.parent.
		this.listHead = new NumberDisplay();
	}
	/**
	 * Sums the widths of the first count columns, giving the left edge of column count within the
	 * content. A count equal to colCount gives the total width. Widths 50,80,60: columnOffset(2) =
	 * 130.
	 */
	private final short columnOffset(byte count)
	{
		short result = 0;
		for(int i = 0; i < count; i++)
		{
			result += this.colWidths[i];
		}
		return result;
	}
	/**
	 * Returns the first column whose right edge reaches targetX, so an x exactly on a boundary
	 * maps to the column on its left. Past the last edge it returns colCount, which callers clamp
	 * or reject. Widths 50,80,60: x=40 and x=50 give 0, x=51 gives 1, x=200 gives 3. Any x of 50
	 * or less, including negative x, gives 0.
	 */
	private final short columnForOffset(short targetX)
	{
		int col = 0;
		short runningX = 0;
		for(; col < this.colCount; col++)
		{
			runningX += this.colWidths[col];
			if (runningX >= targetX)
			{
				return (short) col;
			}
		}
		return (short) col;
	}
	// moves the cursor one cell in the given direction while the point is inside the widget
	@Override
	protected final byte measureFrame(int dx, int dy, int pointX, int pointY)
	{
		// Returns 1 when the cursor moved. Returns 0 when the point is inside but the move is
		// blocked at an edge or no direction is given. Returns -1 after calling pause() when the
		// point lies outside the bounds, which include the anchor margins. Only one axis is
		// handled per call, and vertical movement takes priority.
		int result = 0;
		// The bounds test is inclusive on all four edges.
		if (super.offsetX <= pointX && super.offsetX + super.boundWidth >= pointX && super.offsetY <= pointY && super.offsetY + super.boundHeight >= pointY)
		{
			if (dy < 0)
			{
				if (this.selRow > 0)
				{
					short row = (short)(this.selRow - 1);
					// Masking with 0xFD clears only the cursor bit on the old cell, leaving the
					// selection bit in place, before the new cell gets bit 2.
					this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
					this.selRow = row;
					this.cells[row][this.selCol].flags6 |= 2;
					// Moving onto or above the first visible row scrolls so the new row sits at
					// the top. Example: cellHeight 20, viewport 100, row 3 gives scrollY 60 and
					// lastRow (60 + 100) / 20 = 8, before clamping.
					if (row <= this.firstRow)
					{
						this.firstRow = this.selRow;
						this.scrollY = (short)(this.firstRow * this.cellHeight);
						this.lastRow = (short)((this.scrollY + this.viewportHeight) / this.cellHeight);
						if (this.lastRow >= this.rowCount)
						{
							this.lastRow = (short)(this.rowCount - 1);
						}
						this.syncScroll();
					}
					WidgetGroup group = super.widget;
					short dirtyX = super.posX;
					short dirtyY = super.screenY;
					short dirtyW = super.width;
					short dirtyH = super.height;
					group.requestRedrawAll();
					result = 1;
				}
			}
			else if (dy > 0)
			{
				if (this.selRow < this.rowCount - 1)
				{
					short row = (short)(this.selRow + 1);
					this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
					this.selRow = row;
					this.cells[row][this.selCol].flags6 |= 2;
					// Reaching the last visible row scrolls so the bottom of the selected row
					// meets the bottom of the viewport. Example: cellHeight 20, viewport 100, row
					// 7 gives scrollY = 140 - 100 + 20 = 60 and firstRow 3. Near the top the
					// result is zero or negative and is clamped to 0.
					if (this.selRow >= this.lastRow)
					{
						this.lastRow = this.selRow;
						this.scrollY = (short)(this.selRow * this.cellHeight - this.viewportHeight + this.cellHeight);
						if (this.scrollY <= 0)
						{
							this.scrollY = 0;
							this.firstRow = 0;
						}
						else
						{
							this.firstRow = (short)(this.scrollY / this.cellHeight);
						}
						this.syncScroll();
					}
					WidgetGroup group = super.widget;
					short dirtyX = super.posX;
					short dirtyY = super.screenY;
					short dirtyW = super.width;
					short dirtyH = super.height;
					group.requestRedrawAll();
					result = 1;
				}
			}
			else if (dx > 0)
			{
				// Horizontal moves need at least one row, because they index cells[selRow].
				if (this.rowCount > 0 && this.selCol < this.colCount - 1)
				{
					byte col = (byte)(this.selCol + 1);
					this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
					this.selCol = col;
					this.cells[this.selRow][col].flags6 |= 2;
					// Scrolls so the right edge of the selected column meets the right edge of the
					// viewport. Widths 50,80,60, viewport 100, column 2: scrollX = 130 - 100 + 60
					// = 90, and firstCol = columnForOffset(90) = 1.
					if (this.selCol >= this.lastVisibleCol)
					{
						this.lastVisibleCol = this.selCol;
						this.scrollX = (short)(this.columnOffset(this.selCol) - this.viewportWidth + this.colWidths[this.selCol]);
						if (this.scrollX <= 0)
						{
							this.scrollX = 0;
							this.firstCol = 0;
						}
						else
						{
							this.firstCol = (byte)this.columnForOffset(this.scrollX);
						}
						this.syncScroll();
					}
					WidgetGroup group = super.widget;
					short dirtyX = super.posX;
					short dirtyY = super.screenY;
					short dirtyW = super.width;
					short dirtyH = super.height;
					group.requestRedrawAll();
					result = 1;
				}
			}
			else if (dx < 0 && this.rowCount > 0 && this.selCol > 0)
			{
				byte col = (byte)(this.selCol - 1);
				this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
				this.selCol = col;
				this.cells[this.selRow][col].flags6 |= 2;
				// Moving onto or left of the first visible column puts that column at the left
				// edge and recomputes the last visible column from the right edge of the viewport.
				if (this.selCol <= this.firstCol)
				{
					this.firstCol = this.selCol;
					this.scrollX = this.columnOffset(this.firstCol);
					this.lastVisibleCol = (byte)this.columnForOffset((short)(this.scrollX + this.viewportWidth));
					if (this.lastVisibleCol >= this.colCount)
					{
						this.lastVisibleCol = (byte)(this.colCount - 1);
					}
					this.syncScroll();
				}
				WidgetGroup group = super.widget;
				short dirtyX = super.posX;
				short dirtyY = super.screenY;
				short dirtyW = super.width;
				short dirtyH = super.height;
				group.requestRedrawAll();
				result = 1;
			}
		}
		else
		{
			// A point outside the widget dismisses it through pause().
			this.pause();
			result = -1;
		}
		return (byte) result;
	}
	/**
	 * Selects either the touched cell (when offX is 126) or the cell under the cursor, then
	 * notifies listeners. With an owner sprite, it refreshes the sprite on change and, for offX
	 * equal to GameView.colorTop or 126, closes the popup. Without one, it runs dataEight on
	 * change, then dataOne or the owner's callback. Returns 0 only when the touch maps to a
	 * negative row; otherwise returns 1.
	 */
	@Override
	protected final int resolveIndex(int offX, short offY)
	{
		int result = 0;
		boolean changed = false;
		short row;
		short col;
		if (offX == 126)
		{
			short clickX = GameView.touchController.touchX;
			short clickY = GameView.touchController.touchY;
			// The touch point is converted to content coordinates by subtracting the widget
			// origin, adding the scroll offset and, for the row, removing the header band. Integer
			// division truncates toward zero, so a point less than one row height above the first
			// row still maps to row 0.
			col = this.columnForOffset((short)(clickX - super.originX + this.scrollX));
			row = (short)((clickY - super.originY + this.scrollY - this.headerHeight) / this.cellHeight);
			if (row < 0 || col < 0)
			{
				return result;
			}
			// The old cursor mark is cleared only when the previous position is still in range,
			// since the grid may have shrunk since then.
			if (this.selRow >= 0 && this.selRow < this.rowCount && this.selCol < this.colCount)
			{
				this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
			}
		}
		else
		{
			col = this.selCol;
			row = this.selRow;
		}
		if (row < this.rowCount && col < this.colCount)
		{
			// Multi-select toggles. A cell already in a slot is removed, left with only the cursor
			// bit (2), and anchorRow is set to -1. Otherwise the cell is stored in the last empty
			// slot the loop found and gets value 3. When every slot is full, only the cursor moves
			// and no selection change is reported.
			if (this.selectionMode != 1)
			{
				NumberDisplay target = this.cells[row][col];
				int slot = 0;
				int freeSlot = -1;
				boolean removed = false;
				for(; slot < this.activeCells.length; slot++)
				{
					if (this.activeCells[slot] == target)
					{
						this.activeCells[slot] = null;
						target.flags6 = 2;
						this.selRow = row;
						this.selCol = (byte)col;
						this.anchorRow = -1;
						removed = true;
						changed = true;
						break;
					}
					if (this.activeCells[slot] == null)
					{
						freeSlot = slot;
					}
				}
				if (!removed)
				{
					if (freeSlot >= 0)
					{
						target.flags6 = 3;
						this.selCol = this.anchorCol = (byte)col;
						this.selRow = this.anchorRow = row;
						this.activeCells[freeSlot] = target;
						changed = true;
					}
					else
					{
						this.selRow = row;
						this.selCol = (byte)col;
						target.flags6 = 2;
						WidgetGroup group = super.widget;
						short dirtyX = super.posX;
						short dirtyY = super.screenY;
						short dirtyW = super.width;
						short dirtyH = super.height;
						group.requestRedrawAll();
					}
				}
			}
			else
			{
				// Single-select clears every flag on the previous anchor cell, marks the new cell
				// with 3 and overwrites slot 0.
				if (this.anchorRow >= 0)
				{
					this.cells[this.anchorRow][this.anchorCol].flags6 = 0;
				}
				this.cells[row][col].flags6 = 3;
				this.selRow = this.anchorRow = row;
				this.selCol = this.anchorCol = (byte)col;
				this.activeCells[0] = this.cells[row][col];
				changed = true;
			}
		}
		if (changed)
		{
			WidgetGroup group = super.widget;
			short dirtyX = super.posX;
			short dirtyY = super.screenY;
			short dirtyW = super.width;
			short dirtyH = super.height;
			group.requestRedrawAll();
		}
		ActorSprite sprite;
		if ((sprite = this.owner2) != null)
		{
			if (changed)
			{
				sprite.refresh();
			}
			// Confirming from a popup hides the owner's panel and this grid and returns touch
			// focus to the sprite's previous target.
			if (offX == GameView.colorTop || offX == 126)
			{
				this.owner2.panel.clipping = false;
				this.owner2.panel.visible = false;
				super.visible = false;
				GameView.touchController.target = this.owner2.previousFocus;
				// Before the screen's first frame, the close sets frameReady; afterwards it sets
				// needsRedraw.
				if (this.screen.firstFrame)
				{
					this.screen.frameReady = true;
				}
				else
				{
					this.screen.needsRedraw = true;
				}
			}
			result = 1;
		}
		else
		{
			if (changed)
			{
				// The select script runs only when the selection actually changed. The action
				// script or owner callback below runs on every call.
				if (super.dataEight != null)
				{
					GameScene2.sceneBuilder.runScript(this, super.dataEight, offX, offY);
				}
			}
			if (super.dataOne != null)
			{
				GameScene2.sceneBuilder.runScript(this, super.dataOne, offX, offY);
			}
			else if (super.triggerId != 0 && super.owner != null)
			{
				super.owner.getPower(this, super.triggerId);
			}
			result = 1;
		}
		return result;
	}
	/**
	 * Reads the cell block at offset and returns the offset just past it. The block holds a 2-byte
	 * cell count, a 2-byte image id, a second 2-byte id, then one record per filled cell in
	 * row-major order. Each record starts with a flag byte: bit 1 adds an 8-byte label, bit 2 a
	 * caption followed by one x byte, bit 4 a 2-byte value, and the high nibble counts 3-byte
	 * sprite entries. Cells beyond the count are created empty. It needs colCount and colWidths
	 * from the constructor.
	 */
	protected final int loadCells(byte[] data, int offset)
	{
		short rowY = 0;
		short remaining = GameConnection.readShortBigEndian(data, offset);
		this.cellCount = remaining;
		offset += 2;
		this.pendingLeft = GameConnection.readShortBigEndian(data, offset);
		offset += 2;
		this.hintId = GameConnection.readShortBigEndian(data, offset);
		offset += 2;
		// Ceiling division gives the row count. Example: 7 cells in 3 columns give 3 rows, the
		// last holding one filled cell. colCount must be non-zero.
		this.rowCount = (short)(remaining % this.colCount == 0 ? remaining / this.colCount : (remaining / this.colCount) + 1);
		this.cells = new NumberDisplay[this.rowCount][this.colCount];
		// Vertical offset that centers caption text in a cell. Example: cellHeight 20 and a
		// 14-pixel line height give 3.
		byte headerOffset = (byte)((this.cellHeight - GameView.fontLineHeightRaw) / 2);
		for(short rowIdx = 0; rowIdx < this.rowCount; rowIdx++)
		{
			short colX = 0;
			for(short colIdx = 0; colIdx < this.colCount; colIdx++)
			{
				NumberDisplay displayCell = new NumberDisplay(this, colX, rowY, this.colWidths[colIdx], this.cellHeight);
				this.cells[rowIdx][colIdx] = displayCell;
				if (remaining > 0)
				{
					byte groups = data[offset++];
					if ((groups & 1) > 0)
					{
						displayCell.label = new byte[8];
						System.arraycopy(data, offset, displayCell.label, 0, 8);
						
						offset += 8;
					}
					if ((groups & 2) > 0)
					{
						// The offset advances by 2 plus two bytes per character. captionY is set
						// only when a string came back.
						displayCell.caption = GameConnection.readUnicodeZString(data, offset);
						offset += 2;
						if (displayCell.caption != null)
						{
							offset += displayCell.caption.length() * 2;
							displayCell.captionY = headerOffset;
						}
						displayCell.captionX = data[offset++];
					}
					if ((groups & 4) > 0)
					{
						displayCell.value = GameConnection.readShortBigEndian(data, offset);
						offset += 2;
					}
					// the high nibble holds the number of sprite entries
					byte count = (byte)((groups >> 4) & 0x0F);
					displayCell.spriteIds = new short[count];
					displayCell.frameIndices = new byte[count];
					displayCell.frameCounters = new byte[count];
					for(short v = 0; v < count; v++)
					{
						displayCell.spriteIds[v] = GameConnection.readShortBigEndian(data, offset);
						offset += 2;
						displayCell.frameIndices[v] = data[offset++];
					}
					// Only filled cells consume a record, so cells after the count are left
					// without one.
					remaining--;
				}
				colX = (short)(colX + this.colWidths[colIdx]);
			}
			rowY = (short)(rowY + this.cellHeight);
		}
		return offset;
	}
	/**
	 * Sets state 1, which makes later -21 deliveries release their entries instead of storing
	 * them. Then releases the held cache entries, disposes every cell, cancels the scheduled task
	 * when one is held, hides the grid and sets the vertical bar's state to 1.
	 */
	@Override
	public final void dispose()
	{
		super.state = 1;
		if (this.currentMessage != null)
		{
			SpriteLoader.cache.releaseSprite(this.currentMessage);
			this.currentData = null;
		}
		if (this.nextMessage != null)
		{
			SpriteLoader.cache.releaseSprite(this.nextMessage);
			this.nextMessage = null;
		}
		for(int col = 0; col < this.rowCount; col++)
		{
			for(int row = 0; row < this.colCount; row++)
			{
				this.cells[col][row].dispose();
			}
		}
		if (super.cacheRef != null)
		{
			AnimationThread x = GameScene2.imageCacheA;
			AnimationThread.cancelTask(super.cacheRef);
		}
		super.visible = false;
		if (this.leftScroll != null)
		{
			this.leftScroll.state = 1;
		}
	}
	/**
	 * Dispatches engine messages by type, forwarding unknown types to the parent group. -4 lays
	 * the grid out against the shared layout array. -14 and -13 reposition it after the parent
	 * moves. -10 and -12 set and clear focus. -11 scrolls by a drag delta. -7 advances the
	 * animation. -21 receives images. -31 opens a dialog with a cache entry's bytes. -3 requests a
	 * redraw, and -100 is ignored.
	 */
	@Override
	protected final void handleMessage(int x, int y, int messageType, int param1, Object param2)
	{
		// This stays true and is used wherever the code below assigns true.
		boolean enabled = true;
		switch (messageType)
		{
			case -100:
			break;
			
			case -31:
			{
				byte[] bytes = (byte[]) ((CacheEntry)param2).value;
				GameView.engine.openDialog(bytes, y, this);
			}
			break;
			
			case -21:
			{
				// y matches the tag passed to spawnEffect. With 0 the image becomes the current
				// one and every cell whose value is not -1 has that value applied again. Any other
				// y makes it the animated next image, whose modeQ * 50 sets the step interval
				// (modeQ 2 gives 100 ms).
				if (y == 0)
				{
					if (super.state == 1)
					{
						SpriteLoader.cache.releaseSprite((CacheEntry)param2);
					}
					else
					{
						this.currentMessage = (CacheEntry)param2;
						this.currentData = (SpriteLayer)this.currentMessage.value;
						for(int r = 0; r < this.rowCount; r++)
						{
							for(int c = 0; c < this.colCount; c++)
							{
								NumberDisplay display = this.cells[r][c];
								if (display.value != -1)
								{
									display.setValue(display.value);
								}
							}
						}
						// A redraw is requested directly only when no task is held in cacheRef.
						if (super.cacheRef == null)
						{
							WidgetGroup group = super.widget;
							short dirtyX = super.posX;
							short dirtyY = super.screenY;
							short dirtyW = super.width;
							short dirtyH = super.height;
							group.requestRedrawAll();
						}
					}
				}
				else if (super.state == 1)
				{
					SpriteLoader.cache.releaseSprite((CacheEntry)param2);
				}
				else
				{
					this.nextMessage = (CacheEntry)param2;
					this.nextData = (SpriteLayer)this.nextMessage.value;
					super.cacheId = (short)(this.nextData.modeQ * 50);
				}
			}
			break;
			
			case -14:
			{
				WidgetGroup adjusted = (WidgetGroup)param2;
				// yOff is the group's layout height plus its scroll offset scaled by flags, so
				// with flags 0 the scroll offset has no effect.
				short yOff = (short)(adjusted.layoutHeight + (adjusted.scrollOffset * super.flags));
				super.screenY = (short)(super.posY - yOff);
				super.originX = (short)(super.posX + x);
				super.originY = (short)(super.screenY + y);
				super.offsetX = (short)(super.originX - super.anchorX);
				super.offsetY = (short)(super.originY - super.anchorY);
				// The grid is visible when the distance between its vertical center and the view's
				// center is less than half their summed heights, meaning the spans overlap.
				// Example: height 40 at y 0 against a 100-pixel view at 0 gives |20 - 50| = 30 <
				// 70, so it is visible.
				if (super.clipping && super.widget.visible)
				{
					if (super.flags == 1)
					{
						super.visible = Math.abs((super.height / 2) + super.screenY - ((adjusted.viewLength / 2) + adjusted.bottomY)) >= ((adjusted.viewLength + super.height) / 2) ? false : enabled;
					}
					else
					{
						super.visible = Math.abs((super.height / 2) + super.screenY - ((adjusted.height / 2) + adjusted.screenY)) >= ((adjusted.height + super.height) / 2) ? false : enabled;
					}
				}
				else
				{
					super.visible = false;
				}
				// Cells and scroll bars follow the new screen position through syncScroll.
				this.syncScroll();
				if (this.leftScroll != null)
				{
					this.leftScroll.screenY = (short)(this.leftScroll.posY - yOff);
				}
				if (this.rightScroll != null)
				{
					this.rightScroll.screenY = (short)(this.rightScroll.posY - yOff);
				}
			}
			break;
			
			case -13:
			{
				// The base handling runs first; the vertical bar is then placed 5 pixels inside
				// the right edge of the viewport.
				super.handleMessage(x, y, messageType, param1, param2);
				this.syncScroll();
				short initOffset = (short)(super.widget.layoutHeight + (super.widget.scrollOffset * super.flags));
				if (this.leftScroll != null)
				{
					this.leftScroll.posX = (short)(super.posX + this.viewportWidth - 5);
					this.leftScroll.screenY = (short)(super.screenY - initOffset);
				}
				if (this.rightScroll != null)
				{
					this.rightScroll.screenY = (short)(super.screenY - initOffset);
				}
			}
			break;
			
			case -12:
			{
				// Losing focus hides the scroll bars in draw, so a redraw is requested when the
				// vertical bar exists.
				GameView.touchController.setBaseTile((byte)0);
				if (super.triggerId != 0 && super.owner != null)
				{
					super.owner.getSpeed(this, super.triggerId);
				}
				this.focused = false;
				if (this.leftScroll != null)
				{
					WidgetGroup group = super.widget;
					short dirtyX = super.posX;
					short dirtyY = super.screenY;
					short dirtyW = super.width;
					short dirtyH = super.height;
					group.requestRedrawAll();
				}
			}
			break;
			
			case -11:
			{
				if (super.triggerId != 0 && super.owner != null)
				{
					// When the owner reports that it handled the drag (returns 1), scrolling is
					// skipped and HintThread.suppressed is set.
					if (super.owner.getHitDamage(this, super.triggerId, x, y) == 1)
					{
						HintThread.suppressed = enabled;
						break;
					}
				}
				boolean scrolled = false;
				// A positive delta lowers the scroll offset. Each axis is clamped to 0..content -
				// viewport. Example: contentWidth 300, viewport 100, scrollX 180 and x = -50 give
				// 230, clamped to 200.
				if (x > 0)
				{
					if (this.scrollX > 0)
					{
						this.scrollX = (short)(this.scrollX - x);
						if (this.scrollX <= 0)
						{
							this.scrollX = 0;
						}
						scrolled = enabled;
					}
				}
				else if (x < 0)
				{
					if (this.scrollX < this.contentWidth - this.viewportWidth)
					{
						this.scrollX = (short)(this.scrollX - x);
						if (this.scrollX >= this.contentWidth - this.viewportWidth)
						{
							this.scrollX = (short)(this.contentWidth - this.viewportWidth);
						}
						scrolled = enabled;
					}
				}
				if (y > 0)
				{
					if (this.scrollY > 0)
					{
						this.scrollY = (short)(this.scrollY - y);
						if (this.scrollY <= 0)
						{
							this.scrollY = 0;
						}
						scrolled = enabled;
					}
				}
				else if (y < 0)
				{
					if (this.scrollY < this.contentHeight - this.viewportHeight)
					{
						this.scrollY = (short)(this.scrollY - y);
						if (this.scrollY >= this.contentHeight - this.viewportHeight)
						{
							this.scrollY = (short)(this.contentHeight - this.viewportHeight);
						}
						scrolled = enabled;
					}
				}
				if (scrolled)
				{
					// After a scroll, the visible row and column range is recomputed from the new
					// offsets before the cells are moved.
					this.firstRow = (short)(this.scrollY / this.cellHeight);
					this.lastRow = (short)((this.scrollY + this.viewportHeight) / this.cellHeight);
					if (this.lastRow >= this.rowCount)
					{
						this.lastRow = (short)(this.rowCount - 1);
					}
					this.firstCol = (byte)this.columnForOffset(this.scrollX);
					this.lastVisibleCol = (byte)this.columnForOffset((short)(this.scrollX + this.viewportWidth));
					if (this.lastVisibleCol >= this.colCount)
					{
						this.lastVisibleCol = (byte)(this.colCount - 1);
					}
					this.syncScroll();
					WidgetGroup group = super.widget;
					short dirtyX = super.posX;
					short dirtyY = super.screenY;
					short dirtyW = super.width;
					short dirtyH = super.height;
					group.requestRedrawAll();
				}
				else
				{
					// When both axes are already at their limits, HintThread.suppressed is set
					// instead of redrawing.
					HintThread.suppressed = enabled;
				}
			}
			break;
			
			case -10:
			{
				GameView.touchController.setBaseTile((byte)2);
				if (super.triggerId != 0 && super.owner != null)
				{
					super.owner.getDefense(this, super.triggerId);
				}
				this.focused = enabled;
			}
			break;
			
			case -7:
			{
				if (super.visible)
				{
					boolean animated = false;
					this.lastTime = System.currentTimeMillis();
					// The chain is followed through parent links, and child links point back to
					// the previous node.
					NumberDisplay node = (NumberDisplay)this.listHead.parent;
					while (node != null)
					{
						// A node with stage 1 is unlinked: its child is pointed past it, its
						// parent points back to the child, and the walk continues at the saved
						// parent. Every visited node must have a non-null child. Any other node
						// receives the tick.
						if (node.stage == 1)
						{
							// unlink disposed cells from the animation list
							node.child.parent = node.parent;
							if (node.parent != null)
							{
								node.parent.child = node.child;
							}
							NumberDisplay next = (NumberDisplay) node.parent;
							node.child = (node.parent = null);
							node = next;
						}
						else
						{
							node.handleMessage(0, 0, -7, 0, null);
							animated = enabled;
							node = (NumberDisplay) node.parent;
						}
					}
					// A next image keeps the grid redrawing on every tick. Its frame advances once
					// cacheId milliseconds have passed and wraps at attributes[0], so 4 frames
					// cycle 0,1,2,3,0.
					if (this.nextData != null)
					{
						animated = enabled;
						if (this.lastTime - this.lastStepTime >= super.cacheId)
						{
							this.lastStepTime = this.lastTime;
							if (this.animFrame + 1 >= this.nextData.attributes[0])
							{
								this.animFrame = 0;
							}
							else
							{
								this.animFrame++;
							}
						}
					}
					if (animated)
					{
						WidgetGroup group = super.widget;
						short dirtyX = super.posX;
						short dirtyY = super.screenY;
						short dirtyW = super.width;
						short dirtyH = super.height;
						group.requestRedrawAll();
					}
				}
			}
			break;
			
			case -4:
			{
				// The dataSix script runs only on the first layout and is then cleared.
				if (super.dataSix != null)
				{
					GameScene2.sceneBuilder.runScript(this, super.dataSix, 0, super.triggerId);
					super.dataSix = null;
				}
				short[] layout = (short[])param2;
				// param2 is the shared layout array. Index 12 tracks the lowest bottom edge so far
				// and is raised to this grid's bottom, indexes 0-3 receive the final box, and
				// indexes 4 to 11 are read for the line start, line width, visibility window and
				// origin offsets.
				if (super.posY > layout[12])
				{
					layout[12] = super.posY;
				}
				int rightEdge = layout[6] + layout[4];
				// In flow layout (flags 1), a grid too wide for the rest of the line moves to
				// the start of the next line at layout[4]. It is then shrunk to the line width if
				// still too wide.
				if (super.width > rightEdge - super.posX && super.flags == 1 && layout[6] > rightEdge - super.posX)
				{
					super.posX = layout[4];
					super.posY = layout[12];
					rightEdge = layout[6];
					if (super.width > rightEdge)
					{
						super.width = (short)rightEdge;
					}
				}
				// The viewport excludes the header band. A width shrunk by flow layout above
				// applies here too.
				this.viewportHeight = (short)(super.height - this.headerHeight);
				this.viewportWidth = super.width;
				short yOffset = layout[9];
				int layoutOffset = layout[8] + yOffset;
				super.screenY = (short)(super.posY - layoutOffset);
				super.originX = (short)(super.posX + layout[10]);
				super.originY = (short)(super.screenY + layout[11]);
				if (super.clipping && super.widget.visible)
				{
					super.visible = Math.abs((super.height / 2) + super.screenY - ((layout[7] / 2) + layout[5] - layout[9] - layout[8])) < ((layout[7] + super.height) / 2) ? enabled : false;
				}
				else
				{
					super.visible = false;
				}
				super.offsetX = (short)(super.originX - super.anchorX);
				super.offsetY = (short)(super.originY - super.anchorY);
				// Hit bounds add the anchor margin on both sides. Example: width 100 with anchorX
				// 4 gives 108.
				super.boundWidth = (short)(super.width + super.anchorX + super.anchorX);
				super.boundHeight = (short)(super.height + super.anchorY + super.anchorY);
				if (layout[12] < super.posY + super.height)
				{
					layout[12] = (short)(super.posY + super.height);
				}
				layout[0] = super.posX;
				layout[1] = super.posY;
				layout[2] = super.width;
				layout[3] = super.height;
				short totalWidth = 0;
				for(int c = 0; c < this.colCount; c++)
				{
					totalWidth = (short)(totalWidth + this.colWidths[c]);
				}
				this.contentWidth = totalWidth;
				this.contentHeight = (short)((this.rowCount * this.cellHeight) + 2);
				// Bars are built again on every layout. A vertical bar sits at the viewport's
				// right edge when rows overflow, and a horizontal one along its bottom when
				// columns overflow.
				if (this.hasScrollbars)
				{
					if (this.contentHeight > this.viewportHeight)
					{
						if (this.contentWidth > this.viewportWidth)
						{
							this.rightScroll = new ScrollBar(super.posX + 1, super.posY + this.headerHeight + this.viewportHeight, this.viewportWidth - 2);
							this.rightScroll.setRange(this.contentWidth, this.viewportWidth, (short)layoutOffset, enabled);
						}
						this.leftScroll = new ScrollBar(super.posX + this.viewportWidth, super.posY + this.headerHeight + 1, this.viewportHeight - 2);
						this.leftScroll.setRange(this.contentHeight, this.viewportHeight, (short)layoutOffset, false);
					}
					else if (this.contentWidth > this.viewportWidth)
					{
						if (this.contentHeight > this.viewportHeight)
						{
							this.leftScroll = new ScrollBar(super.posX + this.viewportWidth, super.posY + this.headerHeight + 1, this.viewportHeight - 2);
							this.leftScroll.setRange(this.contentHeight, this.viewportHeight, (short)layoutOffset, false);
						}
						this.rightScroll = new ScrollBar(super.posX + 1, super.posY + this.headerHeight + this.viewportHeight, this.viewportWidth - 2);
						this.rightScroll.setRange(this.contentWidth, this.viewportWidth, (short)layoutOffset, enabled);
					}
				}
				if (this.pendingLeft > 0)
				{
					// The last argument comes back as y in message -21. 0 stores the image as
					// the current one, 1 as the next (animated) one.
					GameView.spawnEffect(this.pendingLeft, (byte)1, (byte)-21, this, (short)0);
					this.pendingLeft = 0;
				}
				// The second id is requested with tag 1, so it arrives as the next image.
				if (this.hintId > 0)
				{
					GameView.spawnEffect(this.hintId, (byte)1, (byte)-21, this, (short)1);
					this.hintId = 0;
				}
				// The grid is scheduled on the image cache thread only when no task is held, so
				// repeated layouts do not schedule it again.
				if (super.cacheRef == null)
				{
					GameScene2.imageCacheA.schedule(this, 200);
				}
				this.firstRow = (short)(this.scrollY / this.cellHeight);
				this.lastRow = (short)((this.scrollY + this.viewportHeight) / this.cellHeight);
				if (this.lastRow >= this.rowCount)
				{
					this.lastRow = (short)(this.rowCount - 1);
				}
				this.firstCol = (byte)this.columnForOffset(this.scrollX);
				this.lastVisibleCol = (byte)this.columnForOffset((short)(this.scrollX + this.viewportWidth));
				if (this.lastVisibleCol >= this.colCount)
				{
					this.lastVisibleCol = (byte)(this.colCount - 1);
				}
				if (this.leftScroll != null)
				{
					this.leftScroll.offset = this.scrollY;
				}
				// Cells get the widget's top-left shifted by the scroll offsets, with rows
				// starting below the header.
				int startX = super.posX - this.scrollX;
				int startY = super.screenY - this.scrollY;
				int offsetY = startY + this.headerHeight;
				for(int r = 0; r < this.rowCount; r++)
				{
					for(int c = 0; c < this.colCount; c++)
					{
						this.cells[r][c].handleMessage(startX, offsetY, -4, 0, null);
					}
				}
				if (this.leftScroll != null)
				{
					this.leftScroll.offset = this.scrollY;
				}
				if (this.rightScroll != null)
				{
					this.rightScroll.offset = this.scrollX;
				}
			}
			break;
			
			case -3:
			{
				WidgetGroup group = super.widget;
				short dirtyX = super.posX;
				short dirtyY = super.screenY;
				short dirtyW = super.width;
				short dirtyH = super.height;
				group.requestRedrawAll();
			}
			break;
			
			default:
			{
				super.widget.handleMessage(x, y, messageType, param1, param2);
			}
			break;
		}
	}
	/**
	 * Selects the cell at row, col using the same toggle and replace rules as resolveIndex, but
	 * without a touch lookup, popup closing or action script. Only dataEight runs, or the owner
	 * sprite is refreshed. An empty grid or negative indexes return at once. Indexes past the grid
	 * clear the cursor mark and change nothing else.
	 */
	public final void selectCell(short row, short col)
	{
		if (this.rowCount == 0)
		{
			return;
		}
		if (row < 0 || col < 0)
		{
			return;
		}
		// selRow and selCol must name an existing cell here, since they are not range-checked.
		this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
		boolean changed = false;
		if (row < this.rowCount && col < this.colCount)
		{
			if (this.selectionMode != 1)
			{
				NumberDisplay target = this.cells[row][col];
				int slot = 0;
				int freeSlot = -1;
				boolean removed = false;
				for(; slot < this.activeCells.length; slot++)
				{
					if (this.activeCells[slot] == target)
					{
						this.activeCells[slot] = null;
						target.flags6 = 2;
						this.selRow = row;
						this.selCol = (byte)col;
						this.anchorRow = -1;
						removed = true;
						changed = true;
						break;
					}
					else
					{
						if (this.activeCells[slot] == null)
						{
							freeSlot = slot;
						}
					}
				}
				if (!removed)
				{
					if (freeSlot >= 0)
					{
						target.flags6 = 3;
						this.anchorRow = row;
						this.selRow = this.anchorRow;
						this.selCol = this.anchorCol = (byte)col;
						this.activeCells[freeSlot] = target;
						changed = true;
					}
					else
					{
						this.selRow = row;
						this.selCol = (byte)col;
						target.flags6 = 2;
						WidgetGroup group = super.widget;
						short dirtyX = super.posX;
						short dirtyY = super.screenY;
						short dirtyW = super.width;
						short dirtyH = super.height;
						group.requestRedrawAll();
					}
				}
			}
			else
			{
				if (this.anchorRow >= 0)
				{
					this.cells[this.anchorRow][this.anchorCol].flags6 = 0;
				}
				this.cells[row][col].flags6 = 3;
				this.anchorRow = row;
				this.selRow = this.anchorRow;
				this.selCol = this.anchorCol = (byte)col;
				this.activeCells[0] = this.cells[row][col];
				changed = true;
			}
		}
		if (changed)
		{
			WidgetGroup group = super.widget;
			short dirtyX = super.posX;
			short dirtyY = super.screenY;
			short dirtyW = super.width;
			short dirtyH = super.height;
			group.requestRedrawAll();
		}
		ActorSprite sprite;
		if ((sprite = this.owner2) != null)
		{
			if (changed)
			{
				sprite.refresh();
			}
		}
		else if (changed)
		{
			if (super.dataEight != null)
			{
				GameScene2.sceneBuilder.runScript(this, super.dataEight, 0, (short)0);
			}
		}
	}
	/**
	 * Adds one row whose captions come from cellData in column order, with every new cell tagged
	 * with userData. cellData needs at least colCount entries, and cellCount grows by its length.
	 * Unlike growCells it does not call relayout, so positions and the visible range change only
	 * on the next layout.
	 */
	public final void appendRow(String[] cellData, Object userData)
	{
		synchronized (this)
		{
			this.cellCount += cellData.length;
			this.rowCount++;
			NumberDisplay[][] grown = new NumberDisplay[this.rowCount][this.colCount];
			for(int i = 0; i < this.cells.length; i++)
			{
				System.arraycopy(this.cells[i], 0, grown[i], 0, this.colCount);
			}
			byte captionOffset = (byte)((this.cellHeight - GameView.fontLineHeightRaw) / 2);
			// The new row starts one cell height below the last existing row.
			short rowY = (short)(this.cells.length * this.cellHeight);
			int index = 0;
			for(int i = this.cells.length; i < grown.length; i++)
			{
				short colX = 0;
				for(int j = 0; j < this.colCount; index++, j++)
				{
					grown[i][j] = new NumberDisplay(this, colX, rowY, this.colWidths[j], this.cellHeight);
					grown[i][j].captionY = captionOffset;
					grown[i][j].caption = cellData[index];
					grown[i][j].tag = userData;
					colX = (short)(colX + this.colWidths[j]);
				}
				rowY = (short)(rowY + this.cellHeight);
			}
			this.cells = grown;
		}
	}
	/**
	 * Paints the background, the selection bar, grid lines, visible cells, header, scroll bars
	 * (only while focused) and border, in that order, all clipped to the widget box. Returns true
	 * in every case, including an empty clip.
	 */
	@Override
	public final boolean draw(Canvas effectCanvas, Paint paint, int zorder)
	{
		synchronized (this)
		{
			effectCanvas.save();
			// An empty clip region means nothing is visible, so the canvas state is restored and
			// painting stops.
			if (!effectCanvas.clipRect(super.posX, super.screenY, super.posX + super.width, super.screenY + super.height))
			{
				effectCanvas.restore();
				return true;
			}
			if (this.backgroundColor != -1)
			{
				paint.setColor(this.backgroundColor);
				paint.setStyle(Paint.Style.FILL);
				effectCanvas.drawRect(super.posX, super.screenY, super.posX + super.width, super.screenY + super.height, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
			// The bar spans every column of the anchor row, whatever cells are selected. It is
			// filled, then outlined with two rounded rectangles inset by 1 and 2 pixels.
			if (this.showSelection && this.rowCount > 0)
			{
				paint.setColor(this.selectionFillColor);
				int selectionX = super.posX - this.scrollX;
				int selectionY = super.screenY - this.scrollY + this.headerHeight + this.anchorRow * this.cellHeight;
				paint.setStyle(Paint.Style.FILL);
				effectCanvas.drawRect(selectionX + 1, selectionY + 1, selectionX + 1 + this.columnOffset(this.colCount) - 1, selectionY + 1 + this.cellHeight - 1, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(this.selectionStrokeColor);
				effectCanvas.drawRoundRect(new RectF(selectionX + 1, selectionY + 1, selectionX + 1 + this.columnOffset(this.colCount) - 2, selectionY + 1 + this.cellHeight - 2), 6f, 6f, paint);
				effectCanvas.drawRoundRect(new RectF(selectionX + 2, selectionY + 2, selectionX + 2 + this.columnOffset(this.colCount) - 4, selectionY + 2 + this.cellHeight - 4), 6f, 6f, paint);
			}
			if (this.showGridLines && this.rowCount > 0)
			{
				paint.setColor(this.gridLineColor);
				// Line positions come from the cells' origins, which syncScroll and layout keep
				// current. After each loop the counter sits one past the last visible index, so
				// the extra line closes the bottom and right edges.
				short left = this.cells[0][this.firstCol].originX;
				int right = this.cells[0][this.lastVisibleCol].originX + this.colWidths[this.lastVisibleCol];
				int rr = this.firstRow;
				for(; rr <= this.lastRow; rr++)
				{
					effectCanvas.drawLine(left, this.cells[rr][0].originY, right, this.cells[rr][0].originY, paint);
				}
				effectCanvas.drawLine(left, this.cells[rr - 1][0].originY + this.cellHeight, right, this.cells[rr - 1][0].originY + this.cellHeight, paint);
				short top = this.cells[this.firstRow][0].originY;
				int bottom = this.cells[this.lastRow][0].originY + this.cellHeight;
				int cc = this.firstCol;
				for(; cc <= this.lastVisibleCol; cc++)
				{
					effectCanvas.drawLine(this.cells[0][cc].originX, top, this.cells[0][cc].originX, bottom, paint);
				}
				effectCanvas.drawLine(this.cells[0][cc - 1].originX + this.colWidths[cc - 1], top, this.cells[0][cc - 1].originX + this.colWidths[cc - 1], bottom, paint);
			}
			// Cells are drawn row by row across the visible range and drawing stops once cellCount
			// cells have been painted. The count starts at firstRow and firstCol, not at cell 0.
			int remaining = this.cellCount;
			for(int rr = this.firstRow; rr <= this.lastRow; rr++)
			{
				for(int cc = this.firstCol; cc <= this.lastVisibleCol && remaining > 0; cc++, remaining--)
				{
					this.cells[rr][cc].draw(effectCanvas, paint, zorder);
				}
			}
			// The header is painted after the cells, so its filled band covers rows scrolled up
			// into it.
			if (this.showHeader)
			{
				paint.setColor(this.headerBackColor);
				paint.setStyle(Paint.Style.FILL);
				effectCanvas.drawRect(super.posX + 1, super.screenY, super.posX + 1 + super.width - 2, super.screenY + this.headerHeight, paint);
				paint.setStyle(Paint.Style.STROKE);
				paint.setColor(this.headerTextColor);
				int textY = super.screenY + 2 - GameView.fontAscent;
				int columnX = super.posX - this.scrollX;
				// Labels move with scrollX, so the header stays aligned with its columns.
				for(int i = 0; i < this.colCount; i++)
				{
					effectCanvas.drawText(this.headerLabels[i], this.headerOffsets[i] + columnX, textY, paint);
					columnX += this.colWidths[i];
				}
				paint.setColor(this.gridLineColor);
				columnX = super.posX - this.scrollX;
				for(int i = 0; i < this.colCount; i++)
				{
					columnX += this.colWidths[i];
					effectCanvas.drawLine(columnX, super.screenY, columnX, super.screenY + this.headerHeight, paint);
				}
				effectCanvas.drawLine(super.posX + 1, super.screenY + this.headerHeight, super.posX + super.width - 2, super.screenY + this.headerHeight, paint);
			}
			if (this.focused)
			{
				if (this.leftScroll != null)
				{
					this.leftScroll.draw(effectCanvas, paint, zorder);
				}
				if (this.rightScroll != null)
				{
					this.rightScroll.drawTrack(effectCanvas, paint);
				}
			}
			if (this.showBorder)
			{
				paint.setColor(this.borderColor);
				effectCanvas.drawRect(super.posX, super.screenY, super.posX + super.width - 1, super.screenY + super.height - 1, paint);
			}
			effectCanvas.restore();
			return true;
		}
	}
	@Override
	protected final byte update()
	{
		// Marks the touched cell as the cursor without changing the selection, switches the bar to
		// the focused color, then runs dataTwo or the owner callback and redraws. An empty grid is
		// left untouched. Returns 1 on every path.
		if (this.rowCount == 0)
		{
			return 1;
		}
		this.selectionFillColor = this.focusedSelectionColor;
		if (this.selRow >= 0)
		{
			this.cells[this.selRow][this.selCol].flags6 &= 0xFD;
		}
		short clickX = GameView.touchController.touchX;
		short clickY = GameView.touchController.touchY;
		short col = this.columnForOffset((short)(clickX - super.originX + this.scrollX));
		short row = (short)((clickY - super.originY + this.scrollY - this.headerHeight) / this.cellHeight);
		// A touch outside the grid leaves the cursor with no cell marked.
		if (row >= 0 && row < this.rowCount && col < this.colCount)
		{
			this.cells[row][col].flags6 |= 2;
			this.selRow = row;
			this.selCol = (byte)col;
		}
		if (super.dataTwo != null)
		{
			GameScene2.sceneBuilder.runScript(this, super.dataTwo, 0, super.triggerId);
		}
		else if (super.triggerId != 0 && super.owner != null)
		{
			super.owner.getCritical(this, super.triggerId);
		}
		WidgetGroup group = super.widget;
		short dirtyX = super.posX;
		short dirtyY = super.screenY;
		short dirtyW = super.width;
		short dirtyH = super.height;
		group.requestRedrawAll();
		return 1;
	}
	@Override
	protected final int resolveOffset(int param, short tag)
	{
		// Returns the dataThree script's result, or 0 when there is no script.
		if (super.dataThree != null)
		{
			return GameScene2.sceneBuilder.runScript(this, super.dataThree, param, tag);
		}
		return 0;
	}
	/**
	 * Removes row rowIndex, disposing its cells and moving later rows up by one cell height.
	 * rowIndex must be non-negative, and values at or past rowCount are ignored. Every selection
	 * slot is cleared, selRow and anchorRow are clamped into the new range (anchorRow becomes 0
	 * when the grid empties), and cellCount drops by a full row. Ends with relayout and a redraw.
	 */
	public final void removeRow(int rowIndex)
	{
		synchronized (this)
		{
			if (rowIndex >= this.rowCount)
			{
				return;
			}
			this.rowCount--;
			if (this.selRow >= this.rowCount)
			{
				this.selRow = (short)(this.rowCount - 1);
			}
			if (this.anchorRow >= this.rowCount)
			{
				this.anchorRow = (short)(this.rowCount - 1);
				if (this.rowCount == 0)
				{
					this.anchorRow = 0;
				}
			}
			for(int i = 0; i < this.activeCells.length; i++)
			{
				this.activeCells[i] = null;
			}
			this.cellCount -= this.colCount;
			NumberDisplay[][] drs = new NumberDisplay[this.rowCount][this.colCount];
			for(int i = 0; i < rowIndex; i++)
			{
				System.arraycopy(this.cells[i], 0, drs[i], 0, this.colCount);
			}
			for(int i = 0; i < this.colCount; i++)
			{
				this.cells[rowIndex][i].dispose();
			}
			for(int i = rowIndex + 1; i < this.cells.length; i++)
			{
				for(int j = 0; j < this.cells[i].length; j++)
				{
					// Lowering baseY lets the -4 pass in relayout place each moved cell one row
					// higher.
					this.cells[i][j].baseY -= this.cellHeight;
				}
				System.arraycopy(this.cells[i], 0, drs[i - 1], 0, this.colCount);
			}
			this.cells = drs;
			this.relayout();
			WidgetGroup group = super.widget;
			short dirtyX = super.posX;
			short dirtyY = super.screenY;
			short dirtyW = super.width;
			short dirtyH = super.height;
			group.requestRedrawAll();
		}
	}
	@Override
	protected final int resolveSize(int param, short tag)
	{
		// Returns the dataFour script's result, or 0 when there is no script.
		if (super.dataFour != null)
		{
			return GameScene2.sceneBuilder.runScript(this, super.dataFour, param, tag);
		}
		return 0;
	}
	@Override
	protected final void pause()
	{
		// Dismissal hides the owner's panel and returns touch focus when the grid is a popup;
		// otherwise it runs the dataFive script.
		if (this.owner2 != null)
		{
			this.owner2.panel.clipping = false;
			this.owner2.panel.visible = false;
			super.visible = false;
			GameView.touchController.target = this.owner2.previousFocus;
			if (this.screen.firstFrame)
			{
				this.screen.frameReady = true;
			}
			else
			{
				this.screen.needsRedraw = true;
			}
		}
		else
		{
			if (super.dataFive != null)
			{
				GameScene2.sceneBuilder.runScript(this, super.dataFive, 0, super.triggerId);
			}
		}
	}
	public final void addRows(int count)
	{
		// Adds count full rows' worth of cells. A count of 0 returns at once.
		this.growCells(this.colCount * count);
	}
	@Override
	protected final int resolveFlags(int flagData, short flagType)
	{
		// Returns the dataNine script's result. Without a script, it calls the owner's getLevel
		// when a trigger is set and returns 0.
		if (super.dataNine != null)
		{
			return GameScene2.sceneBuilder.runScript(this, super.dataNine, flagData, flagType);
		}
		else if (super.triggerId != 0 && super.owner != null)
		{
			super.owner.getLevel(this);
		}
		return 0;
	}
	/**
	 * Disposes every cell and resets to an empty array, with cursor, anchor, scroll and visible
	 * range all at zero. Column widths and selection capacity are kept, and relayout is not
	 * called.
	 */
	public final void clear()
	{
		synchronized (this)
		{
			for(int row = 0; row < this.rowCount; row++)
			{
				for(int col = 0; col < this.colCount; col++)
				{
					this.cells[row][col].dispose();
				}
			}
			// The chained assignment zeroes both cellCount and rowCount before allocating the
			// empty array.
			this.cells = new NumberDisplay[this.rowCount = (short)(this.cellCount = (short)0)][0];
			for(int i = 0; i < this.activeCells.length; i++)
			{
				this.activeCells[i] = null;
			}
			this.selRow = 0;
			this.anchorRow = 0;
			this.selCol = 0;
			this.anchorCol = 0;
			this.scrollY = 0;
			this.scrollX = 0;
			this.firstRow = 0;
			this.lastRow = 0;
			this.firstCol = 0;
			this.lastVisibleCol = 0;
		}
	}
	/**
	 * Adds addCount to cellCount. When that exceeds the rows' capacity, enough rows are allocated
	 * by ceiling division, existing rows are copied and empty cells are built below. Example: 3
	 * columns, 2 rows and cellCount 5 plus 4 give 9, which needs 3 rows, so one row is added. A
	 * negative count only lowers cellCount. Calls relayout and returns true whenever addCount is
	 * non-zero.
	 */
	public final boolean growCells(int addCount)
	{
		if (addCount == 0)
		{
			return true;
		}
		synchronized (this)
		{
			this.cellCount += addCount;
			// lastCellIdx is the cell capacity of the current rows.
			int lastCellIdx = this.rowCount * this.colCount;
			if (this.cellCount > lastCellIdx)
			{
				this.rowCount = (short)(this.cellCount % this.colCount == 0 ? this.cellCount / this.colCount : (this.cellCount / this.colCount) + 1);
				NumberDisplay[][] tmp = new NumberDisplay[this.rowCount][this.colCount];
				for (int i = 0; i < this.cells.length; i++) {
					System.arraycopy(this.cells[i], 0, tmp[i], 0, this.colCount);
				}
				byte offsetY = (byte)((this.cellHeight - GameView.fontLineHeightRaw) / 2);
				short accY = (short)(this.cells.length * this.cellHeight);
				for (int rr = this.cells.length; rr < tmp.length; rr++)
				{
					short rowOffset = 0;
					for(int cc = 0; cc < this.colCount; cc++)
					{
						NumberDisplay nd = new NumberDisplay(this, rowOffset, accY, this.colWidths[cc], this.cellHeight);
						nd.captionY = offsetY;
						tmp[rr][cc] = nd;
						rowOffset = (short)(rowOffset + this.colWidths[cc]);
					}
					accY = (short)(accY + this.cellHeight);
				}
				this.cells = tmp;
			}
			this.relayout();
			return true;
		}
	}
	/**
	 * Maps a flat row-major index to a cell. Index 7 in 3 columns gives row 2, column 1. Returns
	 * null past the last row; the index must be non-negative.
	 */
	public final NumberDisplay getCell(int index)
	{
		int vr = index / this.colCount;
		int vc = index % this.colCount;
		if (vr < this.rowCount && vc < this.colCount)
		{
			return this.cells[vr][vc];
		}
		return null;
	}
	/**
	 * Recomputes the content size, scroll bars, the pending tag-0 image request and the visible
	 * range, then sends -4 to every cell with the scrolled base. It reuses the group's
	 * scrollOffset and does not touch the widget's own position or any layout array, which lets
	 * growCells and removeRow call it after the rows change.
	 */
	protected final void relayout()
	{
		short scrollOffset = super.widget.scrollOffset;
		short widthOffset = super.widget.scrollOffset;
		short accWidth = 0;
		for(int c = 0; c < this.colCount; c++)
		{
			accWidth = (short)(accWidth + this.colWidths[c]);
		}
		this.contentWidth = accWidth;
		this.contentHeight = (short)((this.rowCount * this.cellHeight) + 2);
		if (this.hasScrollbars)
		{
			if (this.contentHeight > this.viewportHeight)
			{
				if (this.contentWidth > this.viewportWidth)
				{
					this.rightScroll = new ScrollBar(super.posX + 1, super.posY + this.headerHeight + this.viewportHeight, this.viewportWidth - 2);
					this.rightScroll.setRange(this.contentWidth, this.viewportWidth, (short)widthOffset, true);
				}
				this.leftScroll = new ScrollBar(super.posX + this.viewportWidth, super.posY + this.headerHeight + 1, this.viewportHeight - 2);
				this.leftScroll.setRange(this.contentHeight, this.viewportHeight, (short)widthOffset, false);
			}
			else if (this.contentWidth > this.viewportWidth)
			{
				if (this.contentHeight > this.viewportHeight)
				{
					this.leftScroll = new ScrollBar(super.posX + this.viewportWidth, super.posY + this.headerHeight + 1, this.viewportHeight - 2);
					this.leftScroll.setRange(this.contentHeight, this.viewportHeight, (short)scrollOffset, false);
				}
				this.rightScroll = new ScrollBar(super.posX + 1, super.posY + this.headerHeight + this.viewportHeight, this.viewportWidth - 2);
				this.rightScroll.setRange(this.contentWidth, this.viewportWidth, (short)scrollOffset, true);
			}
		}
		if (this.pendingLeft > 0)
		{
			GameView.spawnEffect(this.pendingLeft, (byte)1, (byte)-21, this, (short)0);
			this.pendingLeft = 0;
		}
		// Same range calculation as message -11: firstRow from scrollY, lastRow from the bottom of
		// the viewport, each last index clamped to the grid.
		this.firstRow = (short)(this.scrollY / this.cellHeight);
		this.lastRow = (short)((this.scrollY + this.viewportHeight) / this.cellHeight);
		if (this.lastRow >= this.rowCount)
		{
			this.lastRow = (short)(this.rowCount - 1);
		}
		this.firstCol = (byte)this.columnForOffset(this.scrollX);
		this.lastVisibleCol = (byte)this.columnForOffset((short)(this.scrollX + this.viewportWidth));
		if (this.lastVisibleCol >= this.colCount)
		{
			this.lastVisibleCol = (byte)(this.colCount - 1);
		}
		if (this.leftScroll != null)
		{
			this.leftScroll.offset = this.scrollY;
		}
		int baseX = super.posX - this.scrollX;
		int baseY = super.screenY - this.scrollY;
		int headerY = baseY + this.headerHeight;
		for(int vr = 0; vr < this.rowCount; vr++)
		{
			for(int vc = 0; vc < this.colCount; vc++)
			{
				this.cells[vr][vc].handleMessage(baseX, headerY, -4, 0, null);
			}
		}
		if (this.leftScroll != null)
		{
			this.leftScroll.offset = this.scrollY;
		}
		if (this.rightScroll != null)
		{
			this.rightScroll.offset = this.scrollX;
		}
	}
	/**
	 * Sends message -14 to every cell with the content base (the widget's top-left minus the
	 * scroll offsets, with rows below the header) and copies the scroll offsets into the bars. It
	 * does not recompute the visible range; callers that scroll set it beforehand.
	 */
	final void syncScroll()
	{
		int baseX = super.posX - this.scrollX;
		int baseY = super.screenY - this.scrollY;
		int headerY = baseY + this.headerHeight;
		for(int vr = 0; vr < this.rowCount; vr++)
		{
			for(int vc = 0; vc < this.colCount; vc++)
			{
				this.cells[vr][vc].handleMessage(baseX, headerY, -14, 0, null);
			}
		}
		if (this.leftScroll != null)
		{
			this.leftScroll.offset = this.scrollY;
		}
		if (this.rightScroll != null)
		{
			this.rightScroll.offset = this.scrollX;
		}
	}
}
