/*
 * Enters the world and checks two HUD frames against the stub game server: the hero's frame and
 * the target frame, each read by field name. Each frame's HP bar is read through its progress
 * bar's shown value and compared with the frame's full width ("sweep"). The steps must run in
 * order: the first tap on the monster selects it, the second strikes it, and only then are both
 * bars and the grey background checked. A buff is then put on and taken off the hero through the
 * server.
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
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * The HUD frames. The hero's frame shows full HP, then less after a monster's blow (the lost
 * part drawn grey);
 * selecting a monster opens the target frame with its name, and its HP bar shrinks with each blow;
 * a buff the server puts on the hero shows in the hero's frame and goes when the server takes it off.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HudTest {
	@Test
	public void hpBarsTargetFrameAndBuffsFollowTheServer() throws Exception {
		Host host = World.enter();
		WorldPart world = WorldPart.of(StubServers.game());
		WorldPart.Hero me = World.hero();
		Object own = World.get(GameScene2.mapView, "mapCamera");
		Object target = ((Object[]) World.get(GameScene2.mapView, "hudPanels"))[0];
		int ownWidth = World.shortOf(own, "sweep");
		// A frame's shown HP value equals its sweep width only at full HP.
		assertEquals("the hero's HP bar starts full", ownWidth, bar(own));

		// Monster 1 of the hero's map; the checks below take its full HP to be 30.
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(1);
		tap(host, frog);
		host.expect(3000, "the target frame shows the selected monster", () -> World.unit(frog.uid) == World.get(target, "pendingEvent"));
		host.expect(3000, "and is shown", () -> (Boolean) World.get(World.get(target, "scene"), "visible"));
		int arc = World.shortOf(target, "sweep");
		host.expect(3000, "at full HP", () -> bar(target) == arc);

		tap(host, frog);
		assertTrue(host.waitFor(10000, () -> frog.hp == 30 - WorldPart.HIT));
		assertTrue("the target's HP bar shrinks with the blow",
				host.waitFor(3000, () -> bar(target) == arc * (30 - WorldPart.HIT) / 30));
		assertTrue("its MP bar is full and its level (1) shows", host.waitFor(3000, () -> World.shortOf(World.get(target,
				"timerBar"), "shownValue") == World.shortOf(target, "timerWidth")
				&& ((byte[]) World.get(World.get(target, "queueHead"), "frameIndexes"))[1] == 1));
		assertTrue("the hero's bar shrinks with the blow back",
				host.waitFor(3000, () -> bar(own) == ownWidth * (100 - WorldPart.BLOW) / 100));
		Object hp = World.get(own, "progressBar");
		// Samples 4 px in from the bar's right end and 4 px below its top, where the lost HP
		// leaves the grey background showing.
		assertTrue("and its lost part shows the bar's grey background", host.waitFor(2000, () -> host.screen().getPixel(
				World.shortOf(hp, "posX") + World.shortOf(hp, "width") - 4, World.shortOf(hp, "screenY") + 4) == 0xFF585858));

		// The same 7 and 1 passed to unbuff below take the buff off again, bringing the count back
		// to 0.
		world.buff(me, 7, 1, -1);
		assertTrue("a buff shows in the hero's frame", host.waitFor(3000, () -> World.shortOf(own, "activeCount") == 1));
		host.shot("world_hud");
		world.unbuff(me, 7, 1);
		assertTrue("and goes when the server ends it", host.waitFor(3000, () -> World.shortOf(own, "activeCount") == 0));
	}

	private static int bar(Object frame) {
		return World.shortOf(World.get(frame, "progressBar"), "shownValue");
	}

	/**
	 * Used both to select the monster and to strike it; the frame checks depend on which tap this
	 * is.
	 */
	private static void tap(Host host, WorldPart.Monster frog) {
		Object u = World.unit(frog.uid);
		int[] at = World.screenOf(World.shortOf(u, "offsetX"), World.shortOf(u, "offsetY"));
		// Taps 8 px above the screen point of the unit's offset.
		host.tap(at[0], at[1] - 8);
	}
}
