package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

/**
 * The chat history (and its channel button): the item ring's "聊" opens the chat history; its world
 * channel button opens the chat form; the line sent comes back into the "综合" and "世界" tabs but not
 * into the team tab.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatHistoryTest {
	@Test
	public void aWorldLineIsKeptInItsTabs() throws Exception {
		Host host = enter("socht01", "Hero", "Alice");
		host.tap(15, 305);
		assertTrue("chat history", host.waitFor(5000, () -> historyWindow() != null));
		tapTab(host, historyWindow(), 7);
		assertTrue("world tab", host.waitFor(3000, () -> historyPage() == historyWindow().findChildById(8)));
		tap(host, historyPage(), 7);
		assertTrue("chat form", host.waitFor(3000, () -> "".equals(chatFormText())));
		host.type("大家好");
		assertTrue("in the world tab", host.waitFor(5000, () -> text(history(7)).contains("[世界]Hero：大家好")));
		assertTrue(text(history(0)).contains("[世界]Hero：大家好"));
		assertFalse(text(history(3)).contains("大家好"));
		host.shot("social_history");
	}
}
