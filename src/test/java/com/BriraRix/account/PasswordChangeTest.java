package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.AccountSettingsScreen;
import com.BriraRix.scene.GameConnection;
import com.BriraRix.scene.WidgetGroup;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Change the password and bind a phone (settings 帐号 runs script 531 -> AccountSettingsScreen,
 * layout 73). A wrong old password is refused on the screen; the right one sends the new password
 * and phone (0xE8), the stand-in stores them, and the client keeps the new password (the "pass"
 * record, the connection's password).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PasswordChangeTest {
	@Test
	public void changePasswordAndBindPhone() throws Exception {
		Host host = Host.start();
		host.enterWorld("keeper01", "Keeper");
		Acct.openSettings(host);
		Acct.tap(host, "帐号");
		host.expect(8000, "the account settings screen", () -> Acct.find("原密码") != null);
		WidgetGroup form = (WidgetGroup) Host.field(Acct.find("原密码"), "widget");

		fill(host, form, "wrong123", "newpw777", "newpw777", "13912345678");
		host.shot("account-password-form");
		host.tapOn(form.findChildById(10));
		Acct.expectDialog(host, "原始账号密码错误");
		Acct.answer(host, 2);

		fill(host, form, "pass1234", "newpw777", "newpw777", "13912345678");
		host.tapOn(form.findChildById(10));
		host.shot("account-password");
		host.expect(8000, "the server's answer", () -> !(Boolean) Host.field(form, "visible"));
		AccountStore.Account stored = StubServers.accounts().check("keeper01", "newpw777");
		assertNotNull("the stand-in holds the new password", stored);
		assertEquals("13912345678", stored.phone);
		assertNull("the old one no longer works", StubServers.accounts().check("keeper01", "pass1234"));
		byte[] pass = GameConnection.readFile("pass");
		assertEquals("newpw777", GameConnection.readTerminatedString(pass, 0, pass.length));
		assertNotNull(AccountSettingsScreen.instance);
	}

	private static void fill(Host host, WidgetGroup form, String... texts) {
		for (int i = 0; i < texts.length; i++) {
			host.tapOn(form.findChildById(i + 1));
			host.type(texts[i]);
		}
	}
}
