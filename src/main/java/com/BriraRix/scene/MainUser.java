package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.ArrayList;

/**
 * The local player: its position and walking on the map, its target and casts, its money and
 * stats, the screens it owns, and the handlers for the game-server packets about it.
 *
 * Packets read here (game server, [u16 LE length][u16 LE cmd][payload]; numbers LE, strings
 * UTF-16LE zero-terminated unless a width is given; offsets count from the packet start):
 *  0x0011 onPlayerInfo     4 uid s64, 12 roleId i32, 16 level u8, 17 job u8, 18 gender u8,
 *                          19 faction u8, 20 hp i32, 24 maxHp i32, 28 mp i32, 32 maxMp i32,
 *                          36 name z, then title z
 *  0x0016/0x2016 onMapEnter 4 mapId u16, 6 tileX s16, 8 tileY s16, 10 width s16, 12 height s16,
 *                          14 direction u8, 15 blocked tiles: width*height bits, row by row,
 *                          bit 7 of each byte first (missing bytes = open)
 *  0x0017 onSkillList      4.. records of 32 bytes: 0 cooldown ms i32, 4 frameStart i32,
 *                          8 frameEnd i32, 12 cellW, 14 cooldown group, 16 cellH, 18 padX,
 *                          20 required level (s16 each), 22 flipX, 23 flipY, 24 rotation,
 *                          25 skill level (0: not learned, the slot stays empty), 26 alphaA, 27 shadowY, 28 shadowAlpha, 29 kind,
 *                          30 shadowX, 31 auto-battle use (priority: 1 attack, 2 team, 3 buff;
 *                          AutoHangUp) (the same record GameConnection saves)
 *  0x0018 onPlayerRevive   4 tileX s16, 6 tileY s16, 8 hp i32, 12 mp i32
 *  0x001F onMonsterLeave   4 kind u8 (3 pet, 4 summon)
 *  0x0021 onMonsterSpawn   4 kind u8 (3 pet, 4 summon), 5 uid s64
 *  0x0034 onSilverChange   4 silver i32, 8 bound silver i32
 *  0x0041 onGoldChange     4 gold i32, 8 shop balance i32
 *  0x0042 onItemUpdate     4 cooldown group s16 (an item was used: its group cools down)
 *  0x004B onFamilyLeave    (empty) this player left the family
 *  0x004C onFamilyJoin     4 familyId i32, 8 role u8
 *  0x0051 onDataUpdate     4 key u8, 5 value i32 (0 exp, 1 skill points, 2 ride, 3 class,
 *                          4 title rank, 5 family rank, 6 guild rank, 7 combat mode,
 *                          8 skill book: SkillUpgradeScene loads layout 30 + it, -1 none)
 *  0x0082 onHelperJoin     4 guildId i32, 8 role u8 (this family joined a guild)
 *  0x0083 onRoleChange     4 role u8 (family role)
 *  0x0088 onPlayerStats    4 hp i32, 8 maxHp i32, 12 mp i32, 16 maxMp i32, 20 level u8,
 *                          21 skill points s16
 *  0x0090 onWhisper        4 senderId i32, 8 sender name z, then text z
 *  0x0091 onChatMessage    4 channel u8, 5 senderId i32, 9 sender name z, then text z
 *  0x0092 onTeleportInfo   4 count u16, then count x (fromMap u16, toMap u16, doorX s16,
 *                          doorY s16): the map links used to plan routes between maps
 *  0x0093 onMapObjectUpdate 4 tileX s16, 6 tileY s16, 8 blocked u8 (one tile opens or closes)
 *  0x009D onFamilyEnter    4 familyId i32, then family name z
 *  0x00AB setStance        4 stance u8, 5 in stance u8
 *  0x00AC resetMapState    (empty)
 *  0x00AF onShopUpdate     4 balance i32
 *  0x00C8 onServerNotice   4 text z
 *  0x00CB onRankData       4 rank u8, 5 title z
 *  0x00D1 onBattleData     4 uid s64 of the unit now attacking the player, 12 damage i32
 *  0x00DC onEventData      4 event s16: 1 escort start: 6 escorted uid s64, 14 map u16,
 *                          16 goalX, 18 goalY, 20 rangeX, 22 rangeY, 24 npc id, 26 action id,
 *                          28 tileX, 30 tileY (s16 each); 2 escort over; else 6 text z (notice)
 *  0x00E9 closeActivePanel (empty)
 *  0x00F4-ish duel         setDuelState(packet[4]) and onDuelEnd(), as GameConnection calls them
 *  0x800C onMoveSync       4 tileX s16, 6 tileY s16, 8 result u8 (0 accepted, else snap back)
 *  0x800D onMoveEnd        4 tileX s16, 6 tileY s16 (stop there)
 *  0x800E onPositionSync   4 tileX s16, 6 tileY s16 (placed there by the server)
 *  0x8013 onActionResult   4 result u8 (0 done), 5 action type u8, 6 item/skill index s16,
 *                          8 cooldown group s16
 * Sent: position 0x000C (GameConnection.sendPosition) one step at a time, waiting for 0x800C;
 * actions 0x0013 (sendEntityAction: type 1 attack, 2 skill, 3 item).
 */
public final class MainUser extends Unit {

	// ---- shared statics ----
	static short tileWidth = 36;
	static short tileHeight = 18;
	static long[] cooldownTimes = new long[256];
	static boolean canMove = true;
	static byte drawPhase;
	static SpriteLayer imageKind1, imageKind2, imageKind3, imageKind4, imageKind5;
	/** The on-screen joystick (GameScene2 hands it the drags on the map); made at the first map entry. */
	static JoystickController cursorListener;
	static int nameWidth;
	static GameConnection network;
	static String[] factionNames = { "无", "一方", "二方", "三方", "四方", "五方", "六方", "七方" };
	static String[] factionNamesTagged = { "", "[一方]", "[二方]", "[三方]", "[四方]", "[五方]", "[六方]", "[七方]" };
	/** Faction kinds drawn on the hostile layer; set from onPlayerInfo (all but the player's own). */
	static byte[] blockedTypes = new byte[0];

	// ---- the view and the UI it talks to ----
	GameView hero;
	GameView mapView;
	PacketHandler gameUi;
	PacketHandler packetHandler, hud, messagePanel, messageBox, messageLog, imageCacheA, backpack, inventory;
	FloatText systemChat, worldChat;

