package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.scene.MapScene;
import com.BriraRix.stubs.StubServers;

/**
 * Log in with account and password. A wrong form (not 6-8 letters or digits) is refused on
 * the screen before anything is sent; a wrong password is answered by the server and shown; the
 * right one opens the server list, and the account and password are saved as the "user"/"pass"
 * records, which fill the boxes of the login screen the next time it opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginTest {
	@Test
	public void loginChecksTheFormThenThePassword() throws Exception {
		Host host = Host.start();
		StubServers.accounts().register("player7", "secret77", "");

		host.login("pl_ay7", "secret77");
		Acct.expectDialog(host, "账号不合法");
		assertNull("nothing sent: no server list", MapScene.instance);
		Acct.answer(host, 2);

		host.login("player7", "wrong777");
		Acct.expectDialog(host, "帐号或密码不正确");
		assertNull(MapScene.instance);
		Acct.answer(host, 2);

		host.login("player7", "secret77");
		host.expect(8000, "server list", () -> MapScene.instance != null);
		assertEquals("player7", saved("user"));
		assertEquals("secret77", saved("pass"));
		host.shot("account-login");

		// next time: the start opens the login screen anew (ResourceUpdater.enterLogin ->
		// LoginScene.start; LogoutTest reaches it through the screens), and the saved records
		// fill its boxes
		LoginScene first = LoginScene.instance;
		LoginScene.start((Short) Acct.statik("ResourceUpdater", "sceneId"));
		host.expect(8000, "the login screen again", () -> LoginScene.instance != first
				&& Host.field(LoginScene.instance, "view") != null);
		assertEquals("player7", Host.field(Host.field(LoginScene.instance, "userField"), "name"));
		assertEquals("secret77", Host.field(Host.field(LoginScene.instance, "passField"), "name"));
	}

	private static String saved(String record) {
		byte[] b = GameConnection.readFile(record);
		return b == null ? null : GameConnection.readTerminatedString(b, 0, b.length);
	}
}
