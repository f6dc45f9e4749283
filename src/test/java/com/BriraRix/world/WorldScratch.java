package com.BriraRix.world;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.SystemPart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldScratch {
	@Test
	public void scratch() throws Exception {
		Host host = World.enter(r -> {
			SystemPart.get().state(r).skillLevels[0] = 1;
			SystemPart.get().state(r).skillLevels[1] = 1;
		});
		java.lang.reflect.Field f = com.BriraRix.scene.GameView.class.getDeclaredField("debugLog");
		f.setAccessible(true);
		f.set(null, true);
		host.waitMs(1000);
		Object ring = World.get(GameScene2.mapView, "mainConfig");
		Object[] sk = (Object[]) World.get(ring, "skills");
		System.out.println("skills=" + java.util.Arrays.toString(sk));
		Object owner = World.get(ring, "owner");
		Object[] heroes = (Object[]) World.get(ring, "heroes");
		for (Object h : heroes) System.out.println("hero posX=" + World.get(h, "posX") + " screenY=" + World.get(h, "screenY") + " sprite=" + World.get(h, "sprite"));
		Object b = heroes[1];
		int x = World.shortOf(b, "posX") + 12, y = World.shortOf(b, "screenY") + 12;
		System.out.println("tap " + x + "," + y);
		host.tap(x, y);
		System.out.println("after tap: target=" + World.get(ring, "target") + " lastTargetTime=" + World.get(ring, "lastTargetTime") + " dragState=" + World.get(ring, "dragState")
				+ " skillSlot=" + World.get(com.BriraRix.scene.GameView.touchController, "skillSlot") + " touchTarget=" + World.get(com.BriraRix.scene.GameView.touchController, "target") + " focused=" + World.get(owner, "focusedChild") + " ownerTrig=" + World.get(owner, "triggerId") + " selected=" + World.get(GameScene2.mapView, "selectedSkill") + " phase=" + World.get(com.BriraRix.scene.GameView.touchController, "phase") + " kind=" + World.get(sk[1], "kind") + " focusedId=" + World.get(World.get(owner, "focusedChild"), "triggerId") + " locked=" + World.get(World.get(owner, "focusedChild"), "locked") + " visible=" + World.get(owner, "visible") + "/" + World.get(owner, "locked"));
		host.shot("world_ring");
	}
}
