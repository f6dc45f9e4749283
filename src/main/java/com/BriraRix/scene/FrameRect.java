/*
 * A typed box given by position and size as shorts; FightEffect reads hitboxes from it.
 */
package com.BriraRix.scene;

public final class FrameRect {
	short type;
	short x;
	short y;
	short width;
	short height;
}
