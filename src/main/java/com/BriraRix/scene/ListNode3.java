package com.BriraRix.scene;

/**
 * Singly linked node; a chain ends where next is null.
 */
final class ListNode3 {

	short depth;
	short offsetX;
	short offsetY;
	
	ListNode3 next;

}
