package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

/**
 * Issue 10 job 2: a second tap on a bag item uses or equips it (routed 29); an item the hero's job, level or
 * sex cannot use, or a kind that is not used, is refused on the client with its message and never sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UseItemTest {
	@Test
	public void usesWhatTheHeroMayAndRefusesTheRestWithTheReason() throws Exception {
		Host host = enter();
		openBag(host);

		String[][] refused = { { "3", "职业不符合" }, { "4", "等级不够" }, { "5", "性别不符合" },
				{ "8", "不能使用该类型物品" } };
		for (String[] r : refused) {
			int slot = Integer.parseInt(r[0]);
			String name = cellName(slot);
			tapSlot(host, slot);
			tapSlot(host, slot);
			assertTrue(name + " refused: " + r[1], host.waitFor(3000, () -> chat().contains(r[1])));
			assertNotNull(name + " stays in the bag the server holds", held().find(name));
		}

		tapSlot(host, 0);
		tapSlot(host, 0);
		assertTrue("a potion used: the server holds one less",
				host.waitFor(3000, () -> held().count(2001) == 19));
		assertTrue("and the cell shows it", host.waitFor(3000, () -> cellCount(0) == 19));

		tapSlot(host, 2);
		tapSlot(host, 2);
		assertTrue("the sword is equipped: it leaves the bag", host.waitFor(3000, () -> held().find("新手剑") == null));
		assertTrue("its cell empties", host.waitFor(3000, () -> cellItem(2) == null));
		assertEquals("the ore was never sent for use", 30, held().count(2009));
		assertNull(dialogText(0));
		host.shot("items_use");
	}
}
