package com.BriraRix.account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		Host host = Host.start();
		host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null);
		host.waitMs(1000);
		com.BriraRix.scene.AcctProbe.run(host);
	}
}
