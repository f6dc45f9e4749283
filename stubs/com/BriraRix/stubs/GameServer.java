package com.BriraRix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.List;

/**
 * STAND-IN for the game's gateway/game server, which is not rebuilt here. It exists only so the
 * client's GameConnection can run against this machine: it answers each request with the reply
 * the client's handler reads, built from the request and from what it holds in memory (the
 * accounts and roles in an AccountStore). Loopback only.
 *
 * Framing (GameConnection): [u16 LE total length][u16 LE cmd][payload]; numbers LE, text UTF-16LE
 * (fixed-width fields zero-padded, or zero-terminated), hosts ASCII zero-terminated. A reply's cmd
 * is the request's cmd | 0x8000.
 * Requests handled (one method each, dispatched in {@link #handle}):
 *   0x0001 gateway login   -> 0x8001 result + role list
 *   0x0002 register        -> 0x8002
 *   0x0003 create role     -> 0x8003 result + the new role
 *   0x0006 enter world     -> 0x8006 (+ the world entry packets, see {@link #sendWorldEntry})
 *   0x00E8 change password -> 0x80E8
 *   0x00F6 delete role     -> 0x80F6
 *   0x900A latency probe   -> 0x900A echo (in the world: unequip, SocialPart)
 *   0x2007 leave world     -> no reply
 *   0x000C move and the other in-world requests -> WorldPart (and the other parts)
 * Anything else is logged and gets no reply. To add an in-world request: add a case to
 * {@link #handle} and a method taking (Session, packet).
 * Every layout is in /work/notes/protocol.md.
 */
public final class GameServer extends TcpStub {
	public static final int DEFAULT_PORT = 7101;

	// 0x8001 results
	static final int LOGIN_OK = 0;
	static final int LOGIN_BAD_CREDENTIALS = 3;
	// 0x8002 results
	static final int REGISTER_OK = 0;
	static final int REGISTER_INVALID = 3;
	static final int REGISTER_EXISTS = 4;
	// 0x8003 results
	static final int CREATE_OK = 0;
	static final int CREATE_BAD_CREDENTIALS = 3;
	static final int CREATE_NAME_TAKEN = 4;
	static final int CREATE_BAD_NAME = 14;
	/** No result of its own in the client: shown as "unknown error". */
	static final int CREATE_NO_FREE_SLOT = 1;
	// 0x8006 results
	static final int ENTER_OK = 0;
	static final int ENTER_NO_ROLE = 1;
	static final int ENTER_BAD_CREDENTIALS = 2;

	/** Bytes of a role name field (8 chars + terminator). */
	static final int NAME_FIELD = 18;

	private final AccountStore accounts;

	/**
	 * @param port     port to listen on (loopback), 0 for any
	 * @param accounts accounts and roles (shared with the LoginServer stand-in)
	 */
	public GameServer(int port, AccountStore accounts) {
		super("GameServer", port);
		this.accounts = accounts;
	}

	public AccountStore getAccounts() {
		return accounts;
	}

	/** One connection's state. A client opens a new connection for most steps before the world. */
	public static final class Session {
		final OutputStream out;
		AccountStore.Account account;
		AccountStore.Role role;
		boolean inWorld;
		/** Where the role is, as last reported by the client. */
		int mapId;
		int x;
		int y;
		/**
		 * Set by a before-the-world reply: the server ends the connection after it, as the client
		 * expects (its reader stays on the old socket until that one ends, and the next step
		 * connects anew).
		 */
		boolean hangUp;
		/** The connection, to end it (GameServer.dropWorldConnections). */
		Socket socket;

		Session(OutputStream out) {
			this.out = out;
		}
	}

	/** The open connections, to end the in-world ones (dropWorldConnections). */
	private final java.util.Set<Session> open = java.util.concurrent.ConcurrentHashMap.newKeySet();
	/** Every successful enter-world, as "role/step" (step 0 role select, 1 create, 2 reconnect, 3 redirect). */
	private final List<String> entries = new java.util.concurrent.CopyOnWriteArrayList<>();