	// ---- screens ----
	GameScene buffPanel;
	GameScene miniMap;
	GameScene stanceBar;
	GameScene statusBar;
	SkillWheelScene mainConfig, altConfig, skillWheel, mainPanel, buffs;
	ChallengeScreen[] hudPanels = new ChallengeScreen[5];
	ChallengeScreen[] unitSlots = hudPanels;
	ChallengeScreen[] slots = hudPanels;
	ChallengeScreen mapCamera;
	StationScreen rankPanel;
	DisciplePanel chatPanel;
	PlayerListScreen bagPanel;
	TradeScreen tradePanel;
	TradeLoader teamPanel;
	/** The quest log (FormationPanel.refresh rebuilds it from gameUi's map objects). */
	FormationPanel questLog;
	/**
	 * The escort being followed (set by onEventData 1, cleared by 2); GameView moves it with the
	 * escorted monster. Fields: timestamp = escorted unit uid, flag = arrived, valueB/valueC = its
	 * tile, valueD/valueE = goal tile, valueF/valueG = goal range, valueH = map, valueI = npc id,
	 * valueJ = action id sent on arrival.
	 */
	SpriteRecord questTracker;
	AutoHangUp shopPanel;
	final AutoControl autoController = new AutoControl();
	final AutoControl autoPlay = autoController;
	ClanPanel friendPanel;
	HintThread inputHandler;
	final ViewMode viewMode = new ViewMode();
	TextButton leftButton, rightButton;
	FrameBox bottomBar = new FrameBox();
	SoundManager audio;
	CacheManager cache;
	Panel effectList;
	/** Windows opened for the player (bag, forge, shop...), newest last; closeActivePanel closes the newest. */
	final ArrayList<Panel> openPanels = new ArrayList<Panel>();
	TimedEffect ownActorList = new TimedEffect();
	final ArrayList<TileWalker> nearbyPlayers = new ArrayList<TileWalker>();
	/** The player menu (ChatScene's) a tap on another player out of reach opens. */
	PlayerActionMenu requestQueue;
	SpriteLayer avatarSprite;

	// ---- identity ----
	String displayName = "", playerName = "", titleTag = "";
	int playerId, roleId, userId;
	long playerUid;
	int code;
	byte job, jobType, gender, faction, heroKind, careerIndex, classIndex = -1;
	byte rank, levelTag;
	int maxHp, mp, maxMp;
	int exp;
	short skillPoints;
	int costUsed;
	byte ridingFlag;
	int clanId, helperId;
	byte clanRole, helperRole, familyRank, guildRank;
	String familyName = "";

	// ---- money ----
	int gold, money, balance;
	int silver, freeMoney;
	int bindSilver, boundMoney;

	// ---- map and position ----
	int mapId, currentMode;
	short mapWidth, mapHeight;
	byte[][] walkable = new byte[1][1];
	byte[][] blocked = new byte[1][1];
	short tileX, tileY, destX = -1, destY = -1;
	short posX, posY, screenX, screenY;
	byte direction;
	boolean loading;
	int tileMap, touchState;
	byte mapMode, panelMode, controlMode, combatMode, viewModeId;
	short panelIndex;
	boolean redrawPending;

	// ---- walking ----
	Size[] path;
	short pathIndex;
	short pathStep;
	boolean pathEnabled = true;
	PathFinder pathFinder = new PathFinder();
	byte walkRange;
	Unit walkTarget;
	Object walkGoal;
	long lastStepTime;
	short stepMs = 250;
	boolean pendingMove;
	short[] route;
	int routeStep;
	short[] mapLinks = new short[0];
	int routeGoalX = -1, routeGoalY = -1;

	// ---- target and actions ----
	Unit target, lastTarget, lockedTarget, selectedEnemy;
	boolean targetLocked, hasTarget;
	TileWalker selectedUnit, selectedRecord;
	BattleUnit battleUnitA, battleUnitB, petUnit, summonUnit;
	long petUid, summonUid;
	Action activeAction;
	byte pendingAction = -1, actionType = -1;
	DetailedInfo[] skills = new DetailedInfo[64];
	DetailedInfo[] skillBar = skills;
	DetailedInfo[] skillSlots = skills;
	DetailedInfo selectedSkill, autoSkill;
	byte selectedSkillIndex, selectMode;
	byte autoMode, autoInit, autoFlag;
	int frameCounter;
	byte stance, restStance, stanceMode, inStance;
	byte duelState;
	byte walkAction = 1;
	byte flagA, flagB, flagC, flagD, flagE, statusFlag;
	short currentCommand;
	int clearAll;
	int trackedItem = -1;
	NpcSprite trackedUnit;
	byte faceState;
	short animationId;
	byte suitType;

	public MainUser(GameView view) {
		this.game = view;
		this.hero = view;
		view.game = this;
		this.kind = 0;
		this.gameUi = new PacketHandler(this);
		this.requestQueue = ChatScene.pool;
		this.packetHandler = this.hud = this.messagePanel = this.messageBox = this.messageLog = this.gameUi;
		this.imageCacheA = this.backpack = this.inventory = this.gameUi;
		this.systemChat = new FloatText(true);
		this.worldChat = new FloatText(false);
		this.buffPanel = this.miniMap = this.stanceBar = this.statusBar = new GameScene(this);
		this.mainConfig = this.skillWheel = new SkillWheelScene((byte) 0);
		this.altConfig = this.mainPanel = this.buffs = new SkillWheelScene((byte) 1);
		this.mainConfig.sceneConfig = this.altConfig.sceneConfig = this;
		this.chatPanel = new DisciplePanel();
		this.bagPanel = new PlayerListScreen(this);
		this.teamPanel = new TradeLoader(this);
		this.questLog = new FormationPanel((short) 0, GameView.engine);
		this.friendPanel = ClanPanel.instance;
		this.inputHandler = GameView.touchController;
		this.bottomBar.top = (short) (GameView.screenHeight - GameView.screenHeight / 6);
		if (GameScene2.imageCacheA != null) {
			GameScene2.imageCacheA.schedule(this, 50);
		}
	}

	// =========================================================== static helpers

	/** Direction index 0..7 (0 down, clockwise) of a step; 0,0 keeps 0. */
	static byte directionOf(byte dx, byte dy) {
		if (dy > 0) {
			return dx > 0 ? (byte) 1 : (dx < 0 ? (byte) 7 : (byte) 0);
		}
		if (dy < 0) {
			return dx > 0 ? (byte) 3 : (dx < 0 ? (byte) 5 : (byte) 4);
		}
		return dx > 0 ? (byte) 2 : (dx < 0 ? (byte) 6 : (byte) 0);
	}

	static boolean containsBlockedType(byte kind) {
		for (int i = 0; i < blockedTypes.length; i++) {
			if (blockedTypes[i] == kind) {
				return true;
			}
		}
		return false;
	}

	/** Server 0xAC: the map state is dropped (cooldowns and the walking gate). */
	static void resetMapState() {
		for (int i = 0; i < cooldownTimes.length; i++) {
			cooldownTimes[i] = 0;
		}
		canMove = true;
		MainUser user = GameScene2.mapView;
		if (user != null) {
			user.stopMoving();
			user.clearTarget();
		}
	}

	/** Removes a window from the player's open windows (called when the window closes). */
	static void clearEffect(Panel panel) {
		if (GameScene2.mapView != null) {
			GameScene2.mapView.detach(panel);
		}
	}

	// =========================================================== windows the player opened

	final void attach(Panel panel) {
		if (panel == null) {
			return;
		}
		synchronized (openPanels) {
			openPanels.remove(panel);
			openPanels.add(panel);
		}
		effectList = panel;
	}

