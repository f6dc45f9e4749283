package com.BriraRix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.scene.LoginScene;

/**
 * The start command (README): `mvn -B -q test -Dtest=StartTest -Dsteps=FILE` runs the steps of FILE
 * once the login screen is up. Without a steps file it starts, waits for the login screen, and saves
 * target/start.png, checking that the boot and the resource check reach the login screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	@Test
	public void startReachesTheLoginScreen() throws Exception {
		Host host = Host.start();
		assertTrue("login screen shown", host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null));
		host.waitMs(1000);
		String steps = System.getProperty("steps");
		if (steps != null && !steps.isEmpty()) {
			host.run(new File(steps));
			return;
		}
		assertNotNull(LoginScene.rootLayer.findChildById(1));
		assertNotNull(LoginScene.rootLayer.findChildById(2));
		System.out.println("shot: " + host.shot("start").getAbsolutePath());
	}
}
