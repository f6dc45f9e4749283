package com.BriraRix.scene;

/**
 * Running statistic: a value, a count and a long total.
 */
final class Stat
{
    int value;
    short count;
    long total;
}
