package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.ItemSteps;
import com.BriraRix.stubs.ItemPart;

/**
 * The paper and the stone are bought from the grocer's shop; the smith's talk
 * opens the craft window (0xE005, CraftPanel, layout 23). Page 1 draws a
 * blueprint of the sword on a paper (cmd 224 mode 0), page 2 crafts the sword again from that
 * blueprint and a forging stone (mode 1); the materials are used up. The window shows the bound
 * silver (9) and the silver (10), and the cost is paid from the purse the tick (3) chooses.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CraftTest {
	@Test
	public void drawABlueprintThenCraftTheEquipment() throws Exception {
		Host host = enter();
		buy(host, "图纸", "打造石");
		openCraft(host);
		assertTrue("the server opens the craft window", host.waitFor(15000, () -> craftView() != null));
		host.expect(3000, "the list shows 新手剑", () -> "新手剑".equals(ItemSteps.cellName(craftList(), 0)));
		host.expect(3000, "the list shows 图纸", () -> "图纸".equals(ItemSteps.cellName(craftList(), 5)));
		int silver = held().silver;
		assertEquals("the window shows the bound silver", String.valueOf(held().boundSilver), text(craftView(), 9));
		assertEquals("and the silver", String.valueOf(silver), text(craftView(), 10));

		tapCell(host, craftList(), 0);
		tapCell(host, craftList(), 0);
		// a tap is handled at the last press's point: the next cell's press waits for this one
		host.expect(3000, "the sword is placed", () -> placed("paperSlot"));
		tapCell(host, craftList(), 5);
		tapCell(host, craftList(), 5);
		host.expect(3000, "the cost is shown", () -> "60".equals(text(craftView(), 2)));
		tap(host, craftView(), 7); // paid with silver
		assertTrue("the sword is drawn into a blueprint", host.waitFor(3000,
				() -> "新手剑图谱".equals(held().bag[2] == null ? null : held().bag[2].name)));
		assertEquals("from the silver", silver - 60, held().silver);
		assertEquals("the paper is used", 0, held().count(ItemPart.PAPER));

		tapTab(host, tabsOf(craftView()), 1);
		assertTrue(host.waitFor(3000, () -> "新手剑图谱".equals(ItemSteps.cellName(craftList(), 0))));
		tapCell(host, craftList(), 0);
		tapCell(host, craftList(), 0);
		host.expect(3000, "the blueprint is placed", () -> placed("drawSlot2"));
		tapCell(host, craftList(), 6);
		tapCell(host, craftList(), 6);
		host.expect(3000, "the cost is shown", () -> text(craftView(), 2).matches("\\d+"));
		int cost = Integer.parseInt(text(craftView(), 2));
		ItemPart.get().setSilver(ROLE, 10, 200);
		host.expect(3000, "silver 10, bound silver 200", () -> silver()[0] == 10);
		tap(host, craftView(), 3); // pay with bound silver
		tap(host, craftView(), 7);
		assertTrue("the blueprint is crafted into the sword", host.waitFor(3000,
				() -> "新手剑".equals(held().bag[2] == null ? null : held().bag[2].name)));
		assertEquals("the stone is used", 0, held().count(ItemPart.STONE));
		assertEquals("the bound silver pays", 200 - cost, held().boundSilver);
		host.expect(3000, "the window shows the bound silver left", () -> String.valueOf(200 - cost).equals(text(craftView(), 9)));
		assertNull(held().find("新手剑图谱"));
		host.shot("items_craft");
		tap(host, craftView(), 50);
		host.expect(3000, "关闭 closes the craft window", () -> craftView() == null);
	}

	private static boolean placed(String slot) {
		return Host.field(Host.field(craft(), slot), "userData") != null;
	}
}
