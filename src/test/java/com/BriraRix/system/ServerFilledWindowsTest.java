package com.BriraRix.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.ItemSteps;
import com.BriraRix.scene.ProgressBar;
import com.BriraRix.scene.WidgetGroup;
import com.BriraRix.stubs.SystemPart;

/**
 * The windows the server names and fills: 进度 (0x39, layout 161 with its bar), 说明
 * (0xE3, the server's text in the window's text box), 状态 (0xE2: controls and names from the
 * server); its 更改 opens the other option picker (script 574, layout 132) and the choice goes back
 * (591); 状态 tapped while its window is open refills that window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerFilledWindowsTest {
	@Test
	public void progressTextAndStatusWindows() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "filled01", "Filler");
		Sys.tap(host, "菜单");
		Sys.tap(host, "系统");
		assertTrue(Sys.shows(host, "状态", 5000));

		Sys.tap(host, "进度");
		assertTrue("progress window", host.waitFor(3000, () -> GameView.engine.findWindow((short) 161) != null));
		assertTrue(GameView.engine.findWindow((short) 161).findChildById(1) instanceof ProgressBar);
		Sys.tap(host, "关闭");

		Sys.tap(host, "说明");
		assertTrue("server's text", host.waitFor(3000, () -> GameView.engine.findWindow((short) 162) != null));
		Object text = GameView.engine.findWindow((short) 162).findChildById(1);
		assertEquals("技能点：" + SystemPart.START_POINTS + "。签名：无", Sys.get(Sys.get(text, "firstChild"), "name"));
		Sys.tap(host, "关闭");

		Sys.tap(host, "状态");
		assertTrue("named by the server", Sys.shows(host, "角色：Filler", 3000));
		assertNotNull("filled by the server", Sys.find("选择：无"));
		Sys.tap(host, "更改");
		assertTrue("option picker 574", Sys.shows(host, "请选择", 3000));
		assertNotNull(GameView.engine.findWindow((short) 163));
		Object grid = ((WidgetGroup) Sys.find("请选择")).findChildById(1);
		int cell = (Short) Sys.get(grid, "cellHeight");
		host.tap((Short) Sys.get(grid, "posX") + 40, (Short) Sys.get(grid, "screenY") + 2 * cell + cell / 2);
		SystemPart.State st = SystemPart.get().state("Filler");
		assertTrue(host.waitFor(3000, () -> st.picked == 3));
		assertTrue(Sys.shows(host, "你选择了智力。", 3000));
		Sys.tap(host, "确定");

		// 状态 again while its window lies open behind the raised services window: the server's
		// refill (0xE2 for the open window, GameScene2.handleWindowUpdate) shows the new choice
		ItemSteps.menu(host, 9);
		host.expect(3000, "the services window raised", () -> Sys.find("状态") != null
				&& Sys.find("状态") != GameView.engine.findWindow((short) 163));
		Sys.tap(host, "状态");
		assertTrue("the open status window refilled", Sys.shows(host, "选择：智力", 3000));
		host.shot("system_filled");
	}
}
