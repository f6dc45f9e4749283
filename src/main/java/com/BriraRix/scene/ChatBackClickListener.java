/*
 * Back button of the chat form: it only asks the main activity to close the form, so the typed
 * text is not sent and ChatWindow.close is not called.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

final class ChatBackClickListener implements View.OnClickListener {
    final ChatWindow chat;
    ChatBackClickListener(ChatWindow chat) {
        this.chat = chat;
    }
    @Override
    public final void onClick(View view) {
        MainActivity.instance.closeForm();
    }
}
