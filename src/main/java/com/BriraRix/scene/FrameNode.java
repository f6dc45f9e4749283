/*
 * Singly linked list node pairing one FrameBox with the next node.
 */
package com.BriraRix.scene;

final class FrameNode {
    FrameBox cell;
    FrameNode next;
}
