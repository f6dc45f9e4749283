package com.BriraRix.scene;

/**
 * Plain item record; the fields are package-visible and set without checks.
 */
final class ItemData2 {
	
	int id;
	
	String name;
	int x;
	int y;
	byte type;
	byte level;
	byte state;
	byte rank;
	short size;

}
