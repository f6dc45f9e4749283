package com.BriraRix.world;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.Entity;
import com.BriraRix.scene.SocialSteps;
import com.BriraRix.stubs.MapPart;
import com.BriraRix.stubs.StubServers;
import com.BriraRix.stubs.WorldPart;

/**
 * Main menu 任务 opens the quest log (FormationPanel, layout 97) with the quests in
 * progress on one page and those that can be taken on the other; a tap on a quest's name shows its
 * text; its go button walks the hero to the quest's NPC, whose talk finishes the quest, and the quest
 * leaves the log; 关闭 closes it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestLogTest {
	@Test
	public void theQuestLogReadsAQuestAndWalksToItsTarget() throws Exception {
		Host host = World.enter();
		WorldPart.Hero me = World.hero();
		MapPart.State quests = MapPart.of(StubServers.game()).state(World.ROLE);
		MapPart.Quest visit = quests.quest(1), frogs = quests.quest(2);
		MapPart.MapNpc guide = MapPart.MAP_NPCS.get(me.mapId).get(0);

		World.tap(host, "菜单");
		assertTrue("main menu shown", World.shows(host, "任务", 3000));
		World.tap(host, "任务");
		assertTrue("任务 opens the quest log with the quest in progress", World.shows(host, visit.name, 5000));
		Object log = World.get(World.get(World.get(com.BriraRix.scene.GameView.engine, "messageHandler"), "music"), "unit");
		host.shot("world_quest_log");

		FinderTest.tapTab(host, log, 1);
		assertNotNull("the other page lists the quest that can be taken", World.find(frogs.name));
		FinderTest.tapTab(host, log, 0);

		World.tap(host, visit.name);
		assertTrue("a tap on its name shows its text", World.shows(host, visit.text, 5000));
		assertEquals(1, visit.reads);
		World.tap(host, "确定");

		Entity go = (Entity) World.get(World.find(visit.name), "parent");
		SocialSteps.tap(host, go);
		assertTrue("its go button walks the hero to the quest's NPC, who finishes it", World.shows(host, "任务完成：" + visit.name, 15000));
		assertTrue(Math.abs(me.x - guide.x) <= guide.rangeX && Math.abs(me.y - guide.y) <= guide.rangeY);
		assertEquals(3, visit.state);
		World.tap(host, "确定");
		assertTrue("and the quest leaves the log", host.waitFor(3000, () -> World.find(visit.name) == null));
		World.tap(host, "关闭");
		assertTrue("关闭 closes the log", host.waitFor(3000, () -> !(Boolean) World.get(log, "visible")));
	}
}
