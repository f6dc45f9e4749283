/*
 * A scrollable box entity that holds a list of TextBlock2, AnimatedCell, TextLabel and Spacer
 * children, lays them out, clips and paints them, and passes focus, drag and timer events on to
 * them. The children are parsed from a packed byte record. Layout starts at handleMessage event -4
 * and goes into layoutContent, which sends -4 to each child through a shared short[] and then
 * works out content size, scroll bars and alignment shifts. Scroll changes reach the children as
 * event -15 (vertical) and -16 (horizontal). A -7 tick, spaced by cacheId milliseconds, drives
 * vertical or horizontal tickers, a repeating script or cursor blinking. The child list is edited
 * and painted while holding the box's own lock.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Children form a doubly linked list: each child's parent field points to the next child and its
 * child field to the previous one, and every forward loop here walks through parent.
 */
public final class TextBox extends Entity {
	int textColor;
	/**
	 * Set by event -10 and cleared by event -12; draw paints the scroll bars only while it is
	 * true.
	 */
	boolean active;

	/**
	 * Top of the content area in layout coordinates (posY plus borderWidth), taken before the
	 * group's scroll inset is subtracted; child layout starts here.
	 */
	short contentStartY;
	/**
	 * Vertical shift taken from the enclosing group's layout and scroll; subtracting it from posY
	 * gives screenY.
	 */
	short inset;

	/**
	 * After layout this equals contentStartY minus inset, and draw clips the children to contentY
	 * through contentY plus viewHeight.
	 */
	short contentY; // Y坐标，此方向允许用户滚动
	short contentX;

	public String text;
	/**
	 * setText cuts longer strings to this many characters.
	 */
	public byte maxLength;

	boolean bordered;
	boolean readOnly;
	boolean limitWidth;
	boolean scrollable;
	boolean autoScroll;
	/**
	 * Shown by update when the box is editable, hidden by pause, and toggled by the -7 tick while
	 * focused.
	 */
	boolean cursorVisible;
	/**
	 * Becomes 2 with flags4 bit 0x1000 and 3 with bit 0x2000; the later test wins when both bits
	 * are set.
	 */
	public byte inputType = 1;
	boolean focused;

	/**
	 * Content sizes are measured from contentX and contentStartY; view sizes are the inner size
	 * minus borderWidth on both sides; event -11 keeps the scroll offsets between 0 and content
	 * minus view.
	 */
	short contentWidth;
	short contentHeight;
	short viewWidth;
	short viewHeight;
	short scrollOffsetX;
	short scrollOffsetY;
	short lastContentWidth;
	short lastContentHeight;

	Entity firstChild;
	Entity lastChild;

	int backColor;
	int hintColor;
	byte charWidth;

	byte borderWidth;

	/**
	 * Created by layoutContent only when hasScrollBar is set and the content overflows in that
	 * direction.
	 */
	ScrollBar vScroll;
	ScrollBar hScroll;
	boolean hasBorder;
	boolean hasScrollBar;
	/**
	 * Child that holds focus; navigation, resolveIndex and resolveFlags go to it first.
	 */
	Entity activeChild;

	/**
	 * Millisecond timestamps that keep ticker steps at least cacheId apart.
	 */
	long currentTime;
	long lastScrollTime;
	/**
	 * Once loopCount reaches a positive maxLoops, the dataTen script fires one time; a kind4 126
	 * box starts counting at 1.
	 */
	byte maxLoops;
	byte loopCount;
	/**
	 * Running counter that gives parsed children 1-based ids.
	 */
	short childCount;

	public TextBox(MetricsSource parent, byte[] header, short elementCount,
			byte layoutType, byte targetType, byte anchorType, byte visFlag,
			byte firstIndex, int endIndex, int fadeFlag, int duration, int period,
			short seq, int targetId, byte[] children, WidgetGroup container,
			String startMsg, byte updateStateType, byte startIndex, byte maxLoops,
			Object extra) {
		super(parent, header, elementCount, layoutType, targetType, anchorType,
				endIndex, fadeFlag, duration, period, seq, targetId, "",
				container, updateStateType, extra);
		// cacheId is the minimum gap in milliseconds between -7 ticker steps; for example
		// startIndex 4 gives 200. layoutContent replaces it with 400 for editable boxes.
		if (updateStateType != 0)
			cacheId = (short) (startIndex * 50);
		else
			cacheId = 0;
		this.maxLoops = maxLoops;
		kind = -58;
		this.maxLength = firstIndex;
		text = startMsg;
		focused = false;
		contentWidth = 0;
		contentHeight = 0;
		textColor = 0xff000000;
		active = false;

		// visFlag bits: 1 bordered, 2 read-only, 4 wrap at view width, 8 start ticker content one
		// view away, 0x10 scroll to the end after layout.
		bordered = (visFlag & 1) > 0;
		readOnly = (visFlag & 2) > 0;
		limitWidth = (visFlag & 4) > 0;
		scrollable = (visFlag & 8) > 0;
		autoScroll = (visFlag & 0x10) > 0;

		hintColor = 0xff7b7d83;
		// Width of one "W" in the shared paint, truncated to a byte.
		charWidth = (byte) GameView.paint.measureText("W", 0, 1);

		activeChild = null;

		if (GameConnection.hasFlag(flags4, 0x1000))
			inputType = 2;
		if (GameConnection.hasFlag(flags4, 0x2000))
			inputType = 3;
		// Flag 0x1 gives white, and draw skips the background fill for white. Otherwise the
		// background is light gray, with its alpha byte taken from widget.layer unless layer is
		// 0xffffffff.
		if (GameConnection.hasFlag(flags4, 0x1))
			backColor = 0xffffffff;
		else {
			backColor = 0xfff0f0f0;
			if (widget.layer != 0xffffffff) {
				backColor &= 0xffffff;
				backColor |= widget.layer & 0xff000000;
			}
		}

		// Border needs flags4 bit 0x4 and then insets the content by 3 pixels on every side.
		hasBorder = GameConnection.hasFlag(flags4, 0x4);
		hasScrollBar = GameConnection.hasFlag(flags4, 0x200);

		if (hasBorder)
			borderWidth = 3;
		else
			borderWidth = 0;

		cursorVisible = false;

		firstChild = null;
		childCount = 0;

		// Children are parsed from offset 0 before loopCount and lastContentWidth are set.
		parseChildren(children, 0);
		if (kind4 == 126)
			loopCount = 1;
		else
			loopCount = 0;
		lastContentWidth = -1;
	}

