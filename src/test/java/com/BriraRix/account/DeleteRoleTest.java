/*
 * Logs into an account whose account store holds two roles, then deletes the second through its
 * delete mark on the role select screen. The first confirm is answered with button 2, and the slot
 * keeps its data. The second is answered with button 1, and the slot empties. The store then lacks
 * that role while slot 0 still shows the other.
 */
package com.BriraRix.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.RoleSelectScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Delete a character. The delete mark of the selected role asks first; "no" keeps it,
 * "yes" deletes it at the server and empties its slot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeleteRoleTest {
	@Test
	public void deleteAfterTheConfirmEmptiesTheSlot() throws Exception {
		Host host = Host.start();
		AccountStore store = StubServers.accounts();
		store.register("remover", "pass1234", "");
		// Keeper is added before Goner and is asserted in slot 0 below, so slot index 1 here means
		// Goner.
		store.addRole(store.find("remover"), "Keeper", 1, 1);
		store.addRole(store.find("remover"), "Goner", 2, 3);
		host.login("remover", "pass1234");
		host.chooseServer();
		Object[] slots = (Object[]) Host.field(RoleSelectScene.instance, "slotButtons");
		Object[] marks = (Object[]) Host.field(RoleSelectScene.instance, "slotHighlights");
		host.waitMs(500);
		host.tapOn(slots[1]);
		// The tap waits until selecting slot 1 has made its mark visible.
		host.expect(3000, "delete mark shown", () -> (Boolean) Host.field(marks[1], "visible"));

		host.tapOn(marks[1]);
		Acct.expectDialog(host, "Goner");
		Acct.answer(host, 2);
		assertNotNull("no: kept", Host.field(slots[1], "userData"));

		host.tapOn(marks[1]);
		Acct.expectDialog(host, "Goner");
		Acct.answer(host, 1);
		// The yes answer round-trips through the server, so the emptied slot is polled for rather
		// than asserted at once.
		host.expect(8000, "slot emptied", () -> Host.field(slots[1], "userData") == null);
		assertNull("gone at the server", store.findRoleByName("Goner"));
		assertEquals("the other kept", "Keeper", Host.field(Host.field(slots[0], "userData"), "nameText"));
		host.shot("account-role-deleted");
	}
}
