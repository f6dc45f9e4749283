/*
 * Plain data record of names, size, combat stats, classification bytes and an array of FrameData.
 */
package com.BriraRix.scene;

final class MonsterTemplate {
   String name;
   String iconName;
   short width;
   short height;
   int hp;
   int attack;
   int defense;
   short speed;
   String skillName;
   byte race;
   byte element;
   byte rank;
   byte gender;
   byte flags;
   FrameData[] animations;
}
