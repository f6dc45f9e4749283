package com.BriraRix.scene;

/**
 * App-wide options read by the scripts. options.confirmMode 0 (the default) makes an option
 * picker (script 570) put the connection into its waiting state until the server answers.
 */
final class AppContext {
    static final AppContext current = new AppContext();
    final Options options = new Options();

    /** The option values. */
    static final class Options {
        byte confirmMode;
    }
}
