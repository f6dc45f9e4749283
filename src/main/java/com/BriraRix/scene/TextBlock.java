/*
 * Data holder for a positioned text block with its font and glyphs.
 */
package com.BriraRix.scene;

final class TextBlock {
    int startY;
    Label2 font;
    String name;
    GlyphInfo[] glyphs;
    int startX;
    String altName;
    byte align;
    String extra;
    byte style;

    TextBlock() {
    }
}
