/*
 * Pairs a string tag with a one-byte kind.
 */
package com.BriraRix.scene;

final class TagEntry {
	byte kind;
	String tag;
}
