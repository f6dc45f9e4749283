package com.BriraRix.system;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.BriraRix.Host;
import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/** SCRATCH (not a final test): enters the world by calling the client's senders directly. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScratchSystem {
	static void set(Object o, Class<?> c, String name, Object v) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	static String dump(Object o) throws Exception {
		StringBuilder sb = new StringBuilder(o.getClass().getSimpleName());
		for (String fn : new String[] { "visible", "locked", "posX", "posY", "screenY", "width", "height", "flags" }) {
			Field f = null;
			for (Class<?> k = o.getClass(); k != null && f == null; k = k.getSuperclass()) {
				try { f = k.getDeclaredField(fn); } catch (NoSuchFieldException e) { }
			}
			if (f != null) { f.setAccessible(true); sb.append(' ').append(fn).append('=').append(f.get(o)); }
		}
		return sb.toString();
	}

	@Test
	public void enter() throws Exception {
		Host host = Host.start();
		assertTrue(host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null));
		set(null, GameView.class, "debugLog", true);
		AccountStore store = StubServers.accounts();
		store.register("systema1", "pass1234", "");
		store.addRole(store.find("systema1"), "Hero", 1, 1);
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		Object c = GameScene2.connection;
		set(c, c.getClass(), "accountName", "systema1");
		set(c, c.getClass(), "password", "pass1234");
		java.lang.reflect.Method m = c.getClass().getMethod("sendEnterWorld", String.class, String.class, int.class, int.class,
				com.BriraRix.scene.Action.class);
		m.invoke(c, "Hero", "127.0.0.1", 7101, 0, GameView.engine);
		host.waitMs(4000);
		host.shot("s_enter");
		GameView.engine.messageHandler.update();
		host.waitMs(1500);
		host.shot("s_menu");
		Field sf = GameView.engine.messageHandler.getClass().getDeclaredField("screen");
		sf.setAccessible(true);
		Object scr = sf.get(GameView.engine.messageHandler);
		System.out.println("MENU screen=" + scr);
		for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			StringBuilder sb = new StringBuilder("THREAD " + e.getKey().getName() + "\n");
			for (StackTraceElement el : e.getValue()) sb.append("   ").append(el).append("\n");
			if (sb.indexOf("GameView.run") >= 0 || sb.indexOf("HintThread") >= 0) System.out.println(sb);
		}
		Field gvf = host.activity.getClass().getDeclaredField("gameView");
		gvf.setAccessible(true);
		Object gv = gvf.get(host.activity);
		for (String fn : new String[] { "needsRedraw", "frameReady", "firstFrame", "renderState", "touchState" }) {
			Field f = GameView.class.getDeclaredField(fn);
			f.setAccessible(true);
			System.out.println("GV " + fn + "=" + f.get(java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : gv));
		}
		if (scr != null) {
			com.BriraRix.scene.Panel pn = (com.BriraRix.scene.Panel) scr;
			for (String fn : new String[] { "visible", "posX", "posY", "width", "height", "originX", "originY", "pressState", "node" }) {
				Field f = null;
				for (Class<?> k = pn.getClass(); k != null && f == null; k = k.getSuperclass()) {
					try { f = k.getDeclaredField(fn); } catch (NoSuchFieldException e) { }
				}
				if (f != null) { f.setAccessible(true); System.out.println("MENU " + fn + "=" + f.get(pn)); }
			}
		}
		String steps = System.getProperty("ssteps");
		if (steps != null) host.run(new File(steps));
		Object mm = GameView.engine.messageHandler;
		Field hp = mm.getClass().getDeclaredField("helpPanel"); hp.setAccessible(true);
		Object book = hp.get(mm);
		if (book != null) {
			Field pf = book.getClass().getDeclaredField("panel"); pf.setAccessible(true);
			Object tp = pf.get(book);
			Field cf = tp.getClass().getDeclaredField("children"); cf.setAccessible(true);
			Object[] pages = (Object[]) cf.get(tp);
			for (Object pg : pages) {
				System.out.println("PAGE " + dump(pg));
				com.BriraRix.scene.WidgetGroup g = (com.BriraRix.scene.WidgetGroup) pg;
				for (int id = 1; id <= 6; id++) { Object ch = g.findChildById(id); if (ch != null) { System.out.println("  ROW " + id + " " + dump(ch));
					for (int k = 0; k <= 4; k++) { Object cc = ((com.BriraRix.scene.WidgetGroup) ch).findChildById(k); System.out.println("    C" + k + " " + (cc == null ? null : dump(cc))); } } }
			}
		}
	}
}
