package com.BriraRix.scene;

/**
 * One queued load request; next links it into the loader's lists.
 */
public final class LoadTask {
	Action owner;
	int id;
	int mode;
	short index;
	byte level;
	byte type;// 0:image;1:frame set;2:raw data;3:bitmap sheet;6:connection packet
	LoadTask next = null;
	CacheEntry result = null;
}
