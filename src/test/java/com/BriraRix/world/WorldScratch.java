package com.BriraRix.world;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.WorldPart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorldScratch {
	@Test
	public void scratch() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(1);
		Object unit = World.unit(frog.uid);
		Object view = World.get(GameScene2.mapView, "hero");
		System.out.println("imageSet3=" + World.get(view, "imageSet3") + " sprite=" + World.get(unit, "sprite") + " active=" + World.get(unit, "active"));
		for (int i = 0; i < 2; i++) {
			int[] at = World.screenOf(World.shortOf(unit, "offsetX"), World.shortOf(unit, "offsetY"));
			host.tap(at[0], at[1] - 8);
		}
		host.waitFor(8000, () -> frog.hp < 30);
		for (int i = 0; i < 20; i++) {
			System.out.println("t" + i + " parent2=" + World.get(unit, "parent2") + " seen=" + World.seen(host, 0xFFFFE63C));
			host.waitMs(100);
		}
		host.shot("world_scratch");
	}
}
