/*
 * Taps the ring button 骑 twice and checks both sides of each toggle: the stub server's mounted
 * flag on the hero and the client's ridingFlag, which must read 1 after mounting and 0 after
 * dismounting.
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
import com.BriraRix.stubs.WorldPart;

/** The ring's mount button gets the hero on its mount, and a second tap off again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MountTest {
	@Test
	public void mountAndDismountWithTheRingButton() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		World.tap(host, "骑");
		assertTrue("the server puts the hero on its mount", host.waitFor(3000, () -> me.mounted));
		assertTrue("and the client knows", host.waitFor(3000, () -> World.shortOf(GameScene2.mapView, "ridingFlag") == 1));
		World.tap(host, "骑");
		assertTrue("a second tap gets it off", host.waitFor(3000, () -> !me.mounted));
		assertTrue(host.waitFor(3000, () -> World.shortOf(GameScene2.mapView, "ridingFlag") == 0));
		// No step was refused during mounting or dismounting.
		assertEquals(0, me.refusedSteps);
	}
}
