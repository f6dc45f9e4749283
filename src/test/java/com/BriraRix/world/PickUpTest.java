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
 * Issue 9 job 11: a tap on a dropped box opens its pick-up list (layout 13), after a walk when it is
 * out of reach; a tap
 * on a row takes the item: it goes into the bag, the box leaves the map and the list closes. With the
 * bag full the pick-up is refused: the list closes and the chat says why, and the box stays.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PickUpTest {
	static final int RED_POTION = 2001;

	@Test
	public void pickUpFromABoxAndAFullBagRefusesIt() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		WorldPart world = WorldPart.of(StubServers.game());
		ItemPart.Holdings bag = ItemPart.get().holdings(World.ROLE);
		int before = bag.count(RED_POTION);

		WorldPart.Other box = world.dropBox(me.mapId, me.x - 4, me.y, RED_POTION, 3);
		GridView list = open(host, box);
		assertTrue("out of reach the hero walks to the box first", me.steps > 0);
		assertEquals("the list shows the box's item", "红药", World.get(((Object[][]) World.get(list, "cells"))[0][0], "caption"));
		host.shot("world_pick_up");
		SocialSteps.tapCell(host, list, 0, 0);
		assertTrue("the item goes into the bag", host.waitFor(5000, () -> bag.count(RED_POTION) == before + 3));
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
		WorldPart.Other second = world.dropBox(me.mapId, me.x - 1, me.y, RED_POTION, 1);
		SocialSteps.tapCell(host, open(host, second), 0, 0);
		assertTrue("with a full bag the list closes", host.waitFor(5000, () -> pickUpList() == null));
		assertTrue("and the chat says why", host.waitFor(3000, () -> SocialSteps.overlay() != null
				&& SocialSteps.text(SocialSteps.overlay()).contains("您的背包已满")));
		assertEquals(1, MapPart.of(StubServers.game()).state(World.ROLE).refused);
		assertEquals("nothing more came into the bag", before + 3, bag.count(RED_POTION));
		assertTrue("the box stays", World.unit(second.uid) != null);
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
