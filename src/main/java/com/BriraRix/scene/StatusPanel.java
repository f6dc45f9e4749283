package com.BriraRix.scene;

/**
 * A panel of the main menu that shows the player's panelIndex (packet 0xAA); refresh() asks its
 * window to redraw after the value changed. Nothing in the client creates one yet.
 */
final class StatusPanel {
    Panel panel;

    void refresh() {
        if (this.panel != null) {
            this.panel.requestRedrawAll();
        }
    }
}
