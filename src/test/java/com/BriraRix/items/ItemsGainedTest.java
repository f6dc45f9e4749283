package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.scene.Panel;

/**
 * When the bag grows (0x40, here after buying into an emptied slot), the items-gained popup
 * (TradeItemPanel, layout 36) lists what came in with the amount gained, and hides itself after 3 s.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsGainedTest {
	@Test
	public void theBagGrowingShowsWhatCameIn() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);
		tapSlot(host, 1); // 蓝药 x5: sold, its slot empties
		tap(host, bagView, 15);
		host.expect(3000, "the sell dialog", () -> Host.onTop(sellView()));
		tap(host, sellView(), 33);
		assertTrue(host.waitFor(3000, () -> cellItem(1) == null));
		assertTrue("selling shows no gain", gainedView() == null);

		tap(host, bagView, 10);
		talkTo(host, ItemPart.NPC_SHOP);
		host.expect(15000, "the shop", () -> Host.onTop(shopView()));
		tap(host, find(rowOf(shopView(), "蓝药"), "购买"));
		host.expect(3000, "the purchase dialog", () -> Host.onTop(purchaseView()));
		tap(host, purchaseView(), 2);
		tap(host, purchaseView(), 2);
		tap(host, purchaseView(), 1);

		assertTrue("the popup shows", host.waitFor(3000, () -> gainedView() != null));
		assertEquals(Arrays.asList("蓝药 x3"), gainedRows());
		assertEquals("蓝药", cellName(1));
		host.shot("items_gained");
		// the popup hands on the touches off its row: the shop, which has the focus back, closes
		tap(host, shopView(), 8);
		host.expect(2000, "the shop closes", () -> shopView() == null);
		int[] icon = gainedIconAt();
		assertEquals("the popup's row shows the blue potion's icon", 0xFF2850DC, host.screen().getPixel(icon[0], icon[1]));
		assertTrue("it hides by itself", host.waitFor(6000, () -> gainedView() == null));
	}
}
