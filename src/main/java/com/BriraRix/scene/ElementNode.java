package com.BriraRix.scene;

/**
 * Doubly linked list node holding one widget.
 */
public final class ElementNode {
	Panel widget;
	ElementNode next, prev;
}