	/** The successful enter-world requests so far, as "role/step", oldest first. */
	public List<String> entries() {
		return new java.util.ArrayList<>(entries);
	}

	/**
	 * Ends the connection of every session in the world, as a network drop does (for tests of the
	 * client's reconnect). Returns how many were ended.
	 */
	public int dropWorldConnections() {
		int n = 0;
		for (Session s : open) {
			if (s.inWorld && s.socket != null) {
				closeQuietly(s.socket);
				n++;
			}
		}
		return n;
	}

	/** As dropWorldConnections, after the first bytes of a packet: a drop in the middle of one. */
	public int dropWorldConnections(byte[] head) throws IOException {
		for (Session s : open) {
			if (s.inWorld) {
				send(s.out, head);
			}
		}
		return dropWorldConnections();
	}

	/**
	 * Sends every in-world connection a redirect to this stand-in's own address (the host and port
	 * it listens on), as a server handing the role on to another host does: cmd 0x22 (the client
	 * enters again with step 3) or 0x2006 (step 0). Layout: host UTF-16 zero-terminated @4 (field
	 * of 34 bytes), port @38: s16 LE for 0x22, s16 BE for 0x2006 (as the client reads them).
	 * Returns how many were sent.
	 */
	public int redirectWorldConnections(int cmd) throws IOException {
		int n = 0;
		for (Session s : open) {
			if (s.inWorld) {
				Bytes.Out body = new Bytes.Out().utf16(getHost(), 34);
				reply(s, cmd, cmd == 0x2006 ? body.u16BE(getPort()) : body.u16(getPort()));
				n++;
			}
		}
		return n;
	}

	/** How many connections are open, in the world or not. */
	public int openConnections() {
		return open.size();
	}

	/** How many open connections are in the world (a log out leaves it: 0x2007). */
	public int worldConnections() {
		int n = 0;
		for (Session s : open) {
			if (s.inWorld) {
				n++;
			}
		}
		return n;
	}

	@Override
	protected void serve(Socket socket, DataInputStream in, OutputStream out) throws IOException {
		Session s = new Session(out);
		s.socket = socket;
		open.add(s);
		try {
			serveSession(s, in);
		} finally {
			open.remove(s);
		}
	}

	private void serveSession(Session s, DataInputStream in) throws IOException {
		byte[] head = new byte[2];
		while (true) {
			in.readFully(head);
			int length = Bytes.u16(head, 0);
			if (length < 4) {
				log("bad length %d, closing", length);
				return;
			}
			byte[] p = new byte[length];
			p[0] = head[0];
			p[1] = head[1];
			in.readFully(p, 2, length - 2);
			handle(s, Bytes.u16(p, 2), p);
			if (s.hangUp) {
				return;
			}
		}
	}

	/** The dispatch: one case, one method per request. */
	private void handle(Session s, int cmd, byte[] p) throws IOException {
		switch (cmd) {
		case 0x0001:
			onGatewayLogin(s, p);
			break;
		case 0x0002:
			onRegister(s, p);
			break;
		case 0x0003:
			onCreateRole(s, p);
			break;
		case 0x0006:
			onEnterWorld(s, p);
			break;
		case 0x00E8:
			onChangePassword(s, p);
			break;
		case 0x00F6:
			onDeleteRole(s, p);
			break;
		case 0x900A:
			if (s.inWorld && s.role != null) social.handle(this, s, cmd, p); else onLatencyProbe(s, p);
			break;
		case 0x2007:
			onLeaveWorld(s, p);
			break;
		default:
			for (Part part : parts) {
				if (part.handle(this, s, cmd, p)) {
					return;
				}
			}
			log("no handler for cmd 0x%04X (%d bytes): %s", cmd, p.length, Bytes.hex(p, 48));
			break;
		}
	}

