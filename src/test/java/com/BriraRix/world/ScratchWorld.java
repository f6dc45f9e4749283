package com.BriraRix.world;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/** SCRATCH (not a final test): enters the world by calling the client's senders directly. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchWorld {
	static Object get(Object o, Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static void set(Object o, Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	@Test
	public void enter() throws Exception {
		Host host = Host.start();
		assertTrue(host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null));
		set(null, GameView.class, "debugLog", true);
		AccountStore store = StubServers.accounts();
		store.register("worlda1", "pass1234", "");
		store.addRole(store.find("worlda1"), "Hero", 1, 1);
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File t88 = new File(GameView.basePath, "d/88.d");
		if (!t88.exists()) Files.copy(new File("/tmp/wscratch/out/d/88.d").toPath(), t88.toPath());
		File tip = new File(GameView.basePath, "d/8.d");
		if (!tip.exists()) Files.copy(new File("src/main/assets/d/2_6.d").toPath(), tip.toPath());
		Object c = GameScene2.connection;
		set(c, c.getClass(), "accountName", "worlda1");
		set(c, c.getClass(), "password", "pass1234");
		java.lang.reflect.Method m = c.getClass().getMethod("sendEnterWorld", String.class, String.class, int.class, int.class,
				com.BriraRix.scene.Action.class);
		m.invoke(c, "Hero", "127.0.0.1", 7101, 0, GameView.engine);
		host.waitMs(4000);
		host.shot("w_enter");
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder sb = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
			for (StackTraceElement el : e.getValue()) sb.append("   ").append(el).append("\n");
			if (sb.indexOf("BriraRix") >= 0) System.out.println(sb);
		}
		host.tap(433, 169);
		host.waitMs(9000);
		host.shot("w_walk");
		Object mu = GameScene2.mapView;
		System.out.println("HERO AT " + get(mu, mu.getClass(), "tileX") + "," + get(mu, mu.getClass(), "tileY") + " server "
				+ com.BriraRix.stubs.WorldPart.of(StubServers.game()).hero("Hero").x + "," + com.BriraRix.stubs.WorldPart.of(StubServers.game()).hero("Hero").y);
		String steps = System.getProperty("wsteps");
		if (steps != null) host.run(new File(steps));
	}
}
