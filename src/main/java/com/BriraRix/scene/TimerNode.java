/*
 * Singly linked data node holding timed, positioned text through next.
 */
package com.BriraRix.scene;

final class TimerNode {
    int duration;
    int x;
    int y;
    long timestamp;
    byte align;
    String text;
    byte style;
    String name;
    TimerNode next;

    TimerNode() {
    }
}
