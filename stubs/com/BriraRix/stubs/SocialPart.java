package com.BriraRix.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in game server, the part for chat, players, mail, clan, team, challenges, the character
 * sheet. What it holds: the mail of every role (kept by role name, with attachments and money),
 * and the in-world sessions it has seen (to pass chat on). The players it lists are the roles the
 * AccountStore holds on the accounts in the world, whether logged in or not. Tests reach it through {@link #get()}.
 */
public final class SocialPart implements GameServer.Part {
	/** Rows of one page of the online list (the client asks with this count). */
	static final int PAGE_ROWS = 10;
	/** Mails sent in one 0xC2 list. */
	static final int MAIL_PAGE = 10;
	/** Seconds a player's mail is kept (shown as days left). */
	static final int MAIL_SECONDS = 7 * 86400;
	/** Routed sub-commands (GameConnection.sendRoutedPacket, cmd 7, number @6, payload @11). */
	static final int ROUTED_MAIL_SEND = 49, ROUTED_MAIL_LIST = 50, ROUTED_MAIL_READ = 51,
			ROUTED_MAIL_DELETE = 52, ROUTED_MAIL_TAKE = 55, ROUTED_MAIL_RETURN = 56;
	static final int ROUTED_TEAM_INVITE = 9;
	/** Members of a team, the leader included. */
	static final int TEAM_SIZE = 5;
	static final int ROUTED_CHALLENGE_PUBLISH = 79, ROUTED_CHALLENGE_RECALL = 80, ROUTED_CHALLENGE_ACCEPT = 81,
			ROUTED_INVITE_AGREE = 82, ROUTED_INVITE_REFUSE = 83;
	/** Free challenges a role may publish a day (the board shows "free n/3"). */
	static final int FREE_CHALLENGES = 3;
	/** Lowest level that may publish a challenge (ChallengeBoard: level above 30). */
	static final int PUBLISH_LEVEL = 31;
	/** 0xC5 results (MailScreen.handleSendResult). */
	static final int SEND_OK = 1, SEND_NO_PLAYER = -5, SEND_BAD_ITEM = -4, SEND_NO_SILVER = -3,
			SEND_TOO_MANY = -2, SEND_NO_GOLD = -1;
	/** Silver a mail costs to send. */
	static final int POSTAGE = 500;

	private static volatile SocialPart last;

	private GameServer server;
	private final Set<GameServer.Session> sessions = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
	private final Map<String, List<Mail>> mailboxes = new HashMap<>();
	private int nextMailId = 1;

	SocialPart() {
		last = this;
	}

	/** The part of the game stand-in started last (tests seed and check it). */
	public static SocialPart get() {
		return last;
	}

	/** One item attached to a mail. */
	public static final class Attachment {
		public final int itemId;
		public final int count;

		public Attachment(int itemId, int count) {
			this.itemId = itemId;
			this.count = count;
		}
	}

	/** One mail as held for its recipient. senderId 0 marks a system mail. */
	public static final class Mail {
		public final int id;
		public final int senderId;
		public final String sender;
		public final String title;
		public final String body;
		public volatile int money;
		public final List<Attachment> items = new ArrayList<>();
		public volatile boolean read;
		/** When it was sent, as the reader shows it. */
		public final String sent = new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date());

		Mail(int id, int senderId, String sender, String title, String body, int money) {
			this.id = id;
			this.senderId = senderId;
			this.sender = sender;
			this.title = title;
			this.body = body;
			this.money = money;
		}
	}

	/** After a successful enter-world (WorldPart.enter calls it): the session is in the world. */
	public void enter(GameServer server, GameServer.Session s) {
		this.server = server;
		synchronized (sessions) {
			sessions.add(s);
		}
	}

	@Override
	public boolean handle(GameServer server, GameServer.Session s, int cmd, byte[] p) throws IOException {
		this.server = server;
		if (s.inWorld) {
			synchronized (sessions) {
				sessions.add(s);
			}
		}
		switch (cmd) {
		case 0x0004:
			onChat(s, p);
			return true;
		case 0x00E6:
			onPlayerList(s, p);
			return true;
		case 0x00F2:
			onBoard(s, p);
			return true;
		case 0x0007:
			return onRouted(s, p);
		default:
			return false;
		}
	}

	/** The id the stand-ins send for a role: the one WorldPart gives it (0x0011 role id). */
	int roleId(AccountStore.Role r) {
		return server().world.hero(r).roleId;
	}

	/** The game server this part answers for (before its first request: the one StubServers runs). */
	private GameServer server() {
		return server != null ? server : StubServers.game();
	}

	/**
	 * The roles listed as players: every role of every account that has a session in the world
	 * here (so a test's other roles on the player's account, or on an account logged in by a second
	 * client), in slot order.
	 */
	private List<AccountStore.Role> roles() {
		List<AccountStore.Account> accounts = new ArrayList<>();
		synchronized (sessions) {
			for (GameServer.Session s : sessions) {
				if (s.account != null && !accounts.contains(s.account)) {
					accounts.add(s.account);
				}
			}
		}
		List<AccountStore.Role> all = new ArrayList<>();
		for (AccountStore.Account a : accounts) {
			all.addAll(server().getAccounts().roles(a));
		}
		return all;
	}

	private AccountStore.Role roleByName(String name) {
		for (AccountStore.Role r : roles()) {
			if (r.name.equalsIgnoreCase(name)) {
				return r;
			}
		}
		return null;
	}

	private AccountStore.Role roleById(int id) {
		for (AccountStore.Role r : roles()) {
			if (roleId(r) == id) {
				return r;
			}
		}
		return null;
	}

	private GameServer.Session sessionOf(AccountStore.Role r) {
		synchronized (sessions) {
			for (GameServer.Session s : sessions) {
				if (s.inWorld && s.role == r) {
					return s;
				}
			}
		}
		return null;
	}

	// ---- chat ----

	private static final Pattern ITEM_LINK = Pattern.compile("\\[(\\d{1,5})\\]");

	/**
	 * 0x0004 (sendNamedRequest): u8 channel @4 (1 whisper, 2 nearby, 3 team, 4 family, 5 guild,
	 * 6 country, 7 world), u8 0 @5; for 1: s32 target role id @6 and the text z @10, else the text z
	 * @6. An empty text gets no reply. Reply 0x2004 (ChatScene.handleMessage): u8 type @4, u8 0,
	 * sender name @6 (18 bytes), s32 sender id @24, then segments: [u8 1][u8 0][text z], or an item
	 * link "[id]" of the text as [u8 2][u8 0][s16 0][s32 owner id][s32 item id][s16 0][u8 0]
	 * [u8 quality 1][name z]. The channel's message goes to every in-world session (whisper: type 1
	 * to the target when logged in, and type 9 "you said to" to the sender).
	 */
	private void onChat(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 8 || s.role == null) {
			return;
		}
		int channel = Bytes.u8(p, 4);
		int target = channel == 1 && p.length >= 12 ? Bytes.s32(p, 6) : 0;
		String text = Bytes.utf16z(p, channel == 1 ? 10 : 6);
		if (text.isEmpty()) {
			server.log("chat from %s: empty, dropped", s.role.name);
			return;
		}
		int myId = roleId(s.role);
		server.log("chat from %s on %d%s: %s", s.role.name, channel, channel == 1 ? " to " + target : "", text);
		if (channel == 1) {
			AccountStore.Role to = roleById(target);
			if (to == null) {
				sendNotice(s, "对方不存在");
				return;
			}
			server.reply(s, 0x2004, chatBody(9, to.name, target, myId, text));
			GameServer.Session other = sessionOf(to);
			if (other != null && other != s) {
				tell(other, 0x2004, chatBody(1, s.role.name, myId, myId, text));
			}
			return;
		}
		List<GameServer.Session> all;
		synchronized (sessions) {
			all = new ArrayList<>(sessions);
		}
		for (GameServer.Session o : all) {
			if (o.inWorld) {
				tell(o, 0x2004, chatBody(channel, s.role.name, myId, myId, text));
			}
		}
	}

	/**
	 * A held role speaks on a channel (the stand-in's own API: it plays another player for tests):
	 * every in-world session gets the 0x2004 line; a whisper (channel 1) goes to the role toName.
	 */
	public void say(String fromRole, int channel, String toName, String text) throws IOException {
		AccountStore.Role from = roleByName(fromRole);
		if (from == null) {
			throw new IllegalArgumentException("no role " + fromRole + " on an account in the world");
		}
		int id = roleId(from);
		List<GameServer.Session> all;
		synchronized (sessions) {
			all = new ArrayList<>(sessions);
		}
		for (GameServer.Session o : all) {
			if (o.inWorld && (channel != 1 || o.role.name.equalsIgnoreCase(toName))) {
				tell(o, 0x2004, chatBody(channel, from.name, id, id, text));
			}
		}
	}

	/**
	 * An announcement to every in-world session (the stand-in's own API): 0x2004 type 0, mode 1,
	 * which the client shows as a popup page (TextPage).
	 */
	public void announce(String text) {
		List<GameServer.Session> all;
		synchronized (sessions) {
			all = new ArrayList<>(sessions);
		}
		for (GameServer.Session o : all) {
			if (o.inWorld) {
				tell(o, 0x2004, new Bytes.Out().u8(0).u8(0).u8(1).u8(1).u8(0).utf16z(text));
			}
		}
	}

	/** Sends to another session; one whose connection is gone leaves the world here. */
	private void tell(GameServer.Session o, int cmd, Bytes.Out body) {
		try {
			server.reply(o, cmd, body);
		} catch (IOException e) {
			o.inWorld = false;
		}
	}

	static Bytes.Out chatBody(int type, String name, int id, int ownerId, String text) {
		Bytes.Out b = new Bytes.Out().u8(type).u8(0).utf16(name, GameServer.NAME_FIELD).u32(id);
		Matcher m = ITEM_LINK.matcher(text);
		int from = 0;
		while (m.find()) {
			if (m.start() > from) {
				b.u8(1).u8(0).utf16z(text.substring(from, m.start()));
			}
			int item = Integer.parseInt(m.group(1));
			ItemPart.Item t = ItemPart.template(item);
			b.u8(2).u8(0).u16(0).u32(ownerId).u32(item).u16(0).u8(0).u8(t.quality).utf16z(t.name != null ? t.name : "?");
			from = m.end();
		}
		if (from < text.length()) {
			b.u8(1).u8(0).utf16z(text.substring(from));
		}
		return b;
	}

	/** 0x2004 type 0 (system), mode 0: one text segment. */
	void sendNotice(GameServer.Session s, String text) throws IOException {
		server.reply(s, 0x2004, notice(text));
	}

	static Bytes.Out notice(String text) {
		return new Bytes.Out().u8(0).u8(0).u8(0).u8(1).u8(0).utf16z(text);
	}

	// ---- players ----

	/**
	 * 0x00E6 (sendShort): s16 page @4, s16 rows per page @6. Reply 0x80E6
	 * (PlayerListScreen.loadPlayers): u16 count @4, then per row s32 role id, name z, u8 faction.
	 * The rows are the roles held, in creation order.
	 */
	private void onPlayerList(GameServer.Session s, byte[] p) throws IOException {
		int page = p.length >= 6 ? Math.max(0, Bytes.s16(p, 4)) : 0;
		List<AccountStore.Role> all = roles();
		int from = Math.min(all.size(), page * PAGE_ROWS);
		int to = Math.min(all.size(), from + PAGE_ROWS);
		Bytes.Out b = new Bytes.Out().u16(to - from);
		for (AccountStore.Role r : all.subList(from, to)) {
			b.u32(roleId(r)).utf16z(r.name).u8(1);
		}
		server.log("player list page %d: %d rows", page, to - from);
		server.reply(s, 0x80E6, b);
	}

	// ---- mail ----

	private boolean onRouted(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 11 || s.role == null) {
			return false;
		}
		int sub = Bytes.u16(p, 6);
		switch (sub) {
		case ROUTED_MAIL_LIST:
			onMailList(s, p);
			return true;
		case ROUTED_MAIL_SEND:
			onMailSend(s, p);
			return true;
		case ROUTED_MAIL_READ:
			onMailRead(s, p);
			return true;
		case ROUTED_MAIL_TAKE:
			onMailTake(s, p);
			return true;
		case ROUTED_MAIL_DELETE:
			onMailDelete(s, p);
			return true;
		case ROUTED_MAIL_RETURN:
			onMailReturn(s, p);
			return true;
		case ROUTED_TEAM_INVITE:
			onTeamInvite(s, p);
			return true;
		case ROUTED_CHALLENGE_PUBLISH:
			onPublish(s, p);
			return true;
		case ROUTED_CHALLENGE_RECALL:
			onRecall(s, p);
			return true;
		case ROUTED_CHALLENGE_ACCEPT:
			onAccept(s, p);
			return true;
		case ROUTED_INVITE_AGREE:
		case ROUTED_INVITE_REFUSE:
			onInviteAnswer(s, p, sub == ROUTED_INVITE_AGREE);
			return true;
		default:
			return false;
		}
	}

	private synchronized List<Mail> box(String roleName) {
		return mailboxes.computeIfAbsent(roleName.toLowerCase(java.util.Locale.ROOT), k -> new ArrayList<>());
	}

	/** Puts a mail in a role's box (the stand-in's own API: tests seed mail with it). */
	public synchronized Mail deliver(int senderId, String sender, String toRole, String title, String body,
			int money, Attachment... items) {
		Mail m = new Mail(nextMailId++, senderId, sender, title, body, money);
		for (Attachment a : items) {
			m.items.add(a);
		}
		box(toRole).add(m);
		return m;
	}

	/** A mail from a held role (the stand-in's own API: another player's mail, for tests). */
	public Mail mail(AccountStore.Role from, String toRole, String title, String body, int money, Attachment... items) {
		return deliver(roleId(from), from.name, toRole, title, body, money, items);
	}

	/** The mails held for a role, oldest first (a copy). */
	public synchronized List<Mail> mailOf(String roleName) {
		return new ArrayList<>(box(roleName));
	}

	private synchronized Mail find(AccountStore.Role r, int id) {
		for (Mail m : box(r.name)) {
			if (m.id == id) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Routed 50 (sendIntC): s32 @11: 0 = the newest page, -N = mails newer than id N, +N = mails
	 * older than id N. Reply 0xC2 (MailScreen.loadMailList): u16 count @4, then per mail (newest
	 * first) s32 id, s32 seconds left (-1 = kept), s32 sender id (0 = system), u8 read,
	 * u8 has attachments, sender z, title z.
	 */
	private void onMailList(GameServer.Session s, byte[] p) throws IOException {
		int v = p.length >= 15 ? Bytes.s32(p, 11) : 0;
		List<Mail> rows = new ArrayList<>();
		List<Mail> all = mailOf(s.role.name);
		for (int i = all.size() - 1; i >= 0 && rows.size() < MAIL_PAGE; i--) {
			Mail m = all.get(i);
			if (v == 0 || v < 0 && m.id > -v || v > 0 && m.id < v) {
				rows.add(m);
			}
		}
		Bytes.Out b = new Bytes.Out().u16(rows.size());
		for (Mail m : rows) {
			b.u32(m.id).u32(m.senderId == 0 ? -1 : MAIL_SECONDS).u32(m.senderId).u8(m.read ? 1 : 0)
					.u8(hasAttachments(m) ? 1 : 0).utf16z(m.sender).utf16z(m.title);
		}
		server.log("mail list of %s (%d): %d mails", s.role.name, v, rows.size());
		server.reply(s, 0xC2, b);
	}

	private static boolean hasAttachments(Mail m) {
		return !m.items.isEmpty() || m.money != 0;
	}

	/**
	 * Routed 49 (MailScreen.getPower 35): s32 recipient id @11 (0 = by name), s32 money @15
	 * (>0 gold paid to the recipient, <0 charged to them), recipient z @19, title z, body z,
	 * u8 attachment count, then per attachment s16 item id, u8 bag slot. Postage is 500 silver
	 * (ItemPart's holdings); paid gold costs 10% tax. The attached items leave the sender's bag
	 * for the mail. Reply 0xC5 (MailScreen.handleSendResult): s32 result @4 (1 sent, -5 no such
	 * player, -3 silver short of the postage, -1 gold short, -2 more than 4 attachments, -4 an
	 * attachment not in the bag); on 1 the sender's bag and money again (ItemPart.enter: 0x32,
	 * 0x41, 0x34). A sent mail is kept for the recipient, and listed to them at once when they are
	 * logged in (0xC2 with that mail).
	 */
	private void onMailSend(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 21) {
			return;
		}
		int targetId = Bytes.s32(p, 11);
		int money = Bytes.s32(p, 15);
		int pos = 19;
		String to = Bytes.utf16z(p, pos);
		pos += to.length() * 2 + 2;
		String title = Bytes.utf16z(p, pos);
		pos += title.length() * 2 + 2;
		String body = Bytes.utf16z(p, pos);
		pos += body.length() * 2 + 2;
		int count = pos < p.length ? Bytes.u8(p, pos++) : 0;
		AccountStore.Role target = targetId != 0 ? roleById(targetId) : roleByName(to.trim());
		ItemPart.Holdings h = server.items.holdings(s.role);
		int result;
		Mail m = null;
		synchronized (h) {
			int[] slots = new int[Math.min(count, 5)];
			boolean inBag = true;
			for (int i = 0; i < slots.length && pos + 3 <= p.length; i++, pos += 3) {
				slots[i] = Bytes.u8(p, pos + 2);
				ItemPart.Item it = slots[i] < h.bag.length ? h.bag[slots[i]] : null;
				inBag &= it != null && it.id == Bytes.u16(p, pos);
			}
			if (target == null || target == s.role) {
				result = SEND_NO_PLAYER;
			} else if (count > 4) {
				result = SEND_TOO_MANY;
			} else if (h.silver < POSTAGE) {
				result = SEND_NO_SILVER;
			} else if (money > 0 && h.gold < money * 110 / 100) {
				result = SEND_NO_GOLD;
			} else if (!inBag) {
				result = SEND_BAD_ITEM;
			} else {
				h.silver -= POSTAGE;
				Attachment[] items = new Attachment[count];
				for (int i = 0; i < count; i++) {
					ItemPart.Item it = h.bag[slots[i]];
					h.bag[slots[i]] = null;
					items[i] = new Attachment(it.id, it.count);
				}
				if (money > 0) {
					h.gold -= money * 110 / 100;
				}
				m = deliver(roleId(s.role), s.role.name, target.name, title, body, money, items);
				result = SEND_OK;
			}
		}
		server.log("mail from %s to %s (%s, money %d, %d items): %d", s.role.name, to, title, money, count, result);
		server.reply(s, 0xC5, new Bytes.Out().u32(result));
		if (m == null) {
			return;
		}
		server.items.enter(server, s);
		GameServer.Session other = sessionOf(target);
		if (other != null) {
			tell(other, 0xC2, new Bytes.Out().u16(1).u32(m.id).u32(MAIL_SECONDS).u32(m.senderId)
					.u8(0).u8(hasAttachments(m) ? 1 : 0).utf16z(m.sender).utf16z(m.title));
		}
	}

	/**
	 * Routed 51 (read): s32 mail id @11. Reply 0xC3 (MailScreen.parseMail): s32 mail id @4, s32
	 * sender id @8, s32 money @12, u8 0 @16, u8 attachment count @17, per attachment 23 bytes (name
	 * 18 bytes, s16 icon frame set, u8 index, u8 quality frame, u8 count), then sender z, title z,
	 * body z, note (ASCII z: when it was sent). The mail is marked read.
	 */
	private void onMailRead(GameServer.Session s, byte[] p) throws IOException {
		Mail m = p.length >= 15 ? find(s.role, Bytes.s32(p, 11)) : null;
		if (m == null) {
			return;
		}
		m.read = true;
		Bytes.Out b = new Bytes.Out().u32(m.id).u32(m.senderId).u32(m.money).u8(0).u8(m.items.size());
		for (int i = 0; i < m.items.size(); i++) {
			Attachment a = m.items.get(i);
			ItemPart.Item t = ItemPart.template(a.itemId);
			b.utf16(t.name != null ? t.name : "", 18).u16(t.icon).u8(i).u8(t.frame).u8(a.count);
		}
		b.utf16z(m.sender).utf16z(m.title).utf16z(m.body).asciiz(m.sent);
		server.log("%s reads mail %d", s.role.name, m.id);
		server.reply(s, 0xC3, b);
	}

	/**
	 * Routed 55 (take attachments): s32 mail id @11. The items go into free bag slots and the gold
	 * to the taker (a charge, money < 0, is paid from the taker's gold to the sender). Reply 0xC6
	 * (MailScreen.handleTakeResult): s32 mail id @4, u8 1 taken / 0 not (nothing to take, too few
	 * free slots or gold short of the charge) @8; on 1 the bag and money again (ItemPart.enter).
	 */
	private void onMailTake(GameServer.Session s, byte[] p) throws IOException {
		int id = p.length >= 15 ? Bytes.s32(p, 11) : 0;
		Mail m = find(s.role, id);
		ItemPart.Holdings h = server.items.holdings(s.role);
		boolean taken = false;
		if (m != null && hasAttachments(m)) {
			synchronized (h) {
				int free = 0;
				for (ItemPart.Item it : h.bag) {
					free += it == null ? 1 : 0;
				}
				if (free >= m.items.size() && h.gold >= -m.money) {
					for (Attachment a : m.items) {
						ItemPart.Item it = ItemPart.template(a.itemId);
						it.count = a.count;
						int slot = h.freeSlot();
						it.slot = slot;
						h.bag[slot] = it;
					}
					h.gold += m.money;
					m.items.clear();
					m.money = 0;
					taken = true;
				}
			}
		}
		server.log("%s takes the attachments of mail %d: %s", s.role.name, id, taken ? "taken" : "refused");
		server.reply(s, 0xC6, new Bytes.Out().u32(id).u8(taken ? 1 : 0));
		if (taken) {
			server.items.enter(server, s);
		}
	}

	/**
	 * Routed 52 (delete): s32 mail id @11. Refused (no reply) while the mail holds attachments;
	 * else the mail goes and the reply 0xE008 (MailScreen.removeMail) carries its id (s32 @4).
	 */
	private void onMailDelete(GameServer.Session s, byte[] p) throws IOException {
		int id = p.length >= 15 ? Bytes.s32(p, 11) : 0;
		Mail m = find(s.role, id);
		if (m == null || hasAttachments(m)) {
			server.log("%s deletes mail %d: refused", s.role.name, id);
			return;
		}
		synchronized (this) {
			box(s.role.name).remove(m);
		}
		server.log("%s deletes mail %d", s.role.name, id);
		server.reply(s, 0xE008, new Bytes.Out().u32(id));
	}

	/**
	 * Routed 56 (return): s32 mail id @11. A player's mail goes back to its sender with its
	 * attachments and money, titled "【退信】..."; the reply 0xE008 removes it from this list.
	 * System mail (sender 0) is not returned.
	 */
	private void onMailReturn(GameServer.Session s, byte[] p) throws IOException {
		int id = p.length >= 15 ? Bytes.s32(p, 11) : 0;
		Mail m = find(s.role, id);
		if (m == null || m.senderId == 0) {
			return;
		}
		synchronized (this) {
			box(s.role.name).remove(m);
			Mail back = deliver(roleId(s.role), s.role.name, m.sender, "【退信】" + m.title, m.body, m.money);
			back.items.addAll(m.items);
		}
		server.log("%s returns mail %d to %s", s.role.name, id, m.sender);
		server.reply(s, 0xE008, new Bytes.Out().u32(id));
	}

	// ---- challenges ----

	/** One challenge on the board: its owner, the owner's level and the level range taken. */
	public static final class Challenge {
		public final int id;
		public final int ownerId;
		public final String owner;
		public final int level;
		public final int range;
		public final int scope;
		public final int stake;

		Challenge(int id, int ownerId, String owner, int level, int range, int scope, int stake) {
			this.id = id;
			this.ownerId = ownerId;
			this.owner = owner;
			this.level = level;
			this.range = range;
			this.scope = scope;
			this.stake = stake;
		}
	}

	private final List<Challenge> board = new ArrayList<>();
	private final Map<String, Integer> published = new HashMap<>();
	private int nextChallengeId = 1;

	/** Puts a challenge on the board (the stand-in's own API: tests seed the board with it). */
	public synchronized Challenge publish(AccountStore.Role owner, int range, int scope) {
		Challenge c = new Challenge(nextChallengeId++, roleId(owner), owner.name, owner.level, range, scope, 0);
		board.add(c);
		return c;
	}

	/** The challenges on the board (a copy). */
	public synchronized List<Challenge> board() {
		return new ArrayList<>(board);
	}

	/**
	 * Opens the board on a role's screen: 0xE00C u8 scope @4 (1 world, 2 own country), as the
	 * board's NPC does. False when the role is not in the world here.
	 */
	public boolean openBoard(String roleName, int scope) throws IOException {
		for (AccountStore.Role r : roles()) {
			GameServer.Session s = r.name.equalsIgnoreCase(roleName) ? sessionOf(r) : null;
			if (s != null) {
				server.reply(s, 0xE00C, new Bytes.Out().u8(scope));
				return true;
			}
		}
		return false;
	}

	private synchronized int freeLeft(AccountStore.Role r) {
		return FREE_CHALLENGES - published.getOrDefault(r.name.toLowerCase(java.util.Locale.ROOT), 0);
	}

	/**
	 * 0x00F2 (sendIntByteB): s32 after id @4 (0 = first page), u8 scope @8. Reply 0x80F2
	 * (ChallengeBoard.loadEntries): u8 free world left @4 (-1 on a next page: counters kept),
	 * u8 stake world left @5, u8 free own-country left @6, u8 stake own-country left @7, u8 count
	 * @8, then per row s32 id, s32 owner id, s32 stake, s16 owner level, u8 scope, u8 owner level,
	 * u8 state (0 open), u8 level range, owner name z. Rows after the given id, 10 a page.
	 */
	private void onBoard(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 9 || s.role == null) {
			return;
		}
		int after = Bytes.s32(p, 4);
		int scope = Bytes.u8(p, 8);
		List<Challenge> rows = new ArrayList<>();
		for (Challenge c : board()) {
			if (c.scope == scope && c.id > after && rows.size() < PAGE_ROWS) {
				rows.add(c);
			}
		}
		int free = freeLeft(s.role);
		Bytes.Out b = new Bytes.Out();
		if (after == 0) {
			b.u8(free).u8(7).u8(free).u8(7);
		} else {
			b.u8(-1).u8(-1).u8(-1).u8(-1);
		}
		b.u8(rows.size());
		for (Challenge c : rows) {
			b.u32(c.id).u32(c.ownerId).u32(c.stake).u16(c.level).u8(c.scope).u8(c.level).u8(0).u8(c.range)
					.utf16z(c.owner);
		}
		server.log("challenge board %d after %d for %s: %d rows", scope, after, s.role.name, rows.size());
		server.reply(s, 0x80F2, b);
	}

	/**
	 * Routed 79 (ChallengePublish): u8 scope @11, u8 stake choice @12 (0 free), u8 level range @13.
	 * Refused (a notice) below level 31 or with no free challenge left; else the challenge is on
	 * the board and 0xE00D (no body) asks the board to refresh.
	 */
	private void onPublish(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 14) {
			return;
		}
		int scope = Bytes.u8(p, 11);
		int range = Bytes.u8(p, 13);
		if (s.role.level < PUBLISH_LEVEL) {
			sendNotice(s, "30级以上才能参加本活动");
			return;
		}
		if (freeLeft(s.role) <= 0) {
			sendNotice(s, "你今天不能再发布免费的挑战令了");
			return;
		}
		synchronized (this) {
			published.merge(s.role.name.toLowerCase(java.util.Locale.ROOT), 1, Integer::sum);
		}
		Challenge c = publish(s.role, range, scope);
		server.log("%s publishes challenge %d (scope %d, range %d)", s.role.name, c.id, scope, range);
		server.reply(s, 0xE00D, new Bytes.Out());
	}

	/** Routed 80 (recall): u8 scope @11. The role's challenges of that scope leave the board; 0xE00E. */
	private void onRecall(GameServer.Session s, byte[] p) throws IOException {
		int scope = p.length >= 12 ? Bytes.u8(p, 11) : 0;
		int me = roleId(s.role);
		synchronized (this) {
			board.removeIf(c -> c.ownerId == me && c.scope == scope);
		}
		server.log("%s recalls the challenges of scope %d", s.role.name, scope);
		server.reply(s, 0xE00E, new Bytes.Out());
	}

	/**
	 * Routed 81 (accept): s32 owner id @11, s32 challenge id @15, u8 scope @19. The invitation
	 * 0xF3 (CountdownScreen2.open): s32 reply target @4, s32 host id @8, s32 challenge id @12,
	 * s16 0 @16, the other player's name z @18. The accepter gets it with the owner as host (their
	 * 30-second "agree / refuse" window); the owner, when logged in, gets it as host with the
	 * accepter as reply target. An unknown challenge gets a notice.
	 */
	private void onAccept(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 19) {
			return;
		}
		int id = Bytes.s32(p, 15);
		Challenge c = null;
		for (Challenge x : board()) {
			if (x.id == id) {
				c = x;
			}
		}
		if (c == null) {
			sendNotice(s, "挑战令已经收回");
			return;
		}
		int me = roleId(s.role);
		server.log("%s accepts challenge %d of %s", s.role.name, id, c.owner);
		server.reply(s, 0xF3, new Bytes.Out().u32(c.ownerId).u32(c.ownerId).u32(c.id).u16(0).utf16z(c.owner));
		AccountStore.Role owner = roleById(c.ownerId);
		GameServer.Session other = owner != null ? sessionOf(owner) : null;
		if (other != null && other != s) {
			tell(other, 0xF3, new Bytes.Out().u32(me).u32(c.ownerId).u32(c.id).u16(0).utf16z(s.role.name));
		}
	}

	/**
	 * Routed 82 agree / 83 refuse (CountdownScreen2): s32 other player id @11, s32 challenge id
	 * @15. Agreeing takes the challenge off the board. Both sides get 0xE010 (close the invitation)
	 * and a notice.
	 */
	private void onInviteAnswer(GameServer.Session s, byte[] p, boolean agree) throws IOException {
		if (p.length < 19) {
			return;
		}
		int other = Bytes.s32(p, 11);
		int id = Bytes.s32(p, 15);
		if (agree) {
			synchronized (this) {
				board.removeIf(c -> c.id == id);
			}
		}
		server.log("%s %s challenge %d", s.role.name, agree ? "agrees to" : "refuses", id);
		String text = agree ? "挑战开始" : "挑战被拒绝";
		server.reply(s, 0xE010, new Bytes.Out());
		sendNotice(s, text);
		AccountStore.Role o = roleById(other);
		GameServer.Session os = o != null ? sessionOf(o) : null;
		if (os != null && os != s) {
			tell(os, 0xE010, new Bytes.Out());
			tell(os, 0x2004, notice(text));
		}
	}

	// ---- team ----

	/** Teams by leader: the members in order, the leader first. */
	private final List<List<AccountStore.Role>> teams = new ArrayList<>();

	/** The team a role is in (a copy), or an empty list. */
	public synchronized List<AccountStore.Role> teamOf(AccountStore.Role r) {
		for (List<AccountStore.Role> t : teams) {
			if (t.contains(r)) {
				return new ArrayList<>(t);
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Routed 9 (PlayerActionMenu 3, sendShortInt): s32 invited role id @11. A held role that is not
	 * logged in here answers yes at once; a logged-in one is asked with a notice (its answer is not
	 * handled here). A role already in a team, or a full team, is refused with a notice. On a yes
	 * every member in the world gets the team list 0x55 (StationScreen.load): u8 count @4, then
	 * per member 64 bytes: s32 role id, s32 max hp, s32 hp, s32 max mp, s32 mp, title (18 bytes),
	 * name (18 bytes), u8 level, u8 state (0), u8 0, u8 mode (1), 4 bytes 0; the leader first.
	 */
	private void onTeamInvite(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role invited = roleById(Bytes.s32(p, 11));
		List<AccountStore.Role> team;
		String refusal = null;
		synchronized (this) {
			team = null;
			for (List<AccountStore.Role> t : teams) {
				if (t.contains(s.role)) {
					team = t;
				}
			}
			if (invited == null || invited == s.role) {
				refusal = "对方不存在";
			} else if (!teamOf(invited).isEmpty()) {
				refusal = "对方已经有队伍了";
			} else if (team != null && (team.get(0) != s.role || team.size() >= TEAM_SIZE)) {
				refusal = "你不是队长或者队伍已满";
			} else if (sessionOf(invited) != null) {
				refusal = null;
			} else {
				if (team == null) {
					team = new ArrayList<>();
					team.add(s.role);
					teams.add(team);
				}
				team.add(invited);
				team = new ArrayList<>(team);
			}
		}
		if (refusal != null) {
			sendNotice(s, refusal);
			return;
		}
		if (sessionOf(invited) != null) {
			tell(sessionOf(invited), 0x2004, notice("\"" + s.role.name + "\"邀请你加入队伍"));
			return;
		}
		server.log("%s and %s form a team of %d", s.role.name, invited.name, team.size());
		Bytes.Out b = new Bytes.Out().u8(team.size());
		for (AccountStore.Role r : team) {
			WorldPart.Hero h = server.world.hero(r);
			b.u32(roleId(r)).u32(h.maxHp).u32(h.hp).u32(h.maxMp).u32(h.mp).utf16("", 18).utf16(r.name, 18)
					.u8(r.level).u8(0).u8(0).u8(1).u32(0);
		}
		for (AccountStore.Role r : team) {
			GameServer.Session m = sessionOf(r);
			if (m != null) {
				tell(m, 0x55, b);
			}
		}
	}
}
