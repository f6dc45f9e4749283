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
 * Main menu 系统 asks the server, which names window 160 and fills it with its
 * services (0x12 with controls); 选择 opens the option picker (script 570, layout 131); the picked
 * option goes back (591), the server holds it and closes its window with a script (0x10).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerWindowsTest {
	@Test
	public void serverWindowAndScriptPickerAnswer() throws Exception {
		Host host = Host.start();
		Sys.enterWorld(host, "window01", "Windower");
		Sys.tap(host, "菜单");
		Sys.tap(host, "系统");
		assertTrue("services window filled by the server", Sys.shows(host, "选择", 5000));
		Sys.tap(host, "选择");
		assertTrue("option picker opened by the server's script", Sys.shows(host, "请选择", 5000));
		// the second option (敏捷, code 2) of the picker's list (list cells are drawn, not controls)
		Object grid = ((com.BriraRix.scene.WidgetGroup) Sys.find("请选择")).findChildById(1);
		int cell = (Short) Sys.get(grid, "cellHeight");
		host.tap((Short) Sys.get(grid, "posX") + 40, (Short) Sys.get(grid, "screenY") + cell + cell / 2);
		SystemPart.State st = SystemPart.get().state("Windower");
		assertTrue(host.waitFor(3000, () -> st.picked != 0));
		assertEquals(2, st.picked);
		assertTrue(Sys.shows(host, "你选择了敏捷。", 3000));
		assertTrue("the server's script (0x10) closed its window", host.waitFor(3000, () -> Sys.find("进度") == null));
		host.shot("system_windows");
	}
}
