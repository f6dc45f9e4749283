package com.BriraRix.scene;

/**
 * Pairs an Entity with its order value.
 */
public final class Attachment
{
    Entity element;
    int order;
}
