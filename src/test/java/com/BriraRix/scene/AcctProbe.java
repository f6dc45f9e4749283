package com.BriraRix.scene;

import com.BriraRix.Host;

public class AcctProbe {
	static void tapOn(Host host, Entity e) {
		System.out.println("tap " + e.getClass().getSimpleName() + " id " + e.triggerId + " at " + (e.offsetX + e.boundWidth / 2) + "," + (e.offsetY + e.boundHeight / 2));
		host.tap(e.offsetX + e.boundWidth / 2, e.offsetY + e.boundHeight / 2);
	}
	public static void run(Host host) throws Exception {
		host.tap(235, 200);
		host.waitMs(500);
		Panel s = AccountScreen.instance.scene;
		String[] v = {"newuser1", "pass1234", "pass1234", "13812345678"};
		for (int i = 0; i < 4; i++) { tapOn(host, s.findChildById(11 + i)); host.type(v[i]); }
		host.shot("p1");
		tapOn(host, s.findChildById(21));
		host.waitMs(1500);
		host.shot("p2");
		System.out.println("map=" + MapScene.instance);
		if (MapScene.instance != null) {
			tapOn(host, MapScene.instance.mainSprite);
			host.waitMs(1500);
			host.shot("p3");
		}
		System.out.println("roles=" + RoleSelectScene.instance);
		long t0 = System.currentTimeMillis(); host.waitFor(10000, () -> RoleSelectScene.instance != null); System.out.println("role select after " + (System.currentTimeMillis() - t0));
		if (RoleSelectScene.instance == null) return;
		tapOn(host, RoleSelectScene.instance.slotButtons[0]);
		host.waitMs(800);
		System.out.println("create=" + RoleCreateScreen.current);
		host.shot("p4");
		if (RoleCreateScreen.current == null) return;
		tapOn(host, RoleCreateScreen.current.nameField);
		host.type("Hero01");
		host.shot("p5");
		tapOn(host, RoleCreateScreen.current.panel);
		host.waitMs(2000);
		host.shot("p6");
		System.out.println("world: loggedIn=" + GameScene2.connection.loggedIn + " login=" + LoginScene.instance + " roles=" + RoleSelectScene.instance);
	}
}
