package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.WorldPart;

/**
 * A tap on an NPC out of range walks the hero there first, then asks the server; its
 * window opens, and its button sends the answer back, whose reply shows. A second tap, now in range,
 * asks at once without walking.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NpcTalkTest {
	@Test
	public void talkToAnNpcOutOfRangeAndAnswerItsWindow() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		WorldPart.Npc chief = WorldPart.map(me.mapId).npcs.get(0);
		assertTrue("the NPC is out of range at the start", Math.abs(me.x - chief.x) > chief.rangeX);

		tapNpc(host, chief);
		assertTrue("the NPC's window opens after the walk", World.shows(host, "需要帮助吗？", 15000));
		assertEquals("the server was asked from within range", chief.id, me.talkedTo);
		assertEquals("and never from too far", 0, me.talksTooFar);
		assertTrue(Math.abs(me.x - chief.x) <= chief.rangeX && Math.abs(me.y - chief.y) <= chief.rangeY);
		host.shot("world_npc");

		World.tap(host, "确定");
		assertTrue("the answer reaches the server", host.waitFor(3000, () -> me.npcAnswer == 1));
		assertTrue("and its reply shows", World.shows(host, "往东走就是练级的地方。", 3000));
		World.tap(host, "确定");

		int steps = me.steps;
		me.talkedTo = 0;
		host.waitMs(1200);
		tapNpc(host, chief);
		assertTrue("in range, a tap asks at once", host.waitFor(3000, () -> me.talkedTo == chief.id));
		assertEquals("without a step", steps, me.steps);
	}

	private static void tapNpc(Host host, WorldPart.Npc npc) {
		int[] at = World.screenOf(npc.x, npc.y);
		host.tap(at[0], at[1] - 12);
	}
}
