package com.BriraRix.scene;

import android.graphics.Bitmap;

/**
 * One frame of a BitmapSheet: bitmap, part bounds, grid rows and columns.
 */
final class SheetFrame
{
    Bitmap bitmap;
    Bounds[] parts;
    byte rows;
    byte cols;
    short frameId;
}
