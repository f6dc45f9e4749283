package com.BriraRix.system;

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
public class ScratchSystem {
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
		store.register("systema1", "pass1234", "");
		store.addRole(store.find("systema1"), "Hero", 1, 1);
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Object c = GameScene2.connection;
		set(c, c.getClass(), "accountName", "systema1");
		set(c, c.getClass(), "password", "pass1234");
		java.lang.reflect.Method m = c.getClass().getMethod("sendEnterWorld", String.class, String.class, int.class, int.class,
				com.BriraRix.scene.Action.class);
		m.invoke(c, "Hero", "127.0.0.1", 7101, 0, GameView.engine);
		host.waitMs(4000);
		host.shot("s_enter");
		GameView.engine.messageHandler.update();
		host.waitMs(1500);
		host.shot("s_menu");
		Field sf = GameView.engine.messageHandler.getClass().getDeclaredField("screen");
		sf.setAccessible(true);
		Object scr = sf.get(GameView.engine.messageHandler);
		System.out.println("MENU screen=" + scr);
		if (scr != null) {
			com.BriraRix.scene.Panel pn = (com.BriraRix.scene.Panel) scr;
			for (String fn : new String[] { "visible", "posX", "posY", "width", "height", "originX", "originY", "pressState", "node" }) {
				Field f = null;
				for (Class<?> k = pn.getClass(); k != null && f == null; k = k.getSuperclass()) {
					try { f = k.getDeclaredField(fn); } catch (NoSuchFieldException e) { }
				}
				if (f != null) { f.setAccessible(true); System.out.println("MENU " + fn + "=" + f.get(pn)); }
			}
		}
		String steps = System.getProperty("ssteps");
		if (steps != null) host.run(new File(steps));
	}
}
