/*
 * Send button of the chat form. It refuses empty text with an inline error. Otherwise it does the
 * same as the editor's Done action.
 */
package com.BriraRix.scene;

import android.view.View;

import com.BriraRix.MainActivity;

final class ChatSendClickListener implements View.OnClickListener {
    final ChatWindow chat;
    ChatSendClickListener(ChatWindow chat) {
        this.chat = chat;
    }
    @Override
    public final void onClick(View view) {
		if (chat.inputField.getText().toString().length() == 0) {
			chat.inputField.setError("请输入聊天内容");
		} else {
			// The order matters: the request goes out first, then close() clears
			// ChatWindow.current and disposes the list views, and only then is the form closed.
			GameScene2.connection.sendNamedRequest(chat.chatType, chat.targetId, chat.inputField.getText().toString());
			chat.close();
			MainActivity.instance.closeForm();
		}
    }
}
