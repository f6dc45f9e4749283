/*
 * Holds a path with a left, top, right and bottom rectangle.
 */
package com.BriraRix.scene;

final class SpriteRect {
	String path;
	short left;
	short top;
	short right;
	short bottom;
}
