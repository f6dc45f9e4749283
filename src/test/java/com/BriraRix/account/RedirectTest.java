package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.StubServers;

/**
 * Redirect: the server sends the role on to another host (0x22, then 0x2006, each with
 * the host and port to use: here the stand-in's own address as it listens); the client connects
 * there and enters the world again (0x22 as a redirect, step 3; 0x2006 as a fresh entry, step 0),
 * and is in the world on that host, the old connection closed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RedirectTest {
	@Test
	public void redirectedToAnotherHost() throws Exception {
		Host host = Host.start();
		host.enterWorld("mover001", "Mover");
		host.expect(10000, "entered", () -> StubServers.game().entries().size() == 1);
		// the hero's info (0x8006 is followed by it) names the role a redirect enters with
		host.expect(10000, "the hero's info",
				() -> GameScene2.mapView != null && "Mover".equals(Host.field(GameScene2.mapView, "displayName")));
		String address = StubServers.game().getHost();
		int port = StubServers.game().getPort();

		assertEquals(1, StubServers.game().redirectWorldConnections(0x22));
		host.expect(15000, "enter-world on the new host", () -> StubServers.game().entries().size() == 2);
		assertEquals("a redirect", "Mover/3", StubServers.game().entries().get(1));
		host.expect(10000, "in the world again", Host::inWorld);
		assertEquals(address, GameConnection.serverHost);
		assertEquals(port, GameConnection.serverPort);
		assertEquals(address, Host.field(GameScene2.connection, "host"));
		host.expect(5000, "the old connection closed", () -> StubServers.game().openConnections() == 1);

		assertEquals(1, StubServers.game().redirectWorldConnections(0x2006));
		host.expect(15000, "enter-world after 0x2006", () -> StubServers.game().entries().size() == 3);
		assertEquals("a fresh entry", "Mover/0", StubServers.game().entries().get(2));
		host.expect(10000, "in the world again", Host::inWorld);
		assertEquals(port, GameConnection.serverPort);
		assertTrue((Boolean) Host.field(GameScene2.connection, "connected"));
	}
}
