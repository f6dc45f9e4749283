package com.BriraRix.scene;

/**
 * Text item with size, kind, layer and three flag bytes.
 */
final class ItemInfo
{
    String text;
    short width;
    short height;
    byte kind;
    byte layer;
    byte flagE;
    byte flagF;
    byte flagG;
}
