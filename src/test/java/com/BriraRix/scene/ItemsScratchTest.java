package com.BriraRix.scene;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/** SCRATCH (items helper): enters the world by the client's sender, opens the bag; deleted before the end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ItemsScratchTest {
	static void set(Object o, Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	@Test
	public void enter() throws Exception {
		Host host = Host.start();
		host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null);
		GameView.debugLog = true;
		AccountStore store = StubServers.accounts();
		store.register("itemsa1", "pass1234", "");
		store.addRole(store.find("itemsa1"), "Hero", 1, 1);
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		GameConnection c = GameScene2.connection;
		set(c, c.getClass(), "accountName", "itemsa1");
		set(c, c.getClass(), "password", "pass1234");
		c.sendEnterWorld("Hero", "127.0.0.1", 7101, 0, GameView.engine);
		host.waitMs(4000);
		host.shot("i_enter");
		System.out.println("mapView " + GameScene2.mapView + " handler " + GameView.engine.messageHandler);
		GameScene2.connection.sendRoutedPacket((short) 0, (short) 31, (byte) 1, null);
		host.waitMs(1000);
		System.out.println("slots " + java.util.Arrays.toString(GameScene2.mapView.gameUi.itemSlots));
		GameView.engine.messageHandler.rankScreen.update();
		host.waitMs(1500);
		host.shot("i_bag");
		BagScene bag = GameView.engine.messageHandler.rankScreen;
		System.out.println("bagView " + bag.bagView + (bag.bagView != null ? " vis " + bag.bagView.visible + " at " + bag.bagView.posX + "," + bag.bagView.posY : ""));
		System.out.println("file " + new File(GameView.basePath, "d/98.d").exists() + " " + GameView.basePath);
		String steps = System.getProperty("isteps");
		if (steps != null)
			host.run(new File(steps));
	}
}
