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
 * Jobs 9 and 5 (team invite, party list): the player menu's "组队" on Alice forms a team at the
 * stand-in; the team HUD then shows Alice with her HP, and the menu's "队伍" opens the party list
 * with both.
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
	}
}
