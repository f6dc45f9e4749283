package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.scene.Panel;

/**
 * The NPC shop (0x50, then 0xE004 -> CharacterPreviewScreen, asked for by the bag's 商店 service button)
 * lists its goods and opens again on a second talk; 购买 opens the quantity dialog (PurchaseDialog, layout 11), where a typed quantity is capped
 * by what the hero can pay (silver + bound silver); buying (routed 64) puts the goods in the bag and takes the
 * money the server holds; the items-gained popup shows beside the open shop.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShopBuyTest {
	@Test
	public void buysAsManyAsTheHeroCanPay() throws Exception {
		Host host = enter();
		talkTo(host, ItemPart.NPC_SHOP);
		assertTrue("the shop opens", host.waitFor(15000, () -> shopView() != null));
		Panel shop = shopView();
		assertTrue("it lists the goods", texts(shop).contains("红药") && texts(shop).contains("铁矿"));
		tap(host, shop, 8);
		host.expect(3000, "the shop closes", () -> shopView() == null);
		talkTo(host, ItemPart.NPC_SHOP);
		host.expect(15000, "the shop opens again on a second talk", () -> shopView() != null);
		shop = shopView();

		tap(host, find(rowOf(shop, "红药"), "购买"));
		assertTrue("the quantity dialog opens", host.waitFor(3000, () -> purchaseView() != null));
		Panel dialog = purchaseView();
		assertEquals("红药", text(dialog, 8));
		tap(host, dialog, 4);
		host.expect(3000, "+10 from 1 gives 10", () -> "100".equals(text(dialog, 7)));
		assertEquals("the box shows the quantity", "10", text(dialog, 6));
		tap(host, dialog, 6);
		host.type("500");
		assertEquals("500 x 10 is more than 1000 + 200: capped at 120", "120", text(dialog, 6));
		assertEquals("1200", text(dialog, 7));
		tap(host, dialog, 1);

		assertTrue("the server puts them on the stack", host.waitFor(3000, () -> held().count(2001) == 140));
		assertEquals("and takes all the silver", 0, held().silver + held().boundSilver);
		assertTrue("the client's bag holds the stack", host.waitFor(3000, () -> bagCount(0) == 140));
		assertTrue("the items-gained popup shows the red potion's icon beside the open shop", host.waitFor(2000,
				() -> gainedView() != null && host.screen().getPixel(gainedIconAt()[0], gainedIconAt()[1]) == 0xFFDC2828));
		assertTrue("the client holds the silver the server sent",
				host.waitFor(3000, () -> silver()[0] == 0 && silver()[1] == 0));
		host.expect(3000, "and so does the shop", () -> "0".equals(text(shopView(), 3)) && "0".equals(text(shopView(), 4)));
		assertNull("the dialog closed", purchaseView());
		host.shot("items_shop");

		// the shop, paused under the dialog, has the taps again: a second good's 购买
		tap(host, find(rowOf(shop, "蓝药"), "购买"));
		host.expect(3000, "the quantity dialog for a second good", () -> purchaseView() != null);
		assertEquals("蓝药", text(purchaseView(), 8));
	}
}
