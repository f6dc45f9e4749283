/*
 * OK button of the generic input box. It follows the same steps as the Done handler: refuse empty
 * text, store the text, redraw, notify the listener, close the form.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

public final class InputBoxOkClickListener implements View.OnClickListener {
	final InputBox box;

	public InputBoxOkClickListener(InputBox box) {
		this.box = box;
	}

	@Override
	public final void onClick(View view) {
		if (box.input.getText().toString().length() == 0) {
			box.input.setError("请输入内容");
		} else {
			if (box.callback.kind == -58) {//0xffffffc6
				((TextBox) box.callback).setText(box.input.getText().toString(), false);
			} else {
				box.callback.name = box.input.getText().toString();
			}
			// callback.widget must be set, because requestRedrawAll is called on it
			// unconditionally.
			WidgetGroup group = box.callback.widget;
			group.requestRedrawAll();
			if (box.listener != null) {
				box.listener.getDodge(box.callback, box.callback.triggerId);
			}
			MainActivity.instance.closeForm();
		}
	}
}
