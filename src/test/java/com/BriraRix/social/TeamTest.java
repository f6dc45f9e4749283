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
 * Team invite, party list: the player menu's "组队" on Alice forms a team at the
 * stand-in; the team HUD then shows Alice with her HP, and the menu's "队伍" opens the party list
 * with both. The HUD's team menus then hand over the lead, leave, and put a member out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TeamTest {
	@Test
	public void inviteFormsATeamShownOnTheHudAndInThePartyList() throws Exception {
		Host host = enter("soctm01", "Hero", "Alice");
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 3);
		assertTrue("team on the HUD", host.waitFor(5000, () -> teammates() == 1 && teamHudShown()));
		assertEquals(100, teammateHp(0));
		assertEquals(2, SocialPart.get().teamOf(role("soctm01", "Hero")).size());
		tap(host, playersWindow(), 100);
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 24);
		assertTrue("party list", host.waitFor(5000, () -> partyList() != null && rows(partyList()) == 2));
		host.shot("social_team");

		// the team menus from the HUD: the leader hands over the lead, then, a member, leaves
		tap(host, partyListWindow(), 11);
		tap(host, playersWindow(), 100);
		tap(host, teamRowButton(0));
		host.expect(5000, "the leader's menu on Alice", () -> Host.onTop(teamMenu(113)));
		tap(host, teamMenu(113), 20);
		host.expect(5000, "Alice leads", () -> !leading() && SocialPart.get().teamOf(role("soctm01", "Alice")).get(0)
				== role("soctm01", "Alice"));
		tap(host, teamRowButton(0));
		host.expect(5000, "a member's menu on Alice", () -> Host.onTop(teamMenu(114)));
		tap(host, teamMenu(114), 24);
		host.expect(5000, "party list", () -> partyList() != null && rows(partyList()) == 2);
		tapCell(host, partyList(), 0, 1);
		host.expect(5000, "the menu on oneself", () -> Host.onTop(teamMenu(115)));
		tap(host, teamMenu(115), 21);
		host.expect(5000, "left: no team", () -> teammates() == 0 && !teamHudShown()
				&& SocialPart.get().teamOf(role("soctm01", "Hero")).isEmpty());

		// a new team; its leader puts Alice out
		tap(host, partyListWindow(), 11);
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 3);
		host.expect(5000, "team again", () -> teammates() == 1 && teamHudShown() && leading());
		tap(host, playersWindow(), 100);
		tap(host, teamRowButton(0));
		host.expect(5000, "the leader's menu on Alice", () -> Host.onTop(teamMenu(113)));
		tap(host, teamMenu(113), 25);
		host.expect(5000, "Alice put out", () -> teammates() == 0 && !teamHudShown()
				&& SocialPart.get().teamOf(role("soctm01", "Alice")).isEmpty());
	}
}
