package com.BriraRix.scene;

/**
 * What one script command reports: the bytes it took (size) and its value.
 */
final class ScriptResult {
    int size;
    int value;
}
