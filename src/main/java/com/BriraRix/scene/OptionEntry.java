package com.BriraRix.scene;

/**
 * One option of a picker grid (layouts 131/132), held in a cell's tag; code is the byte sent back.
 */
final class OptionEntry {
    byte code;
}
