/*
 * Groups two short values, x and y, with a long time value.
 */
package com.BriraRix.scene;

final class Timestamp {
	short x;
	short y;
	long time;
}
