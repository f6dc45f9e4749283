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
}
