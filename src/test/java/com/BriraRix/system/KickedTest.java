package com.BriraRix.system;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.StubServers;

/**
 * The same role entering the world from another device kicks this one: the server
 * sends 0xE7, the client ends its connection without reconnecting and shows the kicked dialog
 * (layout 72), which 确定 closes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KickedTest {
	private static final String KICKED = "您的帐号在别处登录，已断开连接。";

	@Test
	public void secondEntryOfTheRoleKicksTheFirst() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "kick0001", "Kickee");
		try (Socket other = new Socket(InetAddress.getLoopbackAddress(), StubServers.GAME_PORT)) {
			other.getOutputStream().write(enterWorld(host.account, host.password, host.roleName));
			other.getOutputStream().flush();
			assertTrue("kicked dialog", Sys.shows(host, KICKED, 5000));
			assertFalse("connection ended", Host.inWorld());
			host.waitMs(2500);
			assertFalse("no reconnect after a kick", Host.inWorld());
			host.shot("system_kicked");
			Sys.tap(host, "确定");
			host.expect(3000, "确定 closes it", () -> Sys.find(KICKED) == null);
		}
	}

	/** The other device's 0x0006 (GameConnection.sendEnterWorld): account, password, role, step 0. */
	private static byte[] enterWorld(String account, String password, String role) {
		byte[] p = new byte[120];
		p[0] = 120;
		p[2] = 6;
		utf16(account, p, 4);
		utf16(password, p, 38);
		utf16(role, p, 56);
		return p;
	}

	private static void utf16(String s, byte[] p, int at) {
		for (int i = 0; i < s.length(); i++) {
			p[at + 2 * i] = (byte) s.charAt(i);
			p[at + 2 * i + 1] = (byte) (s.charAt(i) >> 8);
		}
	}
}
