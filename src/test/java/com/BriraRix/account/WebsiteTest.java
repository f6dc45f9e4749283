/*
 * Starts the client, waits for the login screen, taps button 13 of its menu group 2, and checks
 * through Robolectric's shadow activity that an ACTION_VIEW intent with an http address was
 * started.
 */
package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.content.Intent;

import com.BriraRix.Host;
import com.BriraRix.scene.LoginScene;

/** The website button (13) of the login screen starts an ACTION_VIEW of the studio's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebsiteTest {
	@Test
	public void websiteButtonOpensTheBrowser() throws Exception {
		Host host = Host.start();
		host.expect(20000, "login screen", () -> LoginScene.rootLayer != null);
		host.waitMs(500);
		Object menu = Host.call(Host.field(LoginScene.instance, "view"), "findChildById", 2);
		host.tapOn(Host.call(menu, "findChildById", 13));
		// The waitFor result is not asserted, so a timeout falls through to the null check below;
		// peeking leaves the intent queued for the next line.
		host.waitFor(3000, () -> shadowOf(host.activity).peekNextStartedActivity() != null);
		Intent started = shadowOf(host.activity).getNextStartedActivity();
		assertNotNull("an activity was started", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// Only the scheme is checked, not the host or path.
		assertEquals("http", started.getData().getScheme());
	}
}
