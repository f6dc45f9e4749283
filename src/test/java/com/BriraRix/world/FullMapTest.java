package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Entity;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.WorldPart;

/**
 * The maps: the minimap shows the map round the hero; its button 地图 opens the full
 * map (ScrollMapScene), whose title names the hero and his tile; a tap on the full map walks the hero
 * round the wall to the tapped tile, step by step as the server allows, the walk's end marked on
 * the map; its tab 世界 shows the world picture; 关闭 closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FullMapTest {
	/** The colour of map 1's minimap picture (tools/assets_world.py image 101). */
	private static final int MINIMAP = 0xFF3C643C;
	/** The colour of the mark at the end of a planned walk (tools/assets_map.py set 20068). */
	private static final int END_MARK = 0xFFFA50C8;
	/** The colour of the world picture of the tab 世界 (tools/assets_map.py image 25510). */
	private static final int WORLD = 0xFF5A78A0;

	@Test
	public void theFullMapWalksTheHeroToATappedTile() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		Object minimap = World.get(GameScene2.mapView, "buffPanel");
		assertTrue("the minimap shows the map picture round the hero", host.waitFor(5000, () -> World.seen(host, MINIMAP)));
		Object page = World.get(minimap, "page");

		SocialSteps.tap(host, (Entity) Host.call(page, "findChildById", 2));
		assertTrue("地图 opens the full map", host.waitFor(5000, () -> fullMap() != null && (Boolean) World.get(fullMap(), "visible")));
		Object map = World.get(World.get(minimap, "guide"), "overlaySprite");
		host.waitMs(500);
		host.shot("world_full_map");
		assertTrue("its title names the hero at his tile", host.waitFor(3000, () -> String.valueOf(World.get(World.get(World.get(minimap, "guide"), "textLayer"), "name"))
				.endsWith(World.ROLE + "[" + me.x + "," + me.y + "]")));

		// its tabs (60 wide, 2 apart, in a strip 22 high): 世界 shows the world picture at once, 地图 the map again
		int tabX = World.shortOf(fullMap(), "offsetX") + 32, tabY = World.shortOf(fullMap(), "offsetY") + 11;
		host.tap(tabX + 62, tabY);
		assertTrue("世界 shows the world picture", host.waitFor(3000, () -> World.seen(host, WORLD)));
		host.tap(tabX, tabY);
		assertTrue("地图 shows the map again", host.waitFor(3000, () -> !World.seen(host, WORLD)));

		int tx = me.x + 8, ty = me.y;
		Object guide = World.get(minimap, "guide");
		int x = World.shortOf(map, "originX") - World.shortOf(guide, "offsetX") + pixel(tx, 36);
		int y = World.shortOf(map, "originY") - World.shortOf(guide, "offsetY") + pixel(ty, 18);
		host.tap(x, y);
		assertTrue("the full map marks the end of the walk", host.waitFor(5000, () -> World.seen(host, END_MARK)));
		host.shot("world_full_map_walking");
		assertTrue("the hero walks round the wall to the tapped tile", host.waitFor(20000, () -> me.x == tx && me.y == ty));
		assertEquals("never off the server's path", 0, me.refusedSteps);
		host.shot("world_full_map_walked");

		SocialSteps.tap(host, (Entity) Host.call(fullMap(), "findChildById", 10));
		host.expect(3000, "关闭 closes it", () -> !(Boolean) World.get(fullMap(), "visible"));
	}

	/** The full map's window (ScrollMapScene.scene), or null before it is opened. */
	private static Object fullMap() {
		Object guide = World.get(World.get(GameScene2.mapView, "buffPanel"), "guide");
		return guide == null ? null : World.get(guide, "scene");
	}

	/** A pixel offset into the 1/8 map picture that falls inside tile t (tiles of size px). */
	private static int pixel(int t, int size) {
		int p = 0;
		while (p * 8 / size < t) {
			p++;
		}
		return (p + 1) * 8 / size == t ? p + 1 : p;
	}
}
