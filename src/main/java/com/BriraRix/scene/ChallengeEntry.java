package com.BriraRix.scene;

/**
 * A challenge on the challenge board; the fields are package-visible and set without checks.
 */
final class ChallengeEntry {
	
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
