package com.BriraRix.scene;

import com.BriraRix.Host;
import com.BriraRix.stubs.ItemPart;

/**
 * Steps the item tests (com.BriraRix.items) share: entering the world, opening the item screens as the
 * player does, and reading what they show (package-private client state, hence this package).
 *
 * enter() stands a fresh role in the world through the screens (Host.enterWorld) and waits for the
 * map and the bag the stand-in sends.
 */
public final class ItemSteps {
	public static final String ROLE = "Hero";

	private ItemSteps() {
	}

	public static Host enter() throws Exception {
		return enter("itemsa1", ROLE);
	}

	public static Host enter(String account, String role) throws Exception {
		Host host = Host.start();
		host.enterWorld(account, role);
		if (!host.waitFor(15000, () -> GameScene2.mapView != null && GameScene2.mapView.combatMode != 0)) {
			throw new AssertionError("map not entered");
		}
		host.expect(5000, "the bag the stand-in sends", () -> bagItem(0) != null);
		host.waitMs(500);
		return host;
	}

	/** What the stand-in holds for the role. */
	public static ItemPart.Holdings held() {
		return ItemPart.get().holdings(ROLE);
	}

	// ---- taps ----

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

	/** Taps the HUD's main-menu button (layout 29 button 6, script 526), then menu button k (layout 91). */
	public static void menu(Host host, int k) {
		if (GameView.engine.messageHandler.screen == null || !GameView.engine.messageHandler.screen.visible) {
			tap(host, GameScene2.mapView.statusBar.page, 6); // (a second tap would close the menu)
			host.expect(5000, "the main menu", () -> Host.onTop(GameView.engine.messageHandler.screen));
		}
		tap(host, GameView.engine.messageHandler.screen, k);
		host.waitMs(300);
	}

	/** Opens the bag as the player does: main menu, button 2. */
	public static Panel openBag(Host host) {
		menu(host, 2);
		BagScene bag = bag();
		host.expect(5000, "the bag", () -> Host.onTop(bag.bagView));
		return bag.bagView;
	}

	public static BagScene bag() {
		return GameView.engine.messageHandler.rankScreen;
	}

	/** Taps the bag cell of a slot. */
	public static void tapSlot(Host host, int slot) {
		GridView g = bag().itemGrid;
		NumberDisplay c = g.cells[slot / g.colCount][slot % g.colCount];
		host.tap(c.originX + c.width / 2, c.originY + c.height / 2);
	}

	/** The client's bag record of a slot. */
	public static GroundItem bagItem(int slot) {
		GroundItem[] items = GameScene2.mapView == null || GameScene2.mapView.gameUi == null ? null
				: GameScene2.mapView.gameUi.itemSlots;
		return items == null ? null : items[slot];
	}

	/** The item a bag cell shows (null when empty). */
	public static GroundItem cellItem(int slot) {
		GridView g = bag().itemGrid;
		return (GroundItem) g.cells[slot / g.colCount][slot % g.colCount].tag;
	}

	/** The count a bag cell draws (-1 none). */
	public static int cellCount(int slot) {
		GridView g = bag().itemGrid;
		return g.cells[slot / g.colCount][slot % g.colCount].value;
	}

	// ---- what shows ----

	public static boolean shown(Entity e) {
		return e != null && e.visible;
	}

	/** The text of a text control (the first laid-out line, else its name). */
	public static String text(Entity e) {
		if (e instanceof TextBubble && ((TextBubble) e).lines != null && ((TextBubble) e).lines.length > 0) {
			StringBuilder sb = new StringBuilder();
			for (String l : ((TextBubble) e).lines) {
				sb.append(l);
			}
			return sb.toString();
		}
		return e == null ? null : e.name;
	}

	/** All texts under a control (names and laid-out lines of the controls in both child lists). */
	public static String texts(Entity e) {
		StringBuilder sb = new StringBuilder();
		collect(e, sb, 0);
		return sb.toString();
	}