	final void detach(Panel panel) {
		synchronized (openPanels) {
			openPanels.remove(panel);
			effectList = openPanels.isEmpty() ? null : openPanels.get(openPanels.size() - 1);
		}
	}

	final void bindScene(Panel panel) {
		attach(panel);
	}

	final void attachScene(Panel panel) {
		attach(panel);
	}

	final void loadMapData(Panel panel) {
		attach(panel);
	}

	final void setBagView(Panel panel) {
		attach(panel);
	}

	final void applyEffects(Panel panel) {
		attach(panel);
	}

	final void unbindScene(Panel panel) {
		detach(panel);
	}

	/** Server 0xE9: the newest window opened for the player is closed. */
	final void closeActivePanel() {
		Panel panel;
		synchronized (openPanels) {
			if (openPanels.isEmpty()) {
				return;
			}
			panel = openPanels.remove(openPanels.size() - 1);
		}
		panel.dispose();
		detach(panel);
	}

	final void clearAllPanels() {
		Panel[] all;
		synchronized (openPanels) {
			all = openPanels.toArray(new Panel[openPanels.size()]);
			openPanels.clear();
		}
		for (int i = all.length - 1; i >= 0; i--) {
			all[i].dispose();
		}
		effectList = null;
		clearTarget();
		stopMoving();
	}

	// =========================================================== packets about the player

	final void onPlayerInfo(byte[] p) {
		uid = GameConnection.readLong(p, 4);
		playerUid = uid;
		playerId = roleId = userId = index = GameConnection.readIntLittleEndian(p, 12);
		level = p[16];
		job = jobType = p[17];
		gender = p[18];
		avatarSprite = null; // the role before's look goes; onMapEnter takes this role's
		faction = heroKind = p[19];
		hp = GameConnection.readIntLittleEndian(p, 20);
		maxHp = GameConnection.readIntLittleEndian(p, 24);
		mp = GameConnection.readIntLittleEndian(p, 28);
		maxMp = GameConnection.readIntLittleEndian(p, 32);
		String n = GameConnection.readUnicodeZString(p, 36);
		displayName = playerName = label = name = n;
		titleTag = 38 + n.length() * 2 < p.length ? GameConnection.readUnicodeZString(p, 38 + n.length() * 2) : "";
		byte[] others = new byte[Math.max(0, factionNames.length - 1)];
		int k = 0;
		for (int i = 1; i < factionNames.length && k < others.length; i++) {
			if (i != faction) {
				others[k++] = (byte) i;
			}
		}
		byte[] hostile = new byte[k];
		System.arraycopy(others, 0, hostile, 0, k);
		blockedTypes = hostile;
		buffPanel.dirty = true;
	}

	final void onPlayerStats(byte[] p) {
		hp = GameConnection.readIntLittleEndian(p, 4);
		maxHp = GameConnection.readIntLittleEndian(p, 8);
		mp = GameConnection.readIntLittleEndian(p, 12);
		maxMp = GameConnection.readIntLittleEndian(p, 16);
		level = p[20];
		if (p.length >= 23) {
			skillPoints = GameConnection.readShort(p, 21);
			refreshSkillBook();
		}
		if (hp > 0 && state == 8) {
			state = 0;
		}
	}

	final void onMapEnter(byte[] p) {
		stopMoving();
		clearTarget();
		loading = true;
		combatMode = 0;
		mapId = currentMode = GameConnection.readShort(p, 4) & 0xffff;
		tileX = GameConnection.readShort(p, 6);
		tileY = GameConnection.readShort(p, 8);
		mapWidth = GameConnection.readShort(p, 10);
		mapHeight = GameConnection.readShort(p, 12);
		direction = p[14];
		hitboxIndex = direction;
		walkable = new byte[mapWidth][mapHeight];
		blocked = new byte[mapWidth][mapHeight];
		int bit = 0;
		for (int y = 0; y < mapHeight; y++) {
			for (int x = 0; x < mapWidth; x++, bit++) {
				int at = 15 + (bit >> 3);
				if (at < p.length && (p[at] & (0x80 >> (bit & 7))) != 0) {
					blocked[x][y] = 1;
				}
			}
		}
		nearbyPlayers.clear();
		// windows disposed by a log out (GameScene2.clearAllLayers, stage 1) are built again
		if (hudPanels[0] == null || mapCamera.scene != null && mapCamera.scene.stage == 1) {
			mapCamera = new ChallengeScreen((short) 20, (byte) 0, (short) 0, (short) 0);
			hudPanels[0] = new ChallengeScreen((short) 21, (byte) 1, (short) (GameView.screenWidth / 3), (short) 0);
		}
		if (gameUi.rankPanel == null) {
			gameUi.rankPanel = new StationScreen(gameUi);
		}
		rankPanel = gameUi.rankPanel;
		if (tradePanel == null) {
			tradePanel = new TradeScreen();
		}
		mapView = hero;
		// while the map is replaced the render thread draws the progress window, not the map
		// (GameView.run: renderState 1, then 2 until it is set back; it ends the loading then)
		hero.renderState = 1;
		while (hero.renderState == 1 && GameView.running) {
			GameView.sleepQuietly(10);
		}
		hero.loadMap(mapId);
		placeAt(tileX, tileY);
		hero.refreshGridWindow(tileX, tileY);
		hero.renderState = 0;
		if (buffPanel.page == null || buffPanel.page.stage == 1) {
			buffPanel.update();
		}
		sprite = look();
		avatarSprite = sprite;
		hitboxes = sprite.cells;
		if (sprite != null && mapCamera.pendingEvent != this) {
			mapCamera.update();
			mapCamera.handleMessage(0, 0, 1, 0, this);
		}
		if (mainConfig.owner == null || mainConfig.owner.stage == 1) {
			mainConfig.open();
			altConfig.open();
			cursorListener = new JoystickController();
			cursorListener.init();
		}
		buffPanel.ready = true;
		buffPanel.dirty = true;
		canMove = true;
		combatMode = 1;
		if (route != null) {
			continueRoute();
		}
	}

	final void onSkillList(byte[] p) {
		if (p == null) {
			return;
		}
		int end = Math.min(p.length, GameConnection.readChar(p, 0));
		int i = 0;
		for (int pos = 4; pos + 32 <= end && i < skills.length; pos += 32, i++) {
			DetailedInfo s = new DetailedInfo();
			s.frameCount = GameConnection.readIntLittleEndian(p, pos);
			s.frameStart = GameConnection.readIntLittleEndian(p, pos + 4);
			s.frameEnd = GameConnection.readIntLittleEndian(p, pos + 8);
			s.cellW = GameConnection.readShort(p, pos + 12);
			s.originX = GameConnection.readShort(p, pos + 14);
			s.cellH = GameConnection.readShort(p, pos + 16);
			s.padX = GameConnection.readShort(p, pos + 18);
			s.padY = GameConnection.readShort(p, pos + 20);
			s.flipX = p[pos + 22];
			s.flipY = p[pos + 23];
			s.rotation = p[pos + 24];
			s.tint = p[pos + 25];
			s.alphaA = p[pos + 26];
			s.shadowY = p[pos + 27];
			s.shadowAlpha = p[pos + 28];
			s.kind = p[pos + 29];
			s.shadowX = p[pos + 30];
			s.priority = p[pos + 31];
			s.frameWidth = (short) i; // the skill's id (book row) sent by 0x0052 (LoadScene: onto the ring)
			skills[i] = s.tint != 0 ? s : null;
		}
		for (; i < skills.length; i++) {
			skills[i] = null;
		}
	}

