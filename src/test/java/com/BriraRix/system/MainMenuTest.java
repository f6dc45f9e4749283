package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.SocialPart;

/**
 * The HUD's 菜单 button opens the main menu (script 526 -> MainMenuScreen.update),
 * 菜单 again closes the menu, and each menu button opens its screen, also after 聊 raised the item
 * ring over the bar's left end and while the chat overlay shows a line over its middle.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainMenuTest {
	@Test
	public void menuButtonsOpenTheirScreens() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "menu0001", "Menuer");
		Sys.tap(host, "菜单");
		assertTrue("main menu shown", Sys.shows(host, "技能", 3000));
		Sys.tap(host, "菜单");
		host.expect(3000, "menu closed", () -> Sys.find("挂机") == null);
		Sys.tap(host, "菜单");
		assertTrue("main menu shown again", Sys.shows(host, "技能", 3000));
		// 聊 (the item ring's button) raises its ring; the history it opens is closed
		host.tap(15, 305);
		host.expect(5000, "the chat history", () -> SocialSteps.historyWindow() != null);
		SocialSteps.tap(host, SocialSteps.historyWindow(), 50);
		host.expect(3000, "the chat history closed", () -> SocialSteps.historyWindow() == null);
		List<String> missing = new ArrayList<>();
		for (String word : new String[] { "角色", "背包", "任务", "队伍", "联盟", "挂机", "技能", "设置", "系统" }) {
			// each tap with a fresh line on the chat overlay: the bar takes its taps before the rings
			// and the overlay (角色 and 背包 lie over the item ring, 任务 to 技能 under the line)
			SocialPart.get().say("Menuer", 7, null, word);
			host.expect(3000, "the line on the chat overlay", () -> SocialSteps.shown(SocialSteps.overlay())
					&& SocialSteps.text(SocialSteps.overlay()).contains(word));
			List<Object> before = Sys.windows();
			Sys.tap(host, word);
			host.waitMs(1000);
			List<Object> now = Sys.windows();
			now.removeAll(before);
			if (now.isEmpty())
				missing.add(word);
			assertNotNull("menu still shown after " + word, Sys.find("系统"));
		}
		host.shot("system_menu");
		assertEquals("buttons that opened no screen", new ArrayList<String>(), missing);
	}
}
