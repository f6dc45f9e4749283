/*
 * Implements a container entity that keeps three tail-appended, doubly linked child lists: a
 * scrollable one (flags 1), a pinned one (hidden) and a regular one. It routes layout, movement,
 * scrolling, timed-loop and touch messages down through them. Message -5 sizes and places every
 * child through layoutChildren and then sizes the scroll bar from the scrollable list's extent.
 * Scrolling changes scrollOffset and sends -14 to the scrollable children, which re-derive their
 * screen position and visibility from their container. Touch handling tracks one focused child for
 * delegation, and redraws are flagged on the owning GameView only while the host panel is
 * rendered.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class WidgetGroup extends Entity {
	public WidgetGroup(MetricsSource listener, byte[] data, short id, byte kind, byte mode, byte style, int x, int y, int width, int height, short triggerId, int padding, String label, WidgetGroup parent, byte useCache,
			byte cacheId, byte loopLimit, Object extra) {
		super(listener, data, id, kind, mode, style, x, y, width, height, triggerId, padding, label, parent, useCache, extra);
		// A non-zero useCache scales the cache id by 50, so cacheId 3 becomes 150; otherwise the
		// stored id is 0 whatever was passed.
		if(useCache != 0) {
			this.cacheId = (short) (cacheId * 50);
		} else {
			this.cacheId = 0;
		}
		this.loopLimit = loopLimit;
		this.stateCode = 1;
		// Bit 0x200 of flags4 makes the group scrollable; bit 4 gives it a frame with insets of 3
		// (top) and 6 (sides), which later size calculations subtract twice.
		this.scrollable = GameConnection.hasFlag(this.flags4, 0x200);
		this.hasFrame = GameConnection.hasFlag(this.flags4, 4);
		if(this.hasFrame) {
			this.frameTop = 3;
			this.frameLeft = 6;
		} else {
			this.frameLeft = (byte) (this.frameTop = 0);
		}
		// A kind4 of 126 starts its loop counter at 1, so with loopLimit 3 the -7 handler runs its
		// script on two ticks before the limit branch takes over.
		if(this.kind4 == 126) {
			this.loopCount = 1;
		} else {
			this.loopCount = 0;
		}
		this.pressed = false;
	}

	Panel host;
	GameView owner3;
	byte pressState;
	boolean pressed;
	Canvas canvas;
	Paint paint;
	byte frameLeft;
	byte frameTop;
	boolean hasFrame;
	byte loopCount;
	byte loopLimit;
	int bottomEdge;
	int clipRight;
	boolean scrollable;
	/**
	 * Width of the scroll area; ElementNode.setWidth sets it to the new width minus frameLeft
	 * twice, and the scroll bar is placed at originX3 plus this value.
	 */
	short scrollInset;
	short layoutHeight;

	int layer;

	/**
	 * Returns -1 when the touch lies outside this group's bounds, 1 when a child takes focus or
	 * handles it, and 0 otherwise. Edges count as inside, since each bound check is inclusive.
	 */
	@Override
	protected byte measureFrame(int dx, int dy, int touchX, int touchY) {
		if(this.offsetX > touchX || this.offsetX + this.boundWidth < touchX || this.offsetY > touchY || this.offsetY + this.boundHeight < touchY) {
			this.pause();
			// When a close is pending, an outside touch is still consumed: it waits 50 ms, calls
			// update and reports 0 instead of -1.
			if(this.closeRequested) {
				GameView.sleepQuietly(50);
				this.update();
				return 0;
			}
			return -1;
		}
		if(this.focusedChild != null) {
			// A focused child with non-zero flags lets a touch on any visible, locked regular
			// child take focus straight away, before the focused child sees the touch.
			if(this.focusedChild.flags != 0) {
				for(Entity elementcode = this.firstChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					if(elementcode.visible && elementcode.locked && elementcode.offsetX <= touchX && elementcode.offsetX + elementcode.boundWidth >= touchX &&
							elementcode.offsetY <= touchY && elementcode.offsetY + elementcode.boundHeight >= touchY) {
						this.focusedChild.pause();
						this.focusedChild = elementcode;
						this.focusedChild.update();
						return 1;
					}
				}
			}
			switch(this.focusedChild.measureFrame(dx, dy, touchX, touchY)) {
				case -1:
					// A child that reports -1 loses focus, and the touch then falls through to the
					// hit tests below; result codes not listed here also fall through.
					this.focusedChild = null;
					break;
				case 0:
					return 0;
				case 1:
					return 1;
				case 100: {
					// move focus to the previous or next enabled sibling
					Entity elementcode;
					// Lists are linked with child as the previous pointer and parent as the next
					// one, so negative movement walks toward the head and positive movement toward
					// the tail.
					if(dx < 0 || dy < 0) {
						for(elementcode = (Entity) this.focusedChild.child; elementcode != null; elementcode = (Entity) elementcode.child) {
							if(elementcode.visible && elementcode.locked) {
								this.focusedChild.pause();
								elementcode.update();
								this.focusedChild = elementcode;
								return 1;
							}
						}
					} else if(dx > 0 || dy > 0) {
						for(elementcode = (Entity) this.focusedChild.parent; elementcode != null; elementcode = (Entity) elementcode.parent) {
							if(elementcode.visible && elementcode.locked) {
								this.focusedChild.pause();
								elementcode.update();
								this.focusedChild = elementcode;
								return 1;
							}
						}
					}
					return 0;
				}
			}
		}
		// Walks backward from the tail, so the most recently added child that contains the point
		// wins; regular children are tested before scrollable ones.
		for(Entity elementcode = this.lastChild; elementcode != null; elementcode = (Entity) elementcode.child) {
			if(elementcode.visible && elementcode.locked && elementcode.offsetX <= touchX && elementcode.offsetX + elementcode.boundWidth >= touchX &&
					elementcode.offsetY <= touchY && elementcode.offsetY + elementcode.boundHeight >= touchY) {
				this.focusedChild = elementcode;
				this.focusedChild.update();
				return 1;
			}
		}
		for(Entity elementcode = this.lastTopChild; elementcode != null; elementcode = (Entity) elementcode.child) {
			if(elementcode.visible && elementcode.locked && elementcode.offsetX <= touchX && elementcode.offsetX + elementcode.boundWidth >= touchX &&
					elementcode.offsetY <= touchY && elementcode.offsetY + elementcode.boundHeight >= touchY) {
				this.focusedChild = elementcode;
				this.focusedChild.update();
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Asks the locked focused child first, then the dataOne script; with neither, it notifies the
	 * owner through getPower and returns 0.
	 */
	@Override
	protected int resolveIndex(int param, short param2) {
		if(this.focusedChild != null && this.focusedChild.locked) {
			return this.focusedChild.resolveIndex(param, param2);
		} else if(this.dataOne != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataOne, param, param2);
		} else {
			if(this.triggerId != 0 && this.owner != null) {
				this.owner.getPower(this, this.triggerId);
			}
			return 0;
		}
	}

	// appends the element to the top, pinned or regular child list
	public final void addChild(Entity element) {
		// Each list is appended at its tail: the old tail's parent points to the new element and
		// the element's child points back to the old tail.
		element.widget = this;
		if(element.flags == 1) {
			if(this.lastTopChild == null) {
				this.lastTopChild = this.firstTopChild = element;
			} else {
				this.lastTopChild.parent = element;
				element.child = this.lastTopChild;
				this.lastTopChild = element;
			}
		} else if(element.hidden) {
			if(this.lastPinnedChild == null) {
				this.lastPinnedChild = this.firstPinnedChild = element;
			} else {
				this.lastPinnedChild.parent = element;
				element.child = this.lastPinnedChild;
				this.lastPinnedChild = element;
			}
		} else if(this.lastChild == null) {
			this.lastChild = this.firstChild = element;
		} else {
			this.lastChild.parent = element;
			element.child = this.lastChild;
			this.lastChild = element;
		}
	}

	/**
	 * Same delegation order as resolveIndex but with the dataTwo script, and with no owner
	 * callback when neither applies.
	 */
	@Override
	protected int resolveOffset(int param, short param2) {
		return this.focusedChild != null && this.focusedChild.locked ? this.focusedChild.resolveOffset(param, param2) : this.dataTwo != null ? GameScene2.sceneBuilder.runScript(this, this.dataTwo, param, param2) : 0;
	}

	/**
	 * Same delegation order with the dataNine script; the fallback notifies the owner through
	 * getLevel before returning 0.
	 */
	@Override
	protected int resolveFlags(int param, short param2) {
		if(this.focusedChild != null && this.focusedChild.locked) {
			return this.focusedChild.resolveFlags(param, param2);
		} else if(this.dataNine != null) {
			return GameScene2.sceneBuilder.runScript(this, this.dataNine, param, param2);
		} else {
			if(this.triggerId != 0 && this.owner != null) {
				this.owner.getLevel(this);
			}
			return 0;
		}
	}

	/**
	 * A positive delta moves toward the top and a negative one toward the end, clamped to 0 and to
	 * contentLength minus viewLength. For example, offset 10 with delta 25 gives -15, clamped to
	 * 0. With contentLength 300, viewLength 100 and offset 180, a delta of -40 gives 220, which is
	 * clamped to 200. When the view is already at the limit, it only sets HintThread.suppressed.
	 */
	protected final void applyScrollDelta(int delta) {
		if(delta == 0) {
			HintThread.suppressed = true;
			return;
		}
		if(delta > 0) {
			if(this.scrollOffset <= 0) {
				HintThread.suppressed = true;
				return;
			}
			this.scrollOffset -= delta;
			if(this.scrollOffset < 0) {
				this.scrollOffset = 0;
			}
		} else {
			if(this.scrollOffset + this.viewLength >= this.contentLength) {
				HintThread.suppressed = true;
				return;
			}
			this.scrollOffset -= delta;
			if(this.scrollOffset + this.viewLength >= this.contentLength) {
				this.scrollOffset = (short) (this.contentLength - this.viewLength);
			}
		}
		// The bar mirrors the offset, and each scrollable child is then re-placed and its
		// visibility rechecked through -14.
		if(this.scrollBar != null) {
			this.scrollBar.offset = this.scrollOffset;
		}
		for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
			elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
		}
		short tempX = this.posX, tempY = this.screenY, tempW = this.width, tempH = this.height;
		this.requestRedrawAll();
	}

	/**
	 * With no host, or a host that is not yet rendered, nothing is flagged; during the first frame
	 * frameReady is set instead of needsRedraw.
	 */
	public final void requestRedraw() {
		if(this.host != null && this.host.rendered) {
			if(this.owner3.firstFrame) {
				this.owner3.frameReady = true;
			} else {
				this.owner3.needsRedraw = true;
			}
		}
	}

	public final void requestRedrawAll() {
		if(this.host != null && this.host.rendered) {
			if(this.owner3.firstFrame) {
				this.owner3.frameReady = true;
			} else {
				this.owner3.needsRedraw = true;
			}
		}
	}

	/**
	 * Searches the scrollable list, then the regular list, then the pinned list, each from its
	 * head, so the earliest-added match in the first list that has one is returned.
	 */
	public final Entity findChildById(int triggerId) {
		Entity elementcode;
		for(elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
			if(elementcode.triggerId == triggerId) {
				return elementcode;
			}
		}
		for(elementcode = this.firstChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
			if(elementcode.triggerId == triggerId) {
				return elementcode;
			}
		}
		for(elementcode = this.firstPinnedChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
			if(elementcode.triggerId == triggerId) {
				return elementcode;
			}
		}
		return null;
	}

	@Override
	protected void handleMessage(int dx, int dy, int msg, int intData, Object extra) {
		switch(msg) {
			case -6: {
				// Repositions every child through -14 and refreshes its cache entry before a
				// single redraw request.
				for(Entity elementcode = this.firstChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
					((Entity) elementcode).updateCache(true);
				}
				for(Entity elementcode = this.firstPinnedChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
					((Entity) elementcode).updateCache(true);
				}
				for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
					((Entity) elementcode).updateCache(true);
				}
				if(this.widget == null) {
					this.requestRedraw();
				} else {
					short tempX = this.posX, tempY = this.screenY, tempW = this.width, tempH = this.height;
					this.requestRedrawAll();
				}
			}
				break;
			case -7:
				if(this.visible) {
					// Once a positive loopLimit is reached, every later visible tick runs the
					// dataTen script and drops the cache task instead of advancing.
					if(this.loopLimit > 0 && this.loopCount >= this.loopLimit) {
						if(this.dataTen != null) {
							GameScene2.sceneBuilder.runScript(this, this.dataTen, 0, this.triggerId);
						}
						if(this.cacheRef != null) {
							GameScene2.imageCacheA.cancelTask(this.cacheRef);
						}
						this.cacheRef = null;
					} else {
						switch(this.kind4) {
							case 1:
								// auto-scroll by one line, wrapping around at the end
								this.scrollOffset += GameView.fontLineHeight;
								// Wraps only after the offset passes the end by one line. With
								// contentLength 100, viewLength 60 and a line height of 20, the
								// offsets go 20, 40, 60; 60 + 60 reaches 120, which counts a loop
								// and resets to 0. On the last allowed loop the offset is left
								// past the end.
								if(this.scrollOffset + this.viewLength >= this.contentLength + GameView.fontLineHeight) {
									++this.loopCount;
									if(this.loopLimit == 0 || this.loopCount < this.loopLimit) {
										this.scrollOffset = 0;
									}
								}
								for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
									elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
								}
								if(this.scrollBar != null) {
									this.scrollBar.offset = this.scrollOffset;
								}
								if(this.widget == null) {
									this.requestRedraw();
								} else {
									short tempX = this.posX, tempY = this.screenY, tempW = this.width, tempH = this.height;
									this.requestRedrawAll();
								}
								break;
							case 126:
								if(this.dataTen != null) {
									GameScene2.sceneBuilder.runScript(this, this.dataTen, 0, this.triggerId);
								}
								this.loopCount += 1;
								break;
						}
					}
				}
				break;
			case -5: {
				// bounds layout: 0/1 base x/y for align 1-3, 2/3 extents added by align 2-3, 4/5
				// origin for align 0/4/5, 6/7 available width/height, 8/9 scroll offset and layout
				// height, 10/11 origin offsets. Index 12 starts at the top y and is read back
				// afterward as the content's end.
				short[] bounds = new short[] { this.originX3, this.originY3, 0, 0, this.originX3, this.originY3, this.scrollInset, this.viewLength, this.scrollOffset, this.layoutHeight, this.originOffsetX, this.originOffsetY,
						this.originY3 };
				// Only the scrollable list is laid out against the scroll area, with the current
				// scrollOffset and the origin offsets in the shared array.
				if(this.firstTopChild != null) {
					WidgetGroup.layoutChildren(bounds, this.firstTopChild);
				}
				this.contentLength = bounds[12];
				// The extent is measured from the scroll area's top, so a final bounds[12] of 340
				// with originY3 100 gives contentLength 240.
				this.contentLength -= this.originY3;
				if(this.scrollable) {
					if(this.contentLength > this.viewLength) {
						if(this.scrollBar == null) {
							this.scrollBar = new ScrollBar(this.originX3 + this.scrollInset, this.originY3, this.viewLength);
						}
						// The offset is pulled back when content shrinks, so the view never
						// extends past the end. Children are re-placed only when a non-zero offset
						// remains.
						if(this.scrollOffset + this.viewLength > this.contentLength) {
							this.scrollOffset = (short) (this.contentLength - this.viewLength);
						}
						this.scrollBar.setRange(this.contentLength, this.viewLength, this.scrollOffset, false);
						if(this.scrollOffset > 0) {
							for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
								elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
							}
						}
					} else if(this.scrollBar != null) {
						// When content fits again, the bar is reset, marked with stage 1 and
						// released, and the children are re-placed at offset 0.
						this.scrollOffset = 0;
						this.scrollBar.offset = 0;
						for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
							elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
						}
						this.scrollBar.stage = 1;
						this.scrollBar = null;
					}
				}
				// Regular and pinned children are laid out against the whole group rectangle with
				// no scroll offset. Indices 10 and 11 keep the origin offsets left from the first
				// pass.
				if(this.firstChild != null) {
					bounds[0] = this.posX;
					bounds[1] = this.posY;
					bounds[2] = 0;
					bounds[3] = 0;
					bounds[4] = this.posX;
					bounds[5] = this.posY;
					bounds[6] = this.width;
					bounds[7] = this.height;
					bounds[8] = 0;
					bounds[9] = this.layoutHeight;
					bounds[12] = this.posY;
					WidgetGroup.layoutChildren(bounds, this.firstChild);
				}
				if(this.firstPinnedChild != null) {
					bounds[0] = this.posX;
					bounds[1] = this.posY;
					bounds[2] = 0;
					bounds[3] = 0;
					bounds[4] = this.posX;
					bounds[5] = this.posY;
					bounds[6] = this.width;
					bounds[7] = this.height;
					bounds[8] = 0;
					bounds[9] = this.layoutHeight;
					bounds[12] = this.posY;
					WidgetGroup.layoutChildren(bounds, this.firstPinnedChild);
				}
				break;
			}
			case -13:
				// Moves the group by (dx, dy): shifts every origin and position field, then
				// rebuilds the clip rectangle and the touch offsets from the new values.
				this.originX += dx;
				this.originY += dy;
				this.posX += dx;
				this.posY += dy;
				this.originX3 += dx;
				this.originY3 += dy;
				this.bottomY += dy;
				this.screenY += dy;
				this.clipLeft = this.posX;
				this.clipTop = this.posY;
				this.clipRight = this.posX + this.width;
				this.bottomEdge = this.posY + this.height;
				this.offsetX = (short) (this.originX - this.anchorX);
				this.offsetY = (short) (this.originY - this.anchorY);
				// A non-null extra takes the origin offsets from the container.
				if(extra != null) {
					this.originOffsetY = this.widget.originOffsetY;
					this.originOffsetX = this.widget.originOffsetX;
				}
				// Children receive this group as extra, so child groups copy the origin offsets
				// set just above.
				for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -13, intData, this);
				}
				for(Entity elementcode = this.firstChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -13, intData, this);
				}
				for(Entity elementcode = this.firstPinnedChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -13, intData, this);
				}
				break;
			case -14: {
				// A child with flags 1 adds its container's scrollOffset to the inherited
				// layoutHeight; with flags 0 only the container's own layoutHeight applies. Here
				// dx and dy carry the container's origin offsets, not a movement.
				this.layoutHeight = (short) (this.widget.layoutHeight + this.widget.scrollOffset * this.flags);
				this.screenY = (short) (this.posY - this.layoutHeight);
				this.bottomY = (short) (this.screenY + this.frameLeft);
				this.bottomEdge = this.clipTop = this.screenY;
				this.bottomEdge += this.height;
				this.originY = (short) (this.screenY + dy);
				this.originX = (short) (this.posX + dx);
				this.offsetX = (short) (this.originX - this.anchorX);
				this.offsetY = (short) (this.originY - this.anchorY);
				// visible only while overlapping the container's viewport
				if(this.widget.visible) {
					// Visible means the vertical centres lie closer than half the summed heights.
					// With a container at screenY 0 and height 100 (centre 50), a 40-high child at
					// screenY 120 (centre 140) gives 90 against 70 and is hidden. At screenY 70
					// (centre 90) it gives 40 and is shown. A scrollable child is tested against
					// the content area, from bottomY over viewLength, instead.
					int h = this.height / 2;
					if(this.flags == 1) {
						this.visible = Math.abs(h + this.screenY - (this.widget.viewLength / 2 + this.widget.bottomY)) < (this.widget.viewLength + this.height) / 2;
					} else {
						this.visible = Math.abs(h + this.screenY - (this.widget.height / 2 + this.widget.screenY)) < (this.widget.height + this.height) / 2;
					}
				} else {
					this.visible = false;
				}
				for(Entity elementcode = this.firstChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -14, 0, this);
				}
				for(Entity elementcode = this.firstPinnedChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -14, 0, this);
				}
				for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
					elementcode.handleMessage(dx, dy, -14, 0, this);
				}
				if(this.scrollBar != null) {
					// The bar keeps its layout position, and only its screen y follows the
					// inherited scroll.
					this.scrollBar.screenY = (short) (this.scrollBar.posY - this.layoutHeight);
				}
				break;
			}
			case -100:
				// ignored
				break;
			case -12:
				// Focused children of the listed kinds take the message and return, which skips
				// the owner callback and the press reset; -10 and -11 use the same kind list.
				GameView.touchController.setBaseTile((byte) 0);
				if(this.focusedChild != null) {
					switch(this.focusedChild.kind) {
						case -59:
						case -58:
						case -63:
						case -102:
						case -101:
						case -100:
							this.focusedChild.handleMessage(dx, dy, msg, intData, extra);
							return;
					}
				}
				if(this.triggerId != 0 && this.owner != null) {
					this.owner.getSpeed(this, this.triggerId);
				}
				this.resetPress();
				break;
			case -11: {
				boolean handled = false;
				// An owner whose getHitDamage returns 1 consumes the drag; otherwise it goes to a
				// focused child of the listed kinds, or scrolls this group by dy.
				if(this.triggerId != 0 && this.owner != null) {
					if(this.owner.getHitDamage(this, this.triggerId, dx, dy) == 1) {
						handled = true;
					}
				}
				if(!handled) {
					if(this.focusedChild != null) {
						switch(this.focusedChild.kind) {
							case -59:
							case -58:
							case -63:
							case -102:
							case -101:
							case -100:
								this.focusedChild.handleMessage(dx, dy, msg, intData, extra);
								return;
						}
					}
					this.applyScrollDelta(dy);
				}
			}
				break;
			case -10:
				GameView.touchController.setBaseTile((byte) 2);
				if(this.focusedChild != null) {
					switch(this.focusedChild.kind) {
						case -59:
						case -58:
						case -63:
						case -102:
						case -101:
						case -100:
							this.focusedChild.handleMessage(dx, dy, msg, intData, extra);
							return;
					}
				}
				if(this.triggerId != 0 && this.owner != null) {
					this.owner.getDefense(this, this.triggerId);
				}
				// The pressed flag set here is cleared by resetPress on -12.
				this.pressed = true;
				break;
			default:
				// Unhandled messages go up to the container in widget.
				this.widget.handleMessage(dx, dy, msg, intData, extra);
				break;
		}
	}

	/**
	 * Walks a list from the given head, sizing and then placing each entity from the shared bounds
	 * array. With bounds[6] = 200, bounds[4] = 10, width 50 and initX 0, alignX 4 centres the
	 * child at x 85 and alignX 5 right-aligns it at x 160. The same array is passed to each child
	 * with -4, so any value a child writes there is seen by the siblings after it.
	 */
	protected static void layoutChildren(short bounds[], Entity elementcode) {
		for(Entity elementcode2 = elementcode; elementcode2 != null; elementcode2 = (Entity) elementcode2.parent) {
			switch(elementcode2.scaleX) {
				case 1:
					// Scale 1 counts in character widths, 2 fills the available width, 3 fills it
					// minus initWidth, and other values keep initWidth as pixels.
					elementcode2.width = (short) (elementcode2.initWidth * GameView.chineseCharWidth);
					break;
				case 2:
					elementcode2.width = bounds[6];
					break;
				case 3:
					elementcode2.width = (short) (bounds[6] - elementcode2.initWidth);
					break;
				default:
					elementcode2.width = elementcode2.initWidth;
					break;
			}
			switch(elementcode2.scaleY) {
				case 1:
					elementcode2.height = (short) (elementcode2.initHeight * GameView.fontLineHeightRaw);
					break;
				case 2:
					elementcode2.height = bounds[7];
					break;
				case 3:
					elementcode2.height = (short) (bounds[7] - elementcode2.initHeight);
					break;
				default:
					elementcode2.height = elementcode2.initHeight;
					break;
			}
			switch(elementcode2.alignX) {
				case 1:
					elementcode2.posX = (short) (bounds[0] + elementcode2.initX);
					break;
				case 2:
					elementcode2.posX = (short) (bounds[0] + bounds[2] + elementcode2.initX);
					break;
				case 3:
					elementcode2.posX = (short) (bounds[0] + elementcode2.initX + bounds[2] / 2);
					break;
				case 4:
					elementcode2.posX = (short) ((bounds[6] - elementcode2.width) / 2 + bounds[4] + elementcode2.initX);
					break;
				case 5:
					elementcode2.posX = (short) (bounds[6] - elementcode2.width + bounds[4] + elementcode2.initX);
					break;
				default:
					elementcode2.posX = (short) (elementcode2.initX + bounds[4]);
					break;
			}
			switch(elementcode2.alignY) {
				case 1:
					elementcode2.posY = (short) (bounds[1] + elementcode2.initY);
					break;
				case 2:
					elementcode2.posY = (short) (bounds[1] + bounds[3] + elementcode2.initY);
					break;
				case 3:
					elementcode2.posY = (short) (bounds[1] + elementcode2.initY + bounds[3] / 2);
					break;
				case 4:
					elementcode2.posY = (short) ((bounds[7] - elementcode2.height) / 2 + bounds[5] + elementcode2.initY);
					break;
				case 5:
					elementcode2.posY = (short) (bounds[7] - elementcode2.height + bounds[5] + elementcode2.initY);
					break;
				default:
					elementcode2.posY = (short) (elementcode2.initY + bounds[5]);
					break;
			}
			elementcode2.handleMessage(0, 0, -4, 0, bounds);
		}
	}

	/**
	 * Heads and tails of the three child lists; forward traversal follows parent and backward
	 * traversal follows child.
	 */
	Entity firstTopChild;

	Entity firstChild;

	Entity firstPinnedChild;

	Entity lastTopChild;

	Entity lastChild;

	Entity lastPinnedChild;

	/**
	 * The child that receives delegated touches and resolve calls while it is locked; it is
	 * cleared when it reports -1.
	 */
	Entity focusedChild;

	/**
	 * Same scroll bar rules as the -5 layout, but the scrollable children are always re-placed
	 * while a bar is shown, not just when the offset is non-zero.
	 */
	protected final void updateScrollBar() {
		if(!this.scrollable) {
			return;
		}
		if(this.contentLength > this.viewLength) {
			if(this.scrollBar == null) {
				this.scrollBar = new ScrollBar(this.originX3 + this.scrollInset, this.originY3, this.viewLength);
			}
			if(this.scrollOffset + this.viewLength > this.contentLength) {
				this.scrollOffset = (short) (this.contentLength - this.viewLength);
			}
			this.scrollBar.setRange(this.contentLength, this.viewLength, this.scrollOffset, false);
			for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
				elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
			}
		} else if(this.scrollBar != null) {
			this.scrollOffset = 0;
			this.scrollBar.offset = 0;
			for(Entity elementcode = this.firstTopChild; elementcode != null; elementcode = (Entity) elementcode.parent) {
				elementcode.handleMessage(this.originOffsetX, this.originOffsetY, -14, 0, this);
			}
			this.scrollBar.stage = 1;
			this.scrollBar = null;
		}
	}

	/**
	 * Clears the press and requests a redraw only when a scroll bar is present.
	 */
	protected final void resetPress() {
		this.pressed = false;
		if(this.scrollBar != null) {
			this.requestRedraw();
		}
	}

	ScrollBar scrollBar;
	/**
	 * Distance scrolled into the scrollable list, kept within 0 to contentLength minus viewLength
	 * by the clamps in this class.
	 */
	short scrollOffset;
	short originY3;
	int clipLeft;
	int clipTop;
	short bottomY;
	/**
	 * Height of the scrollable list's content, measured from originY3 during the -5 layout.
	 */
	short contentLength;
	short viewLength;
	short originX3;
	boolean closeRequested;
	/**
	 * Offsets inherited by children during -14 placement and copied from the container on -13.
	 */
	short originOffsetY;
	short originOffsetX;
}
