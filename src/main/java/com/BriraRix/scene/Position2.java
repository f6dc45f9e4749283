package com.BriraRix.scene;

/**
 * Point with a layer and a z order.
 */
final class Position2
{
    int x;
    int y;
    byte layer;
    short z;
}
