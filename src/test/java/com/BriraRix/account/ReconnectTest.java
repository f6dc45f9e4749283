package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.TimedTipDialog;
import com.BriraRix.stubs.StubServers;

/**
 * Reconnect: when the game connection drops while the role is in the world, the client
 * connects again by itself and re-sends enter-world as a reconnect (step 2), and is back in; also
 * when it drops in the middle of a packet. While it cannot connect, its tip stands.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReconnectTest {
	@Test
	public void droppedConnectionEntersAgain() throws Exception {
		Host host = Host.start();
		host.enterWorld("linker1", "Linker");
		host.waitMs(1000);
		assertEquals("[Linker/1]", StubServers.game().entries().toString());

		assertEquals(1, StubServers.game().dropWorldConnections());
		host.expect(10000, "enter-world again", () -> StubServers.game().entries().size() == 2);
		assertEquals("a reconnect", "Linker/2", StubServers.game().entries().get(1));
		host.expect(5000, "connected", () -> (Boolean) Host.field(GameScene2.connection, "connected"));
		assertTrue(Host.inWorld());

		// A drop in the middle of a packet (the header of a 40-byte one and a byte came): the new
		// connection's packets are read whole, so a redirect on it is followed.
		host.waitMs(1000);
		assertEquals(1, StubServers.game().dropWorldConnections(new byte[] {40, 0, 0x22}));
		host.expect(10000, "enter-world again", () -> StubServers.game().entries().size() == 3);
		host.waitMs(1000);
		assertEquals(1, StubServers.game().redirectWorldConnections(0x22));
		host.expect(10000, "the redirect followed", () -> StubServers.game().entries().size() == 4);
		assertEquals("Linker/3", StubServers.game().entries().get(3));

		// While the server stays away, each try shows the tip again and restarts its 60 s: when
		// the first show's 60 s would have run out, the tip still stands.
		host.waitMs(1000);
		StubServers.game().stop();
		host.expect(10000, "the tip", () -> TimedTipDialog.instance != null);
		TimedTipDialog tip = TimedTipDialog.instance;
		host.waitMs(3000);
		Object timers = Acct.statik("GameScene2", "imageCacheA");
		for (String list : new String[] { "head", "pending" }) {
			for (Object task = Host.field(timers, list); task != null; task = Host.field(task, "next")) {
				if (Host.field(task, "effect") == tip) {
					java.lang.reflect.Field time = task.getClass().getDeclaredField("time");
					time.setAccessible(true);
					time.setLong(task, time.getLong(task) - 58000);
				}
			}
		}
		host.waitMs(1500);
		assertSame("the same tip stands", tip, TimedTipDialog.instance);
	}
}
