package com.BriraRix.scene;

/**
 * Doubly linked list node holding one Position.
 */
final class ListNode2 {
	ListNode2 prev;
	ListNode2 next;
	Position item;
}
