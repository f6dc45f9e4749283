package com.BriraRix.account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchTest {
	@Test
	public void scratch() throws Exception {
		Host host = Host.start();
		long t = System.currentTimeMillis();
		host.enterWorld();
		System.out.println("enterWorld took " + (System.currentTimeMillis() - t));
		host.waitMs(3000);
		host.shot("p1");
	}
}
