package com.BriraRix.scene;

/**
 * Doubly linked list node holding one widget.
 */
public final class ElementNode {
	Panel widget;
	ElementNode next, prev;

	/** Window with this triggerId in the layer headed by this node, or null. */
	private Panel findWindow(short id) {
		for (ElementNode node = next; node != null && node.widget != null; node = node.next) {
			if (node.widget.triggerId == id) {
				return node.widget;
			}
		}
		return null;
	}

	/** Moves the window with this id to (x, y) (packet 0x25, op 0). */
	final void setPosition(short id, short x, short y) {
		Panel window = findWindow(id);
		if (window != null) {
			window.moveTo(x, y);
		}
	}

	/** Gives the window with this id a new width and lays it out again (packet 0x25, op 1). */
	final void setWidth(short id, short width) {
		Panel window = findWindow(id);
		if (window != null) {
			window.initWidth = window.width = width;
			window.scrollInset = (short) (width - window.frameLeft - window.frameLeft);
			window.clipRight = window.posX + width;
			window.handleMessage(0, 0, -5, 0, null);
			window.owner3.needsRedraw = true;
		}
	}

	/** Gives the window with this id a new height and lays it out again (packet 0x25, op 2). */
	final void setHeight(short id, short height) {
		Panel window = findWindow(id);
		if (window != null) {
			window.initHeight = window.height = height;
			window.viewLength = (short) (height - window.headerHeight - window.footerHeight - window.frameLeft - window.frameLeft);
			window.contentBottom = (short) (window.bottomY + window.viewLength);
			window.bottomEdge = window.posY + height;
			window.handleMessage(0, 0, -5, 0, null);
			window.owner3.needsRedraw = true;
		}
	}
}
