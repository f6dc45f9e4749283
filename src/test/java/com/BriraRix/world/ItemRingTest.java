package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.ItemPart;

/**
 * The item ring holds the potions of the bag with their counts; a tap on one uses it
 * as the bag does (the server takes one), and the count on the ring follows. Each slot's icon set holds the
 * frame group the slot shows before its icon comes (its place).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemRingTest {
	@Test
	public void useAPotionFromTheItemRing() throws Exception {
		Host host = World.enter();
		Object ring = World.get(GameScene2.mapView, "altConfig");
		Object counter = ((Object[]) World.get(ring, "heroIcons"))[0];
		assertTrue("the ring shows the red potions of the bag", host.waitFor(5000, () -> World.get(counter, "userData") != null));
		ItemPart.Holdings bag = ItemPart.get().holdings(World.ROLE);
		int before = count(bag, 2001);
		assertTrue("the bag holds some", before > 0);
		assertEquals(before, ((Number) World.get(counter, "userData")).intValue());
		Object[] slots = (Object[]) World.get(ring, "heroes");
		for (int k = 0; k < 3; k++) {
			Object slot = slots[k];
			int place = k;
			// a slot keeps the placeholder's group (its place) a moment after its icon set comes
			assertTrue("the icon set of slot " + k + " holds the group of its place", World.get(slot, "userData") == null
					|| host.waitFor(3000, () -> World.get(slot, "cacheEntry") != null
							&& ((Object[]) World.get(World.get(slot, "sprite"), "blocks")).length > place));
		}

		SkillRingTest.tapSlot(host, ring, 0);
		assertTrue("the server takes one", host.waitFor(5000, () -> count(bag, 2001) == before - 1));
		assertTrue("and the ring's count follows", host.waitFor(3000,
				() -> ((Number) World.get(counter, "userData")).intValue() == before - 1));
	}

	private static int count(ItemPart.Holdings h, int template) {
		int n = 0;
		for (ItemPart.Item i : h.bag) {
			if (i != null && i.id == template) {
				n += i.count;
			}
		}
		return n;
	}
}