	/** The requests of one area of the game, answered by a part of this stand-in. */
	interface Part {
		/** Answers cmd when it is this part's; false otherwise. */
		boolean handle(GameServer server, Session s, int cmd, byte[] p) throws IOException;
	}

	final WorldPart world = new WorldPart();
	final ItemPart items = new ItemPart();
	final SystemPart system = new SystemPart();
	final SocialPart social = new SocialPart();
	final MapPart map = new MapPart();
	private final Part[] parts = { world, map, items, social, system };

	// ---- before the world ----

	/**
	 * 0x0001 (sendGatewayLogin), 57 bytes: account UTF-16 @4 (34 bytes), password @38 (18 bytes),
	 * u8 resolution @56. Reply 0x8001: s16 result @4; on 0 also the role list (see appendRoleList).
	 */
	private void onGatewayLogin(Session s, byte[] p) throws IOException {
		if (!need(p, 56)) {
			return;
		}
		String account = Bytes.utf16(p, 4, 34);
		AccountStore.Account a = accounts.check(account, Bytes.utf16(p, 38, 18));
		log("gateway login %s: %s", account, a != null ? "ok" : "bad credentials");
		Bytes.Out body = new Bytes.Out();
		if (a == null) {
			body.u16(LOGIN_BAD_CREDENTIALS);
		} else {
			s.account = a;
			body.u16(LOGIN_OK);
			appendRoleList(body, a);
		}
		reply(s, 0x8001, body);
		s.hangUp = true;
	}

	/** u8 count @6, u8 0 @7, then one role record each (RoleSelectScene reads from offset 6). */
	private void appendRoleList(Bytes.Out body, AccountStore.Account a) {
		List<AccountStore.Role> roles = accounts.roles(a);
		body.u8(roles.size()).u8(0);
		for (AccountStore.Role r : roles) {
			appendRole(body, r);
		}
	}

	/**
	 * One role record (the role list and 0x8003 use it): u16 level, u16 game port, u16 x3 sprite
	 * sheet keys (0 = none), u16 class, u8 frame, u8 sex, name UTF-16 (18 bytes, zero-padded),
	 * game host ASCII zero-terminated, named as a server with several lines does: a name, then the
	 * address of each line, comma-separated (the client connects to the name, or to the line saved
	 * under that name by its latency test, and lists the lines in that test). Two lines, both this
	 * stand-in on loopback (it listens on the loopback address only).
	 */
	private void appendRole(Bytes.Out body, AccountStore.Role r) {
		body.u16(r.level).u16(getPort()).u16(0).u16(0).u16(0).u16(r.job).u8(0).u8(r.sex);
		body.utf16(r.name, NAME_FIELD).asciiz("localhost," + getHost() + ",localhost");
	}

	/**
	 * 0x0002 (sendCreateAccount), 92 bytes: account UTF-16 @4 (34 bytes), password @38 (18 bytes),
	 * phone @56 (32 bytes), u8 resolution @88, u8 language @89, s16 screen scale @90.
	 * Reply 0x8002: s16 result @4, account UTF-16 @6 (34 bytes), password @40 (18 bytes).
	 */
	private void onRegister(Session s, byte[] p) throws IOException {
		if (!need(p, 88)) {
			return;
		}
		String account = Bytes.utf16(p, 4, 34);
		String password = Bytes.utf16(p, 38, 18);
		String phone = Bytes.utf16(p, 56, 32);
		int result;
		if (!AccountStore.isValidCredential(account) || !AccountStore.isValidCredential(password)) {
			result = REGISTER_INVALID;
		} else if (!accounts.register(account, password, phone)) {
			result = REGISTER_EXISTS;
		} else {
			result = REGISTER_OK;
		}
		log("register %s (phone %s): result %d", account, phone, result);
		reply(s, 0x8002, new Bytes.Out().u16(result).utf16(account, 34).utf16(password, 18));
		s.hangUp = true;
	}

