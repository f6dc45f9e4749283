/*
 * Splits a stack of 30 ore through the split dialog, checking that the dialog's value stays within
 * its bounds and that both the server's bag and the client's cells end with two stacks.
 */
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
import com.BriraRix.stubs.ItemPart;

/**
 * The split button (13) opens the split dialog (layout 96) at half the stack; the steppers stay
 * within 1..count-1; confirming (27) sends routed 30 and the bag shows the two stacks the server holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SplitStackTest {
	@Test
	public void splitsTheOreStackIntoTwo() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);
		tapSlot(host, 8); // 铁矿 x30
		tap(host, bagView, 13);
		assertTrue("the split dialog opens", host.waitFor(3000, () -> shown(splitView())));
		assertEquals("铁矿", text(splitView().findChildById(21)));
		// 15 is half of the 30 in the stack.
		assertEquals("it starts at half the stack", "15", text(splitView().findChildById(22)));
		tap(host, splitView(), 26);
		tap(host, splitView(), 26);
		// From 15, the first +10 gives 25 and the second is held at 29, which is count − 1.
		host.expect(3000, "+10 twice stops below the stack", () -> "29".equals(text(splitView().findChildById(22))));
		tap(host, splitView(), 24);
		tap(host, splitView(), 24);
		tap(host, splitView(), 23);
		// 29 − 10 − 10 − 1 = 8, if 24 steps down by ten and 23 by one.
		host.expect(3000, "stepped down to 8", () -> "8".equals(text(splitView().findChildById(22))));
		tap(host, splitView(), 27);

		// The split-off part lands in slot 9, the cell after the ore's slot 8.
		assertTrue("the server holds two stacks", host.waitFor(3000, () -> held().bag[9] != null));
		ItemPart.Item rest = held().bag[8], part = held().bag[9];
		// 30 − 8 = 22 stays in the original stack.
		assertEquals(22, rest.count);
		assertEquals(8, part.count);
		assertTrue("the bag shows both", host.waitFor(3000, () -> cellCount(8) == 22 && cellCount(9) == 8));
		assertTrue("the dialog closed", !shown(splitView()));
		host.shot("items_split");
	}
}
