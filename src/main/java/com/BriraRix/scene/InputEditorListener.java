/*
 * On the keyboard's Done action, empty input gets an error. Otherwise the text goes to the
 * dialog's TextBox with setText(..., true), and the form is closed.
 */
package com.BriraRix.scene;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.BriraRix.MainActivity;

public final class InputEditorListener implements TextView.OnEditorActionListener {
    final InputDialog dialog;

    public InputEditorListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (dialog.input.getText().toString().length() == 0) {
                dialog.input.setError("请输入内容");
            } else {
                dialog.callback.setText(dialog.input.getText().toString(), true);
                // callback is cleared after writing, so each dialog delivers its text once.
                dialog.callback = null;
                MainActivity.instance.closeForm();
            }
        }
        // Unconsumed, so default handling still runs.
        return false;
    }
}
