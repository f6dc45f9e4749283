package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Panel;

/** The sort button (14, routed 31) packs the bag; the cells show the order the server holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SortBagTest {
	@Test
	public void sortingPacksTheBagInTheServersOrder() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);
		tapSlot(host, 2);
		tapSlot(host, 2); // the sword is equipped: a gap at slot 2
		host.expect(3000, "the equipped sword's cell emptied", () -> cellItem(2) == null);
		tap(host, bagView, 14);
		assertTrue("the quest item comes first", host.waitFor(3000, () -> "密信".equals(cellName(0))));
		for (int s = 0; s < 8; s++) {
			assertEquals("slot " + s, held().bag[s].name, cellName(s));
		}
		assertNull("no gap is left", cellItem(8));
		host.shot("items_sort");
	}
}
