package com.BriraRix.scene;

/**
 * Plain field holder with only a default constructor.
 */
final class ItemData {
    short height;
    short stride;
    short width;
    int count;
    String name;
    int x;
    int y;
    byte type;
    /** Id and quality (colour index) of a shop or list entry. */
    int id;
    byte quality;

    ItemData() {
    }
}
