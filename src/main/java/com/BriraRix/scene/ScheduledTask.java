/*
 * A singly linked schedule node with an action, time and index.
 */
package com.BriraRix.scene;

public final class ScheduledTask {
	boolean active;
	int index;
	Action effect;
	long time;
	ScheduledTask next;
}
