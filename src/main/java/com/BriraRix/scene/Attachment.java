package com.BriraRix.scene;

/**
 * Pairs an Actor with its order value.
 */
public final class Attachment
{
    Actor element;
    int order;
}
