/*
 * Drives the stub game server to add a player near the hero, walk it and a monster, drop a box,
 * then remove the player. Each step then waits up to 5 seconds for the client's unit grid or a
 * screen pixel to show it. The box is dropped before the player leaves so the test can check that
 * removing one unit keeps the rest.
 */
package com.BriraRix.world;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * What the server says happens on the map shows: another player comes, walks and
 * leaves; a monster walks; an item box is dropped and drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitsTest {
	/**
	 * Exact ARGB colours expected just above a unit's tile centre.
	 */
	private static final int PLAYER_ORANGE = 0xFFE69628, BOX_BROWN = 0xFF965A28, MONSTER_PURPLE = 0xFF8C3CAA;

	@Test
	public void otherPlayersMonstersAndBoxesArriveMoveAndLeaveAsTheServerSays() throws Exception {
		Host host = World.enter();
		WorldPart world = WorldPart.of(StubServers.game());
		WorldPart.Hero me = World.hero();

		WorldPart.Other other = world.addPlayer(me.mapId, "Alice", me.x + 2, me.y + 2);
		assertTrue("the other player appears", host.waitFor(5000, () -> World.unit(other.uid) != null));
		// For example, tile (10,5) with the camera at 0 gives (378,99), and the pixel 6 above is
		// checked.
		int[] at = World.screenOf(other.x, other.y);
		assertTrue("and is drawn on its tile",
				host.waitFor(5000, () -> host.screen().getPixel(at[0], at[1] - 6) == PLAYER_ORANGE));

		world.moveUnit(other.uid, other.x + 1, other.y);
		// The expected value is me.x + 3 because the player started at me.x + 2 and moved one
		// tile.
		assertTrue("it walks a step", host.waitFor(5000,
				() -> World.shortOf(World.unit(other.uid), "offsetX") == me.x + 3));

		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(0);
		int fx = frog.x;
		world.moveUnit(frog.uid, fx + 1, frog.y);
		// The null check comes first, since shortOf on a missing unit would throw.
		assertTrue("a monster walks a step", host.waitFor(5000,
				() -> World.unit(frog.uid) != null && World.shortOf(World.unit(frog.uid), "offsetX") == fx + 1));

		WorldPart.Other box = world.dropBox(me.mapId, me.x - 2, me.y - 1, 1, 1);
		assertTrue("a dropped box appears", host.waitFor(5000, () -> World.unit(box.uid) != null));
		int[] b = World.screenOf(box.x, box.y);
		assertTrue("and is drawn", host.waitFor(5000, () -> host.screen().getPixel(b[0], b[1] - 4) == BOX_BROWN));

		world.removeUnit(other.uid);
		assertTrue("the other player leaves", host.waitFor(5000, () -> World.unit(other.uid) == null));
		assertNotNull("the rest stay", World.unit(box.uid));
		// This check is not retried, so the pause lets a redraw happen first.
		host.waitMs(500);
		int[] gone = World.screenOf(other.x, other.y);
		assertTrue("and is no longer drawn", host.screen().getPixel(gone[0], gone[1] - 6) != PLAYER_ORANGE);
		host.shot("world_units");
	}
}
