/*
 * A Label2 with a level, kind, count and second text, doubly linked through next and prev.
 */
package com.BriraRix.scene;

final class TextEntry extends Label2 {
	byte level;
	byte kind;
	short count;
	String text2;
	TextEntry next;
	TextEntry prev;
}
