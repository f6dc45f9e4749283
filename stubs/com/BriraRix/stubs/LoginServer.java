package com.BriraRix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * STAND-IN for the game's login (account) server, which is not rebuilt here. It exists only so
 * the client's SocketClient can run against this machine: it checks a login against the accounts
 * held in memory (made by GameServer's register) and answers with the server list, which names
 * the GameServer stand-in. Loopback only.
 *
 * Framing (SocketClient): [u32 LE total length][u16 LE cmd][payload], numbers LE, text UTF-16LE.
 * Requests handled:
 *   0x0001 login -> 0xF001 (result 0 + server list, or 0xE004 wrong account/password); the
 *                   connection is ended after the reply.
 * Every layout is in /work/notes/protocol.md.
 */
public final class LoginServer extends TcpStub {
	public static final int DEFAULT_PORT = 7102;

	/** 0xF001 results the client reads as a short at offset 6. */
	static final short OK = 0;
	static final short BANNED = (short) 0xE003;
	static final short WRONG_PASSWORD = (short) 0xE004;

	private final AccountStore accounts;
	private final String gameHost;
	private final int gamePort;

	/**
	 * @param port     port to listen on (loopback), 0 for any
	 * @param accounts the accounts to check logins against
	 * @param gameHost host of the game/gateway server the server list names
	 * @param gamePort its port
	 */
	public LoginServer(int port, AccountStore accounts, String gameHost, int gamePort) {
		super("LoginServer", port);
		this.accounts = accounts;
		this.gameHost = gameHost;
		this.gamePort = gamePort;
	}

	@Override
	protected void serve(Socket socket, DataInputStream in, OutputStream out) throws IOException {
		while (true) {
			byte[] p = readFrame(in, 1 << 20);
			if (p == null) {
				return;
			}
			int cmd = Bytes.u16(p, 4);
			switch (cmd) {
			case 0x0001:
				onLogin(p, out);
				// The reply ends the connection: the client's reader stays on this socket until it
				// ends, and the next login connects anew.
				return;
			default:
				log("no handler for cmd 0x%04X (%d bytes): %s", cmd, p.length, Bytes.hex(p, 64));
				break;
			}
		}
	}

	/**
	 * cmd 1 (SocketClient.login): [6] resolution, [7] language, s32 userId @8, s32 resource
	 * version @12, s16 screen scale @16, account UTF-16 @18 (18 bytes), password @36 (18 bytes),
	 * "MODEL|MSISDN=number" UTF-16 zero-terminated @54.
	 */
	private void onLogin(byte[] p, OutputStream out) throws IOException {
		if (p.length < 54) {
			log("login too short (%d bytes)", p.length);
			return;
		}
		String account = Bytes.utf16(p, 18, 18);
		String password = Bytes.utf16(p, 36, 18);
		String device = p.length > 54 ? Bytes.utf16z(p, 54) : "";
		AccountStore.Account a = accounts.check(account, password);
		log("login %s from %s: %s", account, device, a != null ? "ok" : "wrong account or password");
		Bytes.Out body = new Bytes.Out();
		if (a == null) {
			body.u16(WRONG_PASSWORD);
		} else {
			body.u16(OK);
			appendServerList(body);
		}
		send(out, frame(0xF001, body));
	}

	/**
	 * Server list (read by MapScene from offset 8): u16 count, s16 selected row, then per server:
	 * u16 id, u16 port, u8 status icon frame (kind), u8 button frame (layer), u8 name frame (flagE),
	 * u8 load icon frame (flagF), u8 open (flagG: MapScene shows a 0 as closed, frame 3 and not
	 * touchable; any other value takes the frames above and can be chosen), host ASCII
	 * zero-terminated.
	 */
	private void appendServerList(Bytes.Out body) {
		body.u16(1); // one server: the GameServer stand-in
		body.u16(0); // row 0 is preselected
		body.u16(1).u16(gamePort).u8(0).u8(0).u8(0).u8(0).u8(1).asciiz(gameHost);
	}

	/** [u32 LE total length][u16 LE cmd][body]. */
	static byte[] frame(int cmd, Bytes.Out body) {
		byte[] b = body.toArray();
		byte[] p = new byte[6 + b.length];
		Bytes.put32(p, 0, p.length);
		Bytes.put16(p, 4, cmd);
		System.arraycopy(b, 0, p, 6, b.length);
		return p;
	}
}
