package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.TimedTipDialog;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.SystemPart;

/**
 * The waiting tip while the connection is out, and the server-closed dialog. The
 * game server's connections break (the stand-in stops): the client shows its waiting tip and keeps
 * reconnecting; the server comes back: it enters again (step 2) and the tip goes. Then the server
 * closes (0xEB): the client ends its connection without reconnecting and shows layout 74.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConnectionEndTest {
	private static final String CLOSED = "服务器已关闭，连接已断开。";

	@Test
	public void reconnectTipThenServerClosed() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "close001", "Closer");
		StubServers.game().stop();
		assertTrue("waiting tip while out", host.waitFor(3000,
				() -> TimedTipDialog.instance != null && Sys.find("正在连接服务器") != null));
		host.shot("system_reconnecting");
		StubServers.game().start();
		assertTrue("back in the world, tip gone", host.waitFor(8000, () -> TimedTipDialog.instance == null));
		assertTrue(Host.inWorld());

		assertEquals(1, SystemPart.get().closeServer());
		assertTrue("server-closed dialog", Sys.shows(host, CLOSED, 3000));
		assertFalse(Host.inWorld());
		host.waitMs(2500);
		assertFalse("no reconnect after the server closed", Host.inWorld());
		assertNull("no waiting tip", TimedTipDialog.instance);
		host.shot("system_closed");
		Sys.tap(host, "确定");
		host.expect(3000, "确定 closes it", () -> Sys.find(CLOSED) == null);
	}
}
