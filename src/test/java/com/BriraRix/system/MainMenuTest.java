package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
 * each menu button opens its screen, and 菜单 again closes the menu.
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
		List<String> missing = new ArrayList<>();
		// 角色, 任务, 联盟, 挂机 and 设置 open screens whose layouts (107, 97, 110, 37, 123) don't ship yet
		for (String word : new String[] { "技能", "背包", "队伍", "系统" }) {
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
		Sys.tap(host, "菜单");
		assertNull("menu closed", Sys.find("挂机"));
	}
}
