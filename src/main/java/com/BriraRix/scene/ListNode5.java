package com.BriraRix.scene;

/**
 * Doubly linked list node holding one PlayerRecord between prev and next.
 */
final class ListNode5 {
		ListNode5 prev;
		PlayerRecord data;
		ListNode5 next;
}
