package com.BriraRix.scene;

/**
 * Doubly linked list node holding one widget.
 */
public final class ElementNode {
	CodeInsertScene widget;
	ElementNode next, prev;
}
