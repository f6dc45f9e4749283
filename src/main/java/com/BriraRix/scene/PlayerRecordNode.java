/*
 * Doubly linked list node that carries one PlayerRecord between its prev and next links.
 */
package com.BriraRix.scene;

final class PlayerRecordNode {
		PlayerRecordNode prev;
		PlayerRecord data;
		PlayerRecordNode next;
}
