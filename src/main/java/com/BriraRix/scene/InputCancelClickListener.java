/*
 * Cancel button of the TextBox input dialog: it closes the form and leaves the text box unchanged.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

public final class InputCancelClickListener implements View.OnClickListener {
    final InputDialog dialog;

    public InputCancelClickListener(InputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.instance.closeForm();
    }
}
