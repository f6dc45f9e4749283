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
	/** Routed sub-commands of the team menus (PlayerActionMenu 25, 21, 20). */
	static final int ROUTED_TEAM_KICK = 12, ROUTED_TEAM_LEAVE = 13, ROUTED_TEAM_LEAD = 14;
	/** Routed sub-commands of the contacts and the clan (PlayerActionMenu, ClanPanel, dialog 12). */
	static final int ROUTED_CONTACT_ADD = 17, ROUTED_CLAN_INVITE = 20, ROUTED_CLAN_NOTICE = 72,
			ROUTED_CLAN_ROLE = 25, ROUTED_CLAN_KICK = 23, ROUTED_CLAN_DISSOLVE = 22, ROUTED_CLAN_LEAVE = 24;
	/** Routed 16: another player's sheet (DisciplePanel). */
	static final int ROUTED_VIEW = 16;
	/** Clan roles (ClanPanel.roleNames): member, deputy, leader. */
	public static final int CLAN_MEMBER = 0, CLAN_DEPUTY = 1, CLAN_LEADER = 2;
	/** Members a clan holds; the longest clan or alliance name. */
	static final int CLAN_CAPACITY = 30, NAME_LENGTH = 6;
	/** Routed sub-commands of the alliance (PlayerActionMenu 11, ClanPanel, dialog 12); 37 is the stand-in's own (the invitee's answer). */
	static final int ROUTED_GUILD_INVITE = 36, ROUTED_GUILD_ANSWER = 37, ROUTED_GUILD_DISSOLVE = 38, ROUTED_GUILD_KICK = 39,
			ROUTED_GUILD_LEAVE = 40, ROUTED_GUILD_RANK = 41, ROUTED_GUILD_NOTICE = 73;
	/** Alliance ranks (ClanPanel.rankNames): member, elder, deputy, head; and the clans an alliance holds. */
	public static final int GUILD_MEMBER = 0, GUILD_ELDER = 1, GUILD_DEPUTY = 2, GUILD_HEAD = 3, GUILD_CAPACITY = 8;
	/** Members of a team, the leader included. */
	static final int TEAM_SIZE = 5;
	static final int ROUTED_CHALLENGE_PUBLISH = 79, ROUTED_CHALLENGE_RECALL = 80, ROUTED_CHALLENGE_ACCEPT = 81,
			ROUTED_INVITE_AGREE = 82, ROUTED_INVITE_REFUSE = 83;
	/** Free attribute points a new role holds (the sheet's 'S' spends them). */
	public static final int START_POINTS = 5;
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

	/**
	 * After a successful enter-world (WorldPart.enter calls it): the session is in the world. A
	 * role in a clan gets 'L' (MainUser.onFamilyJoin: s32 clan id @4, u8 role @8) and 'Q' key 5
	 * (MainUser.onDataUpdate: u8 key @4, s32 value @5; familyRank = the clan role); a clan in an
	 * alliance, its alliance and rank (tellAllianceRank).
	 */
	public void enter(GameServer server, GameServer.Session s) {
		this.server = server;
		synchronized (sessions) {
			sessions.add(s);
		}
		Clan c = clanOf(s.role);
		if (c != null) {
			tellClanRole(s, c, c.roleOf(s.role));
			Alliance a = allianceOf(c);
			if (a != null) {
				tellAllianceRank(s, a, a.rankOf(s.role));
			}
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
		case 0x006A:
		case 0x006B:
		case 0x007D:
		case 0x007E:
		case 0x009E:
		case 0x009F:
			onClanToggle(s, cmd);
			return true;
		case 0x003A:
			onOwnSheet(s);
			return true;
		case 0x003B:
			return true;
		case 0x0053:
			onPoints(s, p);
			return true;
		case 0x900A:
			onUnequip(s, p);
			return true;
		case 0x00F5:
			onRelations(s, p);
			return true;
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
	 * link "[id]" of the text as [u8 2][u8 0][s16 0][s32 -1][s32 owner id][s16 item id][u8 quality]
	 * [u8 quality][name z] (a tap sends it back as TradeScreen's details button does: routed 26).
	 * The channel's message goes to every in-world session (whisper: type 1 to the target when
	 * logged in, and type 9 "you said to" to the sender).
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
			b.u8(2).u8(0).u16(0).u32(-1).u32(ownerId).u16(item).u8(t.quality).u8(t.quality).utf16z(t.name != null ? t.name : "?");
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
		case ROUTED_TEAM_KICK:
		case ROUTED_TEAM_LEAVE:
		case ROUTED_TEAM_LEAD:
			onTeamChange(s, p, sub);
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
		case ROUTED_CONTACT_ADD:
			onContactAdd(s, p);
			return true;
		case ROUTED_VIEW:
			onView(s, p);
			return true;
		case ROUTED_CLAN_INVITE:
			onClanInvite(s, p);
			return true;
		case ROUTED_CLAN_NOTICE:
			onClanNotice(s, p);
			return true;
		case ROUTED_CLAN_ROLE:
			onClanRole(s, p);
			return true;
		case ROUTED_CLAN_KICK:
			onClanKick(s, p);
			return true;
		case ROUTED_CLAN_DISSOLVE:
		case ROUTED_CLAN_LEAVE:
			onClanQuit(s, p, sub == ROUTED_CLAN_DISSOLVE);
			return true;
		case ROUTED_GUILD_INVITE:
			onGuildInvite(s, p);
			return true;
		case ROUTED_GUILD_ANSWER:
			onGuildAnswer(s, p);
			return true;
		case ROUTED_GUILD_NOTICE:
			onGuildNotice(s, p);
			return true;
		case ROUTED_GUILD_RANK:
			onGuildRank(s, p);
			return true;
		case ROUTED_GUILD_KICK:
			onGuildKick(s, p);
			return true;
		case ROUTED_GUILD_DISSOLVE:
		case ROUTED_GUILD_LEAVE:
			onGuildQuit(s, p, sub == ROUTED_GUILD_DISSOLVE);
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
	 * board's NPC does (the services window's 挑战 opens the world board, SystemPart). False when
	 * the role is not in the world here.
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

	/**
	 * Routed 12 put out, 13 leave, 14 hand over the lead (PlayerActionMenu 25, 21, 20 of the team
	 * menus, sendShortInt): s32 member role id @11. Only the leader puts out or hands over, to
	 * another member; leave takes the sender out. A hand-over tells the members in the world 'Y'
	 * 0x59 (s32 leader id @4). Otherwise they and the one gone get 'W' 0x57
	 * (StationScreen.removeStation: s32 role id @4; the one gone, or the last other member,
	 * clears the HUD) and, when the leader left, 'Y' for the next member. A team of one is no team.
	 */
	private void onTeamChange(GameServer.Session s, byte[] p, int sub) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role member = sub == ROUTED_TEAM_LEAVE ? s.role : roleById(Bytes.s32(p, 11));
		List<AccountStore.Role> team = null, told = null;
		AccountStore.Role leader = null;
		synchronized (this) {
			for (List<AccountStore.Role> t : teams) {
				if (t.contains(s.role)) {
					team = t;
				}
			}
			if (team == null || !team.contains(member)
					|| sub != ROUTED_TEAM_LEAVE && (team.get(0) != s.role || member == s.role)) {
				team = null;
			} else {
				told = new ArrayList<>(team);
				leader = team.get(0);
				team.remove(member);
				if (sub == ROUTED_TEAM_LEAD) {
					team.add(0, member);
				} else if (team.size() < 2) {
					teams.remove(team);
				}
				team = new ArrayList<>(team);
			}
		}
		if (team == null) {
			sendNotice(s, "你不是队长或者对方不在队伍中");
			return;
		}
		server.log("%s: team change %d on %s, now %d", s.role.name, sub, member.name, team.size());
		for (AccountStore.Role r : told) {
			GameServer.Session m = sessionOf(r);
			if (m == null) {
				continue;
			}
			if (sub != ROUTED_TEAM_LEAD) {
				tell(m, 0x57, new Bytes.Out().u32(roleId(member)));
			}
			if (team.contains(r) && team.size() > 1 && team.get(0) != leader) {
				tell(m, 0x59, new Bytes.Out().u32(roleId(team.get(0))));
			}
		}
	}

	// ---- contacts and clan ----

	/** A clan: its members with their roles, in joining order, and its notice. */
	public static final class Clan {
		public final int id;
		public final String name;
		public volatile String notice = "";
		final Map<AccountStore.Role, Integer> roles = new java.util.LinkedHashMap<>();

		Clan(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The members and their roles (a copy). */
		public synchronized Map<AccountStore.Role, Integer> members() {
			return new java.util.LinkedHashMap<>(roles);
		}

		public synchronized int roleOf(AccountStore.Role r) {
			Integer k = roles.get(r);
			return k == null ? -1 : k;
		}
	}

	private final List<Clan> clans = new ArrayList<>();
	private int nextClanId = 1;
	/** Contact lists of each role: 0-2 as ClanPanel's lists 40-42. */
	private final Map<AccountStore.Role, List<List<AccountStore.Role>>> contacts = new HashMap<>();
	/** Sessions whose contacts ('j') or clan ('}', once it held a clan) view is open (the client closes it with 'k' / '~'). */
	private final Set<GameServer.Session> contactViews = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
	private final Set<GameServer.Session> clanViews = java.util.Collections.newSetFromMap(new IdentityHashMap<>());

	/** Founds a clan led by leader (the stand-in's own API: tests seed clans with it). */
	public synchronized Clan foundClan(AccountStore.Role leader, String name) {
		Clan c = new Clan(nextClanId++, name);
		c.roles.put(leader, CLAN_LEADER);
		clans.add(c);
		return c;
	}

	/** Puts a role in a clan as a member (the stand-in's own API: tests seed clans with it). */
	public synchronized void addMember(Clan c, AccountStore.Role r) {
		synchronized (c) {
			c.roles.put(r, CLAN_MEMBER);
		}
	}

	/** The clan a role is in, or null. */
	public synchronized Clan clanOf(AccountStore.Role r) {
		for (Clan c : clans) {
			if (c.roleOf(r) >= 0) {
				return c;
			}
		}
		return null;
	}

	/**
	 * The services window's 家族 page (SystemPart: the name typed, 1-6 characters, not taken): a
	 * role in no clan founds one and leads it ('L' / 'Q', see tellClanRole); the leader of a clan in
	 * no alliance founds an alliance of it and heads it (each member in the world is told its
	 * alliance and rank, see tellAllianceRank). Returns what the founder is told.
	 */
	String found(GameServer.Session s, String name, boolean alliance) {
		Clan c = clanOf(s.role);
		String refusal = name.isEmpty() || name.length() > NAME_LENGTH ? "名称须为1-" + NAME_LENGTH + "个字"
				: !alliance && c != null ? "你已经有家族了"
				: alliance && (c == null || c.roleOf(s.role) != CLAN_LEADER) ? "只有族长可以创建帮派"
				: alliance && allianceOf(c) != null ? "你的家族已经有帮派了"
				: taken(name, alliance) ? "这个名称已经有人用了" : null;
		if (refusal != null) {
			return refusal;
		}
		server.log("%s founds %s %s", s.role.name, alliance ? "alliance" : "clan", name);
		if (!alliance) {
			tellClanRole(s, foundClan(s.role, name), CLAN_LEADER);
			return "家族\"" + name + "\"创建成功";
		}
		Alliance a = foundAlliance(c, name);
		for (AccountStore.Role r : c.members().keySet()) {
			GameServer.Session rs = sessionOf(r);
			if (rs != null) {
				tellAllianceRank(rs, a, a.rankOf(r));
			}
		}
		return "帮派\"" + name + "\"创建成功";
	}

	private synchronized boolean taken(String name, boolean alliance) {
		for (Clan c : clans) {
			if (!alliance && c.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		for (Alliance a : alliances) {
			if (alliance && a.name.equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/** Contact list kind (0-2) of a role (a copy). */
	public synchronized List<AccountStore.Role> contacts(AccountStore.Role r, int kind) {
		return new ArrayList<>(contactLists(r).get(kind));
	}

	private synchronized List<List<AccountStore.Role>> contactLists(AccountStore.Role r) {
		return contacts.computeIfAbsent(r, k -> {
			List<List<AccountStore.Role>> l = new ArrayList<>();
			for (int i = 0; i < 3; i++) {
				l.add(new ArrayList<>());
			}
			return l;
		});
	}

	private void tellClanRole(GameServer.Session s, Clan c, int role) {
		tell(s, 0x4C, new Bytes.Out().u32(c == null ? 0 : c.id).u8(Math.max(0, role)));
		tell(s, 0x51, new Bytes.Out().u8(5).u32(Math.max(0, role)));
	}

	/** The in-world sessions of a clan's members whose clan view is open. */
	private List<GameServer.Session> clanViewers(Clan c) {
		List<GameServer.Session> out = new ArrayList<>();
		for (AccountStore.Role r : c.members().keySet()) {
			GameServer.Session m = sessionOf(r);
			boolean open;
			synchronized (clanViews) {
				open = clanViews.contains(m);
			}
			if (m != null && open) {
				out.add(m);
			}
		}
		return out;
	}

	/**
	 * The client's view toggles: 'j' / 'k' the contacts (ClanPanel list page), '}' / '~' the clan,
	 * 0x9E / 0x9F the alliance (sendToggleA/B/C: cmd only). Opening the contacts sends each
	 * non-empty list as 'l' (ClanPanel.handleMemberRecord): u8 count @4, u8 kind @5, then per
	 * contact name z, level text in a 6-byte field, s32 role id, s16 BE online (1/0), u8 kind,
	 * u8 icon frame 0; then 0x806A. Opening the clan sends 0x807D u8 0 (no clan) or u8 1, then
	 * the clan's 0x80 and 0x81 (see clanDetail, clanMembers). The alliance: 0x809E u8 0 (none) or
	 * u8 1, then its 0xA1 and one 0xA2 a clan (see allianceDetail, allianceClan).
	 */
	private void onClanToggle(GameServer.Session s, int cmd) throws IOException {
		if (s.role == null) {
			return;
		}
		switch (cmd) {
		case 0x6A: {
			synchronized (contactViews) {
				contactViews.add(s);
			}
			List<List<AccountStore.Role>> lists;
			synchronized (this) {
				lists = new ArrayList<>();
				for (List<AccountStore.Role> l : contactLists(s.role)) {
					lists.add(new ArrayList<>(l));
				}
			}
			for (int kind = 0; kind < lists.size(); kind++) {
				if (!lists.get(kind).isEmpty()) {
					Bytes.Out b = new Bytes.Out().u8(lists.get(kind).size()).u8(kind);
					for (AccountStore.Role r : lists.get(kind)) {
						b.utf16z(r.name).utf16(String.valueOf(r.level), 6).u32(roleId(r))
								.u16BE(sessionOf(r) != null ? 1 : 0).u8(kind).u8(0);
					}
					server.reply(s, 0x6C, b);
				}
			}
			server.reply(s, 0x806A, new Bytes.Out());
			break;
		}
		case 0x7D: {
			Clan c = clanOf(s.role);
			synchronized (clanViews) {
				if (c != null) {
					clanViews.add(s);
				}
			}
			server.reply(s, 0x807D, new Bytes.Out().u8(c == null ? 0 : 1));
			if (c != null) {
				server.reply(s, 0x80, clanDetail(c));
				server.reply(s, 0x81, clanMembers(c));
			}
			break;
		}
		case 0x9E: {
			synchronized (allianceViews) {
				allianceViews.add(s);
			}
			Alliance a = allianceOf(s.role);
			server.reply(s, 0x809E, new Bytes.Out().u8(a == null ? 0 : 1));
			if (a != null) {
				server.reply(s, 0xA1, allianceDetail(a));
				for (Clan k : a.clans()) {
					server.reply(s, 0xA2, allianceClan(a, k, false));
				}
			}
			break;
		}
		case 0x9F:
			synchronized (allianceViews) {
				allianceViews.remove(s);
			}
			break;
		case 0x6B:
			synchronized (contactViews) {
				contactViews.remove(s);
			}
			break;
		case 0x7E:
			synchronized (clanViews) {
				clanViews.remove(s);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 0x80 (ClanPanel.handleClanDetail): name (18 bytes) @4, a second name (18) @22, s16 clan id
	 * @40, s16 members @42, s32 level @44, s32 funds @48, s32 funds limit @52, u8 members @56,
	 * u8 capacity @57, s16 rank @58 (-1 unranked), the notice z @60.
	 */
	private Bytes.Out clanDetail(Clan c) {
		int n = c.members().size();
		return new Bytes.Out().utf16(c.name, 18).utf16("", 18).u16(c.id).u16(n).u32(1).u32(0).u32(10000)
				.u8(n).u8(CLAN_CAPACITY).u16(-1).utf16z(c.notice);
	}

	/**
	 * 0x81 (ClanPanel.handleClanMemberList): s16 clan id @4, u8 0, u8 count @7, then per member
	 * s32 role id, s32 contribution (0), u8 role, u8 0, u8 icon frame 0, u8 online (1/0), name z.
	 */
	private Bytes.Out clanMembers(Clan c) {
		Map<AccountStore.Role, Integer> members = c.members();
		Bytes.Out b = new Bytes.Out().u16(c.id).u8(0).u8(members.size());
		for (Map.Entry<AccountStore.Role, Integer> e : members.entrySet()) {
			b.u32(roleId(e.getKey())).u32(0).u8(e.getValue()).u8(0).u8(0)
					.u8(sessionOf(e.getKey()) != null ? 1 : 0).utf16z(e.getKey().name);
		}
		return b;
	}

	/**
	 * Routed 17 (PlayerActionMenu 8 / 13 / 9): s32 role id @11, u8 list @17 (0, 1, 2). The role
	 * goes on the sender's list of that kind (a notice says so); an open contacts view gets it
	 * as 'q' (ClanPanel.handleMemberAdd): s32 id @4, s16 online @8, name (18) @10, level text (6)
	 * @28, u8 kind @34, u8 icon frame @35.
	 */
	private void onContactAdd(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 18) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		int kind = p[17];
		if (r == null || r == s.role || kind < 0 || kind > 2) {
			sendNotice(s, "对方不存在");
			return;
		}
		synchronized (this) {
			for (List<AccountStore.Role> l : contactLists(s.role)) {
				l.remove(r);
			}
			contactLists(s.role).get(kind).add(r);
		}
		sendNotice(s, "已将\"" + r.name + "\"加入" + new String[] { "好友", "仇人", "黑名单" }[kind]);
		boolean open;
		synchronized (contactViews) {
			open = contactViews.contains(s);
		}
		if (open) {
			server.reply(s, 0x71, new Bytes.Out().u32(roleId(r)).u16(sessionOf(r) != null ? 1 : 0).utf16(r.name, 18)
					.utf16(String.valueOf(r.level), 6).u8(kind).u8(0));
		}
	}

	/**
	 * Routed 20 (PlayerActionMenu 10, family invite): s32 role id @11. The sender must be the
	 * clan's leader or deputy, the invited role in no clan and the clan not full; the invited
	 * role then joins at once (the stand-in answers for it): it gets 'L' / 'Q' when in the world,
	 * the members' open clan views 0x82 (ClanPanel.handleMemberJoin: s32 id @4, s32 contribution
	 * @8, u8 role, u8 0, u8 icon, u8 online @12-15, name (18) @16, s16 clan id @34, s16 alliance
	 * id @36 (0: none); also to the alliance's viewers, see memberViewers), and the sender a notice.
	 */
	private void onClanInvite(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		Clan c = clanOf(s.role);
		String refusal = null;
		synchronized (this) {
			if (c == null || c.roleOf(s.role) < CLAN_DEPUTY) {
				refusal = "你不是族长或者副族长，不能招收家人";
			} else if (r == null || r == s.role) {
				refusal = "对方不存在";
			} else if (clanOf(r) != null) {
				refusal = "对方已经有家族了";
			} else if (c.members().size() >= CLAN_CAPACITY) {
				refusal = "家族人数已满";
			} else {
				synchronized (c) {
					c.roles.put(r, CLAN_MEMBER);
				}
			}
		}
		if (refusal != null) {
			sendNotice(s, refusal);
			return;
		}
		server.log("%s joins clan %s", r.name, c.name);
		GameServer.Session rs = sessionOf(r);
		Alliance a = allianceOf(c);
		if (rs != null) {
			tellClanRole(rs, c, CLAN_MEMBER);
			if (a != null) {
				tellAllianceRank(rs, a, GUILD_MEMBER);
			}
		}
		Bytes.Out join = new Bytes.Out().u32(roleId(r)).u32(0).u8(CLAN_MEMBER).u8(0).u8(0).u8(rs != null ? 1 : 0)
				.utf16(r.name, 18).u16(c.id).u16(a == null ? 0 : a.id);
		for (GameServer.Session m : memberViewers(c)) {
			tell(m, 0x82, join);
		}
		sendNotice(s, "\"" + r.name + "\"加入家族");
	}

	/**
	 * Routed 72 (ClanPanel 13, the leader publishes the notice): the notice z @11. Held, and sent
	 * to the members' open clan views as 0x7F (ClanPanel.handleClanInfoUpdate) u8 5 @4, the notice
	 * z @8.
	 */
	private void onClanNotice(GameServer.Session s, byte[] p) throws IOException {
		Clan c = clanOf(s.role);
		if (c == null || c.roleOf(s.role) != CLAN_LEADER) {
			sendNotice(s, "只有族长可以发布公告");
			return;
		}
		c.notice = Bytes.utf16z(p, 11);
		server.log("clan %s notice: %s", c.name, c.notice);
		Bytes.Out b = new Bytes.Out().u8(5).u8(0).u8(0).u8(0).utf16z(c.notice);
		for (GameServer.Session m : clanViewers(c)) {
			tell(m, 0x7F, b);
		}
	}

	/**
	 * Routed 25 (ClanPanel 104-106, the leader sets a member's role): s32 role id @11, u8 role @15
	 * (2 hands the leadership over: the leader becomes a member). Each changed member: 0x87 to
	 * the open clan views (ClanPanel.handleMemberRank: s32 id @4, s16 role @8, s16 0 @10), and
	 * 'L' / 'Q' to the member when in the world.
	 */
	private void onClanRole(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 16) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		int role = p[15];
		Clan c = clanOf(s.role);
		if (c == null || c.roleOf(s.role) != CLAN_LEADER || r == null || r == s.role || c.roleOf(r) < 0
				|| role < CLAN_MEMBER || role > CLAN_LEADER) {
			sendNotice(s, "你不能设置对方的职位");
			return;
		}
		synchronized (c) {
			c.roles.put(r, role);
			if (role == CLAN_LEADER) {
				c.roles.put(s.role, CLAN_MEMBER);
			}
		}
		server.log("clan %s: %s is now %d", c.name, r.name, role);
		List<AccountStore.Role> changed = new ArrayList<>();
		changed.add(r);
		if (role == CLAN_LEADER) {
			changed.add(s.role);
		}
		for (AccountStore.Role m : changed) {
			Bytes.Out b = new Bytes.Out().u32(roleId(m)).u16(c.roleOf(m)).u16(0);
			for (GameServer.Session v : clanViewers(c)) {
				tell(v, 0x87, b);
			}
			GameServer.Session ms = sessionOf(m);
			if (ms != null) {
				tellClanRole(ms, c, c.roleOf(m));
			}
		}
	}

	/**
	 * Routed 23 (ClanPanel 112, the leader kicks a member): s32 role id @11. The member leaves
	 * (see leave).
	 */
	private void onClanKick(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		Clan c = clanOf(s.role);
		if (c == null || c.roleOf(s.role) != CLAN_LEADER || r == null || r == s.role || c.roleOf(r) < 0) {
			sendNotice(s, "你不能逐出对方");
			return;
		}
		server.log("clan %s: %s is kicked", c.name, r.name);
		leave(c, r);
	}

	/**
	 * Routed 22 (dissolve) / 24 (leave), from dialog 12 (MessageDialog: s32 code @11, s16 the
	 * button tapped @15; 1 = yes). Dissolve: the leader's clan ends, every member leaves it.
	 * Leave: a member other than the leader leaves.
	 */
	private void onClanQuit(GameServer.Session s, byte[] p, boolean dissolve) throws IOException {
		if (p.length < 17 || Bytes.s16(p, 15) != 1) {
			return;
		}
		Clan c = clanOf(s.role);
		if (c == null || (c.roleOf(s.role) == CLAN_LEADER) != dissolve) {
			sendNotice(s, dissolve ? "只有族长可以解散家族" : "族长不能退出家族");
			return;
		}
		if (!dissolve) {
			leave(c, s.role);
			return;
		}
		server.log("clan %s is dissolved", c.name);
		Alliance a = allianceOf(c);
		if (a != null && holdsHead(a, c)) {
			dissolveAlliance(a);
		} else if (a != null) {
			quitAlliance(a, c);
		}
		List<AccountStore.Role> members = new ArrayList<>(c.members().keySet());
		java.util.Collections.reverse(members);
		for (AccountStore.Role r : members) {
			leave(c, r);
		}
		synchronized (this) {
			clans.remove(c);
		}
	}

	/**
	 * A member leaves a clan: the open clan views of the members (the one leaving included) get
	 * 0x83 (ClanPanel.handleMemberLeave: s32 id @4, s16 clan id @8, name z @10), then the one
	 * leaving, when in the world, 'K' (MainUser.onFamilyLeave) and 'Q' key 5 = 0 (and key 6 = 0:
	 * leaving the clan leaves its alliance; its viewers get the 0x83 too, see memberViewers).
	 */
	private void leave(Clan c, AccountStore.Role r) {
		List<GameServer.Session> viewers = memberViewers(c);
		Alliance a = allianceOf(c);
		if (a != null) {
			synchronized (a) {
				a.ranks.remove(r);
			}
		}
		synchronized (c) {
			c.roles.remove(r);
		}
		Bytes.Out b = new Bytes.Out().u32(roleId(r)).u16(c.id).utf16z(r.name);
		for (GameServer.Session v : viewers) {
			tell(v, 0x83, b);
		}
		GameServer.Session rs = sessionOf(r);
		if (rs != null) {
			tell(rs, 0x4B, new Bytes.Out());
			tell(rs, 0x51, new Bytes.Out().u8(5).u32(0));
			if (a != null) {
				tell(rs, 0x51, new Bytes.Out().u8(6).u32(0));
			}
		}
	}

	// ---- alliance ----

	/** An alliance (帮) of clans: each member's rank (ClanPanel.rankNames; 0 unless set), and its notice. */
	public static final class Alliance {
		public final int id;
		public final String name;
		public volatile String notice = "";
		final List<Clan> clans = new ArrayList<>();
		final Map<AccountStore.Role, Integer> ranks = new HashMap<>();

		Alliance(int id, String name) {
			this.id = id;
			this.name = name;
		}

		/** The clans (a copy), in joining order. */
		public synchronized List<Clan> clans() {
			return new ArrayList<>(clans);
		}

		/** A member's rank, or -1 when the role is in none of its clans. */
		public synchronized int rankOf(AccountStore.Role r) {
			for (Clan c : clans) {
				if (c.roleOf(r) >= 0) {
					return ranks.getOrDefault(r, GUILD_MEMBER);
				}
			}
			return -1;
		}
	}

	private final List<Alliance> alliances = new ArrayList<>();
	private int nextAllianceId = 1;
	/** Sessions whose alliance view (0x9E) is open. */
	private final Set<GameServer.Session> allianceViews = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
	/** Guild invites waiting for the invitee's answer: invitee -> inviter. */
	private final Map<AccountStore.Role, AccountStore.Role> guildInvites = new HashMap<>();

	/** Founds an alliance of one clan, whose leader is its head (the stand-in's own API: tests seed alliances with it). */
	public synchronized Alliance foundAlliance(Clan c, String name) {
		Alliance a = new Alliance(nextAllianceId++, name);
		a.clans.add(c);
		for (Map.Entry<AccountStore.Role, Integer> e : c.members().entrySet()) {
			if (e.getValue() == CLAN_LEADER) {
				a.ranks.put(e.getKey(), GUILD_HEAD);
			}
		}
		alliances.add(a);
		return a;
	}

	/** The alliance a clan is in, or null. */
	public synchronized Alliance allianceOf(Clan c) {
		for (Alliance a : alliances) {
			if (a.clans().contains(c)) {
				return a;
			}
		}
		return null;
	}

	/** The alliance a role is in (through its clan), or null. */
	public Alliance allianceOf(AccountStore.Role r) {
		Clan c = clanOf(r);
		return c == null ? null : allianceOf(c);
	}

	private static boolean holdsHead(Alliance a, Clan c) {
		for (AccountStore.Role r : c.members().keySet()) {
			if (a.rankOf(r) == GUILD_HEAD) {
				return true;
			}
		}
		return false;
	}

	private boolean clanViewOpen(GameServer.Session s) {
		synchronized (clanViews) {
			return clanViews.contains(s);
		}
	}

	/**
	 * A session's alliance and rank (a null: none): 'Q' key 6 (MainUser.onDataUpdate: guildRank)
	 * and, while its clan view is not loaded, 0x82 (MainUser.onHelperJoin: s32 alliance id @4, u8
	 * rank @8; with the clan view loaded the client reads 0x82 as a member join).
	 */
	private void tellAllianceRank(GameServer.Session s, Alliance a, int rank) {
		if (!clanViewOpen(s)) {
			tell(s, 0x82, new Bytes.Out().u32(a == null ? 0 : a.id).u8(Math.max(0, rank)));
		}
		tell(s, 0x51, new Bytes.Out().u8(6).u32(Math.max(0, rank)));
	}

	/** The in-world sessions of an alliance's members whose alliance view is open. */
	private List<GameServer.Session> allianceViewers(Alliance a) {
		List<GameServer.Session> out = new ArrayList<>();
		for (Clan c : a.clans()) {
			for (AccountStore.Role r : c.members().keySet()) {
				GameServer.Session m = sessionOf(r);
				boolean open;
				synchronized (allianceViews) {
					open = allianceViews.contains(m);
				}
				if (m != null && open) {
					out.add(m);
				}
			}
		}
		return out;
	}

	/**
	 * Who hears of a clan member's join (0x82) or leave (0x83): its clan's viewers, and the
	 * alliance's viewers whose clan view is loaded too (the client reads both only then).
	 */
	private List<GameServer.Session> memberViewers(Clan c) {
		List<GameServer.Session> out = clanViewers(c);
		Alliance a = allianceOf(c);
		if (a != null) {
			for (GameServer.Session v : allianceViewers(a)) {
				if (clanViewOpen(v) && !out.contains(v)) {
					out.add(v);
				}
			}
		}
		return out;
	}

	/**
	 * 0xA1 (ClanPanel.handleSubDetail): name (18) @4, a second name (18) @22, s16 alliance id @40,
	 * s16 members @42, s32 level @44, s32 funds @48, s32 funds limit @52, s32 prosperity @56, s32
	 * its limit @60, u8 clans @64, u8 clan capacity @65, s16 rank @66 (-1 unranked), notice z @68.
	 */
	private Bytes.Out allianceDetail(Alliance a) {
		List<Clan> cs = a.clans();
		int n = 0;
		for (Clan c : cs) {
			n += c.members().size();
		}
		return new Bytes.Out().utf16(a.name, 18).utf16("", 18).u16(a.id).u16(n).u32(1).u32(0).u32(10000).u32(0)
				.u32(1000).u8(cs.size()).u8(GUILD_CAPACITY).u16(-1).utf16z(a.notice);
	}

	/**
	 * 0xA2 (ClanPanel.handleSubMemberList), one a clan: its name (18) @4, s16 clan id @22, u8
	 * members @24, u8 joins @25 (1: it joins now), 2 bytes 0, then per member s32 role id, s32
	 * contribution (0), u8 clan role, u8 alliance rank, u8 icon frame 0, u8 online (1/0), name z.
	 */
	private Bytes.Out allianceClan(Alliance a, Clan c, boolean joins) {
		Map<AccountStore.Role, Integer> members = c.members();
		Bytes.Out b = new Bytes.Out().utf16(c.name, 18).u16(c.id).u8(members.size()).u8(joins ? 1 : 0).u8(0).u8(0);
		for (Map.Entry<AccountStore.Role, Integer> e : members.entrySet()) {
			b.u32(roleId(e.getKey())).u32(0).u8(e.getValue()).u8(Math.max(0, a.rankOf(e.getKey()))).u8(0)
					.u8(sessionOf(e.getKey()) != null ? 1 : 0).utf16z(e.getKey().name);
		}
		return b;
	}

	/**
	 * Routed 36 (PlayerActionMenu 11, 招帮众): s32 role id @11. The sender must be the head or a
	 * deputy, the invited role the leader of a clan in no alliance, the alliance not full. An
	 * invitee in the world is asked: 0x54 (GameConnection 'T': title, caption, question z, s16
	 * dialog 12, s32 alliance id, s16 0, s16 37, u8 1), whose buttons send routed 37; for one not
	 * in the world the stand-in answers yes.
	 */
	private void onGuildInvite(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		Alliance a = allianceOf(s.role);
		Clan c = r == null ? null : clanOf(r);
		String refusal = null;
		if (a == null || a.rankOf(s.role) < GUILD_DEPUTY) {
			refusal = "你不是帮主或者副帮主，不能招收帮众";
		} else if (r == null || r == s.role) {
			refusal = "对方不存在";
		} else if (c == null || c.roleOf(r) != CLAN_LEADER) {
			refusal = "对方不是族长";
		} else if (allianceOf(c) != null) {
			refusal = "对方的家族已经有帮派了";
		} else if (a.clans().size() >= GUILD_CAPACITY) {
			refusal = "帮派的家族数已满";
		}
		if (refusal != null) {
			sendNotice(s, refusal);
			return;
		}
		GameServer.Session rs = sessionOf(r);
		if (rs == null) {
			joinAlliance(a, c);
			sendNotice(s, "\"" + c.name + "\"家族加入帮派");
			return;
		}
		synchronized (guildInvites) {
			guildInvites.put(r, s.role);
		}
		server.reply(rs, 0x54, new Bytes.Out().utf16z("").utf16z("帮派邀请")
				.utf16z("\"" + s.role.name + "\"邀请你的家族加入帮派\"" + a.name + "\"")
				.u16(12).u32(a.id).u16(0).u16(ROUTED_GUILD_ANSWER).u8(1));
	}

	/** Routed 37 (the invitee's answer, dialog 12): s32 alliance id @11, s16 button @15 (1 yes). */
	private void onGuildAnswer(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 17) {
			return;
		}
		AccountStore.Role inviter;
		synchronized (guildInvites) {
			inviter = guildInvites.remove(s.role);
		}
		Alliance a = inviter == null ? null : allianceOf(inviter);
		Clan c = clanOf(s.role);
		if (a == null || a.id != Bytes.s32(p, 11) || c == null || c.roleOf(s.role) != CLAN_LEADER || allianceOf(c) != null) {
			return;
		}
		GameServer.Session is = sessionOf(inviter);
		if (Bytes.s16(p, 15) != 1) {
			if (is != null) {
				sendNotice(is, "\"" + s.role.name + "\"拒绝了你的邀请");
			}
			return;
		}
		joinAlliance(a, c);
		if (is != null) {
			sendNotice(is, "\"" + c.name + "\"家族加入帮派");
		}
	}

	/** A clan joins: the open alliance views get its 0xA2 (joins 1), its members in the world their alliance. */
	private void joinAlliance(Alliance a, Clan c) {
		List<GameServer.Session> viewers = allianceViewers(a);
		synchronized (a) {
			a.clans.add(c);
		}
		server.log("clan %s joins alliance %s", c.name, a.name);
		Bytes.Out b = allianceClan(a, c, true);
		for (GameServer.Session v : viewers) {
			tell(v, 0xA2, b);
		}
		for (AccountStore.Role r : c.members().keySet()) {
			GameServer.Session rs = sessionOf(r);
			if (rs != null) {
				tellAllianceRank(rs, a, GUILD_MEMBER);
			}
		}
	}

	/**
	 * Routed 73 (ClanPanel 23, the head publishes the notice): the notice z @11. Held, and sent to
	 * the open alliance views as 0xA0 (ClanPanel.handleSubInfoUpdate) u8 5 @4, the notice z @8.
	 */
	private void onGuildNotice(GameServer.Session s, byte[] p) throws IOException {
		Alliance a = allianceOf(s.role);
		if (a == null || a.rankOf(s.role) != GUILD_HEAD) {
			sendNotice(s, "只有帮主可以发布公告");
			return;
		}
		a.notice = Bytes.utf16z(p, 11);
		server.log("alliance %s notice: %s", a.name, a.notice);
		Bytes.Out b = new Bytes.Out().u8(5).u8(0).u8(0).u8(0).utf16z(a.notice);
		for (GameServer.Session v : allianceViewers(a)) {
			tell(v, 0xA0, b);
		}
	}

	/**
	 * Routed 41 (ClanPanel 107-110, the head sets a member's rank): s32 role id @11, s32 clan id
	 * @15, u8 rank @19 (3 hands the headship over: the head becomes a member). Each changed
	 * member: 0xA7 to the open alliance views (ClanPanel.handleSubRank: s32 id @4, s16 rank @8,
	 * s16 clan id @10), and its rank (tellAllianceRank) when in the world.
	 */
	private void onGuildRank(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 20) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		int rank = p[19];
		Alliance a = allianceOf(s.role);
		if (a == null || a.rankOf(s.role) != GUILD_HEAD || r == null || r == s.role || a.rankOf(r) < 0
				|| rank < GUILD_MEMBER || rank > GUILD_HEAD) {
			sendNotice(s, "你不能设置对方的职位");
			return;
		}
		synchronized (a) {
			a.ranks.put(r, rank);
			if (rank == GUILD_HEAD) {
				a.ranks.put(s.role, GUILD_MEMBER);
			}
		}
		server.log("alliance %s: %s is now %d", a.name, r.name, rank);
		List<AccountStore.Role> changed = new ArrayList<>();
		changed.add(r);
		if (rank == GUILD_HEAD) {
			changed.add(s.role);
		}
		for (AccountStore.Role m : changed) {
			Bytes.Out b = new Bytes.Out().u32(roleId(m)).u16(a.rankOf(m)).u16(clanOf(m).id);
			for (GameServer.Session v : allianceViewers(a)) {
				tell(v, 0xA7, b);
			}
			GameServer.Session ms = sessionOf(m);
			if (ms != null) {
				tellAllianceRank(ms, a, a.rankOf(m));
			}
		}
	}

	/** Routed 39 (ClanPanel 111, the head kicks a clan): s32 clan id @11, not the head's own clan (see quitAlliance). */
	private void onGuildKick(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		Alliance a = allianceOf(s.role);
		Clan c = null;
		for (Clan k : a == null ? new ArrayList<Clan>() : a.clans()) {
			if (k.id == Bytes.s32(p, 11)) {
				c = k;
			}
		}
		if (a == null || a.rankOf(s.role) != GUILD_HEAD || c == null || holdsHead(a, c)) {
			sendNotice(s, "你不能逐出对方的家族");
			return;
		}
		server.log("alliance %s: clan %s is kicked", a.name, c.name);
		quitAlliance(a, c);
	}

	/**
	 * Routed 38 (dissolve) / 40 (leave), from dialog 12: s32 code @11, s16 button @15 (1 yes).
	 * Dissolve: the head's alliance ends, every clan leaves it. Leave: the leader of a clan
	 * other than the head's takes it out.
	 */
	private void onGuildQuit(GameServer.Session s, byte[] p, boolean dissolve) throws IOException {
		if (p.length < 17 || Bytes.s16(p, 15) != 1) {
			return;
		}
		Alliance a = allianceOf(s.role);
		Clan c = clanOf(s.role);
		if (a == null || (dissolve ? a.rankOf(s.role) != GUILD_HEAD : c.roleOf(s.role) != CLAN_LEADER || holdsHead(a, c))) {
			sendNotice(s, dissolve ? "只有帮主可以解散帮派" : "只有族长可以带领家族退出帮派，帮主的家族不能退出");
			return;
		}
		if (dissolve) {
			dissolveAlliance(a);
		} else {
			quitAlliance(a, c);
		}
	}

	private void dissolveAlliance(Alliance a) {
		server.log("alliance %s is dissolved", a.name);
		List<Clan> cs = a.clans();
		java.util.Collections.reverse(cs);
		for (Clan c : cs) {
			quitAlliance(a, c);
		}
		synchronized (this) {
			alliances.remove(a);
		}
	}

	/**
	 * A clan leaves: the open alliance views (its own members' included) get 0xA3
	 * (ClanPanel.handleMemberKicked: s16 alliance id @4, s16 clan id @6, the clan's name z @8; a
	 * viewer's own clan resets its view); its members lose their ranks and, in the world, their
	 * alliance (tellAllianceRank null).
	 */
	private void quitAlliance(Alliance a, Clan c) {
		List<GameServer.Session> viewers = allianceViewers(a);
		Map<AccountStore.Role, Integer> members = c.members();
		synchronized (a) {
			a.clans.remove(c);
			a.ranks.keySet().removeAll(members.keySet());
		}
		Bytes.Out b = new Bytes.Out().u16(a.id).u16(c.id).utf16z(c.name);
		for (GameServer.Session v : viewers) {
			tell(v, 0xA3, b);
		}
		for (AccountStore.Role r : members.keySet()) {
			GameServer.Session rs = sessionOf(r);
			if (rs != null) {
				tellAllianceRank(rs, null, 0);
			}
		}
	}

	// ---- character sheet ----

	/** A role's sheet as the stand-in holds it: base attributes, free points, gear, mount, mentor. */
	public static final class Sheet {
		/** The six base attributes (DisciplePanel's 14-19). */
		public final short[] base = { 10, 10, 10, 10, 10, 10 };
		public volatile int points = START_POINTS;
		/** Worn gear: sheet slot (0-18) -> item template id (ItemPart templates). */
		public final Map<Integer, Integer> worn = new java.util.TreeMap<>();
		/** The mount's name, or null for none. */
		public volatile String mount;
		public volatile int mountLevel = 1;
		public volatile AccountStore.Role mentor;
		public final List<AccountStore.Role> apprentices = new ArrayList<>();
	}

	private final Map<AccountStore.Role, Sheet> sheets = new HashMap<>();

	/** A role's sheet (the stand-in's own API: tests seed and check it). */
	public synchronized Sheet sheet(AccountStore.Role r) {
		return sheets.computeIfAbsent(r, k -> new Sheet());
	}

	/** Makes mentor the mentor of apprentice (the stand-in's own API). */
	public synchronized void mentor(AccountStore.Role mentor, AccountStore.Role apprentice) {
		sheet(apprentice).mentor = mentor;
		sheet(mentor).apprentices.add(apprentice);
	}

	/** ':' (DisciplePanel opens on the player's own sheet): the attributes 0x803A (see stats), the sheet 0x807C (see sheetOf). */
	private void onOwnSheet(GameServer.Session s) throws IOException {
		if (s.role != null) {
			server.reply(s, 0x803A, stats(s.role));
			server.reply(s, 0x807C, sheetOf(s.role));
		}
	}

	/**
	 * 0x900A in the world (DisciplePanel 42 卸下, GameConnection.sendByte; GameServer hands it here):
	 * u8 sheet slot @4. The worn item goes into the bag (ItemPart.give: 0x19), then the sheet 0x807C.
	 * A full bag keeps it worn, with a notice.
	 */
	private void onUnequip(GameServer.Session s, byte[] p) throws IOException {
		if (s.role == null || p.length < 5) {
			return;
		}
		Sheet h = sheet(s.role);
		boolean room = server.items.holdings(s.role).freeSlot() >= 0;
		Integer t;
		synchronized (h) {
			t = room ? h.worn.remove((int) p[4]) : null;
		}
		if (!room) {
			sendNotice(s, "背包已满");
		} else if (t != null) {
			server.items.give(s.role.name, t, 1);
		}
		server.log("%s unequips slot %d: %s", s.role.name, p[4], t);
		server.reply(s, 0x807C, sheetOf(s.role));
	}

	/**
	 * 0x803A (DisciplePanel.applyStats): s32 attack min @4, max @8, s32 defence min @12, max @16,
	 * s32 speed @20, s32 hit @24, s16 dodge @28, s16 crit @30, s16 free points @32, the six base
	 * attributes s16 @34-45, s16 stamina @46. Attack and defence follow the base attributes.
	 */
	private Bytes.Out stats(AccountStore.Role r) {
		Sheet h = sheet(r);
		synchronized (h) {
			Bytes.Out b = new Bytes.Out().u32(h.base[0] * 2).u32(h.base[0] * 3).u32(h.base[2] * 2).u32(h.base[2] * 3)
					.u32(100 + h.base[1]).u32(90 + h.base[1]).u16(h.base[1]).u16(h.base[5]).u16(h.points);
			for (short v : h.base) {
				b.u16(v);
			}
			return b.u16(500);
		}
	}

	/**
	 * 'S' (DisciplePanel 13, sendShortArray): six s16 points @4-15 added to the base attributes. A
	 * negative part, or more than the free points, is refused with a notice; either way the
	 * attributes 0x803A follow.
	 */
	private void onPoints(GameServer.Session s, byte[] p) throws IOException {
		if (s.role == null || p.length < 16) {
			return;
		}
		Sheet h = sheet(s.role);
		boolean ok = true;
		synchronized (h) {
			int sum = 0;
			for (int i = 0; i < 6; i++) {
				int v = Bytes.s16(p, 4 + i * 2);
				ok &= v >= 0;
				sum += v;
			}
			if (ok && sum <= h.points) {
				for (int i = 0; i < 6; i++) {
					h.base[i] += Bytes.s16(p, 4 + i * 2);
				}
				h.points -= sum;
			} else {
				ok = false;
			}
		}
		if (!ok) {
			sendNotice(s, "属性点不足");
		}
		server.log("%s spends attribute points: %d left", s.role.name, h.points);
		server.reply(s, 0x803A, stats(s.role));
	}

	/**
	 * Routed 16 (DisciplePanel on another player): s32 role id @11. Reply 0x807C (see sheetOf).
	 */
	private void onView(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 15) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 11));
		if (r == null) {
			sendNotice(s, "对方不存在");
			return;
		}
		server.reply(s, 0x807C, sheetOf(r));
	}

	/**
	 * 0x807C, a role's sheet (DisciplePanel.applyPlayerInfo): s32 id @4, name (18) @8, u8 faction @26, u8 0, s16 look
	 * @28 (5001: the client's own male look, 5002 female), u8 0 (no extra layers), u8 riding,
	 * 3 x s16 0, s16 level @38; @40 (applyDiscipleSlots): u8 0, u8 0, s16 0, s16 0, u8 class
	 * (0-5), u8 0 (all slots), then per slot 0-18 u8 slot, s8 kind (-1 empty; else u8 quality,
	 * u8 0, u8 0, u8 0, s16 icon frame set, s16 1, name z), then 19 x s16 0 (badges); then the
	 * mount (applyEquipment): s16 look frame set (0 none; else s16 level, s32 0, six s16, name z).
	 */
	private Bytes.Out sheetOf(AccountStore.Role r) {
		Sheet h = sheet(r);
		Bytes.Out b = new Bytes.Out().u32(roleId(r)).utf16(r.name, 18).u8(1).u8(0).u16(r.sex == 2 ? 5002 : 5001)
				.u8(0).u8(0).u16(0).u16(0).u16(0).u16(r.level).u8(0).u8(0).u16(0).u16(0)
				.u8(Math.max(0, Math.min(5, r.job - 1))).u8(0);
		synchronized (h) {
			for (int slot = 0; slot < 19; slot++) {
				Integer t = h.worn.get(slot);
				if (t == null) {
					b.u8(slot).u8(-1);
				} else {
					ItemPart.Item i = ItemPart.template(t);
					b.u8(slot).u8(i.kind).u8(i.quality).u8(0).u8(0).u8(0).u16(SHEET_ICON).u16(1).utf16z(i.name);
				}
			}
			for (int k = 0; k < 19; k++) {
				b.u16(0);
			}
			if (h.mount == null) {
				b.u16(0);
			} else {
				b.u16(SHEET_MOUNT).u16(h.mountLevel).u32(0).u16(100).u16(20).u16(20).u16(150).u16(5).u16(5).utf16z(h.mount);
			}
		}
		return b;
	}

	/** Frame sets of an equipment's icon and a mount's look (tools/assets_social.py). */
	static final int SHEET_ICON = 3010, SHEET_MOUNT = 3011;

	/**
	 * 0xF5 (sendIntOnly): s32 role id @4. Reply 0x80F5 (DisciplePanel.applyDiscipleList): s32 id
	 * @4, u8 faction @8, u8 title @9, s16 alliance @10 (0: none), s16 clan id @12 (then the clan's
	 * name z and u8 role), s32 renown, s32 mentor: -1 none, 0 = apprentices follow (u8 count, per
	 * apprentice s32 id, name z, s32 level or -1 offline), else the mentor's id and name z; then
	 * s32 honour, s32, s32 merit, s32 kills.
	 */
	private void onRelations(GameServer.Session s, byte[] p) throws IOException {
		if (p.length < 8) {
			return;
		}
		AccountStore.Role r = roleById(Bytes.s32(p, 4));
		if (r == null) {
			return;
		}
		Sheet h = sheet(r);
		Clan c = clanOf(r);
		Bytes.Out b = new Bytes.Out().u32(roleId(r)).u8(1).u8(0).u16(0);
		if (c == null) {
			b.u16(0);
		} else {
			b.u16(c.id).utf16z(c.name).u8(c.roleOf(r));
		}
		b.u32(0);
		synchronized (h) {
			if (h.mentor != null) {
				b.u32(roleId(h.mentor)).utf16z(h.mentor.name);
			} else if (!h.apprentices.isEmpty()) {
				int n = Math.min(2, h.apprentices.size());
				b.u32(0).u8(n);
				for (AccountStore.Role a : h.apprentices.subList(0, n)) {
					b.u32(roleId(a)).utf16z(a.name).u32(sessionOf(a) != null ? a.level : -1);
				}
			} else {
				b.u32(-1);
			}
		}
		b.u32(0).u32(0).u32(100).u32(0);
		server.reply(s, 0x80F5, b);
	}
}
