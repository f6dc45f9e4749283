package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.RoleSelectScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Select a character and enter the world. The role list shows the account's roles (the
 * first one selected, with the hero's look in the preview); a tap selects another, a second tap
 * on it enters the world with that role.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectRoleTest {
	@Test
	public void secondTapOnASlotEntersWithThatRole() throws Exception {
		Host host = Host.start();
		AccountStore store = StubServers.accounts();
		store.register("chooser", "pass1234", "");
		store.addRole(store.find("chooser"), "First", 1, 2);
		store.addRole(store.find("chooser"), "Second", 2, 5);
		host.login("chooser", "pass1234");
		host.chooseServer();

		Object[] slots = (Object[]) Host.field(RoleSelectScene.instance, "slotButtons");
		host.expect(5000, "slot 1 preselected", () -> Host.field(RoleSelectScene.instance, "selectedSlot") == slots[0]);
		assertEquals("First", Host.field(Host.field(slots[0], "userData"), "nameText"));
		assertEquals("Second", Host.field(Host.field(slots[1], "userData"), "nameText"));
		Object preview = Host.field(RoleSelectScene.instance, "previewSprite");
		assertNotNull("the hero's look in the preview", Host.field(preview, "sprite"));
		host.shot("account-role-list");

		host.tapOn(slots[1]);
		host.expect(5000, "slot 2 selected", () -> Host.field(RoleSelectScene.instance, "selectedSlot") == slots[1]);
		assertTrue("still choosing", !Host.inWorld());
		host.tapOn(slots[1]);
		host.expect(10000, "enter world", Host::inWorld);
		assertEquals("Second", Host.field(GameScene2.connection, "playerName"));
	}
}
