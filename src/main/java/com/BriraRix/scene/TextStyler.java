package com.BriraRix.scene;

/**
 * Text styles of script 525 (setTint): a style is an index into the name colours
 * (GameConstants.channelColors, as item names use them).
 */
final class TextStyler {
    static void apply(TextBox box, int style) {
        if (box == null || style < 0 || style >= GameConstants.channelColors.length) {
            return;
        }
        box.textColor = GameConstants.channelColors[style];
        if (box.widget != null) {
            box.widget.requestRedrawAll();
        }
    }
}
