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
}
