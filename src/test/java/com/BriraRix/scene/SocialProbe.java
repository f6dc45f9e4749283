package com.BriraRix.scene;

import com.BriraRix.Host;

/** SCRATCH probe (social): reaches package members. */
public final class SocialProbe {
	public static void run(Host host) throws Exception {
		System.out.println("PROBE mapView=" + GameScene2.mapView + " gameUi=" + (GameScene2.mapView != null ? GameScene2.mapView.gameUi : null));
		GameScene2.openChatWindow((byte) 2, null);
		host.waitMs(500);
		host.shot("s_form");
		host.type("hi #01 x");
		host.waitMs(1500);
		host.shot("s_chat");
		ChatScene cs = GameScene2.mapView.gameUi.packetWriter;
		System.out.println("PROBE chat view=" + cs.view + " vis=" + (cs.view != null ? cs.view.visible + " y=" + cs.view.screenY + " h=" + cs.view.height : "") + " phase=" + cs.phase);
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder sb = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
			for (StackTraceElement el : e.getValue()) sb.append("   ").append(el).append("\n");
			if (sb.indexOf("GameConnection") >= 0) System.out.println(sb);
		}
		System.out.println("PROBE slots layers0=" + cs.slots.layers[0] + " count=" + cs.slots.counters[0]);
		GameScene2.mapView.gameUi.packetBuffer.update();
		host.waitMs(800);
		host.shot("s_hist");
		System.out.println("PROBE hist scene=" + cs.slots.scene + " vis=" + (cs.slots.scene != null && cs.slots.scene.visible));
		GameScene2.mapView.bagPanel.update();
		host.waitMs(1500);
		PlayerListScreen pl = GameScene2.mapView.bagPanel;
		System.out.println("PROBE players screen=" + pl.screen + " near=" + (pl.listView != null ? pl.listView.rowCount : -1) + " online=" + (pl.teamList != null ? pl.teamList.rowCount : -1));
		host.shot("s_players");
		host.tap(pl.screen.posX + 3 + 80 + 40, pl.screen.screenY + 10);
		host.waitMs(500);
		host.shot("s_players2");
		try {
			byte[] pk = new byte[] { 0, 0, (byte) 0xE6, (byte) 0x80, 1, 0, (byte) 0xE9, 3, 0, 0, 65, 0, 0, 0, 1 };
			pl.loadPlayers(pk, 4);
		} catch (Throwable t) {
			t.printStackTrace(System.out);
		}
		com.BriraRix.stubs.SocialPart.get().deliver(0, "系统", "Hero", "奖励", "给你的", 100, new com.BriraRix.stubs.SocialPart.Attachment(7, 2));
		com.BriraRix.stubs.SocialPart.get().deliver(0, "Alice", "Hero", "你好", "hello", 0);
		new MailScreen();
		MailScreen.instance.update();
		host.waitMs(1500);
		System.out.println("PROBE mail count=" + MailScreen.instance.mailCount + " rows=" + MailScreen.instance.mailTable.rowCount);
		host.shot("s_mail");
	}
}
