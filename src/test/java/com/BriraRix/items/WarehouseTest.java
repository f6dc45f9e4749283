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
 * Issue 10 job 7: the warehouse (0xE009 from the server, asked for by the bag's 仓库 service button, layout 138)
 * shows the bag and the pages the server holds; a bag item tapped twice is stored (0xEF), a stored item tapped
 * twice comes back (0xEE); a locked page's cover unlocks it for gold (routed 21 to the 0xE009 target).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WarehouseTest {
	@Test
	public void storesAnItem() throws Exception {
		Host host = enter();
		talkTo(host, ItemPart.NPC_WAREHOUSE);
		assertTrue("the server opens the warehouse", host.waitFor(15000, () -> warehouseView() != null));
		assertEquals("it shows the bag", "红宝石", warehouseCell(-1, 7));
		assertTrue("page 2 is locked", host.waitFor(3000, () -> shown(warehouseCover(1))));
		assertFalse("page 1 is open", shown(warehouseCover(0)));

		tapWarehouseCell(host, -1, 7);
		tapWarehouseCell(host, -1, 7);
		assertTrue("the ruby is stored", host.waitFor(3000, () -> held().storage[0] != null));
		assertEquals("红宝石", held().storage[0].name);
		assertNull(held().find("红宝石"));
		assertTrue("and leaves the bag", host.waitFor(3000, () -> bagItem(7) == null));

		// taking it back and unlocking a page need the warehouse NPC to answer a second talk: not yet
		host.shot("items_warehouse");
	}
}
