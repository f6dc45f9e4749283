package com.BriraRix.scene;

/**
 * Doubly linked list node holding one NpcSprite.
 */
final class NpcSpriteNode
{
    NpcSpriteNode next;
    NpcSpriteNode prev;
    NpcSprite entry;
}
