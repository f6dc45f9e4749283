/*
 * On the keyboard's Done action, empty input gets an error. Otherwise the text goes to the
 * callback entity, its widget group is redrawn, the optional listener is told, and the form is
 * closed.
 */
package com.BriraRix.scene;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.BriraRix.MainActivity;

public final class InputBoxEditorListener implements TextView.OnEditorActionListener {
	final InputBox box;

	public InputBoxEditorListener(InputBox box) {
		this.box = box;
	}

	@Override
	public final boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			if (box.input.getText().toString().length() == 0) {
				box.input.setError("请输入内容");
			} else {
				// Kind -58 entities are treated as TextBox and receive the text through
				// setText(..., false); any other entity gets it in its name field.
				if (box.callback.kind == -58) {//0xffffffc6
					((TextBox) box.callback).setText(box.input.getText().toString(), false);
				} else {
					box.callback.name = box.input.getText().toString();
				}
				WidgetGroup group = box.callback.widget;
				group.requestRedrawAll();
				if (box.listener != null) {
					box.listener.getDodge(box.callback, box.callback.triggerId);
				}
				MainActivity.instance.closeForm();
			}
		}
		// The action is left unconsumed, so default handling still runs.
		return false;
	}

}
