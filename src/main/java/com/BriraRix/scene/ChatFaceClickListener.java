/*
 * Face button of the chat form: it refreshes the window's face list scene, then closes the form
 * without sending the typed text.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

final class ChatFaceClickListener implements View.OnClickListener {
    final ChatWindow chat;
    ChatFaceClickListener(ChatWindow chat) {
        this.chat = chat;
    }
    @Override
    public final void onClick(View view) {
        // faceList is null once ChatWindow.close has run, so this click must come before the
        // window is closed.
        this.chat.faceList.update();
        MainActivity.instance.closeForm();
    }
}
