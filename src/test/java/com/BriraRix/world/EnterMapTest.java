package com.BriraRix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import com.BriraRix.Host;
import com.BriraRix.stubs.WorldPart;

/**
 * Entering a map shows the map and the hero on it, and the hero
 * walks where the player taps, on a path around the wall that the server accepts step by step.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EnterMapTest {
	private static final int HERO_RED = 0xFFD23C32, GRASS = 0xFF46823C, ROCK = 0xFF787680;

	@Test
	public void theHeroStandsOnTheMapAndWalksAroundTheWallToTheTappedTile() throws Exception {
		Host host = World.enter();
		WorldPart.Hero server = World.hero();
		assertArrayEquals("entered where the server holds the role", new int[] { server.x, server.y }, World.tile());
		Bitmap screen = host.screen();
		int[] at = World.screenOf(server.x, server.y);
		assertEquals("the hero is drawn on its tile", HERO_RED, screen.getPixel(at[0], at[1] - 6));
		int[] wall = World.screenOf(12, 10);
		assertEquals("the wall tile is drawn", ROCK, screen.getPixel(wall[0], wall[1]));
		int[] open = World.screenOf(3, 4);
		assertEquals("open ground is drawn", GRASS, screen.getPixel(open[0], open[1]));

		// (13, 10) lies behind the wall x = 12, y 4..17: the path must go round its end
		int[] goal = World.screenOf(13, 10);
		host.tap(goal[0], goal[1]);
		assertTrue("the hero reaches the tapped tile",
				host.waitFor(15000, () -> World.tile()[0] == 13 && World.tile()[1] == 10));
		host.waitMs(500);
		assertEquals("the server holds the new tile", 13, server.x);
		assertEquals(10, server.y);
		assertEquals("no step was refused (none into the wall, none skipped)", 0, server.refusedSteps);
		assertTrue("the walk went round the wall (more steps than the straight 5)", server.steps > 5);
		host.shot("world_enter_walk");
	}
}
