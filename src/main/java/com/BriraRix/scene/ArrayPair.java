/*
 * Bundles a short array with a byte array; it has no methods of its own.
 */
package com.BriraRix.scene;

final class ArrayPair {
	short[] shorts;
	byte[] bytes;
}
