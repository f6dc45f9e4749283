/*
 * Adds player fields to FrameBox: times, levels, flags, level, name and extra bytes.
 */
package com.BriraRix.scene;

final class PlayerRecord extends FrameBox
{
    long timeA;
    long timeB;
    short levelA;
    short levelB;
    short levelC;
    short levelD;
    byte flagA;
    byte flagB;
    byte level;
    String name;
    byte[] extraData;
}
