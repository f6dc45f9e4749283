package com.BriraRix.scene;

import com.BriraRix.Host;
import com.BriraRix.stubs.AccountStore;
import com.BriraRix.stubs.StubServers;

/**
 * Test steps of the social jobs: the player's way into the world, where a control is on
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
		Host host = start(account, roles);
		enterWorld(host, account, roles[0]);
		return host;
	}

	/** Starts the program and makes the account and its roles in the stand-in (not entered yet). */
	public static Host start(String account, String... roles) throws Exception {
		Host host = Host.start();
		if (!host.waitFor(20000, () -> LoginScene.instance != null && LoginScene.rootLayer != null)) {
			throw new IllegalStateException("no login screen");
		}
		AccountStore store = StubServers.accounts();
		store.register(account, PASSWORD, "");
		for (int i = 0; i < roles.length; i++) {
			store.addRole(store.find(account), roles[i], 1 + i % 2, 1 + i % 6);
		}
		return host;
	}

	/** The stand-in's role of that name on the account. */
	public static AccountStore.Role role(String account, String name) {
		AccountStore store = StubServers.accounts();
		return store.findRole(store.find(account), name);
	}

	/**
	 * Enters the world as role, as a player does: logs in on the login screen (Host.login), takes
	 * the recommended server (Host.chooseServer), takes the role on the role list (Host.enterRole);
	 * then waits for the map and the HUD.
	 */
	public static void enterWorld(Host host, String account, String role) throws Exception {
		host.login(account, PASSWORD);
		host.chooseServer();
		host.waitMs(300);
		TextButton slot = null;
		for (TextButton b : RoleSelectScene.instance.slotButtons) {
			if (b != null && b.userData instanceof RoleData && role.equals(((RoleData) b.userData).nameText)) {
				slot = b;
			}
		}
		host.enterRole(slot);
		host.expect(15000, "enter world (0x8006 OK)", Host::inWorld);
		host.expect(20000, "the map and the HUD", () -> GameScene2.mapView != null && GameScene2.mapView.gameUi != null
				&& GameScene2.mapView.gameUi.rankPanel != null && GameScene2.mapView.statusBar.hero != null);
		host.waitMs(1000);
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

	/** Taps the link (a name or an item) of a rich text box that shows this text. */
	public static void tapLink(Host host, TextBox box, String name) {
		TextLabel hit = null;
		synchronized (box) {
			for (Entity e = box.firstChild; e != null; e = (Entity) e.parent) {
				if (e instanceof TextLabel && name.equals(e.name)) {
					hit = (TextLabel) e;
				}
			}
		}
		if (hit == null) {
			throw new IllegalArgumentException("no link " + name);
		}
		host.tap(hit.originX + hit.width / 2, hit.originY + hit.height / 2);
	}

	/** The text of the newest announcement popup (TextPage), or null when none is open. */
	public static String announcement() {
		TextPage p = TextPage.current;
		return p == null || p.textItem == null ? null : text(p.textItem);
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

	/**
	 * Opens the player menu on a role of the online list (HUD players button, online tab, its row).
	 * The list is asked for when the window opens, so its rows may be there before the online tab
	 * is shown: the row is tapped once it is drawn on the shown tab.
	 */
	public static void openMenuOn(Host host, String role) {
		tapHud(host, 4);
		host.expect(5000, "the players window", () -> Host.onTop(playersWindow()));
		tapTab(host, playersWindow(), 1);
		host.expect(5000, role + "'s row drawn on the online tab", () -> drawnRow(onlineList(), role) >= 0);
		tapCell(host, onlineList(), drawnRow(onlineList(), role), 1);
		host.expect(5000, "the player menu on " + role, () -> Host.onTop(playerMenu()) && role.equals(playerMenuName()));
	}

	/**
	 * The row of a shown list whose column 1 says text, once it is laid out and drawn where a tap
	 * on its middle lands on it (GridView.resolveIndex); else -1.
	 */
	public static int drawnRow(GridView g, String text) {
		synchronized (g) {
			int r = rowOf(g, text);
			if (r < g.firstRow || r > g.lastRow || !g.visible || !shown(g.widget)) {
				return -1;
			}
			NumberDisplay c = g.cells[r][1];
			int x = c.originX + c.width / 2, y = c.originY + c.height / 2;
			boolean inside = x > g.posX && x < g.posX + g.width && y > g.screenY + g.headerHeight && y < g.screenY + g.height;
			return inside && (y - g.originY + g.scrollY - g.headerHeight) / g.cellHeight == r ? r : -1;
		}
	}

	/** The chat form's text (ChatWindow), or null when no form is open. */
	public static String chatFormText() {
		ChatWindow w = ChatWindow.current;
		return w == null || w.inputField == null ? null : w.inputField.getText().toString();
	}

	public static CharSequence chatFormError() {
		return ChatWindow.current.inputField.getError();
	}

	/** The face picker's list (CodeInsertScene of the open chat form) when shown. */
	public static GridView facePicker() {
		ChatWindow w = ChatWindow.current;
		return w != null && w.faceList != null && shown(w.faceList.view) ? w.faceList.list : null;
	}

	public static MailScreen mail() {
		return MailScreen.instance;
	}

	/** The mail list (MailScreen, first tab). */
	public static GridView mailList() {
		return mail() == null ? null : mail().mailTable;
	}

	/** The popup on a mail row (read, take, delete, return), when shown. */
	public static Panel mailPopup() {
		return mail() != null && shown(mail().attachmentPanel) ? mail().attachmentPanel : null;
	}

	/** The mail reader (GameScreen) when shown. */
	public static Panel mailReader() {
		return GameScreen.instance != null && shown(GameScreen.instance.scene) ? GameScreen.instance.scene : null;
	}

	public static String label(WidgetGroup w, int id) {
		TextBubble b = (TextBubble) w.findChildById(id);
		return b.lines != null && b.lines.length > 0 ? b.lines[0] : b.name;
	}

	/** What a text box holds (typed text, or the text set by the program). */
	public static String boxText(WidgetGroup w, int id) {
		TextBox b = (TextBox) w.findChildById(id);
		String typed = b.name;
		return typed != null && !typed.isEmpty() ? typed : text(b);
	}

	/** The compose tab of the mail window. */
	public static WidgetGroup mailCompose() {
		return (WidgetGroup) mail().screen.firstTopChild.parent;
	}

	public static boolean composeShown() {
		return mail() != null && mail().screen.currentChild == mailCompose();
	}

	/** The attachment picker's list (MailScreen2) when shown. */
	public static GridView mailPicker() {
		return MailScreen2.instance != null && shown(MailScreen2.instance.scene) ? MailScreen2.instance.itemGrid : null;
	}

	public static Panel mailPickerWindow() {
		return MailScreen2.instance.scene;
	}

	/** Whether attachment slot 0-3 of the compose tab holds an item. */
	public static boolean slotFilled(int slot) {
		return mail().attachSlots[slot].userData != null;
	}

	public static int silver() {
		return GameScene2.mapView.silver;
	}

	/** The challenge board (ChallengeBoard) when shown, and its parts. */
	public static Panel board() {
		return ChallengeBoard.instance != null && shown(ChallengeBoard.instance.scene) ? ChallengeBoard.instance.scene : null;
	}

	public static GridView boardList() {
		return ChallengeBoard.instance.list;
	}

	public static WidgetGroup boardGroup() {
		return (WidgetGroup) board().findChildById(1);
	}

	public static Panel challengeDialog() {
		return ChallengeBoard.instance != null && shown(ChallengeBoard.instance.dialogScene) ? ChallengeBoard.instance.dialogScene : null;
	}

	public static Panel publishDialog() {
		return ChallengePublish.instance != null && shown(ChallengePublish.instance.scene) ? ChallengePublish.instance.scene : null;
	}

	/** The 30-second invitation (CountdownScreen2) when shown. */
	public static Panel invitation() {
		return CountdownScreen2.instance != null && shown(CountdownScreen2.instance.scene) ? CountdownScreen2.instance.scene : null;
	}

	public static TabPanel mailWindow() {
		return mail().screen;
	}

	/** Whether list cell (row, col) holds something (an item of a picker). */
	public static boolean cellFilled(GridView g, int row, int col) {
		synchronized (g) {
			return g.rowCount > row && g.cells[row][col].tag != null;
		}
	}

	/** Teammates shown on the team HUD (StationScreen), the player not counted. */
	public static int teammates() {
		return GameScene2.mapView.gameUi.rankPanel.stageCount;
	}

	public static boolean teamHudShown() {
		return shown(GameScene2.mapView.gameUi.rankPanel.rootView);
	}

	/** The teammate's HP as the HUD holds it (rows = HP, columns = max HP). */
	public static int teammateHp(int i) {
		return GameScene2.mapView.gameUi.rankPanel.slots[i].rows;
	}

	/** Whether the HUD has the player leading the team. */
	public static boolean leading() {
		return GameScene2.mapView.gameUi.rankPanel.slots[4].style == 1;
	}

	/** The team HUD's button on teammate i's row (it opens the menu on that row). */
	public static Entity teamRowButton(int i) {
		return GameScene2.mapView.gameUi.rankPanel.slots[i].children[3];
	}

	/**
	 * The team menu (StationScreen: 113 on a teammate when leading, 114 when not, 115 on oneself)
	 * when shown, else null.
	 */
	public static Panel teamMenu(int layout) {
		StationScreen t = GameScene2.mapView.gameUi.rankPanel;
		PlayerActionMenu m = layout == 113 ? t.tipFirst : layout == 114 ? t.tipSecond : t.tipThird;
		return m != null && shown(m.scene) ? m.scene : null;
	}

	/** The party list (RankListPanel) when shown. */
	public static GridView partyList() {
		RankListPanel p = GameScene2.mapView.gameUi.rankPanel.controller;
		return p.view != null && p.view.visible ? p.grid : null;
	}

	/** The party list's window (close: 11). */
	public static Panel partyListWindow() {
		return GameScene2.mapView.gameUi.rankPanel.controller.view;
	}

	/** The chat history window (SlotScene) when shown. */
	public static TabPanel historyWindow() {
		SlotScene h = GameScene2.mapView.gameUi.packetBuffer;
		return h.scene != null && h.scene.visible ? h.scene : null;
	}

	/** The shown tab of the chat history. */
	public static Panel historyPage() {
		return historyWindow().currentChild;
	}

	public static boolean shown(Entity e) {
		return e != null && e.visible;
	}

	public static int rows(GridView g) {
		return g == null ? -1 : g.rowCount;
	}

	public static String caption(GridView g, int row, int col) {
		synchronized (g) { // the game thread may be refilling the list (clear, appendRow)
			return row < 0 || row >= g.rowCount ? null : g.cells[row][col].caption;
		}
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

	/** The shown windows, front last (the window manager's layer lists). */
	static java.util.List<Panel> windows() {
		java.util.List<Panel> out = new java.util.ArrayList<>();
		GameScene2 g = GameView.engine;
		for (ElementNode layer : new ElementNode[] { g.hudLayer, g.npcLayer, g.backLayer, g.mapLayer }) {
			for (ElementNode n = layer.next; n != null && n.widget != null; n = n.next) {
				if (n.widget.visible) {
					out.add(n.widget);
				}
			}
		}
		return out;
	}

	/** A shown control whose word (name, or first text line) is text, front-most window first. */
	public static Entity findWord(String text) {
		java.util.List<Panel> ws = windows();
		for (int i = ws.size() - 1; i >= 0; i--) {
			Entity hit = findWord(ws.get(i), text);
			if (hit != null) {
				return hit;
			}
		}
		return null;
	}

	private static Entity findWord(Entity e, String text) {
		if (!e.visible) {
			return null;
		}
		if (text.equals(e.name) || e instanceof TextBubble && ((TextBubble) e).lines != null
				&& ((TextBubble) e).lines.length > 0 && text.equals(((TextBubble) e).lines[0])) {
			return e;
		}
		if (e instanceof WidgetGroup) {
			WidgetGroup w = (WidgetGroup) e;
			for (Entity first : new Entity[] { w.firstTopChild, w.firstChild, w.firstPinnedChild }) {
				for (Entity c = first; c != null; c = (Entity) c.parent) {
					Entity hit = findWord(c, text);
					if (hit != null) {
						return hit;
					}
				}
			}
		}
		return null;
	}

	/** Taps the shown control whose word is text (see findWord). */
	public static void tapWord(Host host, String text) {
		Entity e = findWord(text);
		if (e == null) {
			throw new IllegalArgumentException("nothing on screen says " + text);
		}
		host.tap(e.posX + e.width / 2, e.screenY + e.height / 2);
	}

	/**
	 * Opens a main menu screen: the HUD's 菜单 (unless the menu is up), then, once the menu's button
	 * of that word stands still, that button.
	 */
	public static void mainMenu(Host host, String word) {
		if (findWord(word) == null) {
			tapWord(host, "菜单");
			host.expect(10000, "the main menu's " + word, () -> findWord(word) != null);
		}
		int[] last = { -1, -1 };
		host.expect(5000, "the main menu's " + word + " standing still", () -> {
			Entity e = findWord(word);
			boolean still = e != null && e.posX == last[0] && e.screenY == last[1];
			last[0] = e == null ? -1 : e.posX;
			last[1] = e == null ? -1 : e.screenY;
			host.waitMs(100);
			return still;
		});
		tapWord(host, word);
	}

	/** The clan window (ClanPanel, layout 110) when shown. */
	public static TabPanel clanWindow() {
		ClanPanel c = ClanPanel.instance;
		return c != null && c.screen != null && c.screen.visible ? c.screen : null;
	}

	/** The inner tab window of page 0-2 of the clan window (contacts, clan, alliance). */
	public static TabPanel clanTabs(int page) {
		return (TabPanel) ClanPanel.instance.screen.children[page].firstTopChild;
	}

	/** The contact list 0-2 (lists 40-42). */
	public static GridView contactList(int kind) {
		ClanPanel c = ClanPanel.instance;
		return kind == 0 ? c.memberList0 : kind == 1 ? c.memberList1 : c.memberList2;
	}

	/** The clan's member list (43). */
	public static GridView clanMembers() {
		return ClanPanel.instance.rankList;
	}

	/** The clan page's info tab (name 1 ..., notice 10, 12 dissolve/leave, 13 publish). */
	public static Panel clanInfo() {
		return clanTabs(1).children[0];
	}

	/** The menu of ClanPanel's slot 0-10 when shown. */
	public static Panel clanMenu(int slot) {
		PlayerActionMenu m = ClanPanel.instance.handlers[slot];
		return m != null && m.scene != null && m.scene.visible ? m.scene : null;
	}

	/** The row of a list whose column 1 says text, or -1. */
	public static int rowOf(GridView g, String text) {
		synchronized (g) { // the game thread may be refilling the list (clear, appendRow)
			for (int r = 0; r < g.rowCount; r++) {
				if (text.equals(g.cells[r][1].caption)) {
					return r;
				}
			}
		}
		return -1;
	}

	public static int clanIdHeld() {
		return GameScene2.mapView.clanId;
	}

	/** The character sheet (DisciplePanel, layout 107) when shown. */
	public static DisciplePanel sheet() {
		DisciplePanel d = GameScene2.mapView.chatPanel;
		return d != null && d.battleScreen != null && d.battleScreen.visible ? d : null;
	}

	public static TabPanel sheetWindow() {
		return sheet().battleScreen;
	}

	/** Page 0-3 of the sheet (equipment, attributes, mount, relations). */
	public static Panel sheetPage(int page) {
		Panel p = sheetWindow().children[0];
		for (int i = 0; i < page; i++) {
			p = (Panel) p.parent;
		}
		return p;
	}

	/** What a text of the sheet shows (its first line). */
	public static String shown(TextBubble t) {
		return t == null ? null : t.lines != null && t.lines.length > 0 ? t.lines[0] : t.name;
	}

	public static String points() {
		return shown(sheet().pointsText);
	}

	public static String attribute(int i) {
		return shown(sheet().statTexts[i]);
	}

	/** The name of the item in equipment slot 0-18 of the shown sheet, or null. */
	public static String worn(int slot) {
		GroundItem i = (GroundItem) sheet().slotLabels[slot].userData;
		return i == null ? null : i.name;
	}

	/** The sheet's item detail popup (DisciplePanel.bye, layout 6; 42 卸下) when shown, else null. */
	public static Panel sheetDetail() {
		ItemDetailPanel d = sheet().bye;
		return d == null || d.sprite == null || !d.sprite.visible ? null : d.sprite;
	}

	/** The name of the item in the client's bag slot, or null. */
	public static String bagName(int slot) {
		GroundItem i = ItemSteps.bagItem(slot);
		return i == null ? null : i.name;
	}

	public static String sheetName() {
		return shown(sheet().nameText);
	}

	public static String mountName() {
		return shown(sheet().riderName);
	}

	/** The name in mentor slot 0 (the mentor) or 1-2 (apprentices) when shown, else null. */
	public static String mentorSlot(int i) {
		ScrollText t = sheet().playerSlots[i];
		return t.visible ? t.name : null;
	}

	/** The word a button of the clan page (12 dissolve/leave, 13 publish) shows. */
	public static String clanButtonWord(int id) {
		return ((ScrollText) clanInfo().findChildById(id)).visibleText;
	}

	/** The alliance page's info tab (name 1 ..., notice 10, 22 dissolve/leave, 23 publish). */
	public static Panel allianceInfo() {
		return clanTabs(2).children[0];
	}

	/** The alliance's list (44): a row per clan, then a row per member of it. */
	public static GridView allianceMembers() {
		return ClanPanel.instance.subMemberList;
	}

	/** The player's alliance rank as the client holds it: {guildRank, helperRole}. */
	public static int[] allianceRankHeld() {
		return new int[] { GameScene2.mapView.guildRank, GameScene2.mapView.helperRole };
	}

	/**
	 * Taps a service of the services window (菜单 > 系统, named by the stand-in), opening it first
	 * when not shown; the menu is closed again (a chat line's overlay would come over its buttons).
	 */
	public static void service(Host host, String word) {
		if (findWord(word) == null) {
			mainMenu(host, "系统");
			host.expect(10000, "the service " + word, () -> findWord(word) != null);
			tapWord(host, "菜单");
			host.expect(5000, "the menu closed", () -> findWord("联盟") == null);
		}
		tapWord(host, word);
	}

	/** Founds a clan (or an alliance) as a player does: 系统 > 家族, the name typed into the window's box, 创建家族 / 创建帮派. */
	public static void found(Host host, String name, boolean alliance) {
		String button = alliance ? "创建帮派" : "创建家族";
		if (findWord(button) == null) {
			service(host, "家族");
		}
		host.expect(10000, "the clan window", () -> findWord(button) != null);
		host.tapOn(findWord(button).widget.findChildById(2));
		host.type(name);
		tapWord(host, button);
	}
}