	private static void collect(Entity e, StringBuilder sb, int depth) {
		if (e == null || depth > 12) {
			return;
		}
		String t = text(e);
		if (t != null && !t.isEmpty()) {
			sb.append(t).append('|');
		}
		if (e instanceof WidgetGroup) {
			WidgetGroup g = (WidgetGroup) e;
			for (Entity c = g.firstChild; c != null; c = (Entity) c.parent) {
				collect(c, sb, depth + 1);
			}
			for (Entity c = g.firstTopChild; c != null; c = (Entity) c.parent) {
				collect(c, sb, depth + 1);
			}
		}
	}

	/** The chat overlay's text (ChatScene, where the client's own notes go), or "" before the first line. */
	public static String chat() {
		TextBox box = GameScene2.mapView.gameUi.packetWriter.stage2;
		if (box == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		synchronized (box) {
			for (Entity e = box.firstChild; e != null; e = (Entity) e.parent) {
				if (e.name != null) {
					sb.append(e.name);
				} else {
					sb.append('\n');
				}
			}
		}
		return sb.toString();
	}

	/** The message of the dialog of a slot (MessageDialog.showInSlot) when it is shown, else null. */
	public static String dialogText(int slot) {
		MessageDialog d = MessageDialog.slots[slot];
		return d != null && d.view != null && d.view.visible ? d.footer : null;
	}
	/** The windows shown (every layer), front last. */
	public static java.util.List<Panel> windows() {
		java.util.List<Panel> out = new java.util.ArrayList<>();
		GameScene2 g = GameView.engine;
		for (ElementNode head : new ElementNode[] { g.mapLayer, g.npcLayer, g.hudLayer, g.backLayer }) {
			for (ElementNode n = head.next; n != null && n.widget != null; n = n.next) {
				if (n.widget.visible) {
					out.add(n.widget);
				}
			}
		}
		return out;
	}

	/** The shown window whose texts hold this text, or null. */
	public static Panel window(String text) {
		for (Panel p : windows()) {
			if (texts(p).contains(text)) {
				return p;
			}
		}
		return null;
	}

	/** Closes the message dialog (layout 10) that shows this text: its button 2. */
	public static void closeDialog(Host host, String text) {
		Panel p = window(text);
		if (p != null) {
			tap(host, p, 2);
		}
	}
	public static Panel bagView() {
		return bag().bagView;
	}

	/** The bag's split dialog (layout 96). */
	public static Panel splitView() {
		return bag().useView;
	}

	/** The bag's sell dialog (layout 95). */
	public static Panel sellView() {
		return bag().sellView;
	}

	/** The confirmation of a valuable item's sale (ConnectScreen, layout 80), or null. */
	public static Panel confirmSaleView() {
		return ConnectScreen.instance == null ? null : ConnectScreen.instance.scene;
	}

	/** The text of control id of a window. */
	public static String text(WidgetGroup w, int id) {
		return text(w.findChildById(id));
	}
	/** The name of the item a bag cell shows, or null when empty. */
	public static String cellName(int slot) {
		GroundItem i = cellItem(slot);
		return i == null ? null : i.name;
	}

	/** The first control under root (both child lists, depth first) whose name is this text, or null. */
	public static Entity find(Entity root, String name) {
		if (root == null) {
			return null;
		}
		if (name.equals(root.name)) {
			return root;
		}
		if (root instanceof WidgetGroup) {
			WidgetGroup g = (WidgetGroup) root;
			for (Entity c = g.firstChild; c != null; c = (Entity) c.parent) {
				Entity hit = find(c, name);
				if (hit != null) {
					return hit;
				}
			}
			for (Entity c = g.firstTopChild; c != null; c = (Entity) c.parent) {
				Entity hit = find(c, name);
				if (hit != null) {
					return hit;
				}
			}
		}
		return null;
	}

	/** The row (a group) under root that holds a control named `name`: its parent group. */
	public static WidgetGroup rowOf(Entity root, String name) {
		Entity e = find(root, name);
		return e == null ? null : e.widget;
	}

	/** The NPC shop window (CharacterPreviewScreen) when shown, else null. */
	public static Panel shopView() {
		Panel p = window("购买");
		return p;
	}

	/** The purchase dialog (PurchaseDialog, layout 11) when shown, else null. */
	public static Panel purchaseView() {
		PurchaseDialog d = GameView.engine.statusPanel;
		return d == null || d.layer == null || !d.layer.visible ? null : d.layer;
	}

	/** The items-gained popup (TradeItemPanel, layout 36) when shown, else null. */
	public static Panel gainedView() {
		TradeItemPanel t = GameScene2.mapView.gameUi.petPanel;
		return t == null || !t.panelRef.visible ? null : t.panelRef;
	}

	/** The items-gained popup's rows: "name x count" each. */
	public static java.util.List<String> gainedRows() {
		java.util.List<String> out = new java.util.ArrayList<>();
		TradeItemPanel t = GameScene2.mapView.gameUi.petPanel;
		if (t != null) {
			GridView g = t.itemList;
			synchronized (g) { // the game thread may be refilling the list
				for (int r = 0; r < g.rowCount; r++) {
					GroundItem i = (GroundItem) g.cells[r][0].tag;
					out.add((i == null ? "?" : i.name) + " x" + Math.max(1, (int) g.cells[r][0].value));
				}
			}
		}
		return out;
	}

	/** The player's gold as the client holds it. */
	public static int gold() {
		return GameScene2.mapView.gold;
	}

	/** The player's silver and bound silver as the client holds them. */
	public static int[] silver() {
		return new int[] { GameScene2.mapView.silver, GameScene2.mapView.bindSilver };
	}

	/** Chooses a tab of a tab window by tapping its tab. */
	public static void tapTab(Host host, TabPanel w, int tab) {
		host.tap(w.itemX[tab] + w.itemWidths[tab] / 2, w.screenY + w.itemY[tab] + w.itemHeights[tab] / 2);
	}

	/** The top-up window (ShopScene, layout 61) when shown, else null. */
	public static Panel topUpView() {
		ShopScene s = ShopScene.instance;
		return s == null || s.root == null || !s.root.visible ? null : s.root;
	}

	public static TabPanel topUpTabs() {
		return ShopScene.instance.player;
	}

	/** The top-up page of a tab (its panel 1 holds the face values and the card boxes). */
	public static Panel topUpPage(int tab) {
		Entity p = topUpTabs().firstTopChild;
		for (int k = 0; k < tab; k++) {
			p = (Entity) p.parent;
		}
		return (Panel) p;
	}

	/** The history rows of the top-up window's tab 4: "way|amount|coins|state" each. */
	public static java.util.List<String> topUpRecords() {
		java.util.List<String> out = new java.util.ArrayList<>();
		GridView g = ShopScene.instance.tree;
		synchronized (g) { // the game thread may be refilling the list
			for (int r = 0; r < g.rowCount; r++) {
				out.add(g.cells[r][0].caption + "|" + g.cells[r][1].caption + "|" + g.cells[r][2].caption + "|"
						+ g.cells[r][3].caption);
			}
		}
		return out;
	}

	/** The touch hint bubble's text (HintThread.setMessage), or null. */
	public static String hint() {
		return GameView.touchController.text;
	}

	/** The warehouse window (WarehouseScene, layout 138) when shown, else null. */
	public static Panel warehouseView() {
		WarehouseScene w = WarehouseScene.instance;
		return w == null || w.dialog == null || !w.dialog.visible ? null : w.dialog;
	}

	public static TabPanel warehouseTabs() {
		return WarehouseScene.instance.scene;
	}

	/** Taps a warehouse cell: grid -1 = the bag's grid, 0-2 a warehouse page. */
	public static void tapWarehouseCell(Host host, int grid, int cell) {
		WarehouseScene w = WarehouseScene.instance;
		GridView g = grid < 0 ? w.storageGrid : w.bagGrids[grid];
		NumberDisplay c = g.cells[cell / g.colCount][cell % g.colCount];
		host.tap(c.originX + c.width / 2, c.originY + c.height / 2);
	}

	/** The name of the item a warehouse cell shows (grid -1 = bag), or null. */
	public static String warehouseCell(int grid, int cell) {
		WarehouseScene w = WarehouseScene.instance;
		return cellName(grid < 0 ? w.storageGrid : w.bagGrids[grid], cell);
	}

	/** The cover of a warehouse page (shown while the page is locked). */
	public static Entity warehouseCover(int page) {
		return WarehouseScene.instance.bagPanels[page];
	}

	/** The bag's item detail popup (ItemDetailPanel, layout 6) when shown, else null. */
	public static Panel detailView() {
		ItemDetailPanel d = bag().helper;
		return d == null || d.sprite == null || !d.sprite.visible ? null : d.sprite;
	}

	// ---- work screens (forge, craft, sockets) ----

	/** Taps cell i of a list (GridView). */
	public static void tapCell(Host host, GridView g, int i) {
		NumberDisplay c = g.cells[i / g.colCount][i % g.colCount];
		host.tap(c.originX + c.width / 2, c.originY + c.height / 2);
	}

	/** The name of the item cell i of a list shows, or null. */
	public static String cellName(GridView g, int i) {
		synchronized (g) { // the game thread may be refilling the list (clear, growCells)
			if (i / g.colCount >= g.cells.length)
				return null;
			GroundItem item = (GroundItem) g.cells[i / g.colCount][i % g.colCount].tag;
			return item == null ? null : item.name;
		}
	}

	/** The forge (ForgePanel, layout 14) when shown, else null. */
	public static ForgePanel forge() {
		ForgePanel f = bag().shop;
		return f == null || f.uiContext == null || !f.uiContext.visible ? null : f;
	}

	/** The craft window (CraftPanel, layout 23) when shown, else null. */
	public static CraftPanel craft() {
		CraftPanel c = GameScene2.mapView.gameUi.npcPanel;
		return c == null || c.panel == null || !c.panel.visible ? null : c;
	}

	/** The sockets window (SocketScreen, layout 24) when shown, else null. */
	public static SocketScreen sockets() {
		SocketScreen c = GameScene2.mapView.gameUi.chatPanel;
		return c == null || c.scene == null || !c.scene.visible ? null : c;
	}

	public static GridView forgeList() {
		return bag().shop.backpackGrid;
	}

	public static Panel forgeView() {
		return forge() == null ? null : forge().uiContext;
	}

	public static GridView craftList() {
		return craft().board;
	}

	public static Panel craftView() {
		return craft() == null ? null : craft().panel;
	}

	/**
	 * Whether the main slot of the shown sockets page holds equipment whose holes the client knows
	 * (asked by 225 when its record has none, answered by 0x80E1) and the window has chosen a hole
	 * (SocketScreen.refreshSlots: -1 while the holes are not known).
	 */
	public static boolean holesShown() {
		GroundItem e = socketMain();
		return e != null && e.animation != null && sockets().selectedIndex != -1;
	}

	/** The holes of the main slot's equipment as the client knows them (0x80E1), or -1. */
	public static int socketHoles() {
		GroundItem e = socketMain();
		return e == null || e.animation == null ? -1 : e.flagM;
	}

	/** The shown page of the sockets window: 1 drill, 2 inlay. */
	public static int socketPage() {
		return sockets().tabs.currentChild.triggerId;
	}

	/** The equipment in the main slot of the shown sockets page, or null. */
	public static GroundItem socketMain() {
		SocketScreen s = sockets();
		return s.pendingIndexA == -1 ? null : (GroundItem) (socketPage() == 1 ? s.slotItem1 : s.slotItem3).userData;
	}

	/** The stone in the second slot of the shown sockets page, or null. */
	public static GroundItem socketStone() {
		SocketScreen s = sockets();
		return s.pendingIndexB == -1 ? null : (GroundItem) (socketPage() == 1 ? s.slotItem2 : s.slotItem4).userData;
	}

	/** The hole the sockets window chose: the row, -1 while the holes are not known, -2 none usable. */
	public static int socketHole() {
		return sockets().selectedIndex;
	}

	/** Whether the sockets window takes items again (a sent start request blocks it until the answer). */
	public static boolean socketReady() {
		return sockets().spriteA.locked;
	}

	/** Waits for a state of the sockets window, failing with what it shows. */
	public static void expectSockets(Host host, long ms, String what, java.util.function.BooleanSupplier condition) {
		if (!host.waitFor(ms, condition)) {
			throw new AssertionError(what + " (the window shows: " + socketState() + ")");
		}
	}

	/** What the sockets window shows, for failure messages. */
	static String socketState() {
		GroundItem e = socketMain(), g = socketStone();
		return "page " + socketPage() + ", main " + (e == null ? "-" : e.name + (e.animation == null ? "" : " holes " + e.flagM))
				+ ", stone " + (g == null ? "-" : g.name) + ", hole " + socketHole() + ", cost '"
				+ text(socketView(), 2) + "'" + (socketReady() ? "" : ", waiting for an answer");
	}

	public static GridView socketList() {
		return sockets().grid;
	}

	public static Panel socketView() {
		return sockets() == null ? null : sockets().scene;
	}

	/** The tab window of a work screen: its control 1. */
	public static TabPanel tabsOf(Panel view) {
		return (TabPanel) view.findChildById(1);
	}

	/** A control of the shown page of a tab window. */
	public static Entity onPage(TabPanel tabs, int id) {
		return ((Panel) tabs.currentChild).findChildById(id);
	}

	/** Opens the craft window: the smith (NPC 4) offers it (the server's 0xE005). */
	public static void openCraft(Host host) {
		talkTo(host, ItemPart.NPC_SMITH);
	}

	/** Opens the sockets window: the jeweller (NPC 5) offers it (the server's 0xE006). */
	public static void openSockets(Host host) {
		talkTo(host, ItemPart.NPC_JEWELLER);
	}

	/** The item quick-slot window (LoadScene kind 1, layout 15) when shown, else null. */
	public static Panel quickSlotView() {
		LoadScene l = bag().helper == null ? null : bag().helper.pending;
		return l == null || l.world == null || !l.world.visible ? null : l.world;
	}

	/** The template id the client's item ring (MainUser.altConfig) holds in slot k, or 0. */
	public static int itemRingSlot(int k) {
		ImageInfo[] slots = GameScene2.mapView.altConfig.skills;
		return slots == null || slots[k] == null ? 0 : slots[k].frameWidth;
	}

	/**
	 * Talks to an NPC of the hero's map as a player does: a tap on it (the hero walks there first
	 * when it is out of range, then asks the server, which answers with the NPC's screen).
	 *
	 * A tap on a unit lands only when the client can hit-test it (GameScene2.evaluate): the NPC's
	 * sprite must be on the view's unit grid with its frames loaded (a sprite without hit boxes
	 * lets the tap fall through to the ground, and the hero just walks there), the hero must stand
	 * still (no path left, its last step answered: the camera follows each step), and no window may
	 * lie over the point. So the tap waits for all of that, aims at the middle of the hit box the
	 * client placed, and returns once the server has answered the talk (ItemPart counts them).
	 */
	public static void talkTo(Host host, int npcId) {
		com.BriraRix.stubs.WorldPart.Npc npc = null;
		for (com.BriraRix.stubs.WorldPart.Npc n : com.BriraRix.stubs.WorldPart.map(1).npcs) {
			if (n.id == npcId) {
				npc = n;
			}
		}
		if (npc == null) {
			throw new IllegalArgumentException("no NPC " + npcId + " on the map");
		}
		long uid = npc.uid;
		ItemPart.Holdings held = held();
		int talks = held.talks;
		int[] at = new int[4]; // the tap point, then the camera of the last look
		boolean ready = host.waitFor(15000, () -> {
			MainUser me = GameScene2.mapView;
			GameView v = me.hero;
			Unit u = v.unitGridA == null ? null : v.findUnitById(uid, (short) 0, (short) 0);
			int cx = v.cameraX, cy = v.cameraY;
			boolean settled = cx == at[2] && cy == at[3];
			at[2] = cx;
			at[3] = cy;
			if (!(u instanceof NpcSprite) || u.hitboxes == null || me.path != null || !MainUser.canMove || !settled) {
				return false;
			}
			FrameRect r = u.hitboxes[0][u.hitboxIndex];
			at[0] = u.originX + r.x + r.width / 2 - cx;
			at[1] = u.originY + r.y + r.height / 2 - cy;
			return at[0] >= 0 && at[0] < GameView.screenWidth && at[1] >= 0 && at[1] < GameView.screenHeight
					&& coveredBy(at[0], at[1]) == null;
		});
		if (!ready) {
			throw new AssertionError("NPC " + npcId + " cannot be tapped: " + where(uid, at));
		}
		host.tap(at[0], at[1]);
		// A tap the client dropped (a press held past the long-press second by a stalled test
		// thread ends no tap) neither talks nor starts a walk: the player taps again, once.
		if (!host.waitFor(5000, () -> held.talks > talks || GameScene2.mapView.path != null)) {
			host.tap(at[0], at[1]);
		}
		if (!host.waitFor(15000, () -> held.talks > talks)) {
			throw new AssertionError("the tap on NPC " + npcId + " at " + at[0] + "," + at[1] + " brought no talk: "
					+ where(uid, at));
		}
	}

	/** The shown window whose box holds the screen point, or null. */
	static Panel coveredBy(int x, int y) {
		for (Panel p : windows()) {
			if (p.locked && p.offsetX <= x && p.offsetX + p.boundWidth >= x && p.offsetY <= y
					&& p.offsetY + p.boundHeight >= y) {
				return p;
			}
		}
		return null;
	}

	/** What talkTo saw: the NPC's sprite, the hero, the camera, a window over the point, the touch target. */
	private static String where(long uid, int[] at) {
		MainUser me = GameScene2.mapView;
		Unit u = me.hero.findUnitById(uid, (short) 0, (short) 0);
		return "sprite " + (u == null ? "none" : u.hitboxes == null ? "without frames" : "at " + u.originX + "," + u.originY)
				+ ", hero at " + me.tileX + "," + me.tileY + (me.path != null ? " walking" : "")
				+ (MainUser.canMove ? "" : " (step unanswered)") + ", camera " + me.hero.cameraX + "," + me.hero.cameraY
				+ ", window over the point " + coveredBy(at[0], at[1]) + ", touch target "
				+ GameView.touchController.target;
	}

	/**
	 * Opens the top-up screen from the main menu: 系统 (button 9) asks the server for its services
	 * window (160), whose 充值 runs UI script 503.
	 */
	public static void openTopUp(Host host) {
		menu(host, 9);
		host.expect(5000, "the services window's 充值", () -> Host.onTop(window("充值")));
		tap(host, find(window("充值"), "充值"));
	}

	/** The count of the client's bag record of a slot (0 when empty). */
	public static int bagCount(int slot) {
		GroundItem i = bagItem(slot);
		return i == null ? 0 : i.maxMp;
	}

	/** The name of the client's bag record of a slot, or null. */
	public static String bagName(int slot) {
		GroundItem i = bagItem(slot);
		return i == null ? null : i.name;
	}

	// ---- trade ----

	/** The trade (TradeScreen) the client holds. */
	public static TradeScreen trade() {
		return GameScene2.mapView.tradePanel;
	}

	/** The trade window (TradeScreen, layout 42) when shown, else null. */
	public static Panel tradeView() {
		TradeScreen t = trade();
		return t == null || t.tradePanel == null || !t.tradePanel.visible ? null : t.tradePanel;
	}

	/** The trade window's bag list (its unbound items; one tap shows the item with 交易). */
	public static GridView tradeBag() {
		return trade().offerGrid;
	}

	/** What the player has put in (grid 7). */
	public static GridView tradeMine() {
		return trade().myGrid;
	}

	/** The popup of an item in the trade window (picture 42 交易 puts it in) when shown, else null. */
	public static Panel tradeItemView() {
		ItemDetailPanel d = trade().tradeTimer;
		return d == null || d.sprite == null || !d.sprite.visible ? null : d.sprite;
	}

	/** The gold the player offers, as the trade window shows it. */
	public static String tradeGold() {
		return text(trade().inputField);
	}

	/** The keypad (NumberInputScreen, layout 43) of the trade's offer when shown, else null. */
	public static Panel keypadView() {
		NumberInputScreen k = trade() == null ? null : trade().offerDialog;
		return k == null || k.scene == null || !k.scene.visible ? null : k.scene;
	}

	// ---- skills onto the ring ----

	/** The shown control whose drawn word (its name or first text line) is word, front window first, or null. */
	public static Entity word(String word) {
		return SocialSteps.findWord(word);
	}

	/** Taps the middle of the shown control whose word is word (where it is drawn). */
	public static void tapWord(Host host, String w) {
		SocialSteps.tapWord(host, w);
		host.waitMs(500);
	}

	/** The skill quick-slot window (LoadScene kind 0, layout 16, from a skill's details) when shown, else null. */
	public static Panel skillSlotView() {
		SkillDetailScene d = GameView.engine.messageHandler.helpPanel == null ? null
				: GameView.engine.messageHandler.helpPanel.detail;
		LoadScene l = d == null ? null : d.learnTask;
		return l == null || l.world == null || !l.world.visible ? null : l.world;
	}

	/** The skill the client's skill ring (MainUser.mainConfig) holds in slot k, or null. */
	public static ImageInfo skillRingSlot(int k) {
		ImageInfo[] slots = GameScene2.mapView.mainConfig.skills;
		return slots == null ? null : slots[k];
	}

	/**
	 * Buys one of each good from the grocer's shop as a player does (a talk to 杂货商, each good's
	 * 购买, the quantity dialog's 购买, the items-gained popup let go), then closes the shop.
	 */
	public static void buy(Host host, String... goods) {
		talkTo(host, ItemPart.NPC_SHOP);
		host.expect(15000, "the shop", () -> shopView() != null);
		for (String good : goods) {
			tap(host, find(rowOf(shopView(), good), "购买"));
			host.expect(3000, "the quantity dialog of " + good, () -> purchaseView() != null);
			tap(host, purchaseView(), 1);
			host.expect(3000, good + " in the bag", () -> held().find(good) != null && purchaseView() == null);
			host.expect(10000, "the items-gained popup goes", () -> gainedView() == null);
		}
		tap(host, shopView(), 8);
		host.expect(3000, "the shop closes", () -> shopView() == null);
	}

	/** The screen point in the middle of the icon of the items-gained popup's first row. */
	public static int[] gainedIconAt() {
		GridView g = GameScene2.mapView.gameUi.petPanel.itemList;
		return new int[] { g.cells[0][0].originX + g.cellHeight / 2, g.cells[0][0].originY + g.cellHeight / 2 };
	}
}
