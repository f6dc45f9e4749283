/*
 * Holds one frame's layout bytes, size, position, per-item coordinate arrays and label, and links
 * to another record through next.
 */
package com.BriraRix.scene;

final class FrameInfo {
    byte mode;
    byte spacing;
    byte padY;
    byte padX;
    byte alignY;
    byte alignX;
    short height;
    short width;
    short top;
    short left;
    short[] yPositions;
    short[] xPositions;
    String label;
    FrameInfo next;
}
