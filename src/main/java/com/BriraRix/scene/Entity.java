/*
 * Base type for laid-out UI elements. It holds position, size, alignment, visibility and ten
 * optional byte blobs read from a tagged record stream. The constructor unpacks the packed bit
 * fields and the blobs. handleMessage then places the element in one of three ways: relative to a
 * scrolling group (event -14), by a plain shift (-13), or in a flowing row layout driven by a
 * shared bounds array (-4). setVisibleRecursive spreads visibility changes through group trees,
 * and updateCache keeps an image task scheduled only while the element is shown.
 */
package com.BriraRix.scene;

public abstract class Entity extends Action {
	int flags4;

	Object userData;

	byte[] dataEight;
	
	byte[] dataFive;
	
	byte[] dataFour;
	
	byte[] dataNine;
	
	byte[] dataSeven;
	
	byte[] dataSix;
	byte[] dataOne;
	
	byte[] dataTen;
	
	byte[] dataThree;
	
	byte[] dataTwo;
	boolean locked;
	byte anchorX;
	short height;
	public String name;
	
	
	byte scaleY;
	short screenY;
	WidgetGroup widget;
	short initHeight;
	
	MetricsSource owner;
	short boundHeight;
	
	short initWidth;
	short posY;
	byte layerY;
	byte layerX;
	
	byte scaleX;
	boolean visible;
	
	boolean hidden;
	
	short boundWidth;
	byte alignX;
	short cacheId;
	short posX;
	byte alignY;
	byte stateCode;
	short initX;
	byte anchorY;
	ScheduledTask cacheRef;
	byte kind4;
	boolean clipping;
	short width;
	short initY;
	short offsetY;
	short offsetX;
	
