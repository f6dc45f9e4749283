/*
 * Singly linked node carrying a short coordinate pair and a type byte.
 */
package com.BriraRix.scene;

final class ListNode {
   ListNode next;
   short x;
   short y;
   byte type;
}
