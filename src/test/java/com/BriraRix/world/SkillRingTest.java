package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.stubs.SystemPart;
import com.BriraRix.stubs.WorldPart;

/**
 * Issue 9 job 5: the skill ring holds the learned skills. A skill tapped with no target asks for one,
 * and the next tap on a monster casts it there; with a target selected it casts at once; tapped again
 * while cooling down it is refused and nothing is sent; dragging the ring turns it to another page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillRingTest {
	@Test
	public void castTargetedSkillsFromTheRingAndTurnIt() throws Exception {
		Host host = World.enter(r -> {
			SystemPart.get().state(r).skillLevels[0] = 1;
			SystemPart.get().state(r).skillLevels[1] = 1;
		});
		WorldPart.Hero me = World.hero();
		Object ring = World.get(GameScene2.mapView, "mainConfig");
		assertTrue("the ring holds the two learned skills", host.waitFor(5000, () -> slot(ring, 1) != null));
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(1);

		tapSlot(host, ring, 1);
		assertSame("without a target the skill waits for one", slot(ring, 1), World.get(GameView.touchController, "skillSlot"));
		assertEquals(0, me.casts);
		tapMonster(host, frog);
		assertTrue("the next tap on a monster casts it there", host.waitFor(5000, () -> me.casts == 1));
		assertEquals(1, me.castRow);
		assertEquals(30 - WorldPart.SKILL_HIT, frog.hp);

		tapMonster(host, frog);
		assertSame(World.unit(frog.uid), World.get(GameScene2.mapView, "target"));
		tapSlot(host, ring, 0);
		assertTrue("with a target a skill casts at once", host.waitFor(5000, () -> me.casts == 2));
		assertEquals(0, me.castRow);
		tapSlot(host, ring, 0);
		host.waitMs(300);
		assertEquals("tapped again while cooling down it is refused", 2, me.casts);

		Object hero = ((Object[]) World.get(ring, "heroes"))[0];
		Object last = ((Object[]) World.get(ring, "heroes"))[3];
		host.drag(centreX(hero), centreY(hero), centreX(last), centreY(last));
		assertNotEquals("a drag turns the ring to another page", 0, World.shortOf(ring, "rotateIndex"));
		assertNotNull(World.get(ring, "skills"));
		host.shot("world_skill_ring");
	}

	static Object slot(Object ring, int k) {
		Object[] skills = (Object[]) World.get(ring, "skills");
		return skills == null ? null : skills[k];
	}

	private static int centreX(Object b) {
		return World.shortOf(b, "posX") + World.shortOf(b, "width") / 2;
	}

	private static int centreY(Object b) {
		return World.shortOf(b, "screenY") + World.shortOf(b, "height") / 2;
	}

	static void tapSlot(Host host, Object ring, int k) {
		Object b = ((Object[]) World.get(ring, "heroes"))[k];
		host.tap(centreX(b), centreY(b));
	}

	private static void tapMonster(Host host, WorldPart.Monster frog) {
		Object u = World.unit(frog.uid);
		int[] at = World.screenOf(World.shortOf(u, "offsetX"), World.shortOf(u, "offsetY"));
		host.tap(at[0], at[1] - 8);
	}
}
