package com.BriraRix.stubs;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in game server, the part for the world: map enter, moves, fights, NPCs, auto-battle, pick-ups, quests.
 * It holds, per role, where the role is and its state (WorldPart.Hero), and the maps (their size and blocked
 * tiles, the same as the client's map files written by tools/assets_world.py). Layouts are those read by the
 * client's MainUser (see the top of MainUser.java) and GameView.
 */
public final class WorldPart implements GameServer.Part {

	/** A map the server knows: size in tiles, blocked tiles, where a role enters. */
	public static final class WorldMap {
		public final int id, width, height, startX, startY;
		final boolean[][] blocked;
		public final java.util.List<Monster> monsters = new java.util.concurrent.CopyOnWriteArrayList<>();
		public final java.util.List<Npc> npcs = new java.util.concurrent.CopyOnWriteArrayList<>();

		WorldMap(int id, int width, int height, int startX, int startY, int[][] walls) {
			this.id = id;
			this.width = width;
			this.height = height;
			this.startX = startX;
			this.startY = startY;
			blocked = new boolean[width][height];
			for (int[] r : walls) {
				for (int x = r[0]; x < r[0] + r[2]; x++) {
					for (int y = r[1]; y < r[1] + r[3]; y++) {
						blocked[x][y] = true;
					}
				}
			}
		}

		/** Opens or closes a tile on the server's side only (a test's way to make the client's map stale). */
		public void setBlocked(int x, int y, boolean b) {
			blocked[x][y] = b;
		}

		public boolean isBlocked(int x, int y) {
			return x < 0 || y < 0 || x >= width || y >= height || blocked[x][y];
		}
	}

	/**
	 * A monster on a map (frame set 900 in tools/assets_world.py); maxMp: its MP, always full (it casts
	 * nothing); drop: what its box holds when killed.
	 */
	public static final class Monster {
		public final long uid;
		public final int monsterId, level, maxHp, maxMp, drop;
		public final String name;
		public volatile int x, y, hp;

		Monster(long uid, int monsterId, String name, int level, int x, int y, int maxHp, int maxMp, int drop) {
			this.uid = uid;
			this.monsterId = monsterId;
			this.name = name;
			this.level = level;
			this.x = x;
			this.y = y;
			this.maxHp = this.hp = maxHp;
			this.maxMp = maxMp;
			this.drop = drop;
		}
	}

	/** An NPC on a map (frame set 901); rangeX/rangeY: how near the hero must stand to talk. */
	public static final class Npc {
		public final long uid;
		public final int id, x, y, rangeX, rangeY;
		public final String name;

		Npc(long uid, int id, String name, int x, int y, int rangeX, int rangeY) {
			this.uid = uid;
			this.id = id;
			this.name = name;
			this.x = x;
			this.y = y;
			this.rangeX = rangeX;
			this.rangeY = rangeY;
		}
	}

	/** Another player on a map (drawn with frame set 98), or a dropped item box (frame set 902). */
	public static final class Other {
		public final long uid;
		public final String name;
		public final boolean box;
		public volatile int mapId, x, y;
		/** A box: the item it holds (ItemPart template id) and how many. */
		public final int itemId, count;

		Other(long uid, String name, boolean box, int mapId, int x, int y, int itemId, int count) {
			this.uid = uid;
			this.name = name;
			this.box = box;
			this.mapId = mapId;
			this.x = x;
			this.y = y;
			this.itemId = itemId;
			this.count = count;
		}
	}

	static final int SET_MONSTER = 900, SET_NPC = 901, SET_PLAYER = 98, SET_BOX = 902, SET_BOLT = 903, SET_BUFF = 904;
	/** A plain attack's damage, a monster's blow back, how near (tiles) an attack reaches. */
	public static final int HIT = 12, BLOW = 5, ATTACK_RANGE = 2, SKILL_HIT = 20, SKILL_RANGE = 6;
	/**
	 * A skill's cooldown (SystemPart sends 1000 ms in each skill record), its icon frame set: 910 + book row,
	 * the MP a cast costs (no skill data names a cost: one for all).
	 */
	public static final int SKILL_COOLDOWN_MS = 1000, SET_SKILL_ICON = 910, SKILL_MP = 10;

	/** The maps; the blocked rectangles (x, y, w, h) are tools/assets_world.py MAPS (walls and water). */
	static final Map<Integer, WorldMap> MAPS = new HashMap<>();
	static {
		WorldMap m1 = new WorldMap(1, 32, 40, 8, 10, new int[][] { { 12, 4, 1, 14 }, { 4, 24, 10, 1 }, { 20, 22, 5, 4 } });
		m1.monsters.add(new Monster(0x200000001L, 1, "青蛙", 1, 5, 12, 30, 10, 2001));
		m1.monsters.add(new Monster(0x200000002L, 1, "青蛙", 1, 9, 15, 30, 10, 2001));
		m1.npcs.add(new Npc(0x300000001L, 1, "村长", 4, 7, 2, 2));
		// NPCs whose talk opens an item screen (ItemPart.onNpcTalk): warehouse, shop, craft, sockets
		m1.npcs.add(new Npc(0x300000002L, 2, "仓库管理员", 6, 6, 2, 2));
		m1.npcs.add(new Npc(0x300000003L, 3, "杂货商", 9, 7, 2, 2));
		m1.npcs.add(new Npc(0x300000004L, 4, "铁匠", 6, 13, 2, 2));
		m1.npcs.add(new Npc(0x300000005L, 5, "宝石匠", 9, 13, 2, 2));
		MAPS.put(1, m1);
	}

	/** What the server holds about a role in the world. */
	public static final class Hero {
		public final long uid;
		public final int roleId;
		public volatile int mapId = 1;
		public volatile int x = -1, y = -1;
		public volatile int direction;
		public volatile int hp = 100, maxHp = 100, mp = 50, maxMp = 50;
		/** Steps the server accepted / refused since entry. */
		public volatile int steps, refusedSteps;
		/** NPC talks: the last NPC that answered, how many talks were refused as too far, the last button pressed in an NPC's window. */
		public volatile int talkedTo, talksTooFar, npcAnswer;
		/** Skill casts the server carried out; the last one's book row, target kind (1 monster, 10 ground) and tile. */
		public volatile int casts, castRow = -1, castKind, castX, castY;
		/** On its mount. */
		public volatile boolean mounted;
		/** The skill ring's 12 slots (3 pages of 4): the book row on each, -1 empty; null until first asked for. */
		public volatile int[] skillRing;
		/** Auto-battle: potion stacks bought (routed 65), the last one's template. */
		public volatile int potionsBought, boughtPotion;
		final Map<Integer, Long> cooldownUntil = new HashMap<>();

		Hero(long uid, int roleId) {
			this.uid = uid;
			this.roleId = roleId;
		}
	}

	private final Map<AccountStore.Role, Hero> heroes = new HashMap<>();
	private int nextRoleId = 1001;
	/** The sessions in the world (entered here), to tell them what happens on their map. */
	private final java.util.List<GameServer.Session> sessions = new java.util.concurrent.CopyOnWriteArrayList<>();
	/** Other players and item boxes, by uid. */
	private final Map<Long, Other> others = new java.util.concurrent.ConcurrentHashMap<>();
	private long nextUid = 0x400000001L;
	private GameServer server;

	/** The role's world state (made on first entry), for tests and the other parts. */
	public synchronized Hero hero(AccountStore.Role role) {
		Hero h = heroes.get(role);
		if (h == null) {
			int id = nextRoleId++;
			h = new Hero(0x100000000L + id, id);
			heroes.put(role, h);
		}
		return h;
	}

	/** The world state of the role of that name, or null when it never entered. */
	public synchronized Hero hero(String roleName) {
		return AccountStore.byRoleName(heroes, roleName);
	}

	/** The world part of a game server stand-in (for tests: StubServers.game()). */
	public static WorldPart of(GameServer server) {
		return server.world;
	}

	public static WorldMap map(int id) {
		return MAPS.get(id);
	}

	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		if (s.role == null || !s.inWorld) {
			return false;
		}
		switch (cmd) {
		case 0x000C:
			onMove(server, s, p);
			return true;
		case 0x0013:
			onAction(server, s, p);
			return true;
		case 0x0007:
			return onRouted(server, s, p);
		case 0x00AD:
			onRingRequest(server, s, p);
			return true;
		case 0x0052:
			return onRingSkill(server, s, p);
		default:
			return false;
		}
	}

	/** Sends what follows a successful enter-world (0x8006): the role's data and the map enter. */
	void enter(GameServer server, GameServer.Session s) throws IOException {
		this.server = server;
		if (!sessions.contains(s)) {
			sessions.add(s);
		}
		Hero h = hero(s.role);
		WorldMap map = MAPS.get(h.mapId);
		if (map == null) {
			map = MAPS.get(1);
			h.mapId = 1;
		}
		if (h.x < 0 || map.isBlocked(h.x, h.y)) {
			h.x = map.startX;
			h.y = map.startY;
		}
		s.mapId = h.mapId;
		s.x = h.x;
		s.y = h.y;
		sendPlayerInfo(server, s, h);
		sendMapEnter(server, s, h, map);
		sendStats(server, s, h);
		sendUnits(server, s, map);
		server.log("world entry for %s: map %d at %d,%d", s.role.name, h.mapId, h.x, h.y);
		server.items.enter(server, s);
		server.system.enter(server, s);
		server.social.enter(server, s);
		server.map.enter(server, s);
	}

	/**
	 * 0x0011 player info: s64 uid @4, s32 role id @12, u8 level @16, u8 class @17, u8 sex @18, u8 faction @19,
	 * s32 hp @20, max hp @24, mp @28, max mp @32, name UTF-16Z @36, then title UTF-16Z.
	 */
	private void sendPlayerInfo(GameServer server, GameServer.Session s, Hero h) throws IOException {
		AccountStore.Role r = s.role;
		server.reply(s, 0x0011, new Bytes.Out().u64(h.uid).u32(h.roleId).u8(r.level).u8(r.job).u8(r.sex).u8(1)
				.u32(h.hp).u32(h.maxHp).u32(h.mp).u32(h.maxMp).utf16z(r.name).utf16z(""));
	}

	/**
	 * 0x0016 map enter: u16 map id @4, s16 tile x @6, s16 tile y @8, s16 width @10, s16 height @12,
	 * u8 direction @14, then the blocked tiles from @15: width*height bits, row by row, bit 7 first.
	 */
	private void sendMapEnter(GameServer server, GameServer.Session s, Hero h, WorldMap map) throws IOException {
		Bytes.Out out = new Bytes.Out().u16(map.id).u16(h.x).u16(h.y).u16(map.width).u16(map.height).u8(h.direction);
		int bits = map.width * map.height;
		byte[] b = new byte[(bits + 7) / 8];
		for (int i = 0; i < bits; i++) {
			if (map.blocked[i % map.width][i / map.width]) {
				b[i >> 3] |= (byte) (0x80 >> (i & 7));
			}
		}
		out.bytes(b, 0, b.length);
		server.reply(s, 0x0016, out);
	}

	/**
	 * 0x000B units in view (GameView.handleActorList): u8 count @4, then per unit u8 kind and its record.
	 * Kind 1 monster: u8 direction, s16 frame set, s16 0, 2 bytes 0, s64 uid, name UTF-16 (18), s16 x, s16 y,
	 * s16 monster id, u8 level, u8 kind (0 plain), u8 untouchable (0), u8 colour, u8 label style, u8 0 effects.
	 * Kind 2 NPC: u8 action, name UTF-16 (18), s16 frame set, s16 npc id, s64 uid, s16 script, s16 x, s16 y,
	 * s16 talk range x, s16 range y, u8 direction, u8 tracked (0).
	 * Kind 0 other player and kind 4 item box: see {@link #other}.
	 */
	private void sendUnits(GameServer server, GameServer.Session s, WorldMap map) throws IOException {
		Bytes.Out out = new Bytes.Out();
		int n = 0;
		for (Monster mo : map.monsters) {
			if (mo.hp <= 0) {
				continue;
			}
			out.u8(1).u8(0).u16(SET_MONSTER).u16(0).u16(0).u64(mo.uid).utf16(mo.name, 18).u16(mo.x).u16(mo.y)
					.u16(mo.monsterId).u8(mo.level).u8(0).u8(0).u8(0).u8(0).u8(0);
			n++;
		}
		for (Other o : others.values()) {
			if (o.mapId == map.id) {
				other(out, o);
				n++;
			}
		}
		for (Npc npc : map.npcs) {
			out.u8(2).u8(0).utf16(npc.name, 18).u16(SET_NPC).u16(npc.id).u64(npc.uid).u16(0).u16(npc.x).u16(npc.y)
					.u16(npc.rangeX).u16(npc.rangeY).u8(0).u8(0);
			n++;
		}
		byte[] body = out.toArray();
		server.reply(s, 0x000B, new Bytes.Out().u8(n).bytes(body, 0, body.length));
	}

	/**
	 * 0x000C (sendPosition), 18 bytes: s16 x @4, s16 y @6, s64 client time @8, s16 map id @16: one step.
	 * Reply 0x800C: s16 x @4, s16 y @6, u8 result @8: 0 the step is taken (x, y = the new tile); 1 refused
	 * (not next to the tile the server holds, blocked, or another map), x, y = where the role stays.
	 */
	private void onMove(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 18) {
			return;
		}
		Hero h = hero(s.role);
		int x = Bytes.s16(p, 4), y = Bytes.s16(p, 6), mapId = Bytes.s16(p, 16);
		WorldMap map = MAPS.get(h.mapId);
		boolean ok = map != null && mapId == h.mapId && Math.abs(x - h.x) <= 1 && Math.abs(y - h.y) <= 1
				&& !map.isBlocked(x, y);
		if (ok) {
			h.x = x;
			h.y = y;
			h.steps++;
			s.x = x;
			s.y = y;
		} else {
			h.refusedSteps++;
		}
		server.log("move %s to %d,%d: %s", s.role.name, x, y, ok ? "ok" : "refused, stays at " + h.x + "," + h.y);
		server.reply(s, 0x800C, new Bytes.Out().u16(h.x).u16(h.y).u8(ok ? 0 : 1));
	}

	// ---- what happens on a map: other players, boxes (a kill drops one), units moving and leaving ----

	/**
	 * A unit record of 0x0B (GameView.handleActorList). Kind 0 player: u8 direction, s16 body frame set,
	 * s16 head 0, s16 weapon 0, s16 mount 0, s16 wing 0, s32 role id, s64 uid, name UTF-16 (18), s16 x,
	 * s16 y, s16 hp, s16 max hp, s16 speed, u8 faction (1..7), u8 pose (0 standing), u8 look (1 male),
	 * u8 1 (load the body set), u8 hair, u8 suit, u8 name colour, u8 hidden (0), u8 0 effects.
	 * Kind 4 item box: u8 0, s16 frame set, s32 owner-only ms (0), s64 uid, s16 x, s16 y.
	 */
	private static void other(Bytes.Out out, Other o) {
		if (o.box) {
			out.u8(4).u8(0).u16(SET_BOX).u32(0).u64(o.uid).u16(o.x).u16(o.y);
		} else {
			out.u8(0).u8(0).u16(SET_PLAYER).u16(0).u16(0).u16(0).u16(0).u32((int) o.uid).u64(o.uid).utf16(o.name, 18)
					.u16(o.x).u16(o.y).u16(100).u16(100).u16(0).u8(2).u8(0).u8(1).u8(1).u8(0).u8(0).u8(0).u8(0).u8(0);
		}
	}

	/** Sends a packet to every session in the world on that map. */
	private void toMap(int mapId, int cmd, Bytes.Out body) throws IOException {
		for (GameServer.Session s : sessions) {
			if (s.inWorld && s.role != null && hero(s.role).mapId == mapId) {
				server.reply(s, cmd, body);
			}
		}
	}

	/** Another player comes onto a map at (x, y): 0x0B with its record to the players there. */
	public Other addPlayer(int mapId, String name, int x, int y) throws IOException {
		return add(new Other(nextUid(), name, false, mapId, x, y, 0, 0));
	}

	/** An item box is dropped on a map at (x, y), holding count of item itemId (ItemPart template). */
	public Other dropBox(int mapId, int x, int y, int itemId, int count) throws IOException {
		return add(new Other(nextUid(), "物品箱", true, mapId, x, y, itemId, count));
	}

	/** Another player or a box on a map, by uid, or null (MapPart reads the boxes). */
	public Other other(long uid) {
		return others.get(uid);
	}

	private synchronized long nextUid() {
		return nextUid++;
	}

	private Other add(Other o) throws IOException {
		others.put(o.uid, o);
		Bytes.Out out = new Bytes.Out().u8(1);
		other(out, o);
		toMap(o.mapId, 0x000B, out);
		return o;
	}

	/**
	 * A unit walks one step to (x, y). Player: 0x0C (GameView.handleMoveActor) s16 x, s16 y (where it
	 * stands) @4, s64 uid @8, s16 step x @16, s16 step y @18, s16 delay ms @20. Monster: 0x23
	 * (handleUnitMove) the same, with s16 direction @20.
	 */
	public void moveUnit(long uid, int x, int y) throws IOException {
		Other o = others.get(uid);
		if (o != null) {
			Bytes.Out out = new Bytes.Out().u16(o.x).u16(o.y).u64(uid).u16(x).u16(y).u16(0);
			o.x = x;
			o.y = y;
			toMap(o.mapId, 0x000C, out);
			return;
		}
		for (WorldMap map : MAPS.values()) {
			for (Monster mo : map.monsters) {
				if (mo.uid == uid) {
					Bytes.Out out = new Bytes.Out().u16(mo.x).u16(mo.y).u64(uid).u16(x).u16(y).u16(0);
					mo.x = x;
					mo.y = y;
					toMap(map.id, 0x0023, out);
					return;
				}
			}
		}
	}

	/** A unit leaves the map (another player logs off, a box is taken): 0x0D s64 uid @4, s16 x @12, s16 y @14. */
	public void removeUnit(long uid) throws IOException {
		Other o = others.remove(uid);
		if (o != null) {
			toMap(o.mapId, 0x000D, new Bytes.Out().u64(uid).u16(o.x).u16(o.y));
			return;
		}
		for (WorldMap map : MAPS.values()) {
			for (Monster mo : map.monsters) {
				if (mo.uid == uid) {
					map.monsters.remove(mo);
					toMap(map.id, 0x000D, new Bytes.Out().u64(uid).u16(mo.x).u16(mo.y));
					return;
				}
			}
		}
	}

	// ---- fighting ----

	/** The monster of that uid on the role's map, or null. */
	private static Monster monster(WorldMap map, long uid) {
		for (Monster mo : map.monsters) {
			if (mo.uid == uid) {
				return mo;
			}
		}
		return null;
	}

	/**
	 * 0x0013 (GameConnection.sendEntityAction), 33 bytes: s16 skill/item index @4, u8 type @6 (1 attack,
	 * 2 skill, 3 item), u8 target kind @7 (1 monster, 0 player, 10 ground tile), s64 target uid @8 (kind
	 * 10: s16 x @8, s16 y @10), s64 client time @16.
	 * Reply 0x8013 (MainUser.onActionResult): u8 result @4 (0 done, 1 too far, 2 not possible), u8 type
	 * @5, s16 index @6, s16 cooldown group @8. A blow that lands then shows as the fight packets of
	 * {@link #hit}.
	 */
	private void onAction(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 16) {
			return;
		}
		Hero h = hero(s.role);
		WorldMap map = MAPS.get(h.mapId);
		int index = Bytes.s16(p, 4), type = p[6], kind = p[7];
		long uid = Bytes.s64(p, 8);
		int result = 2, group = -1;
		Monster mo = null;
		if (type == 1 && kind == 1 && map != null) {
			mo = monster(map, uid);
			if (mo != null && mo.hp > 0) {
				result = Math.abs(mo.x - h.x) <= ATTACK_RANGE && Math.abs(mo.y - h.y) <= ATTACK_RANGE ? 0 : 1;
			}
		} else if (type == 2 && map != null) {
			result = cast(server, s, h, map, index, kind, uid, p);
			group = result == 0 ? index : -1;
			if (result == 0 && kind == 1) {
				mo = monster(map, uid);
			}
		}
		server.log("action %d (index %d) of %s on %d/%x: result %d", type, index, s.role.name, kind, uid, result);
		server.reply(s, 0x8013, new Bytes.Out().u8(result).u8(type).u16(index).u16(group));
		if (result == 0 && type == 2) {
			sendStats(server, s, h);
		}
		if (result == 0 && mo != null) {
			hit(server, s, h, map, mo, type == 2 ? SKILL_HIT : HIT);
		} else if (result == 0 && type == 2 && kind == 10) {
			for (Monster near : map.monsters) {
				if (Math.abs(near.x - h.castX) <= 1 && Math.abs(near.y - h.castY) <= 1) {
					hit(server, s, h, map, near, SKILL_HIT);
				}
			}
		}
	}

	/**
	 * A blow of the hero on a monster, as the client is told it:
	 * 0x15 number over a unit (GameView.handleChatBubble): s16 x @4, s16 y @6, s64 uid @8, s32 value @16,
	 * s16 ms before it shows @20, u8 1 (a monster) @22, u8 0 (damage) @23.
	 * Dead: 0x1C (handleDeathEvent) s16 x, s16 y, s64 uid, u8 1 (monster) @16; it leaves the map, and
	 * a box with one of its drop is left on its tile (see {@link #dropBox}).
	 * 0x30 the target frame (PacketHandler.updateNpcPosition): s16 x, s16 y, s64 uid @8, s32 max hp @16,
	 * s32 hp @20, s32 max mp @24, s32 mp @28, u8 0, u8 0 (stance bar mode 1) @33, u8 level @34.
	 * Alive: it strikes back with a bolt, 0x1B (handleSkillCast): s16 frame set @4, s16 caster x @6,
	 * s16 caster y @8, s16 target x @10, s16 target y @12, s16 700 - flight ms @14, s64 caster uid @16,
	 * s64 target uid @24, u8 2 (a projectile) @32, u8 2 (cast pose) @33, u8 1 (caster is a monster) @34,
	 * u8 0; then 0xD1 (MainUser.onBattleData) s64 attacker uid @4, s32 damage @12.
	 */
	private void hit(GameServer server, GameServer.Session s, Hero h, WorldMap map, Monster mo, int damage)
			throws IOException {
		mo.hp = Math.max(0, mo.hp - damage);
		toMap(map.id, 0x0015, new Bytes.Out().u16(mo.x).u16(mo.y).u64(mo.uid).u32(damage).u16(100).u8(1).u8(0));
		toMap(map.id, 0x0030, new Bytes.Out().u16(mo.x).u16(mo.y).u64(mo.uid).u32(mo.maxHp).u32(mo.hp).u32(mo.maxMp).u32(mo.maxMp)
				.u8(0).u8(0).u8(mo.level));
		if (mo.hp == 0) {
			map.monsters.remove(mo);
			toMap(map.id, 0x001C, new Bytes.Out().u16(mo.x).u16(mo.y).u64(mo.uid).u8(1));
			dropBox(map.id, mo.x, mo.y, mo.drop, 1);
			return;
		}
		server.reply(s, 0x001B, new Bytes.Out().u16(SET_BOLT).u16(mo.x).u16(mo.y).u16(h.x).u16(h.y).u16(100)
				.u64(mo.uid).u64(h.uid).u8(2).u8(2).u8(1).u8(0));
		h.hp = Math.max(0, h.hp - BLOW);
		server.reply(s, 0x00D1, new Bytes.Out().u64(mo.uid).u32(BLOW));
		sendStats(server, s, h);
	}

	/**
	 * 0xA8 a unit's HP and MP (PacketHandler.updatePlayerPosition; kind 0 = the player's own HUD frame):
	 * s32 hp @4, s64 uid @8, s32 mp @16, s32 max hp @20, s32 max mp @24, u8 1 (numbers pop up) @28, u8 0 @29.
	 */
	private void sendStats(GameServer server, GameServer.Session s, Hero h) throws IOException {
		server.reply(s, 0x00A8, new Bytes.Out().u32(h.hp).u64(h.uid).u32(h.mp).u32(h.maxHp).u32(h.maxMp).u8(1).u8(0));
	}

	/**
	 * A buff on the role (tests drive it): 0xD4 (GameView.handleSpawnMonster) s16 kind @4, s16 stack key @6,
	 * s64 uid @8, s16 frame set @16, u8 layer, u8 speed, s16 w, s16 h, s16 tile x @24, s16 tile y @26,
	 * s32 0 @28, s32 ms it lasts @32 (-1 for good), u8 mode, u8 dir, u8 step, u8 state, u8 flag.
	 */
	public void buff(Hero h, int kind, int stackKey, int ms) throws IOException {
		for (GameServer.Session s : sessions) {
			if (s.role != null && hero(s.role) == h) {
				server.reply(s, 0x00D4, new Bytes.Out().u16(kind).u16(stackKey).u64(h.uid).u16(SET_BUFF).u8(1).u8(1)
						.u16(0).u16(0).u16(h.x).u16(h.y).u32(0).u32(ms).u8(0).u8(0).u8(0).u8(0).u8(0));
			}
		}
	}

	/** The buff ends early: 0xDB (handleUnitInfo) s16 x, s16 y, s64 uid @8, s16 kind @16, s16 stack key @18. */
	public void unbuff(Hero h, int kind, int stackKey) throws IOException {
		for (GameServer.Session s : sessions) {
			if (s.role != null && hero(s.role) == h) {
				server.reply(s, 0x00DB, new Bytes.Out().u16(h.x).u16(h.y).u64(h.uid).u16(kind).u16(stackKey));
			}
		}
	}

	// ---- NPCs ----

	/** Routed numbers (cmd 0x0007 s16 @6) of the world: talk to an NPC, the button of its window. */
	static final int SUB_TALK = 0, SUB_NPC_ANSWER = 1, SUB_MOUNT = 63;
	/** The question dialog (layout 9, buttons 1 yes, 2 no). */
	static final int NPC_DIALOG = 9;

	/**
	 * Routed cmd 0x0007 (GameConnection.sendRoutedPacket): s16 map @4, s16 routed number @6, s16 target @8,
	 * u8 mode @10, payload @11. The world's: routed 63 mount / dismount (see {@link #mount}); target = an NPC id on the role's map and
	 * SUB_TALK (payload s64 NPC uid, or none from a script): talk, within the NPC's range of the tile the
	 * server holds; SUB_NPC_ANSWER [s32 question id][s16 button]: a button of the NPC's window.
	 * Others are left to the other parts.
	 */
	private boolean onRouted(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 11) {
			return false;
		}
		Hero h = hero(s.role);
		WorldMap map = MAPS.get(h.mapId);
		int sub = Bytes.s16(p, 6), target = Bytes.s16(p, 8);
		if (sub == SUB_MOUNT && p.length >= 12) {
			mount(server, s, h, p[11] == 0);
			return true;
		}
		if (sub == SUB_POTION_TABLE) {
			sendPotionTable(server, s);
			return true;
		}
		if (sub == SUB_BUY_POTION && p.length >= 13) {
			buyPotion(server, s, h, Bytes.s16(p, 11));
			return true;
		}
		Npc npc = null;
		for (Npc n : map == null ? java.util.Collections.<Npc>emptyList() : map.npcs) {
			if (n.id == target) {
				npc = n;
			}
		}
		if (npc == null || (sub != SUB_TALK && sub != SUB_NPC_ANSWER)) {
			return false;
		}
		if (sub == SUB_TALK) {
			talk(server, s, h, npc);
		} else if (p.length >= 17) {
			h.npcAnswer = Bytes.s16(p, 15);
			server.log("%s answers %s: button %d", s.role.name, npc.name, h.npcAnswer);
			server.system.notice(server, s, npc.name, h.npcAnswer == 1 ? "往东走就是练级的地方。" : "那就下次再来吧。");
		}
		return true;
	}

	/**
	 * Talk: too far -> 0x54 notice "离得太远了"; else the NPC's window, a 0x54 question (GameConnection 'T'):
	 * title, caption UTF-16Z, text UTF-16Z, s16 dialog layout, s32 question id (the NPC id), s16 answer
	 * target (the NPC id), s16 answer routed number (SUB_NPC_ANSWER), u8 mode: its buttons send the answer.
	 */
	private void talk(GameServer server, GameServer.Session s, Hero h, Npc npc) throws IOException {
		if (Math.abs(h.x - npc.x) > npc.rangeX || Math.abs(h.y - npc.y) > npc.rangeY) {
			h.talksTooFar++;
			server.log("%s talks to %s from %d,%d: too far", s.role.name, npc.name, h.x, h.y);
			server.system.notice(server, s, npc.name, "离得太远了");
			return;
		}
		h.talkedTo = npc.id;
		server.log("%s talks to %s", s.role.name, npc.name);
		if (server.items.onNpcTalk(server, s, npc.id)) {
			return;
		}
		server.reply(s, 0x0054, new Bytes.Out().utf16z(npc.name).utf16z(npc.name).utf16z("需要帮助吗？").u16(NPC_DIALOG)
				.u32(npc.id).u16(npc.id).u16(SUB_NPC_ANSWER).u8(1));
	}

	// ---- auto-battle (AutoHangUp) ----

	/** Routed numbers of auto-battle: buy a potion, ask for the potion table. */
	static final int SUB_BUY_POTION = 65, SUB_POTION_TABLE = 66;
	/**
	 * The potion table, one row per 20 levels: HP potion template, the HP under which (x 1.5, as the
	 * client reads it) a potion is not bought, MP potion, its MP (ItemPart templates 2001 红药, 2002 蓝药).
	 */
	static final int[][] POTIONS = { { 2001, 0, 2002, 0 }, { 2001, 0, 2002, 0 }, { 2001, 0, 2002, 0 } };
	/** A potion bought comes as a stack of POTION_STACK, for POTION_PRICE silver each. */
	public static final int POTION_STACK = 5, POTION_PRICE = 10;

	/**
	 * Routed 66 (no payload): the potion table, 0xEA (AutoHangUp.loadPotionTable): per row from @4
	 * s32 BE HP potion, s32 BE HP bound, s32 BE MP potion, s32 BE MP bound.
	 */
	private void sendPotionTable(GameServer server, GameServer.Session s) throws IOException {
		Bytes.Out out = new Bytes.Out();
		for (int[] row : POTIONS) {
			out.u32BE(row[0]).u32BE(row[1]).u32BE(row[2]).u32BE(row[3]);
		}
		server.reply(s, 0x00EA, out);
	}

	/**
	 * Routed 65 (the bot out of potions), payload s16 template: a potion of the table, bought for
	 * silver (ItemPart holds the money and the bag): the stack goes into the bag (0x19) and the silver
	 * down (0x34); refused (a notice) when it is no potion of the table, the bag is full or the silver
	 * short.
	 */
	private void buyPotion(GameServer server, GameServer.Session s, Hero h, int template) throws IOException {
		boolean potion = false;
		for (int[] row : POTIONS) {
			potion |= row[0] == template || row[2] == template;
		}
		ItemPart.Holdings money = server.items.holdings(s.role);
		int cost = POTION_STACK * POTION_PRICE;
		if (!potion || money.silver < cost || money.freeSlot() < 0) {
			server.log("%s cannot buy potion %d", s.role.name, template);
			server.system.notice(server, s, "挂机", "无法购买药品");
			return;
		}
		server.items.setSilver(s.role.name, money.silver - cost, money.boundSilver);
		server.items.give(s.role.name, template, POTION_STACK);
		h.boughtPotion = template;
		h.potionsBought++;
		server.log("%s buys %d x %d", s.role.name, POTION_STACK, template);
	}

	/**
	 * A potion drunk (ItemPart's use of a consumable calls it): HP and MP up by hp / mp, to their
	 * maximum, and the HUD told (0xA8).
	 */
	public void heal(GameServer.Session s, int hp, int mp) throws IOException {
		Hero h = hero(s.role);
		h.hp = Math.min(h.maxHp, h.hp + hp);
		h.mp = Math.min(h.maxMp, h.mp + mp);
		sendStats(server, s, h);
	}

	// ---- the rings ----

	/**
	 * A skill cast (0x13 type 2, index = book row): refused (2) when the row is not learned (SystemPart's
	 * levels), still cooling down (SKILL_COOLDOWN_MS after the last cast of the row), the hero's MP short
	 * of SKILL_MP, or the target is not a living monster / a tile within SKILL_RANGE; too far (1). Else
	 * done (0): it costs SKILL_MP (0xA8 tells the HUD), and the cooldown group sent back is the row. A
	 * cast on a tile hits the monsters next to it.
	 */
	private int cast(GameServer server, GameServer.Session s, Hero h, WorldMap map, int row, int kind, long uid, byte[] p) {
		int[] levels = server.system.state(s.role).skillLevels;
		if (row < 0 || row >= levels.length || levels[row] == 0) {
			return 2;
		}
		long now = System.currentTimeMillis();
		Long until = h.cooldownUntil.get(row);
		if (until != null && now < until || h.mp < SKILL_MP) {
			return 2;
		}
		int x, y;
		if (kind == 10) {
			x = Bytes.s16(p, 8);
			y = Bytes.s16(p, 10);
		} else {
			Monster mo = kind == 1 ? monster(map, uid) : null;
			if (mo == null || mo.hp <= 0) {
				return 2;
			}
			x = mo.x;
			y = mo.y;
		}
		if (Math.abs(x - h.x) > SKILL_RANGE || Math.abs(y - h.y) > SKILL_RANGE) {
			return 1;
		}
		h.cooldownUntil.put(row, now + SKILL_COOLDOWN_MS);
		h.mp -= SKILL_MP;
		h.castRow = row;
		h.castKind = kind;
		h.castX = x;
		h.castY = y;
		h.casts++;
		return 0;
	}

	/**
	 * 0x00AD (GameConnection.sendByteC, sent the first time a ring opens): u8 ring @4 (0 skills, 1 items).
	 * Reply 0x80AD (MainUser.onRingSlots): u8 ring, u8 count, per slot u8 kind (1 skill, 2 item), s16 id
	 * (book row / item template), s16 icon frame set, name UTF-16Z. Skills: the learned active rows;
	 * the item ring is ItemPart's (it holds what the player put on it).
	 */
	private void onRingRequest(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 5) {
			return;
		}
		int ring = p[4];
		if (ring == 1) {
			server.items.sendItemRing(server, s);
			return;
		}
		Bytes.Out body = new Bytes.Out();
		int n = 0;
		if (ring == 0) {
			int[] slots = skillRing(server, s);
			Object[][] book = book(s.role);
			for (; n < slots.length; n++) {
				if (slots[n] < 0) {
					body.u8(0).u16(0).u16(0).utf16z("");
				} else {
					body.u8(1).u16(slots[n]).u16(SET_SKILL_ICON + slots[n]).utf16z((String) book[slots[n]][0]);
				}
			}
		}
		byte[] b = body.toArray();
		server.reply(s, 0x80AD, new Bytes.Out().u8(ring).u8(n).bytes(b, 0, b.length));
	}

	private static Object[][] book(AccountStore.Role r) {
		return r.job > 0 && r.job < SystemPart.SKILLS.length ? SystemPart.SKILLS[r.job] : new Object[0][];
	}

	/** The role's skill ring, made on first use from the learned active rows in book order. */
	private int[] skillRing(GameServer server, GameServer.Session s) {
		Hero h = hero(s.role);
		if (h.skillRing == null) {
			int[] slots = new int[12];
			java.util.Arrays.fill(slots, -1);
			int[] levels = server.system.state(s.role).skillLevels;
			Object[][] book = book(s.role);
			for (int row = 0, n = 0; row < book.length && n < slots.length; row++) {
				if (levels[row] > 0 && (row < SystemPart.FIRST_PASSIVE || row > SystemPart.LAST_PASSIVE)) {
					slots[n++] = row;
				}
			}
			h.skillRing = slots;
		}
		return h.skillRing;
	}

	/**
	 * 0x0052 with a skill (LoadScene from the skill book's detail: GameConnection.sendPlayerRequest): u8 kind
	 * @4 (the skill's kind, != 0; 0 is an item, ItemPart's), u8 ring slot @5 (0-11), s16 book row @6. A learned
	 * active skill goes onto that slot (off any other slot it held); the ring is sent again (0x80AD ring 0).
	 * Refused (nothing sent) for a passive, unlearned or unknown row, or a slot off the ring.
	 */
	private boolean onRingSkill(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 8 || p[4] == 0) {
			return false;
		}
		int slot = p[5], row = Bytes.s16(p, 6);
		int[] levels = server.system.state(s.role).skillLevels;
		int[] slots = skillRing(server, s);
		if (slot < 0 || slot >= slots.length || row < 0 || row >= levels.length || row >= book(s.role).length
				|| levels[row] == 0 || (row >= SystemPart.FIRST_PASSIVE && row <= SystemPart.LAST_PASSIVE)) {
			server.log("%s: skill %d onto ring slot %d refused", s.role.name, row, slot);
			return true;
		}
		for (int k = 0; k < slots.length; k++) {
			if (slots[k] == row) {
				slots[k] = -1;
			}
		}
		slots[slot] = row;
		server.log("%s puts skill %d on ring slot %d", s.role.name, row, slot);
		onRingRequest(server, s, new byte[] { 0, 0, 0, 0, 0 });
		return true;
	}

	/**
	 * Routed 63 (the skill ring's button 50), payload u8 0 get on / 1 get off. Reply 0x51
	 * (MainUser.onDataUpdate) u8 key 2 (ride) @4, s32 1 mounted / 0 on foot @5.
	 */
	private void mount(GameServer server, GameServer.Session s, Hero h, boolean on) throws IOException {
		h.mounted = on;
		server.log("%s %s", s.role.name, on ? "mounts" : "dismounts");
		server.reply(s, 0x0051, new Bytes.Out().u8(2).u32(on ? 1 : 0));
	}
}
