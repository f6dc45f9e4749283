package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Panel;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.SocialPart;

/**
 * The HUD's mail button lists the mail the stand-in holds; a mail is read, its attachment
 * taken into the bag, and then it is deleted; reply opens the compose tab addressed to the sender.
 * After a log out, the account's other role sees its own mail.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MailTest {
	@Test
	public void readTakeDeleteAndReply() throws Exception {
		Host host = start("socml01", "Hero", "Alice");
		SocialPart.get().mail(role("socml01", "Alice"), "Hero", "礼物", "送你三瓶红药", 0, new SocialPart.Attachment(2001, 3));
		enterWorld(host, "socml01", "Hero");
		int before = ItemPart.get().holdings("Hero").count(2001);
		tapHud(host, 5);
		assertTrue("mail listed", host.waitFor(5000, () -> rows(mailList()) == 1));
		assertEquals("礼物", caption(mailList(), 0, 1));
		assertEquals("Alice", caption(mailList(), 0, 2));
		tapCell(host, mailList(), 0, 1);
		assertTrue("row popup", host.waitFor(3000, () -> mailPopup() != null));
		tap(host, mailPopup(), 51);
		assertTrue("reader", host.waitFor(5000, () -> mailReader() != null));
		assertEquals("Alice", label(mailReader(), 61));
		assertEquals("礼物", label(mailReader(), 62));
		draw(mailWindow(), mailReader());
		host.shot("social_mail_read");
		tap(host, mailReader(), 72);
		assertTrue("taken", host.waitFor(5000, () -> SocialPart.get().mailOf("Hero").get(0).items.isEmpty()));
		assertEquals(before + 3, ItemPart.get().holdings("Hero").count(2001));
		tap(host, mailReader(), 71);
		assertTrue("reply form", host.waitFor(3000, () -> composeShown()));
		assertEquals("Alice", boxText(mailCompose(), 21));
		assertEquals("回复:礼物", boxText(mailCompose(), 22));
		tapTab(host, mailWindow(), 0);
		tapCell(host, mailList(), 0, 1);
		assertTrue("row popup", host.waitFor(3000, () -> mailPopup() != null));
		tap(host, mailPopup(), 53);
		assertTrue("deleted", host.waitFor(5000, () -> SocialPart.get().mailOf("Hero").isEmpty() && rows(mailList()) == 0));
		host.shot("social_mail_deleted");

		// logged out, the account's other role enters: 邮件 lists its own mail, asked for anew
		SocialPart.get().mail(role("socml01", "Hero"), "Alice", "回信", "谢谢", 0);
		tap(host, mailWindow(), 50);
		mainMenu(host, "设置");
		host.expect(8000, "the settings", () -> findWord("返回登录") != null);
		tapWord(host, "返回登录");
		enterWorld(host, "socml01", "Alice");
		tapHud(host, 5);
		host.expect(5000, "Alice's mail listed", () -> rows(mailList()) == 1 && "回信".equals(caption(mailList(), 0, 1)));
	}

	/** Draws the windows as the render loop does: a throw there leaves them, and all over them, undrawn. */
	private static void draw(Panel... windows) {
		Canvas canvas = new Canvas(Bitmap.createBitmap(470, 320, Bitmap.Config.ARGB_8888));
		for (Panel w : windows) {
			w.draw(canvas, new Paint(), 0);
		}
	}
}
