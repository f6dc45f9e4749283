package com.BriraRix.scene;

/**
 * Controls of one screen: button, panel, two bubbles, two sprites, bar.
 */
final class ScreenState
{
    TextButton button;
    Creature input;
    TextBubble anim;
    TextBubble anim2;
    AnimatedSprite layer;
    AnimatedSprite layer2;
    ProgressBar tag;
}