	/**
	 * 0x80AD ring slots (answer to sendByteC / the slot set by LoadScene): u8 ring @4 (0 skills, 1
	 * items), u8 count @5, then per slot u8 kind (0 empty, 1 skill: id = row of skills[], 2 item: id =
	 * template id), s16 id, s16 icon frame set, name UTF-16Z.
	 */
	final void onRingSlots(byte[] p) {
		SkillWheelScene ring = p[4] == 0 ? mainConfig : altConfig;
		if (ring.skills == null) {
			ring.skills = new ImageInfo[p[4] == 0 ? 12 : 9];
		}
		int pos = 6;
		for (int k = 0; k < p[5] && k < ring.skills.length; k++) {
			byte kind = p[pos];
			short id = GameConnection.readShort(p, pos + 1);
			short icon = GameConnection.readShort(p, pos + 3);
			String text = GameConnection.readUnicodeZString(p, pos + 5);
			pos += 5 + text.length() * 2 + 2;
			ImageInfo slot = null;
			if (kind == 1 && id >= 0 && id < skills.length && skills[id] != null) {
				slot = skills[id];
			} else if (kind == 2) {
				slot = new GroundItem();
				slot.frameWidth = id;
			}
			if (slot != null) {
				slot.originY = icon;
				slot.name = text;
			}
			ring.skills[k] = slot;
		}
		if (ring.owner != null) {
			ring.update();
		}
	}

	final void onItemUpdate(byte[] p) {
		short group = GameConnection.readShort(p, 4);
		if (group >= 0 && group < cooldownTimes.length) {
			cooldownTimes[group] = System.currentTimeMillis();
		}
	}

	final void onGoldChange(byte[] p) {
		gold = money = GameConnection.readIntLittleEndian(p, 4);
		if (p.length >= 12) {
			balance = GameConnection.readIntLittleEndian(p, 8);
		}
		refreshBagMoney((short) 0);
		for (CharacterPreviewScreen shop = GameView.engine.buddyList; shop != null; shop = (CharacterPreviewScreen) shop.parent) {
			if (shop.modeType >= 2) {
				shop.getSpeed(null, shop.modeType);
			}
		}
	}

	final void onSilverChange(byte[] p) {
		silver = freeMoney = GameConnection.readIntLittleEndian(p, 4);
		if (p.length >= 12) {
			bindSilver = boundMoney = GameConnection.readIntLittleEndian(p, 8);
		}
		refreshBagMoney((short) 1);
		// the open forge, craft and sockets windows and shops too (getSpeed with no sender: 0 bound
		// silver, 1 silver; a shop of mode 2 shows gold, of mode 3 the balance), each if it is open
		for (short k = 0; k < 2; k++) {
			if (gameUi.minimap != null && gameUi.minimap.shop != null) {
				gameUi.minimap.shop.getSpeed(null, k);
			}
			if (gameUi.npcPanel != null) {
				gameUi.npcPanel.getSpeed(null, k);
			}
			if (gameUi.chatPanel != null) {
				gameUi.chatPanel.getSpeed(null, k);
			}
			for (CharacterPreviewScreen shop = GameView.engine.buddyList; shop != null; shop = (CharacterPreviewScreen) shop.parent) {
				if (shop.modeType < 2) {
					shop.getSpeed(null, k);
				}
			}
		}
	}

	/** The open bag shows the money held (BagScene.getSpeed with no sender: 0 gold, 1 silver). */
	private void refreshBagMoney(short type) {
		if (gameUi.minimap != null && gameUi.minimap.bagView != null) {
			gameUi.minimap.getSpeed(null, type);
		}
	}

	final void onShopUpdate(byte[] p) {
		balance = GameConnection.readIntLittleEndian(p, 4);
	}

	final void onPlayerRevive(byte[] p) {
		state = 0;
		hp = GameConnection.readIntLittleEndian(p, 8);
		mp = GameConnection.readIntLittleEndian(p, 12);
		jumpTo(tileX, tileY, GameConnection.readShort(p, 4), GameConnection.readShort(p, 6));
	}

	final void revive(PlayerEntry info) {
		state = 0;
		placeAt(info.countA, info.countB);
	}

	final void onMonsterSpawn(byte[] p) {
		if (p[4] == 3) {
			petUid = GameConnection.readLong(p, 5);
		} else if (p[4] == 4) {
			summonUid = GameConnection.readLong(p, 5);
		}
	}

	final void onMonsterLeave(byte[] p) {
		if (p[4] == 3) {
			petUid = 0;
			battleUnitA = petUnit = null;
		} else if (p[4] == 4) {
			summonUid = 0;
			battleUnitB = summonUnit = null;
		}
	}

	final void onMoveSync(byte[] p) {
		short x = GameConnection.readShort(p, 4);
		short y = GameConnection.readShort(p, 6);
		if (p.length > 8 && p[8] != 0) {
			stopMoving();
			placeAt(x, y);
		}
	}

	final void onMoveEnd(byte[] p) {
		stopMoving();
		placeAt(GameConnection.readShort(p, 4), GameConnection.readShort(p, 6));
	}

	final void onPositionSync(byte[] p) {
		stopMoving();
		short x = GameConnection.readShort(p, 4);
		short y = GameConnection.readShort(p, 6);
		hero.refreshGridWindow(x, y);
		placeAt(x, y);
	}

	final void onActionResult(byte[] p) {
		byte result = p[4];
		short group = p.length >= 10 ? GameConnection.readShort(p, 8) : -1;
		if (result == 0) {
			if (group >= 0 && group < cooldownTimes.length) {
				cooldownTimes[group] = System.currentTimeMillis();
			}
		} else {
			gameUi.sendChatMessage(result == 1 ? "目标太远" : "无法执行", 0);
		}
		pendingAction = -1;
		actionType = -1;
		activeAction = null;
	}

	final void onChatMessage(byte[] p) {
		String from = GameConnection.readUnicodeZString(p, 9);
		String text = GameConnection.readUnicodeZString(p, 9 + from.length() * 2 + 2);
		gameUi.sendChatMessage(from.length() > 0 ? from + ":" + text : text, p[4]);
	}

	final void onWhisper(byte[] p) {
		String from = GameConnection.readUnicodeZString(p, 8);
		String text = GameConnection.readUnicodeZString(p, 8 + from.length() * 2 + 2);
		gameUi.sendChatMessage("[私聊]" + from + ":" + text, 1);
	}

	final void onServerNotice(byte[] p) {
		gameUi.sendChatMessage(GameConnection.readUnicodeZString(p, 4), 3);
	}

