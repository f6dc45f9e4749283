package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.ItemSteps;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.StubServers;

/**
 * Log out, back to the start screen: settings 返回登录 closes the settings (script 1), leaves
 * the world (554: 0x2007, the connection ends without a reconnect) and goes back to the start
 * screen (558 mode 1: the world's windows go, the login screen comes with the saved account and
 * password in its boxes, from which the player logs in again). A role entered after a log out is
 * drawn with its own body, not the role before's, and opens the bag with its items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogoutTest {
	@Test
	public void logOutBackToTheStartScreen() throws Exception {
		Host host = Host.start();
		host.enterWorld("leaver01", "Leaver");
		host.expect(10000, "in the world on the stand-in", () -> StubServers.game().worldConnections() == 1);
		host.expect(15000, "the HUD", () -> Acct.find("菜单") != null);
		ItemSteps.tap(host, ItemSteps.openBag(host), 10); // the bag opened and closed in this session
		Acct.openSettings(host);
		Acct.tap(host, "返回登录");

		host.expect(10000, "the login screen", () -> LoginScene.instance != null && LoginScene.rootLayer != null);
		host.expect(5000, "left the world", () -> StubServers.game().worldConnections() == 0);
		assertFalse(Host.inWorld());
		assertEquals("the saved account in its box", "leaver01", Host.field(LoginScene.rootLayer.findChildById(1), "name"));
		assertEquals("pass1234", Host.field(LoginScene.rootLayer.findChildById(2), "name"));
		assertNull("the world's windows are gone", Acct.find("菜单"));
		host.waitMs(3000);
		assertEquals("no reconnect", 1, StubServers.game().entries().size());
		host.shot("account-logout");

		// and in again, from the start screen, as the same role
		logInTo(host, 0);
		host.expect(15000, "in the world again", () -> StubServers.game().entries().size() == 2);
		assertEquals("Leaver/0", StubServers.game().entries().get(1));
		host.expect(10000, "logged in", Host::inWorld);
		host.expect(10000, "the world's windows back", () -> Acct.find("菜单") != null);
		// the bag of the session before, disposed at this world entry, is built anew with the role's items
		ItemSteps.openBag(host);
		host.expect(5000, "the bag shown with the role's items", () -> ItemSteps.windows().contains(ItemSteps.bagView())
				&& ItemPart.get().holdings("Leaver").bag[0].name.equals(ItemSteps.cellName(0)));
		ItemSteps.tap(host, ItemSteps.bagView(), 10);
		// the main menu, disposed with the world's windows, is built anew and reaches the settings
		Acct.openSettings(host);
		host.expect(5000, "his (male) body", () -> look() != null && look() == body(1));

		// out again, and in as a female role of the same account: hers is drawn, not his
		StubServers.accounts().addRole(StubServers.accounts().find("leaver01"), "Leaving", 2, 3);
		Acct.tap(host, "返回登录");
		host.expect(10000, "the login screen", () -> LoginScene.instance != null && LoginScene.rootLayer != null);
		logInTo(host, 1);
		host.expect(15000, "in the world as Leaving", () -> StubServers.game().entries().size() == 3);
		host.expect(10000, "her (female) body", () -> look() != null && look() == body(2));
	}

	/** From the login screen: logs in (the saved account), takes the server, enters role slot i. */
	private static void logInTo(Host host, int slot) {
		host.tapOn(Host.call(Host.call(Host.field(LoginScene.instance, "view"), "findChildById", 2), "findChildById", 11));
		host.chooseServer();
		Object[] slots = (Object[]) Host.field(com.BriraRix.scene.RoleSelectScene.instance, "slotButtons");
		host.enterRole(slots[slot]);
	}

	/** The hero's look as drawn (MainUser.look: avatarSprite, set at map enter). */
	private static Object look() {
		return Host.field(GameScene2.mapView, "avatarSprite");
	}

	/** The common body set of a sex (1 male: imageSet1, 2 female: imageSet2). */
	private static Object body(int sex) {
		return Host.field(Host.field(GameScene2.mapView, "hero"), "imageSet" + sex);
	}
}
