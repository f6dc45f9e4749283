package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameView;
import com.BriraRix.stubs.StubServers;

/**
 * Quit: settings 退出游戏 runs script 2: the game loops stop, the game connection is closed
 * (the stand-in sees the role's connection end) and the program exits with status 0. The exit is
 * caught here (a security manager refuses it and records the status) so the test JVM lives on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuitTest {
	@Test
	@SuppressWarnings("removal")
	public void quitEndsTheProgram() throws Exception {
		Host host = Host.start();
		host.enterWorld("quitter1", "Quitter");
		host.expect(10000, "in the world on the stand-in", () -> StubServers.game().worldConnections() == 1);
		Acct.openSettings(host);

		AtomicInteger status = new AtomicInteger(-1);
		SecurityManager before = Host.trapExit(code -> status.compareAndSet(-1, code));
		try {
			Acct.tap(host, "退出游戏");
			host.expect(8000, "the program exits", () -> status.get() != -1);
		} finally {
			System.setSecurityManager(before);
		}
		assertEquals("exit status", 0, status.get());
		assertFalse("the game loops stop", GameView.running);
		host.expect(8000, "the connection ended", () -> StubServers.game().worldConnections() == 0);
	}
}
