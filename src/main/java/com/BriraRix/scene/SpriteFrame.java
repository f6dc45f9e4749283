/*
 * One sprite frame: a source rectangle within a bitmap, a draw offset and flags.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;

public final class SpriteFrame {
	short srcX;
	short srcY;
	short width;
	short height;
	short offsetX;
	short offsetY;
	byte flags;
	byte frameCount;
	Bitmap bitmap;
}
