package com.BriraRix.scene;

/**
 * Doors of the world for script 560 (ScriptRunner.enterDoor), built from the map links that the
 * player received (MainUser.mapLinks: fromMap, toMap, doorX, doorY per link). A door is found by
 * the map it leads to: left = toMap, top = fromMap, right/bottom = the door tile to walk to.
 */
final class WorldData {
    static FrameBox[] doors;

    /** Builds doors from GameScene2.mapView.mapLinks. */
    static void loadDoors() {
        short[] links = GameScene2.mapView.mapLinks;
        FrameBox[] list = new FrameBox[links.length / 4];
        for (int i = 0; i < list.length; i++) {
            FrameBox door = new FrameBox();
            door.top = links[i * 4];
            door.left = links[i * 4 + 1];
            door.right = links[i * 4 + 2];
            door.bottom = links[i * 4 + 3];
            list[i] = door;
        }
        doors = list;
    }
}
