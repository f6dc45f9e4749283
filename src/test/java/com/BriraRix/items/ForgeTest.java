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
import com.BriraRix.scene.ItemSteps;
import com.BriraRix.scene.Panel;
import com.BriraRix.stubs.ItemPart;

/**
 * The bag's forge picture opens the forge (layout 14); the sword in the centre and a
 * ruby beside it show the cost and the success rate; with too little silver the start is refused on
 * the screen and nothing is sent; with enough the server adds a star and uses the ruby (cmd 224
 * mode 3, reply 0x80E0).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgeTest {
	@Test
	public void strengthenShowsTheRateRefusesTooLittleSilverAndAddsAStar() throws Exception {
		Host host = enter();
		Panel bagView = openBag(host);
		tap(host, bagView, 16);
		assertTrue("the forge opens", host.waitFor(5000, () -> forgeView() != null));
		host.expect(3000, "it lists what can be forged", () -> "新手剑".equals(ItemSteps.cellName(forgeList(), 0)));
		host.expect(3000, "the list shows 红宝石", () -> "红宝石".equals(ItemSteps.cellName(forgeList(), 4)));

		tapCell(host, forgeList(), 0);
		tapCell(host, forgeList(), 0);
		tapCell(host, forgeList(), 4);
		tapCell(host, forgeList(), 4);
		host.expect(3000, "the success rate is shown", () -> "1星:100%".equals(text(forgeView(), 4)));
		assertEquals("and the cost", "40", text(forgeView(), 2));

		ItemPart.get().setSilver(ROLE, 10, 200);
		assertTrue(host.waitFor(3000, () -> silver()[0] == 10));
		tap(host, forgeView(), 7);
		assertTrue("too little silver is refused", host.waitFor(3000, () -> window("非绑定银子已经不够了") != null));
		assertNotNull("nothing was used", held().find("红宝石"));
		closeDialog(host, "非绑定银子已经不够了");

		ItemPart.get().setSilver(ROLE, 1000, 200);
		assertTrue(host.waitFor(3000, () -> silver()[0] == 1000));
		tap(host, forgeView(), 7);
		assertTrue("the sword gets a star", host.waitFor(3000, () -> held().find("新手剑").star == 1));
		assertNull("the ruby is used", held().find("红宝石"));
		assertEquals("the cost is paid", 960, held().silver);
		assertTrue("the screen shows it done", host.waitFor(3000, () -> silver()[0] == 960));
		host.expect(3000, "the forge shows the silver left", () -> "960".equals(text(forgeView(), 10)));
		host.shot("items_forge");
		tap(host, forgeView(), 50);
		host.expect(3000, "关闭 closes the forge", () -> forgeView() == null);
	}
}
