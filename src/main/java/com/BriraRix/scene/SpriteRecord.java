/*
 * Plain data holder: eleven shorts, one flag and a timestamp, no behaviour.
 */
package com.BriraRix.scene;

final class SpriteRecord
{
  short valueB;
  short valueC;
  short valueD;
  short valueE;
  boolean flag;
  short valueF;
  short valueG;
  short valueH;
  short valueI;
  short valueJ;
  short valueK;
  short valueL;
  long timestamp;
}
