/*
 * Groups an array of FrameBox cells under a short id.
 */
package com.BriraRix.scene;

final class ElementGroup
{
    FrameBox[] cells;
    short id;
}
