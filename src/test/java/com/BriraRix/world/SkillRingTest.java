package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import android.view.MotionEvent;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.stubs.SystemPart;
import com.BriraRix.stubs.WorldPart;

/**
 * The skill ring holds the learned skills. A ground skill waits for a tap on the map
 * and hits the monsters next to that tile; a unit skill with no target waits for a tap on a monster;
 * tapped again while cooling down a skill is refused and nothing is sent; a finger that takes a slot
 * and swings it round the ring turns the ring to the next page, and back.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillRingTest {
	/** The icon colour of book row 0 (image 170, tools/assets_world.py). */
	static final int ICON_ROW0 = 0xFFE65A28;

	@Test
	public void castTargetedSkillsFromTheRing() throws Exception {
		Host host = World.enter(r -> {
			SystemPart.get().state(r).skillLevels[0] = 1;
			SystemPart.get().state(r).skillLevels[1] = 1;
		});
		WorldPart.Hero me = World.hero();
		Object ring = World.get(GameScene2.mapView, "mainConfig");
		assertTrue("the ring holds the two learned skills", host.waitFor(5000, () -> slot(ring, 1) != null));
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(1);

		tapSlot(host, ring, 1);
		host.expect(3000, "a ground skill waits for a tile", () -> slot(ring, 1) == World.get(GameView.touchController, "skillSlot"));
		assertEquals(0, me.casts);
		int[] tile = World.screenOf(frog.x - 1, frog.y);
		host.tap(tile[0], tile[1]);
		assertTrue("the next tap on the map casts it on that tile", host.waitFor(5000, () -> me.casts == 1));
		assertEquals(1, me.castRow);
		assertEquals(10, me.castKind);
		assertEquals(frog.x - 1, me.castX);
		assertTrue("hitting the monster next to it", host.waitFor(3000, () -> frog.hp == 30 - WorldPart.SKILL_HIT));
		Object own = World.get(GameScene2.mapView, "mapCamera");
		assertTrue("it costs MP, which the hero's MP bar shows", host.waitFor(3000, () -> me.mp == me.maxMp - WorldPart.SKILL_MP
				&& World.shortOf(World.get(own, "timerBar"), "shownValue") == World.shortOf(own, "timerWidth") * me.mp / me.maxMp));

		tapSlot(host, ring, 0);
		host.expect(3000, "a unit skill with no target waits for one", () -> slot(ring, 0) == World.get(GameView.touchController, "skillSlot"));
		host.expect(3000, "the bubble asking for a target", () -> World.get(GameView.touchController, "bubbleReady") == Boolean.TRUE);
		host.shot("world_skill_waiting"); // the cursor's group 4 (frame set 73) and the bubble draw
		tapMonster(host, frog);
		assertTrue("and the tap on a monster casts it there", host.waitFor(5000, () -> me.casts == 2));
		assertEquals(0, me.castRow);
		assertEquals(1, me.castKind);
		assertTrue(host.waitFor(3000, () -> frog.hp == 0));

		tapSlot(host, ring, 0);
		host.waitMs(300);
		assertEquals("tapped again while cooling down it is refused: nothing is sent", 2, me.casts);
		assertEquals("nor a target asked for", null, World.get(GameView.touchController, "skillSlot"));

		Object[] heroes = (Object[]) World.get(ring, "heroes");
		// the cooldown bar covers the icon for the skill's 1 s cooldown
		assertTrue("the first slot shows the learned skill's icon", host.waitFor(3000, () -> World.showsColour(host, heroes[0], ICON_ROW0)));
		swing(host, heroes[3], heroes[0]);
		assertTrue("swung from the last slot towards the first, the ring turns forward a page",
				host.waitFor(3000, () -> World.shortOf(ring, "rotateIndex") == 1));
		assertTrue("the next page's slots are empty", host.waitFor(3000, () -> World.get(heroes[0], "userData") == null));
		assertTrue("and the learned skill's icon is gone from the first slot", host.waitFor(3000, () -> !World.showsColour(host, heroes[0], ICON_ROW0)));
		swing(host, heroes[0], heroes[3]);
		assertTrue("swung back, it turns back to the first page", host.waitFor(3000, () -> World.shortOf(ring, "rotateIndex") == 0));
		assertTrue(host.waitFor(3000, () -> World.get(heroes[0], "userData") == slot(ring, 0)));
		assertTrue(host.waitFor(3000, () -> World.showsColour(host, heroes[0], ICON_ROW0)));
		host.shot("world_skill_ring");
	}

	/**
	 * A finger on slot from, moved a little (past HintThread.moveThreshold, still on the slot) until the
	 * ring has taken the drag, then swung in steps towards slot to until the page turns, and lifted.
	 */
	private static void swing(Host host, Object from, Object to) {
		Object ring = World.get(GameScene2.mapView, "mainConfig");
		int page = World.shortOf(ring, "rotateIndex");
		int x1 = centreX(from), y1 = centreY(from), x2 = centreX(to), y2 = centreY(to);
		double len = Math.hypot(x2 - x1, y2 - y1);
		int sx = (int) Math.round((x2 - x1) * 9 / len), sy = (int) Math.round((y2 - y1) * 9 / len);
		World.touch(host, MotionEvent.ACTION_DOWN, x1, y1);
		host.waitMs(100);
		World.touch(host, MotionEvent.ACTION_MOVE, x1 + sx, y1 + sy);
		assertTrue("the ring takes the drag", host.waitFor(3000, () -> World.shortOf(ring, "dragState") == 0
				&& World.get(GameView.touchController, "queueHead") == null));
		for (int i = 1; i <= 10 && World.shortOf(ring, "rotateIndex") == page; i++) {
			int x = x1 + (x2 - x1) * i / 10, y = y1 + (y2 - y1) * i / 10;
			World.touch(host, MotionEvent.ACTION_MOVE, x, y);
			host.waitFor(300, () -> World.shortOf(ring, "rotateIndex") != page);
		}
		World.touch(host, MotionEvent.ACTION_UP, x2, y2);
		host.waitMs(500);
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
