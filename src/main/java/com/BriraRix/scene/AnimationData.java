/*
 * Plain data holder pairing a name, level and type with FrameData entries.
 */
package com.BriraRix.scene;

final class AnimationData {
   String name;
   short level;
   byte type;
   FrameData[] frames;
}
