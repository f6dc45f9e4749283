package com.BriraRix.social;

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
public class SocialScratch {
	static void set(Object o, Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	@Test
	public void enter() throws Exception {
		Host host = Host.start();
		assertTrue(host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null));
		AccountStore store = StubServers.accounts();
		store.register("soca1", "pass1234", "");
		store.addRole(store.find("soca1"), "Hero", 1, 1);
		store.addRole(store.find("soca1"), "Alice", 2, 2);
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Object c = GameScene2.connection;
		set(c, c.getClass(), "accountName", "soca1");
		set(c, c.getClass(), "password", "pass1234");
		java.lang.reflect.Method m = c.getClass().getMethod("sendEnterWorld", String.class, String.class, int.class, int.class,
				com.BriraRix.scene.Action.class);
		m.invoke(c, "Hero", "127.0.0.1", 7101, 0, GameView.engine);
		host.waitMs(4000);
		host.shot("s_enter");
		com.BriraRix.scene.SocialProbe.run(host);
	}
}
