package com.BriraRix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN (not the game's server): the part of the stand-in game server for the map screens -- the
 * map's own NPCs that the finder lists, picking items up from a dropped box, and the quest log. It
 * answers from what it holds: the static NPCs of each map (the same as the client's map file N.n
 * written by tools/assets_map.py), the quests of each role, and, read from WorldPart, the role's
 * tile and the boxes on the map. Layouts are those read by the client code named above each method.
 */
public final class MapPart implements GameServer.Part {

	/** An NPC of the map file (the client draws it from N.n; the finder lists it). */
	public static final class MapNpc {
		public final int id, x, y, rangeX, rangeY;
		public final String name, says;

		MapNpc(int id, String name, int x, int y, int rangeX, int rangeY, String says) {
			this.id = id;
			this.name = name;
			this.x = x;
			this.y = y;
			this.rangeX = rangeX;
			this.rangeY = rangeY;
			this.says = says;
		}
	}

	/** The map NPCs by map: keep equal to tools/assets_map.py MAP_NPCS. */
	public static final Map<Integer, List<MapNpc>> MAP_NPCS = new HashMap<>();
	static {
		List<MapNpc> m1 = new ArrayList<>();
		m1.add(new MapNpc(6, "向导", 3, 14, 2, 2, "欢迎来到新手村。"));
		m1.add(new MapNpc(7, "告示牌", 10, 6, 2, 2, "村东有青蛙出没。"));
		MAP_NPCS.put(1, m1);
	}

	/** A quest of a role: state 0 can be taken, 1 in progress, 3 done (gone from the log). */
	public static final class Quest {
		public final int id, mapId, npcId;
		public final String name, text;
		public volatile int state;
		/** How often its text was asked for, and a walk to its target. */
		public volatile int reads, walks;

		Quest(int id, String name, int mapId, int npcId, int state, String text) {
			this.id = id;
			this.name = name;
			this.mapId = mapId;
			this.npcId = npcId;
			this.state = state;
			this.text = text;
		}
	}

	/** What the part holds per role: its quests, its pick-ups. */
	public static final class State {
		public final List<Quest> quests = new ArrayList<>();
		/** Items picked up, and pick-ups refused. */
		public volatile int pickedUp, refused;

		public Quest quest(int id) {
			for (Quest q : quests) {
				if (q.id == id) {
					return q;
				}
			}
			return null;
		}
	}

	private final Map<AccountStore.Role, State> states = new HashMap<>();

	/** The role's state, made on first use with the starting quests. */
	public synchronized State state(AccountStore.Role r) {
		State st = states.get(r);
		if (st == null) {
			st = new State();
			st.quests.add(new Quest(1, "拜访向导", 1, 6, 1, "去村子西南找向导谈谈。"));
			st.quests.add(new Quest(2, "消灭青蛙", 1, 7, 0, "告示牌说村东有青蛙出没，去看看吧。"));
			states.put(r, st);
		}
		return st;
	}

	/** The state of the role of that name, or null when it never entered. */
	public synchronized State state(String roleName) {
		return AccountStore.byRoleName(states, roleName);
	}

	public static MapPart of(GameServer server) {
		return server.map;
	}

	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		if (s.role == null || !s.inWorld) {
			return false;
		}
		switch (cmd) {
		case 0x00D6:
			onBoxOpen(server, s, p);
			return true;
		case 0x00D7:
			onPickUp(server, s, p);
			return true;
		case 0x00C7:
			onAutoPickUp(server, s, p);
			return true;
		case 0x0008:
			return onQuest(server, s, p);
		case 0x0007:
			return onTalk(server, s, p);
		default:
			return false;
		}
	}

	/** At world entry (WorldPart.enter): the role's quest log. */
	void enter(GameServer server, GameServer.Session s) throws IOException {
		sendQuests(server, s, state(s.role));
	}

	// ---- the map's own NPCs ----

	/**
	 * Routed 0x0007 sub 0 (talk; GameConnection.sendThrottled, no payload for a map NPC) to an NPC of
	 * the map file: within its range of the role's tile (WorldPart) it says its words (0x54 notice),
	 * else "离得太远了". A talk to the NPC a quest in progress leads to finishes that quest (0x46).
	 */
	private boolean onTalk(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 11 || Bytes.s16(p, 6) != 0) {
			return false;
		}
		WorldPart.Hero h = server.world.hero(s.role);
		MapNpc npc = npc(h.mapId, Bytes.s16(p, 8));
		if (npc == null) {
			return false;
		}
		if (Math.abs(h.x - npc.x) > npc.rangeX || Math.abs(h.y - npc.y) > npc.rangeY) {
			server.log("%s talks to %s from %d,%d: too far", s.role.name, npc.name, h.x, h.y);
			server.system.notice(server, s, npc.name, "离得太远了");
			return true;
		}
		server.log("%s talks to %s", s.role.name, npc.name);
		State st = state(s.role);
		for (Quest q : st.quests) {
			if (q.state == 1 && q.npcId == npc.id && q.mapId == h.mapId) {
				q.state = 3;
				sendQuestState(server, s, q);
				server.system.notice(server, s, npc.name, "任务完成：" + q.name);
				return true;
			}
		}
		server.system.notice(server, s, npc.name, npc.says);
		return true;
	}

	static MapNpc npc(int mapId, int id) {
		for (MapNpc n : MAP_NPCS.getOrDefault(mapId, new ArrayList<>())) {
			if (n.id == id) {
				return n;
			}
		}
		return null;
	}

	// ---- picking up ----

	/**
	 * 0x00D6 (NpcSprite.getDamage on a box in range: sendShortShortLong): s16 x @4, s16 y @6, s64 box
	 * uid @8. Reply 0x80D6 (GameScene2.handleSkillBar: the pick-up list, layout 13): s16 x, s16 y,
	 * s64 uid, u8 count @16, per item s16 icon frame set, name UTF-16 (18 bytes), u8 colour, u8 slot
	 * (the row's number, sent back to take it), u8 0, u8 count (shown when > 1). A box that is gone or
	 * out of reach (more than REACH tiles from the role): 0x80D7 -2.
	 */
	private void onBoxOpen(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 16) {
			return;
		}
		WorldPart.Other box = box(server, s, Bytes.s64(p, 8));
		if (box == null) {
			server.reply(s, 0x80D7, new Bytes.Out().u8(-2));
			return;
		}
		ItemPart.Item item = ItemPart.template(box.itemId);
		server.log("%s opens box %x: %s x%d", s.role.name, box.uid, item.name, box.count);
		server.reply(s, 0x80D6, new Bytes.Out().u16(box.x).u16(box.y).u64(box.uid).u8(1)
				.u16(item.icon).utf16(item.name, 18).u8(0).u8(0).u8(0).u8(box.count));
	}

	/**
	 * 0x00D7 (GameScene.getPower on a row of the pick-up list: sendShortShortLongByte): s16 x @4, s16 y
	 * @6, s64 box uid @8, u8 slot @16. Reply 0x80D7 (GameConnection): s8 result @4: the slot taken
	 * (the item goes to the bag through ItemPart.give and the box leaves the map), -2 the box is gone
	 * (taken by another), -3 the bag is full.
	 */
	private void onPickUp(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 17) {
			return;
		}
		State st = state(s.role);
		WorldPart.Other box = box(server, s, Bytes.s64(p, 8));
		int result;
		if (box == null || p[16] != 0) {
			result = -2;
		} else if (server.items.holdings(s.role).freeSlot() < 0) {
			result = -3;
		} else {
			result = 0;
		}
		server.log("%s picks up from box %x: %d", s.role.name, Bytes.s64(p, 8), result);
		if (result < 0) {
			st.refused++;
			server.reply(s, 0x80D7, new Bytes.Out().u8(result));
			return;
		}
		st.pickedUp++;
		server.reply(s, 0x80D7, new Bytes.Out().u8(result));
		server.items.give(s.role.name, box.itemId, box.count);
		server.world.removeUnit(box.uid);
	}

	/**
	 * 0x00C7 from the client (GameView.handleActorList, a box arriving in auto play; the 0xC7 this
	 * server sends is the trade window's): AutoHangUp config[3..11] @4, of which the switches 拾白 拾绿
	 * 拾蓝 拾紫 拾橙 @7..11 (by quality) and 拾任务 @12, s64 box uid @16. A box of the role's map whose
	 * item's switch is on is taken as by onPickUp (bag, the box leaves the map); else nothing.
	 */
	private void onAutoPickUp(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 24) {
			return;
		}
		WorldPart.Other box = server.world.other(Bytes.s64(p, 16));
		if (box == null || !box.box || box.mapId != server.world.hero(s.role).mapId) {
			return;
		}
		ItemPart.Item item = ItemPart.template(box.itemId);
		boolean on = p[item.kind == ItemPart.KIND_QUEST ? 12 : 7 + item.quality] == 1;
		server.log("%s auto picks up from box %x: %s", s.role.name, box.uid, on ? item.name : "switch off");
		if (!on || server.items.holdings(s.role).freeSlot() < 0) {
			return;
		}
		state(s.role).pickedUp++;
		server.items.give(s.role.name, box.itemId, box.count);
		server.world.removeUnit(box.uid);
	}

	/** How near (tiles) a box must be: the client walks to within 2 tiles of a box it was tapped out of reach. */
	static final int REACH = 2;

	/** The box of that uid on the role's map within REACH of the role (WorldPart), or null. */
	private static WorldPart.Other box(GameServer server, GameServer.Session s, long uid) {
		WorldPart.Hero h = server.world.hero(s.role);
		WorldPart.Other o = server.world.other(uid);
		return o != null && o.box && o.mapId == h.mapId && Math.abs(o.x - h.x) <= REACH && Math.abs(o.y - h.y) <= REACH ? o : null;
	}

	// ---- quests ----

	/**
	 * 0x0044 quest log (PacketHandler.loadMapObjects): s16 count @4, per quest name UTF-16Z, s16 id,
	 * s16 map, s16 target NPC id (the map NPC marked for it), u8 state (0 can be taken: the 可接 page;
	 * 1 in progress: 进行中), u8 mark (0-2), u8 colour (0-4), u8 order, u8 0 items needed.
	 */
	private void sendQuests(GameServer server, GameServer.Session s, State st) throws IOException {
		Bytes.Out out = new Bytes.Out();
		int n = 0;
		for (Quest q : st.quests) {
			if (q.state < 3) {
				out.utf16z(q.name).u16(q.id).u16(q.mapId).u16(q.npcId).u8(q.state).u8(1).u8(q.state == 1 ? 2 : 0).u8(q.id).u8(0);
				n++;
			}
		}
		byte[] b = out.toArray();
		server.reply(s, 0x0044, new Bytes.Out().u16(n).bytes(b, 0, b.length));
	}

	/**
	 * 0x0046 a quest changes (PacketHandler.updateMapObject): s16 id @4, s16 map @6, s16 NPC @8, s8
	 * state @10 (3: gone), u8 list @11 (0 可接, 1 进行中), u8 0 @12.
	 */
	private void sendQuestState(GameServer server, GameServer.Session s, Quest q) throws IOException {
		server.reply(s, 0x0046, new Bytes.Out().u16(q.id).u16(q.mapId).u16(q.npcId).u8(q.state).u8(1).u8(0));
	}

	/**
	 * 0x0008 (FormationPanel.getPower: sendShortByteB), 7 bytes: s16 quest id @4, u8 @6: 1 read it
	 * (its name tapped) -> 0x54 notice with its text; 3 go to its target (its go button) -> 0x10
	 * script 511 (ScriptRunner.gotoMap: s32 BE map, s16 BE NPC id): the client walks to the NPC and
	 * talks to it.
	 */
	private boolean onQuest(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 7) {
			return false;
		}
		Quest q = state(s.role).quest(Bytes.s16(p, 4));
		if (q == null || q.state >= 3) {
			return false;
		}
		if (p[6] == 3) {
			q.walks++;
			server.log("%s goes to the target of %s", s.role.name, q.name);
			server.reply(s, 0x0010, new Bytes.Out().u16BE(511).u32BE(q.mapId).u16BE(q.npcId));
		} else {
			q.reads++;
			server.log("%s reads %s", s.role.name, q.name);
			server.system.notice(server, s, q.name, q.text);
		}
		return true;
	}
}
