/*
 * Plain holder of a box's four edges, spacing, flip flags and layer.
 */
package com.BriraRix.scene;

class FrameBox {
    short left;
    short top;
    short right;
    short bottom;
    short spacing;
    byte flipX;
    byte flipY;
    byte layer;
}
