package com.BriraRix.system;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.MapScene;
import com.BriraRix.scene.TimedTipDialog;
import com.BriraRix.stubs.StubServers;

/**
 * The waiting tip while a request is out, and its time-out. The game server takes
 * the connection but never answers (a hung server stands in its port): after the server list the
 * tip says the role list is loading; when its 60 s are up (the test moves its timer on) the tip
 * closes and the screen tells of the time-out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaitTimeoutTest {
	@Test
	public void tipWhileWaitingThenTimeOut() throws Exception {
		Host host = Host.start();
		StubServers.accounts().register("wait0001", "pass1234", "");
		StubServers.game().stop();
		try (ServerSocket hung = new ServerSocket()) {
			hung.setReuseAddress(true);
			for (int tries = 0; !hung.isBound(); tries++) {
				try {
					hung.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), StubServers.GAME_PORT));
				} catch (java.net.BindException stillClosing) {
					if (tries == 20)
						throw stillClosing;
					host.waitMs(100);
				}
			}
			Thread taker = new Thread(() -> {
				try (Socket c = hung.accept(); InputStream in = c.getInputStream()) {
					while (in.read() >= 0) {
						// read what the client sends, answer nothing
					}
				} catch (Exception ended) {
					// the test is over
				}
			});
			taker.setDaemon(true);
			taker.start();

			host.login("wait0001", "pass1234");
			host.expect(10000, "server list", () -> MapScene.instance != null && Host.field(MapScene.instance, "world") != null);
			host.waitMs(300);
			host.tapOn(Host.field(MapScene.instance, "mainSprite"));
			assertTrue("waiting tip", host.waitFor(5000, () -> TimedTipDialog.instance != null
					&& "正在加载角色列表...".equals(Host.field(TimedTipDialog.instance, "text"))));
			assertTrue(Sys.shows(host, "正在加载角色列表...", 2000));
			host.waitMs(2000);
			assertTrue("still waiting after 2 s", TimedTipDialog.instance != null);

			assertTrue("the tip's timer", passTime(TimedTipDialog.instance, 60000) > 0);
			assertTrue("tip closed at its time-out", host.waitFor(3000, () -> TimedTipDialog.instance == null));
			assertTrue("time-out told", Sys.shows(host, "登陆失败，登陆超时了!请重试", 3000));
			assertNull(Sys.find("正在加载角色列表..."));
			host.shot("system_timeout");
		}
	}

	/** Moves the animation clock's tasks of action ms into the past, as if ms had passed; returns how many. */
	private static int passTime(Object action, long ms) {
		int moved = 0;
		Object thread = Sys.get(GameScene2.class, "imageCacheA");
		synchronized (thread) {
			for (String list : new String[] { "pending", "head" }) {
				for (Object t = Sys.get(thread, list); t != null; t = Sys.get(t, "next")) {
					if (Sys.get(t, "effect") == action) {
						try {
							Sys.set(t, "time", (Long) Sys.get(t, "time") - ms);
						} catch (ReflectiveOperationException e) {
							throw new IllegalStateException(e);
						}
						moved++;
					}
				}
			}
		}
		return moved;
	}
}
