/*
 * Plain holder of a role's ids, keys, flags and two text values, with no logic of its own.
 */
package com.BriraRix.scene;

final class RoleData
{
  short roleId;
  short serverId;
  short firstKey;
  short secondKey;
  short thirdKey;
  short kind;
  byte frameIndex;
  byte sex;
  String nameText;
  String valueText;
}
