package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;

/**
 * The warehouse keeper (NPC 2) has the server open the warehouse (0xE009, layout 138),
 * which shows the bag and the pages the server holds; a bag item tapped twice is stored (0xEF); each move
 * closes the window, so the player talks again: the stored item tapped twice comes back (0xEE); a locked
 * page's cover unlocks it for gold (routed 21 to the 0xE009 target).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarehouseTest {
	@Test
	public void storeTakeBackAndUnlock() throws Exception {
		Host host = enter();
		talkTo(host, ItemPart.NPC_WAREHOUSE);
		assertTrue("the server opens the warehouse", host.waitFor(15000, () -> warehouseView() != null));
		assertTrue("it shows the bag", host.waitFor(5000, () -> "红宝石".equals(warehouseCell(-1, 7))));
		assertTrue("page 2 is locked", host.waitFor(3000, () -> shown(warehouseCover(1))));
		assertFalse("page 1 is open", shown(warehouseCover(0)));

		tapWarehouseCell(host, -1, 7);
		tapWarehouseCell(host, -1, 7);
		assertTrue("the ruby is stored", host.waitFor(5000, () -> held().storage[0] != null));
		assertEquals("红宝石", held().storage[0].name);
		assertNull(held().find("红宝石"));
		assertTrue("and leaves the bag", host.waitFor(5000, () -> bagItem(7) == null));
		assertTrue("a move closes the warehouse (0x80EF)", host.waitFor(5000, () -> warehouseView() == null));

		talkTo(host, ItemPart.NPC_WAREHOUSE);
		assertTrue("a second talk opens it again", host.waitFor(15000, () -> warehouseView() != null));
		assertTrue("the stored ruby shows", host.waitFor(5000, () -> "红宝石".equals(warehouseCell(0, 0))));
		tapWarehouseCell(host, 0, 0);
		tapWarehouseCell(host, 0, 0);
		assertTrue("the ruby comes back", host.waitFor(5000, () -> held().find("红宝石") != null));
		assertNull(held().storage[0]);
		assertTrue("and closes the warehouse (0x80EE)", host.waitFor(5000, () -> warehouseView() == null));
		assertTrue(host.waitFor(5000, () -> "红宝石".equals(bagName(7))));

		talkTo(host, ItemPart.NPC_WAREHOUSE);
		assertTrue(host.waitFor(15000, () -> warehouseView() != null && shown(warehouseCover(1))));
		int gold = held().gold;
		tapTab(host, warehouseTabs(), 1);
		tap(host, warehouseCover(1));
		assertTrue("page 2 unlocks", host.waitFor(5000, () -> held().storagePages == 2));
		assertEquals("for gold", gold - 10, held().gold);
		assertTrue(host.waitFor(5000, () -> window("仓库第2页已开启") != null));
		host.shot("items_warehouse");
	}
}
