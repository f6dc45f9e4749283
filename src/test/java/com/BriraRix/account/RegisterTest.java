package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.AccountScreen;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.scene.MapScene;
import com.BriraRix.scene.WidgetGroup;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Register an account, by the form (account, password twice, phone) and by the phone
 * alone; each new account logs in (the server list opens). Passwords that differ are refused on
 * the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterTest {
	@Test
	public void formAndPhoneRegistrationsLogIn() throws Exception {
		Host host = Host.start();
		host.expect(20000, "login screen", () -> LoginScene.rootLayer != null);

		openRegister(host);
		fill(host, 11, "newbie01");
		fill(host, 12, "pass1234");
		fill(host, 13, "pass4321");
		fill(host, 14, "13912345678");
		host.tapOn(screen().findChildById(21));
		Acct.expectDialog(host, "2次密码不一致");
		Acct.answer(host, 2);
		fill(host, 13, "pass1234");
		host.tapOn(screen().findChildById(21));
		host.expect(10000, "server list after the form", () -> MapScene.instance != null);
		AccountStore.Account byForm = StubServers.accounts().check("newbie01", "pass1234");
		assertNotNull("registered with its password", byForm);
		assertEquals("13912345678", byForm.phone);

		host.waitMs(300); // the list's buttons are placed when it is first drawn (as Host.chooseServer)
		host.tapOn(Host.call(Host.field(MapScene.instance, "world"), "findChildById", 50));
		host.expect(5000, "back on the login screen", () -> MapScene.instance == null);
		openRegister(host);
		fill(host, 1, "13800001111");
		host.tapOn(screen().findChildById(20));
		host.expect(10000, "server list after the phone", () -> MapScene.instance != null);
		// the account is the phone without its first three digits; the password six random digits
		AccountStore.Account byPhone = StubServers.accounts().find("00001111");
		assertNotNull(byPhone);
		assertEquals("13800001111", byPhone.phone);
		assertTrue(byPhone.password.matches("[0-9]{6}"));
		host.shot("account-register");
	}

	private static void openRegister(Host host) {
		Object menu = Host.call(Host.field(LoginScene.instance, "view"), "findChildById", 2);
		host.tapOn(Host.call(menu, "findChildById", 12));
		host.expect(5000, "register screen", () -> AccountScreen.instance != null);
	}

	private static WidgetGroup screen() {
		return (WidgetGroup) Host.field(AccountScreen.instance, "scene");
	}

	private static void fill(Host host, int box, String text) {
		host.tapOn(screen().findChildById(box));
		host.type(text);
	}
}
