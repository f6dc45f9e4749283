package com.BriraRix.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.view.WindowManager;

import com.BriraRix.Host;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.HintThread;
import com.BriraRix.scene.WidgetGroup;

/**
 * Settings (main menu 设置 -> SettingsScene, layout 123): music, sound, display mode and map
 * detail. The "SystemSet" record an earlier run left is applied at the start and shown by the
 * screen; a choice made there is applied at once and written to the record (each choice closes
 * the screen, as the code does), so the next start and the next opening show it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {
	@Test
	public void settingsAreAppliedAndKept() throws Exception {
		// what an earlier run left: music off, sound on, screen kept on, map detail column 2
		try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("SystemSet", Context.MODE_PRIVATE)) {
			out.write(new byte[] { 1, 0, 0, 2 });
		}
		Host host = Host.start();
		Object sound = Acct.statik("SoundManager", "instance");
		assertTrue("music muted at the start", (Boolean) Host.field(sound, "musicMuted"));
		assertFalse((Boolean) Host.field(sound, "soundMuted"));
		assertEquals(4, HintThread.moveThreshold);
		host.idle();
		assertTrue("screen kept on", (host.activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		host.enterWorld("setter01", "Setter");
		Acct.openSettings(host);
		host.shot("account-settings");
		WidgetGroup panel = Acct.settingsPanel();
		assertEquals("music off shown", "[false, true, true, false, true, false, false, false, true]", toggles(panel));

		host.tapOn(panel.findChildById(4)); // sound off
		host.expect(5000, "settings closed", () -> Acct.find("音乐") == null);
		assertTrue("sound muted", (Boolean) Host.field(sound, "soundMuted"));
		assertArrayEquals(new byte[] { 1, 1, 0, 2 }, GameConnection.readFile("SystemSet"));

		Acct.openSettings(host);
		host.tapOn(Acct.settingsPanel().findChildById(8)); // map detail column 1
		host.expect(5000, "settings closed", () -> Acct.find("音乐") == null);
		assertEquals(8, HintThread.moveThreshold);
		Acct.openSettings(host);
		host.tapOn(Acct.settingsPanel().findChildById(6)); // screen normal
		host.expect(5000, "settings closed", () -> Acct.find("音乐") == null);
		host.idle();
		assertFalse("screen no longer kept on", (host.activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, GameConnection.readFile("SystemSet"));

		Acct.openSettings(host);
		assertEquals("the choices shown again", "[false, true, false, true, false, true, false, true, false]",
				toggles(Acct.settingsPanel()));
	}

	private static String toggles(WidgetGroup panel) {
		boolean[] t = new boolean[9];
		for (int i = 0; i < 9; i++)
			t[i] = (Boolean) Host.field(panel.findChildById(i + 1), "toggled");
		return java.util.Arrays.toString(t);
	}
}
