package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.SystemPart;

/**
 * Main menu 技能 tells a role of class 5 it has no skills (the stand-in sends no book);
 * for a class 1 role it opens the skill book with the points the server holds; 学习 learns
 * then upgrades the first skill, one point each (routed 7), and with no point left the server
 * refuses (技能点不足) and keeps the level; given a point, the second tab's 学习 learns its skill, and
 * the first tab's stays; the reopened book shows the new level; tapping the row opens its details.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkillBookTest {
	@Test
	public void learnUpgradeAndRefusedWithoutPoints() throws Exception {
		Host host = Host.start();
		// a role of class 5 has no book: the client says so
		host.enterWorld("skill001", "Five", 15);
		host.expect(15000, "the HUD of the class 5 role", () -> Sys.find("菜单") != null);
		Sys.tap(host, "菜单");
		Sys.tap(host, "技能");
		assertTrue("no book for class 5", Sys.shows(host, "您目前还没可用的技能！", 5000));
		Sys.tap(host, "确定");
		Sys.tap(host, "设置");
		Sys.tap(host, "返回登录");

		Sys.enterWorld(host, "skill001", "Skiller");
		Sys.tap(host, "菜单");
		Sys.tap(host, "技能");
		assertTrue("skill book with the server's points", Sys.shows(host, String.valueOf(SystemPart.START_POINTS), 5000));
		SystemPart.State st = SystemPart.get().state("Skiller");

		Sys.tap(host, "学习");
		assertTrue(host.waitFor(3000, () -> st.skillLevels[0] == 1));
		Sys.tap(host, "学习");
		assertTrue(host.waitFor(3000, () -> st.skillLevels[0] == 2));
		assertEquals(0, st.skillPoints);
		Sys.tap(host, "学习");
		assertTrue("refused for want of points", Sys.shows(host, "技能点不足。", 3000));
		assertEquals(2, st.skillLevels[0]);
		Sys.tap(host, "确定");
		st.skillPoints = 1;
		Sys.tap(host, "被动");
		Sys.tap(host, "学习");
		assertTrue("given a point, the second tab's 学习 learns 坚韧", host.waitFor(3000, () -> st.skillLevels[3] == 1));
		Sys.tap(host, "攻击");
		assertTrue("and the first tab's is still there", Sys.shows(host, "学习", 3000));

		Sys.tap(host, "关闭");
		Sys.tap(host, "技能");
		assertTrue("reopened book shows the level", Sys.shows(host, "2级", 5000));
		Sys.tap(host, "重击");
		assertTrue("skill details", Sys.shows(host, "技能详情", 3000));
		host.shot("system_skills");
	}
}
