/*
 * Adds a player named Alice through the stub game server, one tile left of the hero and two below.
 * The test taps her on screen, opens the player menu on her and picks its entry 6 (选中). It then
 * checks that the map view's target is her unit and that the menu has closed.
 */
package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * The player menu's 选中: a tap on another player on the map opens the player menu
 * on him, and 选中 makes him the hero's target.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TargetPlayerTest {
	@Test
	public void aTapOnAnotherPlayerOpensThePlayerMenuAndSelectTargetsHim() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		WorldPart.Other alice = WorldPart.of(StubServers.game()).addPlayer(me.mapId, "Alice", me.x - 1, me.y + 2);
		assertTrue("Alice appears", host.waitFor(5000, () -> World.unit(alice.uid) != null));
		// Waits half a second after her unit exists before tapping it.
		host.waitMs(500);
		int[] at = World.screenOf(alice.x, alice.y);
		// Aims 8 px above her tile's screen point.
		host.tap(at[0], at[1] - 8);
		assertTrue("the player menu", host.waitFor(5000, () -> SocialSteps.playerMenu() != null));
		assertEquals("Alice", SocialSteps.playerMenuName());
		host.shot("world_target_menu");
		// Child 6 of the player menu is the 选中 entry.
		SocialSteps.tap(host, SocialSteps.playerMenu(), 6);
		assertTrue("she is the target",
				host.waitFor(5000, () -> World.get(GameScene2.mapView, "target") == World.unit(alice.uid)));
		assertTrue("the menu closes", host.waitFor(3000, () -> SocialSteps.playerMenu() == null));
	}
}
