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

/**
 * Issue 12 job 1: the HUD's 菜单 button opens the main menu (script 526 -> MainMenuScreen.update),
 * 菜单 again closes the menu, and each menu button opens its screen.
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
		List<String> missing = new ArrayList<>();
		for (String word : new String[] { "角色", "背包", "任务", "队伍", "联盟", "挂机", "技能", "设置", "系统" }) {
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
