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
 * A second tap on a bag item uses or equips it (routed 29); an item the hero's job, level or
 * sex cannot use, or a kind that is not used, is refused on the client with its message and never sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UseItemTest {
	@Test
	public void usesWhatTheHeroMayAndRefusesTheRestWithTheReason() throws Exception {
		Host host = enter();
		openBag(host);
		Object chatLine = Host.field(Host.field(com.BriraRix.scene.GameScene2.mapView, "gameUi"), "packetWriter");
		host.expect(6000, "no chat line shown", () -> Host.field(chatLine, "view") == null
				|| !(Boolean) Host.field(Host.field(chatLine, "view"), "visible"));
		android.graphics.Bitmap before = host.screen();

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
		assertTrue("the reason's line shows over the open bag and 菜单 bar",
				host.waitFor(2000, () -> changedUnderChatLine(before, host.screen())));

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

	/** Whether a pixel changed where the bar lies under the chat line's box (layout 119: x 100-350, to y 315). */
	private static boolean changedUnderChatLine(android.graphics.Bitmap before, android.graphics.Bitmap now) {
		for (int y = 295; y < 315; y++) {
			for (int x = 100; x < 350; x++) {
				if (before.getPixel(x, y) != now.getPixel(x, y)) {
					return true;
				}
			}
		}
		return false;
	}
}
