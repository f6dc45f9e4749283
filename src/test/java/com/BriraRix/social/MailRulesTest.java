/*
 * Checks two refusals in Hero's mailbox and compose tab. Deleting a mail that still carries item
 * 2001 is refused with a dialog, and both the record and the list stay at one mail. Sending with
 * 499 silver is refused, so Alice receives nothing.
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
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.SocialPart;

/**
 * The mail rules: a mail that still holds an attachment can't be deleted; with less silver than
 * the postage (500) a mail is not sent.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailRulesTest {
	@Test
	public void attachmentsBlockDeleteAndPostageNeedsSilver() throws Exception {
		Host host = start("socmr01", "Hero", "Alice");
		// Sets silver to 499, one below the 500 postage, before entering the world so the client
		// starts with that amount.
		ItemPart.get().holdings(role("socmr01", "Hero")).silver = 499;
		enterWorld(host, "socmr01", "Hero");
		SocialPart.get().deliver(0, "Alice", "Hero", "礼物", "", 0, new SocialPart.Attachment(2001, 1));
		tapHud(host, 5);
		assertTrue("mail listed", host.waitFor(5000, () -> rows(mailList()) == 1));
		tapCell(host, mailList(), 0, 1);
		assertTrue("row popup", host.waitFor(3000, () -> mailPopup() != null));
		tap(host, mailPopup(), 53);
		assertTrue("refused", host.waitFor(3000, () -> "邮件中含有附件，请提取附件后再删除".equals(dialogText(1))));
		// Half a second lets a wrongly sent delete reach the record before the count is read.
		host.waitMs(500);
		assertEquals(1, SocialPart.get().mailOf("Hero").size());
		assertEquals(1, rows(mailList()));

		tapTab(host, mailWindow(), 1);
		tap(host, mailCompose(), 21);
		host.type("Alice");
		tap(host, mailCompose(), 22);
		host.type("你好");
		tap(host, mailCompose(), 35);
		assertTrue("no postage", host.waitFor(3000, () -> "哦，你连支付邮费的银锭都不够了！".equals(dialogText(0))));
		host.waitMs(500);
		assertTrue(SocialPart.get().mailOf("Alice").isEmpty());
	}
}
