/*
 * Lays out, draws and routes input for a window or a box nested in another. A panel without a
 * parent sizes and places itself from screen metrics; a nested one takes its parent's canvas,
 * paint and host and gets its position later through message -4. Both work out a content area that
 * sits below an optional title bar and above an optional footer. Touches and keys arrive through
 * evaluate and count and go to the focused child, to a child under the touch, or to a registered
 * attachment. dispose hides the panel, runs its close script, disposes every child list and
 * releases cache pages and scheduled tasks.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;

public class Panel extends WidgetGroup {
	boolean selectedFlag;
	/**
	 * Bottom of the scrolling content area (bottomY + viewLength); the footer strip is drawn from
	 * here down.
	 */
	short contentBottom;
	/**
	 * Child that had focus when the panel was paused; it receives pause too.
	 */
	Entity pendingChild;
	/**
	 * Script run on message -8; when null, that message cancels effectNode instead.
	 */
	byte[] pendingData;
	/**
	 * Colours of the two frame outlines drawn when hasFrame is set.
	 */
	int innerBorderColor, outerBorderColor;
	boolean hasTitleBar;
	/**
	 * Stays 0 unless title flag 2 is set, so the content then starts directly below the frame.
	 */
	short headerHeight;
	boolean hasDivider;
	/**
	 * Footer strip height, set only when flag 256 is present.
	 */
	byte footerHeight;
	byte defaultHeight;
	byte cornerRadius;
	ElementNode node;
	/**
	 * Bitmap delivered by message -20 and drawn at the panel's top-left corner.
	 */
	Bitmap background;
	/**
	 * Cache page that owns background; it is released in dispose.
	 */
	CacheEntry messageData;
	/**
	 * Task on imageCacheB, cancelled in dispose or by message -8.
	 */
	ScheduledTask effectNode;
	/**
	 * Effect to spawn on the next -5 layout pass; it is zeroed after spawning so it runs once.
	 */
	short effectId;
	/**
	 * Key bindings searched in insertion order by resolveSize.
	 */
	Attachment[] attachments;
	Action action;
	/**
	 * False while a -5 layout pass runs and true after it; draw paints only when the host's flag
	 * is true.
	 */
	boolean rendered;
	/**
	 * Top-level only (flag 8): a draw call with state 1 disposes the panel instead of painting.
	 */
	boolean closeOnBack;
	/** Script that GameScene2.addToLayer runs once, the next time the panel is added to a layer. */
	byte[] pendingScript;
	/** Horizontal extent SkillWheelScene clamps to the ring panel's height after layout. */
	short targetX;

	public Panel(MetricsSource bl, GameView gv2, byte[] buf, short id, byte type, byte index,
			byte state, int sel1, short pricev, int l, int t, int w, int h, short hh, int f,
			short triggerId, int defW, String name, WidgetGroup parent, byte ax, byte ay, byte tStyle,
			Object tag) {
		super(bl, buf, id, type, index, state, l, t, w, h, triggerId, defW, name, parent, ax, ay, tStyle,
				tag);
		this.innerBorderColor = -3090540;
		this.outerBorderColor = -10856398;
		this.cornerRadius = 10;
		this.owner3 = gv2;
		this.attachments = null;
		this.effectNode = null;
		this.rendered = false;
		this.effectId = pricev;

		// Top-level panels size themselves from the screen: scale 1 multiplies the given size by
		// character width or line height, 2 takes the full screen dimension, 3 takes the screen
		// width minus the given width, or the screen height minus one line. For example, scaleX 3
		// with a 480 screen and width 40 gives 440.
		if (parent == null) {
			switch (this.scaleX) {
			case 1:
				this.initWidth = this.width = (short) (GameView.chineseCharWidth * this.width);
				break;
			case 2:
				this.initWidth = this.width = (short) GameView.screenWidth;
				break;
			case 3:
				this.initWidth = this.width = (short) (GameView.screenWidth - this.width);
				break;
			}
			switch (this.scaleY) {
			case 1:
				this.initHeight = this.height = (short) (GameView.fontLineHeightRaw * this.height);
				break;
			case 2:
				this.initHeight = this.height = (short) GameView.screenHeight;
				break;
			case 3:
				this.initHeight = this.height = (short) (GameView.screenHeight - GameView.fontLineHeightRaw);
				break;
			}
			// Align 4 centres and 5 right- or bottom-aligns, shifted by initX/initY; with screen
			// 480, width 200 and initX 10, alignX 4 gives posX 10 + 140 = 150.
			switch (this.alignX) {
			case 4:
				this.posX = (short) (this.initX + (GameView.screenWidth - this.width) / 2);
				break;
			case 5:
				this.posX = (short) (this.initX + GameView.screenWidth - this.width);
				break;
			default:
				this.posX = this.initX;
				break;
			}
			switch (this.alignY) {
			case 4:
				this.posY = (short) (this.initY + (GameView.screenHeight - this.height) / 2);
				break;
			case 5:
				this.posY = (short) (this.initY + GameView.screenHeight - this.height);
				break;
			default:
				this.posY = this.initY;
				break;
			}
			this.closeOnBack = GameConnection.hasFlag(this.flags4, 8);
			this.originX = this.posX;
			this.originY = this.posY;
			// Children reuse this canvas and paint, so all nested drawing goes to the back canvas.
			this.canvas = GameView.backCanvas;
			this.paint = new Paint();
			this.paint.setTypeface(Typeface.DEFAULT);
			this.paint.setTextSize(GameView.fontSize);
			this.paint.setStyle(Style.STROKE);
			this.paint.setAntiAlias(true);
			this.originOffsetX = 0;
			this.originOffsetY = 0;
			// Clip rectangle starts equal to the panel bounds.
			this.clipLeft = this.posX;
			this.clipTop = this.posY;
			this.clipRight = this.posX + this.width;
			this.bottomEdge = this.posY + this.height;
			this.screenY = this.posY;
			// A top-level panel is its own host; nested panels copy the parent's host, so draw
			// tests the top-level rendered flag.
			this.host = this;
			this.layer = sel1;
			// Flag 1024 is checked before 16384, so it wins when both are set; nested panels get 0
			// and skip the content-origin setup below.
			if (GameConnection.hasFlag(this.flags4, 1024)) {
				this.pressState = 2;
			} else if (GameConnection.hasFlag(this.flags4, 16384)) {
				this.pressState = 3;
			} else {
				this.pressState = 1;
			}
			// Flag 1 sets layer to -1, which makes drawPanel skip the background fill; otherwise
			// layer holds the fill colour sel1.
			if (GameConnection.hasFlag(this.flags4, 1))
				this.layer = -1;
			else
				this.layer = sel1;
		} else {
			this.canvas = parent.canvas;
			this.paint = parent.paint;
			this.pressState = 0;
			this.host = parent.host;
			this.originOffsetX = parent.originOffsetX;
			this.originOffsetY = parent.originOffsetY;
			this.layer = sel1;
			if (GameConnection.hasFlag(this.flags4, 1))
				this.layer = -1;
		}

		if (GameConnection.hasFlag(this.flags4, 16))
			this.stateCode = 0;
		this.kind = -100;
		this.hasTitleBar = GameConnection.hasFlag(this.flags4, 2);
		this.background = null;
		this.footerHeight = 0;
		if (this.hasTitleBar) {
			// A header of -1 means 1.25 lines: line height 20 gives 20 + 5 = 25, narrowed to a
			// byte.
			this.headerHeight = hh;
			if (this.headerHeight == -1)
				this.headerHeight = (byte) (GameView.fontLineHeightRaw + GameView.fontLineHeightRaw
						/ 4);
		}

		this.defaultHeight = GameView.fontLineHeightRaw;
		this.selectedFlag = false;
		if (GameConnection.hasFlag(this.flags4, 256)) {
			this.footerHeight = (byte) f;
			// A footer of -1 means one line plus 2 pixels.
			if (f == -1)
				this.footerHeight = (byte) (GameView.fontLineHeightRaw + 2);
			this.hasDivider = true;
		}

		// Content height excludes header, footer and frameLeft at both edges; height 300, header
		// 25, footer 22 and frameLeft 4 give 245.
		this.viewLength = (short) (this.height - this.headerHeight - this.footerHeight
				- this.frameLeft - this.frameLeft);
		this.scrollInset = (short) (this.width - this.frameLeft - this.frameLeft);
		this.scrollOffset = 0;
		// Only top-level panels fix their content origin here; nested ones compute it in message
		// -4.
		if (this.pressState != 0) {
			this.originX3 = (short) (this.posX + this.frameLeft);
			this.originY3 = (short) (this.posY + this.headerHeight + this.frameLeft);
			this.bottomY = this.originY3;
			this.contentBottom = (short) (this.bottomY + this.viewLength);
			this.visible = this.clipping;
			// Flag 32 marks the panel to close on outside touches; evaluate then skips the
			// other-dialog check and count consumes touches outside it.
			this.closeRequested = GameConnection.hasFlag(this.flags4, 32);
			if (this.closeRequested)
				this.pressState = 4;
		}
	}

	/**
	 * Offers the touch first to the focused child through measureFrame. If that returns -1, the
	 * method searches firstChild and then firstTopChild for the first visible, locked child whose
	 * bounds hold the touch, and it focuses and updates that child. It then redraws and runs the
	 * open script dataFour, or calls owner.getCritical when triggerId is nonzero. The result is
	 * always 1.
	 */
	@Override
	protected byte update() {
		this.selectedFlag = true;
		byte locked = -1;
		if (this.focusedChild != null) {
			locked = this.focusedChild.measureFrame(0, 0, GameView.touchController.touchX,
					GameView.touchController.touchY);
		}
		if (locked == -1) {
			this.focusedChild = null;
			{
				Entity child = this.firstChild;
				while (child != null) {
					if (child.visible && child.locked
							&& child.offsetX <= GameView.touchController.touchX
							&& child.offsetX + child.boundWidth >= GameView.touchController.touchX
							&& child.offsetY <= GameView.touchController.touchY
							&& child.offsetY + child.boundHeight >= GameView.touchController.touchY) {
						this.focusedChild = child;
						child.update();
						break;
					}
					// Sibling lists are linked through each entity's parent field.
					child = (Entity) child.parent;
				}
			}
			if (this.focusedChild == null) {
				Entity child = this.firstTopChild;
				while (child != null) {
					if (child.visible && child.locked
							&& child.offsetX <= GameView.touchController.touchX
							&& child.offsetX + child.boundWidth >= GameView.touchController.touchX
							&& child.offsetY <= GameView.touchController.touchY
							&& child.offsetY + child.boundHeight >= GameView.touchController.touchY) {
						this.focusedChild = child;
						child.update();
						break;
					}
					child = (Entity) child.parent;
				}
			}
		}
		if (this.widget == null)
			this.requestRedraw();
		else {
			this.requestRedrawAll();
		}
		if (this.dataFour != null) {
			GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
		} else if (this.triggerId != 0 && this.owner != null) {
			this.owner.getCritical(this, this.triggerId);
		}
		return 1;
	}

	@Override
	protected void pause() {
		GameView.touchController.setMessage((String) null);
		// Flag 128 panels are disposed on pause instead of only losing focus.
		if (GameConnection.hasFlag(this.flags4, 128)) {
			this.dispose();
		} else {
			Entity child = this.focusedChild;
			if (child != null) {
				// Focus moves into pendingChild before that child is paused.
				this.pendingChild = this.focusedChild;
				this.focusedChild = null;
				this.pendingChild.pause();
			}
			this.selectedFlag = false;
			// Message -1 repaints the title bar when there is one.
			this.handleMessage(0, 0, -1, 0, null);
			if (this.dataFive != null) {
				GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
			}
		}
	}

	@Override
	public final byte evaluate(int keyCode, int modifiers, byte actionType) {
		byte locked;
		if (this.visible && this.locked) {
			locked = 0;
			switch (actionType) {
			case 1:
				modifiers = keyCode = 0;
				break;
			case 2:
				break;
			case 3:
				locked = -1;
				if (this.offsetX <= keyCode && this.offsetX + this.boundWidth >= keyCode
						&& this.offsetY <= modifiers && this.offsetY + this.boundHeight >= modifiers) {
					locked = this.update();
				}
				return locked;
			default:
				return locked;
			}
			// Walks back through dialogLayer's prev links until a node has no widget; if the touch
			// lands on any of those windows, this panel pauses and returns -1.
			if (this.pressState != 1 && !this.closeRequested) {
				// a touch landing on another open dialog releases this panel
				GameScene2 ge = GameView.engine;
				ElementNode e = ge.dialogLayer.prev;
				short x, y;
				x = GameView.touchController.touchX;
				y = GameView.touchController.touchY;
				byte okToClick = -1;
				while (e.widget != null) {
					if (ge.tryClickWindow((Panel) e.widget, x, y)) {
						okToClick = 1;
						break;
					}
					e = e.prev;
				}
				if (okToClick == 1) {
					this.pause();
					return -1;
				}
			}
			// Close-on-touch panels still pass input to measureFrame but return 0 whatever it
			// yields.
			if (this.closeRequested) {
				this.measureFrame(keyCode, modifiers, GameView.touchController.touchX,
						GameView.touchController.touchY);
			} else {
				locked = this.measureFrame(keyCode, modifiers, GameView.touchController.touchX,
						GameView.touchController.touchY);
			}
			return locked;
		}else
			return -1;
	}

	@Override
	public final int count(int keyCode) {
		short x, y;
		if (this.visible && this.locked) {
			if (this.closeRequested) {
				x = GameView.touchController.touchX;
				y = GameView.touchController.touchY;
				if (this.offsetX <= x && this.offsetX + this.boundWidth >= x && this.offsetY <= y
						&& this.offsetY + this.boundHeight >= y) {
				} else {
					return 1;
				}
			}
			// Checks run in this order, so a key equal to both colorBottom and 126 goes to
			// resolveOffset.
			if (keyCode == Integer.MAX_VALUE)
				keyCode = this.resolveFlags(keyCode, (short) 0);
			else if (keyCode == GameView.colorBottom)
				keyCode = this.resolveOffset(keyCode, (short) 0);
			else if (keyCode == 126 || keyCode == GameView.colorTop)
				keyCode = this.resolveIndex(keyCode, (short) 0);
			else
				keyCode = this.resolveSize(keyCode, (short) 0);
			return keyCode;
		} else{
			return 0;
		}
	}

	@Override
	public void dispose() {
		// Hides the panel first so draw and the hit tests ignore it during teardown.
		this.visible = false;
		if (this.dataSeven != null) {
			GameScene2.sceneBuilder.runScript(this, this.dataSeven, 0, this.triggerId);
			// Cleared so that a second dispose does not run the close script again.
			this.dataSeven = null;
		} else if (this.widget == null && this.owner != null) {
			this.owner.getRange(this, this.triggerId);
		}
		// Gives touch input back to the engine if this panel held it.
		if (GameView.touchController.target == this)
			GameView.touchController.target = GameView.engine;
		// Stage 1 marks the panel as disposed; resolveSize drops attachments in this stage, and
		// message -20 releases late pages.
		this.stage = 1;
		Entity child = this.firstTopChild;
		while (child != null) {
			child.dispose();
			child = (Entity) child.parent;
		}
		child = this.firstChild;
		while (child != null) {
			child.dispose();
			child = (Entity) child.parent;
		}
		child = this.firstPinnedChild;
		while (child != null) {
			child.dispose();
			child = (Entity) child.parent;
		}
		if (this.scrollBar != null)
			this.scrollBar.stage = 1;
		if (this.messageData != null) {
			SpriteLoader.cache.releasePage(this.messageData);
			this.messageData = null;
		}
		if (this.cacheRef != null) {
			GameScene2.imageCacheA.cancelTask(this.cacheRef);
			this.cacheRef = null;
		}
		if (this.effectNode != null) {
			GameScene2.imageCacheB.cancelTask(this.effectNode);
			this.effectNode = null;
		}
		// Asks the owning view for a redraw; during the first frame it sets frameReady instead.
		if (this.owner3.firstFrame)
			this.owner3.frameReady = true;
		else
			this.owner3.needsRedraw = true;
	}

	@Override
	protected void handleMessage(int objectId, int eventType, int messageType, int dataSize,
			Object data) {
		switch (messageType) {
		case -100:
			break;
		case -31:
			// The cache entry's value holds the dialog bytes; eventType is passed through to
			// openDialog.
			data = ((CacheEntry) data).value;
			GameView.engine.openDialog((byte[]) data, eventType, this);
			break;
		case -8:
			if (this.pendingData != null)
				GameScene2.sceneBuilder.runScript(this, this.pendingData, 0,
						this.triggerId);
			else {
				GameScene2.imageCacheB
						.cancelTask(this.effectNode);
			}
			break;
		case -20:
			// A page that arrives after dispose is released at once so it is not held.
			if (this.stage == 1) {
				SpriteLoader.cache.releasePage((CacheEntry) data);
				return;
			}
			this.messageData = (CacheEntry) data;
			this.background = (Bitmap) this.messageData.value;
			if (this.widget == null) 
				this.requestRedraw();
			else {
				short left = this.posX;
				short top = this.posY;
				short w = this.width;
				short h = this.height;
				this.requestRedrawAll();
				
			}
			break;
		case -4:
			// lay out inside the parent's flow; params carries the parent's layout state
			short[] params = (short[]) data;
			// params[12] tracks the lowest bottom edge in the current row, and params[4] +
			// params[6] is the row's right limit.
			if (this.posY > params[12])
				params[12] = this.posY;
			int offset = params[6] + params[4] - this.posX;
			// Wraps to the next row when the panel is wider than the space left: params[4] 10,
			// params[6] 200 and posX 150 give offset 60, so width 80 moves it to x 10 and y
			// params[12].
			if (this.width > offset && this.flags == 1 && params[6] > offset) {
				this.posX = params[4];
				this.posY = params[12];
			}
			this.originX3 = (short) (this.posX + this.frameLeft);
			this.originY3 = (short) (this.posY + this.headerHeight + this.frameLeft);
			this.bottomY = this.originY3;
			this.scrollInset = (short) (this.width - this.frameLeft - this.frameLeft - this.frameTop);
			this.viewLength = (short) (this.height - this.headerHeight - this.footerHeight
					- this.frameLeft - this.frameLeft);
			// The parent's scroll values params[8] + params[9] shift everything up on screen.
			this.layoutHeight = (short) (params[9] + params[8]);
			this.screenY = (short) (this.posY - this.layoutHeight);
			this.bottomY -= this.layoutHeight;
			this.contentBottom = (short) (this.bottomY + this.viewLength);
			this.originY = (short) (this.screenY + this.originOffsetY);
			this.originX = (short) (this.posX + this.originOffsetX);
			// Visible when the vertical centres are closer than half the summed heights. For a
			// viewport with top 0 and height 400 (centre 200), a panel at 380 with height 40
			// (centre 400) gives 200 < 220, so it is visible. This test reads widget.
			if (this.clipping && this.widget.visible) { 
				this.visible = (Math.abs(this.height / 2 + this.screenY - (params[7] / 2 + params[5]
						- params[9] - params[8])) < (params[7] + this.height) / 2);
			} else
				this.visible = false;
			this.offsetX = (short) (this.originX - this.anchorX);
			this.offsetY = (short) (this.originY - this.anchorY);
			this.boundWidth = (short) (this.width + this.anchorX + this.anchorX);
			this.boundHeight = (short) (this.height + this.anchorY + this.anchorY);
			// Finishes layout through the -5 pass, which also spawns effects and schedules images.
			this.handleMessage(0, 0, -5, 0, null);
			if (params[12] < this.posY + this.height)
				params[12] = (short) (this.posY + this.height);
			// Reports this panel's rectangle back to the parent's layout state.
			params[0] = this.posX;
			params[1] = this.posY;
			params[2] = this.width;
			params[3] = this.height;
			this.clipLeft = this.posX;
			this.clipTop = this.posY;
			this.clipRight = this.posX + this.width;
			this.bottomEdge = this.posY + this.height;
			break;
		case -5:
			this.rendered = false;
			if (this.effectId > 0) {
				GameView.spawnEffect(this.effectId, (byte) 0, (byte) -20, this, (short) 0);
				this.effectId = 0;
			}
			if (this.dataSix != null) {
				GameScene2.sceneBuilder.runScript(this, this.dataSix,
						0, this.triggerId);
				this.dataSix = null;
			}
			// The hit box grows by the anchor on each side: width 100 with anchorX 5 gives
			// boundWidth 110, starting 5 left of originX.
			this.offsetX = (short) (this.originX - this.anchorX);
			this.offsetY = (short) (this.originY - this.anchorY);
			this.boundWidth = (short) (this.width + this.anchorX + this.anchorX);
			this.boundHeight = (short) (this.height + this.anchorY + this.anchorY);
			super.handleMessage(objectId, eventType, messageType, dataSize, data);

			// Schedules the image load only once, while cacheRef is still null.
			if (this.kind4 > 0 && this.cacheRef == null) {
				this.cacheRef = GameScene2.imageCacheA
						.schedule(this, this.cacheId);
			}
			this.rendered = true;
			break;
		case -1:
			if (this.headerHeight > 0) {
				short left = this.posX;
				short top = this.screenY;
				short w = (short) this.width;
				short h = this.headerHeight;
				this.requestRedrawAll();
			}
			break;
		default:
			super.handleMessage(objectId, eventType, messageType, dataSize, data);
		}
	}
	/**
	 * Paints in this order: fill, background, pinned and top children clipped to the content area,
	 * then divider, title bar, scrollbar, the firstChild list and the frame, clipped to the panel.
	 * The whole call is skipped when the clip is empty.
	 */
	protected void drawPanel(Canvas canvas, Paint paint) {
		if (!this.visible)
			return;
		canvas.save();
		if (!canvas.clipRect(this.clipLeft, this.clipTop, this.clipRight, this.bottomEdge)) {
			canvas.restore();
			return;
		}
		int i;
		if (this.layer != -1) {
			paint.setColor(this.layer);
			paint.setStyle(Style.FILL);
			canvas.drawRoundRect(
					new RectF(this.posX, this.screenY, this.posX + this.width, this.screenY
							+ this.height), (float) this.cornerRadius, (float) this.cornerRadius,
					paint);
			paint.setStyle(Style.STROKE);
			// The mask keeps only the alpha byte; a fill that is not fully opaque leaves the
			// paint's alpha reset to 255 for later drawing.
			if ((this.layer & ~0xffffff) != -16777216)
				paint.setAlpha(255);
		}
		if (this.background != null)
			canvas.drawBitmap(this.background, this.posX, this.screenY, null);
		canvas.clipRect(this.originX3, this.bottomY, this.originX3 + this.scrollInset, this.bottomY
				+ this.viewLength);
		Entity child = this.firstPinnedChild;
		while (child != null) {
			if (child.visible)
				child.draw(canvas, paint, 0);
			child = (Entity) child.parent;
		}
		child = this.firstTopChild;
		while (child != null) {
			if (child.visible)
				child.draw(canvas, paint, 0);
			child = (Entity) child.parent;
		}
		canvas.restore();
		canvas.save();
		canvas.clipRect(this.clipLeft, this.clipTop, this.clipRight, this.bottomEdge);
		if (this.hasDivider) {
			// The divider spans the content width plus frameTop on both sides.
			i = this.scrollInset + (this.frameTop << 1);
			paint.setColor(-16751504);
			paint.setStyle(Style.FILL);
			canvas.drawRoundRect(
					new RectF(this.originX3 - this.frameTop, this.contentBottom + this.frameTop,
							this.originX3 - this.frameTop + i, this.contentBottom + this.frameTop
									+ this.footerHeight), 5.0f, 5.0f, paint);
			paint.setStyle(Style.STROKE);
			paint.setColor(-460047);
			canvas.drawLine(this.originX3 - this.frameTop, this.contentBottom + this.frameTop,
					this.originX3 - this.frameTop + i, this.contentBottom + this.frameTop, paint);
		}
		if (this.hasTitleBar) {
			boolean selected = this.selectedFlag;
			paint.setColor(-1442814864);
			i = this.screenY + this.frameLeft - this.frameTop;
			int w = this.scrollInset + (this.frameTop << 1);
			paint.setStyle(Style.FILL);
			canvas.drawRoundRect(new RectF(this.originX3 - this.frameTop, i, this.originX3
					- this.frameTop + w, i + this.headerHeight), 5.0f, 5.0f, paint);
			paint.setStyle(Style.STROKE);
			if (this.name != null) {
				paint.setColor(-338101);
				// Centres the text line within the header and offsets it by fontAscent to place
				// the baseline.
				int fm = (this.headerHeight - GameView.fontLineHeightRaw) / 2 - GameView.fontAscent;
				canvas.drawText(this.name, this.originX3, i + fm, paint);
				paint.setColor(-460047);
				canvas.drawLine(this.originX3 - this.frameTop, this.bottomY - this.frameTop - 1,
						this.originX3 - this.frameTop + w, this.bottomY - this.frameTop - 1, paint);
			}
		}

		// The scrollbar is drawn only while the panel is pressed.
		if (this.pressed && this.scrollBar != null)
			this.scrollBar.draw(canvas, paint, 0);
		child = this.firstChild;
		while (child != null) {
			if (child.visible)
				child.draw(canvas, paint, 0);
			child = (Entity) child.parent;
		}
		if (this.hasFrame) {
			paint.setColor(this.outerBorderColor);
			canvas.drawRoundRect(
					new RectF(this.posX, this.screenY, this.posX + this.width - 1, this.screenY
							+ this.height - 1), (float) this.cornerRadius, (float) this.cornerRadius,
					paint);
			paint.setColor(this.innerBorderColor);
			// The inner outline is inset by 2 pixels from the outer one.
			canvas.drawRoundRect(new RectF(this.posX + 2, this.screenY + 2, this.posX + 2
					+ this.width - 5, this.screenY + 2 + this.height - 5), (float) this.cornerRadius,
					(float) this.cornerRadius, paint);
		}
		canvas.restore();
	}
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int state) {
		if (state == 1 && this.closeOnBack)
			this.dispose();
		else if (this.host.rendered)
			this.drawPanel(canvas, paint);
		else
			return false;
		return true;
	}

	@Override
	protected final int resolveSize(int key, short buttonType) {
		if (this.attachments != null) {
			for (int i = 0; i < this.attachments.length; i++) {
				Attachment pair = this.attachments[i];
				// entries of disposed elements are cleared to null
				if (pair != null && pair.element.stage == 1) {
					this.attachments[i] = null;
					pair = null;
				}
				if (pair != null && pair.order == key) {
					if (!pair.element.visible)
						return 1;
					if (this.focusedChild != null) {
						this.focusedChild.pause();
					}
					this.focusedChild = pair.element;
					pair.element.update();
					pair.element.resolveIndex(key, buttonType);
					return 1;
				}
			}
		}
		if (this.focusedChild != null && this.focusedChild.locked) {
			return this.focusedChild.resolveSize(key, buttonType);
		}
		return 0;
	}

	/**
	 * Copies into an array one longer on each call; nulled slots are not reused, and duplicate
	 * orders are kept, with the earliest matching first.
	 */
	public final void addAttachment(Entity element, int order) {
		Attachment pair = new Attachment();
		Attachment[] newPairs;
		pair.element = element;
		pair.order = order;
		if (this.attachments == null) {
			this.attachments = new Attachment[1];
			this.attachments[0] = pair;
		} else {
			newPairs = new Attachment[this.attachments.length + 1];
			System.arraycopy(this.attachments, 0, newPairs, 0, this.attachments.length);
			newPairs[this.attachments.length] = pair;
			this.attachments = newPairs;
		}
	}

	/**
	 * Stores the new initial position and sends message -13 carrying the change in x as objectId
	 * and in y as eventType; initX 10 moved to 30 sends 20.
	 */
	public final void moveTo(short x, short y) {
		short dy = (short) (x - this.initX);
		short dx = (short) (y - this.initY);
		this.initX = x;
		this.initY = y;
		this.handleMessage(dy, dx, -13, 0, null);
		this.owner3.needsRedraw = true;
	}

}
