package com.BriraRix.scene;

/**
 * Holder of numeric values and two strings, with no behaviour.
 */
final class ItemData3
{
  short valueA;
  short valueB;
  short valueC;
  short valueD;
  short valueE;
  short valueF;
  byte valueG;
  byte valueH;
  String nameText;
  String valueText;
}
