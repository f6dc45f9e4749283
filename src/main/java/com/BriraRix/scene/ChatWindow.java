/*
 * Holds one chat form's state: the chat type and target id that messages go to, plus face and item
 * list scenes. The constructor registers the window as current and asks the activity to show the
 * chat layout. bindViews then inflates that layout and wires the input field and buttons to
 * listeners that read this window's fields.
 */
package com.BriraRix.scene;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.BriraRix.MainActivity;
import com.BriraRix.R;

public final class ChatWindow {
	public static String pendingText = "";
	public static ChatWindow current = null;

	byte chatType;
	int targetId;
	CodeInsertScene faceList;
	ItemLinkScene itemList;
	View formView;
	EditText inputField;

	public ChatWindow(byte type, int id) {
		this.chatType = type;
		this.targetId = id;
		faceList = new CodeInsertScene();
		itemList = new ItemLinkScene();
		ChatWindow.current = this;
		MainActivity.instance.showForm(this, R.layout.form_chat);
	}

	/**
	 * After close, faceList and itemList are null, so any later face or item click on this window
	 * fails. Callers close the window last, after sending.
	 */
	public final void close() {
		ChatWindow.current = null;
		if (faceList.view != null)
			faceList.view.dispose();
		faceList = null;
		if (itemList.view != null)
			itemList.view.dispose();
		itemList = null;
	}

	public final void bindViews(MainActivity activity) {
		activity.setContentView(R.layout.form_chat);

		formView = activity.findViewById(R.id.id_formchat);
		inputField = (EditText) activity.findViewById(R.id.txtChat);
		inputField.clearFocus();
		Button sendButton = (Button) activity.findViewById(R.id.btn_OK);
		Button backButton = (Button) activity.findViewById(R.id.btn_Back);

		inputField.setOnEditorActionListener(new ChatEditorListener(this));
		sendButton.setOnClickListener(new ChatSendClickListener(this));
		backButton.setOnClickListener(new ChatBackClickListener(this));

		activity.findViewById(R.id.btn_Face).setOnClickListener(new ChatFaceClickListener(this));
		activity.findViewById(R.id.btn_Item).setOnClickListener(new ChatItemClickListener(this));
	}
}
