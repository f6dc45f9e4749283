/*
 * Cancel button of the generic input box: it closes the form and leaves the callback entity
 * unchanged.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

public final class InputBoxCancelClickListener implements View.OnClickListener {
	final InputBox box;

	public InputBoxCancelClickListener(InputBox box) {
		this.box = box;
	}

	@Override
	public final void onClick(View view) {
		MainActivity.instance.closeForm();
	}
}
