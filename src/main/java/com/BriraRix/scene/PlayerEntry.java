/*
 * Plain data holder with no methods; every field is package-private and starts at Java's default
 * value.
 */
package com.BriraRix.scene;

final class PlayerEntry
{
    byte kind;
    short levelA;
    short levelB;
    short levelC;
    short levelD;
    short levelE;
    int amount;
    long time;
    String name;
    short countA;
    short countB;
    byte flagA;
    byte flagB;
    byte flagC;
    byte flagD;
    byte flagE;
    byte flagF;
    byte[] extraData;
}
