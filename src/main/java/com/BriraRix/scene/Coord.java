/*
 * Plain holder of a short origin point and a byte kind.
 */
package com.BriraRix.scene;

final class Coord {

	short originX;
	short originY;
	
	byte kind;

}
