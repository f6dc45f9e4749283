/*
 * Plain holder pairing a short offset with a byte kind.
 */
package com.BriraRix.scene;

public final class TileInfo
{
	short offset;
	byte kind;
}
