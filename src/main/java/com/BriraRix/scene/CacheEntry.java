/*
 * A doubly linked CacheManager bucket node holding a key, a reference count, a time stamp and a
 * state.
 */
package com.BriraRix.scene;

public final class CacheEntry
{
    CacheEntry next;
    CacheEntry prev;
    Object value;
    int time;
    int key;
    int refCount;
    byte state;
}
