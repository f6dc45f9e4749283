package com.BriraRix.scene;

/**
 * Per-image header: name, frame count, origin, frame width, alpha, kind.
 */
public class ImageInfo
{
    String name;
    int frameCount;
    short originX;
    short originY;
    short frameWidth;
    byte alpha;
    byte kind;
}
