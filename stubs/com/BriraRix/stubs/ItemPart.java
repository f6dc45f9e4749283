package com.BriraRix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in game server, the part for items: bag, warehouse, forge, craft, sockets, shops, trade, top-up.
 * It holds, per role, the bag (42 slots), the money (gold, silver, bound silver, top-up balance) and
 * the top-up orders, and answers the item requests from them. Not the game's server.
 *
 * Item record (the client's GroundItem, PacketHandler.readInventory; all LE): s16 template id,
 * s16 count, s16 icon frame set, s16 speed, s32 price, s16 durability, u8 slot, u8 quality, u8 level,
 * u8 sub kind, u8 bound, u8 cell frame (>= 3 valuable), u8 kind (0 quest, 1 consumable, 2 material,
 * 3 equipment, 4 gem), u8 gender (0 any), s8 job (-1 any), u8 star, u8 sockets, u8 use flag, name UTF-16Z.
 * A record with count 0 empties its slot.
 *
 * Routed requests (cmd 0x0007: s16 map @4, s16 routed number @6, s16 target @8, u8 mode @10, payload @11):
 * 26 details of a chat item link, 29 use, 30 split, 31 sort, 33 item details, 35 sell, 64 buy,
 * 75 phone-card top-up.
 * Plain requests: 0x8060 top-up history, 0xEC/0xEE/0xEF warehouse, 0xE0 (224) forge / craft / sockets,
 * 0xE1 (225) an equipment's holes, 0x52 an item onto the item ring. NPC talks come from WorldPart
 * (onNpcTalk).
 */
public final class ItemPart implements GameServer.Part {
	/** Bag slots (BagScene grows its grid to 42 cells). */
	static final int BAG_SLOTS = 42;
	/** Warehouse slots (WarehouseScene: 3 pages of 42). */
	static final int STORAGE_SLOTS = 126;
	/** Gold an unlocked warehouse page costs. */
	static final int PAGE_PRICE = 10;

	static final int KIND_QUEST = 0;
	static final int KIND_CONSUMABLE = 1;
	static final int KIND_MATERIAL = 2;
	static final int KIND_EQUIPMENT = 3;
	static final int KIND_GEM = 4;
	/** Material sub kinds (CraftPanel, SocketScreen): stone, blueprint, paper, drill stone. */
	static final int SUB_STONE = 0, SUB_BLUEPRINT = 1, SUB_DRILL = 2, SUB_PAPER = 3;
	/** Gem sub kinds: 0 strengthens (ForgePanel), 1 is inlaid (SocketScreen). */
	static final int SUB_INLAY = 1;
	/** Material templates; a blueprint of equipment e is template e + BLUEPRINT. */
	public static final int PAPER = 2011, STONE = 2012, DRILL = 2014, SAPPHIRE = 2015, BLUEPRINT = 100;

	/** The last ItemPart made (one a GameServer, one GameServer a test JVM): what tests seed and read. */
	private static volatile ItemPart last;

	public ItemPart() {
		last = this;
	}

	/** The item part of the running stand-in game server (for tests). */
	public static ItemPart get() {
		return last;
	}

	/** One item in a bag slot. */
	public static final class Item {
		public int id;
		public int count;
		public int icon;
		/** The template a merge makes of it (W4, GroundItem.speed; 0 = cannot be forged, = id: the last). */
		public int speed;
		public int price;
		public int slot;
		public int quality;
		public int level;
		public int subKind;
		public int bound;
		public int frame;
		public int kind;
		public int gender;
		public int job = -1;
		public int star;
		public int sockets;
		public int useFlag;
		public String name;
		public String description;
		/** Equipment: the gem template in each drilled hole (0 = empty), sockets holes in all. */
		public final int[] gems = new int[5];

		Item copy() {
			Item c = new Item();
			c.id = id;
			c.count = count;
			c.icon = icon;
			c.speed = speed;
			c.price = price;
			c.slot = slot;
			c.quality = quality;
			c.level = level;
			c.subKind = subKind;
			c.bound = bound;
			c.frame = frame;
			c.kind = kind;
			c.gender = gender;
			c.job = job;
			c.star = star;
			c.sockets = sockets;
			c.useFlag = useFlag;
			c.name = name;
			c.description = description;
			System.arraycopy(gems, 0, c.gems, 0, gems.length);
			return c;
		}
	}

	/** One top-up order: way (0 payment service, else card type), amount (yuan), coins, state text. */
	public static final class TopUp {
		public final String way;
		public final int amount;
		public final int coins;
		public final String state;
		public final String cardNumber;

		TopUp(String way, int amount, int coins, String state, String cardNumber) {
			this.way = way;
			this.amount = amount;
			this.coins = coins;
			this.state = state;
			this.cardNumber = cardNumber;
		}
	}

	/** What the stand-in holds for one role. */
	public static final class Holdings {
		public final Item[] bag = new Item[BAG_SLOTS];
		public volatile int gold = 50;
		public volatile int silver = 1000;
		public volatile int boundSilver = 200;
		public volatile int balance;
		/** Warehouse: 3 pages of 42 slots, of which storagePages are unlocked. */
		public final Item[] storage = new Item[STORAGE_SLOTS];
		public volatile int storagePages = 1;
		public final List<TopUp> topUps = new ArrayList<>();
		/** NPC talks this part answered (warehouse, shop, craft, sockets), counted. */
		public volatile int talks;

		/** Count of items of that template in the bag. */
		public synchronized int count(int id) {
			int n = 0;
			for (Item i : bag) {
				if (i != null && i.id == id) {
					n += i.count;
				}
			}
			return n;
		}

		public synchronized Item find(String name) {
			for (Item i : bag) {
				if (i != null && i.name.equals(name)) {
					return i;
				}
			}
			return null;
		}

		synchronized int freeSlot() {
			for (int i = 0; i < bag.length; i++) {
				if (bag[i] == null) {
					return i;
				}
			}
			return -1;
		}
	}

	private final Map<AccountStore.Role, Holdings> holdings = new HashMap<>();
	private final Map<AccountStore.Role, GameServer.Session> sessions = new HashMap<>();
	private GameServer server;

	/** The role's holdings, made with the starting bag on first use. */
	public synchronized Holdings holdings(AccountStore.Role r) {
		Holdings h = holdings.get(r);
		if (h == null) {
			h = new Holdings();
			fillStartingBag(h, r);
			holdings.put(r, h);
		}
		return h;
	}

	/** The holdings of the role of that name (any account), or null when it never entered the world. */
	public synchronized Holdings holdings(String roleName) {
		return AccountStore.byRoleName(holdings, roleName);
	}

	// ---- the item templates of the starting bag ----

	static Item template(int id) {
		Item i = new Item();
		i.id = id;
		i.count = 1;
		i.icon = id;
		switch (id) {
		case 2001:
			set(i, "红药", KIND_CONSUMABLE, 0, 0, 10, "恢复50点生命");
			break;
		case 2002:
			set(i, "蓝药", KIND_CONSUMABLE, 0, 0, 10, "恢复50点法力");
			break;
		case 2003:
			set(i, "新手剑", KIND_EQUIPMENT, 1, 1, 50, "新手的佩剑");
			break;
		case 2004:
			set(i, "重甲", KIND_EQUIPMENT, 1, 1, 80, "厚重的铠甲");
			break;
		case 2005:
			set(i, "精钢盔", KIND_EQUIPMENT, 2, 2, 300, "三十级的头盔");
			i.level = 30;
			break;
		case 2006:
			set(i, "长裙", KIND_EQUIPMENT, 1, 1, 60, "一件长裙");
			break;
		case 2007:
			set(i, "密信", KIND_QUEST, 0, 0, 0, "交给村长的信");
			break;
		case 2008:
			set(i, "红宝石", KIND_GEM, 3, 3, 500, "可镶嵌的宝石");
			i.level = 2;
			break;
		case 2009:
			set(i, "铁矿", KIND_MATERIAL, 0, 0, 5, "锻造用的矿石");
			break;
		case PAPER:
			set(i, "图纸", KIND_MATERIAL, 1, 1, 20, "绘制装备图谱用");
			i.subKind = SUB_PAPER;
			break;
		case STONE:
			set(i, "打造石", KIND_MATERIAL, 1, 1, 20, "按图谱打造装备用");
			i.subKind = SUB_STONE;
			break;
		case DRILL:
			set(i, "开孔石", KIND_MATERIAL, 1, 1, 20, "给装备开孔用");
			i.subKind = SUB_DRILL;
			i.level = 5;
			break;
		case SAPPHIRE:
			set(i, "蓝宝石", KIND_GEM, 2, 2, 300, "可镶嵌进装备的孔");
			i.subKind = SUB_INLAY;
			i.level = 1;
			break;
		default:
			if (id >= 2100 && id < 2200) {
				Item made = template(id - BLUEPRINT);
				set(i, made.name + "图谱", KIND_MATERIAL, made.quality, made.frame, 10, "可打造" + made.name);
				i.subKind = SUB_BLUEPRINT;
				i.icon = PAPER;
				break;
			}
			set(i, "物品" + id, KIND_MATERIAL, 0, 0, 1, "");
			break;
		}
		if (i.kind == KIND_EQUIPMENT || i.kind == KIND_GEM) {
			i.speed = id + 1000;
		}
		if (i.kind == KIND_CONSUMABLE) {
			i.useFlag = 1; // used at once (MainUser.useItem) and offered for the quick slots (ItemDetailPanel 快捷)
		}
		return i;
	}

	private static void set(Item i, String name, int kind, int quality, int frame, int price, String description) {
		i.name = name;
		i.kind = kind;
		i.quality = quality;
		i.frame = frame;
		i.price = price;
		i.description = description;
	}

	/**
	 * Potions, an equipment for the role's job, one for another job, one above its level, one for
	 * the other sex, a quest item, a valuable gem and a stack of ore.
	 */
	private static void fillStartingBag(Holdings h, AccountStore.Role r) {
		int otherJob = r.job % 6 + 1;
		int otherSex = r.sex == 1 ? 2 : 1;
		Item[] items = { template(2001), template(2002), template(2003), template(2004), template(2005),
				template(2006), template(2007), template(2008), template(2009) };
		items[0].count = 20;
		items[1].count = 5;
		items[2].job = r.job;
		items[3].job = otherJob;
		items[5].gender = otherSex;
		items[8].count = 30;
		for (int s = 0; s < items.length; s++) {
			items[s].slot = s;
			h.bag[s] = items[s];
		}
	}

	// ---- dispatch ----

	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		this.server = server;
		if (cmd == 0x8060) {
			onTopUpHistory(server, s);
			return true;
		}
		if ((cmd == 0x00EC || cmd == 0x00EE || cmd == 0x00EF) && s.role != null) {
			onStorage(server, s, cmd, p);
			return true;
		}
		if (cmd == 0x00E1 && p.length >= 7 && s.role != null) {
			sendHoles(server, s, holdings(s.role), Bytes.s16(p, 4), Bytes.u8(p, 6));
			return true;
		}
		if (cmd == 0x0052 && p.length >= 8 && s.role != null && p[4] == 0) {
			return onRingSlot(server, s, p);
		}
		if (cmd == 0x00E0 && p.length >= 10 && s.role != null) {
			onWork(server, s, p);
			return true;
		}
		if ((cmd == 0x00C9 && p.length >= 9 || cmd == 0x00CA && p.length >= 8) && s.role != null) {
			onTradeOffer(server, s, cmd, p);
			return true;
		}
		if (cmd != 0x0007 || p.length < 11 || s.role == null) {
			return false;
		}
		synchronized (this) {
			sessions.put(s.role, s);
		}
		int routed = Bytes.s16(p, 6);
		byte[] a = Arrays.copyOfRange(p, 11, p.length);
		if (Bytes.s16(p, 8) == SERVICE) {
			return onService(server, s, routed);
		}
		switch (routed) {
		case 68:
			onTradeRequest(server, s, a);
			return true;
		case 70:
			onTradeAnswer(server, s, a);
			return true;
		case 29:
			onUse(server, s, a);
			return true;
		case 30:
			onSplit(server, s, a);
			return true;
		case 31:
			onSort(server, s);
			return true;
		case 33:
			onDetails(server, s, a);
			return true;
		case 26:
			onLinkDetails(server, s, a);
			return true;
		case 35:
			onSell(server, s, a);
			return true;
		case 64:
			onBuy(server, s, a);
			return true;
		case 75:
			onCardTopUp(server, s, a);
			return true;
		case 2:
			// the client asks for a window that 0x50 named and it has not built yet (GameScene2.requestClose)
			if (Bytes.s16(p, 8) != SHOP_ID) {
				return false;
			}
			openShop(s);
			return true;
		default:
			return false;
		}
	}

	/**
	 * After a successful enter-world (WorldPart.enter calls it): the whole bag (0x32), the gold and
	 * top-up balance (0x41: s32 gold @4, s32 balance @8) and the silver (0x34: s32 silver @4, s32
	 * bound silver @8).
	 */
	public void enter(GameServer server, GameServer.Session s) throws IOException {
		this.server = server;
		synchronized (this) {
			sessions.put(s.role, s);
		}
		Holdings h = holdings(s.role);
		sendBag(server, s, h);
		sendMoney(server, s, h);
	}

	/** 0x32: u8 count @4, then every filled slot's record (the client clears its bag first). */
	private void sendBag(GameServer server, GameServer.Session s, Holdings h) throws IOException {
		List<Item> items = new ArrayList<>();
		synchronized (h) {
			for (Item i : h.bag) {
				if (i != null) {
					items.add(i.copy());
				}
			}
		}
		server.reply(s, 0x32, records(items));
	}

	/** 0x19 (or 0x40, which also shows the items gained): the records of the slots that changed. */
	private void sendSlots(GameServer server, GameServer.Session s, Holdings h, int cmd, int... slots)
			throws IOException {
		List<Item> items = new ArrayList<>();
		synchronized (h) {
			for (int slot : slots) {
				Item i = h.bag[slot];
				if (i == null) {
					i = new Item();
					i.slot = slot;
					i.name = "";
				}
				items.add(i.copy());
			}
		}
		server.reply(s, cmd, records(items));
	}

	private static Bytes.Out records(List<Item> items) {
		Bytes.Out o = new Bytes.Out().u8(items.size());
		for (Item i : items) {
			record(o, i);
		}
		return o;
	}

	/** One item record (26 bytes and the name), as the bag packets and 0xC9 carry it. */
	private static void record(Bytes.Out o, Item i) {
		{
			o.u16(i.id).u16(i.count).u16(i.icon).u16(i.speed).u32(i.price).u16(0).u8(i.slot).u8(i.quality)
					.u8(i.level).u8(i.subKind).u8(i.bound).u8(i.frame).u8(i.kind).u8(i.gender).u8(i.job)
					.u8(i.star).u8(i.sockets).u8(i.useFlag).utf16z(i.name);
		}
	}

	private void sendMoney(GameServer server, GameServer.Session s, Holdings h) throws IOException {
		server.reply(s, 0x41, new Bytes.Out().u32(h.gold).u32(h.balance));
		server.reply(s, 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
	}

	/**
	 * 0x54 notice: title UTF-16Z @4, caption Z, body Z, s16 dialog id (0 = a notice in the message
	 * slot, MessageDialog.showInSlot).
	 */
	private static void notice(GameServer server, GameServer.Session s, String caption, String body)
			throws IOException {
		server.reply(s, 0x54, new Bytes.Out().utf16z("").utf16z(caption).utf16z(body).u16(0));
	}

	/** The bag item of that template and sub kind (how BagScene names an item), or null. */
	private static Item find(Holdings h, int id, int subKind) {
		for (Item i : h.bag) {
			if (i != null && i.id == id && i.subKind == subKind) {
				return i;
			}
		}
		return null;
	}

	// ---- bag ----

	/**
	 * Routed 29 use (BagScene op 12): s16 template id, u8 sub kind, u8 1. A consumable loses one;
	 * an equipment leaves the bag (worn). Reply 0x19 with the slot.
	 */
	private void onUse(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 3) {
			return;
		}
		Holdings h = holdings(s.role);
		Item i;
		synchronized (h) {
			i = find(h, Bytes.s16(a, 0), Bytes.u8(a, 2));
			if (i == null || i.kind == KIND_QUEST || i.kind == KIND_MATERIAL || i.kind == KIND_GEM) {
				server.log("use of %d refused", Bytes.s16(a, 0));
				return;
			}
			if (i.kind == KIND_CONSUMABLE && i.count > 1) {
				i.count--;
			} else {
				h.bag[i.slot] = null;
			}
		}
		server.log("%s uses %s", s.role.name, i.name);
		if (i.id == 2001) server.world.heal(s, 50, 0); else if (i.id == 2002) server.world.heal(s, 0, 50);
		sendSlots(server, s, h, 0x19, i.slot);
	}

	/**
	 * Routed 30 split (BagScene op 13, confirm 27): s16 template id, u8 sub kind, s16 count. The count
	 * moves to the first free slot. Reply 0x19 with both slots.
	 */
	private void onSplit(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 5) {
			return;
		}
		Holdings h = holdings(s.role);
		int n = Bytes.s16(a, 3);
		Item i;
		Item part;
		synchronized (h) {
			i = find(h, Bytes.s16(a, 0), Bytes.u8(a, 2));
			int free = h.freeSlot();
			if (i == null || n <= 0 || n >= i.count || free < 0) {
				server.log("split refused");
				return;
			}
			part = i.copy();
			part.count = n;
			part.slot = free;
			i.count -= n;
			h.bag[free] = part;
		}
		sendSlots(server, s, h, 0x19, i.slot, part.slot);
	}

	/** Routed 31 sort (BagScene op 14), no payload: items packed by kind, then template. Reply 0x32. */
	private void onSort(GameServer server, GameServer.Session s) throws IOException {
		Holdings h = holdings(s.role);
		synchronized (h) {
			List<Item> items = new ArrayList<>();
			for (Item i : h.bag) {
				if (i != null) {
					items.add(i);
				}
			}
			items.sort(Comparator.comparingInt((Item i) -> i.kind).thenComparingInt(i -> i.id)
					.thenComparingInt(i -> i.slot));
			Arrays.fill(h.bag, null);
			for (int k = 0; k < items.size(); k++) {
				items.get(k).slot = k;
				h.bag[k] = items.get(k);
			}
		}
		sendBag(server, s, h);
	}

	/**
	 * Routed 35 sell (BagScene op 33, ConnectScreen 34): s16 template id, u8 sub kind. The whole stack
	 * goes for price x count silver; quest items are refused. Replies 0x19 (slot emptied), 0x34.
	 */
	private void onSell(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 3) {
			return;
		}
		Holdings h = holdings(s.role);
		Item i;
		synchronized (h) {
			i = find(h, Bytes.s16(a, 0), Bytes.u8(a, 2));
			if (i == null || i.kind == KIND_QUEST) {
				server.log("sell refused");
				return;
			}
			h.bag[i.slot] = null;
			h.silver += i.price * i.count;
		}
		server.log("%s sells %s x%d", s.role.name, i.name, i.count);
		sendSlots(server, s, h, 0x19, i.slot);
		server.reply(s, 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
	}

	/**
	 * Routed 33 details (ItemDetailPanel 44 from the bag: s16 template id, u8 slot; from a shop list:
	 * s16 template id, u8 -1). Reply 0xA9 (GameScene2.requestLoad -> layout 25 ->
	 * PacketHandler.buildItemTooltip): name Z, s16 icon, s32 price, s8 slot (127 = none), s8 job,
	 * u8 level, u8 gender, u8 bound, u8 quality, u8 kind, u8 tier, u8 element; for equipment (kind 3)
	 * maker Z, u8 equip type, u8 damage type, u8 durability, u8 max durability, s16 physical attack 0,
	 * s16 magic attack 0, s16 physical defence 0, s16 magic defence 0, s16 life 0, s16 mana 0,
	 * s8 -1 (no more attributes), u8 sockets 0, u8 soul flag 0; then the description Z.
	 */
	private void onDetails(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 3) {
			return;
		}
		int id = Bytes.s16(a, 0);
		int slot = (byte) a[2];
		Holdings h = holdings(s.role);
		Item i = null;
		synchronized (h) {
			if (slot >= 0 && slot < BAG_SLOTS && h.bag[slot] != null && h.bag[slot].id == id) {
				i = h.bag[slot].copy();
			}
		}
		if (i == null) {
			i = template(id);
			slot = 127;
		}
		sendDetails(server, s, i, slot);
	}

	/**
	 * Routed 26, a tap on an item link in chat (ChatScene.sendPacket echoes the link's fields, as
	 * SocialPart.chatBody writes them) or the trade window's details button (TradeScreen 44): s32
	 * owner role id @0, s32 -1 @4, s16 item template id @8, u8 quality @10. Reply
	 * 0xA9 with the template's details, as onDetails.
	 */
	private void onLinkDetails(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length >= 10) {
			sendDetails(server, s, template(Bytes.s16(a, 8)), 127);
		}
	}

	private static void sendDetails(GameServer server, GameServer.Session s, Item i, int slot) throws IOException {
		Bytes.Out o = new Bytes.Out().utf16z(i.name).u16(i.icon).u32(i.price).u8(slot).u8(i.job).u8(i.level)
				.u8(i.gender).u8(i.bound).u8(i.quality).u8(i.kind).u8(0).u8(0);
		if (i.kind == KIND_EQUIPMENT) {
			o.utf16z("").u8(0).u8(0).u8(0).u8(0);
			o.u16(0).u16(0).u16(0).u16(0).u16(0).u16(0);
			o.u8(-1).u8(0).u8(0);
		}
		o.utf16z(i.description);
		server.reply(s, 0xA9, o);
	}

	// ---- the warehouse's page unlocks (routed to the target the warehouse was opened with) ----

	/** Routed target sent with 0xE009 (WarehouseScene.bagIndex): its page covers send routed subs 11/21/31 there. */
	static final int SERVICE = 300;

	/** Routed (target SERVICE, sub 11/21/31, mode 1), no payload: unlock warehouse page 0/1/2. */
	private boolean onService(GameServer server, GameServer.Session s, int sub) throws IOException {
		switch (sub) {
		case 11:
		case 21:
		case 31:
			onUnlockPage(server, s, sub / 10 - 1);
			return true;
		default:
			return false;
		}
	}

	// ---- warehouse ----

	/**
	 * 0xEC (WarehouseScene opened: u8 pages the client knows @4): reply 0xED (loadState): u8 unlocked
	 * pages @4, u8 count @5, then the stored records (slot = storage index 0..125).
	 * 0xEF store (s16 template id @4, u8 bag slot @6, u8 page @7): into the page's first free slot;
	 * reply 0x80EF (u8 bag slot @4, u8 storage slot @5; -1 -1 = no room), then 0x19 (bag slot emptied).
	 * 0xEE take back (s16 template id @4, u8 storage slot @6): into the first free bag slot; reply
	 * 0x80EE (u8 bag slot, u8 storage slot; -1 -1 = the bag is full), then 0x19 (bag slot filled).
	 */
	private void onStorage(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		Holdings h = holdings(s.role);
		if (cmd == 0x00EC) {
			sendStorage(server, s, h);
			return;
		}
		if (p.length < 7) {
			return;
		}
		int id = Bytes.s16(p, 4);
		int from = Bytes.u8(p, 6);
		int bagSlot = -1, storeSlot = -1;
		synchronized (h) {
			if (cmd == 0x00EF) {
				int page = p.length > 7 ? Bytes.u8(p, 7) : 0;
				Item i = from < BAG_SLOTS ? h.bag[from] : null;
				if (i != null && i.id == id && i.kind != KIND_QUEST && page < h.storagePages) {
					for (int k = page * 42; k < page * 42 + 42; k++) {
						if (h.storage[k] == null) {
							storeSlot = k;
							break;
						}
					}
					if (storeSlot >= 0) {
						bagSlot = from;
						h.bag[from] = null;
						i.slot = storeSlot;
						h.storage[storeSlot] = i;
					}
				}
			} else {
				Item i = from < STORAGE_SLOTS ? h.storage[from] : null;
				int free = h.freeSlot();
				if (i != null && i.id == id && free >= 0) {
					storeSlot = from;
					bagSlot = free;
					h.storage[from] = null;
					i.slot = free;
					h.bag[free] = i;
				}
			}
		}
		server.log("%s %s %d: bag %d, storage %d", s.role.name, cmd == 0x00EF ? "stores" : "takes", id, bagSlot,
				storeSlot);
		server.reply(s, cmd | 0x8000, new Bytes.Out().u8(bagSlot).u8(storeSlot));
		if (bagSlot >= 0) {
			sendSlots(server, s, h, 0x19, bagSlot);
		}
	}

	private void sendStorage(GameServer server, GameServer.Session s, Holdings h) throws IOException {
		List<Item> items = new ArrayList<>();
		synchronized (h) {
			for (Item i : h.storage) {
				if (i != null) {
					items.add(i.copy());
				}
			}
		}
		Bytes.Out o = new Bytes.Out().u8(h.storagePages);
		byte[] rec = records(items).toArray();
		server.reply(s, 0xED, o.bytes(rec, 0, rec.length));
	}

	/** Routed (SERVICE, 11/21/31): unlocks warehouse page `page` for PAGE_PRICE gold (0x41, notice). */
	private void onUnlockPage(GameServer server, GameServer.Session s, int page) throws IOException {
		Holdings h = holdings(s.role);
		String text;
		synchronized (h) {
			if (page != h.storagePages || page >= 3) {
				text = "请先开启前面的仓库页";
			} else if (h.gold < PAGE_PRICE) {
				text = "金币不足";
			} else {
				h.gold -= PAGE_PRICE;
				h.storagePages++;
				text = "仓库第" + (page + 1) + "页已开启";
			}
		}
		server.log("%s unlock page %d: %s", s.role.name, page, text);
		server.reply(s, 0x41, new Bytes.Out().u32(h.gold).u32(h.balance));
		notice(server, s, "仓库", text);
	}

	// ---- NPC shop ----

	/** Goods of the stand-in's one shop: template ids (potions, ore, and the craft and sockets materials). */
	static final int[] SHOP_GOODS = { 2001, 2002, 2009, PAPER, STONE, DRILL, SAPPHIRE };
	/** The shop's id (CharacterPreviewScreen.triggerId) and the layout that shows it. */
	static final int SHOP_ID = 1;
	static final int SHOP_LAYOUT = 150;

	/**
	 * Opens the NPC shop on the client (as talking to a shopkeeper does). 0xE004
	 * (GameScene2.handleFindChild -> CharacterPreviewScreen): s16 shop id @4, title UTF-16 @6 (18
	 * bytes), s16 layout id @24, u8 page mode @26 (0 one list), u8 currency @27 (0 silver and bound
	 * silver); then @28 s16 goods count, s16 0, and per good (each after the first preceded by 2
	 * bytes, 0): s16 template id, u8 colour, u8 level, s16 icon, s32 unit price, name Z.
	 */
	public void openShop(String roleName) throws IOException {
		openShop(session(roleName));
	}

	private void openShop(GameServer.Session s) throws IOException {
		Bytes.Out o = new Bytes.Out().u16(SHOP_ID).utf16("杂货铺", 18).u16(SHOP_LAYOUT).u8(0).u8(0);
		o.u16(SHOP_GOODS.length).u16(0);
		for (int k = 0; k < SHOP_GOODS.length; k++) {
			Item i = template(SHOP_GOODS[k]);
			if (k > 0) {
				o.u16(0);
			}
			o.u16(i.id).u8(i.quality).u8(i.level).u16(i.icon).u32(i.price).utf16z(i.name);
		}
		server.reply(s, 0xE004, o);
	}

	/**
	 * Routed 64 buy (PurchaseDialog 1): s32 role id, s16 shop id, s16 template id, s16 quantity,
	 * u8 currency. Paid with silver, then bound silver; what the role cannot pay is refused. The goods
	 * go onto a stack of the same template, or into a free slot. Replies 0x40 (the bag grew: the
	 * client shows the items gained), 0x34.
	 */
	private void onBuy(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 10) {
			return;
		}
		int id = Bytes.s16(a, 6);
		int n = Bytes.s16(a, 8);
		boolean sold = false;
		for (int g : SHOP_GOODS) {
			sold |= g == id;
		}
		Holdings h = holdings(s.role);
		Item i = template(id);
		int slot;
		synchronized (h) {
			int cost = i.price * n;
			if (!sold || n <= 0 || cost > h.silver + h.boundSilver) {
				server.log("buy of %d x%d refused", id, n);
				notice(server, s, "提示", "银两不足");
				return;
			}
			Item stack = find(h, id, i.subKind);
			if (stack != null) {
				stack.count += n;
				slot = stack.slot;
			} else {
				slot = h.freeSlot();
				if (slot < 0) {
					notice(server, s, "提示", "背包已满");
					return;
				}
				i.count = n;
				i.slot = slot;
				h.bag[slot] = i;
			}
			int fromSilver = Math.min(cost, h.silver);
			h.silver -= fromSilver;
			h.boundSilver -= cost - fromSilver;
		}
		server.log("%s buys %s x%d", s.role.name, i.name, n);
		sendSlots(server, s, h, 0x40, slot);
		server.reply(s, 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
	}

	// ---- forge and craft (cmd 224) ----

	/** ForgePanel's tables: strengthen needs, gem values, merge needs, costs. */
	static final int[] STAR_COST = { 40, 100, 250, 625, 1562, 3906, 9765, 24414, 61035, 152587, 381469, 953674,
			2384185, 5960464, 14901161, 37252902 };
	static final int[] QUALITY_COST = { 20, 100, 500, 2500, 12500, 62500, 312500 };
	static final int[] LEVEL_COST = { 0, 40, 100, 250, 625, 1562, 3906, 9765, 24414, 61035, 152587, 381469, 953674,
			2384185, 5960464, 14901161, 37252902 };
	static final int[] STAR_BASE = { 2, 4, 7, 11, 17, 30, 35, 41, 48, 55, 62, 70, 81, 92, 103, 103 };
	static final int[] GEM_BASE = { 0, 70, 140, 245, 385, 595, 1050, 1225, 1435, 1680, 1925, 2170, 2450 };
	static final int[] QUALITY_BASE = { 2, 3, 5, 7, 8, 9, 11 };
	/** CraftPanel.tierSizes: craft cost factor per quality. */
	static final int[] CRAFT_BASE = { 2, 3, 5, 7, 8, 9, 11 };

	/**
	 * Cmd 224 (0x00E0), one request for the work screens, u8 mode @4, u8 1 = pay with bound silver @5:
	 * modes 0 draw a blueprint / 1 craft (CraftPanel: s16 left id @6, u8 left slot @8, u8 1 @9,
	 * s16 right id @10, s16 right slot @12); 2 merge / 3 strengthen (ForgePanel: s16 centre id @6,
	 * u8 centre slot @8, u8 n @9, then n x (s16 id, s16 slot) of materials); 4 drill / 5 inlay
	 * (SocketScreen, see onSockets).
	 * Reply 0x80E0: u8 mode @4, u8 bag slot of the result @5, s16 0 @6, s8 code @8 (1 done, 0 failed:
	 * materials used, -1 bad materials, -3 too little silver, -4 bag full, -5 wrong helper), u8 1 @9
	 * when the result went into a new slot; before it 0x19 with the slots that changed and 0x34.
	 */
	private void onWork(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		int mode = p[4];
		if (mode == 4 || mode == 5) {
			onSockets(server, s, p);
			return;
		}
		Holdings h = holdings(s.role);
		boolean bound = p[5] == 1;
		int code;
		int result = -1;
		List<Integer> changed = new ArrayList<>();
		synchronized (h) {
			Item centre = at(h, Bytes.s16(p, 6), Bytes.u8(p, 8));
			List<Item> helpers = new ArrayList<>();
			if (mode <= 1) {
				Item right = p.length >= 14 ? at(h, Bytes.s16(p, 10), Bytes.s16(p, 12)) : null;
				if (right != null) {
					helpers.add(right);
				}
			} else {
				for (int k = 0, o = 10; k < Bytes.u8(p, 9) && o + 4 <= p.length; k++, o += 4) {
					Item m = at(h, Bytes.s16(p, o), Bytes.s16(p, o + 2));
					if (m != null) {
						helpers.add(m);
					}
				}
			}
			code = centre == null || helpers.isEmpty() ? -1 : check(mode, centre, helpers);
			int cost = code == 1 ? cost(mode, centre) : 0;
			if (code == 1 && (bound ? h.boundSilver : h.silver) < cost) {
				code = -3;
			}
			if (code == 1) {
				if (bound) {
					h.boundSilver -= cost;
				} else {
					h.silver -= cost;
				}
				code = apply(mode, h, centre, helpers) ? 1 : 0;
				result = centre.slot;
				changed.add(centre.slot);
				for (Item m : helpers) {
					if (--m.count <= 0 && h.bag[m.slot] == m) {
						h.bag[m.slot] = null;
					}
					changed.add(m.slot);
				}
			}
		}
		server.log("%s work mode %d: code %d", s.role.name, mode, code);
		if (!changed.isEmpty()) {
			int[] slots = new int[changed.size()];
			for (int k = 0; k < slots.length; k++) {
				slots[k] = changed.get(k);
			}
			sendSlots(server, s, h, 0x19, slots);
			server.reply(s, 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
		}
		server.reply(s, 0x80E0, new Bytes.Out().u8(mode).u8(result).u16(0).u8(code).u8(0));
	}

	/** The bag item in that slot when it is of that template, else null. */
	private static Item at(Holdings h, int id, int slot) {
		Item i = slot >= 0 && slot < BAG_SLOTS ? h.bag[slot] : null;
		return i != null && i.id == id ? i : null;
	}

	/** 1 when the materials fit the work, else the refusal code. */
	private static int check(int mode, Item centre, List<Item> helpers) {
		for (Item m : helpers) {
			boolean fits;
			switch (mode) {
			case 0:
				fits = centre.kind == KIND_EQUIPMENT && m.kind == KIND_MATERIAL && m.subKind == SUB_PAPER
						&& m.quality >= centre.quality;
				break;
			case 1:
				fits = centre.kind == KIND_MATERIAL && centre.subKind == SUB_BLUEPRINT && m.kind == KIND_MATERIAL
						&& m.subKind == SUB_STONE && m.quality >= centre.quality;
				break;
			case 2:
				fits = m != centre && m.kind == centre.kind && m.subKind == centre.subKind && m.quality <= centre.quality
						&& (centre.kind == KIND_EQUIPMENT ? Math.abs(m.level - centre.level) <= 20 : m.level == centre.level);
				break;
			default:
				fits = centre.kind == KIND_EQUIPMENT && centre.star < 15 && m.kind == KIND_GEM && m.subKind == 0;
				break;
			}
			if (!fits) {
				return mode <= 1 ? -5 : -1;
			}
		}
		return 1;
	}

	/** The silver a work costs (the panels show the same sums). */
	private static int cost(int mode, Item c) {
		int scale = (c.level + 20) / 20 * 20;
		switch (mode) {
		case 0:
		case 1:
			return CRAFT_BASE[c.quality] * scale;
		case 2:
			return c.kind == KIND_GEM && c.subKind == 0 ? GEM_BASE[c.level] : QUALITY_BASE[c.quality] * scale;
		default:
			return STAR_BASE[c.star] * scale;
		}
	}

	/**
	 * Does the work on the centre (the helpers are used up by the caller). Draw: the equipment becomes
	 * its blueprint; craft: the blueprint becomes its equipment. Strengthen / merge succeed when the
	 * helpers' worth reaches the next step's need (the panels' tables): a star more, or the merged
	 * template (speed) a step higher; else false and the centre stays.
	 */
	private static boolean apply(int mode, Holdings h, Item c, List<Item> helpers) {
		int worth = 0;
		for (Item m : helpers) {
			worth += mode == 3 || c.kind == KIND_GEM ? LEVEL_COST[Math.min(m.level, LEVEL_COST.length - 1)]
					: QUALITY_COST[m.quality];
		}
		Item made;
		switch (mode) {
		case 0:
			made = template(c.id + BLUEPRINT);
			break;
		case 1:
			made = template(c.id - BLUEPRINT);
			break;
		case 2: {
			int need = c.kind == KIND_GEM ? LEVEL_COST[c.level + 1] : QUALITY_COST[c.quality + 1];
			if (worth < need || c.speed == c.id) {
				return false;
			}
			made = c.copy();
			made.id = c.speed;
			if (c.kind == KIND_GEM) {
				made.level++;
			} else {
				made.quality++;
			}
			made.name = c.name + "+";
			break;
		}
		default:
			if (worth < STAR_COST[c.star + 1]) {
				return false;
			}
			c.star++;
			return true;
		}
		made.slot = c.slot;
		made.count = 1;
		h.bag[c.slot] = made;
		return true;
	}

	/** Sets the role's silver (as a server would after a change elsewhere) and tells the client (0x34). */
	public void setSilver(String roleName, int silver, int boundSilver) throws IOException {
		Holdings h = holdings(roleName);
		h.silver = silver;
		h.boundSilver = boundSilver;
		server.reply(session(roleName), 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
	}

	/** Puts count items of a template into the role's bag (as a quest reward would) and sends the slot (0x19). */
	public void give(String roleName, int id, int count) throws IOException {
		Holdings h = holdings(roleName);
		int slot;
		synchronized (h) {
			slot = h.freeSlot();
			Item i = template(id);
			i.count = count;
			i.slot = slot;
			h.bag[slot] = i;
		}
		sendSlots(server, session(roleName), h, 0x19, slot);
	}

	// ---- sockets (cmd 225, cmd 224 modes 4/5) ----

	/** SocketScreen.baseCostA: cost factor per quality. */
	static final int[] SOCKET_BASE = { 2, 3, 5, 7, 8, 9, 11 };

	/**
	 * Cmd 225 (SocketScreen asks for an equipment's holes): s16 template id @4, u8 bag slot @6. Reply
	 * 0x80E1 (handleSlotUpdate): s16 template id @4, u8 slot @6, u8 holes @7, then per hole s16 icon
	 * of its gem (0 empty), then per hole u8 frame (the gem's quality).
	 */
	private void sendHoles(GameServer server, GameServer.Session s, Holdings h, int id, int slot) throws IOException {
		Bytes.Out o = new Bytes.Out().u16(id).u8(slot);
		synchronized (h) {
			Item i = at(h, id, slot);
			int n = i == null ? 0 : i.sockets;
			o.u8(n);
			for (int k = 0; k < n; k++) {
				o.u16(i.gems[k] == 0 ? 0 : template(i.gems[k]).icon);
			}
			for (int k = 0; k < n; k++) {
				o.u8(i.gems[k] == 0 ? 0 : template(i.gems[k]).quality);
			}
		}
		server.reply(s, 0x80E1, o);
	}

	/**
	 * Cmd 224 modes 4 drill / 5 inlay (SocketScreen): u8 bound @5, s16 equipment id @6, u8 its slot @8,
	 * u8 1 @9, s16 stone id @10, s16 stone slot @12, u8 hole @14 (inlay). Drill: a drill stone whose
	 * level is above the holes adds a hole (at most 5); inlay: a sub kind 1 gem goes into an empty
	 * hole. The stone is used up; the equipment stays in its slot. Replies as onWork, then 0x80E1.
	 */
	private void onSockets(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 14) {
			return;
		}
		int mode = p[4];
		boolean bound = p[5] == 1;
		Holdings h = holdings(s.role);
		int code, result = -1;
		Item e, stone;
		synchronized (h) {
			e = at(h, Bytes.s16(p, 6), Bytes.u8(p, 8));
			stone = at(h, Bytes.s16(p, 10), Bytes.s16(p, 12));
			int hole = p.length > 14 ? p[14] : -1;
			if (e == null || stone == null || e.kind != KIND_EQUIPMENT) {
				code = -1;
			} else if (mode == 4 ? stone.kind != KIND_MATERIAL || stone.subKind != SUB_DRILL || stone.level <= e.sockets
					|| e.sockets >= 5
					: stone.kind != KIND_GEM || stone.subKind != SUB_INLAY || hole < 0 || hole >= e.sockets
							|| e.gems[hole] != 0) {
				code = -5;
			} else if ((bound ? h.boundSilver : h.silver) < SOCKET_BASE[e.quality] * ((e.level + 20) / 20 * 20)) {
				code = -3;
			} else {
				int cost = SOCKET_BASE[e.quality] * ((e.level + 20) / 20 * 20);
				if (bound) {
					h.boundSilver -= cost;
				} else {
					h.silver -= cost;
				}
				if (mode == 4) {
					e.sockets++;
				} else {
					e.gems[hole] = stone.id;
				}
				if (--stone.count <= 0) {
					h.bag[stone.slot] = null;
				}
				code = 1;
				result = e.slot;
			}
		}
		server.log("%s sockets mode %d: code %d", s.role.name, mode, code);
		if (code == 1) {
			sendSlots(server, s, h, 0x19, e.slot, stone.slot);
			server.reply(s, 0x34, new Bytes.Out().u32(h.silver).u32(h.boundSilver));
		}
		server.reply(s, 0x80E0, new Bytes.Out().u8(mode).u8(result).u16(0).u8(code).u8(0));
		if (code == 1) {
			sendHoles(server, s, h, e.id, e.slot);
		}
	}

	// ---- NPCs of the item services (WorldPart.talk asks here first) ----

	/** NPC ids on the world's map 1 (WorldPart): warehouse keeper, grocer, smith, jeweller. */
	public static final int NPC_WAREHOUSE = 2, NPC_SHOP = 3, NPC_SMITH = 4, NPC_JEWELLER = 5;

	/**
	 * A role talks to an NPC within range (WorldPart.talk): the item services' NPCs open their screen
	 * on the client: 0xE009 warehouse (s16 target of its page unlocks @4 = SERVICE), 0x50 the shop
	 * (0xE004 once the client asks for it), 0xE005 craft (CraftPanel), 0xE006 sockets (SocketScreen),
	 * all empty but the first two. False for other NPCs.
	 */
	public boolean onNpcTalk(GameServer server, GameServer.Session s, int npcId) throws IOException {
		this.server = server;
		synchronized (this) {
			sessions.put(s.role, s);
		}
		if (npcId >= NPC_WAREHOUSE && npcId <= NPC_JEWELLER) {
			holdings(s.role).talks++;
		}
		switch (npcId) {
		case NPC_WAREHOUSE:
			server.reply(s, 0xE009, new Bytes.Out().u16(SERVICE));
			return true;
		case NPC_SHOP:
			// 0x50 (GameScene2.requestClose): s16 window id @4, u8 mode @6; the client shows the shop
			// it holds, or asks for it (routed 2)
			server.reply(s, 0x0050, new Bytes.Out().u16(SHOP_ID).u8(1));
			return true;
		case NPC_SMITH:
			server.reply(s, 0xE005, new Bytes.Out());
			return true;
		case NPC_JEWELLER:
			server.reply(s, 0xE006, new Bytes.Out());
			return true;
		default:
			return false;
		}
	}

	// ---- the item ring (quick slots) ----

	/** Item ring slots (SkillWheelScene mode 1: 9). */
	static final int RING_SLOTS = 9;
	private final Map<AccountStore.Role, int[]> rings = new HashMap<>();

	/** The role's item ring: template id per slot (0 empty); starts with the two potions. */
	public synchronized int[] ring(AccountStore.Role r) {
		return rings.computeIfAbsent(r, k -> {
			int[] ring = new int[RING_SLOTS];
			ring[0] = 2001;
			ring[1] = 2002;
			return ring;
		});
	}

	/** The item ring of the role of that name (for tests), or null. */
	public synchronized int[] ring(String roleName) {
		return AccountStore.byRoleName(rings, roleName);
	}

	/**
	 * 0x80AD ring 1 (MainUser.onRingSlots; WorldPart.onRingRequest hands ring 1 here): u8 1, u8 count,
	 * per slot u8 kind (0 empty, 2 item), s16 template id, s16 icon frame set, name UTF-16Z.
	 */
	public void sendItemRing(GameServer server, GameServer.Session s) throws IOException {
		int[] ring = ring(s.role);
		Bytes.Out o = new Bytes.Out().u8(1).u8(RING_SLOTS);
		synchronized (this) {
			for (int id : ring) {
				if (id == 0) {
					o.u8(0).u16(0).u16(0).utf16z("");
				} else {
					Item i = template(id);
					o.u8(2).u16(id).u16(i.icon).utf16z(i.name);
				}
			}
		}
		server.reply(s, 0x80AD, o);
	}

	/**
	 * 0x0052 (LoadScene -> GameConnection.sendPlayerRequest): u8 kind @4 (0: an item; an item record
	 * never sets ImageInfo.kind), u8 ring slot @5, s16 template id @6. An item the role holds goes
	 * onto that slot of the item ring (off any other slot); reply 0x80AD ring 1. Skills (kind != 0)
	 * and items not in the bag are left to the other parts.
	 */
	private boolean onRingSlot(GameServer server, GameServer.Session s, byte[] p) throws IOException {
		int slot = p[5], id = Bytes.s16(p, 6);
		Holdings h = holdings(s.role);
		if (slot < 0 || slot >= RING_SLOTS || h.count(id) == 0) {
			return false;
		}
		int[] ring = ring(s.role);
		synchronized (this) {
			for (int k = 0; k < ring.length; k++) {
				if (ring[k] == id) {
					ring[k] = 0;
				}
			}
			ring[slot] = id;
		}
		server.log("%s puts %d on ring slot %d", s.role.name, id, slot);
		sendItemRing(server, s);
		return true;
	}

	// ---- trade with another player ----

	/** A trade the role opened; the partner is a role the stand-in plays: it accepts and confirms. */
	public static final class Trade {
		public final AccountStore.Role partner;
		public final int partnerId;
		/** What the role put in: bag items (by slot) and gold. */
		public final List<Item> offered = new ArrayList<>();
		public volatile int gold;
		/** null while open, then "done" or "cancelled". */
		public volatile String result;

		Trade(AccountStore.Role partner, int partnerId) {
			this.partner = partner;
			this.partnerId = partnerId;
		}
	}

	private final Map<AccountStore.Role, Trade> trades = new HashMap<>();

	/** The role's last trade (open or ended), or null (for tests). */
	public synchronized Trade trade(String roleName) {
		return AccountStore.byRoleName(trades, roleName);
	}

	private synchronized Trade openTrade(AccountStore.Role r) {
		Trade t = trades.get(r);
		return t != null && t.result == null ? t : null;
	}

	/**
	 * Routed 68 (PlayerActionMenu 4): s32 partner role id. The partner (any other role the store
	 * holds) accepts at once: 0xC7 (TradeScreen) u8 0 opened, s32 partner id, name UTF-16Z. An
	 * unknown partner: a notice.
	 */
	private void onTradeRequest(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 4) {
			return;
		}
		int id = Bytes.s32(a, 0);
		AccountStore.Role partner = null;
		for (AccountStore.Role r : server.getAccounts().allRoles()) {
			if (r != s.role && server.world.hero(r).roleId == id) {
				partner = r;
			}
		}
		if (partner == null) {
			notice(server, s, "交易", "对方不在线");
			return;
		}
		synchronized (this) {
			trades.put(s.role, new Trade(partner, id));
		}
		server.log("%s trades with %s", s.role.name, partner.name);
		server.reply(s, 0x00C7, new Bytes.Out().u8(0).u32(id).utf16z(partner.name));
	}

	/**
	 * 0xC9 (TradeScreen 42 -> sendItemQuery): s32 template id @4 (BE), u8 bag slot @8: an unbound bag
	 * item not yet put in, at most 6: reply 0xC9 s32 owner role id, the item record. 0xCA
	 * (TradeScreen 120 -> sendInt): s32 gold @4 (BE), at most what the role holds: reply 0xCA s32
	 * owner role id, s32 gold. Refused: a notice.
	 */
	private void onTradeOffer(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		Trade t = openTrade(s.role);
		Holdings h = holdings(s.role);
		int me = server.world.hero(s.role).roleId;
		if (t == null) {
			return;
		}
		if (cmd == 0x00CA) {
			int gold = Bytes.s32(p, 4);
			if (gold <= 0 || gold > h.gold) {
				notice(server, s, "交易", "金币不足");
				return;
			}
			t.gold = gold;
			server.log("%s offers %d gold", s.role.name, gold);
			server.reply(s, 0x00CA, new Bytes.Out().u32(me).u32(gold));
			return;
		}
		int id = Bytes.s32(p, 4), slot = Bytes.u8(p, 8);
		Item i;
		synchronized (h) {
			i = slot < BAG_SLOTS ? h.bag[slot] : null;
			if (i == null || i.id != id || i.bound != 0 || t.offered.contains(i) || t.offered.size() >= 6) {
				i = null;
			} else {
				t.offered.add(i);
			}
		}
		if (i == null) {
			notice(server, s, "交易", "不能交易该物品");
			return;
		}
		server.log("%s offers %s", s.role.name, i.name);
		Bytes.Out o = new Bytes.Out().u32(me);
		record(o, i.copy());
		server.reply(s, 0x00C9, o);
	}

	/**
	 * Routed 70 (TradeScreen 11 / 1 / close): s32 partner id, s16 1 confirm or 2 cancel. Confirm:
	 * 0xC7 u8 1; the partner confirms too, so the items and gold go over to the partner's holdings:
	 * 0x19 (the emptied bag slots), the money (0x41/0x34), 0xC7 u8 2 (closed) and a notice. Cancel:
	 * the trade ends, nothing moves.
	 */
	private void onTradeAnswer(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		Trade t = openTrade(s.role);
		if (t == null || a.length < 6) {
			return;
		}
		if (Bytes.s16(a, 4) != 1) {
			t.result = "cancelled";
			server.log("%s cancels the trade", s.role.name);
			return;
		}
		server.reply(s, 0x00C7, new Bytes.Out().u8(1));
		Holdings h = holdings(s.role), other = holdings(t.partner);
		int[] slots = new int[t.offered.size()];
		synchronized (h) {
			for (int k = 0; k < slots.length; k++) {
				Item i = t.offered.get(k);
				slots[k] = i.slot;
				h.bag[i.slot] = null;
				int free = other.freeSlot();
				i.slot = free;
				other.bag[free] = i;
			}
			h.gold -= t.gold;
			other.gold += t.gold;
		}
		t.result = "done";
		server.log("%s trades %d items and %d gold to %s", s.role.name, slots.length, t.gold, t.partner.name);
		if (slots.length > 0) {
			sendSlots(server, s, h, 0x19, slots);
		}
		sendMoney(server, s, h);
		server.reply(s, 0x00C7, new Bytes.Out().u8(2));
		notice(server, s, "交易", "交易成功");
	}

	// ---- top-up ----

	/** Card types of ShopScene.cardTypes (tabs 1-3). */
	private static String cardName(int type) {
		switch (type) {
		case 2:
			return "移动充值卡";
		case 5:
			return "联通充值卡";
		case 11:
			return "电信充值卡";
		default:
			return "充值卡";
		}
	}

	/**
	 * Routed 75 phone-card top-up (ShopScene tabs 1-3): s32 amount (yuan) @0, u8 card type @4, u8 1 @5,
	 * card number ASCII @6 (40 bytes), password ASCII @46 (40 bytes). The stand-in cannot ask a phone
	 * operator whether the card is good: it keeps the order as waiting and says so (notice 0x54).
	 * The balance does not change.
	 */
	private void onCardTopUp(GameServer server, GameServer.Session s, byte[] a) throws IOException {
		if (a.length < 86) {
			return;
		}
		int amount = Bytes.s32(a, 0);
		int type = Bytes.u8(a, 4);
		String card = Bytes.asciiz(a, 6);
		Holdings h = holdings(s.role);
		synchronized (h) {
			h.topUps.add(new TopUp(cardName(type), amount, amount * 10, "待确认", card));
		}
		server.log("%s tops up %d yuan by card %s (type %d): waiting", s.role.name, amount, card, type);
		notice(server, s, "充值", cardName(type) + amount + "元已提交，等待确认");
	}

	/**
	 * 0x8060 top-up history (GameConnection.sendRequestE, ShopScene tab 4), 4 bytes. Reply 0x8060
	 * (ShopScene.loadRecords): s16 count @4, then per order s32 amount, s32 coins, way UTF-16 (24
	 * bytes), state Z.
	 */
	private void onTopUpHistory(GameServer server, GameServer.Session s) throws IOException {
		if (s.role == null) {
			return;
		}
		Holdings h = holdings(s.role);
		Bytes.Out o = new Bytes.Out();
		synchronized (h) {
			o.u16(h.topUps.size());
			for (TopUp t : h.topUps) {
				o.u32(t.amount).u32(t.coins).utf16(t.way, 24).utf16z(t.state);
			}
		}
		server.reply(s, 0x8060, o);
	}

	/**
	 * Runs a UI script on the client (0x10: script bytes @4, GameScene2.updatePanel), as a server
	 * does from an NPC or a menu: script 503 (bytes 01 F7) opens the top-up screen.
	 */
	public void runScript(String roleName, int... commands) throws IOException {
		Bytes.Out o = new Bytes.Out();
		for (int c : commands) {
			o.u16BE(c);
		}
		server.reply(session(roleName), 0x10, o);
	}

	private synchronized GameServer.Session session(String roleName) {
		GameServer.Session s = AccountStore.byRoleName(sessions, roleName);
		if (s == null) {
			throw new IllegalStateException("role " + roleName + " is not in the world");
		}
		return s;
	}
}
