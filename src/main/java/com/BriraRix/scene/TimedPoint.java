/*
 * Holds a time stamp paired with a short x and y position.
 */
package com.BriraRix.scene;

final class TimedPoint {
	long timeStamp;
	short posX, posY;
}
