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
	/** 0xC5 results (MailScreen.handleSendResult). */
	static final int SEND_OK = 1, SEND_NO_PLAYER = -5, SEND_TOO_MANY = -2;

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

		Mail(int id, int senderId, String sender, String title, String body, int money) {
			this.id = id;
			this.senderId = senderId;
			this.sender = sender;
			this.title = title;
			this.body = body;
			this.money = money;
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
		case 0x0007:
			return onRouted(s, p);
		default:
			return false;
		}
	}

	/** The id the stand-ins send for a role: the one WorldPart gives it (0x0011 role id). */
	int roleId(AccountStore.Role r) {
		return server.world.hero(r).roleId;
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
			all.addAll(server.getAccounts().roles(a));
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
				server.reply(other, 0x2004, chatBody(1, s.role.name, myId, myId, text));
			}
			return;
		}
		List<GameServer.Session> all;
		synchronized (sessions) {
			all = new ArrayList<>(sessions);
		}
		for (GameServer.Session o : all) {
			if (o.inWorld) {
				server.reply(o, 0x2004, chatBody(channel, s.role.name, myId, myId, text));
			}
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
			b.u8(2).u8(0).u16(0).u32(ownerId).u32(item).u16(0).u8(0).u8(1).utf16z("物品" + item);
			from = m.end();
		}
		if (from < text.length()) {
			b.u8(1).u8(0).utf16z(text.substring(from));
		}
		return b;
	}

	/** 0x2004 type 0 (system), mode 0: one text segment. */
	void sendNotice(GameServer.Session s, String text) throws IOException {
		server.reply(s, 0x2004, new Bytes.Out().u8(0).u8(0).u8(0).u8(1).u8(0).utf16z(text));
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
		return !m.items.isEmpty() || m.money > 0;
	}

	/**
	 * Routed 49 (MailScreen.getPower 35): s32 recipient id @11 (0 = by name), s32 money @15
	 * (>0 paid to the recipient, <0 charged to them), recipient z @19, title z, body z,
	 * u8 attachment count, then per attachment s16 item id, u8 bag slot. Reply 0xC5
	 * (MailScreen.handleSendResult): s32 result @4 (1 sent, -5 no such player, -2 more than 4
	 * attachments). A sent mail is kept for the recipient, and listed to them at once when they are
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
		int result;
		Mail m = null;
		if (target == null) {
			result = SEND_NO_PLAYER;
		} else if (count > 4) {
			result = SEND_TOO_MANY;
		} else {
			Attachment[] items = new Attachment[count];
			for (int i = 0; i < count && pos + 3 <= p.length; i++, pos += 3) {
				items[i] = new Attachment(Bytes.u16(p, pos), 1);
			}
			m = deliver(roleId(s.role), s.role.name, target.name, title, body, money, items);
			result = SEND_OK;
		}
		server.log("mail from %s to %s (%s, money %d, %d items): %d", s.role.name, to, title, money, count, result);
		server.reply(s, 0xC5, new Bytes.Out().u32(result));
		GameServer.Session other = m != null ? sessionOf(target) : null;
		if (other != null) {
			server.reply(other, 0xC2, new Bytes.Out().u16(1).u32(m.id).u32(MAIL_SECONDS).u32(m.senderId)
					.u8(0).u8(hasAttachments(m) ? 1 : 0).utf16z(m.sender).utf16z(m.title));
		}
	}

	/**
	 * Routed 51 (read): s32 mail id @11. Reply 0xC3 (MailScreen.parseMail): s32 mail id @4, s32
	 * sender id @8, s32 money @12, u8 0 @16, u8 attachment count @17, per attachment 23 bytes (name
	 * 18 bytes, s16 icon frame set, u8 index, u8 quality frame, u8 count), then sender z, title z,
	 * body z, note (ASCII z). The mail is marked read.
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
			b.utf16("物品" + a.itemId, 18).u16(a.itemId).u8(i).u8(1).u8(a.count);
		}
		b.utf16z(m.sender).utf16z(m.title).utf16z(m.body).asciiz("");
		server.log("%s reads mail %d", s.role.name, m.id);
		server.reply(s, 0xC3, b);
	}

	/**
	 * Routed 55 (take attachments): s32 mail id @11. Reply 0xC6 (MailScreen.handleTakeResult):
	 * s32 mail id @4, u8 1 taken / 0 nothing to take @8. The items and the money leave the mail.
	 */
	private void onMailTake(GameServer.Session s, byte[] p) throws IOException {
		int id = p.length >= 15 ? Bytes.s32(p, 11) : 0;
		Mail m = find(s.role, id);
		boolean taken = m != null && hasAttachments(m);
		if (taken) {
			synchronized (this) {
				m.items.clear();
				m.money = 0;
			}
		}
		server.log("%s takes the attachments of mail %d: %s", s.role.name, id, taken ? "taken" : "none");
		server.reply(s, 0xC6, new Bytes.Out().u32(id).u8(taken ? 1 : 0));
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
}
