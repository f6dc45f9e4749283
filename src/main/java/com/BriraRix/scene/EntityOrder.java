/*
 * Plain holder pairing an entity with an integer order value.
 */
package com.BriraRix.scene;

public final class EntityOrder {
	Entity entity;
	int order;
}