	/**
	 * Adds a child at the tail under the same lock that draw and clearChildren hold; the first
	 * child becomes both head and tail.
	 */
	private final void appendChild(Entity child) {
		synchronized (this) {
			if (firstChild == null) {
				firstChild = child;
				lastChild = child;
			} else {
				lastChild.parent = child;
				child.child = lastChild;
				lastChild = child;
			}
		}
	}

	/**
	 * Moves focus among children for a focus point and a step direction. Returns -1 after pausing
	 * the box when the point is outside its bounds, 1 when focus moved to a child, and 0 when the
	 * current child keeps it or nothing was hit.
	 */
	@Override
	protected final byte measureFrame(int i, int j, int xFocus, int yFocus) {
		if (offsetX <= xFocus && offsetX + boundWidth >= xFocus && offsetY <= yFocus
				&& offsetY + boundHeight >= yFocus) {
			if (activeChild != null) {
				// A negative step walks back to the nearest kind 2 (TextLabel) or kind 1
				// (AnimatedCell) child whose flags equal 1, skipping all other kinds. The backward
				// walk is tried before the forward one.
				if (i < 0 || j < 0) {
					Entity navPrev = (Entity) activeChild.child;
					for (; navPrev != null; navPrev = (Entity) navPrev.child) {
						if (navPrev.kind == 2) {
							if (((TextLabel) navPrev).flags == 1)
								break;
							continue;
						}
						if (navPrev.kind != 1)
							continue;
						if (((AnimatedCell) navPrev).flags == 1)
							break;
					}

					if (navPrev != null) {
						activeChild.pause();
						activeChild = navPrev;
						activeChild.update();
						return 1;
					}
				}

				// A positive step walks forward by the same rule. When i and j are both zero, as
				// update passes them, neither walk runs.
				if (i > 0 || j > 0) {
					Entity navNext = (Entity) activeChild.parent;
					for (; navNext != null; navNext = (Entity) navNext.parent) {
						if (navNext.kind == 2) {
							if (((TextLabel) navNext).flags == 1)
								break;
							continue;
						}
						if (navNext.kind != 1)
							continue;
						if (((AnimatedCell) navNext).flags == 1)
							break;
					}

					if (navNext != null) {
						activeChild.pause();
						activeChild = navNext;
						activeChild.update();
						return 1;
					}
				}

				// With no move, focus stays if the current child still accepts the point;
				// otherwise it is released and the hit test below chooses again.
				if (activeChild.evaluate(xFocus, yFocus, (byte) 1) == 1)
					return 0;
				activeChild.pause();
				activeChild = null;
			}

			// The first child in list order whose evaluate returns 1 takes focus.
			for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
				if (child.evaluate(xFocus, yFocus, (byte) 1) == 1) {
					activeChild = child;
					activeChild.update();
					return 1;
				}
			}
		} else {
			pause();
			return -1;
		}
		return 0;
	}

	/**
	 * The active child takes precedence. Otherwise an editable box opens an InputDialog;
	 * separately, a dataOne script supplies the result, or the owner is told through getPower.
	 */
	@Override
	protected final int resolveIndex(int i, short tag) {
		if (activeChild != null)
			return activeChild.resolveIndex(i, activeChild.triggerId);
		if (!readOnly) {
			new InputDialog(this);
		}
		if (dataOne != null) {
			return GameScene2.sceneBuilder.runScript(this, dataOne, i, tag);
		}

		if ((triggerId != 0) && (owner != null))
			owner.getPower(this, triggerId);
		return 0;
	}

	/**
	 * Builds an AnimatedCell at x, y and appends it to the end of the child list.
	 */
	public final AnimatedCell addButton(byte id, short x, short y) {
		AnimatedCell b = new AnimatedCell(id, x, y, this);
		appendChild(b);
		return b;
	}

	/**
	 * Builds a TextBlock2 with the label and color and appends it.
	 */
	public final TextBlock2 addLabel(String label, int color) {
		TextBlock2 t = new TextBlock2(color, label, this);
		appendChild(t);
		return t;
	}

	/**
	 * Marks the box disposed and hidden, disposes each child, and cancels the task that
	 * layoutContent registered.
	 */
	@Override
	public final void dispose() {
		state = 1;
		visible = false;
		for (Entity child = firstChild; child != null; child = (Entity) child.parent)
			child.dispose();
		if (cacheRef != null) {
			AnimationThread.cancelTask(cacheRef);
			cacheRef = null;
		}
	}

	/**
	 * Dispatches on the event code; codes not handled here go to the enclosing WidgetGroup.
	 */
	@Override
	protected final void handleMessage(int dx, int dy, int event,
			int extra, Object data) {
		switch (event) {
		case -100:
			break;
		case -31:
			GameView.engine.openDialog((byte[]) ((CacheEntry) data).value, dy, this);
			break;
		// Recomputes vertical placement after the group scrolls. The inset is the group's layout
		// height plus its scroll offset times this box's flags.
		case -14: {
			final WidgetGroup group = ((WidgetGroup) data);
			inset = (short) ((group.layoutHeight + group.scrollOffset * flags));
			screenY = (short) (posY - inset);
			contentY = (short) (screenY + borderWidth);
			originX = (short) (posX + dx);
			originY = (short) (screenY + dy);
			offsetX = (short) (originX - anchorX);
			offsetY = (short) (originY - anchorY);

			// The box is visible when the vertical ranges overlap, meaning the gap between the two
			// centers is under half the summed heights. Example: height 20 at screenY 100 gives
			// center 110; a group of height 200 at 0 gives center 100; 10 < 110, so visible. With
			// flags 1 the group's viewLength and bottomY are used instead.
			if (clipping && widget.visible) {
				if (flags == 1) {
					visible = Math.abs(((height / 2) + screenY)
							- ((group.viewLength / 2) + group.bottomY)) < ((group.viewLength + height) / 2);
				} else {
					visible = Math.abs(((height / 2) + screenY)
							- ((group.height / 2) + group.screenY)) < ((group.height + height) / 2);
				}
			} else
				visible = false;

			// Children receive the total vertical shift, which is the inset plus this box's own
			// scroll.
			int childExtra = inset + scrollOffsetY;

			for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
				child.handleMessage(dx, dy, event, childExtra, data);
			}
			if (vScroll != null)
				vScroll.screenY = (short) (vScroll.posY - inset);
			break;
		}
		// Moves the whole box by dx, dy and shifts the content origin and each child by the same
		// amount.
		case -13:
			super.handleMessage(dx, dy, event, extra, data);
			contentX += dx;
			contentY += dy;
			for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
				child.handleMessage(dx, dy, event, extra, data);
			}
			break;
		// Clears active so the scroll bars stop drawing, resets the touch controller's base tile
		// to 0 and notifies the owner through getSpeed.
		case -12:
			GameView.touchController.setBaseTile((byte) 0);
			if ((triggerId != 0) && (owner != null))
				owner.getSpeed(this, triggerId);
			active = false;
			if (vScroll != null)
				widget.requestRedrawAll();
			break;
		// Drag scroll, unless the owner consumes it through getHitDamage returning 1. A positive
		// delta moves toward the start and a negative one toward the end, each clamped. Example:
		// contentHeight 300, viewHeight 100, offset 180 and dy -50 give 230, clamped to 200.
		case -11:
			if ((triggerId != 0) && (owner != null)
					&& (owner.getHitDamage(this, triggerId, dx, dy) == 1)) {
				HintThread.suppressed = true;
			} else {
				// Bit 1 marks a vertical change and bit 0x2 a horizontal one, so flag >= 2 below
				// means the horizontal bit is set.
				byte flag = 0;
				if (dy != 0) {
					if (dy > 0) {
						if (scrollOffsetY > 0) {
							scrollOffsetY -= dy;
							if (scrollOffsetY < 0)
								scrollOffsetY = 0;
							flag = 1;
						}
					} else if (scrollOffsetY + viewHeight < contentHeight) {
						scrollOffsetY -= dy;
						if (scrollOffsetY + viewHeight >= contentHeight)
							scrollOffsetY = (short) (contentHeight - viewHeight);
						flag = 1;
					}

					if (flag == 1) {
						if (vScroll != null)
							vScroll.offset = scrollOffsetY;

						// Children get -15 with the new offset, the origin shift minus the offset,
						// and the inset plus the offset.
						int childY = originY - posY - scrollOffsetY;
						int childExtra = inset + scrollOffsetY;

						for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
							child.handleMessage(scrollOffsetY, childY, -15,
									childExtra, data);
						}
					}
				}

				if (dx != 0) {
					if (dx > 0) {
						if (scrollOffsetX > 0) {
							scrollOffsetX -= dx;
							if (scrollOffsetX < 0)
								scrollOffsetX = 0;
							flag = (byte) (flag | 0x2);
						}
					} else if (scrollOffsetX + viewWidth < contentWidth) {
						flag = (byte) (flag | 0x2);
						scrollOffsetX -= dx;
						if (scrollOffsetX + viewWidth >= contentWidth)
							scrollOffsetX = (short) (contentWidth - viewWidth);
					}
					if (flag >= 2) {
						if (hScroll != null)
							hScroll.offset = scrollOffsetX;
						// Children get -16 with the shifted x and the new horizontal offset.
						int childX = originX - posX - scrollOffsetX;
						for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
							child.handleMessage(childX, 0, -16,
									scrollOffsetX, data);
						}
					}
				}
				// Redraws only when something moved; a drag that hits a limit suppresses hints
				// instead.
				if (flag > 0) {
					widget.requestRedrawAll();
				} else
					HintThread.suppressed = true;
			}
			break;
		// Sets active so the scroll bars draw, switches the base tile to 2 and notifies the owner
		// through getDefense.
		case -10:
			GameView.touchController.setBaseTile((byte) 2);

			if ((triggerId != 0) && (owner != null))
				owner.getDefense(this, triggerId);
			active = true;
			break;
		// Timer tick, acted on only while visible. A ticker step runs when kind4 is nonzero and at
		// least cacheId ms have passed since the last step.
		case -7:
			if (visible) {
				currentTime = System.currentTimeMillis();
				if ((kind4 != 0) && (currentTime - lastScrollTime >= cacheId)) {
					lastScrollTime = currentTime;
					// Setting maxLoops to 0 means this end branch, and the dataTen script in it,
					// is not reached again.
					if ((maxLoops > 0) && (loopCount >= maxLoops)) {
						if (dataTen != null) {
							GameScene2.sceneBuilder.runScript(this, dataTen, 0,
									triggerId);
						}
						maxLoops = 0;
					} else {
						switch (kind4) {
						// Vertical ticker that advances one line per step. A pass ends when the
						// view bottom reaches one line past the content, and it rewinds to the top
						// only while loopCount is below maxLoops.
						case 1: {
							scrollOffsetY += GameView.fontLineHeight;
							if (scrollOffsetY + viewHeight >= contentHeight
									+ GameView.fontLineHeight) {
								loopCount += 1;
								if (loopCount < maxLoops) {
									scrollOffsetY = 0;
								}
							}
							int childY = originY - posY - scrollOffsetY;
							int childExtra = inset + scrollOffsetY;

							for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
								child.handleMessage(scrollOffsetY,
										childY, -15, childExtra, data);
							}
							if (vScroll != null) {
								vScroll.offset = scrollOffsetY;
							}
							widget.requestRedrawAll();
							break;
						}
						// Horizontal ticker that advances one character width per step, counts a
						// pass and rewinds to 0 at the end of each pass.
						case 2: {
							scrollOffsetX += GameView.fontCharWidth;

							if (scrollOffsetX + viewWidth >= contentWidth
									+ GameView.fontLineHeight) {
								loopCount += 1;
								scrollOffsetX = 0;
							}
							int childX = originX - posX - scrollOffsetX;
							for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
								child.handleMessage(childX, 0, -16,
										scrollOffsetX, data);
							}
							if (hScroll != null) {
								hScroll.offset = scrollOffsetX;
							}
							widget.requestRedrawAll();
							break;
						}
						// Runs the dataTen script on every step and counts each run.
						case 126:
							if (dataTen != null) {
								GameScene2.sceneBuilder.runScript(this, dataTen,
										0, triggerId);
							}
							loopCount += 1;
							break;
						// Reached only for a nonzero kind4 other than 1, 2 and 126; it blinks the
						// cursor of a focused, editable box.
						default:
							if (focused && !readOnly) {
								cursorVisible = (!cursorVisible);
								widget.requestRedrawAll();
							}
							break;
						}
					}
				}

				// Kind 1 children with flags 1 also receive the tick and share one flag cell to
				// report back.
				Entity child = firstChild;
				byte[] arr = new byte[1];
				for (; child != null; child = (Entity) child.parent) {
					if ((child.kind == 1) && (child.flags == 1)) {
						child.handleMessage(0, 0, -7, 0, arr);
					}
				}
				// 如果子控件需要更新状态
				if (arr[0] == 1)
					widget.requestRedrawAll();// 重绘分组
			}
			break;
		// Layout pass inside an enclosing layout. data is the parent's 15-entry array; this box
		// reads it, writes its own rectangle into entries 0 to 3 and pushes the running bottom in
		// entry 12 down.
		case -4: {
			// dataSix runs only on the first layout.
			if (dataSix != null) {
				GameScene2.sceneBuilder.runScript(this, dataSix, 0, triggerId);
				dataSix = null;
			}
			short[] justifyFlags = (short[]) data;

			if (posY > justifyFlags[12])
				justifyFlags[12] = posY;

			// Wrap rule, where available is the width left on the current line. Example: line
			// start [4] 10, line width [6] 200 and posX 150 give 60. A 100-wide box with flags 1
			// then moves to x 10 at bottom [12], and is narrowed only if it is wider than [6].
			int available = justifyFlags[6] + justifyFlags[4] - posX;
			if (this.width > available && flags == 1
					&& justifyFlags[6] > available) {
				posX = justifyFlags[4];
				posY = justifyFlags[12];
				short limit = justifyFlags[6];
				if (this.width > limit)
					this.width = limit;
			}

			// A zero height defaults to one raw font line plus borderWidth.
			if (this.height == 0)
				this.height = (short) (GameView.fontLineHeightRaw + borderWidth);
			scrollOffsetX = (scrollOffsetY = 0);
			contentX = (short) (posX + borderWidth);
			contentY = (contentStartY = (short) (posY + borderWidth));
			// Example: width 100 with border 3 gives a viewWidth of 94.
			viewWidth = (short) (this.width - borderWidth - borderWidth);
			viewHeight = (short) (this.height - borderWidth - borderWidth);

			inset = (short) (justifyFlags[9] + justifyFlags[8]);
			screenY = (short) (posY - inset);
			contentY -= inset;

			originX = (short) (posX + justifyFlags[10]);
			originY = (short) (screenY + justifyFlags[11]);

			// Same overlap test as in event -14, against the parent viewport from entries 5 and 7
			// shifted up by the parent's inset and scroll.
			if (clipping && widget.visible) {
				visible = Math.abs(height / 2 + screenY
						- (justifyFlags[7] / 2 + justifyFlags[5] - justifyFlags[9] - justifyFlags[8])) < (justifyFlags[7] + height) / 2;
			} else {
				visible = false;
			}
			offsetX = (short) (originX - anchorX);
			offsetY = (short) (originY - anchorY);
			// Hit bounds extend by the anchor margin on both sides.
			boundWidth = (short) (width + anchorX + anchorX);
			boundHeight = (short) (height + anchorY + anchorY);

			// Children are laid out only after the box's own rectangle, view and inset are final,
			// because layoutContent reads them.
			layoutContent(justifyFlags[10], justifyFlags[11]);

			if (justifyFlags[12] < posY + height)
				justifyFlags[12] = (short) (posY + height);
			justifyFlags[0] = posX;
			justifyFlags[1] = posY;
			justifyFlags[2] = width;
			justifyFlags[3] = height;
			// A -11 with dy equal to view minus content drags the view to the end, where it is
			// clamped.
			if (autoScroll) {
				// 滚动到内容末尾
				handleMessage(0, viewHeight - contentHeight, -11, 0, null);
			}

			break;
		}
		// Only requests a redraw of the group.
		case -3:
			widget.requestRedrawAll();
			break;
		default:
			widget.handleMessage(dx, dy, event, extra, data);
		}
	}

	/**
	 * Lays out all children through one shared 15-entry array. Entries 0 to 3 are the running item
	 * rectangle, 4 and 5 the line start, 6 the wrap width, 7 the view height, 8 and 9 the scroll
	 * and inset, 10 and 11 the given origin offsets, 12 the lowest bottom, and 13 the value read
	 * back as the right edge.
	 */
	protected final void layoutContent(short flags1, short flags2) {
		Entity child = this.firstChild;
		short totalWidth;
		// Without limitWidth the wrap width is 32767, the largest short.
		if (limitWidth)
			totalWidth = this.viewWidth;
		else {
			totalWidth = 32767;
		}

		short[] layout = new short[15];

		layout[0] = this.contentX;
		layout[1] = contentStartY;
		layout[2] = 0;
		layout[3] = GameView.fontLineHeightRaw;
		layout[4] = this.contentX;
		layout[5] = contentStartY;
		layout[6] = totalWidth;
		layout[7] = this.viewHeight;
		layout[8] = this.scrollOffsetY;
		layout[9] = inset;
		layout[10] = flags1;
		layout[11] = flags2;
		layout[12] = contentStartY;
		layout[13] = this.contentX;

		// Scrollable tickers start the content one full view away, to the right for kind4 2 or
		// below for kind4 1. The same view size is added to the content extent afterwards.
		if (scrollable) {
			if (kind4 == 2) {
				layout[0] = (short) (contentX + viewWidth);
				layout[4] = layout[0];
				layout[13] = layout[0];
			} else if (kind4 == 1) {
				layout[1] = (short) (contentStartY + viewHeight);
				layout[12] = layout[1];
			}
		}

		// name is rebuilt as the concatenation of each child's toString.
		name = "";
		for (; child != null; child = (Entity) child.parent) {
			child.handleMessage(0, 0, -4, 0, layout);
			name += child.toString();
		}

		// Content extent is read back from how far the children pushed entries 12 and 13.
		this.contentHeight = (short) (layout[12] - contentStartY);
		this.contentWidth = (short) (layout[13] - contentX);
		if (scrollable) {
			if (kind4 == 2) {
				contentWidth += viewWidth;
			} else if (kind4 == 1) {
				contentHeight += viewHeight;
			}
		}

		// Scroll bars appear only with flags4 bit 0x200: both when content overflows both ways,
		// otherwise only the one that overflows. The vertical bar sits at the right edge and the
		// horizontal bar along the bottom.
		if (hasScrollBar) {
			if (contentHeight > viewHeight) {
				if (contentWidth > viewWidth) {
					hScroll = new ScrollBar(this.posX + 1, this.posY + height - 1,
							width - 2);
					hScroll.setRange(contentWidth, viewWidth, (short) 0, true);
					vScroll = new ScrollBar(this.posX + width - 1,
							contentStartY, viewHeight);
					vScroll.setRange(contentHeight, viewHeight, inset, false);
				} else {
					vScroll = new ScrollBar(posX + viewWidth + 2,
							contentStartY, viewHeight);
					vScroll.setRange(contentHeight, viewHeight, inset, false);
					hScroll = null;
				}
			} else if (contentWidth > viewWidth) {
				hScroll = new ScrollBar(posX + 1, posY + height - 1, width - 2);
				hScroll.setRange(contentWidth, viewWidth, (short) 0, true);
				vScroll = null;
			}
		}

		// layerX 1 centers and 2 aligns to the end. Overflowing content is scrolled by half or all
		// of the excess; narrower content is shifted with -0x11 and its extent grows by the shift.
		// Example: viewWidth 100, contentWidth 60 and layerX 1 shift the children by 20 and give a
		// contentWidth of 80.
		switch (layerX) {
		case 1:
			if (contentWidth >= viewWidth) {
				scrollOffsetX = (short) ((contentWidth - viewWidth) / 2);
				if (hScroll != null)
					hScroll.offset = scrollOffsetX;
				int childX = originX - posX - scrollOffsetX;
				for (child = firstChild; child != null; child = (Entity) child.parent)
					child.handleMessage(childX, 0, -0x10, scrollOffsetX, null);
			} else {
				int diffX = (viewWidth - contentWidth) / 2;
				contentWidth += diffX;
				for (child = this.firstChild; child != null; child = (Entity) child.parent) {
					child.handleMessage(diffX, 0, -0x11, 0, null);
				}
			}
			break;
		case 2:
			if (contentWidth >= viewWidth) {
				scrollOffsetX = (short) (contentWidth - viewWidth);
				if (hScroll != null)
					hScroll.offset = scrollOffsetX;
				int childX = originX - posX - scrollOffsetX;
				for (child = firstChild; child != null; child = (Entity) child.parent)
					child.handleMessage(childX, 0, -0x10, scrollOffsetX, null);
			} else {
				int diffX = (viewWidth - contentWidth);
				contentWidth += diffX;
				for (child = this.firstChild; child != null; child = (Entity) child.parent) {
					child.handleMessage(diffX, 0, -0x11, 0, null);
				}
			}
			break;
		}

		// Same rule applied vertically: scrolling uses -0xf and shifting down uses -0x12.
		switch (layerY) {
		case 1:
			if (contentHeight >= viewHeight) {
				scrollOffsetY = (short) ((contentHeight - viewHeight) / 2);
				int childY = originY - posY - scrollOffsetY;
				int childExtra = inset + scrollOffsetY;
				if (vScroll != null)
					vScroll.offset = scrollOffsetY;
				for (child = this.firstChild; child != null; child = (Entity) child.parent) {
					child.handleMessage(scrollOffsetY, childY, -0xf, childExtra, null);
				}
			} else {
				int diffY = (viewHeight - contentHeight) / 2;
				contentHeight += diffY;
				for (child = this.firstChild; child != null; child = (Entity) child.parent)
					child.handleMessage(0, diffY, -0x12, 0, null);
			}
			break;
		case 2:
			if (contentHeight >= viewHeight) {
				scrollOffsetY = (short) (contentHeight - viewHeight);
				int childY = originY - posY - scrollOffsetY;
				int childExtra = inset + scrollOffsetY;
				if (vScroll != null)
					vScroll.offset = scrollOffsetY;
				for (child = this.firstChild; child != null; child = (Entity) child.parent) {
					child.handleMessage(scrollOffsetY, childY, -0xf, childExtra, null);
				}
			} else {
				int diffY = (viewHeight - contentHeight);
				contentHeight += diffY;
				for (child = this.firstChild; child != null; child = (Entity) child.parent)
					child.handleMessage(0, diffY, -0x12, 0, null);
			}
			break;
		}

		// Editable boxes record their content size and get a cacheId of 400 ms, which spaces the
		// -7 steps. Read-only tickers keep the constructor's cacheId. Registration happens only
		// while cacheRef is null.
		if (!readOnly) {
			this.lastContentWidth = this.contentWidth;
			this.lastContentHeight = this.contentHeight;
			if (cacheRef == null) {
				this.cacheId = 400;
				cacheRef = GameScene2.imageCacheA.schedule(this,
						this.cacheId);
			}
		} else if (kind4 > 0 && cacheRef == null) {
			cacheRef = GameScene2.imageCacheA.schedule(this,
					this.cacheId);
		}
	}

	/**
	 * Disposes and drops every child under the lock and resets content height, ids, scroll and the
	 * vertical bar. lastChild keeps its value, but appendChild tests firstChild, so that value is
	 * not read. detachFlag requests a redraw.
	 */
	protected final void clearChildren(boolean detachFlag) {
		synchronized (this) {
			for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
				child.dispose();
			}
			firstChild = null;
			contentHeight = 0;
			childCount = 0;
			scrollOffsetX = (scrollOffsetY = 0);
			if (vScroll != null) {
				vScroll.dispose();
				vScroll = null;
			}
			if (detachFlag)
				widget.requestRedrawAll();
		}
	}

	/**
	 * Reads records from startIndex. Each record has a type byte; types 0 to 2 are followed by a
	 * two-byte length from GameConnection.readShort and that many payload bytes, and type 3 is a
	 * one-byte Spacer. Example: type 3 at offset 0, then type 0 at offset 1 with length 5, gives a
	 * Spacer, a TextBlock2 over bytes 4 to 8, and parsing continues at 9.
	 */
	protected final void parseChildren(byte[] instructions, int startIndex) {
		int i = startIndex;
		while (i < instructions.length) {
			final byte codeId = instructions[i];
			switch (codeId) {
			case 0: {
				int lengthIndex = i + 1;
				short smallerBytesUnsignedShort = GameConnection.readShort(instructions, lengthIndex);
				int dataIndex = lengthIndex + 2;

				TextBlock2 t = new TextBlock2(
						++childCount,
						instructions,
						dataIndex,
						smallerBytesUnsignedShort,
						this);
				i = dataIndex + smallerBytesUnsignedShort;
				appendChild(t);
				// continue goes back to the while loop; leaving the switch reaches the outer
				// break, which ends parsing.
				continue;
			}
			case 1: {
				int lengthIndex = i + 1;
				short smallerBytesUnsignedShort = GameConnection.readShort(instructions, lengthIndex);
				int dataIndex = lengthIndex + 2;
				AnimatedCell b = new AnimatedCell(++childCount,
						instructions, dataIndex,
						smallerBytesUnsignedShort, this);
				i = dataIndex + smallerBytesUnsignedShort;
				appendChild(b);
				continue;
			}
			case 2: {
				int lengthIndex = i + 1;
				short smallerBytesUnsignedShort = GameConnection.readShort(instructions, lengthIndex);
				int dataIndex = lengthIndex + 2;
				TextLabel l = new TextLabel(++childCount,
						instructions, dataIndex,
						smallerBytesUnsignedShort, this);
				i = dataIndex + smallerBytesUnsignedShort;
				appendChild(l);
				continue;
			}
			case 3: {
				appendChild(new Spacer());
				++i;
				continue;
			}
			// An unknown type byte prints a message and stops parsing; the rest of the record is
			// ignored.
			default: {
				System.out.println("不能识别的TextBox子控件类型");
			}
				break;
			}
			break;
		}

	}

	/**
	 * Clips to the box, fills a rounded background unless it is white, then draws children with
	 * flags 1 inside the inner view, passing contentY. Each save has a matching restore whether
	 * the first clip is empty or not. Always returns true.
	 */
	@Override
	public final boolean draw(Canvas fakeCanvas, Paint p, int offsetTop) {
		synchronized (this) {
			fakeCanvas.save();
			boolean clipped = fakeCanvas.clipRect(posX, screenY, posX + width, screenY + height);
			if (clipped) {
				if (backColor != 0xffffffff) {
					p.setColor(backColor);
					p.setStyle(Paint.Style.FILL);
					fakeCanvas.drawRoundRect(new RectF(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1), 6, 6, p);
					p.setStyle(Paint.Style.STROKE);
				}

				// A clip can only shrink, so the box-wide clip for the scroll bars and border is
				// restored and saved again below.
				fakeCanvas.clipRect(this.contentX, this.contentY, this.contentX + this.viewWidth, this.contentY + this.viewHeight);
				for (Entity child = firstChild; child != null; child = (Entity) child.parent) {
					if (child.flags == 1)
						child.draw(fakeCanvas, p, this.contentY);
				}
				fakeCanvas.restore();

				fakeCanvas.save();
				fakeCanvas.clipRect(posX, screenY, posX + width, screenY + height);

				if (active) {
					if (vScroll != null)
						vScroll.draw(fakeCanvas, p, offsetTop);
					if (hScroll != null)
						hScroll.drawTrack(fakeCanvas, p);
				}
				// The border is two pairs of rounded rectangles in hintColor, with radii 6 and 4,
				// the second pair inset by one pixel.
				if (hasBorder) {
					p.setColor(this.hintColor);

					fakeCanvas.drawRoundRect(new RectF(this.posX, this.screenY, this.posX + this.width - 2, this.screenY + this.height - 2), 6, 6, p);
					fakeCanvas.drawRoundRect(new RectF(this.posX, this.screenY, this.posX + this.width - 2, this.screenY + this.height - 2), 4, 4, p);
					p.setColor(this.hintColor);
					fakeCanvas.drawRoundRect(new RectF(this.posX + 1, this.screenY + 1, this.posX + 1 + this.width - 4, this.screenY + 1 + this.height - 4), 4, 4, p);
					fakeCanvas.drawRoundRect(new RectF(this.posX + 1, this.screenY + 1, this.posX + 1 + this.width - 4, this.screenY + 1 + this.height - 4), 6, 6, p);

				}

			}
			fakeCanvas.restore();
		}
		return true;
	}

	/**
	 * Gives the box focus: shows the cursor when editable, and hit-tests the touch point with no
	 * direction so a child under it can take focus. It then redraws and runs dataFour, or falls
	 * back to the owner's getCritical.
	 */
	@Override
	protected final byte update() {
		focused = true;
		cursorVisible = (!readOnly);
		measureFrame(0, 0, GameView.touchController.touchX, GameView.touchController.touchY);
		widget.requestRedrawAll();
		if (dataFour != null) {
			GameScene2.sceneBuilder.runScript(this, dataFour, 0, triggerId);
		} else if ((triggerId != 0) && (owner != null)) {
			owner.getCritical(this, triggerId);
		}
		return 1;
	}

	/**
	 * Returns the dataTwo script result, or 0 when there is no script.
	 */
	@Override
	protected final int resolveOffset(int i, short tag) {
		if (dataTwo != null)
			return GameScene2.sceneBuilder.runScript(this, dataTwo, i, tag);
		return 0;
	}

	/**
	 * Replaces all children with one TextBlock2 holding the text cut to maxLength; for example 15
	 * characters with maxLength 10 keep the first 10. It then lays out again, notifies the owner
	 * through getDodge and redraws only when asked. Old children are disposed inside the lock.
	 */
	protected final void setText(String newText, boolean relayoutImmediately) {
		if (newText.length() > maxLength) {
			newText = newText.substring(0, maxLength);
		}
		TextBlock2 t = new TextBlock2(newText, this);
		synchronized (this) {
			Entity child = firstChild;
			for (; child != null; child = (Entity) child.parent)
				child.dispose();
			firstChild = t;
			lastChild = firstChild;
		}
		this.name = newText;
		layoutContent(widget.originOffsetX, widget.originOffsetY);
		if ((triggerId != 0) && (owner != null))
			owner.getDodge(this, triggerId);
		if (relayoutImmediately) {
			WidgetGroup co = widget;
			co.requestRedrawAll();
		}
	}

	/**
	 * Returns the dataThree script result, or 0 when there is no script.
	 */
	@Override
	protected final int resolveSize(int i, short tag) {
		if (dataThree != null)
			return GameScene2.sceneBuilder.runScript(this, dataThree, i, tag);
		return 0;
	}

	/**
	 * Drops focus: clears the touch controller's message, hides the cursor, runs dataFive,
	 * releases the active child and redraws. measureFrame calls it when the focus point leaves the
	 * box.
	 */
	@Override
	protected final void pause() {
		GameView.touchController.setMessage((String) null);
		focused = false;
		cursorVisible = false;
		if (dataFive != null)
			GameScene2.sceneBuilder.runScript(this, dataFive, 0, triggerId);
		if (activeChild != null) {
			activeChild.pause();
			activeChild = null;
		}
		WidgetGroup co = widget;
		co.requestRedrawAll();
	}

	/**
	 * Delegates to the active child if there is one, otherwise returns the dataNine script result.
	 * The owner's getLevel is called only when neither applies.
	 */
	@Override
	protected final int resolveFlags(int i, short tag) {
		if (activeChild != null)
			return activeChild.resolveFlags(i, activeChild.triggerId);
		if (dataNine != null) {
			return GameScene2.sceneBuilder.runScript(this, dataNine, i, tag);
		}

		if ((this.triggerId != 0) && (this.owner != null))
			owner.getLevel(this);
		return 0;
	}

	/**
	 * Clears all children and requests a redraw.
	 */
	protected final void clear() {
		clearChildren(true);
	}

	/**
	 * Builds a TextLabel from the hint, sets its color and appends it.
	 */
	public final TextLabel addInput(String hint, int color) {
		TextLabel inputBox = new TextLabel(hint, this);
		inputBox.color = color;
		appendChild(inputBox);
		return inputBox;
	}

	/**
	 * Appends a Spacer to the end of the list.
	 */
	public final void addSeparator() {
		appendChild(new Spacer());
	}

	/**
	 * Lays out again with the group's origin offsets; with autoScroll set, the view then moves to
	 * the end.
	 */
	public final void refresh() {
		layoutContent(widget.originOffsetX, widget.originOffsetY);
		if (autoScroll) {
			resetScroll();
		}
	}

	/**
	 * Scrolls to the top when the content fits, or to the end when the content is taller and the
	 * view is not already there, then sends -0xf to the children. Example: viewHeight 100 and
	 * contentHeight 250 set the offset to 150. Equal sizes leave the offset unchanged.
	 */
	public final void resetScroll() {
		int j = 0;
		int i = viewHeight - contentHeight;
		if (i != 0) {
			if (i > 0) {
				if (scrollOffsetY != 0) {
					scrollOffsetY = 0;
					j = 1;
				}
			} else if (scrollOffsetY + viewHeight < contentHeight) {
				scrollOffsetY = (short) -i;
				j = 1;
			}

			if (j == 1) {
				if (vScroll != null) {
					vScroll.offset = scrollOffsetY;
				}
				int k = originY - posY - scrollOffsetY;
				int s = inset + scrollOffsetY;
				Entity child = firstChild;
				for (; child != null; child = (Entity) child.parent)
					child.handleMessage(scrollOffsetY, k, -0xf, s, null);
			}
		}
	}

}
