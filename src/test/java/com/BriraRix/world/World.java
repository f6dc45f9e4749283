package com.BriraRix.world;

import java.lang.reflect.Field;

import com.BriraRix.Host;
import com.BriraRix.scene.Action;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * What the world tests share: entering the world, and reading the local player (MainUser, package-private
 * fields) and the stand-in's world part.
 *
 * enter() goes in as a new player does (Host.enterWorld); the map files reach the client at the start
 * (Host.start answers the first start's resource download).
 */
final class World {
	static final String ROLE = "Hero";

	private World() {
	}

	/** A new player's way in: Host.enterWorld (login, server list, role creation, enter-world), then the map. */
	static Host enter() throws Exception {
		Host host = Host.start();
		host.enterWorld("worlda1", ROLE);
		return awaitMap(host);
	}

	/**
	 * Enters with a role the stand-ins hold what seed puts there first (e.g. learned skills): the
	 * account and role are made in the stand-in's store, then the client's enter-world sender is
	 * called as RoleSelectScene does (Host.enterWorld creates the role itself, too late to seed it).
	 */
	static Host enter(java.util.function.Consumer<AccountStore.Role> seed) throws Exception {
		Host host = Host.start();
		if (!host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null)) {
			throw new AssertionError("login screen not reached");
		}
		AccountStore store = StubServers.accounts();
		store.register("worlda1", "pass1234", "");
		seed.accept(store.addRole(store.find("worlda1"), ROLE, 1, 1));
		Object c = GameScene2.connection;
		set(c, "accountName", "worlda1");
		set(c, "password", "pass1234");
		c.getClass().getMethod("sendEnterWorld", String.class, String.class, int.class, int.class, Action.class)
				.invoke(c, ROLE, "127.0.0.1", StubServers.GAME_PORT, 0, GameView.engine);
		return awaitMap(host);
	}

	private static Host awaitMap(Host host) {
		if (!host.waitFor(15000, () -> GameScene2.mapView != null && shortOf(GameScene2.mapView, "combatMode") != 0)) {
			throw new AssertionError("map not entered");
		}
		host.waitMs(800);
		return host;
	}

	static WorldPart.Hero hero() {
		return WorldPart.of(StubServers.game()).hero(ROLE);
	}

	/** The local player's tile (MainUser.tileX/tileY). */
	static int[] tile() {
		return new int[] { shortOf(GameScene2.mapView, "tileX"), shortOf(GameScene2.mapView, "tileY") };
	}

	/** Screen point of the centre of a map tile (the camera is GameView.cameraX/cameraY). */
	static int[] screenOf(int tx, int ty) {
		GameView v = (GameView) get(GameScene2.mapView, "hero");
		return new int[] { tx * 36 + 18 - shortOf(v, "cameraX"), ty * 18 + 9 - shortOf(v, "cameraY") };
	}

	/** The units on the view's grid (GameView.unitGridA, each cell a chain over Action.parent). */
	static java.util.List<Object> units() {
		java.util.List<Object> out = new java.util.ArrayList<>();
		GameView v = (GameView) get(GameScene2.mapView, "hero");
		Object[][] grid = (Object[][]) get(v, "unitGridA");
		synchronized (grid) {
			for (Object[] col : grid) {
				for (Object u : col) {
					for (; u != null; u = get(u, "parent")) {
						out.add(u);
					}
				}
			}
		}
		return out;
	}

	/** The unit of that uid on the grid, or null. */
	static Object unit(long uid) {
		for (Object u : units()) {
			if (((Number) get(u, "uid")).longValue() == uid) {
				return u;
			}
		}
		return null;
	}

	/** Whether the screen shows a pixel of that colour (ARGB) anywhere. */
	static boolean seen(Host host, int colour) {
		android.graphics.Bitmap b = host.screen();
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** The shown windows, front last: the window manager's layer lists. */
	static java.util.List<Object> windows() {
		java.util.List<Object> out = new java.util.ArrayList<>();
		for (String layer : new String[] { "hudLayer", "npcLayer", "backLayer", "mapLayer" }) {
			for (Object n = get(get(GameView.engine, layer), "next"); n != null && get(n, "widget") != null; n = get(n, "next")) {
				Object w = get(n, "widget");
				if ((Boolean) get(w, "visible")) {
					out.add(w);
				}
			}
		}
		return out;
	}

	/** A shown control whose drawn word (name, or first text line) is text, in the front-most window. */
	static Object find(String text) {
		java.util.List<Object> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			Object hit = find(ws.get(i), text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private static Object find(Object e, String text) {
		if (!(Boolean) get(e, "visible")) {
			return null;
		}
		if (text.equals(get(e, "name"))) {
			return e;
		}
		try {
			Object lines = get(e, "lines");
			if (lines instanceof String[] && ((String[]) lines).length > 0 && text.equals(((String[]) lines)[0])) {
				return e;
			}
		} catch (IllegalArgumentException notText) {
			// no text lines
		}
		if (e instanceof com.BriraRix.scene.WidgetGroup) {
			for (String list : new String[] { "firstTopChild", "firstChild", "firstPinnedChild" }) {
				for (Object c = get(e, list); c != null; c = get(c, "parent")) {
					Object hit = find(c, text);
					if (hit != null) {
						return hit;
					}
				}
			}
		}
		return null;
	}

	/** Taps the middle of the shown control whose word is text. */
	static void tap(Host host, String text) {
		Object e = find(text);
		if (e == null) {
			throw new AssertionError("nothing on screen says " + text);
		}
		host.tap(shortOf(e, "posX") + shortOf(e, "width") / 2, shortOf(e, "screenY") + shortOf(e, "height") / 2);
		host.waitMs(700);
	}

	/**
	 * One touch event on the game view (MotionEvent.ACTION_DOWN / MOVE / UP), for a finger held
	 * down while the test waits (Host.drag lifts it at once).
	 */
	static void touch(Host host, int action, int x, int y) {
		long now = android.os.SystemClock.uptimeMillis();
		android.view.MotionEvent e = android.view.MotionEvent.obtain(now, now, action, x, y, 0);
		((GameView) get(host.activity, "gameView")).dispatchTouchEvent(e);
		e.recycle();
		host.idle();
	}

	/** Whether the screen shows a pixel of that colour (ARGB) inside a control's rectangle. */
	static boolean showsColour(Host host, Object e, int colour) {
		android.graphics.Bitmap b = host.screen();
		int x0 = shortOf(e, "posX"), y0 = shortOf(e, "screenY");
		for (int y = Math.max(0, y0); y < Math.min(b.getHeight(), y0 + shortOf(e, "height")); y++) {
			for (int x = Math.max(0, x0); x < Math.min(b.getWidth(), x0 + shortOf(e, "width")); x++) {
				if (b.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits up to ms for a shown control saying text. */
	static boolean shows(Host host, String text, long ms) {
		return host.waitFor(ms, () -> find(text) != null);
	}

	static Object get(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				continue;
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException(name);
	}

	static int shortOf(Object o, String name) {
		return ((Number) get(o, name)).intValue();
	}

	private static void set(Object o, String name, Object v) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}
}
