package com.BriraRix.stubs;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * STAND-IN for the game's file (resource download) server, which is not rebuilt here. It exists
 * only so the client's ResourceClient / ResourceUpdater can run against this machine: it answers
 * that the client's program is current (by echoing back the version the client reports) unless
 * the system property "stubs.program" names a file, which it then offers as a program one version
 * newer than the client's (the update question, then the download of that file), offers
 * the resource package to a client that has none yet (see below), and serves any file the client
 * asks for from a folder given to it (e.g. the assets folder). Loopback only.
 *
 * The resource package: the client copies only d/ r/ g/ Music/ ogg/ from its own assets, so the
 * resource files the folder holds at its top (map data: N.m, N.n, N.b, N.ec, N.mo, N.no) reach a
 * client only through the update. A client with resource version 0 (a new user: the client
 * rebuilds its index with version 0) is told version {@link #PACKAGE_VERSION}; it asks for the
 * package record 0.zv, asks the player, and fetches the package 0.zip, which it unpacks into its
 * data folder. Both are made from those files when the folder holds no 0.zv / 0.zip of its own.
 *
 * Framing: requests [u32 LE total length][u16 LE cmd][payload]; replies have a 14-byte header
 * the client reads big-endian: [u32 BE total length][u16 BE cmd][u16 LE file id][u32 BE version]
 * [u8 mode][u8 file type], then (0xF004 / 0xF005 only) the file bytes.
 * Requests handled:
 *   0x0001 login          -> 0xF001 (program version) then 0xF002 (resource version)
 *   0x0002 program request -> 0xF004 + the stubs.program file (or the folder's 0.apk), else 0xF001
 *                            (the client sends it when the player agrees to the program update)
 *   0x0003 update query   -> 0xF002     (the client never sends it; the reply is inferred)
 *   0x0004 file request   -> 0xF004 + file, or 0xF002 when the folder has no such file
 *   0x0005 package resume -> 0xF005 + package bytes from the offset, or 0xF002
 * Every layout is in /work/notes/protocol.md.
 */
public final class FileServer extends TcpStub {
	public static final int DEFAULT_PORT = 7103;

	/** File type -> folder and extension, the client's GameView.dirNames / fileExtensions. */
	static final String[] DIRS = { "/", "/", "/", "/", "/", "/", "/", "/", "/c/", "/d/", "/g/", "/Music/", "/ogg/",
			"/r/", "/", "/", "/" };
	static final String[] EXTS = { ".res", ".apk", ".b", ".ec", ".m", ".mo", ".n", ".no", ".c", ".d", ".g", ".mp3",
			".ogg", ".r", ".zip", ".ui", ".zv" };
	/** Type of the resource package (0.zip), which 0x0005 resumes. */
	static final int TYPE_PACKAGE = 14;
	static final int TYPE_PROGRAM = 1;
	/** Type of the package record (0.zv). */
	static final int TYPE_PACKAGE_RECORD = 16;
	/** The top-level resource types that go into the made package: .b .ec .m .mo .n .no. */
	static final int[] PACKAGE_TYPES = { 2, 3, 4, 5, 6, 7 };
	/** The resource version a client without resources is told when there is a package. */
	public static final int PACKAGE_VERSION = 1;

	private final File root;
	/** The newer program offered (the file the system property stubs.program names), or null: none. */
	private final String program = System.getProperty("stubs.program");
	/** When set, announced instead of the client's own resource version (to test downloads). */
	private volatile Integer resourceVersion;

	/**
	 * @param port port to listen on (loopback), 0 for any
	 * @param root folder the served files are taken from, laid out as the client stores them
	 *             (type 9 id 5 = root/d/5.d, type 13 id 2 = root/r/2.r, ...)
	 */
	public FileServer(int port, File root) {
		super("FileServer", port);
		this.root = root;
	}

	public File getRoot() {
		return root;
	}

	/** Announce this resource version from now on (null: the client's own, i.e. current). */
	public void setResourceVersion(Integer version) {
		this.resourceVersion = version;
	}

	/** Per connection: the versions the client reported at login. */
	private static final class Client {
		int programVersion;
		int resourceVersion;
	}

	@Override
	protected void serve(Socket socket, DataInputStream in, OutputStream out) throws IOException {
		Client c = new Client();
		while (true) {
			byte[] p = readFrame(in, 1 << 16);
			if (p == null) {
				return;
			}
			int cmd = Bytes.u16(p, 4);
			switch (cmd) {
			case 0x0001:
				onLogin(c, p, out);
				break;
			case 0x0002:
				onProgramRequest(c, out);
				break;
			case 0x0003:
				sendResourceVersion(c, out);
				break;
			case 0x0004:
				onFileRequest(c, p, out);
				break;
			case 0x0005:
				onPackageRequest(c, p, out);
				break;
			default:
				log("no handler for cmd 0x%04X (%d bytes): %s", cmd, p.length, Bytes.hex(p, 64));
				break;
			}
		}
	}

	/**
	 * cmd 1 (ResourceClient.login), 34 bytes: [6] resolution, [7] language, s32 program version
	 * (userId) @8, s32 resource version (savedVersion) @12, s16 screen scale @16, 16-byte token @18.
	 */
	private void onLogin(Client c, byte[] p, OutputStream out) throws IOException {
		if (p.length < 16) {
			log("login too short (%d bytes)", p.length);
			return;
		}
		c.programVersion = Bytes.s32(p, 8);
		c.resourceVersion = Bytes.s32(p, 12);
		log("login: program version %d, resource version %d", c.programVersion, c.resourceVersion);
		sendProgramVersion(c, out);
		sendResourceVersion(c, out);
	}

	private int programVersion(Client c) {
		return program != null ? c.programVersion + 1 : c.programVersion;
	}

	private int resourceVersion(Client c) {
		Integer v = resourceVersion;
		if (v != null) {
			return v;
		}
		return c.resourceVersion < PACKAGE_VERSION && packageBytes().length > 4 ? PACKAGE_VERSION : c.resourceVersion;
	}

	/**
	 * The resource package the client unpacks (ResourceClient.unpackResources): s32 BE entry
	 * count, then per entry s16 LE file id, u8 file type, s32 BE length and the file's bytes. Made
	 * from the folder's top-level resource files, in type then id order.
	 */
	byte[] packageBytes() {
		java.util.List<File> files = new java.util.ArrayList<>();
		java.util.List<int[]> keys = new java.util.ArrayList<>();
		File[] top = root.listFiles();
		if (top != null) {
			for (File f : top) {
				String name = f.getName();
				int dot = name.indexOf('.');
				if (!f.isFile() || dot <= 0 || !name.substring(0, dot).matches("[0-9]+")) {
					continue;
				}
				for (int type : PACKAGE_TYPES) {
					if (name.substring(dot).equals(EXTS[type])) {
						files.add(f);
						keys.add(new int[] { type, Integer.parseInt(name.substring(0, dot)) });
					}
				}
			}
		}
		Integer[] order = new Integer[files.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = i;
		}
		java.util.Arrays.sort(order, (a, b) -> keys.get(a)[0] != keys.get(b)[0] ? keys.get(a)[0] - keys.get(b)[0]
				: keys.get(a)[1] - keys.get(b)[1]);
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] n = new byte[4];
		Bytes.put32BE(n, 0, order.length);
		out.write(n, 0, 4);
		for (int i : order) {
			byte[] data;
			try {
				data = java.nio.file.Files.readAllBytes(files.get(i).toPath());
			} catch (IOException e) {
				throw new java.io.UncheckedIOException(e);
			}
			byte[] h = new byte[7];
			Bytes.put16(h, 0, keys.get(i)[1]);
			h[2] = (byte) keys.get(i)[0];
			Bytes.put32BE(h, 3, data.length);
			out.write(h, 0, 7);
			out.write(data, 0, data.length);
		}
		return out.toByteArray();
	}

	/** The package record 0.zv (ResourceUpdater.checkResources): s32 BE version, s32 BE package size. */
	private byte[] packageRecord(Client c) {
		byte[] r = new byte[8];
		Bytes.put32BE(r, 0, resourceVersion(c));
		Bytes.put32BE(r, 4, packageBytes().length);
		return r;
	}

	/** 0xF001: version @8 = newest program version (ResourceClient.remoteVersion). */
	private void sendProgramVersion(Client c, OutputStream out) throws IOException {
		send(out, header(0xF001, 0, programVersion(c), 0, 0, 0));
	}

	/** 0xF002: version @8 = newest resource version (ResourceClient.latestVersion); no file follows. */
	private void sendResourceVersion(Client c, OutputStream out) throws IOException {
		send(out, header(0xF002, 0, resourceVersion(c), 0, 0, 0));
	}

	/**
	 * cmd 2 (ResourceClient.requestVersion, sent when the player agrees to update the program),
	 * 10 bytes: [6] resolution, [7] language, s16 screen scale @8. The program itself: 0xF004 with
	 * the stubs.program file, else the folder's 0.apk (type 1, version = the program version
	 * announced), which the client installs; without one, the program version again (0xF001).
	 */
	private void onProgramRequest(Client c, OutputStream out) throws IOException {
		File f = program != null ? new File(program) : fileFor(TYPE_PROGRAM, 0);
		if (f == null || !f.isFile() || f.length() == 0) {
			sendProgramVersion(c, out);
			return;
		}
		sendFile(out, 0xF004, f, 0, 0, programVersion(c), TYPE_PROGRAM);
	}

	/** cmd 4 (ResourceClient.sendChunkAck), 10 bytes: [6] resolution, [7] file type, u16 file id @8. */
	private void onFileRequest(Client c, byte[] p, OutputStream out) throws IOException {
		if (p.length < 10) {
			return;
		}
		int type = Bytes.u8(p, 7);
		int id = Bytes.u16(p, 8);
		File f = fileFor(type, id);
		if (type == TYPE_PACKAGE_RECORD && id == 0 && (f == null || !f.isFile())) {
			byte[] record = packageRecord(c);
			log("package record: version %d", resourceVersion(c));
			sendBytes(out, 0xF004, record, 0, id, resourceVersion(c), type);
			return;
		}
		if (f == null || !f.isFile() || f.length() == 0) {
			log("file type %d id %d: not in %s, answering 0xF002", type, id, root);
			sendResourceVersion(c, out);
			return;
		}
		int version = type == TYPE_PROGRAM ? programVersion(c) : resourceVersion(c);
		sendFile(out, 0xF004, f, 0, id, version, type);
	}

	/**
	 * cmd 5 (ResourceClient.sendResourceRequest), 16 bytes: [6] resolution, [7] type (14), u16 0 @8,
	 * s32 offset @12: the rest of the resource package from that offset.
	 */
	private void onPackageRequest(Client c, byte[] p, OutputStream out) throws IOException {
		if (p.length < 16) {
			return;
		}
		long offset = Math.max(0, Bytes.s32(p, 12));
		File f = fileFor(TYPE_PACKAGE, 0);
		if (f == null || !f.isFile()) {
			byte[] made = packageBytes();
			if (made.length > 4 && offset < made.length) {
				sendBytes(out, 0xF005, made, (int) offset, 0, resourceVersion(c), TYPE_PACKAGE);
				return;
			}
		}
		if (f == null || !f.isFile() || f.length() <= offset) {
			log("package from %d: nothing in %s, answering 0xF002", offset, root);
			sendResourceVersion(c, out);
			return;
		}
		sendFile(out, 0xF005, f, offset, 0, resourceVersion(c), TYPE_PACKAGE);
	}

	private File fileFor(int type, int id) {
		if (type < 0 || type >= DIRS.length) {
			return null;
		}
		return new File(root, DIRS[type] + id + EXTS[type]);
	}

	private void sendFile(OutputStream out, int cmd, File f, long offset, int id, int version, int type)
			throws IOException {
		long size = f.length() - offset;
		if (size > Integer.MAX_VALUE - 14) {
			throw new IOException("file too large: " + f);
		}
		log("sending %s (%d bytes from %d) as 0x%04X", f, size, offset, cmd);
		byte[] head = header(cmd, (int) (size + 14), version, id, 0, type);
		synchronized (out) {
			out.write(head);
			try (RandomAccessFile raf = new RandomAccessFile(f, "r")) {
				raf.seek(offset);
				byte[] buf = new byte[65536];
				long left = size;
				while (left > 0) {
					int n = raf.read(buf, 0, (int) Math.min(buf.length, left));
					if (n < 0) {
						throw new IOException("file shrank while sending: " + f);
					}
					out.write(buf, 0, n);
					left -= n;
				}
			}
			out.flush();
		}
	}

	/** Like sendFile, for bytes held in memory. */
	private void sendBytes(OutputStream out, int cmd, byte[] data, int offset, int id, int version, int type)
			throws IOException {
		int size = data.length - offset;
		log("sending %d bytes (from %d) of type %d as 0x%04X", size, offset, type, cmd);
		synchronized (out) {
			out.write(header(cmd, size + 14, version, id, 0, type));
			out.write(data, offset, size);
			out.flush();
		}
	}

	/**
	 * The 14-byte reply header: u32 BE total length (header included) @0, u16 BE cmd @4, u16 LE file
	 * id @6, u32 BE version @8, u8 mode @12, u8 file type @13.
	 */
	static byte[] header(int cmd, int totalLength, int version, int id, int mode, int type) {
		byte[] h = new byte[14];
		Bytes.put32BE(h, 0, totalLength == 0 ? 14 : totalLength);
		Bytes.put16BE(h, 4, cmd);
		Bytes.put16(h, 6, id);
		Bytes.put32BE(h, 8, version);
		h[12] = (byte) mode;
		h[13] = (byte) type;
		return h;
	}
}
