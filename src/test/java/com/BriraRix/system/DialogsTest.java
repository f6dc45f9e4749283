package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.CountdownTimer;
import com.BriraRix.stubs.SystemPart;

/**
 * A question from the server (0x54 with a dialog) whose answer goes back (routed
 * with the question id and the button), and a timer (0xE4) that counts down on screen and tells
 * the server when it ends; a timer the server stops (0xE5) leaves the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogsTest {
	@Test
	public void questionAnsweredAndTimerEnds() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "dialog01", "Dialoger");
		Sys.tap(host, "菜单");
		Sys.tap(host, "系统");
		assertTrue(Sys.shows(host, "问答", 5000));
		Sys.tap(host, "问答");
		assertTrue("question shown", Sys.shows(host, "你喜欢这个游戏吗？", 3000));
		Sys.tap(host, "确定");
		SystemPart.State st = SystemPart.get().state("Dialoger");
		assertTrue(host.waitFor(3000, () -> st.answer != 0));
		assertEquals(1, st.answer);
		assertTrue(Sys.shows(host, "谢谢你的喜欢！", 3000));
		Sys.tap(host, "确定");

		Sys.tap(host, "计时");
		assertTrue("timer on screen", host.waitFor(4000,
				() -> CountdownTimer.head != null && Sys.windows().contains(Sys.get(CountdownTimer.head, "view"))));
		String shown = ((String[]) Sys.get(Sys.get(CountdownTimer.head, "label"), "lines"))[0];
		assertTrue(shown, shown.matches("00:0[1-6]"));
		assertTrue("server told the timer ended", host.waitFor(8000, () -> st.timersEnded == 1));
		assertTrue(Sys.shows(host, "时间到！", 3000));
		assertNull("timer gone", CountdownTimer.head);
		Sys.tap(host, "确定");

		// a timer the player stops: the refilled services window offers 停止计时, the server cancels (0xE5)
		Sys.tap(host, "计时");
		assertTrue("timer again", host.waitFor(4000, () -> CountdownTimer.head != null && st.timerId != 0));
		Sys.tap(host, "关闭");
		Sys.tap(host, "系统");
		assertTrue(Sys.shows(host, "停止计时", 3000));
		Sys.tap(host, "停止计时");
		assertTrue("timer gone", host.waitFor(3000, () -> CountdownTimer.head == null));
		assertEquals(0, st.timerId);
		assertEquals(1, st.timersEnded);
		host.shot("system_dialogs");
	}
}