	final void onEventData(byte[] p) {
		short event = GameConnection.readShort(p, 4);
		if (event == 1 && p.length >= 32) {
			SpriteRecord t = new SpriteRecord();
			t.timestamp = GameConnection.readLong(p, 6);
			t.valueH = GameConnection.readShort(p, 14);
			t.valueD = GameConnection.readShort(p, 16);
			t.valueE = GameConnection.readShort(p, 18);
			t.valueF = GameConnection.readShort(p, 20);
			t.valueG = GameConnection.readShort(p, 22);
			t.valueI = GameConnection.readShort(p, 24);
			t.valueJ = GameConnection.readShort(p, 26);
			t.valueB = GameConnection.readShort(p, 28);
			t.valueC = GameConnection.readShort(p, 30);
			t.flag = false;
			questTracker = t;
		} else if (event == 2) {
			questTracker = null;
		} else {
			String text = p.length > 7 ? GameConnection.readUnicodeZString(p, 6) : "";
			if (text.length() > 0) {
				gameUi.sendChatMessage(text, 3);
			}
		}
	}

	final void onRankData(byte[] p) {
		rank = p[4];
		titleTag = p.length > 6 ? GameConnection.readUnicodeZString(p, 5) : "";
		buffPanel.dirty = true;
	}

	final void onDataUpdate(byte[] p) {
		int value = GameConnection.readIntLittleEndian(p, 5);
		switch (p[4]) {
		case 0:
			exp = value;
			break;
		case 1:
			skillPoints = (short) value;
			refreshSkillBook();
			break;
		case 2:
			ridingFlag = (byte) value;
			break;
		case 3:
			classIndex = (byte) value;
			break;
		case 4:
			rank = (byte) value;
			break;
		case 5:
			familyRank = (byte) value;
			break;
		case 6:
			guildRank = (byte) value;
			break;
		case 7:
			combatMode = (byte) value;
			break;
		case 8:
			careerIndex = (byte) value;
			break;
		default:
			break;
		}
	}

	final void onBattleData(byte[] p) {
		long attacker = GameConnection.readLong(p, 4);
		hp -= GameConnection.readIntLittleEndian(p, 12);
		if (hp <= 0) {
			hp = 0;
			state = 8;
			stopMoving();
		}
		if (target == null && autoMode == 1 && attacker != 0) {
			hasTarget = false;
		}
	}

	/** The open skill book shows the skill points held. */
	private static void refreshSkillBook() {
		if (GameView.engine != null && GameView.engine.messageHandler != null && GameView.engine.messageHandler.helpPanel != null) {
			GameView.engine.messageHandler.helpPanel.refreshLevel();
		}
	}

