package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.SystemPart;
import com.BriraRix.stubs.WorldPart;

/**
 * The item details' 快捷 opens the quick slots (LoadScene, layout 15); a tap on slot 4
 * puts the red potion there (0x52), and the server's ring (0x80AD) fills the item ring of the HUD.
 * The same for a skill: learned in the skill book, its details' 快捷 opens the skill slots (layout 16),
 * and slot 3 takes it (0x52 with the skill's kind, ring 0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuickSlotTest {
	@Test
	public void putAPotionOnAQuickSlot() throws Exception {
		Host host = enter();
		assertTrue("the item ring holds the potions", host.waitFor(5000, () -> itemRingSlot(0) == 2001));
		openBag(host);
		tapSlot(host, 0);
		assertTrue(host.waitFor(3000, () -> detailView() != null));
		tap(host, detailView(), 42);
		assertTrue("快捷 opens the quick slots", host.waitFor(5000, () -> quickSlotView() != null));
		tap(host, quickSlotView(), 4);
		assertTrue("the server puts it on slot 4", host.waitFor(3000, () -> ItemPart.get().ring(ROLE)[3] == 2001));
		assertEquals("and off slot 1", 0, ItemPart.get().ring(ROLE)[0]);
		assertTrue("the HUD ring shows it there", host.waitFor(3000, () -> itemRingSlot(3) == 2001));
		assertEquals(0, itemRingSlot(0));
		assertTrue("the quick slots close", quickSlotView() == null);
		host.shot("items_quickslot");

		// a skill: the book (main menu 技能) learns 重击, its details' 快捷 opens the skill slots
		tap(host, bagView(), 10);
		menu(host, 7);
		assertTrue(host.waitFor(5000, () -> word("学习") != null));
		tapWord(host, "学习");
		assertTrue(host.waitFor(5000, () -> SystemPart.get().state(ROLE).skillLevels[0] == 1));
		tapWord(host, "重击");
		assertTrue("the skill's details", host.waitFor(5000, () -> word("技能详情") != null));
		tapWord(host, "快捷");
		assertTrue("快捷 opens the skill slots", host.waitFor(5000, () -> skillSlotView() != null));
		tap(host, skillSlotView(), 3);
		WorldPart.Hero me = WorldPart.of(StubServers.game()).hero(ROLE);
		assertTrue("the server puts 重击 (row 0) on slot 3", host.waitFor(5000, () -> me.skillRing[2] == 0));
		assertTrue("the HUD skill ring shows it", host.waitFor(5000, () -> skillRingSlot(2) != null));
		assertTrue("the skill slots close", skillSlotView() == null);
	}
}
