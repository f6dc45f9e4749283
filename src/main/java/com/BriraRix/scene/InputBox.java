/*
 * Settings for a generic text input form; the constructor asks the activity to show it. The OK and
 * Done listeners write the result to callback. listener starts null, so the extra notification
 * runs only if it is set later.
 */
package com.BriraRix.scene;

import android.widget.EditText;

import com.BriraRix.MainActivity;
import com.BriraRix.R;

public final class InputBox {
	public EditText input;
	public Entity callback;
	public String title;
	public String defaultText;
	public int maxLength;
	public int inputType;
	MetricsSource listener;

	public InputBox(Entity entity, String title, String text, int maxLength,
			int inputType) {
		this.callback = entity;
		this.listener = null;
		this.title = title;
		this.defaultText = text;
		this.maxLength = maxLength;
		this.inputType = inputType;
		MainActivity.instance.showForm(this, R.layout.inputwindow);
	}

}
