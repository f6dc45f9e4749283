package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

/**
 * The HUD's players button shows the players nearby and, on the second tab, the online
 * list the stand-in sends (the roles it holds); a row opens the player menu, which acts after a tap
 * outside it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayersTest {
	@Test
	public void onlineListShowsTheHeldRolesAndARowOpensThePlayerMenu() throws Exception {
		Host host = enter("socpl01", "Hero", "Alice", "Bob");
		tapHud(host, 4);
		assertTrue("players window", host.waitFor(5000, () -> Host.onTop(playersWindow())));
		tapTab(host, playersWindow(), 1);
		assertTrue("online rows", host.waitFor(5000, () -> rows(onlineList()) == 3 && drawnRow(onlineList(), "Alice") == 1));
		assertEquals("Hero", caption(onlineList(), 0, 1));
		assertEquals("自己", caption(onlineList(), 0, 2));
		assertEquals("Alice", caption(onlineList(), 1, 1));
		assertEquals("Bob", caption(onlineList(), 2, 1));
		host.shot("social_players");
		tapCell(host, onlineList(), 1, 1);
		assertTrue("player menu", host.waitFor(3000, () -> Host.onTop(playerMenu())));
		assertEquals("Alice", playerMenuName());
		assertNotNull(playerMenu().findChildById(5));
		host.shot("social_player_menu");
		tap(host, playerMenu(), 50);
		assertTrue("menu closed", host.waitFor(3000, () -> playerMenu() == null));
		// a tap outside the menu (on the list window, below it) takes the touch focus from
		// it; opened again from the list, it takes the focus back and its buttons act
		tapCell(host, onlineList(), 1, 1);
		host.expect(3000, "the player menu again", () -> playerMenu() != null);
		host.tap(400, 260);
		tapCell(host, onlineList(), 1, 1);
		tap(host, playerMenu(), 3);
		host.expect(5000, "组队 acts: a team", () -> teammates() == 1);
		tap(host, playersWindow(), 100);
		assertTrue("players closed", host.waitFor(3000, () -> !shown(playersWindow())));
	}
}
