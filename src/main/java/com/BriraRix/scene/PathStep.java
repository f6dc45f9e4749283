package com.BriraRix.scene;

/**
 * A queued step of a unit: the tile (offsetX, offsetY) and the delay (depth); a chain ends where
 * next is null.
 */
final class PathStep {

	short depth;
	short offsetX;
	short offsetY;
	
	PathStep next;

}
