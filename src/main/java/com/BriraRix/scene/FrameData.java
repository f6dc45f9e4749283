/*
 * Data record that adds duration, offset and display fields to Label2.
 */
package com.BriraRix.scene;

class FrameData extends Label2 {
   int duration;
   short offsetX;
   byte flip;
   byte layer;
   byte alpha;
   byte blend;
}
