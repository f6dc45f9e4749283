/*
 * Plain data record holding text, costs, combat numbers, classification bytes and an array of
 * AnimationData.
 */
package com.BriraRix.scene;

final class MonsterData {
   String name;
   String description;
   short cost;
   short cooldown;
   int power;
   int range;
   int duration;
   int damage;
   int maxHp;
   byte type;
   byte element;
   byte rank;
   short icon;
   String iconPath;
   byte tier;
   byte flags;
   AnimationData[] levels;
}
