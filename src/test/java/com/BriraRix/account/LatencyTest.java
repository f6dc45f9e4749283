package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.GameConstants;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.LatencyTestScreen;
import com.BriraRix.stubs.StubServers;

/**
 * The latency test (settings 测速 -> LatencyTestScreen, layout 47). The game server names
 * its host as a name and two lines; after the player agrees, each line gets ten probes (0x900A)
 * and shows its delay in ms, the fastest is preselected, and saving stores it as the preferred
 * address (a record named after the host name), through which the client then connects again.
 * Slow by nature: the screen probes once every 2 s, about 20 s a line.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LatencyTest {
	@Test
	public void linesAreTimedAndTheChoiceSaved() throws Exception {
		Host host = Host.start();
		host.enterWorld("pinger01", "Pinger");
		Acct.openSettings(host);
		Acct.tap(host, "测速");
		host.expect(8000, "the latency test", () -> LatencyTestScreen.instance != null
				&& Host.field(LatencyTestScreen.instance, "netSession") != null);
		LatencyTestScreen screen = LatencyTestScreen.instance;
		Object grid = Host.field(screen, "resultList");
		Object[][] cells = (Object[][]) Host.field(grid, "cells");
		assertEquals(2, ((Number) Host.field(grid, "rowCount")).intValue());
		assertEquals(GameConstants.channelNames[1], Host.field(cells[1][0], "caption"));
		assertEquals("the line in use", GameConstants.channelNames[0], Host.field(Host.field(screen, "rightPanel"), "name"));

		Acct.tap(host, "开始测速");
		Acct.expectDialog(host, "确认要测算吗");
		Acct.answer(host, 1);
		host.expect(70000, "both lines timed", () -> Host.field(screen, "timer") == null);
		host.shot("account-latency");
		int best = -1;
		int bestDelay = Integer.MAX_VALUE;
		for (int row = 0; row < 2; row++) {
			String shown = (String) Host.field(cells[row][1], "caption");
			assertTrue("a delay in ms: " + shown, shown.matches("\\d+ms"));
			int delay = Integer.parseInt(shown.replace("ms", ""));
			if (delay < bestDelay) {
				best = row;
				bestDelay = delay;
			}
		}
		String[] chosen = (String[]) Host.field(Host.field(screen, "resultPanel"), "lines");
		assertEquals("the fastest preselected", GameConstants.channelNames[best], chosen[0]);
		String line = (String) Host.field(cells[best][0], "tag");

		Acct.tap(host, "保存");
		host.expect(3000, "saved as the preferred address", () -> {
			byte[] saved = GameConnection.readFile("localhost");
			return saved != null && line.equals(GameConnection.readAsciiString(saved, 0));
		});
		host.expect(15000, "connected again", () -> StubServers.game().entries().size() == 2);
		assertEquals("Pinger/2", StubServers.game().entries().get(1));
		host.expect(10000, "in the world", Host::inWorld);
		assertEquals("through the preferred line", line, Host.field(GameScene2.connection, "host"));
	}
}
