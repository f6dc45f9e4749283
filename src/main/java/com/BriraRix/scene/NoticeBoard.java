package com.BriraRix.scene;

/**
 * The notice board of packet 0x27. The packet's layout past its header is not known from the
 * client code, so load keeps the notice data (from offset on) for the screen that shows it.
 */
final class NoticeBoard {
    static final NoticeBoard instance = new NoticeBoard();
    byte[] notices;

    void load(byte[] packet, int offset) {
        byte[] data = new byte[packet.length - offset];
        System.arraycopy(packet, offset, data, 0, data.length);
        this.notices = data;
    }
}
