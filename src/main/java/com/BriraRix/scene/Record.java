package com.BriraRix.scene;

/**
 * Rectangle with a delta, start and end times, and four flag bytes.
 */
final class Record
{
    short x;
    short y;
    short width;
    short height;
    short dx;
    short dy;
    long startTime;
    long endTime;
    byte flags0;
    byte flags1;
    byte flags2;
    byte flags3;
}
