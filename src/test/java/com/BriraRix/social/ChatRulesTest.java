/*
 * Drives Hero's whisper form from his player menu on Alice. An empty submission must leave the
 * form open with the error 请输入聊天内容 and echo nothing. A non-empty one must then come back as
 * 你对Alice说：在吗 in the overlay.
 */
package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

/** The chat form's rule: an empty message is refused (the form stays, with its error) and nothing is sent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRulesTest {
	@Test
	public void anEmptyMessageIsRefused() throws Exception {
		Host host = enter("soccr01", "Hero", "Alice");
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 5);
		// The form counts as open once its text equals the empty string; a null text fails this
		// check, so it also keeps waiting.
		assertTrue("chat form", host.waitFor(3000, () -> "".equals(chatFormText())));
		host.type("");
		assertEquals("", chatFormText());
		assertEquals("请输入聊天内容", String.valueOf(chatFormError()));
		// One second gives a wrongly sent empty message time to echo before the overlay is
		// checked.
		host.waitMs(1000);
		assertTrue("nothing echoed", overlay() == null || !text(overlay()).contains("你对Alice说"));
		host.type("在吗");
		assertTrue("then sent", host.waitFor(5000, () -> overlay() != null && text(overlay()).contains("你对Alice说：在吗")));
	}
}
