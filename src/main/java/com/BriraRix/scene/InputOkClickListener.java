/*
 * OK button of the TextBox input dialog. It refuses empty input, writes the text to the TextBox,
 * clears the callback and closes the form.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

public final class InputOkClickListener implements View.OnClickListener {
    final InputDialog dialog;

    public InputOkClickListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        if (dialog.input.getText().toString().length() == 0) {
            dialog.input.setError("请输入内容");
        } else {
            dialog.callback.setText(dialog.input.getText().toString(), true);
            dialog.callback = null;
            MainActivity.instance.closeForm();
        }
    }
}
