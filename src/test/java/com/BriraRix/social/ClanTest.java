/*
 * Plays a clan leader's full cycle as Hero and checks each step both on screen and in the
 * SocialPart records: founding 青龙, friending and recruiting Alice, promoting her, kicking her,
 * publishing a notice and dissolving. The Clan object is fetched once after founding and polled
 * throughout, so each later wait reads the same record the client's taps change.
 */
package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.SocialPart;

/**
 * The clan (and the player menu's 加好友 / 招家人): Hero founds the clan 青龙 in the services
 * window (系统, 家族); from the player menu he adds Alice as a friend and recruits her. Main menu
 * 联盟 opens the clan window: the friend list shows Alice, the clan page the clan and its two
 * members; Hero makes Alice deputy, kicks her, publishes a notice and dissolves the clan. The
 * stand-in holds each result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClanTest {
	@Test
	public void theLeaderRecruitsSetsARoleKicksPublishesAndDissolves() throws Exception {
		Host host = start("socclan1", "Hero", "Alice");
		AccountStore.Role hero = role("socclan1", "Hero");
		AccountStore.Role alice = role("socclan1", "Alice");
		enterWorld(host, "socclan1", "Hero");
		found(host, "青龙", false);
		// Founding counts as done only when three things agree: the record exists, the client
		// holds that same clan id, and the success word is shown.
		host.expect(10000, "the clan founded and known", () -> SocialPart.get().clanOf(hero) != null
				&& clanIdHeld() == SocialPart.get().clanOf(hero).id && findWord("家族\"青龙\"创建成功") != null);
		SocialPart.Clan clan = SocialPart.get().clanOf(hero);
		assertEquals(SocialPart.CLAN_LEADER, clan.roleOf(hero));
		tapWord(host, "确定");

		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 8);
		// Button 8 of the player menu adds the friend; contacts list 0 is the one later shown on
		// screen as contactList(0).
		assertTrue("friend held", host.waitFor(10000, () -> SocialPart.get().contacts(hero, 0).contains(alice)));
		tap(host, playersWindow(), 100);
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 10);
		assertTrue("Alice recruited", host.waitFor(10000, () -> clan.roleOf(alice) == SocialPart.CLAN_MEMBER));
		tap(host, playersWindow(), 100);

		mainMenu(host, "联盟");
		assertTrue("friend list", host.waitFor(10000, () -> clanWindow() != null && rows(contactList(0)) == 1));
		assertEquals("Alice", caption(contactList(0), 0, 1));
		host.shot("social_contacts");

		tapTab(host, clanWindow(), 1);
		assertTrue("clan page", host.waitFor(10000, () -> "青龙".equals(label(clanInfo(), 1))));
		tapTab(host, clanTabs(1), 1);
		assertTrue("members", host.waitFor(10000, () -> rows(clanMembers()) == 2));
		host.shot("social_clan");

		tapCell(host, clanMembers(), rowOf(clanMembers(), "Alice"), 1);
		assertTrue("member menu", host.waitFor(5000, () -> clanMenu(4) != null));
		tap(host, clanMenu(4), 100);
		assertTrue("role menu", host.waitFor(5000, () -> clanMenu(7) != null));
		// The role menu (7) opens from button 100 of the member menu, and its button 105 makes
		// Alice deputy. The change must show both in the record and in caption column 2 of her
		// row.
		tap(host, clanMenu(7), 105);
		assertTrue("deputy", host.waitFor(10000, () -> clan.roleOf(alice) == SocialPart.CLAN_DEPUTY
				&& "副族长".equals(caption(clanMembers(), rowOf(clanMembers(), "Alice"), 2))));

		tapCell(host, clanMembers(), rowOf(clanMembers(), "Alice"), 1);
		assertTrue("member menu again", host.waitFor(5000, () -> clanMenu(4) != null));
		tap(host, clanMenu(4), 101);
		assertTrue("kick menu", host.waitFor(5000, () -> clanMenu(9) != null));
		// Kicking goes through button 101 and then the kick menu's 112. A negative roleOf means
		// Alice is no longer a member, and the list must drop to Hero's single row.
		tap(host, clanMenu(9), 112);
		assertTrue("kicked", host.waitFor(10000, () -> clan.roleOf(alice) < 0 && rows(clanMembers()) == 1));

		tapTab(host, clanTabs(1), 0);
		tap(host, clanInfo(), 10);
		host.type("今晚八点集合");
		// Gives the typed notice half a second to land in the info panel before publish (13) is
		// tapped.
		host.waitMs(500);
		tap(host, clanInfo(), 13);
		assertTrue("notice held", host.waitFor(10000, () -> "今晚八点集合".equals(clan.notice)));
		assertTrue("published", host.waitFor(5000, () -> "公告发布成功".equals(dialogText(0))));
		tapWord(host, "确定");
		assertTrue(host.waitFor(5000, () -> dialogText(0) == null));

		tap(host, clanInfo(), 12);
		assertTrue("confirm dialog", host.waitFor(10000, () -> findWord("你确定要解散家族吗？") != null));
		tapWord(host, "确定");
		assertTrue("dissolved", host.waitFor(10000, () -> SocialPart.get().clanOf(hero) == null && clanIdHeld() == 0));
		// Alice, kicked earlier, must also have no clan after the dissolve.
		assertNull(SocialPart.get().clanOf(alice));
		host.shot("social_clan_gone");
	}
}
