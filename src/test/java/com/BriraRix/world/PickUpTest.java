package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.GridView;
import com.BriraRix.scene.Panel;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.MapPart;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * A killed monster leaves a box; a tap on it opens its pick-up list (layout 13), after
 * a walk when it is out of reach; a tap on a row takes the item: it goes into the bag, the box leaves
 * the map and the list closes. With the bag full the pick-up is refused: the list closes and the chat
 * says why, and the box stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickUpTest {
	static final int RED_POTION = 2001;

	@Test
	public void pickUpFromAKilledMonstersBoxAndAFullBagRefusesIt() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		ItemPart.Holdings bag = ItemPart.get().holdings(World.ROLE);
		int before = bag.count(RED_POTION);

		WorldPart.Other box = kill(host, WorldPart.map(me.mapId).monsters.get(1));
		int[] away = World.screenOf(8, 10);
		host.tap(away[0], away[1]);
		host.expect(15000, "the hero walks off", () -> me.x == 8 && me.y == 10);
		int steps = me.steps;
		GridView list = open(host, box);
		assertTrue("out of reach the hero walks to the box first", me.steps > steps);
		assertEquals("the list shows the box's item", "红药", World.get(((Object[][]) World.get(list, "cells"))[0][0], "caption"));
		host.shot("world_pick_up");
		SocialSteps.tapCell(host, list, 0, 0);
		assertTrue("the item goes into the bag", host.waitFor(5000, () -> bag.count(RED_POTION) == before + 1));
		assertTrue("the box leaves the map", host.waitFor(5000, () -> World.unit(box.uid) == null));
		assertTrue("and the list closes", host.waitFor(3000, () -> pickUpList() == null));

		for (int i = 0; i < bag.bag.length; i++) {
			if (bag.bag[i] == null) {
				ItemPart.Item stone = new ItemPart.Item();
				stone.id = ItemPart.STONE;
				stone.name = "石头";
				stone.count = 1;
				stone.slot = i;
				bag.bag[i] = stone;
			}
		}
		// the box tapped in reach where the monster died: the dead unit no longer takes the tap
		WorldPart.Other second = kill(host, WorldPart.map(me.mapId).monsters.get(0));
		SocialSteps.tapCell(host, open(host, second), 0, 0);
		assertTrue("with a full bag the list closes", host.waitFor(5000, () -> pickUpList() == null));
		assertTrue("and the chat says why", host.waitFor(3000, () -> SocialSteps.overlay() != null
				&& SocialSteps.text(SocialSteps.overlay()).contains("您的背包已满")));
		assertEquals(1, MapPart.of(StubServers.game()).state(World.ROLE).refused);
		assertEquals("nothing more came into the bag", before + 1, bag.count(RED_POTION));
		assertTrue("the box stays", World.unit(second.uid) != null);
	}

	/** Kills the monster as a player does (a tap selects it, each tap after strikes); returns the box it leaves. */
	private static WorldPart.Other kill(Host host, WorldPart.Monster frog) {
		Object unit = World.unit(frog.uid);
		tapUnit(host, unit);
		host.expect(5000, "the monster selected", () -> World.get(GameScene2.mapView, "target") == unit);
		while (frog.hp > 0) {
			int hp = frog.hp;
			tapUnit(host, unit);
			host.expect(10000, "a blow", () -> frog.hp < hp);
			host.waitMs(500);
		}
		host.expect(5000, "the monster leaves the map", () -> World.unit(frog.uid) == null);
		WorldPart world = WorldPart.of(StubServers.game());
		WorldPart.Other[] box = new WorldPart.Other[1];
		host.expect(5000, "a box where it died", () -> {
			for (Object u : World.units()) {
				WorldPart.Other o = world.other(((Number) World.get(u, "uid")).longValue());
				if (o != null && o.box && o.x == frog.x && o.y == frog.y) {
					box[0] = o;
				}
			}
			return box[0] != null;
		});
		return box[0];
	}

	private static void tapUnit(Host host, Object u) {
		int[] at = World.screenOf(World.shortOf(u, "offsetX"), World.shortOf(u, "offsetY"));
		host.tap(at[0], at[1] - 8);
	}

	/** Taps a box next to the hero; returns its pick-up list once shown. */
	private static GridView open(Host host, WorldPart.Other box) {
		assertTrue("the box appears", host.waitFor(5000, () -> World.unit(box.uid) != null));
		host.waitMs(500);
		int[] at = World.screenOf(box.x, box.y);
		host.tap(at[0], at[1] - 4);
		assertTrue("its pick-up list opens", host.waitFor(10000, () -> pickUpList() != null));
		host.waitMs(300);
		return (GridView) pickUpList().findChildById(1);
	}

	/** The shown pick-up list (window 13), or null. */
	private static Panel pickUpList() {
		return GameView.engine.findWindow((short) 13);
	}
}
