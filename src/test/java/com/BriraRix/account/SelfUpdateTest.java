package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

import com.BriraRix.Host;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.scene.WidgetGroup;

/**
 * Self-update: started with the setting stubs.program (README), the file server announces
 * a newer program; the client asks (0.ui), and on "update" downloads it as 0.apk and hands it to
 * the installer (MainActivity.installApk), then ends the process (blocked here, so the test can
 * look).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelfUpdateTest {
	@Test
	public void newerProgramEndsInTheInstaller() throws Exception {
		File apk = File.createTempFile("program", ".apk");
		Files.write(apk.toPath(), "stand-in program".getBytes("UTF-8"));
		System.setProperty("stubs.program", apk.getPath());
		SecurityManager before = Host.trapExit(status -> {
		});
		try {
			Host host = Host.start();
			host.expect(10000, "program update question", () -> Acct.top() != null
					&& ((Number) Host.field(Acct.top(), "triggerId")).intValue() == 15);
			WidgetGroup question = Acct.top();
			host.tapOn(question.findChildById(51));
			host.expect(10000, "installer started", () -> shadowOf(host.activity).peekNextStartedActivity() != null);
			Intent install = shadowOf(host.activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			File got = new File(install.getData().getPath());
			assertEquals(new File(GameView.basePath, "0.apk").getCanonicalPath(), got.getCanonicalPath());
			assertEquals("stand-in program", new String(Files.readAllBytes(got.toPath()), "UTF-8"));
			assertNull("no login: the program restarts", LoginScene.rootLayer);
		} finally {
			System.setSecurityManager(before);
		}
	}
}
