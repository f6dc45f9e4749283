/*
 * Runs two trades with a second player whom the stub server plays, both in one session. The first
 * hands over the sword and 20 gold, then checks the server's holdings for both sides and the
 * client's bag and gold. The second puts in the ruby and is cancelled, and the test then checks
 * that the ruby never moved. The gold read before the first trade is the baseline for the later
 * checks, and the second trade starts from the bag the first one left.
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
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.ItemPart;

/**
 * The player menu's 交易 on Alice (routed 68) -- the stand-in plays Alice, who
 * accepts (0xC7 opens TradeScreen, layout 42); the sword tapped in the trade's bag list and its
 * 交易 go in (0xC9), 出价 takes 20 gold on the keypad (layout 43, 0xCA), 确认 (routed 70) hands both
 * to Alice and closes the window. A second trade with the ruby put in is cancelled (取消): nothing moves.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TradeTest {
	@Test
	public void tradeConfirmedThenOneCancelled() throws Exception {
		Host host = SocialSteps.enter("itemtr01", ROLE, "Alice");
		// Waits until bag slot 2 holds an item, so the gold baseline is read from a loaded bag.
		assertTrue(host.waitFor(10000, () -> bagItem(2) != null));
		int gold = held().gold;
		SocialSteps.openMenuOn(host, "Alice");
		assertTrue("the player menu", host.waitFor(10000, () -> SocialSteps.playerMenu() != null));
		tap(host, SocialSteps.playerMenu(), 4);
		assertTrue("Alice accepts: the trade opens", host.waitFor(10000, () -> tradeView() != null));
		host.expect(3000, "the list shows 新手剑", () -> "新手剑".equals(cellName(tradeBag(), 2)));

		tapCell(host, tradeBag(), 2);
		assertTrue(host.waitFor(3000, () -> tradeItemView() != null));
		tap(host, tradeItemView(), 42);
		assertTrue("the sword goes in", host.waitFor(5000, () -> "新手剑".equals(cellName(tradeMine(), 0))));
		// The item leaves the trade's bag list, so its cell there reads as null.
		assertNull("and leaves the trade's bag list", cellName(tradeBag(), 2));

		tap(host, tradeView(), 10);
		assertTrue("出价 opens the keypad", host.waitFor(5000, () -> keypadView() != null));
		tap(host, keypadView(), 2);
		tap(host, keypadView(), 10);
		tap(host, keypadView(), 120);
		assertTrue("20 gold offered", host.waitFor(5000, () -> "20".equals(tradeGold())));

		tap(host, tradeView(), 11);
		assertTrue("确认 ends the trade", host.waitFor(5000, () -> tradeView() == null));
		ItemPart.Holdings alice = ItemPart.get().holdings("Alice");
		assertNull(held().find("新手剑"));
		assertNotNull("Alice has the sword", alice.find("新手剑"));
		// The server's gold is checked first; the client's own figure follows only after the
		// server's reply arrives.
		assertEquals(gold - 20, held().gold);
		assertTrue("the bag follows", host.waitFor(5000, () -> bagItem(2) == null && gold() == gold - 20));

		SocialSteps.openMenuOn(host, "Alice");
		assertTrue("the player menu", host.waitFor(10000, () -> SocialSteps.playerMenu() != null));
		tap(host, SocialSteps.playerMenu(), 4);
		assertTrue(host.waitFor(10000, () -> tradeView() != null));
		host.expect(3000, "the list shows 红宝石", () -> "红宝石".equals(cellName(tradeBag(), 6)));
		// The name is taken from the cell, so the later lookup in the holdings uses exactly the
		// string the client shows.
		String ruby = cellName(tradeBag(), 6);
		tapCell(host, tradeBag(), 6);
		assertTrue(host.waitFor(3000, () -> tradeItemView() != null));
		tap(host, tradeItemView(), 42);
		assertTrue(host.waitFor(5000, () -> cellName(tradeMine(), 0) != null));
		tap(host, tradeView(), 1);
		assertTrue("取消 closes it", host.waitFor(5000, () -> tradeView() == null));
		// The test waits for the server's trade record to read cancelled; only then is the ruby's
		// presence a real sign that nothing moved.
		assertTrue(host.waitFor(5000, () -> "cancelled".equals(ItemPart.get().trade(ROLE).result)));
		assertNotNull("nothing moved", held().find(ruby));
		host.shot("items_trade");
	}
}
