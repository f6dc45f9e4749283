package com.BriraRix.scene;

/**
 * The routed request an option picker (scripts 570/574, layouts 131/132) answers: commitSelection
 * sends it with the chosen option as sendRoutedPacket(mainId, subId, type, {option}).
 */
final class PendingRequest {
    short mainId;
    short subId;
    byte type;
}
