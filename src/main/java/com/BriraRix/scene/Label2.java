package com.BriraRix.scene;

/**
 * Text paired with an int size.
 */
class Label2
{
    int size;
    String text;
}
