package com.BriraRix.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;

/**
 * The start and the resource update. A new user's client (resources version 0) is offered
 * the newer resource package, is asked (Host.start answers "download"), downloads and unpacks it
 * into its data folder (the map data the file server holds), drops the package, and shows the
 * login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourceUpdateTest {
	@Test
	public void newUserGetsTheResourcePackageThenTheLoginScreen() throws Exception {
		Host host = Host.start();
		host.expect(20000, "login screen", () -> LoginScene.rootLayer != null);
		int unpacked = 0;
		for (File served : new File("src/main/assets").listFiles()) {
			if (served.isFile() && served.getName().matches("[0-9]+\\.(m|n|b|ec|mo|no)")) {
				File local = new File(GameView.basePath, served.getName());
				assertTrue(local + " unpacked", local.isFile());
				assertArrayEquals(Files.readAllBytes(served.toPath()), Files.readAllBytes(local.toPath()));
				unpacked++;
			}
		}
		assertTrue("the package held map data", unpacked > 0);
		assertFalse("package dropped", new File(GameView.basePath, "0.zip").exists());
		assertFalse("package record dropped", new File(GameView.basePath, "0.zv").exists());
		host.shot("account-after-update");
	}
}
