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
import com.BriraRix.scene.Panel;
import com.BriraRix.scene.WidgetGroup;

/**
 * A phone recharge card (tabs 1-3): a card number under 10 characters is refused on the screen and
 * nothing is sent; a good card and password go to the game server as routed 75 and its reply is shown; the
 * history tab (4) lists the orders the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopUpCardTest {
	@Test
	public void aCardIsCheckedSentAndListedInTheHistory() throws Exception {
		Host host = enter();
		openTopUp(host);
		assertTrue(host.waitFor(5000, () -> topUpView() != null));
		tapTab(host, topUpTabs(), 1);
		Panel page = topUpPage(1);
		WidgetGroup card = (WidgetGroup) page.findChildById(1);
		tap(host, card.findChildById(2)); // 20 yuan
		tap(host, card, 20);
		host.type("12345");
		tap(host, card, 21);
		host.type("654321");
		tap(host, page, 26);
		assertTrue("a short card number is refused", host.waitFor(3000, () -> "卡号不合法".equals(hint())));
		host.waitMs(300);
		assertEquals("nothing was sent", 0, held().topUps.size());

		tap(host, card, 20);
		host.type("1234567890123");
		tap(host, page, 26);
		assertTrue("the card goes to the server", host.waitFor(3000, () -> held().topUps.size() == 1));
		assertEquals("1234567890123", held().topUps.get(0).cardNumber);
		assertEquals(20, held().topUps.get(0).amount);
		assertTrue("its reply is shown", host.waitFor(3000, () -> window("已提交") != null));
		closeDialog(host, "已提交");

		tapTab(host, topUpTabs(), 4);
		assertTrue("the history lists the order the server holds",
				host.waitFor(3000, () -> topUpRecords().size() == 1));
		assertEquals(Arrays.asList("移动充值卡|20|200|待确认"), topUpRecords());
		host.shot("items_topup_card");
	}
}
