package com.BriraRix.items;

import static com.BriraRix.scene.ItemSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.ItemSteps;
import com.BriraRix.stubs.ItemPart;

/**
 * The drill stone and the sapphire are bought from the grocer's shop; the
 * jeweller's talk opens the sockets window (0xE006, SocketScreen, layout 24). Page 1
 * drills a hole into the sword with a drill stone (cmd 224 mode 4; the holes come by 225 / 0x80E1),
 * page 2 inlays a sapphire into that hole (mode 5).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SocketsTest {
	@Test
	public void drillAHoleThenInlayAGem() throws Exception {
		Host host = enter();
		buy(host, "开孔石", "蓝宝石");
		openSockets(host);
		assertTrue("the server opens the sockets window", host.waitFor(15000, () -> socketView() != null));
		host.expect(3000, "the list shows 新手剑", () -> "新手剑".equals(ItemSteps.cellName(socketList(), 0)));
		host.expect(3000, "the list shows 开孔石", () -> "开孔石".equals(ItemSteps.cellName(socketList(), 4)));

		tapCell(host, socketList(), 0);
		tapCell(host, socketList(), 0);
		expectSockets(host, 10000, "the holes of the sword come from the server", () -> holesShown());
		tapCell(host, socketList(), 4);
		tapCell(host, socketList(), 4);
		expectSockets(host, 3000, "the stone is put in", () -> socketStone() != null);
		expectSockets(host, 3000, "the cost is shown", () -> "60".equals(text(socketView(), 2)));
		tap(host, onPage(tabsOf(socketView()), 16));
		expectSockets(host, 3000, "the stone taken back, no cost is shown",
				() -> socketStone() == null && "".equals(text(socketView(), 2)));
		tapCell(host, socketList(), 4);
		tapCell(host, socketList(), 4);
		expectSockets(host, 3000, "the stone is put back", () -> "60".equals(text(socketView(), 2)));
		tap(host, socketView(), 7);
		assertTrue("a hole is drilled", host.waitFor(3000, () -> held().find("新手剑").sockets == 1));
		assertEquals("the stone is used", 0, held().count(ItemPart.DRILL));
		host.expect(3000, "the window shows the silver left", () -> String.valueOf(held().silver).equals(text(socketView(), 10)));
		// The client takes the drill's answer (0x80E0) and the sword's new holes (0x80E1) after the
		// stand-in has changed its holdings: the page may change only once the window shows them.
		expectSockets(host, 5000, "the window shows the drilled hole",
				() -> socketReady() && holesShown() && socketHoles() == 1 && socketHole() == 1);

		tapTab(host, tabsOf(socketView()), 1);
		expectSockets(host, 3000, "the inlay page is shown", () -> socketPage() == 2);
		tapCell(host, socketList(), 0);
		tapCell(host, socketList(), 0);
		expectSockets(host, 10000, "the sword and its holes are shown", () -> holesShown());
		expectSockets(host, 3000, "the empty hole is chosen", () -> socketHole() == 0);
		tapCell(host, socketList(), 5);
		tapCell(host, socketList(), 5);
		expectSockets(host, 3000, "the sapphire is put in", () -> socketStone() != null);
		tap(host, socketView(), 7);
		assertTrue("the sapphire sits in the hole",
				host.waitFor(3000, () -> held().find("新手剑").gems[0] == ItemPart.SAPPHIRE));
		assertEquals(0, held().count(ItemPart.SAPPHIRE));
		host.shot("items_sockets");
		tap(host, socketView(), 50);
		host.expect(3000, "关闭 closes the sockets window", () -> socketView() == null);
	}
}