	final void onMapObjectUpdate(byte[] p) {
		short x = GameConnection.readShort(p, 4);
		short y = GameConnection.readShort(p, 6);
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			blocked[x][y] = p[8];
		}
	}

	final void onTeleportInfo(byte[] p) {
		int count = GameConnection.readShort(p, 4) & 0xffff;
		short[] links = new short[count * 4];
		for (int i = 0; i < links.length && 6 + i * 2 + 1 < p.length; i++) {
			links[i] = GameConnection.readShort(p, 6 + i * 2);
		}
		mapLinks = links;
	}

	final void onFamilyEnter(byte[] p) {
		clanId = GameConnection.readIntLittleEndian(p, 4);
		familyName = GameConnection.readUnicodeZString(p, 8);
	}

	final void onFamilyJoin(byte[] p) {
		clanId = GameConnection.readIntLittleEndian(p, 4);
		clanRole = p[8];
	}

	final void onFamilyLeave(byte[] p) {
		clanId = 0;
		clanRole = 0;
		helperId = 0;
		helperRole = 0;
		familyName = "";
	}

	final void onHelperJoin(byte[] p) {
		helperId = GameConnection.readIntLittleEndian(p, 4);
		helperRole = p[8];
	}

	final void onRoleChange(byte[] p) {
		clanRole = p[4];
	}

	final void setStance(byte[] p) {
		setStance(p[4], p[5], true);
	}

	final void setStance(byte newStance, byte inside, boolean fromServer) {
		stance = newStance;
		inStance = inside;
		stanceMode = inside;
		if (!fromServer && target != null) {
			clearTarget();
		}
	}

	final void setDuelState(byte value) {
		duelState = value;
		if (value != 0) {
			stopMoving();
		}
	}

	final void onDuelEnd() {
		duelState = 0;
		clearTarget();
	}

	/** Before re-sending enter-world on a dropped connection: nothing half-done survives. */
	final void prepareReconnect() {
		stopMoving();
		clearTarget();
		pendingAction = -1;
		actionType = -1;
		activeAction = null;
		canMove = true;
		route = null;
	}

	// =========================================================== walking

	/** Puts the player on a tile and moves the camera there. */
	private void placeAt(short x, short y) {
		if (offsetX != x || offsetY != y) {
			moveOnGrid(x, y);
		}
		tileX = x;
		tileY = y;
		posX = screenX = (short) (x * tileWidth);
		posY = screenY = (short) (y * tileHeight);
		originX = posX;
		originY = posY;
		resetView();
		buffPanel.dirty = true;
	}

	/** Moves the player's cell on the view's unit grid (Unit.offsetX/offsetY are its tile there). */
	private void moveOnGrid(short x, short y) {
		if (hero != null && hero.unitGridA != null && hero.gridW > 0 && offsetX >= 0 && offsetY >= 0
				&& offsetX < mapWidth && offsetY < mapHeight && x < mapWidth && y < mapHeight
				&& hero.moveUnit(uid, offsetX, offsetY, x, y) != null) {
			return;
		}
		offsetX = x;
		offsetY = y;
	}

	/** Centres the map camera on the player. */
	final void resetView() {
		if (hero == null) {
			return;
		}
		int cx = posX - GameView.screenWidth / 2;
		int cy = posY - GameView.screenHeight / 2;
		int maxX = mapWidth * tileWidth - GameView.screenWidth;
		int maxY = mapHeight * tileHeight - GameView.screenHeight;
		if (cx > maxX) {
			cx = maxX;
		}
		if (cy > maxY) {
			cy = maxY;
		}
		if (cx < 0) {
			cx = 0;
		}
		if (cy < 0) {
			cy = 0;
		}
		hero.setTouchPosition(cx, cy);
	}

	final boolean isBlocked(int x, int y) {
		return x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || blocked[x][y] != 0;
	}

	/**
	 * Walks to (x, y). range: stop this many tiles short (0 = on the tile). target: a unit to act on
	 * when in range (attacked when it is a kind 1 unit). goal: what to do on arrival (an NPC or
	 * door record: the server is asked to run it).
	 */
	final boolean walkTo(short x, short y, byte range, Unit target, Object goal) {
		if (state == 8 || mapWidth <= 0) {
			return false;
		}
		Size[] found = pathFinder.find(tileX, tileY, x, y, range);
		walkTarget = target != this ? target : null;
		walkGoal = goal;
		walkRange = range;
		destX = x;
		destY = y;
		if (found == null) {
			path = null;
			return false;
		}
		path = found;
		pathIndex = 0;
		pathStep = 0;
		moveState = 1;
		if (found.length == 0) {
			arrive();
		}
		return true;
	}

	final boolean requestMove(short x, short y, byte range, Unit target, Object goal) {
		return walkTo(x, y, range, target, goal);
	}

	final boolean moveTo(short x, short y, byte range, Unit target, Object goal) {
		return walkTo(x, y, range, target, goal);
	}

	final boolean moveToTile(short x, short y, byte range, Unit target, Object goal) {
		if (autoMode == 1) {
			autoController.stop();
		}
		return walkTo(x, y, range, target, goal);
	}

	final void startWalk(Unit unit) {
		if (unit != null) {
			short[] at = tileOf(unit);
			walkTo(at[0], at[1], (byte) 1, unit, null);
		}
	}

	/** Joystick: one step in a direction (dx, dy in -1..1); 0,0 stops. */
	final void startMove(byte dx, byte dy, boolean repeat) {
		if (dx == 0 && dy == 0) {
			stopMoving();
			return;
		}
		int nx = tileX + dx;
		int ny = tileY + dy;
		if (!isBlocked(nx, ny)) {
			Size s = new Size();
			s.width = (short) nx;
			s.height = (short) ny;
			path = new Size[] { s };
			pathIndex = 0;
			walkTarget = null;
			walkGoal = null;
			moveState = 1;
		}
	}

	final void stopMoving() {
		path = null;
		pathIndex = 0;
		walkTarget = null;
		walkGoal = null;
		destX = destY = -1;
		moveState = 0;
	}

	final void stopAction() {
		stopMoving();
		state = 8;
		hp = 0;
		pendingAction = -1;
		actionType = -1;
	}

	final void cancelAction() {
		stopMoving();
		cancelPendingAction();
	}

	final void cancelPendingAction() {
		pendingAction = -1;
		activeAction = null;
		walkTarget = null;
		walkGoal = null;
	}

	final void setAction(byte action) {
		actionType = action;
	}

	/** Moves (teleports) the player from one tile to another as the server says. */
	final void jumpTo(short fromX, short fromY, short toX, short toY) {
		stopMoving();
		hero.shiftGridWindow(tileX, tileY, (short) (toX - tileX), (short) (toY - tileY));
		placeAt(toX, toY);
	}

	/** One tick of walking: one tile per stepMs, each step reported with sendPosition. */
	private void stepWalk() {
		Size[] p = path;
		if (p == null || state == 8) {
			return;
		}
		if (pathIndex >= p.length) {
			arrive();
			return;
		}
		long now = System.currentTimeMillis();
		if (!canMove || now - lastStepTime < stepMs) {
			return;
		}
		Size next = p[pathIndex];
		if (isBlocked(next.width, next.height)) {
			short gx = destX, gy = destY;
			Unit t = walkTarget;
			Object g = walkGoal;
			if (!walkTo(gx, gy, walkRange, t, g)) {
				stopMoving();
			}
			return;
		}
		byte dx = (byte) Integer.signum(next.width - tileX);
		byte dy = (byte) Integer.signum(next.height - tileY);
		direction = directionOf(dx, dy);
		hitboxIndex = direction;
		short fromX = tileX, fromY = tileY;
		lastStepTime = now;
		pathIndex++;
		pathStep++;
		hero.shiftGridWindow(fromX, fromY, dx, dy);
		moveOnGrid(next.width, next.height);
		tileX = next.width;
		tileY = next.height;
		posX = screenX = originX = (short) (tileX * tileWidth);
		posY = screenY = originY = (short) (tileY * tileHeight);
		resetView();
		buffPanel.dirty = true;
		GameConnection c = network != null ? network : GameScene2.connection;
		if (c != null) {
			canMove = false;
			c.sendPosition(tileX, tileY);
		}
		if (walkTarget != null && inRange(walkTarget, walkRange)) {
			arrive();
		} else if (pathIndex >= p.length) {
			arrive();
		}
	}

	private boolean inRange(Unit unit, int range) {
		short[] at = tileOf(unit);
		return Math.abs(at[0] - tileX) <= range && Math.abs(at[1] - tileY) <= range;
	}

	/** The tile a unit stands on (from its pixel origin). */
	private static short[] tileOf(Unit unit) {
		return new short[] { (short) (unit.originX / tileWidth), (short) (unit.originY / tileHeight) };
	}

	private void arrive() {
		Unit t = walkTarget;
		Object g = walkGoal;
		path = null;
		moveState = 0;
		walkTarget = null;
		walkGoal = null;
		if (t != null && t.kind == 1) {
			setTarget(t);
			if (inRange(t, 1)) {
				attack(t);
			} else {
				startWalk(t);
			}
		} else if (t != null) {
			t.count(126);
		} else if (g instanceof Unit) {
			((Unit) g).count(126);
		} else if (g instanceof PlayerRecord && ((PlayerRecord) g).layer == 4 && GameScene2.connection != null) {
			// a dropped box walked to (NpcSprite.getDamage): opened as a tap in range opens it
			GameScene2.connection.sendShortShortLong(((PlayerRecord) g).left, ((PlayerRecord) g).top, ((PlayerRecord) g).timeA);
		} else if (g instanceof PlayerRecord && GameScene2.connection != null) {
			GameScene2.connection.sendThrottled((PlayerRecord) g, ((PlayerRecord) g).extraData);
		}
		if (route != null && t == null) {
			continueRoute();
		}
	}

	/** Path finder over the blocked tiles: breadth-first, 8 directions, no corner cutting. */
	static final byte[] STEP_X = { 0, 1, 0, -1, 1, 1, -1, -1 };
	/** A step in each joystick direction (JoystickController.direction, as directionOf). */
	static final byte[] STICK_X = { 0, 1, 1, 1, 0, -1, -1, -1 };
	static final byte[] STICK_Y = { 1, 1, 0, -1, -1, -1, 0, 1 };
	static final byte[] STEP_Y = { 1, 0, -1, 0, 1, -1, -1, 1 };

	final class PathFinder {
		Size[] find(int sx, int sy, int gx, int gy, int range) {
			int w = mapWidth, h = mapHeight;
			if (w <= 0 || h <= 0 || gx < 0 || gy < 0 || gx >= w || gy >= h) {
				return null;
			}
			if (Math.abs(gx - sx) <= range && Math.abs(gy - sy) <= range) {
				return new Size[0];
			}
			int[] from = new int[w * h];
			java.util.Arrays.fill(from, -1);
			int[] queue = new int[w * h];
			int head = 0, tail = 0;
			int start = sy * w + sx;
			from[start] = start;
			queue[tail++] = start;
			int end = -1;
			while (head < tail) {
				int cur = queue[head++];
				int cx = cur % w, cy = cur / w;
				if (Math.abs(gx - cx) <= range && Math.abs(gy - cy) <= range && (range > 0 || !isBlocked(cx, cy))) {
					end = cur;
					break;
				}
				for (int d = 0; d < 8; d++) {
					int dx = STEP_X[d], dy = STEP_Y[d];
					int nx = cx + dx, ny = cy + dy;
					if (isBlocked(nx, ny) || from[ny * w + nx] != -1) {
						continue;
					}
					if (dx != 0 && dy != 0 && (isBlocked(cx + dx, cy) || isBlocked(cx, cy + dy))) {
						continue;
					}
					from[ny * w + nx] = cur;
					queue[tail++] = ny * w + nx;
				}
			}
			if (end == -1) {
				return null;
			}
			int n = 0;
			for (int c = end; c != start; c = from[c]) {
				n++;
			}
			Size[] out = new Size[n];
			for (int c = end; c != start; c = from[c]) {
				Size s = new Size();
				s.width = (short) (c % w);
				s.height = (short) (c / w);
				out[--n] = s;
			}
			return out;
		}
	}

	// =========================================================== routes between maps

	/** Plans the maps to cross from one map to another over the links of onTeleportInfo. */
	final void planRoute(Position destination, int fromMap, int toMap) {
		route = null;
		routeStep = 0;
		routeGoalX = routeGoalY = -1;
		int links = mapLinks.length / 4;
		java.util.HashMap<Integer, Integer> via = new java.util.HashMap<Integer, Integer>();
		java.util.ArrayDeque<Integer> open = new java.util.ArrayDeque<Integer>();
		via.put(fromMap, -1);
		open.add(fromMap);
		while (!open.isEmpty() && !via.containsKey(toMap)) {
			int m = open.poll();
			for (int i = 0; i < links; i++) {
				int a = mapLinks[i * 4] & 0xffff, b = mapLinks[i * 4 + 1] & 0xffff;
				if (a == m && !via.containsKey(b)) {
					via.put(b, i);
					open.add(b);
				}
			}
		}
		if (!via.containsKey(toMap) || fromMap == toMap) {
			return;
		}
		ArrayList<Integer> steps = new ArrayList<Integer>();
		for (int m = toMap; via.get(m) != -1; m = mapLinks[via.get(m) * 4] & 0xffff) {
			steps.add(0, via.get(m));
		}
		short[] r = new short[steps.size()];
		for (int i = 0; i < r.length; i++) {
			r[i] = (short) (int) steps.get(i);
		}
		route = r;
	}

	/** Walks to the door of the current route step. */
	final void startRoute() {
		continueRoute();
	}

	private void continueRoute() {
		short[] r = route;
		if (r == null) {
			return;
		}
		while (routeStep < r.length && (mapLinks[r[routeStep] * 4] & 0xffff) != mapId) {
			routeStep++;
		}
		if (routeStep >= r.length) {
			route = null;
			return;
		}
		int link = r[routeStep] * 4;
		if (mapLinks[link + 2] == tileX && mapLinks[link + 3] == tileY) {
			return; // on the door: the server moves the player to the next map
		}
		walkTo(mapLinks[link + 2], mapLinks[link + 3], (byte) 0, null, null);
	}

	// =========================================================== targets and actions

	final void setTarget(Unit unit) {
		if (target != unit) {
			lastTarget = target;
		}
		target = unit;
		selectedEnemy = unit;
		hasTarget = unit != null;
		showTargetFrame(unit);
	}

	/** The target's HUD frame (hudPanels[0]) shows the unit, or closes when there is none. */
	private void showTargetFrame(Unit unit) {
		ChallengeScreen frame = hudPanels[0];
		if (frame == null) {
			return;
		}
		if (unit == null || unit == this) {
			if (frame.pendingEvent != null) {
				frame.dispose();
			}
		} else if (frame.pendingEvent != unit) {
			frame.update();
			frame.handleMessage(0, 0, 1, 0, unit);
		}
	}

	final void selectTarget(Unit unit) {
		setTarget(unit);
	}

	final void selectUnit(TileWalker walker) {
		selectedUnit = walker;
		Object unit = walker;
		setTarget(unit instanceof Unit ? (Unit) unit : null);
	}

	final void clearTarget() {
		if (target != null) {
			lastTarget = target;
		}
		target = null;
		lockedTarget = null;
		targetLocked = false;
		hasTarget = false;
		selectedEnemy = null;
		showTargetFrame(null);
	}

	/** A tap on a monster: select it, then attack it (walking into range first). */
	final void onUnitClick(BattleUnit unit) {
		if (target != unit) {
			setTarget(unit);
			return;
		}
		short[] at = tileOf(unit);
		if (Math.abs(at[0] - tileX) <= 1 && Math.abs(at[1] - tileY) <= 1) {
			attack(unit);
		} else {
			walkTo(at[0], at[1], (byte) 1, unit, null);
		}
	}

	final boolean canReach(byte kind, short x, short y, short size, int index) {
		return x < 0 || (Math.abs(tileX - x) <= size && Math.abs(tileY - y) <= size);
	}

	final void openTarget(Object pending, Object unit) {
		applyAction(pending, unit);
	}

	final void playEffect(Object pending, Object unit) {
		applyAction(pending, unit);
	}

	/** A skill or item chosen first and then a unit or ground tile tapped. */
	final void applyAction(Object pending, Object unit) {
		Unit on = unit instanceof Unit ? (Unit) unit : target;
		if (pending instanceof DetailedInfo) {
			useSkill((DetailedInfo) pending, on);
		} else if (pending instanceof GroundItem) {
			useItem((GroundItem) pending);
		}
	}

	private boolean send(byte type, short index, Unit on) {
		GameConnection c = network != null ? network : GameScene2.connection;
		if (c == null || on == null || state == 8) {
			return false;
		}
		pendingAction = type;
		actionType = type;
		return c.sendEntityAction(type, index, on);
	}

	final void attack(Unit unit) {
		send((byte) 1, (short) 0, unit);
	}

	final boolean useSkill(DetailedInfo skill) {
		return useSkill(skill, (Unit) null);
	}

	final boolean castSkill(DetailedInfo skill, Unit on) {
		return useSkill(skill, on);
	}

	final boolean applySkill(DetailedInfo skill, Object on) {
		return useSkill(skill, on instanceof Unit ? (Unit) on : null);
	}

	/** Casts a skill: on the given unit, else the target, else the player (self skills). */
	final boolean useSkill(DetailedInfo skill, Unit on) {
		if (skill == null) {
			return false;
		}
		int group = skill.originX;
		if (group >= 0 && group < cooldownTimes.length
				&& System.currentTimeMillis() - cooldownTimes[group] < skill.frameCount) {
			return false;
		}
		if (GameView.touchController != null && GameView.touchController.skillSlot == skill && on != null) {
			GameView.touchController.cancel();
		} else if (on == null && (skill.kind == 4 || (skill.kind == 1 && target == null))) {
			mainConfig.showSpeech(skill, skill.kind == 4 ? "请选择位置" : "请选择目标");
			return false;
		}
		int index = 0;
		for (; index < skills.length && skills[index] != skill; index++) {
		}
		Unit to = on != null ? on : (target != null ? target : this);
		return send((byte) 2, (short) index, to);
	}

	/** Casts a skill on a team member (role id member.size) when that player is in view. */
	final boolean useSkill(DetailedInfo skill, ListData member) {
		for (TileWalker walker : nearbyPlayers) {
			if (walker.uid == member.size) {
				return useSkill(skill, walker);
			}
		}
		return false;
	}

	/** Uses an item as the bag does (BagScene: routed 29 [s16 template id, u8 sub kind, u8 1]). */
	final boolean useItem(GroundItem item) {
		GameConnection c = network != null ? network : GameScene2.connection;
		if (item == null || c == null || state == 8) {
			return false;
		}
		byte[] data = new byte[4];
		GameConnection.writeShort(item.frameWidth, data, 0);
		data[2] = item.subKind;
		data[3] = 1;
		return c.sendRoutedPacket((short) 0, (short) 29, (byte) 1, data);
	}

	// =========================================================== appearance

	final void setAnimation(short id, byte suit) {
		animationId = id;
		suitType = suit;
	}

	final void playAction(short id) {
		animationId = id;
		frameIndex = 2;
	}

	final void setFaceState(byte dir) {
		faceState = dir;
		labelColorIndex = dir;
	}

	byte labelColorIndex;

	final void playEffectInfo(EffectInfo info) {
		frameIndex = 2;
	}

	/** A tracked map item (record) is shown on the minimap. */
	final void trackItem(Object item) {
		itemMarkers.add(item);
		buffPanel.dirty = true;
	}

	/** The unit of a tracked map item came into view. */
	final void trackItemUnit(NpcSprite npc) {
		trackedUnit = npc;
		npcMarkers.add(npc);
		buffPanel.dirty = true;
	}

	/** A tracked item left the map: the markers are dropped and rebuilt as items are tracked again. */
	final void untrackItem(short itemId) {
		trackedItem = -1;
		trackedUnit = null;
		itemMarkers.list = null;
		npcMarkers.list = null;
		buffPanel.dirty = true;
	}

	/** Minimap markers; GameView drops the list on each map load. */
	static final class Markers {
		ArrayList<Object> list;

		final synchronized void add(Object o) {
			if (list == null) {
				list = new ArrayList<Object>();
			}
			if (!list.contains(o)) {
				list.add(o);
			}
		}
	}

	final Markers npcMarkers = new Markers();
	final Markers itemMarkers = new Markers();

	/** Keeps units drawn: marks the minimap for a redraw when one comes into view. */
	final void addToGrid(Action unit, boolean sorted) {
		buffPanel.dirty = true;
		redrawPending = true;
	}

	// =========================================================== Unit / Action

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	protected final void handleMessage(int a, int b, int type, int value, Object payload) {
		if (type == -7) {
			frameCounter++;
			if (battleUnitA != petUnit) {
				petUnit = battleUnitA;
			}
			if (battleUnitB != summonUnit) {
				summonUnit = battleUnitB;
			}
			if (controlMode == 1 && path == null && cursorListener.direction >= 0) {
				startMove(STICK_X[cursorListener.direction], STICK_Y[cursorListener.direction], true);
			}
			// The player menu's 选中 leaves the player it was opened on here.
			if (selectedRecord != null) {
				selectUnit(selectedRecord);
				selectedRecord = null;
			}
			stepWalk();
		} else if (type == -38) {
			Action action = (Action) payload;
			action.parent = parent2;
			parent2 = action;
		}
	}

	@Override
	public final void dispose() {
		stopMoving();
		clearTarget();
	}

	/** The player's look: the outfit set when loaded (setAnimation), else the common body set of its sex. */
	private SpriteLayer look() {
		if (avatarSprite != null) {
			return avatarSprite;
		}
		return gender == 2 && hero.imageSet2 != null ? hero.imageSet2 : hero.imageSet1;
	}

	/** The sprite pass: the player on its tile (group 1 walking, else 0; column = direction), then its effects. */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass) {
		SpriteLayer layer = look();
		if (layer != null && layer.cells != null) {
			hitboxes = layer.cells;
		}
		if (layer != null && layer.blocks != null && layer.blocks.length > 0) {
			byte group = (byte) (moveState != 0 && layer.blocks.length > 1 ? 1 : 0);
			byte column = (byte) (direction < layer.blocks[group].length ? direction : 0);
			int frames = layer.blocks[group][column].length;
			byte row = (byte) (frames > 0 ? (frameCounter / 4) % frames : 0);
			startX = (short) (tileX * tileWidth - layer.width - hero.cameraX);
			startY = (short) (tileY * tileHeight - layer.height - hero.cameraY);
			if (frames > 0) {
				layer.drawBlock(startX, startY, group, column, row, canvas);
			}
		}
		if (ownActorList != null) {
			GameView.drawActors(canvas, paint, ownActorList);
		}
		drawAttached(canvas, paint);
		buffPanel.drawSprite((byte) 0, (short) (tileX * tileWidth), (short) (tileY * tileHeight));
		return true;
	}

	/** Draws the actions attached to the player by -38 (numbers over it, effects hitting it), unlinking finished ones. */
	private void drawAttached(Canvas canvas, Paint paint) {
		Action node = parent2;
		Action prev = null;
		while (node != null) {
			if (node.stage == 1) {
				if (prev == null) {
					parent2 = node.parent;
				} else {
					prev.parent = node.parent;
				}
				node = node.parent;
				continue;
			}
			node.draw(canvas, paint, 0);
			prev = node;
			node = node.parent;
		}
	}

	/** The label pass: the player's name over its head, then the floating notices. */
	@Override
	protected final void draw(Canvas canvas, Paint paint) {
		SpriteLayer layer = look();
		if (layer != null && displayName != null && displayName.length() > 0) {
			int x = startX + (layer.startY - (int) GameView.paint.measureText(displayName)) / 2;
			int y = startY - GameView.fontAscent - GameView.fontLineHeightRaw;
			paint.setColor(0xff000000);
			canvas.drawText(displayName, x + 1, y + 1, paint);
			paint.setColor(0xffffffff);
			canvas.drawText(displayName, x, y, paint);
		}
		systemChat.draw(canvas, paint, 0);
		worldChat.draw(canvas, paint, 0);
	}

	@Override
	protected final int getCost() {
		return 0;
	}

	@Override
	protected final int getDamage() {
		return 0;
	}

	// =========================================================== small helpers of the callers

	/** Auto-battle on and off (the same AutoHangUp the menu opens, made when none exists yet). */
	final class AutoControl {
		final void start() {
			if (shopPanel == null) {
				shopPanel = new AutoHangUp();
			}
			shopPanel.startAutoPlay();
		}

		final void stop() {
			if (shopPanel != null) {
				shopPanel.stopAutoPlay();
			}
			autoMode = 0;
		}
	}

	/** Minimap display mode, cycled by the ring's button 52. */
	static final class ViewMode {
		static final class Mode {
			byte id;
		}

		final Mode[] modes = new Mode[3];
		Mode current;

		ViewMode() {
			for (byte i = 0; i < modes.length; i++) {
				modes[i] = new Mode();
				modes[i].id = i;
			}
			current = modes[0];
		}

		final void next() {
			current = modes[(current.id + 1) % modes.length];
		}
	}
}
