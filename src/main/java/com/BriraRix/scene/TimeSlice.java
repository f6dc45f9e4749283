/*
 * Plain record pairing a time span with a rectangle, a kind and a done flag.
 */
package com.BriraRix.scene;

final class TimeSlice {
   long startTime;
   long endTime;
   short x;
   short y;
   short width;
   short height;
   byte kind;
   boolean done;
}
