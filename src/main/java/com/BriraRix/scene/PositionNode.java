/*
 * A doubly linked list node holding one Position.
 */
package com.BriraRix.scene;

final class PositionNode {
	PositionNode prev;
	PositionNode next;
	Position item;
}
