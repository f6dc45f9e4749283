package com.BriraRix.scene;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import com.BriraRix.Host;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Test steps of the social jobs (issue 11): the player's way into the world, where a control is on
 * the screen (to tap it), and what a screen shows. Reads the client's package-private state.
 */
public final class SocialSteps {
	public static final String PASSWORD = "pass1234";

	private SocialSteps() {
	}

	/**
	 * Starts the program, makes account (with the player role first, then the other roles) in the
	 * stand-in, and enters the world as the first role.
	 */
	public static Host enter(String account, String... roles) throws Exception {
		Host host = Host.start();
		if (!host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null)) {
			throw new IllegalStateException("no login screen");
		}
		AccountStore store = StubServers.accounts();
		store.register(account, PASSWORD, "");
		for (int i = 0; i < roles.length; i++) {
			store.addRole(store.find(account), roles[i], 1 + i % 2, 1 + i % 6);
		}
		// the map files the world's first start installs
		for (File f : new File("src/main/assets").listFiles()) {
			if (f.isFile()) {
				Files.copy(f.toPath(), new File(GameView.basePath, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		GameConnection c = GameScene2.connection;
		set(c, "accountName", account);
		set(c, "password", PASSWORD);
		c.sendEnterWorld(roles[0], "127.0.0.1", 7101, 0, GameView.engine);
		if (!host.waitFor(20000, () -> GameScene2.mapView != null && GameScene2.mapView.gameUi != null
				&& GameScene2.mapView.gameUi.rankPanel != null && GameScene2.mapView.statusBar.hero != null)) {
			throw new IllegalStateException("not in the world");
		}
		host.waitMs(1000);
		return host;
	}

	private static void set(Object o, String name, Object v) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(o, v);
	}

	/** Taps the middle of a control. */
	public static void tap(Host host, Entity e) {
		if (e == null) {
			throw new IllegalArgumentException("no such control");
		}
		host.tap(e.offsetX + e.boundWidth / 2, e.offsetY + e.boundHeight / 2);
	}

	/** Taps a control of a window by its id. */
	public static void tap(Host host, WidgetGroup window, int id) {
		tap(host, window.findChildById(id));
	}

	/** Taps a list cell. */
	public static void tapCell(Host host, GridView grid, int row, int col) {
		NumberDisplay c = grid.cells[row][col];
		host.tap(c.originX + c.width / 2, c.originY + c.height / 2);
	}

	/** Taps the HUD's "players" (4) or "mail" (5) button. */
	public static void tapHud(Host host, int id) {
		tap(host, GameScene2.mapView.statusBar.page, id);
	}

	/** The text a rich text box shows (its labels and links, in order). */
	public static String text(TextBox box) {
		StringBuilder sb = new StringBuilder();
		synchronized (box) {
			for (Entity e = box.firstChild; e != null; e = (Entity) e.parent) {
				if (e instanceof TextBlock2) {
					sb.append(((TextBlock2) e).name);
				} else if (e instanceof TextLabel) {
					sb.append(((TextLabel) e).name);
				} else if (e instanceof AnimatedCell) {
					sb.append('#');
				} else {
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** The chat overlay's text box (ChatScene), or null before the first line. */
	public static TextBox overlay() {
		return GameScene2.mapView.gameUi.packetWriter.stage2;
	}

	/** The chat history's tab box (SlotScene, tab 0-7). */
	public static TextBox history(int tab) {
		return GameScene2.mapView.gameUi.packetBuffer.layers[tab];
	}

	/** The player menu (ChatScene.pool) window when it is shown, else null. */
	public static Panel playerMenu() {
		PlayerActionMenu m = ChatScene.pool;
		return m != null && m.scene != null && m.scene.visible ? m.scene : null;
	}

	public static String playerMenuName() {
		return ChatScene.pool.target.text;
	}

	public static PlayerListScreen players() {
		return GameScene2.mapView.bagPanel;
	}

	public static TabPanel playersWindow() {
		return players().screen;
	}

	public static GridView onlineList() {
		return players().teamList;
	}

	public static boolean shown(Entity e) {
		return e != null && e.visible;
	}

	public static int rows(GridView g) {
		return g == null ? -1 : g.rowCount;
	}

	public static String caption(GridView g, int row, int col) {
		return g.cells[row][col].caption;
	}

	/** Chooses a tab of a tab window by tapping its tab. */
	public static void tapTab(Host host, TabPanel w, int tab) {
		host.tap(w.itemX[tab] + w.itemWidths[tab] / 2, w.screenY + w.itemY[tab] + w.itemHeights[tab] / 2);
	}

	/** The message of the dialog of a slot (MessageDialog.showInSlot) when it is shown, else null. */
	public static String dialogText(int slot) {
		MessageDialog d = MessageDialog.slots[slot];
		return d != null && d.view != null && d.view.visible ? d.footer : null;
	}
}
