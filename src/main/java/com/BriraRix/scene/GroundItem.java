package com.BriraRix.scene;

/**
 * Adds short and byte stats to ImageInfo. frames and animation start null.
 */
final class GroundItem extends ImageInfo {
	short maxHp;
	short maxMp;
	short speed;
	byte kind;
	byte subKind;
	byte level;
	byte quality;
	byte state;
	byte direction;
	byte frameIndex;
	byte frameCount;
	byte layer;
	byte flags;
	byte[] frames;
	ArrayPair animation;
	/** Item record fields, in wire order (see /work/notes/item-fields.md). Template id. */
	short id;
	/** Icon frame set id. */
	short spriteId;
	/** Wire int after speed. */
	int price;
	short durability;
	/** Bag or storage slot (instance position). */
	byte slot;
	/** Bound/marked flag: above 0 shows the cell mark. */
	byte extra;
	/** Gender requirement (0 any). */
	byte flagJ;
	/** Job requirement (-1 any). */
	byte flagK;
	/** Star/enhance level. */
	byte flagL;
	/** Socket count. */
	byte flagM;
	/** Use flag: 1 = used locally, refreshes buffs. */
	byte flagV;
	/** Where the record came from: 1 bag/trade/storage, 3 equipped. */
	byte ownerType;
}
