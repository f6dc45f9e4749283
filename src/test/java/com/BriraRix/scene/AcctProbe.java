package com.BriraRix.scene;

import com.BriraRix.Host;

public class AcctProbe {
	public static void run(Host host) throws Exception {
		try { AccountScreen.show(); } catch (Throwable t) { t.printStackTrace(); }
		host.waitMs(500);
		host.shot("p1");
		Panel s = AccountScreen.instance.scene;
		for (int id : new int[] {11, 12, 13, 14, 20, 21, 50}) {
			Entity e = s.findChildById(id);
			System.out.println(id + " " + e.getClass().getSimpleName() + " " + e.offsetX + "," + e.offsetY + " " + e.boundWidth + "x" + e.boundHeight + " vis=" + e.visible + " flags=" + e.flags + (e instanceof TextBox ? " back=" + Integer.toHexString(((TextBox) e).backColor) : ""));
		}
	}
}
