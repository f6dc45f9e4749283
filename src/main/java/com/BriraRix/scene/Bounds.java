/*
 * Plain holder of four short edges: left, top, right, bottom.
 */
package com.BriraRix.scene;

final class Bounds
{
  short bottom;
  short left;
  short right;
  short top;
}
