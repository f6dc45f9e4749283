package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.ChallengeBoard;
import com.BriraRix.stubs.SocialPart;

/**
 * With the game stand-in's setting stubs.level=31 (README) for new roles: Alice opens the
 * board (the services window's 挑战, 系统), publishes a challenge and logs out; the account's other
 * role Hero sees it on the board, accepts it and gets the 30-second invitation (Alice is away),
 * agrees, the challenge leaves the board and the countdown stops; then publishes a challenge of
 * their own and recalls it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChallengeTest {
	@Test
	public void publishThenAnotherRoleAcceptsThenPublishAndRecall() throws Exception {
		System.setProperty("stubs.level", "31");
		Host host = start("socch01", "Alice", "Hero");
		enterWorld(host, "socch01", "Alice");
		service(host, "挑战");
		assertTrue("board", host.waitFor(5000, () -> board() != null && ChallengeBoard.freeWorldLeft == 3));
		publish(host);
		assertTrue("published", host.waitFor(5000, () -> SocialPart.get().board().size() == 1 && rows(boardList()) == 1));
		tap(host, boardGroup(), 50);
		mainMenu(host, "设置");
		host.expect(8000, "the settings", () -> findWord("返回登录") != null);
		tapWord(host, "返回登录");

		enterWorld(host, "socch01", "Hero");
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
		long agreed = System.currentTimeMillis();
		assertTrue("accepted", host.waitFor(5000, () -> SocialPart.get().board().isEmpty() && invitation() == null));
		host.expect(5000, "the challenge begins", () -> text(history(0)).contains("挑战开始"));

		service(host, "挑战");
		assertTrue("board again", host.waitFor(5000, () -> board() != null));
		publish(host);
		assertTrue("published", host.waitFor(5000, () -> SocialPart.get().board().size() == 1 && rows(boardList()) == 1));
		assertEquals("Hero", caption(boardList(), 0, 0));
		tap(host, boardGroup(), 17);
		assertTrue("recalled", host.waitFor(5000, () -> SocialPart.get().board().isEmpty()));
		// The invitation's 30 s countdown ends with the window: no refusal follows the agreement.
		Thread.sleep(Math.max(0, agreed + 32000 - System.currentTimeMillis()));
		assertFalse("no refusal after the agreement", text(history(0)).contains("挑战被拒绝"));
	}

	/** 发布 on the board, then the form's level range 5 and its 发布. */
	private static void publish(Host host) {
		tap(host, boardGroup(), 13);
		assertTrue("publish form", host.waitFor(5000, () -> publishDialog() != null));
		tap(host, publishDialog(), 13);
		host.type("5");
		tap(host, publishDialog(), 12);
	}
}