	/**
	 * 0x0003 (sendServerLogin), 78 bytes: u8 class @4, u8 sex @5, u8 0 @6, u8 resolution @7,
	 * account UTF-16 @8 (34 bytes), password @42 (18 bytes), role name @60 (18 bytes).
	 * Reply 0x8003: s16 result @4; on 0 the new role's record @6 (port @8, name @20, host @38),
	 * with which the client enters the world.
	 */
	private void onCreateRole(Session s, byte[] p) throws IOException {
		if (!need(p, 78)) {
			return;
		}
		int job = Bytes.u8(p, 4);
		int sex = Bytes.u8(p, 5);
		String account = Bytes.utf16(p, 8, 34);
		String name = Bytes.utf16(p, 60, NAME_FIELD);
		AccountStore.Account a = accounts.check(account, Bytes.utf16(p, 42, 18));
		AccountStore.Role r = null;
		int result;
		if (a == null) {
			result = CREATE_BAD_CREDENTIALS;
		} else if (!isValidRoleName(name)) {
			result = CREATE_BAD_NAME;
		} else if (accounts.roleNameTaken(name)) {
			result = CREATE_NAME_TAKEN;
		} else if ((r = accounts.addRole(a, name, sex, job)) == null) {
			result = CREATE_NO_FREE_SLOT;
		} else {
			result = CREATE_OK;
			s.account = a;
		}
		log("create role %s (class %d, sex %d) for %s: result %d", name, job, sex, account, result);
		Bytes.Out body = new Bytes.Out().u16(result);
		if (r != null) {
			appendRole(body, r);
		}
		reply(s, 0x8003, body);
		s.hangUp = true;
	}

	/** 2-8 chars, no control chars or spaces (the client checks the rest before sending). */
	static boolean isValidRoleName(String name) {
		if (name.length() < 2 || name.length() > 8) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c <= 32 || c == 127) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 0x00F6 (sendRegister, the delete-role request), 58 bytes: account UTF-16 @4 (18 bytes),
	 * password @22 (18 bytes), role name @40 (18 bytes).
	 * Reply 0x80F6: s16 result @4 (0 = deleted), role name UTF-16 zero-terminated @6.
	 */
	private void onDeleteRole(Session s, byte[] p) throws IOException {
		if (!need(p, 58)) {
			return;
		}
		String account = Bytes.utf16(p, 4, 18);
		String name = Bytes.utf16(p, 40, NAME_FIELD);
		AccountStore.Account a = accounts.check(account, Bytes.utf16(p, 22, 18));
		boolean deleted = a != null && accounts.deleteRole(a, name);
		log("delete role %s of %s: %s", name, account, deleted ? "deleted" : "refused");
		reply(s, 0x80F6, new Bytes.Out().u16(deleted ? 0 : 1).utf16z(name));
		s.hangUp = true;
	}

	// ---- entering and leaving the world ----

	/**
	 * 0x0006 (sendEnterWorld), 120 bytes: account UTF-16 @4 (34 bytes), password @38 (18 bytes),
	 * role name @56 (18 bytes), 16-byte control code @74, s32 login step @92 (0 role select,
	 * 1 after create, 2 reconnect, 3 redirect), s64 0 @96, s16 map x @104, s16 map y @106,
	 * u8 resolution @108, u8 language @109, s16 screen scale @110, s32 program version @112,
	 * s32 resource version @116.
	 * Reply 0x8006: u8 result @4, u8 "load the locally saved character data" @5 (always 0);
	 * on 0 the world entry packets follow.
	 */
	private void onEnterWorld(Session s, byte[] p) throws IOException {
		if (!need(p, 92)) {
			return;
		}
		String account = Bytes.utf16(p, 4, 34);
		String name = Bytes.utf16(p, 56, NAME_FIELD);
		int step = p.length >= 96 ? Bytes.s32(p, 92) : 0;
		AccountStore.Account a = accounts.check(account, Bytes.utf16(p, 38, 18));
		AccountStore.Role r = a != null ? accounts.findRole(a, name) : null;
		int result = a == null ? ENTER_BAD_CREDENTIALS : r == null ? ENTER_NO_ROLE : ENTER_OK;
		log("enter world %s/%s (step %d): result %d", account, name, step, result);
		reply(s, 0x8006, new Bytes.Out().u8(result).u8(0));
		if (result == ENTER_OK) {
			if (p.length >= 108) {
				s.x = Bytes.s16(p, 104);
				s.y = Bytes.s16(p, 106);
			}
			s.account = a;
			s.role = r;
			s.inWorld = true;
			entries.add(r.name + "/" + step);
			sendWorldEntry(s);
		}
	}

