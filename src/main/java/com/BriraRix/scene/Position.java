/*
 * Plain holder of a short step and an int min/max pair.
 */
package com.BriraRix.scene;

final class Position {
	short step;
	int min;
	int max;
}
