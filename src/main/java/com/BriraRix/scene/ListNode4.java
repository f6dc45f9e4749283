package com.BriraRix.scene;

/**
 * Doubly linked list node holding one NpcSprite.
 */
final class ListNode4
{
    ListNode4 next;
    ListNode4 prev;
    NpcSprite entry;
}
