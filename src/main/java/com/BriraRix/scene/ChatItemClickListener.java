/*
 * Item button of the chat form: it refreshes the window's item list scene, then closes the form
 * without sending the typed text.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

final class ChatItemClickListener implements View.OnClickListener {
    final ChatWindow chat;
    ChatItemClickListener(ChatWindow chat) {
        this.chat = chat;
    }
    @Override
    public final void onClick(View view) {
        // itemList is null once ChatWindow.close has run, so this click must come before the
        // window is closed.
        this.chat.itemList.update();
        MainActivity.instance.closeForm();
    }
}
