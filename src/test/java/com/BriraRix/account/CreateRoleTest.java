package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.MessageDialog;
import com.BriraRix.scene.RoleCreateScreen;
import com.BriraRix.scene.RoleSelectScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Create a character. From the login screen through the server list to an empty role slot;
 * a name with punctuation is refused on the screen, the typed name creates the role (gender and
 * class as tapped), and the new role enters the world.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CreateRoleTest {
	@Test
	public void createdRoleEntersTheWorld() throws Exception {
		Host host = Host.start();
		StubServers.accounts().register("maker01", "pass1234", "");
		host.login("maker01", "pass1234");
		host.chooseServer();

		host.createRole("Bad,Name", 1, 13);
		host.waitMs(800);
		assertNotNull("still on role create", RoleCreateScreen.current);
		assertTrue("nothing created", StubServers.accounts().allRoles().isEmpty());
		Object refusal = Host.field(MessageDialog.slots[0], "view");
		host.tapOn(Host.call(refusal, "findChildById", 2));
		Object screen = Host.field(RoleCreateScreen.current, "layer");
		host.tapOn(Host.call(screen, "findChildById", 21));
		host.type("Maker");
		host.tapOn(Host.call(screen, "findChildById", 22));

		host.expect(15000, "enter world", Host::inWorld);
		AccountStore.Role role = StubServers.accounts().findRoleByName("Maker");
		assertNotNull("the stand-in holds the role", role);
		assertEquals("female (button 1)", 2, role.sex);
		assertEquals("class 3 (button 13)", 3, role.job);
		assertNull("role screens closed", RoleSelectScene.instance);
		host.shot("account-create-role");
	}
}
