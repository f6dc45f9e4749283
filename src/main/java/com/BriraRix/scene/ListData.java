/*
 * Extends Label2 with list settings: child entities, title, selection, column and row counts, size
 * limits and cell size.
 */
package com.BriraRix.scene;

final class ListData extends Label2 {
    byte gap;
    byte style;
    byte mode;
    Entity[] children;
    byte state;
    String title;
    short selected;
    int columns;
    int rows;
    byte minSize;
    byte maxSize;
    int cellWidth;
    int cellHeight;
}
