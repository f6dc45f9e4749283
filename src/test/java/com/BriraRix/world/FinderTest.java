/*
 * Tests the minimap finder end to end against the stub servers. A monster is selected first
 * through the private setTarget, so the object tap runs while a target is held. Each list comes
 * from open, which taps 寻找, waits for the finder's tab panel, switches to a tab and returns its
 * grid. row finds a caption's index in that grid, and the test taps the cell. Success means the
 * hero stands inside the sign's range showing its text, or on the monster's tile with no refused
 * step.
 */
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
import com.BriraRix.scene.GridView;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.scene.TabPanel;
import com.BriraRix.stubs.MapPart;
import com.BriraRix.stubs.WorldPart;

/**
 * The finder: the minimap's 寻找 lists the map's NPCs, objects and monsters (RankListScreen);
 * a tap on a map object out of reach walks the hero there and reads it, even with a monster still
 * selected; a tap on a monster walks the hero to where it lives.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FinderTest {
	@Test
	public void theFinderWalksToAnNpcAndTalksOrToAMonster() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		MapPart.MapNpc sign = MapPart.MAP_NPCS.get(me.mapId).get(1);
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(0);
		// Precondition: if the sign were already in reach, the later range check would not show
		// that any walk happened.
		assertTrue("the sign is out of reach at the start", Math.abs(me.x - sign.x) > sign.rangeX || Math.abs(me.y - sign.y) > sign.rangeY);
		java.lang.reflect.Method select = GameScene2.mapView.getClass().getDeclaredMethod("setTarget", com.BriraRix.scene.Unit.class);
		select.setAccessible(true);
		// Monster 1 is selected, while the walk below targets monster 0 and the sign.
		select.invoke(GameScene2.mapView, World.unit(WorldPart.map(me.mapId).monsters.get(1).uid));

		GridView npcs = open(host, 0);
		// Used only for its AssertionError, so this checks that the NPC tab lists 向导.
		row(npcs, "向导");
		host.shot("world_finder");
		GridView objects = open(host, 1);
		SocialSteps.tapCell(host, objects, row(objects, sign.name), 0);
		assertTrue("the hero walks to the sign, though a monster is selected, and reads it", World.shows(host, sign.says, 15000));
		assertTrue(Math.abs(me.x - sign.x) <= sign.rangeX && Math.abs(me.y - sign.y) <= sign.rangeY);
		World.tap(host, "确定");

		GridView monsters = open(host, 2);
		SocialSteps.tapCell(host, monsters, row(monsters, frog.name + "(" + frog.level + "级)"), 0);
		assertTrue("the hero walks to where the monster lives", host.waitFor(15000, () -> me.x == frog.x && me.y == frog.y));
		assertEquals(0, me.refusedSteps);
	}

	/** Taps the minimap's 寻找 and the finder's tab; returns that tab's list. */
	private static GridView open(Host host, int tab) {
		Object minimap = World.get(GameScene2.mapView, "buffPanel");
		SocialSteps.tap(host, (Entity) Host.call(World.get(minimap, "page"), "findChildById", 3));
		Object finder = World.get(minimap, "timer");
		assertTrue("寻找 opens the finder", host.waitFor(5000, () -> World.get(finder, "loader") != null));
		TabPanel window = (TabPanel) World.get(finder, "loader");
		tapTab(host, window, tab);
		host.expect(3000, "tab " + tab, () -> World.shortOf(window, "selectedIndex") == tab);
		// Tab pages are chained through "parent" from firstTopChild, so tab k's page is k hops
		// along.
		Entity page = (Entity) World.get(window, "firstTopChild");
		for (int k = 0; k < tab; k++) {
			page = (Entity) World.get(page, "parent");
		}
		return (GridView) Host.call(page, "findChildById", 1);
	}

	/** Taps tab k of a tab panel (TabPanel.itemX/itemWidths: its tab strip). */
	static void tapTab(Host host, Object window, int k) {
		// Centre of tab k: for originX 10, startOffsets[k] 60 and itemWidths[k] 40, x = 10 + 60 +
		// 20 = 90.
		int x = World.shortOf(window, "originX") + ((short[]) World.get(window, "startOffsets"))[k] + ((short[]) World.get(window, "itemWidths"))[k] / 2;
		int y = World.shortOf(window, "originY") + World.shortOf(window, "frameLeft") - World.shortOf(window, "frameTop") + World.shortOf(window, "headerHeight") / 2;
		host.tap(x, y);
		host.waitMs(500);
	}

	private static int row(GridView list, String caption) {
		Object[][] cells = (Object[][]) World.get(list, "cells");
		// Only column 0 is compared, and the first matching row is returned.
		for (int r = 0; r < cells.length; r++) {
			if (caption.equals(World.get(cells[r][0], "caption"))) {
				return r;
			}
		}
		throw new AssertionError("the finder does not list " + caption);
	}
}
