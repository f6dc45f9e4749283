package com.BriraRix.social;

import static com.BriraRix.scene.SocialSteps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.ItemPart;
import com.BriraRix.stubs.SocialPart;

/**
 * The character sheet (and the player menu's 查看): main menu 角色 opens Hero's sheet, which shows his
 * worn sword; he taps it and the popup's 卸下: the stand-in moves it into his bag and the slot
 * shows empty. He spends two of the free attribute points a new role has and sends them, and the stand-in's
 * attributes come back; the relations page shows his apprentice Alice. The player menu's 查看 on
 * Alice opens her sheet: her worn sword, her mount and her mentor Hero.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CharacterSheetTest {
	@Test
	public void ownSheetUnequipsAndSpendsPointsAndAnotherPlayersSheetShowsGearMountAndMentor() throws Exception {
		Host host = start("socsht01", "Hero", "Alice");
		AccountStore.Role hero = role("socsht01", "Hero");
		AccountStore.Role alice = role("socsht01", "Alice");
		SocialPart.Sheet mine = SocialPart.get().sheet(hero);
		mine.worn.put(1, 2003);
		SocialPart.Sheet hers = SocialPart.get().sheet(alice);
		hers.worn.put(1, 2003);
		hers.mount = "白马";
		SocialPart.get().mentor(hero, alice);
		enterWorld(host, "socsht01", "Hero");

		mainMenu(host, "角色");
		String free = String.valueOf(SocialPart.START_POINTS), left = String.valueOf(SocialPart.START_POINTS - 2);
		assertTrue("own sheet", host.waitFor(10000, () -> sheet() != null && free.equals(points())));
		assertTrue("his sword", host.waitFor(10000, () -> "新手剑".equals(worn(1))));
		tap(host, sheetPage(0), 11);
		assertTrue("the popup", host.waitFor(10000, () -> sheetDetail() != null));
		host.shot("social_sheet_gear");
		tap(host, sheetDetail(), 42);
		assertTrue("unequipped", host.waitFor(10000, () -> worn(1) == null));
		assertTrue(mine.worn.isEmpty());
		assertEquals(2, ItemPart.get().holdings(hero).count(2003));
		assertTrue("in his bag", host.waitFor(10000, () -> "新手剑".equals(bagName(9))));
		tapTab(host, sheetWindow(), 1);
		host.waitMs(500);
		tap(host, sheetPage(1), 34);
		tap(host, sheetPage(1), 34);
		assertTrue("points spent", host.waitFor(5000, () -> left.equals(points()) && "10 +2".equals(attribute(0))));
		host.shot("social_sheet_points");
		tap(host, sheetPage(1), 13);
		assertTrue("points sent", host.waitFor(10000, () -> mine.base[0] == 12 && "12".equals(attribute(0))));
		assertEquals(SocialPart.START_POINTS - 2, mine.points);
		assertEquals(left, points());
		tapTab(host, sheetWindow(), 3);
		assertTrue("apprentice", host.waitFor(10000, () -> "Alice".equals(mentorSlot(1))));
		host.shot("social_sheet_relations");
		tap(host, sheetWindow(), 100);
		assertTrue("closed", host.waitFor(5000, () -> sheet() == null));

		openMenuOn(host, "Alice");
		tap(host, playerMenu(), 2);
		assertTrue("Alice's sheet", host.waitFor(10000, () -> sheet() != null && sheetName().startsWith("Alice")));
		assertTrue("her sword", host.waitFor(10000, () -> "新手剑".equals(worn(1))));
		assertEquals("白马", mountName());
		assertTrue("her mentor", host.waitFor(10000, () -> "Hero".equals(mentorSlot(0))));
		tapTab(host, sheetWindow(), 0);
		host.waitMs(500);
		host.shot("social_sheet_other");
	}
}
