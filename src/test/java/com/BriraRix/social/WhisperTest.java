package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.R;

/**
 * Whispering (and the menu's whisper): the player menu's "私聊" opens the Android chat form; a
 * face from the face picker goes into the text; the message is sent and comes back from the
 * stand-in as "你对Alice说：" in the chat overlay and in the history's whisper tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WhisperTest {
	@Test
	public void aWhisperWithAFaceIsSentAndShown() throws Exception {
		Host host = enter("socwh01", "Hero", "Alice");
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 5);
		assertTrue("chat form", host.waitFor(3000, () -> "".equals(chatFormText())));
		host.activity.findViewById(R.id.btn_Face).performClick();
		assertTrue("face picker", host.waitFor(5000, () -> facePicker() != null));
		host.shot("social_faces");
		tapCell(host, facePicker(), 0, 3);
		assertTrue("face code in the form", host.waitFor(3000, () -> "#03".equals(chatFormText())));
		host.type(chatFormText() + "你好");
		assertTrue("whisper echoed", host.waitFor(5000, () -> overlay() != null && text(overlay()).contains("你对Alice说：#你好")));
		assertTrue(text(history(1)).contains("你对Alice说：#你好"));
		assertNotNull(overlay());
		host.shot("social_whisper");
	}
}
