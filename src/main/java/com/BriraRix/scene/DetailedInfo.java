package com.BriraRix.scene;

/**
 * ImageInfo extended with cell layout, shadow, pivot, flip and frame range data.
 */
final class DetailedInfo extends ImageInfo
{
    short cellW;
    short cellH;
    short padX;
    short padY;
    byte tint;
    byte alphaA;
    byte shadowX;
    byte shadowY;
    byte shadowAlpha;
    byte rotation;
    byte pivotX;
    byte pivotY;
    byte flipX;
    byte flipY;
    byte priority;
    short stride;
    int frameStart;
    int frameEnd;
    CacheEntry cacheEntry;
    /** A skill that can't be picked yet is non-zero. */
    byte ready;
}
