package com.BriraRix.scene;

import com.BriraRix.MainActivity;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public final class GameConnection extends Thread {
	public static String serverHost;
	public static int serverPort;
	public static String loginServerId;
	public static int loginServerPort;
	public String host;
	public int port;
	String accountName;
	String password;
	String extraField;
	String playerName;
	private int readOffset;
	int reconnectCount = 0;
	GameView playerHandler;
	protected byte status;
	GameScene2 gameHandler;
	protected Socket socket;
	protected InputStream input;
	protected OutputStream output;
	boolean loggedIn;
	byte mode;
	boolean connected;
	private byte[] headerBuf;
	private byte[] packetBuf;
	private int packetLength;
	byte flag;
	int counter;
	MainUser player;

	public final boolean sendRaw(byte[] buf) {
		try {
			this.output.write(buf);
			this.output.flush();
			return true;
		} catch (Exception ex) {
			this.closeConnection(false);
		}
		return false;
	}

	public final boolean sendShortInt(short hi, int lo) {
		byte[] payload = new byte[4];
		writeInt(lo, payload, 0);
		return sendRoutedPacket((short) 0, hi, (byte) 1, payload);
	}

	public final boolean sendShortShortLongByte(short hi, short mid, long lo, byte extra) {
		byte[] buf = new byte[17];
		writeShort((short) 17, buf, 0);
		writeChar('×', buf, 2);
		writeShort(hi, buf, 4);
		writeShort(mid, buf, 6);
		writeLong(lo, buf, 8);
		buf[16] = extra;
		return sendRaw(buf);
	}

	public final boolean sendRoutedPacket(short target, short mapId, byte mode, byte[] payload) {
		int size = 11;
		if (payload != null) {
			size += payload.length;
		}
		byte[] buf = new byte[size];
		writeShort((short) size, buf, 0);
		writeChar('\u0007', buf, 2);
		writeShort((short) this.player.mapId, buf, 4);
		writeShort(mapId, buf, 6);
		writeShort(target, buf, 8);
		buf[10] = mode;
		if (payload != null) {
			System.arraycopy(payload, 0, buf, 11, payload.length);
		}
		return this.sendRaw(buf);
	}

	public final boolean sendShortShortLong(short hi, short mid, long lo) {
		byte[] buf = new byte[16];
		writeShort((short) 16, buf, 0);
		writeChar('Ö', buf, 2);
		writeShort(hi, buf, 4);
		writeShort(mid, buf, 6);
		writeLong(lo, buf, 8);
		return sendRaw(buf);
	}

	public final boolean sendShortBytes(short mode, byte[] payload) {
		int size = 6;
		if (payload != null) {
			size += payload.length;
		}
		byte[] buf = new byte[size];
		writeShort((short) size, buf, 0);
		writeChar('7', buf, 2);
		writeShort(mode, buf, 4);
		if (payload != null) {
			System.arraycopy(payload, 0, buf, 6, payload.length);
		}
		return sendRaw(buf);
	}

	public final boolean sendShortArray(short[] words) {
		byte[] buf = new byte[16];
		writeShort((short) 16, buf, 0);
		writeChar('S', buf, 2);
		int pos = 4;
		for (int i = 0; i < 6; i++) {
			writeShort(words[i], buf, pos);
			pos += 2;
		}
		return sendRaw(buf);
	}

	public final boolean sendShortByteB(short mode, byte value) {
		byte[] buf = new byte[7];
		writeShort((short) 7, buf, 0);
		writeChar('\b', buf, 2);
		writeShort(mode, buf, 4);
		buf[6] = value;
		return sendRaw(buf);
	}

	public final boolean sendThrottled(PlayerRecord task, byte[] payload) {
		boolean sent = false;
		long now = System.currentTimeMillis();
		if (now - task.timeB > 1000L) {
			task.timeB = now;
			sent = this.sendRoutedPacket(task.levelC, (short) 0, (byte) 0, payload);
		}
		return sent;
	}

	public final boolean sendToggleA(boolean on) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		if (on) {
			writeChar('j', buf, 2);
		} else {
			writeChar('k', buf, 2);
		}
		buf[4] = -1;
		return sendRaw(buf);
	}

	public final boolean sendToggleB(boolean on) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		if (on) {
			writeChar('}', buf, 2);
		} else {
			writeChar('~', buf, 2);
		}
		buf[4] = -1;
		return sendRaw(buf);
	}

	public final boolean sendToggleC(boolean on) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		if (on) {
			writeChar('\u009e', buf, 2);
		} else {
			writeChar('\u009f', buf, 2);
		}
		buf[4] = -1;
		return sendRaw(buf);
	}

	public final boolean sendRequestD() {
		byte[] buf = new byte[4];
		writeShort((short) 4, buf, 0);
		writeChar('&', buf, 2);
		return sendRaw(buf);
	}

	public final boolean sendRequestE() {
		byte[] buf = new byte[4];
		writeShort((short) 4, buf, 0);
		writeChar('\u8060', buf, 2);
		return sendRaw(buf);
	}

	public final boolean sendIntC(int value) {
		byte[] payload = new byte[4];
		writeInt(value, payload, 0);
		return sendRoutedPacket((short) 0, (short) 50, (byte) 1, payload);
	}

	public final boolean sendShortByte(short id, byte value) {
		byte[] buf = new byte[7];
		writeShort((short) 7, buf, 0);
		writeChar('ð', buf, 2);
		writeShort(id, buf, 4);
		buf[6] = value;
		return sendRaw(buf);
	}

	final boolean sendItemQuery(GroundItem item) {
		byte[] buf = new byte[9];
		writeShort((short) 9, buf, 0);
		writeChar('É', buf, 2);
		writeInt(item.frameWidth, buf, 4);
		buf[8] = item.slot;
		return sendRaw(buf);
	}

	public final boolean sendPosition(int x, int y) {
		byte[] buf = new byte[18];
		writeShort((short) 18, buf, 0);
		writeChar('\f', buf, 2);
		writeShort((short) x, buf, 4);
		writeShort((short) y, buf, 6);
		writeLong(System.currentTimeMillis(), buf, 8);
		writeShort((short) this.player.mapId, buf, 16);
		return sendRaw(buf);
	}

	public final boolean sendLongIntByte(long id, int level, byte mode) {
		byte[] buf = new byte[17];
		writeShort((short) 17, buf, 0);
		writeChar('a', buf, 2);
		writeLong(id, buf, 4);
		writeInt(level, buf, 12);
		buf[16] = mode;
		return sendRaw(buf);
	}

	public final boolean sendEntityAction(byte type, short itemIndex, Unit target) {
		byte[] buf = new byte[33];
		writeShort((short) 33, buf, 0);
		writeChar('\u0013', buf, 2);
		writeShort(itemIndex, buf, 4);
		buf[6] = type;
		buf[7] = target.kind;
		if (target.kind == 10) {
			writeShort(target.offsetX, buf, 8);
			writeShort(target.offsetY, buf, 10);
		} else {
			writeLong(target.uid, buf, 8);
		}
		writeLong(System.currentTimeMillis(), buf, 16);
		buf[24] = 0;
		return sendRaw(buf);
	}

	public final boolean sendPlayerRequest(byte slot, ImageInfo data) {
		byte[] buf = new byte[8];
		writeShort((short) 8, buf, 0);
		writeChar('R', buf, 2);
		buf[4] = data.kind;
		buf[5] = slot;
		writeShort(data.frameWidth, buf, 6);
		return sendRaw(buf);
	}

	public final boolean sendGatewayLogin(ItemInfo info, String username, String pass, Action callback) {
		byte[] buf = new byte[57];
		writeShort((short) 57, buf, 0);
		writeChar('\u0001', buf, 2);
		byte[] userBytes = toUnicodeBytes(username);
		System.arraycopy(userBytes, 0, buf, 4, userBytes.length);
		byte[] passBytes = toUnicodeBytes(pass);
		System.arraycopy(passBytes, 0, buf, 38, passBytes.length);
		buf[56] = GameView.resolutionLevel;
		TimedTipDialog.show("正在连接服务器...", callback);
		if (connectToHost(info.text, info.height)) {
			GameConnection.loginServerId = info.text;
			GameConnection.loginServerPort = info.height;
			try {
				this.output.write(buf);
				this.output.flush();
				this.accountName = username;
				this.password = pass;
				TimedTipDialog.show("正在加载角色列表...", callback);
				return true;
			} catch (IOException e) {
				closeConnection(false);
			}
		}
		TimedTipDialog.dismiss();
		callback.count(2);
		return false;
	}

	public final boolean sendCreateAccount(String username, String pass, String other, Action callback) {
		byte[] buf = new byte[92];
		TimedTipDialog.show("正在连接服务器...", callback);
		writeShort((short) 92, buf, 0);
		writeChar('\u0002', buf, 2);
		byte[] userBytes = toUnicodeBytes(username);
		System.arraycopy(userBytes, 0, buf, 4, userBytes.length);
		byte[] passBytes = toUnicodeBytes(pass);
		System.arraycopy(passBytes, 0, buf, 38, passBytes.length);
		byte[] otherBytes = toUnicodeBytes(other);
		System.arraycopy(otherBytes, 0, buf, 56, otherBytes.length);
		buf[88] = GameView.resolutionLevel;
		buf[89] = GameView.languageCode;
		writeShort(GameView.screenScale, buf, 90);
		boolean ok;
		try {
			this.closeConnection(false);
			if (this.connectToHost(GameConnection.serverHost, GameConnection.serverPort)) {
				this.output.write(buf);
				this.output.flush();
				this.accountName = username;
				this.password = pass;
				this.extraField = other;
				TimedTipDialog.show("正在创建账号...", callback);
				ok = true;
			} else {
				this.closeConnection(false);
				TimedTipDialog.dismiss();
				callback.count(2);
				ok = false;
			}
		} catch (Exception ex) {
			this.closeConnection(false);
			TimedTipDialog.dismiss();
			callback.count(2);
			ok = false;
		}
		return ok;
	}

	public final void sendAccountInfo(String newName, String newPass) {
		byte[] buf = new byte[88];
		writeShort((short) 88, buf, 0);
		writeChar('è', buf, 2);
		writeUnicodeString(this.accountName, buf, 4);
		writeUnicodeString(newName, buf, 38);
		writeUnicodeString(newPass, buf, 56);
		this.sendRaw(buf);
	}

	public final void sendLong(long value) {
		byte[] buf = new byte[12];
		writeShort((short) 12, buf, 0);
		writeChar('ô', buf, 2);
		writeLong(value, buf, 4);
		this.sendRaw(buf);
	}

	public final void sendByte(byte value) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		writeChar('\u900a', buf, 2);
		buf[4] = value;
		this.sendRaw(buf);
	}

	public final void sendPing() {
		byte[] buf = new byte[4];
		writeShort((short) 4, buf, 0);
		writeChar('d', buf, 2);
		this.sendRaw(buf);
	}

	/** Marks (or clears) that a request waits for the server's answer; kept in flag (1 = waiting). */
	public final void setWaiting(boolean waiting) {
		this.flag = (byte) (waiting ? 1 : 0);
	}

	public final void sendChar(char id) {
		byte[] buf = new byte[4];
		writeShort((short) 4, buf, 0);
		writeChar(id, buf, 2);
		this.sendRaw(buf);
	}

	public final void sendHeartbeatOff() {
		if (this.loggedIn) {
			byte[] buf = new byte[4];
			writeShort((short) 4, buf, 0);
			writeChar('\u2007', buf, 2);
			try {
				this.output.write(buf);
				this.output.flush();
				this.closeConnection(true);
			} catch (Exception e) {
				this.closeConnection(false);
				MessageDialog.showInSlot("", "", (byte) 0);
			}
		}
	}

	public final void sendByteC(byte value) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		writeChar('\u00ad', buf, 2);
		buf[4] = value;
		this.sendRaw(buf);
	}

	public final void sendByteE(byte value) {
		byte[] buf = new byte[6];
		writeShort((short) 6, buf, 0);
		writeShort((short) 81, buf, 2);
		buf[5] = value;
		this.sendRaw(buf);
	}

	final void sendIntOnly(int value) {
		byte[] buf = new byte[8];
		writeShort((short) 8, buf, 0);
		writeChar('õ', buf, 2);
		writeInt(value, buf, 4);
		this.sendRaw(buf);
	}

	public final void sendIntByte(int value, byte mode) {
		byte[] buf = new byte[9];
		writeShort((short) 9, buf, 0);
		writeChar('®', buf, 2);
		writeInt(value, buf, 4);
		buf[8] = mode;
		this.sendRaw(buf);
	}

	final boolean sendInt(int value) {
		byte[] buf = new byte[8];
		writeShort((short) 8, buf, 0);
		writeChar('Ê', buf, 2);
		writeInt(value, buf, 4);
		return this.sendRaw(buf);
	}

	final void sendIntByteB(int value, byte mode) {
		byte[] buf = new byte[9];
		writeShort((short) 9, buf, 0);
		writeChar('ò', buf, 2);
		writeInt(value, buf, 4);
		buf[8] = mode;
		this.sendRaw(buf);
	}

	public final boolean sendTimedByte(long value, byte mode) {
		boolean sent = false;
		byte[] buf = new byte[13];
		if (this.connected && this.loggedIn) {
			writeShort((short) 13, buf, 0);
			writeChar('\u000e', buf, 2);
			writeLong(value, buf, 4);
			buf[12] = mode;
			sent = this.sendRaw(buf);
		}
		return sent;
	}

	final void sendItemDrop(GroundItem item) {
		byte[] buf = new byte[7];
		writeShort((short) 7, buf, 0);
		writeChar('î', buf, 2);
		writeShort(item.frameWidth, buf, 4);
		buf[6] = item.slot;
		this.sendRaw(buf);
	}

	final void sendItemMove(GroundItem item, byte mode) {
		byte[] buf = new byte[8];
		writeShort((short) 8, buf, 0);
		writeChar('ï', buf, 2);
		writeShort(item.frameWidth, buf, 4);
		buf[6] = item.slot;
		buf[7] = mode;
		this.sendRaw(buf);
	}

	public final void sendServerLogin(String name, byte current, byte total, Action notifier) {
		byte[] buf = new byte[78];
		writeShort((short) 78, buf, 0);
		writeChar('\u0003', buf, 2);
		buf[4] = total;
		buf[5] = current;
		buf[6] = 0;
		buf[7] = GameView.resolutionLevel;
		byte[] accountBytes = toUnicodeBytes(accountName);
		System.arraycopy(accountBytes, 0, buf, 8, accountBytes.length);
		byte[] passBytes = toUnicodeBytes(password);
		System.arraycopy(passBytes, 0, buf, 42, passBytes.length);
		byte[] nameBytes = toUnicodeBytes(name);
		System.arraycopy(nameBytes, 0, buf, 60, nameBytes.length);
		TimedTipDialog.show("正在连接服务器..", notifier);
		try {
			this.closeConnection(false);
			if (this.connectToHost(GameConnection.loginServerId, GameConnection.loginServerPort)) {
				this.output.write(buf);
				this.output.flush();
				TimedTipDialog.show("正在创建角色..", notifier);
			} else {
				this.closeConnection(false);
				notifier.count(2);
			}
		} catch (Exception e) {
			this.closeConnection(false);
			notifier.count(2);
		}
	}

	public final void sendShort(short value) {
		byte[] buf = new byte[8];
		writeShort((short) 8, buf, 0);
		writeChar('æ', buf, 2);
		writeShort(value, buf, 4);
		writeShort((short) 10, buf, 6);
		this.sendRaw(buf);
	}

	public final boolean sendByteD(byte mode) {
		byte[] buf = new byte[5];
		writeShort((short) 5, buf, 0);
		writeChar('ì', buf, 2);
		buf[4] = mode;
		return this.sendRaw(buf);
	}

	public final boolean sendShortOnly(short mode) {
		byte[] buf = new byte[6];
		writeShort((short) 6, buf, 0);
		writeChar('H', buf, 2);
		writeShort(mode, buf, 4);
		return sendRaw(buf);
	}

	public final boolean sendShortC(short mode) {
		byte[] buf = new byte[6];
		writeShort((short) 6, buf, 0);
		writeChar('6', buf, 2);
		writeShort(mode, buf, 4);
		return this.sendRaw(buf);
	}

	public final boolean sendShortD(short mode) {
		byte[] buf = new byte[6];
		writeShort((short) 6, buf, 0);
		writeChar('C', buf, 2);
		writeShort(mode, buf, 4);
		return this.sendRaw(buf);
	}

	public final boolean sendNamedRequest(byte op, int level, String name) {
		int size = name.length() * 2 + 6 + 2;
		if (op == 1) {
			size += 4;
		}
		byte[] buf = new byte[size];
		writeShort((short) size, buf, 0);
		writeChar('\u0004', buf, 2);
		buf[4] = op;
		int pos;
		if (op == 1) {
			writeInt(level, buf, 6);
			pos = 10;
		} else {
			pos = 6;
		}
		writeUnicodeString(name, buf, pos);
		return sendRaw(buf);
	}

	// Tries each comma-separated host; the first one may be replaced by a locally cached address.
	private boolean connectToHost(String primary, int port) {
		String[] resolved = primary.split(",");
		byte[] cachedHost = readFile(resolved[0]);
		if (cachedHost != null) {
			resolved[0] = readAsciiString(cachedHost, 0);
		} else {
			resolved[0] = resolveHostAddress(resolved[0]);
		}
		for (int i = 0; i < resolved.length; ++i) {
			try {
				if (i <= 0 || !resolved[i].equalsIgnoreCase(resolved[0])) {
					this.socket = new Socket();
					this.socket.connect(new InetSocketAddress(resolved[i], port), 30000);
					this.host = resolved[i];
					this.port = port;
					this.socket.setTcpNoDelay(true);
					this.socket.setSoLinger(true, 5);
					this.input = this.socket.getInputStream();
					this.output = this.socket.getOutputStream();
					this.connected = true;
					return true;
				}
			} catch (Exception e) {
				this.closeConnection(false);
				continue;
			}
		}
		return false;
	}

	public final boolean connectSocket(String host) {
		try {
			this.socket = new Socket();
			this.socket.connect(new InetSocketAddress(host, this.port), 30000);
			this.socket.setTcpNoDelay(true);
			this.socket.setSoLinger(true, 5);
			this.input = this.socket.getInputStream();
			this.output = this.socket.getOutputStream();
			this.connected = true;
		} catch (Exception e) {
			this.closeConnection(false);
		}
		return true;
	}

	protected final void closeConnection(boolean clearLogin) {
		// A packet cut short by the drop goes with it; the next connection starts at a header.
		this.readOffset = 0;
		this.packetLength = 2;
		try {
			if (clearLogin) {
				this.loggedIn = false;
			}
			this.connected = false;
			if (this.output != null) {
				this.output.close();
			}
			this.output = null;
			if (this.input != null) {
				this.input.close();
			}
			this.input = null;
			if (this.socket != null) {
				this.socket.close();
			}
			this.socket = null;
			this.connected = false;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	public final boolean sendEnterWorld(String name, String host, int port, int loginStep, Action notifier) {
		TimedTipDialog.show("正在连接服务器", notifier);
		// The connection in use (a redirect comes on it) is closed before the new one replaces it.
		this.closeConnection(false);
		if (!this.connectToHost(host, port)) {
			this.closeConnection(false);
			if (this.reconnectCount == 0) {
				TimedTipDialog.dismiss();
				notifier.count(2);
			}
			return false;
		}
		try {
			GameConnection.serverHost = host;
			GameConnection.serverPort = port;
			if (loginStep == 0 || loginStep == 1) {
				TimedTipDialog.show("", notifier);
			} else if (loginStep == 2) {
				TimedTipDialog.show("网络断开，正在重连中:" + this.reconnectCount, notifier);
			} else if (loginStep == 3) {
				TimedTipDialog.show("", notifier);
			}
		} catch (Exception e) {
			this.closeConnection(false);
			if (this.reconnectCount == 0) {
				TimedTipDialog.dismiss();
				notifier.count(2);
			}
			return false;
		}
		byte[] buf = new byte[120];
		writeShort((short) 120, buf, 0);
		writeChar('\u0006', buf, 2);
		byte[] accountBytes = toUnicodeBytes(this.accountName);
		System.arraycopy(accountBytes, 0, buf, 4, accountBytes.length);
		byte[] passBytes = toUnicodeBytes(this.password);
		System.arraycopy(passBytes, 0, buf, 38, passBytes.length);
		byte[] nameBytes = toUnicodeBytes(name);
		System.arraycopy(nameBytes, 0, buf, 56, nameBytes.length);
		this.playerName = name;
		System.arraycopy(GameView.gameData, 0, buf, 74, GameView.gameData.length);
		writeInt(loginStep, buf, 92);
		writeLong(0L, buf, 96);
		writeShort(this.player.tileX, buf, 104);
		writeShort(this.player.tileY, buf, 106);
		buf[108] = GameView.resolutionLevel;
		buf[109] = GameView.languageCode;
		writeShort(GameView.screenScale, buf, 110);
		writeInt(ResourceClient.userId, buf, 112);
		writeInt(ResourceClient.savedVersion, buf, 116);
		try {
			this.output.write(buf);
			this.output.flush();
			this.connected = true;
			return true;
		} catch (Exception e) {
			this.closeConnection(false);
			TimedTipDialog.dismiss();
			if (notifier != null) {
				notifier.count(2);
			}
			return false;
		}
	}

	public static final char toChar(byte hi, byte lo) {
		int h = hi;
		int l = lo;
		if (h < 0) {
			h += 256;
		}
		if (l < 0) {
			l += 256;
		}
		return (char) ((h << 8) + l);
	}

	public static short readShort(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		return (short) (b0 + (b1 << 8));
	}

	public static final int readInt24(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		int b2 = buf[off + 2];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		if (b2 < 0) {
			b2 += 256;
		}
		return (b0 << 16) + (b1 << 8) + b2 - 16777216;
	}

	public static final int readIntBigEndian(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		int b2 = buf[off + 2];
		int b3 = buf[off + 3];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		if (b2 < 0) {
			b2 += 256;
		}
		if (b3 < 0) {
			b3 += 256;
		}
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	public static int readIntLittleEndian(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		int b2 = buf[off + 2];
		int b3 = buf[off + 3];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		if (b2 < 0) {
			b2 += 256;
		}
		if (b3 < 0) {
			b3 += 256;
		}
		return b0 + (b1 << 8) + (b2 << 16) + (b3 << 24);
	}

	public static int readInt(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		int b2 = buf[off + 2];
		int b3 = buf[off + 3];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		if (b2 < 0) {
			b2 += 256;
		}
		if (b3 < 0) {
			b3 += 256;
		}
		return (b0 << 24) + (b1 << 16) + (b2 << 8) + b3;
	}

	public static long readLong(byte[] buf, int off) {
		long result = 0L;
		for (int i = off + 7; i >= off; --i) {
			int b = buf[i];
			if (b < 0) {
				b += 256;
			}
			result = (result << 8) + b;
		}
		return result;
	}

	public static String readUnicodeString(byte[] buf, int off, int byteCount) {
		char[] out = new char[byteCount / 2];
		int end = off + byteCount;
		int idx = 0;
		while (off < end) {
			int b0 = buf[off];
			int b1 = buf[off + 1];
			if (b0 < 0) {
				b0 += 256;
			}
			if (b1 < 0) {
				b1 += 256;
			}
			out[idx] = (char) (b0 + (b1 << 8));
			off += 2;
			++idx;
		}
		return new String(out);
	}

	public static String readAsciiString(byte[] buf, int off) {
		int cap = 256;
		char[] out = new char[cap];
		int len = 0;
		int limit = buf.length;
		while (off < limit && (out[len++] = (char) buf[off]) != '\u0000') {
			if (len == cap) {
				char[] expanded = new char[cap + 256];
				System.arraycopy(out, 0, expanded, 0, cap);
				cap += 256;
				out = expanded;
			}
			++off;
		}
		if (len > 1) {
			if (out[len - 1] == '\u0000') {
				--len;
			}
			return new String(out, 0, len);
		}
		return null;
	}

	public static short readUnsignedByte(byte[] buf, int off) {
		return (short) (buf[off] >= 0 ? buf[off] : buf[off] + 256);
	}

	public static String readTerminatedString(byte[] buf, int off, int stop) {
		int cap = 256;
		char[] out = new char[cap];
		int len = 0;
		int limit = buf.length;
		while (off < limit) {
			int hi = buf[off];
			int lo = buf[off + 1];
			if (hi < 0) {
				hi += 256;
			}
			if (lo < 0) {
				lo += 256;
			}
			out[len] = (char) (hi + (lo << 8));
			if (out[len] == '\u0000') {
				break;
			}
			++len;
			if (len == stop) {
				break;
			}
			if (len == cap) {
				char[] expanded = new char[cap + 256];
				System.arraycopy(out, 0, expanded, 0, cap);
				cap += 256;
				out = expanded;
			}
			off += 2;
		}
		return len > 0 ? new String(out, 0, len) : null;
	}

	public static String readUnicodeZString(byte[] buf, int off) {
		int cap = 256;
		char[] out = new char[cap];
		int len = 0;
		int limit = buf.length;
		while (off < limit) {
			int hi = buf[off];
			int lo = buf[off + 1];
			if (hi < 0) {
				hi += 256;
			}
			if (lo < 0) {
				lo += 256;
			}
			out[len++] = (char) (hi + (lo << 8));
			if (out[len - 1] == '\u0000') {
				break;
			}
			if (len == cap) {
				char[] expanded = new char[cap + 256];
				System.arraycopy(out, 0, expanded, 0, cap);
				cap += 256;
				out = expanded;
			}
			off += 2;
		}
		return len > 1 ? new String(out, 0, len - 1) : "";
	}

	public static void writeShort(short src, byte[] buf, int off) {
		buf[off] = (byte) (src & 255);
		buf[off + 1] = (byte) (src >>> 8 & 255);
	}

	// Writes UTF-16LE text followed by a two-byte terminator; returns the bytes written.
	public static int writeUnicodeString(String text, byte[] buf, int off) {
		char[] chars = text.toCharArray();
		int len = 0;
		for (int i = 0; i < chars.length; ++i) {
			buf[off++] = (byte) (chars[i] & 255);
			buf[off++] = (byte) (chars[i] >> 8 & 255);
			len += 2;
		}
		buf[off] = 0;
		buf[off + 1] = 0;
		return len + 2;
	}

	public static void writeIntBigEndian(int value, byte[] buf, int off) {
		buf[off] = (byte) (value >>> 24 & 255);
		buf[off + 1] = (byte) (value >>> 16 & 255);
		buf[off + 2] = (byte) (value >>> 8 & 255);
		buf[off + 3] = (byte) (value & 255);
	}

	public static void writeShortBigEndian(short value, byte[] buf, int off) {
		buf[off] = (byte) (value >>> 8 & 255);
		buf[off + 1] = (byte) (value & 255);
	}

	public static final boolean hasFlag(int value, int flag) {
		return (value & flag) > 0;
	}

	public static void writeChar(char value, byte[] buf, int off) {
		buf[off] = (byte) (value & 255);
		buf[off + 1] = (byte) (value >>> 8 & 255);
	}

	public static void writeInt(int src, byte[] buf, int off) {
		buf[off] = (byte) (src & 255);
		buf[off + 1] = (byte) (src >>> 8 & 255);
		buf[off + 2] = (byte) (src >>> 16 & 255);
		buf[off + 3] = (byte) (src >>> 24 & 255);
	}

	// Fills the first eight bytes with the lowest byte stored last.
	private static void writeLong(long value, byte[] buf) {
		for (int i = 7; i >= 0; --i) {
			buf[i] = (byte) (value & 255L);
			value >>= 8;
		}
	}

	public static void writeLong(long value, byte[] buf, int off) {
		int end = off + 8;
		while (off < end) {
			buf[off] = (byte) (value & 255L);
			value >>= 8;
			++off;
		}
	}

	public static void writeAsciiString(String text, byte[] buf, int off) {
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			buf[off] = (byte) chars[i];
			++off;
		}
	}

	public static byte[] toUnicodeBytes(String text) {
		byte[] result = new byte[text.length() * 2];
		char[] chars = text.toCharArray();
		int pos = 0;
		for (int i = 0; i < chars.length; ++i) {
			result[pos++] = (byte) (chars[i] & 255);
			result[pos++] = (byte) (chars[i] >> 8 & 255);
		}
		return result;
	}

	public static byte[] toAsciiBytes(String text) {
		byte[] result = new byte[text.length()];
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; ++i) {
			result[i] = (byte) chars[i];
		}
		return result;
	}

	public static byte[] readFile(String path) {
		byte[] result;
		try {
			FileInputStream fis = MainActivity.instance.openFileInput(path);
			result = new byte[fis.available()];
			fis.read(result, 0, result.length);
			fis.close();
		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	// Writes the record, or deletes it when data is null; returns 1 on success.
	public static int writeRmsRecord(String path, byte[] data) {
		int code = 0;
		try {
			if (data == null) {
				MainActivity.instance.deleteFile(path);
			} else {
				FileOutputStream fos = MainActivity.instance.openFileOutput(path, 0);
				fos.write(data);
				fos.close();
			}
			code = 1;
		} catch (Exception e) {
			if (GameView.debugLog) {
				StackTraceElement[] frames = e.getStackTrace();
				String report = "SetRMSRecord-Run:" + e.toString() + ":==>";
				for (int i = 0; i < frames.length; ++i) {
					report = String.valueOf(report) + frames[i].getClassName() + "." + frames[i].getMethodName() + "()["
							+ frames[i].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(report, 0);
				System.err.println(report);
			}
		}
		return code;
	}

	public static String resolveHostAddress(String domain) {
		String ip = "";
		try {
			ip = InetAddress.getByName(domain).getHostAddress();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return ip;
	}

	public final long saveCharacterData() {
		byte[] charBuf = new byte[2048];
		PacketHandler g = this.player.gameUi;
		writeShort((short) 0, charBuf, 0);
		writeShort((short) 25, charBuf, 2);
		charBuf[4] = 0;
		short pos = 5;
		byte count = 0;
		GroundItem[] equip = g.itemSlots;
		int idx = 0;
		while (idx < equip.length) {
			GroundItem it = equip[idx];
			if (it != null) {
				++count;
				writeShort(it.frameWidth, charBuf, pos);
				pos += 2;
				writeShort(it.maxMp, charBuf, pos);
				pos += 2;
				writeShort(it.originY, charBuf, pos);
				pos += 2;
				writeShort(it.speed, charBuf, pos);
				pos += 2;
				charBuf[pos++] = it.slot;
				charBuf[pos++] = it.quality;
				charBuf[pos++] = (byte) it.maxHp;
				charBuf[pos++] = it.subKind;
				charBuf[pos++] = it.extra;
				charBuf[pos++] = it.frameIndex;
				charBuf[pos++] = it.kind;
				charBuf[pos++] = it.flagJ;
				charBuf[pos++] = it.flagK;
				charBuf[pos++] = it.flagL;
				charBuf[pos++] = it.flagM;
				charBuf[pos++] = it.flagV;
				writeUnicodeString(it.name, charBuf, pos);
				pos = (short) (pos + (short) (it.name.length() * 2 + 2));
			}
			++idx;
		}
		writeShort((short) pos, charBuf, 0);
		charBuf[4] = count;
		byte[] charData = new byte[pos];
		System.arraycopy(charBuf, 0, charData, 0, pos);
		g = this.player.gameUi;
		writeShort((short) 0, charBuf, 0);
		writeShort((short) 23, charBuf, 2);
		pos = 4;
		int skillIdx = 0;
		while (skillIdx < g.game.skills.length) {
			DetailedInfo sk = g.game.skills[skillIdx];
			if (sk != null) {
				writeInt(sk.frameCount, charBuf, pos);
				pos += 4;
				writeInt(sk.frameStart, charBuf, pos);
				pos += 4;
				writeInt(sk.frameEnd, charBuf, pos);
				pos += 4;
				writeShort(sk.cellW, charBuf, pos);
				pos += 2;
				writeShort(sk.originX, charBuf, pos);
				pos += 2;
				writeShort(sk.cellH, charBuf, pos);
				pos += 2;
				writeShort(sk.padX, charBuf, pos);
				pos += 2;
				writeShort(sk.padY, charBuf, pos);
				pos += 2;
				charBuf[pos++] = sk.flipX;
				charBuf[pos++] = sk.flipY;
				charBuf[pos++] = sk.rotation;
				charBuf[pos++] = sk.tint;
				charBuf[pos++] = sk.alphaA;
				charBuf[pos++] = sk.shadowY;
				charBuf[pos++] = sk.shadowAlpha;
				charBuf[pos++] = sk.kind;
				charBuf[pos++] = sk.shadowX;
				// each skill record is followed by one unused byte
				pos++;
			}
			++skillIdx;
		}
		writeShort((short) pos, charBuf, 0);
		byte[] skillData = new byte[pos];
		System.arraycopy(charBuf, 0, skillData, 0, pos);
		g = this.player.gameUi;
		writeShort((short) 0, charBuf, 0);
		writeShort((short) 68, charBuf, 2);
		writeShort((short) 0, charBuf, 4);
		pos = 6;
		short mapObjectCount = 0;
		FrameInfo next = g.firstMapObject;
		while (next != null) {
			++mapObjectCount;
			writeUnicodeString(next.label, charBuf, pos);
			pos = (short) (pos + (short) (next.label.length() * 2 + 2));
			writeShort(next.left, charBuf, pos);
			pos += 2;
			writeShort(next.top, charBuf, pos);
			pos += 2;
			writeShort(next.width, charBuf, pos);
			pos += 2;
			charBuf[pos++] = next.alignX;
			charBuf[pos++] = next.alignY;
			charBuf[pos++] = next.padX;
			charBuf[pos++] = (byte) next.height;
			charBuf[pos++] = next.mode;
			next = next.next;
		}
		next = g.secondMapObject;
		while (next != null) {
			++mapObjectCount;
			writeUnicodeString(next.label, charBuf, pos);
			pos = (short) (pos + (short) (next.label.length() * 2 + 2));
			writeShort(next.left, charBuf, pos);
			pos += 2;
			writeShort(next.top, charBuf, pos);
			pos += 2;
			writeShort(next.width, charBuf, pos);
			pos += 2;
			charBuf[pos++] = next.alignX;
			charBuf[pos++] = next.alignY;
			charBuf[pos++] = next.padX;
			charBuf[pos++] = (byte) next.height;
			charBuf[pos++] = next.mode;
			next = next.next;
		}
		writeShort((short) pos, charBuf, 0);
		writeShort((short) mapObjectCount, charBuf, 4);
		byte[] questData = new byte[pos];
		System.arraycopy(charBuf, 0, questData, 0, pos);
		writeRmsRecord(String.valueOf(this.player.displayName) + "", charData);
		writeRmsRecord(String.valueOf(this.player.displayName) + "_Skill", skillData);
		writeRmsRecord(String.valueOf(this.player.displayName) + "_Task", questData);
		byte[] timeData = new byte[8];
		long now = System.currentTimeMillis();
		writeLong(now, timeData);
		writeRmsRecord(String.valueOf(this.player.displayName) + "", timeData);
		return now;
	}

	public final void loadCharacterData(byte close) {
		if (close > 0) {
			byte[] charData = readFile(String.valueOf(this.player.displayName) + "");
			if (charData != null) {
				byte[] skillData = readFile(String.valueOf(this.player.displayName) + "_Skill");
				byte[] questData = readFile(String.valueOf(this.player.displayName) + "_Task");
				this.player.gameUi.readInventory(charData, false, false);
				this.player.onSkillList(skillData);
				this.player.gameUi.loadMapObjects(questData);
			}
		}
	}

	public final boolean sendRegister(String pass, String username, int loginStep, Action notifier) {
		TimedTipDialog.show("正在连接服务器", notifier);
		if (!this.connectToHost(username, loginStep)) {
			this.closeConnection(false);
			TimedTipDialog.dismiss();
			notifier.count(2);
			return false;
		}
		byte[] buf = new byte[58];
		writeShort((short) 58, buf, 0);
		writeChar('ö', buf, 2);
		byte[] accountBytes = toUnicodeBytes(this.accountName);
		System.arraycopy(accountBytes, 0, buf, 4, accountBytes.length);
		byte[] passBytes = toUnicodeBytes(this.password);
		System.arraycopy(passBytes, 0, buf, 22, passBytes.length);
		byte[] nameBytes = toUnicodeBytes(pass);
		System.arraycopy(nameBytes, 0, buf, 40, nameBytes.length);
		if (!this.sendRaw(buf)) {
			this.closeConnection(false);
			TimedTipDialog.dismiss();
			notifier.count(2);
			return false;
		}
		return true;
	}

	public static short readShortBigEndian(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		return (short) ((b0 << 8) + b1);
	}

	public static char readChar(byte[] buf, int off) {
		int b0 = buf[off];
		int b1 = buf[off + 1];
		if (b0 < 0) {
			b0 += 256;
		}
		if (b1 < 0) {
			b1 += 256;
		}
		return (char) (b0 + (b1 << 8));
	}

	// Packets are [length:2][command:2][payload], little-endian.
	@Override
	public final void run() {
		mainLoop: while (GameView.running) {
			if (this.connected) {
				try {
					while (this.readOffset < 2) {
						int n = this.input.read(this.headerBuf, this.readOffset, this.packetLength - this.readOffset);
						if (n == -1) {
							this.closeConnection(false);
							continue mainLoop;
						}
						this.readOffset += n;
						if (this.readOffset != 2) {
							continue;
						}
						this.packetLength = readChar(this.headerBuf, 0);
						if (this.packetLength > 4096) {
							System.err.println("DataLen Error");
						}
						this.packetBuf = new byte[this.packetLength];
						this.packetBuf[0] = this.headerBuf[0];
						this.packetBuf[1] = this.headerBuf[1];
						break;
					}
					int n = this.input.read(this.packetBuf, this.readOffset, this.packetLength - this.readOffset);
					if (n == -1) {
						this.closeConnection(false);
						continue;
					}
					this.readOffset += n;
					if (this.readOffset == this.packetLength) {
						this.readOffset = 0;
						this.packetLength = 2;
						try {
							byte[] packet = this.packetBuf;
							try {
								char command = readChar(packet, 2);
								dispatch: switch (command) {
								case '\n':
								case '\u900c':
									break;
								case '\u000b':
									this.playerHandler.handleActorList(packet, 4);
									break;
								case '\f':
									this.playerHandler.handleMoveActor(packet);
									break;
								case '\r':
									this.playerHandler.handleTeleport(packet);
									break;
								case '\u000f':
									this.gameHandler.handlePanelRefresh(packet, 4);
									break;
								case '\u0010':
									GameScene2.updatePanel(packet, 4);
									break;
								case '\u0011':
									this.player.onPlayerInfo(packet);
									break;
								case '\u0012':
									this.gameHandler.requestOpen(packet);
									break;
								case '\u0014':
									this.playerHandler.handleRemoveActor(packet);
									break;
								case '\u0015':
									this.playerHandler.handleChatBubble(packet);
									break;
								case '\u0016':
									MainUser.canMove = true;
									this.player.onMapEnter(packet);
									break;
								case '\u0017':
									this.player.onSkillList(packet);
									break;
								case '\u0018':
									this.player.onPlayerRevive(packet);
									break;
								case '\u0019':
									this.player.gameUi.readInventory(packet, false, false);
									break;
								case '\u001b':
									this.playerHandler.handleSkillCast(packet);
									break;
								case '\u001c':
									this.playerHandler.handleDeathEvent(packet);
									break;
								case '\u001e':
									this.playerHandler.handleRevive(packet);
									break;
								case '\u001f':
									this.player.onMonsterLeave(packet);
									break;
								case ' ':
									this.playerHandler.handleUnitJump(packet);
									break;
								case '!':
									this.player.onMonsterSpawn(packet);
									break;
								case '"': {
									String ip = readUnicodeZString(packet, 4);
									short port = readShort(packet, 38);
									serverHost = ip;
									serverPort = port;
									sendEnterWorld(this.player.displayName, serverHost, serverPort, 3, this.player);
									break;
								}
								case '#':
									this.playerHandler.handleUnitMove(packet);
									break;
								case '%': {
									short unitId = readShort(packet, 4);
									switch (packet[6]) {
									case 0: {
										short x = readShort(packet, 8);
										short y = readShort(packet, 10);
										this.gameHandler.mapLayer.setPosition(unitId, x, y);
										break;
									}
									case 1:
										this.gameHandler.mapLayer.setWidth(unitId,
												(short) (packet[7] < 0 ? packet[7] + 256 : (int) packet[7]));
										break;
									case 2:
										this.gameHandler.mapLayer.setHeight(unitId,
												(short) (packet[7] < 0 ? packet[7] + 256 : (int) packet[7]));
										break;
									default:
										break;
									}
									break;
								}
								case '\'':
									NoticeBoard.instance.load(packet, 4);
									break;
								case '(':
									this.gameHandler.handleLabelPanelUpdate(packet, 4);
									break;
								case '0':
									this.player.gameUi.updateNpcPosition(packet);
									break;
								case '1':
									this.playerHandler.handleAddActor(packet);
									break;
								case '2':
									this.player.gameUi.readInventory(packet, true, false);
									break;
								case '3':
									this.gameHandler.requestLabelPanel(packet);
									break;
								case '4':
									this.player.onSilverChange(packet);
									break;
								case '5':
									this.player.gameUi.handleExpMessage(packet);
									break;
								case '8':
									this.gameHandler.handlePanelItems(packet, 4);
									break;
								case '9':
									this.gameHandler.requestWindow(packet);
									break;
								case '<':
									this.player.gameUi.updateItemCount(packet);
									break;
								case '@':
									this.player.gameUi.readInventory(packet, false, true);
									break;
								case 'A':
									this.player.onGoldChange(packet);
									break;
								case 'B':
									this.player.onItemUpdate(packet);
									break;
								case 'D':
									this.player.gameUi.loadMapObjects(packet);
									break;
								case 'E':
									this.player.gameUi.addMapObject(packet);
									break;
								case 'F':
									this.player.gameUi.updateMapObject(packet);
									break;
								case 'G':
									this.gameHandler.handleCloseWidget(packet, 4);
									break;
								case 'J':
									this.player.statusFlag = packet[4];
									break;
								case 'K':
									this.player.onFamilyLeave(packet);
									break;
								case 'L':
									this.player.onFamilyJoin(packet);
									break;
								case 'P':
									this.gameHandler.requestClose(packet);
									break;
								case 'Q':
									this.player.onDataUpdate(packet);
									break;
								case 'T': {
									String title = readUnicodeZString(packet, 4);
									int pos = title.length() * 2 + 2 + 4;
									String caption = readUnicodeZString(packet, pos);
									pos = pos + (caption.length() * 2 + 2);
									String body = readUnicodeZString(packet, pos);
									pos = body.length() * 2 + 2 + pos;
									short dialogId = readShort(packet, pos);
									pos = pos + 2;
									if (dialogId > 0) {
										int value = readIntLittleEndian(packet, pos);
										pos = pos + 4;
										short first = readShort(packet, pos);
										pos = pos + 2;
										MessageDialog.show(dialogId, title, caption, body, value, first,
												readShort(packet, pos), packet[pos + 2]);
										break;
									}
									MessageDialog.showInSlot(caption, body, (byte) -1);
									break;
								}
								case 'U':
									this.player.gameUi.rankPanel.load(packet);
									break;
								case 'V':
									this.player.gameUi.rankPanel.addStation(packet);
									break;
								case 'W':
									this.player.gameUi.rankPanel.removeStation(packet);
									break;
								case 'X': {
									StationScreen team = this.player.gameUi.rankPanel;
									int memberId = readIntLittleEndian(packet, 4);
									byte memberStatus = packet[8];
									for (int idx = 0; idx < team.stageCount; idx++) {
										if (team.slots[idx].size == memberId) {
											team.slots[idx].state = memberStatus;
											team.controller.updateRow(idx + 1, true);
											team.setSpeedUp(false);
											break;
										}
									}
									break;
								}
								case 'Y': {
									StationScreen team = this.player.gameUi.rankPanel;
									int leaderId = readIntLittleEndian(packet, 4);
									short leaderRow = 8;
									if (leaderId == team.gameData.roleId) {
										team.slots[4].style = 1;
										leaderRow = 0;
									} else {
										team.slots[4].style = 0;
									}
									for (int idx = 0; idx < team.stageCount; idx++) {
										if (team.slots[idx].size == leaderId) {
											team.slots[idx].style = 1;
											leaderRow = (short) (idx + 1);
										} else {
											team.slots[idx].style = 0;
										}
									}
									team.controller.highlightRow(leaderRow);
									break;
								}
								case '`': {
									StationScreen team = this.player.gameUi.rankPanel;
									int memberId = readIntLittleEndian(packet, 4);
									String memberName = readUnicodeZString(packet, 8);
									byte memberStatus = packet[26];
									for (int idx = 0; idx < team.stageCount; idx++) {
										if (team.slots[idx].size == memberId) {
											team.slots[idx].text = memberName;
											team.slots[idx].state = memberStatus;
											team.controller.refreshRow(idx + 1);
											team.controller.updateRow(idx + 1, true);
											team.setSpeedUp(false);
											break;
										}
									}
									break;
								}
								case 'b':
									this.player.gameUi.removeItems(packet);
									break;
								case 'c':
									this.player.gameUi.clearItemSlot(packet);
									break;
								case 'd': {
									long targetId = readLong(packet, 4);
									if (this.player.target != null && this.player.target.uid == targetId) {
										this.player.clearTarget();
									}
									break;
								}
								case 'l':
								case 'p':
									ClanPanel.instance.handleMemberRecord(packet);
									break;
								case 'q':
									if (!ClanPanel.instance.clanListLoaded0) {
										sendToggleA(false);
										break;
									}
									ClanPanel.instance.handleMemberAdd(packet);
									break;
								case 'r':
									if (!ClanPanel.instance.clanListLoaded0) {
										sendToggleA(false);
										break;
									}
									ClanPanel.instance.handleMemberRemove(packet);
									break;
								case 's':
									if (!ClanPanel.instance.clanListLoaded0) {
										sendToggleA(false);
										break;
									}
									ClanPanel.instance.handleMemberPosition(packet);
									break;
								case 't':
									MessageDialog.showInSlot("", "查看的物品已不存在", (byte) -1);
									break;
								case 'y':
									this.playerHandler.handleUnitHp(packet);
									break;
								case 'z':
									this.playerHandler.handleUnitStatus(packet);
									break;
								case '{':
									this.playerHandler.handleRemoveItem(packet);
									break;
								case '\u007f':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleClanInfoUpdate(packet);
									break;
								case '\u0080':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleClanDetail(packet);
									break;
								case '\u0081':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleClanMemberList(packet);
									break;
								case '\u0082':
									if (!ClanPanel.instance.clanListLoaded1) {
										this.player.onHelperJoin(packet);
										break;
									}
									ClanPanel.instance.handleMemberJoin(packet);
									break;
								case '\u0083':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										this.player.onRoleChange(packet);
										break;
									}
									ClanPanel.instance.handleMemberLeave(packet);
									break;
								case '\u0084':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleMemberPermission(packet);
									break;
								case '\u0086':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleContributionUpdate(packet);
									break;
								case '\u0087':
									if (!ClanPanel.instance.clanListLoaded1) {
										GameScene2.connection.sendToggleB(false);
										break;
									}
									ClanPanel.instance.handleMemberRank(packet);
									break;
								case '\u0088':
									this.player.onPlayerStats(packet);
									break;
								case '\u0090':
									this.player.onWhisper(packet);
									break;
								case '\u0091':
									this.player.onChatMessage(packet);
									break;
								case '\u0092':
									this.player.onTeleportInfo(packet);
									break;
								case '\u0093':
									this.player.onMapObjectUpdate(packet);
									break;
								case '\u009d':
									this.player.onFamilyEnter(packet);
									break;
								case '\u00a0':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										break;
									}
									ClanPanel.instance.handleSubInfoUpdate(packet);
									break;
								case '\u00a1':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										break;
									}
									ClanPanel.instance.handleSubDetail(packet);
									break;
								case '\u00a2':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										break;
									}
									ClanPanel.instance.handleSubMemberList(packet);
									break;
								case '\u00a3':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										this.player.gameUi.sendChatMessage(
												"\"" + readUnicodeZString(packet, 8) + "\"家族离开了我帮", 3);
										break;
									}
									ClanPanel.instance.handleMemberKicked(packet);
									break;
								case '\u00a6':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										break;
									}
									ClanPanel.instance.handleSubContribution(packet);
									break;
								case '\u00a7':
									if (!ClanPanel.instance.clanListLoaded2) {
										GameScene2.connection.sendToggleC(false);
										break;
									}
									ClanPanel.instance.handleSubRank(packet);
									break;
								case '\u00a8':
									if (this.player.mapView != null) {
										this.player.gameUi.updatePlayerPosition(packet);
									}
									break;
								case '\u00a9':
									this.gameHandler.requestLoad(packet);
									break;
								case '\u00aa':
									this.player.panelIndex = readShort(packet, 4);
									if (GameView.engine.messageHandler.statusPanel != null) {
										StatusPanel panel = GameView.engine.messageHandler.statusPanel;
										panel.refresh();
									}
									break;
								case '\u00ab':
									this.player.setStance(packet);
									break;
								case '\u00ac':
									MainUser.resetMapState();
									break;
								case '\u00af':
									this.player.onShopUpdate(packet);
									break;
								case '\u00b0':
									this.player.flagB = packet[4];
									break;
								case '\u00b1':
									this.player.flagA = packet[4];
									break;
								case '\u00b2':
									this.player.flagC = packet[4];
									break;
								case '\u00b3':
									this.player.flagD = packet[4];
									break;
								case '\u00b4':
									this.playerHandler.handleUnitFlag(packet);
									break;
								case '\u00b5':
									this.player.flagE = packet[4];
									if (this.player.flagE == 1) {
										this.player.cancelPendingAction();
										this.player.actionType = -1;
										this.player.pendingAction = -1;
										break;
									}
									this.player.stopMoving();
									break;
								case '\u00c0':
									PacketHandler.updateShopList(packet);
									break;
								case '\u00c1':
									PacketHandler.updateShopItems(packet);
									break;
								case '\u00c2':
									MailScreen.instance.loadMailList(packet);
									break;
								case '\u00c3':
									MailScreen.instance.parseMail(packet, 4);
									break;
								case '\u00c4':
									this.player.buffPanel.finishAnimation();
									break;
								case '\u00c5':
									MailScreen.instance.handleSendResult(packet);
									break;
								case '\u00c6':
									MailScreen.instance.handleTakeResult(packet);
									break;
								case '\u00c7': {
									// trade state: 0 opened with [s32 partner id, name], 1 confirmed, 2 closed
									TradeScreen trade = this.player.tradePanel;
									if (packet[4] == 0) {
										Label2 partner = new Label2();
										partner.size = readIntLittleEndian(packet, 5);
										partner.text = readUnicodeZString(packet, 9);
										trade.start(partner);
									} else if (packet[4] == 1) {
										trade.det = 1;
									} else if (trade.tradePanel != null) {
										trade.tradeState = 1;
										trade.tradePanel.dispose();
									}
									break;
								}
								case '\u00c8':
									this.player.onServerNotice(packet);
									break;
								case '\u00c9': {
									TradeScreen trade = this.player.tradePanel;
									GroundItem item = new GroundItem();
									int ownerId = readIntLittleEndian(packet, 4);
									item.ownerType = 1;
									item.frameWidth = readShort(packet, 8);
									item.maxMp = readShort(packet, 10);
									item.originY = readShort(packet, 12);
									item.speed = readShort(packet, 14);
									item.price = readIntLittleEndian(packet, 16);
									item.durability = readShort(packet, 20);
									item.slot = packet[22];
									item.quality = packet[23];
									item.maxHp = readUnsignedByte(packet, 24);
									item.subKind = packet[25];
									item.extra = packet[26];
									item.frameIndex = packet[27];
									item.kind = packet[28];
									item.flagJ = packet[29];
									item.flagK = packet[30];
									item.flagL = packet[31];
									item.flagM = packet[32];
									item.flagV = packet[33];
									item.name = readUnicodeZString(packet, 34);
									NumberDisplay cell;
									if (ownerId == trade.tradeFont.roleId) {
										cell = trade.myGrid.cells[trade.serverUpdate
												/ trade.myGrid.colCount][trade.serverUpdate
														% trade.myGrid.colCount];
										trade.serverUpdate++;
										byte bagSlot = item.slot;
										// clear the bag cell that held the offered item
										search: for (int row = 0; row < trade.offerGrid.rowCount; row++) {
											for (int col = 0; col < trade.offerGrid.colCount; col++) {
												if (trade.offerGrid.cells[row][col] != null
														&& trade.offerGrid.cells[row][col].tag != null
														&& ((GroundItem) trade.offerGrid.cells[row][col].tag).slot == bagSlot) {
													NumberDisplay old = trade.offerGrid.cells[row][col];
													old.frameIndices[0] = 7;
													old.frameIndices[2] = 0;
													old.frameIndices[1] = 0;
													old.frameCounters[0] = 0;
													old.frameCounters[2] = 0;
													old.frameCounters[1] = 0;
													old.value = -1;
													old.frames[1] = null;
													old.tag = null;
													break search;
												}
											}
										}
									} else {
										cell = trade.partnerGrid.cells[trade.offerUpdate
												/ trade.partnerGrid.colCount][trade.offerUpdate
														% trade.partnerGrid.colCount];
										trade.offerUpdate++;
									}
									cell.tag = item;
									cell.frameIndices[0] = item.frameIndex;
									if (item.extra > 0) {
										cell.frameIndices[2] = 1;
									}
									if (item.maxMp > 1) {
										cell.setValue(item.maxMp);
									}
									GameView.spawnEffect(item.originY, (byte) 1, (byte) -21, cell, (short) 1);
									break;
								}
								case '\u00ca': {
									TradeScreen trade = this.player.tradePanel;
									int ownerId = readIntLittleEndian(packet, 4);
									int amount = readIntLittleEndian(packet, 8);
									if (ownerId == trade.tradeFont.roleId) {
										trade.inputField.name = String.valueOf(amount);
										trade.inputField.lines[0] = trade.inputField.name;
										trade.offerReset = 1;
									} else {
										trade.labelB.name = String.valueOf(amount);
										trade.labelB.lines[0] = trade.labelB.name;
									}
									trade.tradePanel.requestRedrawAll();
									break;
								}
								case '\u00cb':
									this.player.onRankData(packet);
									break;
								case '\u00d1':
									this.player.onBattleData(packet);
									break;
								case '\u00d2':
									this.playerHandler.loadItemsPacket(packet, 4);
									break;
								case '\u00d3':
									this.playerHandler.handleAddItem(packet);
									break;
								case '\u00d4':
									this.playerHandler.handleSpawnMonster(packet);
									break;
								case '\u00d5':
									this.playerHandler.handleSpawnBox(packet);
									break;
								case '\u00d6':
									this.playerHandler.handleUnitDirection(packet);
									break;
								case '\u00da':
									this.playerHandler.handleUnitTarget(packet);
									break;
								case '\u00db':
									this.playerHandler.handleUnitInfo(packet);
									break;
								case '\u00dc':
									this.player.onEventData(packet);
									break;
								case '\u00e2':
									this.gameHandler.handleWindowUpdate(packet, 4);
									break;
								case '\u00e3': {
									short contentLength = readShortBigEndian(packet, 4);
									new DataLoadTask(this.gameHandler, (byte) 7, packet, 4, contentLength, null);
									break;
								}
								case '\u00e4': {
									int seconds = readIntLittleEndian(packet, 4);
									int timerId = readIntLittleEndian(packet, 8);
									String label = readUnicodeZString(packet, 12);
									short iconId = readShort(packet, 30);
									short colorId = readShort(packet, 32);
									byte style = packet[34];
									if (CountdownTimer.lock == null) {
										CountdownTimer.count = 0;
										CountdownTimer.head = null;
										CountdownTimer.lock = GameView.loadFileById(38, (byte) 9);
									}
									synchronized (CountdownTimer.lock) {
										// an existing timer with this id is restarted instead of added
										for (CountdownTimer timer = CountdownTimer.head; timer != null; timer = (CountdownTimer) timer.parent) {
											if (timer.id == timerId) {
												timer.startTime = System.currentTimeMillis();
												timer.endTime = timer.startTime + seconds * 1000;
												break dispatch;
											}
										}
									}
									CountdownTimer created = new CountdownTimer(timerId, label, seconds, iconId, colorId,
											style);
									synchronized (CountdownTimer.lock) {
										created.parent = CountdownTimer.head;
										if (CountdownTimer.head != null) {
											CountdownTimer.head.child = created;
										}
										CountdownTimer.head = created;
										CountdownTimer.count++;
										break;
									}
								}
								case '\u00e5':
									CountdownTimer.cancelById(packet);
									break;
								case '\u00e7':
									closeConnection(true);
									this.gameHandler.openDialog(GameView.loadFileById(72, (byte) 9), 0, null);
									break;
								case '\u00e9':
									this.player.closeActivePanel();
									break;
								case '\u00ea':
									if (this.player.shopPanel != null) {
										this.player.shopPanel.loadPotionTable(packet, 4);
									}
									break;
								case '\u00eb':
									closeConnection(true);
									this.gameHandler.openDialog(GameView.loadFileById(74, (byte) 9), 0, null);
									break;
								case '\u00ed':
									if (WarehouseScene.instance != null) {
										WarehouseScene.instance.loadState(packet, 4);
									}
									break;
								case '\u00f1': {
									short slotId = readShort(packet, 4);
									if (slotId > 0) {
										if (this.player.gameUi.itemSlots[slotId] != null) {
											this.player.gameUi.itemSlots[slotId].frames = null;
										}
										break;
									}
									if (this.player.chatPanel != null && this.player.chatPanel.slotLabels != null) {
										((GroundItem) this.player.chatPanel.slotLabels[-slotId].userData).frames = null;
									}
									break;
								}
								case '\u00f3':
									if (ChallengeBoard.instance != null) {
										ChallengeBoard.instance.scene.dispose();
									}
									CountdownScreen2.open(packet);
									break;
								case '\u2004':
									this.player.gameUi.dispatchPacket(packet, (short) 4);
									break;
								case '\u2006': {
									String ip = readUnicodeZString(packet, 4);
									short port = readShortBigEndian(packet, 38);
									serverHost = ip;
									serverPort = port;
									sendEnterWorld(this.player.displayName, serverHost, serverPort, 0, this.player);
									break;
								}
								case '\u2016':
									TimedTipDialog.dismiss();
									MainUser.canMove = true;
									this.player.onMapEnter(packet);
									this.player.gameUi.sendChatMessage("", 0);
									break;
								case '\u8001': {
									short result = readShort(packet, 4);
									MapScene.instance.mainSprite.locked = true;
									MapScene.instance.stage4.locked = true;
									if (result != 0) {
										writeRmsRecord("user", null);
										writeRmsRecord("pass", null);
									}
									switch (result) {
									case 0:
										RoleSelectScene.open(packet);
										break;
									case 2:
										TimedTipDialog.dismiss();
										MessageDialog.showInSlot("", "帐号已被封停", (byte) 0);
										break;
									case 3:
										TimedTipDialog.dismiss();
										MessageDialog.showInSlot("", "帐号或密码不正确", (byte) 0);
										break;
									case 13:
										TimedTipDialog.dismiss();
										MessageDialog.showInSlot("", "服务器出现错误", (byte) 0);
										break;
									default:
										TimedTipDialog.dismiss();
										break;
									}
									break;
								}
								case '\u8002':
									GameScene2.handleRegisterResult(packet);
									break;
								case '\u8003': {
									short result = readShort(packet, 4);
									if (result != 0) {
										TimedTipDialog.dismiss();
										RoleCreateScreen.setPanelVisible(true);
									}
									switch (result) {
									case 0: {
										short port = readShort(packet, 8);
										String roleName = readUnicodeZString(packet, 20);
										String ip = readAsciiString(packet, 38);
										GameScene2.connection.sendEnterWorld(roleName, ip, port, 1,
												RoleCreateScreen.current);
										break;
									}
									case 3:
										MessageDialog.showInSlot("", "帐号或密码不合法", (byte) 0);
										break;
									case 4:
										MessageDialog.showInSlot("", "角色名已存在", (byte) 0);
										break;
									case 9:
									case 13:
										MessageDialog.showInSlot("", "服务器出现错误,注册服务可能已经关闭", (byte) 0);
										break;
									case 14:
										MessageDialog.showInSlot("",
												"名字不规范，名字中不能含有不可见字符，标点符号，不能以'管理',‘网管’开头的名字", (byte) 0);
										break;
									default:
										MessageDialog.showInSlot("", "发生未知错误", (byte) 0);
										break;
									}
									break;
								}
								case '\u8006':
									GameScene2.handleLoginResult(packet);
									break;
								case '\u800c':
									MainUser.canMove = true;
									this.player.onMoveSync(packet);
									break;
								case '\u800d':
									MainUser.canMove = true;
									this.player.onMoveEnd(packet);
									break;
								case '\u800e':
									MainUser.canMove = true;
									this.player.onPositionSync(packet);
									break;
								case '\u8013':
									this.player.onActionResult(packet);
									break;
								// top-up history, the reply to sendRequestE (ShopScene tab 4)
								case '\u8060':
									ShopScene.instance.loadRecords(packet, 4);
									break;
								case '\u806a':
									ClanPanel.instance.clanListLoaded0 = true;
									ClanPanel.instance.dialogPanel.visible = false;
									ClanPanel.instance.dialogPanel.updateCache(false);
									if (ClanPanel.instance.screen.children[0].visible) {
										ClanPanel.instance.screen.children[0].update();
									}
									break;
								// the own sheet's attributes, the reply to ':' and to 'S' (DisciplePanel)
								case '\u803a':
									if (this.player.chatPanel.screenOpen && this.player.chatPanel.inBattle) {
										this.player.chatPanel.applyStats(packet, 4);
									}
									break;
								case '\u807c':
									if (this.player.chatPanel.screenOpen) {
										this.player.chatPanel.applyPlayerInfo(packet);
									}
									break;
								case '\u807d':
									ClanPanel.instance.dialogPanel.visible = false;
									ClanPanel.instance.dialogPanel.updateCache(false);
									if (packet[4] == 0) {
										ClanPanel.setPanelVisible(ClanPanel.instance.clanNode, true);
									} else {
										ClanPanel.instance.clanListLoaded1 = true;
										ClanPanel.setPanelVisible(ClanPanel.instance.clanNode, false);
									}
									if (ClanPanel.instance.screen.children[1].visible) {
										ClanPanel.instance.screen.children[1].update();
									}
									break;
								case '\u809e':
									ClanPanel.instance.dialogPanel.visible = false;
									ClanPanel.instance.dialogPanel.updateCache(false);
									if (packet[4] == 0) {
										ClanPanel.setPanelVisible(ClanPanel.instance.subClanNode, true);
									} else {
										ClanPanel.instance.clanListLoaded2 = true;
										ClanPanel.setPanelVisible(ClanPanel.instance.subClanNode, false);
									}
									if (ClanPanel.instance.screen.children[2].visible) {
										ClanPanel.instance.screen.children[2].update();
									}
									break;
								case '\u80d6':
									this.gameHandler.handleSkillBar(packet, 4);
									break;
								case '\u80ad':
									this.player.onRingSlots(packet);
									break;
								case '\u80d7': {
									byte result = packet[4];
									Panel window = this.gameHandler.findWindow((short) 13);
									if (window != null) {
										if (result >= 0) {
											GridView grid = (GridView) window.findChildById(1);
											for (int row = 0; row < grid.rowCount; row++) {
												if (((Label) grid.cells[row][0].tag).align == result) {
													if (grid.rowCount > 1) {
														grid.removeRow(row);
														break;
													}
													window.dispose();
													break;
												}
											}
											break;
										}
										window.dispose();
										switch (result) {
										case -4:
											GameScene2.mapView.gameUi.sendChatMessage("物品是其他玩家的", 0);
											break;
										case -3:
											GameScene2.mapView.gameUi.sendChatMessage("您的背包已满", 0);
											break;
										case -2:
											GameScene2.mapView.gameUi.sendChatMessage("物品已被其他玩家拾取", 0);
											break;
										case -1:
											GameScene2.mapView.gameUi.sendChatMessage("", 0);
											break;
										default:
											break;
										}
									}
									break;
								}
								case '\u80e0':
									switch (packet[4]) {
									case 0:
									case 1:
										if (this.player.gameUi.npcPanel != null) {
											this.player.gameUi.npcPanel.handleServerMessage(packet);
										}
										break;
									case 2:
									case 3: {
										BagScene dlg = this.gameHandler.messageHandler.rankScreen;
										if (dlg.shop != null) {
											dlg.shop.handleServerResult(packet);
										}
										break;
									}
									case 4:
									case 5:
										if (this.player.gameUi.chatPanel != null) {
											this.player.gameUi.chatPanel.handleActionResult(packet);
										}
										break;
									default:
										break;
									}
									break;
								case '\u80e1':
									if (this.player.gameUi.chatPanel != null) {
										this.player.gameUi.chatPanel.handleSlotUpdate(packet, 4);
									}
									break;
								case '\u80e6':
									this.player.bagPanel.loadPlayers(packet, 4);
									break;
								case '\u80e8': {
									short result = readShort(packet, 4);
									if (AccountSettingsScreen.instance != null) {
										if (result == 0) {
											this.password = readUnicodeZString(packet, 6);
											writeRmsRecord("pass", toUnicodeBytes(this.password));
											AccountSettingsScreen.instance.setDisplayText("");
											break;
										}
										AccountSettingsScreen.instance.setDisplayText("");
										break;
									}
									if (result == 0) {
										MessageDialog.showInSlot("", "账号信息修改成功", (byte) 0);
										this.password = readUnicodeZString(packet, 6);
										writeRmsRecord("pass", toUnicodeBytes(this.password));
										break;
									}
									MessageDialog.showInSlot("", "", (byte) 0);
									break;
								}
								case '\u80ee':
									if (WarehouseScene.instance != null) {
										WarehouseScene ws = WarehouseScene.instance;
										byte bagSlot = packet[4];
										byte storeSlot = packet[5];
										ws.storageGrid.locked = true;
										for (int i = 0; i < 3; i++) {
											ws.bagGrids[i].locked = true;
										}
										if (bagSlot == -1 && storeSlot == -1) {
											MessageDialog.showInSlot("", "出库失败，背包没有空位了", (byte) 0);
										} else {
											GroundItem item = ws.storage[storeSlot];
											item.slot = bagSlot;
											ws.initSlot(ws.storageGrid.getCell(bagSlot), item);
											ws.storage[storeSlot] = null;
											ws.initSlot(ws.bagGrids[storeSlot / 42].getCell(storeSlot % 42), null);
											ws.dialog.dispose();
										}
									}
									break;
								case '\u80ef':
									if (WarehouseScene.instance != null) {
										WarehouseScene ws = WarehouseScene.instance;
										byte bagSlot = packet[4];
										byte storeSlot = packet[5];
										ws.storageGrid.locked = true;
										for (int i = 0; i < 3; i++) {
											ws.bagGrids[i].locked = true;
										}
										if (bagSlot == -1 && storeSlot == -1) {
											MessageDialog.showInSlot("", "入库失败，仓库没有空位了", (byte) 0);
										} else {
											GroundItem item = GameScene2.mapView.gameUi.itemSlots[bagSlot];
											ws.initSlot(ws.storageGrid.getCell(bagSlot), null);
											ws.storage[storeSlot] = item;
											item.slot = storeSlot;
											ws.initSlot(ws.bagGrids[storeSlot / 42].getCell(storeSlot % 42), item);
											ws.dialog.dispose();
										}
									}
									break;
								case '\u80f2':
									if (ChallengeBoard.instance != null) {
										ChallengeBoard.instance.loadEntries(packet, 4);
									}
									break;
								case '\u80f5':
									this.player.chatPanel.applyDiscipleList(packet, 4);
									break;
								case '\u80f6':
									RoleSelectScene.instance.onRoleDeleted(packet);
									break;
								case '\u900a':
									if (LatencyTestScreen.instance != null) {
										LatencyTestScreen.instance.advance(packet[4]);
									}
									break;
								case '\ue001':
									PacketHandler.updateItemCount(packet);
									break;
								case '\ue002':
									MailScreen.instance.updateMailExpiry(packet);
									break;
								case '\ue003':
									this.player.gameUi.swapItemSlots(packet);
									break;
								case '\ue004':
									this.gameHandler.handleFindChild(packet);
									break;
								case '\ue005':
									this.player.gameUi.openChatMenu();
									break;
								case '\ue006':
									this.player.gameUi.openMenu();
									break;
								case '\ue007':
									new NumberSprite(this.player.hero, this.player, this.player.hero.imageSet3, readIntLittleEndian(packet, 4), (short) readIntLittleEndian(packet, 8));
									break;
								case '\ue008':
									MailScreen.instance.removeMail(packet);
									break;
								case '\ue009':
									if (WarehouseScene.instance == null) {
										new WarehouseScene();
									}
									WarehouseScene.instance.update();
									WarehouseScene.instance.bagIndex = readShort(packet, 4);
									break;
								case '\ue00a':
									this.player.onDuelEnd();
									break;
								case '\ue00b':
									this.player.setDuelState(packet[4]);
									break;
								case '\ue00c':
									ChallengeBoard.open(packet[4]);
									break;
								case '\ue00d':
									ChallengeBoard.notifyRefresh();
									break;
								case '\ue00e':
									if (ChallengeBoard.instance != null) {
										ChallengeBoard.instance.recallChallenge();
									}
									break;
								case '\ue00f':
									if (CountdownScreen2.instance != null) {
										this.player.gameUi.sendChatMessage(
												String.valueOf(CountdownScreen2.instance.countLabel.name) + "", 0);
										CountdownScreen2.instance.scene.dispose();
									}
									break;
								case '\ue010':
									CountdownScreen2.dismiss();
									break;
								default:
									System.err.println("UnkownCmd=" + (int) (short) command);
									break;
								}
							} catch (Exception e) {
								if (GameView.debugLog) {
									StackTraceElement[] frames = e.getStackTrace();
									String s = "Cursor-Run:" + e.toString() + ":==>";
									for (int j = 0; j < frames.length; j++) {
										s = String.valueOf(s) + frames[j].getClassName() + "." + frames[j].getMethodName()
												+ "()[" + frames[j].getLineNumber() + "].";
									}
									GameScene2.mapView.gameUi.sendChatMessage(s, 0);
									System.err.println(s);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						this.packetBuf = null;
					}
					continue;
				} catch (IOException e) {
					this.closeConnection(false);
					continue;
				} catch (Exception e) {
					this.closeConnection(false);
					continue;
				}
			}
			if (this.loggedIn) {
				++this.reconnectCount;
				this.player.prepareReconnect();
				this.sendEnterWorld(this.playerName, GameConnection.serverHost, GameConnection.serverPort, 2,
						this.player);
			}
			GameView.sleepQuietly(1000);
		}
	}

	public GameConnection(GameView handler) {
		this.playerHandler = handler;
		this.status = 0;
		this.gameHandler = GameView.engine;
		this.socket = null;
		this.input = null;
		this.output = null;
		this.loggedIn = false;
		this.mode = 0;
		this.connected = false;
		this.headerBuf = new byte[2];
		this.packetBuf = null;
		this.packetLength = 2;
		this.flag = 0;
		this.counter = 0;
		this.reconnectCount = 0;
		this.player = GameScene2.mapView;
	}
}
