/*
 * Plain holder of a short height and width, set without checks.
 */
package com.BriraRix.scene;

final class Size {
	
	short height;
	
	short width;

}