	/**
	 * What the server sends after a successful 0x8006: the map-enter packet (0x16) and the role's
	 * data. Its layouts are those of the client's local player class (MainUser); until those are
	 * settled nothing more is sent here.
	 */
	private void sendWorldEntry(Session s) throws IOException {
		world.enter(this, s);
	}

	/** 0x2007 (sendHeartbeatOff), 4 bytes: the client leaves and closes the connection. No reply. */
	private void onLeaveWorld(Session s, byte[] p) {
		log("%s leaves the world", s.role != null ? s.role.name : "?");
		s.inWorld = false;
	}

	// ---- in the world: WorldPart (moves 0x000C and the rest) ----

	// ---- account and system ----

	/**
	 * 0x00E8 (sendAccountInfo), 88 bytes: account UTF-16 @4 (34 bytes), new password @38 (18 bytes),
	 * phone @56 (32 bytes). Reply 0x80E8: s16 result @4 (0 = changed), new password UTF-16
	 * zero-terminated @6. Only the account this connection logged in with can be changed.
	 */
	private void onChangePassword(Session s, byte[] p) throws IOException {
		if (!need(p, 88)) {
			return;
		}
		String account = Bytes.utf16(p, 4, 34);
		String password = Bytes.utf16(p, 38, 18);
		String phone = Bytes.utf16(p, 56, 32);
		boolean ok = s.account != null && s.account.name.equals(account)
				&& AccountStore.isValidCredential(password);
		if (ok) {
			accounts.changePassword(s.account, password, phone);
		}
		log("change password of %s: %s", account, ok ? "changed" : "refused");
		reply(s, 0x80E8, new Bytes.Out().u16(ok ? 0 : 1).utf16z(ok ? password : ""));
	}

	/** 0x900A (sendByte), 5 bytes: u8 probe index @4. Reply: the same 5 bytes. */
	private void onLatencyProbe(Session s, byte[] p) throws IOException {
		if (!need(p, 5)) {
			return;
		}
		reply(s, 0x900A, new Bytes.Out().u8(p[4]));
	}

	// ---- helpers ----

	private boolean need(byte[] p, int length) {
		if (p.length < length) {
			log("cmd 0x%04X too short: %d bytes, %d needed", Bytes.u16(p, 2), p.length, length);
			return false;
		}
		return true;
	}

	/** Sends [u16 total length][u16 cmd][body] on the session's connection. */
	void reply(Session s, int cmd, Bytes.Out body) throws IOException {
		send(s.out, frame(cmd, body));
	}

	static byte[] frame(int cmd, Bytes.Out body) {
		byte[] b = body.toArray();
		if (b.length + 4 > 0xFFFF) {
			throw new IllegalArgumentException("packet too long for a u16 length: " + (b.length + 4));
		}
		byte[] p = new byte[4 + b.length];
		Bytes.put16(p, 0, p.length);
		Bytes.put16(p, 2, cmd);
		System.arraycopy(b, 0, p, 4, b.length);
		return p;
	}
}
