/*
 * Plain data holder for one glyph: text, code, widths and flags.
 */
package com.BriraRix.scene;

final class GlyphInfo {
    byte baseline;
    short width;
    String text;
    int code;
    byte advance;
    byte flags;

    GlyphInfo() {
    }
}
