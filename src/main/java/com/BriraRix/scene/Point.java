/*
 * A mutable pair of integer x and y coordinates.
 */
package com.BriraRix.scene;

public final class Point {
	int x;
	int y;
}
