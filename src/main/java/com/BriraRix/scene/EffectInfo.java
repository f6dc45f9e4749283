/*
 * Plain record that BattleUnit.spawnEffect turns into a visual chosen by layer.
 */
package com.BriraRix.scene;

final class EffectInfo {
   short offsetX;
   short offsetY;
   long duration;
   int frameCount;
   short delay;
   byte loop;
   byte layer;
}
