package com.BriraRix.system;

import java.lang.reflect.Field;

import com.BriraRix.Host;
import com.BriraRix.scene.GameView;

/**
 * What the system tests share: entering the world as a new role, and finding what a player sees on
 * the game screen (the windows in the window manager's layers and the words drawn in them) so a
 * test can tap a control by its word.
 */
final class Sys {
	private Sys() {
	}

	/** A new account with one role of class 1 in the world (Host.enterWorld), its HUD shown. */
	static void enterWorld(Host host, String account, String role) {
		host.enterWorld(account, role);
		host.expect(15000, "the HUD after entering the world", () -> find("菜单") != null);
		host.waitMs(500);
	}

	static Object get(Object o, String name) {
		try {
			Field f = field(o instanceof Class ? (Class<?>) o : o.getClass(), name);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static void set(Object o, String name, Object v) throws ReflectiveOperationException {
		field(o.getClass(), name).set(o, v);
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	/** The shown windows, front last: the window manager's layer lists. */
	static java.util.List<Object> windows() {
		java.util.List<Object> out = new java.util.ArrayList<>();
		for (String layer : new String[] { "hudLayer", "npcLayer", "backLayer", "mapLayer" }) {
			for (Object n = get(get(GameView.engine, layer), "next"); n != null && get(n, "widget") != null; n = get(n, "next")) {
				Object w = get(n, "widget");
				if ((Boolean) get(w, "visible"))
					out.add(w);
			}
		}
		return out;
	}

	/** A shown control whose drawn word (name, or first text line) is text, in the front-most window. */
	static Object find(String text) {
		java.util.List<Object> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			Object hit = find(ws.get(i), text);
			if (hit != null)
				return hit;
		}
		return null;
	}

	private static Object find(Object e, String text) {
		if (!(Boolean) get(e, "visible"))
			return null;
		if (text.equals(get(e, "name")))
			return e;
		try {
			Object lines = get(e, "lines");
			if (lines instanceof String[] && ((String[]) lines).length > 0 && text.equals(((String[]) lines)[0]))
				return e;
		} catch (IllegalStateException notText) {
			// no text lines
		}
		if (e instanceof com.BriraRix.scene.WidgetGroup) {
			for (String list : new String[] { "firstTopChild", "firstChild", "firstPinnedChild" }) {
				for (Object c = get(e, list); c != null; c = get(c, "parent")) {
					Object hit = find(c, text);
					if (hit != null)
						return hit;
				}
			}
		}
		return null;
	}

	/** Taps the middle of the shown control whose word is text. */
	static void tap(Host host, String text) {
		Object e = find(text);
		if (e == null)
			throw new AssertionError("nothing on screen says " + text);
		int x = (Short) get(e, "posX") + (Short) get(e, "width") / 2;
		int y = (Short) get(e, "screenY") + (Short) get(e, "height") / 2;
		host.tap(x, y);
		host.waitMs(700);
	}

	/** Waits up to ms for a shown control saying text. */
	static boolean shows(Host host, String text, long ms) {
		return host.waitFor(ms, () -> find(text) != null);
	}
}
