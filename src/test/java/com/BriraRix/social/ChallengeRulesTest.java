package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;

/**
 * The board's rules: below level 31 the publish button is refused and no form opens; opened for
 * another scope, the board shows that scope.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeRulesTest {
	@Test
	public void publishingNeedsLevel31() throws Exception {
		Host host = start("soccq01", "Hero", "Alice");
		role("soccq01", "Hero").level = 30;
		enterWorld(host, "soccq01", "Hero");
		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 50);
		com.BriraRix.stubs.SocialPart.get().openBoard("Hero", 1);
		assertTrue("board", host.waitFor(5000, () -> Host.onTop(board())));
		tap(host, boardGroup(), 13);
		assertTrue("refused", host.waitFor(3000, () -> "30级以上才能参加本活动".equals(dialogText(1))));
		assertTrue("no publish form", publishDialog() == null);

		// Opened for the own country while shown for the world: the board is built for that scope.
		com.BriraRix.stubs.SocialPart.get().openBoard("Hero", 2);
		assertTrue("own country's board", host.waitFor(5000, () -> board() != null
				&& String.valueOf(Host.field(boardGroup().findChildById(1), "name")).endsWith("本国")));
	}
}
