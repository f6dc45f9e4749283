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
 * Job 10: the board (opened by the services window's 挑战, 系统) lists Alice's challenge; the player
 * (level 31) reads and accepts it and gets the 30-second invitation, agrees, and the challenge
 * leaves the board; then publishes a challenge of their own and recalls it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {
	@Test
	public void acceptAChallengeThenPublishAndRecallOne() throws Exception {
		Host host = start("socch01", "Hero", "Alice");
		role("socch01", "Hero").level = 31;
		role("socch01", "Alice").level = 35;
		enterWorld(host, "socch01", "Hero");
		SocialPart.get().publish(role("socch01", "Alice"), 5, 1);
		service(host, "挑战");
		assertTrue("board", host.waitFor(5000, () -> board() != null && rows(boardList()) == 1));
		assertEquals("Alice", caption(boardList(), 0, 0));
		host.shot("social_board");
		tapCell(host, boardList(), 0, 0);
		assertTrue("challenge", host.waitFor(3000, () -> challengeDialog() != null));
		tap(host, challengeDialog(), 22);
		assertTrue("invitation", host.waitFor(5000, () -> invitation() != null));
		host.shot("social_invitation");
		tap(host, invitation(), 11);
		assertTrue("accepted", host.waitFor(5000, () -> SocialPart.get().board().isEmpty() && invitation() == null));

		service(host, "挑战");
		assertTrue("board again", host.waitFor(5000, () -> board() != null));
		tap(host, boardGroup(), 13);
		assertTrue("publish form", host.waitFor(5000, () -> publishDialog() != null));
		tap(host, publishDialog(), 13);
		host.type("5");
		tap(host, publishDialog(), 12);
		assertTrue("published", host.waitFor(5000, () -> SocialPart.get().board().size() == 1 && rows(boardList()) == 1));
		assertEquals("Hero", caption(boardList(), 0, 0));
		tap(host, boardGroup(), 17);
		assertTrue("recalled", host.waitFor(5000, () -> SocialPart.get().board().isEmpty()));
	}
}
