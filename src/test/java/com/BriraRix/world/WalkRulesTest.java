package com.BriraRix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.WorldPart;

/**
 * The rules walking rests on: a tap on a blocked tile finds no path and sends nothing; a step the server
 * refuses (its map says blocked where the client's does not) puts the hero back where the server holds it
 * and ends the walk.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WalkRulesTest {
	@Test
	public void blockedGoalsAreNotWalkedToAndRefusedStepsSnapBack() throws Exception {
		Host host = World.enter();
		WorldPart.Hero server = World.hero();
		int[] start = World.tile();

		int[] wall = World.screenOf(12, 8);
		host.tap(wall[0], wall[1]);
		host.waitMs(1500);
		assertArrayEquals("a tap on the wall does not move the hero", start, World.tile());
		assertEquals("and sends no step", 0, server.steps + server.refusedSteps);

		WorldPart.map(server.mapId).setBlocked(start[0] + 1, start[1], true);
		int[] goal = World.screenOf(start[0] + 3, start[1]);
		host.tap(goal[0], goal[1]);
		assertTrue("the server refuses the first step", host.waitFor(5000, () -> server.refusedSteps == 1));
		host.waitMs(1500);
		assertArrayEquals("the hero is put back on the tile the server holds", start, World.tile());
		assertArrayEquals(start, new int[] { server.x, server.y });
		assertEquals("and does not walk on", 0, server.steps);
	}
}
