/*
 * Queue cell linking widget groups for setVisibleRecursive's walk.
 */
package com.BriraRix.scene;

final class Node
{
  WidgetGroup item;
  Node next;

  Node()
  {
  }
}
