/*
 * Rectangle bounds held as short edges, linkable through prev and next.
 */
package com.BriraRix.scene;

public final class Region
{
	Region prev;
	Region next;
	short left;
	short top;
	short right;
	short bottom;
}
