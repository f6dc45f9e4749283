package com.BriraRix.scene;

/**
 * One entry of the NPC spawn table (file 0.no): id, kind and a data value.
 */
final class NpcSpawn {
	int id;
	short kind;
	int data;
}
