package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.SocialPart;

/**
 * Sending mail (and the menu's mail): the player menu's "写信" opens the compose tab for that
 * player; with a title, a text and an item from the bag picked into slot 1 the mail is sent: the
 * stand-in holds it for Alice with the item, and the postage (500 silver) is paid.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailSendTest {
	@Test
	public void aMailWithAnItemReachesAlice() throws Exception {
		Host host = enter("socms01", "Hero", "Alice");
		int silver = ItemPart.get().holdings("Hero").silver;
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 12);
		assertTrue("compose tab", host.waitFor(5000, () -> composeShown()));
		assertEquals("Alice", boxText(mailCompose(), 21));
		tap(host, mailCompose(), 22);
		host.type("你好");
		tap(host, mailCompose(), 23);
		host.type("送你一件东西");
		tap(host, mailCompose(), 24);
		assertTrue("item picker", host.waitFor(5000, () -> mailPicker() != null && cellFilled(mailPicker(), 0, 0)));
		tapCell(host, mailPicker(), 0, 0);
		tap(host, mailPickerWindow(), 42);
		assertTrue("item in slot 1", host.waitFor(3000, () -> slotFilled(0)));
		host.shot("social_mail_compose");
		tap(host, mailCompose(), 35);
		assertTrue("sent", host.waitFor(5000, () -> !SocialPart.get().mailOf("Alice").isEmpty()));
		List<SocialPart.Mail> box = SocialPart.get().mailOf("Alice");
		assertEquals("你好", box.get(0).title);
		assertEquals("送你一件东西", box.get(0).body);
		assertEquals(1, box.get(0).items.size());
		assertEquals(silver - 500, ItemPart.get().holdings("Hero").silver);
		assertTrue("form cleared", host.waitFor(3000, () -> boxText(mailCompose(), 22).isEmpty()));
	}
}
