package com.BriraRix.system;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.TimedTipDialog;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.SystemPart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchConn {
	@Test
	public void scratch() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "conn0001", "Conner");
		StubServers.game().stop();
		for (int i = 0; i < 6; i++) {
			host.waitMs(500);
			System.out.println("T" + i + " inWorld=" + Host.inWorld() + " tip=" + (TimedTipDialog.instance != null ? Sys.get(TimedTipDialog.instance, "text") : null));
		}
		host.shot("scratch_down");
		StubServers.game().start();
		for (int i = 0; i < 10; i++) {
			host.waitMs(500);
			System.out.println("U" + i + " inWorld=" + Host.inWorld() + " tip=" + (TimedTipDialog.instance != null ? Sys.get(TimedTipDialog.instance, "text") : null));
		}
		host.shot("scratch_back");
		System.out.println("told " + SystemPart.get().closeServer());
		for (int i = 0; i < 6; i++) {
			host.waitMs(500);
			System.out.println("V" + i + " inWorld=" + Host.inWorld() + " 74=" + (Sys.find("服务器已关闭，连接已断开。") != null));
		}
		host.shot("scratch_closed");
	}
}
