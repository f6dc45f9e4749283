package com.BriraRix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.MotionEvent;

import com.BriraRix.Host;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.MapPart;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.SystemPart;
import com.BriraRix.stubs.WorldPart;

/**
 * Main menu 挂机 opens the auto-battle settings (layout 37); the radius and the potion
 * thresholds chosen there are saved in the "<name>_Guaji" record and the bot starts: it fights the
 * monster in its radius (walking up to it) and leaves the NPCs alone, buys potions when it has none and drinks them while
 * its HP is under the threshold, casting the attack skill ticked there, and takes the drop of a kill
 * when its pick-up switch is ticked. Ring button 51 stops and starts it; a drag of the joystick stops it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AutoBattleTest {
	@Test
	public void setSaveStartAndStopTheBot() throws Exception {
		Host host = World.enter(r -> {
			WorldPart.Hero h = WorldPart.of(StubServers.game()).hero(r);
			h.x = 8;                                 // 铁匠 (6,13) nearer than the frog (5,12), which is
			h.y = 12;                                // out of a blow's reach (WorldPart.ATTACK_RANGE)
			h.hp = 60;                               // under 70 % of 100
			ItemPart.get().holdings(r).bag[0] = null; // no 红药 in the bag
			SystemPart.get().state(r).skillLevels[0] = 1; // 重击, an attack skill (priority 1)
		});
		WorldPart.Hero me = World.hero();
		WorldPart.Monster frog = WorldPart.map(me.mapId).monsters.get(0);
		int silver = ItemPart.get().holdings(World.ROLE).silver;

		World.tap(host, "菜单");
		World.tap(host, "挂机");
		assertTrue("the settings open", World.shows(host, "挂机设置", 5000));
		World.tap(host, "5格");
		World.tap(host, "血<70%");
		World.tap(host, "蓝<10%");
		World.tap(host, "重击");
		host.shot("world_autobattle_settings");
		World.tap(host, "开始挂机");

		host.expect(3000, "the settings are saved", () -> {
			byte[] file = GameConnection.readFile(World.ROLE + "_Guaji");
			return file != null && file.length >= 16;
		});
		byte[] saved = GameConnection.readFile(World.ROLE + "_Guaji");
		assertArrayEquals("radius 5, HP under 70 %, MP under 10 %", new byte[] { 0, 2, 0 }, java.util.Arrays.copyOf(saved, 3));
		assertArrayEquals("one attack skill, on", new byte[] { 1, 1 }, java.util.Arrays.copyOfRange(saved, 14, 16));
		host.expect(3000, "the bot runs", () -> World.shortOf(GameScene2.mapView, "autoMode") == 1);

		assertTrue("it walks up to the frog and fights it", host.waitFor(15000, () -> frog.hp == 0 && me.steps > 0));
		MapPart.State taken = MapPart.of(StubServers.game()).state(World.ROLE);
		assertTrue("拾白 ticked: the drop goes into the bag without a tap and its box leaves the map", host.waitFor(5000,
				() -> taken.pickedUp >= 1
						&& World.units().stream().noneMatch(u -> World.shortOf(u, "kind") == 4)));
		assertEquals("and leaves the NPCs alone", 0, me.talkedTo + me.talksTooFar);
		assertTrue("with the skill chosen", me.casts >= 1);
		assertEquals(0, me.castRow);
		assertTrue("out of potions under 70 % HP, it buys some", host.waitFor(10000, () -> me.potionsBought >= 1));
		assertEquals(2001, me.boughtPotion);
		assertTrue("with silver", ItemPart.get().holdings(World.ROLE).silver < silver);
		assertTrue("and drinks one", host.waitFor(10000,
				() -> ItemPart.get().holdings(World.ROLE).count(2001)
				< WorldPart.POTION_STACK * me.potionsBought + taken.pickedUp)); // a frog drops one

		host.shot("world_autobattle_running");
		host.tap(70, 50);                            // outside the settings, on the hero's HUD frame: they close
		assertTrue("a tap outside closes the settings", host.waitFor(3000, () -> World.find("挂机设置") == null));
		assertEquals("the bot runs on", 1, World.shortOf(GameScene2.mapView, "autoMode"));
		Object ring = World.get(GameScene2.mapView, "mainConfig");
		Object autoButton = World.get(ring, "rightHero");
		tapMiddle(host, autoButton);
		assertTrue("ring button 51 stops it", host.waitFor(3000, () -> World.shortOf(GameScene2.mapView, "autoMode") == 0));
		tapMiddle(host, autoButton);
		assertTrue("and starts it again", host.waitFor(3000, () -> World.shortOf(GameScene2.mapView, "autoMode") == 1));

		int x = 100, y = 150;                       // open grass
		World.touch(host, MotionEvent.ACTION_DOWN, x, y);
		host.waitMs(100);
		World.touch(host, MotionEvent.ACTION_MOVE, x + 9, y);
		assertTrue("a drag of the joystick stops it", host.waitFor(3000, () -> World.shortOf(GameScene2.mapView, "autoMode") == 0));
		World.touch(host, MotionEvent.ACTION_UP, x + 9, y);
	}

	private static void tapMiddle(Host host, Object b) {
		host.tap(World.shortOf(b, "posX") + World.shortOf(b, "width") / 2, World.shortOf(b, "screenY") + World.shortOf(b, "height") / 2);
	}
}
