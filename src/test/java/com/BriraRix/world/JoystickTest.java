package com.BriraRix.world;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.view.MotionEvent;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.stubs.WorldPart;

/**
 * A finger dragged on the map brings up the joystick (layout 3) where it went down;
 * while the knob is held off centre the hero walks that way, each step sent to the server; lifted,
 * the joystick goes and the hero stops.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class JoystickTest {
	static final int KNOB = 0xFFC8DCFA;

	@Test
	public void theHeroWalksWhereTheKnobPoints() throws Exception {
		Host host = World.enter();
		WorldPart.Hero server = World.hero();
		int[] start = World.tile();
		assertFalse(World.seen(host, KNOB));

		int x = 200, y = 265;                       // open grass, clear of units and the rings
		World.touch(host, MotionEvent.ACTION_DOWN, x, y);
		host.waitMs(100);
		World.touch(host, MotionEvent.ACTION_MOVE, x + 9, y);
		assertTrue("a drag on the map brings up the joystick", host.waitFor(3000, () -> World.seen(host, KNOB)));
		World.touch(host, MotionEvent.ACTION_MOVE, x + 9, y - 40);
		assertTrue("the knob pushed up walks the hero up", host.waitFor(10000, () -> World.tile()[1] <= start[1] - 3));
		assertEquals("straight up", start[0], World.tile()[0]);
		assertTrue("each step reaches the server", host.waitFor(5000, () -> server.y == World.tile()[1]));
		assertEquals(start[0], server.x);
		assertEquals(0, server.refusedSteps);
		host.shot("world_joystick");

		World.touch(host, MotionEvent.ACTION_UP, x + 9, y - 40);
		assertTrue("lifted, the joystick goes", host.waitFor(3000, () -> !World.seen(host, KNOB)));
		host.waitFor(3000, () -> World.get(GameScene2.mapView, "path") == null && server.y == World.tile()[1]);
		int[] stop = World.tile();
		host.waitMs(1500);
		assertArrayEquals("and the hero stops", stop, World.tile());
		assertArrayEquals(stop, new int[] { server.x, server.y });
	}
}
