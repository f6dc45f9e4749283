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
	/** Item record fields (see /work/notes/item-fields.md): template id is ImageInfo.frameWidth, icon id ImageInfo.originY. Wire int after speed. */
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
	/** Five-element tag index (ItemDetailPanel shows elementTags[element % 5] when above 0); no item parser stores it. */
	byte element;
}