	public Entity() {
	}
	/**
	 * Parameters map crosswise: opacity and flags become anchorX and anchorY, anchorX and anchorY
	 * become initX and initY, and posX and posY set both the initial and the current width and
	 * height.
	 */
	public Entity(MetricsSource owner, byte[] extras, short heightIdx, byte opacity, byte flags, byte layer,
		int anchorX, int anchorY, int posX, int posY, short triggerId,
		int flags4, String name, WidgetGroup widget,
		byte kind4,
		Object userData) {
		this.widget = widget;
		this.owner = owner;
		this.kind4 = kind4;
		this.anchorX = (byte) opacity;
		this.anchorY = (byte) flags;
		dataOne = null;
		dataTwo = null;
		dataThree = null;
		stateCode = 0;
		this.userData = userData;
		this.initX = (short) anchorX;
		this.initY = (short) anchorY;
		this.initWidth = (short) posX;
		this.initHeight = (short) posY;
		// heightIdx packs alignX in bits 0-2, alignY in bits 3-5, scaleX in bits 6-7 and scaleY in
		// bits 8-9, so 458 gives alignX 2, alignY 1, scaleX 3 and scaleY 1.
		alignX = (byte) (heightIdx & 7);
		alignY = (byte) (heightIdx >> 3 & 7);
		scaleX = (byte) (heightIdx >> 6 & 3);
		scaleY = (byte) (heightIdx >> 8 & 3);
		clipping = false;
		locked = false;
		state = 1;
		this.flags = 1;
		// In layer, bit 0 enables clipping, bit 1 locks, bit 2 sets flags to 0 (which drops scroll
		// tracking in event -14 and row wrapping in -4), and bits 4-5 and 6-7 give layerX and
		// layerY.
		if ( (layer & 1) == 1) {
			clipping = true;
		}
		if ( (layer & 2) == 2) {
			locked = true;
		}
		if ( (layer & 4) == 4) {
			this.flags = 0;
		}
		layerX = (byte) (layer >> 4 & 3);
		layerY = (byte) (layer >> 6 & 3);
		if (extras != null && extras.length > 0) {
			// each record: type byte, 2-byte length, payload
			for (int pos = 0; pos < extras.length;) {
				// The length is read big-endian from the two bytes after the type. For the records
				// 1,0,2,a,b,6,0,1,c this gives dataOne {a,b}, moves pos to 5, gives dataSix {c},
				// and ends the loop at 9. An unknown type prints an error and is skipped by its
				// length.
				int dataSize = GameConnection.readShortBigEndian(extras, 1 + pos);
				switch (extras[pos]) {
					case 1:
						dataOne = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataOne, 0, dataSize);
						break;
					case 2:
						dataTwo = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataTwo, 0, dataSize);
						break;
					case 3:
						dataThree = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataThree, 0, dataSize);
						break;
					case 4:
						dataFour = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataFour, 0, dataSize);
						break;
					case 5:
						dataFive = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataFive, 0, dataSize);
						break;
					case 6:
						dataSix = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataSix, 0, dataSize);
						break;
					case 7:
						dataSeven = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataSeven, 0, dataSize);
						break;
					case 8:
						dataEight = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataEight, 0, dataSize);
						break;
					case 9:
						dataNine = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataNine, 0, dataSize);
						break;
					case 10:
						dataTen = new byte[dataSize];
						System.arraycopy(extras, 3 + pos, dataTen, 0, dataSize);
						break;
					default:
						System.err.println("错误的事件类型码");
				}
				pos += dataSize + 3;
			}
		}
		this.width = (short) posX;
		this.height = (short) posY;
		this.name = name;
		this.flags4 = flags4;
		this.triggerId = triggerId;
		// Bit 0x4000 of flags4 marks the element hidden and zeroes flags even when layer bit 2 was
		// clear.
		hidden = GameConnection.hasFlag(flags4, 0x4000);
		if (hidden) {
			this.flags = 0;
		}
		cacheRef = null;
		this.name = name;
		// visible ends equal to clipping, so an element without the clipping bit starts invisible.
		visible = true;
		visible = clipping;

	}

	/**
	 * With stateCode 0 only this element changes. Otherwise it is walked breadth first as a
	 * WidgetGroup, with node as the head and nodeTab as the tail of a Node queue. Each child
	 * reached gets the new value and updateCache, so image tasks start or stop with visibility.
	 */
	public static final void setVisibleRecursive(Entity targetVis, boolean boolVis) {
		if (targetVis.stateCode == 0) {
			targetVis.visible = boolVis;
		}
		else {
			Node node = new Node();
			node.item = (WidgetGroup) targetVis;
			targetVis.visible = boolVis;
			targetVis.updateCache(boolVis);
			Node nodeTab = null;
			if (targetVis.kind == -101) {
				TabPanel tabObj = (TabPanel) targetVis;
				nodeTab = new Node();
				nodeTab.item = tabObj.currentChild;
				node.next = nodeTab;
			}
			else {
				nodeTab = node;
			}
			while (node != null) {
				// Tab panels (kind -101) skip their top children and take part only through their
				// current child. Every queued group also walks its firstChild and firstPinnedChild
				// chains, linked through parent. A child of kind -101 queues its current child,
				// while kinds -100 and -102 queue themselves.
				if (node.item.kind != -101) {
					Entity collecChild22 = node.item.firstTopChild;
					for (; collecChild22 != null;) {
						collecChild22.visible = boolVis;
						collecChild22.updateCache(boolVis);
						if (collecChild22.kind == -101) {
							TabPanel selectedWi20 = (TabPanel) collecChild22;
							Node newAreaMap20b = new Node();
							newAreaMap20b.item = selectedWi20.currentChild;
							nodeTab.next = newAreaMap20b;
							nodeTab = newAreaMap20b;
						}
						else if (collecChild22.kind == -100 ||
							collecChild22.kind == -102) {
							Node newAreaMap20 = new Node();
							newAreaMap20.item = (WidgetGroup) collecChild22;
							nodeTab.next = newAreaMap20;
							nodeTab = newAreaMap20;
						}
						collecChild22 = (Entity) collecChild22.parent;
					}
				}
				Entity collecChild2 = node.item.firstChild;
				for (; collecChild2 != null;) {
					collecChild2.visible = boolVis;
					collecChild2.updateCache(boolVis);
					if (collecChild2.kind == -101) {
						TabPanel selectedWi2 = (TabPanel) collecChild2;
						Node newAreaMap2 = new Node();
						newAreaMap2.item = selectedWi2.currentChild;
						nodeTab.next = newAreaMap2;
						nodeTab = newAreaMap2;
					}
					else if (collecChild2.kind == -100 ||
						collecChild2.kind == -102) {
						Node newAreaMap2 = new Node();
						newAreaMap2.item = (WidgetGroup) collecChild2;
						nodeTab.next = newAreaMap2;
						nodeTab = newAreaMap2;
					}
					collecChild2 = (Entity) collecChild2.parent;
				}
				Entity collecChild = node.item.firstPinnedChild;
				for (; collecChild != null;) {
					collecChild.visible = boolVis;
					collecChild.updateCache(boolVis);
					if (collecChild.kind == -101) {
						TabPanel selectedWi = (TabPanel) collecChild;
						Node newAreaMap = new Node();
						newAreaMap.item = selectedWi.currentChild;
						nodeTab.next = newAreaMap;
						nodeTab = newAreaMap;
					}
					else if (collecChild.kind == -100 ||
						collecChild.kind == -102) {
						Node newAreaMap = new Node();
						newAreaMap.item = (WidgetGroup) collecChild;
						nodeTab.next = newAreaMap;
						nodeTab = newAreaMap;
					}
					collecChild = (Entity) collecChild.parent;
				}
				node = node.next;
			}
		}
	}

	protected abstract int resolveFlags(int p1, short p2);
	protected abstract int resolveSize(int p1, short p2);
	protected abstract int resolveOffset(int p1, short p2);

	protected abstract byte measureFrame(int p1, int p2, int p3, int p4);

	
	
	@Override
	public byte evaluate(int p1, int p2, byte p3) {
		return 0;
	}
	@Override
	public int count(int p1) {
		return 0;
	}

	@Override
	protected void handleMessage(int deltaX, int deltaY, int event, int triggerType, Object arg) {
		switch (event) {
			case -14:
				WidgetGroup sceneWi = (WidgetGroup) arg;
				// The scroll offset counts only when flags is 1. Visibility is an overlap test on
				// vertical centres. With height 20 and screenY 100 the centre is 110. Against a
				// view of length 200 at bottomY 0 (centre 100), the distance 10 is below
				// (200+20)/2 = 110, so the element is visible.
				short scrollBase = (short) (sceneWi.layoutHeight + sceneWi.scrollOffset * flags);
				screenY = (short) (posY - scrollBase);
				originX = (short) (posX + deltaX);
				originY = (short) (screenY + deltaY);
				offsetX = (short) (originX - anchorX);
				offsetY = (short) (originY - anchorY);
				if (clipping && widget.visible) {
					if (flags == 1) {
						visible = Math.abs(height / 2 + screenY -
							(sceneWi.viewLength / 2 + sceneWi.bottomY)) >=
							(sceneWi.viewLength + height) / 2 ? false : true;
					}
					else {
						visible = Math.abs(height / 2 + screenY -
							(sceneWi.height / 2 + sceneWi.screenY)) >=
							(sceneWi.height + height) / 2 ? false : true;
					}
				}
				else {
					visible = false;
				}
				break;
			case -13:
				// All stored coordinates move by the delta, and visibility is not tested again.
				originX += deltaX;
				originY += deltaY;
				posX += deltaX;
				posY += deltaY;
				screenY += deltaY;
				offsetX = (short) (originX - anchorX);
				offsetY = (short) (originY - anchorY);
				break;
			case -4:
				// The dataSix script runs once, on the first flow pass, and is then dropped.
				if (dataSix != null) {
					GameScene2.sceneBuilder.runScript(this, dataSix, 0, triggerId);
					dataSix = null;
				}
				// bounds[12] is the lowest y reached so far. With bounds[4] 10, bounds[6] 100,
				// posX 80 and width 40, remaining is 30, so the element wraps to x 10, y
				// bounds[12], and its width is clamped to bounds[6].
				short[] bounds = (short[]) arg;
				if (posY > bounds[12]) {
					bounds[12] = posY;
				}

				int remaining = bounds[6] + bounds[4] - posX;
				if (width > remaining && flags == 1 && bounds[6] > remaining) {
					posX = bounds[4];
					posY = bounds[12];
					short maxWidth = bounds[6];
					if (width > maxWidth) {
						width = (short) maxWidth;
					}
				}
				// bounds[8] and bounds[9] give the vertical scroll and bounds[10] and bounds[11]
				// the screen origin. bounds[5] and bounds[7] set the band used in the same centre
				// overlap test as event -14.
				screenY = (short) (posY - (bounds[8] + bounds[9]));
				originX = (short) (posX + bounds[10]);
				originY = (short) (screenY + bounds[11]);

				if (clipping && widget.visible) {
					visible = Math.abs(height / 2 + screenY -
						(bounds[7] / 2 + bounds[5] - bounds[9] -
						bounds[8])) < (bounds[7] + height) / 2
						? true : false;
				}
				else {
					visible = false;
				}





				offsetX = (short) (originX - anchorX);
				offsetY = (short) (originY - anchorY);
				boundWidth = (short) (width + anchorX + anchorX);
				boundHeight = (short) (height + anchorY + anchorY);
				if (bounds[12] < posY + height) {
					bounds[12] = (short) (posY + height);
				}
				// report the resulting bounds back to the caller
				bounds[0] = posX;
				bounds[1] = posY;
				bounds[2] = width;
				bounds[3] = height;
				break;
		}
	}
	public final void setName(String str) {
		setNameAndRefresh(str, true);
	}
	/**
	 * Without a widget the element lays itself out again with event -5. With a widget, that widget
	 * is laid out again only when scrollInset is positive, while being forced visible, and its
	 * earlier visibility is restored. The whole widget is redrawn only when this element is
	 * visible and refresh is true.
	 */
	public final void setNameAndRefresh(String name, boolean refresh) {
		this.name = name;
		if (widget == null) {
			handleMessage(0, 0, -5, 0, (Object) null);
		}
		else {
			boolean visFlag = widget.visible;
			widget.visible = true;
			if (widget.scrollInset > 0) {
				widget.handleMessage(0, 0, -5, 0, (Object) null);
			}
			widget.visible = visFlag;
		}
		if (visible) {
			if (refresh && widget != null) {
				WidgetGroup item = widget;
				short tx = posX;
				short ty = screenY;
				short w = width;
				short h = height;
				item.requestRedrawAll();
			}
		}
	}
	protected abstract int resolveIndex(int p1, short p2);
	/**
	 * At most one task is scheduled, and only for a positive cacheId. Hiding cancels and clears
	 * it, and repeated calls in the same direction do nothing.
	 */
	final void updateCache(boolean boolCac) {
		if (boolCac) {
			if (cacheRef == null && cacheId > 0) {
				cacheRef = GameScene2.imageCacheA.schedule(this, cacheId);
			}
		}
		else if (cacheRef != null) {
			AnimationThread scheduler = GameScene2.imageCacheA;
			AnimationThread.cancelTask(cacheRef);
			cacheRef = null;
		}
	}

}
