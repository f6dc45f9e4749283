package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.WorldPart;

/**
 * A tap selects a monster (this one drawn beside the skill ring), the next tap walks
 * into reach and attacks; each blow shows its damage number, the monster strikes back with a bolt that
 * flies to the hero and costs HP, and the third blow kills it: it leaves the map.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttackTest {
	private static final int DAMAGE_YELLOW = 0xFFFFE63C, BOLT_CYAN = 0xFF3CE6E6;

	@Test
	public void selectAttackAndKillAMonster() throws Exception {
		WorldPart.Monster frog = WorldPart.map(1).monsters.get(1);
		frog.x = 10; // drawn beside the skill ring, where the ring window's box once took the tap
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		Object unit = World.unit(frog.uid);

		tapMonster(host, frog);
		host.expect(3000, "the first tap selects it", () -> unit == World.get(GameScene2.mapView, "target"));
		assertEquals("and does not attack", 30, frog.hp);

		tapMonster(host, frog);
		assertTrue("the second walks into reach and strikes", host.waitFor(10000, () -> frog.hp == 30 - WorldPart.HIT));
		assertTrue("the damage number shows", host.waitFor(3000, () -> World.seen(host, DAMAGE_YELLOW)));
		assertTrue("the monster's bolt flies", host.waitFor(3000, () -> World.seen(host, BOLT_CYAN)));
		assertEquals("and costs the hero HP", 100 - WorldPart.BLOW, World.shortOf(GameScene2.mapView, "hp"));
		host.shot("world_attack");

		tapMonster(host, frog);
		assertTrue(host.waitFor(5000, () -> frog.hp == 30 - 2 * WorldPart.HIT));
		host.waitMs(500);
		tapMonster(host, frog);
		assertTrue("the third blow kills it", host.waitFor(5000, () -> frog.hp == 0));
		assertTrue("it leaves the map after dying", host.waitFor(5000, () -> World.unit(frog.uid) == null));
		assertFalse(WorldPart.map(me.mapId).monsters.contains(frog));
	}

	private static void tapMonster(Host host, WorldPart.Monster frog) {
		Object u = World.unit(frog.uid);
		int[] at = World.screenOf(World.shortOf(u, "offsetX"), World.shortOf(u, "offsetY"));
		host.tap(at[0], at[1] - 8);
	}
}
