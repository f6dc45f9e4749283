package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Entity;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.scene.MapScene;
import com.BriraRix.scene.RoleSelectScene;
import com.BriraRix.scene.WidgetGroup;
import com.BriraRix.stubs.StubServers;

/**
 * The server list the login server sends: its open server can be chosen (its row's button
 * carries the server, and logs in there: the role list opens); back (50) returns to the login
 * screen, and logging in again shows the list again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerListTest {
	@Test
	public void chooseAServerOrGoBack() throws Exception {
		Host host = Host.start();
		StubServers.accounts().register("picker1", "pass1234", "");
		host.login("picker1", "pass1234");
		host.expect(10000, "server list", () -> MapScene.instance != null && Host.field(MapScene.instance, "world") != null);
		WidgetGroup world = (WidgetGroup) Host.field(MapScene.instance, "world");
		host.shot("account-server-list");

		host.tapOn(world.findChildById(50));
		host.expect(5000, "login screen again", () -> MapScene.instance == null);
		assertTrue("login boxes shown again", (Boolean) Host.field(LoginScene.rootLayer, "visible"));

		host.login("picker1", "pass1234");
		host.expect(10000, "server list again", () -> MapScene.instance != null && Host.field(MapScene.instance, "world") != null);
		// row 0 of the list: its server button (2) holds the stand-in's server, takes touches and
		// now reports 20 (log in there)
		WidgetGroup rows = (WidgetGroup) ((WidgetGroup) Host.field(MapScene.instance, "world")).findChildById(5);
		Entity server = rows.findChildById(20);
		Object info = Host.field(server, "userData");
		assertNotNull("row 0 carries a server", info);
		assertEquals(StubServers.game().getPort(), ((Number) Host.field(info, "height")).intValue());
		assertTrue("an open server can be chosen", (Boolean) Host.field(server, "locked"));
		assertFalse("the template row without a server is not a server", Host.field(rows.findChildById(6), "userData") != null);
		host.tapOn(server);
		host.expect(10000, "role list", () -> RoleSelectScene.instance != null);
	}
}
