package com.BriraRix.account;

import com.BriraRix.Host;
import com.BriraRix.scene.Entity;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.WidgetGroup;

/** What the account tests share: reading and closing the dialog on top (MessageDialog layouts 9/10). */
final class Acct {
	private Acct() {
	}

	/** The window that has the touch focus (a dialog, once one is shown). */
	static WidgetGroup top() {
		Object t = GameView.touchController.target;
		return t instanceof WidgetGroup ? (WidgetGroup) t : null;
	}

	/** The message of the dialog on top (its text 11), or null when no dialog is on top. */
	static String dialogText() {
		WidgetGroup w = top();
		Entity text = w != null ? w.findChildById(11) : null;
		return text != null ? (String) Host.field(text, "name") : null;
	}

	/** Waits for a dialog whose message contains `part`; fails otherwise. */
	static void expectDialog(Host host, String part) {
		host.expect(8000, "dialog \"" + part + "\"", () -> dialogText() != null && dialogText().contains(part));
	}

	/** Taps the dialog's button (2: OK on a message, 1 yes / 2 no on a question). */
	static void answer(Host host, int button) {
		host.tapOn(top().findChildById(button));
		host.waitMs(300);
	}

	/** The shown windows, front last: the window manager's layer lists. */
	static java.util.List<Object> windows() {
		java.util.List<Object> out = new java.util.ArrayList<>();
		for (String layer : new String[] { "hudLayer", "npcLayer", "backLayer", "mapLayer" }) {
			for (Object n = Host.field(Host.field(GameView.engine, layer), "next"); n != null
					&& Host.field(n, "widget") != null; n = Host.field(n, "next")) {
				Object w = Host.field(n, "widget");
				if ((Boolean) Host.field(w, "visible"))
					out.add(w);
			}
		}
		return out;
	}

	/** A shown control whose word (name, or first text line) is text, in the front-most window. */
	static Entity find(String text) {
		java.util.List<Object> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			Entity hit = find((Entity) ws.get(i), text);
			if (hit != null)
				return hit;
		}
		return null;
	}

	private static Entity find(Entity e, String text) {
		if (!(Boolean) Host.field(e, "visible"))
			return null;
		if (text.equals(Host.field(e, "name")))
			return e;
		if (e instanceof com.BriraRix.scene.TextBubble) {
			String[] lines = (String[]) Host.field(e, "lines");
			if (lines != null && lines.length > 0 && text.equals(lines[0]))
				return e;
		}
		if (e instanceof WidgetGroup) {
			for (String list : new String[] { "firstTopChild", "firstChild", "firstPinnedChild" }) {
				for (Object c = Host.field(e, list); c != null; c = Host.field(c, "parent")) {
					Entity hit = find((Entity) c, text);
					if (hit != null)
						return hit;
				}
			}
		}
		return null;
	}

	/** Taps the shown control whose word is text (its drawn box: posX/screenY/width/height). */
	static void tap(Host host, String text) {
		host.expect(8000, "something on screen saying " + text, () -> find(text) != null);
		Entity e = find(text);
		int x = (Short) Host.field(e, "posX") + (Short) Host.field(e, "width") / 2;
		int y = (Short) Host.field(e, "screenY") + (Short) Host.field(e, "height") / 2;
		host.tap(x, y);
		host.waitMs(500);
	}

	/** In the world with the HUD shown: opens the main menu (菜单) and taps its 设置. */
	static void openSettings(Host host) {
		host.expect(15000, "the HUD", () -> find("菜单") != null);
		if (find("设置") == null)
			tap(host, "菜单");
		tap(host, "设置");
		host.expect(8000, "the settings screen", () -> find("音乐") != null);
	}

	/** The settings screen's panel 10 (its toggles 1-9 and text 20). */
	static WidgetGroup settingsPanel() {
		return (WidgetGroup) Host.field(find("音乐"), "widget");
	}

	/** A static field of a client class (package-private ones too), by class and field name. */
	static Object statik(String className, String name) {
		try {
			java.lang.reflect.Field f = Class.forName("com.BriraRix.scene." + className).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
