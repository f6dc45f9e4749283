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
 * The rules for a plain member (and the recruiting rules): Alice, a member of Hero's clan,
 * may not recruit family or guild members (refused before anything is sent); her menu on a clan
 * or alliance member has no role or kick actions; only a clan leader takes the clan out of the
 * alliance (a hint); her clan button says 退出家族 and leaves the clan, and with it the alliance.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClanRulesTest {
	@Test
	public void aMemberCannotRecruitNorManageAndLeaves() throws Exception {
		Host host = start("socclr01", "Alice", "Hero", "Bob");
		AccountStore.Role hero = role("socclr01", "Hero");
		AccountStore.Role alice = role("socclr01", "Alice");
		AccountStore.Role bob = role("socclr01", "Bob");
		SocialPart.Clan clan = SocialPart.get().foundClan(hero, "青龙");
		SocialPart.get().addMember(clan, alice);
		SocialPart.Alliance alliance = SocialPart.get().foundAlliance(clan, "天下会");
		enterWorld(host, "socclr01", "Alice");

		openMenuOn(host, "Bob");
		tap(host, playerMenu(), 10);
		assertTrue("family refusal", host.waitFor(5000, () -> overlay() != null
				&& text(overlay()).contains("你不是族长或者副族长，不能招收家人")));
		tap(host, playerMenu(), 11);
		assertTrue("guild refusal", host.waitFor(5000, () -> text(overlay()).contains("你不是帮主或者副帮主，不能招收帮众")));
		assertNull(SocialPart.get().clanOf(bob));
		tap(host, playerMenu(), 50);
		tap(host, playersWindow(), 100);

		mainMenu(host, "联盟");
		assertTrue("clan window", host.waitFor(10000, () -> clanWindow() != null));
		tapTab(host, clanWindow(), 1);
		assertTrue("clan page", host.waitFor(10000, () -> "青龙".equals(label(clanInfo(), 1))));
		assertEquals("退出家族", clanButtonWord(12));
		tapTab(host, clanTabs(1), 1);
		assertTrue("members", host.waitFor(10000, () -> rows(clanMembers()) == 2));
		tapCell(host, clanMembers(), rowOf(clanMembers(), "Hero"), 1);
		assertTrue("member menu", host.waitFor(5000, () -> clanMenu(3) != null));
		assertNull("no leader's menu", clanMenu(4));
		tap(host, clanMenu(3), 50);

		tapTab(host, clanWindow(), 2);
		assertTrue("alliance page", host.waitFor(10000, () -> "天下会".equals(label(allianceInfo(), 1))));
		tap(host, allianceInfo(), 22);
		assertTrue("leave hint", host.waitFor(5000, () -> dialogText(0) != null && dialogText(0).startsWith("只有族长有权带领家族退出帮派")));
		tapWord(host, "确定");
		tapTab(host, clanTabs(2), 1);
		assertTrue("alliance members", host.waitFor(10000, () -> rows(allianceMembers()) == 3));
		tapCell(host, allianceMembers(), rowOf(allianceMembers(), "Hero"), 1);
		assertTrue("alliance member menu", host.waitFor(5000, () -> clanMenu(5) != null));
		assertNull("no head's menu", clanMenu(6));
		tap(host, clanMenu(5), 50);
		assertEquals(0, alliance.rankOf(alice));

		tapTab(host, clanWindow(), 1);
		tapTab(host, clanTabs(1), 0);
		tap(host, clanInfo(), 12);
		assertTrue("confirm dialog", host.waitFor(10000, () -> findWord("你确定要退出家族吗？") != null));
		tapWord(host, "确定");
		assertTrue("left", host.waitFor(10000, () -> clan.roleOf(alice) < 0 && clanIdHeld() == 0
				&& "".equals(label(clanInfo(), 1))));
		assertEquals(1, clan.members().size());
		assertEquals(-1, alliance.rankOf(alice));
		assertTrue("no alliance held", host.waitFor(5000, () -> allianceRankHeld()[1] == 0 && "无".equals(label(allianceInfo(), 1))));
		host.shot("social_clan_left");
	}
}
