/*
 * Drives the bag's sell flow against the stub server in one session and checks the silver and
 * items the server holds after each step. The three cases run in order: a quest item refused with
 * a dialog, an ordinary stack sold at once, and a valuable item sold only after a second question.
 * Each later silver figure builds on the sale before it.
 */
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
import com.BriraRix.scene.Panel;

/**
 * Sell (button 15 -> layout 95 -> 33 -> routed 35) pays the stack's price in silver; a valuable
 * item (cell frame >= 3) asks again (ConnectScreen, layout 80) before it is sold; a quest item is refused.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SellItemTest {
	@Test
	public void sellsForSilverAsksForTheValuableAndRefusesTheQuestItem() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);

		tapSlot(host, 6); // 密信, a quest item
		tap(host, bagView, 15);
		assertTrue("the quest item is refused", host.waitFor(3000, () -> window("任务物品不能贱卖") != null));
		assertNotNull(held().find("密信"));
		closeDialog(host, "任务物品不能贱卖");

		tapSlot(host, 1); // 蓝药 x5, price 10
		tap(host, bagView, 15);
		assertTrue("the sell dialog opens", host.waitFor(3000, () -> Host.onTop(sellView())));
		assertEquals("蓝药", text(sellView().findChildById(31)));
		assertEquals("×5", text(sellView().findChildById(32)));
		tap(host, sellView(), 33);
		// 1050 is the starting 1000 plus the whole stack of 5 at 10 each.
		assertTrue("sold: the server pays 5 x 10", host.waitFor(3000, () -> held().silver == 1050));
		assertNull(held().find("蓝药"));
		assertTrue("its cell empties", host.waitFor(3000, () -> cellItem(1) == null));

		tapSlot(host, 7); // 红宝石, valuable
		tap(host, bagView, 15);
		host.expect(3000, "the sell dialog", () -> Host.onTop(sellView()));
		tap(host, sellView(), 33);
		assertTrue("the valuable item asks again",
				host.waitFor(3000, () -> shown(confirmSaleView())));
		// Silver still at 1050 shows that the first 33 only opened the question and sold nothing.
		assertEquals("not sold before the confirmation", 1050, held().silver);
		tap(host, confirmSaleView(), 34);
		// 1550 − 1050 = 500, the ruby's price, paid only after 34 confirms.
		assertTrue("confirmed: sold for 500", host.waitFor(3000, () -> held().silver == 1550));
		assertNull(held().find("红宝石"));
		host.shot("items_sell");
	}
}
