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
 * The alliance side (and the player menu's 招帮众): Hero founds his clan 青龙 (Alice
 * joins it) and then the alliance 天下会 in the services window (系统, 家族), and heads it. From the player menu he recruits Bob, the leader of 白虎, whose clan
 * joins. Main menu 联盟, tab 帮派 shows the alliance and its two clans with their members; Hero
 * makes Bob deputy, kicks 白虎 out, publishes a notice and dissolves the alliance. The stand-in
 * holds each result.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AllianceTest {
	@Test
	public void theHeadRecruitsSetsARankKicksPublishesAndDissolves() throws Exception {
		Host host = start("socall01", "Hero", "Alice", "Bob");
		AccountStore.Role hero = role("socall01", "Hero");
		AccountStore.Role alice = role("socall01", "Alice");
		AccountStore.Role bob = role("socall01", "Bob");
		SocialPart social = SocialPart.get();
		SocialPart.Clan baihu = social.foundClan(bob, "白虎");
		enterWorld(host, "socall01", "Hero");
		found(host, "青龙", false);
		host.expect(10000, "the clan founded", () -> social.clanOf(hero) != null && findWord("家族\"青龙\"创建成功") != null);
		SocialPart.Clan qinglong = social.clanOf(hero);
		social.addMember(qinglong, alice);
		tapWord(host, "确定");
		// The same helper that founded the clan with false founds the alliance when passed true.
		found(host, "天下会", true);
		host.expect(10000, "the alliance founded, its head known", () -> social.allianceOf(hero) != null
				&& allianceRankHeld()[0] == 3 && allianceRankHeld()[1] == 3 && findWord("帮派\"天下会\"创建成功") != null);
		SocialPart.Alliance alliance = social.allianceOf(hero);
		// The alliance founder's clan is held as the alliance's first clan.
		assertEquals(qinglong, alliance.clans().get(0));
		tapWord(host, "确定");

		openMenuOn(host, "Bob");
		tap(host, playerMenu(), 11);
		// Compares by identity: 白虎 must join this very alliance object.
		assertTrue("白虎 joins", host.waitFor(10000, () -> social.allianceOf(baihu) == alliance));
		tap(host, playersWindow(), 100);

		mainMenu(host, "联盟");
		assertTrue("clan window", host.waitFor(10000, () -> clanWindow() != null));
		tapTab(host, clanWindow(), 2);
		assertTrue("alliance page", host.waitFor(10000, () -> "天下会".equals(label(allianceInfo(), 1))));
		assertEquals("2/8", label(allianceInfo(), 4));
		tapTab(host, clanTabs(2), 1);
		// Five rows: the two clan rows plus Hero, Alice and Bob.
		assertTrue("two clans and their members", host.waitFor(10000, () -> rows(allianceMembers()) == 5));
		assertEquals("帮主", caption(allianceMembers(), rowOf(allianceMembers(), "Hero"), 2));
		assertEquals("帮众", caption(allianceMembers(), rowOf(allianceMembers(), "Bob"), 2));
		host.shot("social_alliance");

		// Entry 102 of the head's menu opens the rank menu, and entry 108 of that menu is the one
		// the check below shows as deputy.
		tapCell(host, allianceMembers(), rowOf(allianceMembers(), "Bob"), 1);
		assertTrue("head's menu", host.waitFor(5000, () -> clanMenu(6) != null));
		tap(host, clanMenu(6), 102);
		assertTrue("rank menu", host.waitFor(5000, () -> clanMenu(8) != null));
		tap(host, clanMenu(8), 108);
		assertTrue("deputy", host.waitFor(10000, () -> alliance.rankOf(bob) == SocialPart.GUILD_DEPUTY
				&& "副帮主".equals(caption(allianceMembers(), rowOf(allianceMembers(), "Bob"), 2))));

		tapCell(host, allianceMembers(), rowOf(allianceMembers(), "Bob"), 1);
		assertTrue("head's menu again", host.waitFor(5000, () -> clanMenu(6) != null));
		tap(host, clanMenu(6), 103);
		assertTrue("kick menu", host.waitFor(5000, () -> clanMenu(10) != null));
		tap(host, clanMenu(10), 111);
		// Three rows stay: 青龙's row plus Hero and Alice.
		assertTrue("白虎 kicked", host.waitFor(10000, () -> social.allianceOf(baihu) == null && rows(allianceMembers()) == 3));
		// A role outside the alliance has rank -1.
		assertEquals(-1, alliance.rankOf(bob));

		tapTab(host, clanTabs(2), 0);
		tap(host, allianceInfo(), 10);
		host.type("明日攻城");
		// The typed notice gets 500 ms before the publish tap.
		host.waitMs(500);
		tap(host, allianceInfo(), 23);
		assertTrue("notice held", host.waitFor(10000, () -> "明日攻城".equals(alliance.notice)));
		assertTrue("published", host.waitFor(5000, () -> "公告发布成功".equals(dialogText(0))));
		tapWord(host, "确定");
		// The dialog must close before the dissolve button is tapped.
		assertTrue(host.waitFor(5000, () -> dialogText(0) == null));

		tap(host, allianceInfo(), 22);
		assertTrue("confirm dialog", host.waitFor(10000, () -> findWord("你确定要解散帮派吗？") != null));
		tapWord(host, "确定");
		assertTrue("dissolved", host.waitFor(10000, () -> social.allianceOf(hero) == null
				&& "无".equals(label(allianceInfo(), 1)) && allianceRankHeld()[0] == 0));
		// Dissolving also clears the alliance from Hero's clan, not only from Hero.
		assertNull(social.allianceOf(qinglong));
		host.shot("social_alliance_gone");
	}
}
