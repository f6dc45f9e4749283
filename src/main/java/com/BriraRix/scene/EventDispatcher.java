package com.BriraRix.scene;

/**
 * Server event commands of scripts 517 (dispatch: event id and the choice made), 519 (start) and
 * 520 (stop). They go out on the declared senders of the same shape: (short, byte) and (short).
 */
final class EventDispatcher {
    static boolean dispatch(short id, byte choice) {
        return GameScene2.connection.sendShortByteB(id, choice);
    }

    static boolean start(short id) {
        return GameScene2.connection.sendShortC(id);
    }

    static boolean stop(short id) {
        return GameScene2.connection.sendShortD(id);
    }
}
