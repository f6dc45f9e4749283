/*
 * Handles the keyboard's Done action in the chat input. Empty text gets an inline error and the
 * form stays open. Otherwise the text is sent with the window's chat type and target id, the chat
 * window is released, and the form is closed.
 */
package com.BriraRix.scene;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.BriraRix.MainActivity;

final class ChatEditorListener implements TextView.OnEditorActionListener {
    final ChatWindow chat;
    ChatEditorListener(ChatWindow chat) {
        this.chat = chat;
    }
    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if(actionId == EditorInfo.IME_ACTION_DONE) {
			if (chat.inputField.getText().toString().length() == 0) {
				chat.inputField.setError("请输入聊天内容");
			} else {
				GameScene2.connection.sendNamedRequest(chat.chatType, chat.targetId, chat.inputField.getText().toString());
				chat.close();
				MainActivity.instance.closeForm();
			}
		}
        // Returning false leaves the action unconsumed, so the widget's default handling for it
        // still applies.
        return false;
    }
}
