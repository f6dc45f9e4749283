package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Panel;

/**
 * Main menu 2 opens the bag with what the server holds; a first tap on an item opens its
 * detail popup (ItemDetailPanel, layout 6); its 详情 button asks the server (routed 33) and the details
 * (0xA9 -> layout 25) show the item's text.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BagDetailsTest {
	@Test
	public void theBagShowsTheItemsAndTheirDetails() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);
		assertTrue("main menu 2 opens the bag", shown(bagView));
		for (int s = 0; s < 9; s++) {
			assertEquals("slot " + s, held().bag[s].name, cellName(s));
		}
		assertEquals("a stack shows its count", 20, cellCount(0));
		assertEquals("1000", text(bagView, 3));

		tapSlot(host, 7); // 红宝石
		assertTrue("a first tap opens the detail popup", host.waitFor(3000, () -> detailView() != null));
		assertEquals("红宝石", text(detailView(), 1));
		tap(host, detailView(), 44);
		assertTrue("the details show the item's text", host.waitFor(3000, () -> window("可镶嵌的宝石") != null));
		assertTrue(texts(window("可镶嵌的宝石")).contains("红宝石"));
		assertEquals("nothing was used", 1, held().count(2008));
		host.shot("items_details");
	}
}
