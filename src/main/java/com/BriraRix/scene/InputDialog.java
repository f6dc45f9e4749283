/*
 * An input form bound to one TextBox. The OK and Done listeners write accepted text back through
 * setText.
 */
package com.BriraRix.scene;

import android.widget.EditText;

import com.BriraRix.MainActivity;
import com.BriraRix.R;

public final class InputDialog {
	public EditText input;
	public TextBox callback;

	public InputDialog(TextBox box) {
		this.callback = box;
		MainActivity.instance.showForm(this, R.layout.form_input);
	}
}
