package com.BriraRix.scene;

/**
 * An offer shown by the window of script 589 (fillFace): the offered item and the offer's own id.
 */
final class TradeOffer {
    ItemData product;
    int id;
}
