package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.SocialPart;

/**
 * Another player's line on the world channel shows in the chat overlay with its face and
 * item link; tapping the link shows the item's details (routed 26), tapping the sender's name opens
 * the player menu on them; an announcement opens as a popup page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatReadTest {
	@Test
	public void anotherPlayersLineShowsAndItsNameOpensTheMenu() throws Exception {
		Host host = enter("socrd01", "Hero", "Alice");
		openMenuOn(host, "Alice");   // the stand-in knows the session once the list was asked for
		tap(host, playerMenu(), 50);
		tap(host, playersWindow(), 100);
		SocialPart.get().say("Alice", 7, null, "看#05这个[2001]");
		assertTrue("line shown", host.waitFor(5000, () -> overlay() != null && text(overlay()).contains("[世界]Alice：看#这个红药")));
		assertTrue("tab 7 (world) has it", text(history(7)).contains("Alice：看#这个红药"));
		host.shot("social_chat_read");
		tapLink(host, overlay(), "红药");
		host.expect(5000, "the linked item's details", () -> com.BriraRix.scene.ItemSteps.window("恢复50点生命") != null);
		tapLink(host, overlay(), "Alice");
		assertTrue("player menu", host.waitFor(3000, () -> playerMenu() != null));
		assertEquals("Alice", playerMenuName());
		SocialPart.get().announce("今晚八点攻城");
		assertTrue("announcement", host.waitFor(5000, () -> announcement() != null && announcement().contains("今晚八点攻城")));
		host.shot("social_announcement");
	}
}
