/*
 * Plain data holder for a text with byte styling fields and a code.
 */
package com.BriraRix.scene;

final class Label {
	
	byte color;
	
	byte style;
	
	byte flags;
	
	String text;
	
	byte align;
	
	short code;

}
