/*
 * Runs as a background thread that keeps one TCP connection to a resource server and downloads
 * resource files into GameView.basePath, either one file at a time, following an index saved as
 * /0.res, or as a single pack that is unpacked afterwards. Callers set the static host, port, user
 * and token fields and call login; the server's replies come in as 14-byte headers, and run
 * dispatches each one by its command char, streaming any body into the file opened for it. When a
 * file finishes, its identity is written into the index header so a later index can resume after
 * it, and the next index entry is requested. The static resume fields, the index file and
 * indexPos/totalSize are shared between the packet handlers, and loggedIn gates every send.
 */
package com.BriraRix.scene;

import com.BriraRix.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class ResourceClient extends Thread {

	/**
	 * Holds the header bytes and is then reused for each body read of up to 65535 bytes, which is
	 * why the header is copied out before the body arrives.
	 */
	private byte[] buffer = new byte[65535];
	/**
	 * Stable copy of the latest header: int packet length at 0, command char at 4–5, short at 6,
	 * int at 8, bytes at 12 and 13.
	 */
	private byte[] header = new byte[14];
	/**
	 * readCount counts bytes of the current packet read so far, header included; packetLength is
	 * the full length from the header.
	 */
	private int packetLength = 4;
	private int readCount = 0;
	/**
	 * Set only when the server answers a login; while it stays true, run reconnects after a drop
	 * and the send methods are allowed to write.
	 */
	boolean loggedIn = false;
	protected Socket socket = null;
	protected InputStream input = null;
	protected OutputStream output = null;
	/**
	 * Must be set before login; loginToken needs at least 16 bytes.
	 */
	public static String serverHosts;
	public static int serverPort;
	public static byte[] loginToken;
	static int userId;
	/**
	 * Byte offset in the index of the next entry to request; 0 means no entry is pending.
	 */
	long indexPos = 0L;
	long totalCount = 0L;
	/**
	 * Byte total still to fetch: the summed entry sizes in per-file mode, or the pack size in pack
	 * mode.
	 */
	long totalSize = 0L;

	/**
	 * Resume point shared with the index header: resId, resType and lastResVersion identify the
	 * last finished file (offsets 11, 13 and 18), and savedVersion is the last fully finished
	 * version (offset 3).
	 */
	static int resId;
	static int latestVersion;
	static int remoteVersion;
	static int resType;
	static int lastResVersion;
	static int savedVersion;
	/**
	 * Version of the file being fetched; it lags one file behind so the header's saved version
	 * only advances once a newer version has started.
	 */
	int gameVersion;
	OutputFile currentChunk;
	boolean connected = false;
	boolean running = true;
	boolean downloading = false;
	boolean packMode = false;
	RandomAccessFile indexFile;
	long chunksDone;
	/**
	 * Body bytes received so far; in pack mode this is the offset from which a pack download
	 * resumes.
	 */
	long receivedBytes = 0L;

	private static OutputFile openResumeFile(byte[] packet) {
		OutputFile entry = new OutputFile();
		// Header int at 0 is the whole packet length, so subtracting the header gives the body
		// length, e.g. 1038 → 1024 bytes.
		entry.position = (GameConnection.readInt(packet, 0) - 14);
		entry.count = GameConnection.readShort(packet, 6);
		entry.size = GameConnection.readInt(packet, 8);
		entry.mode = packet[12];
		entry.status = packet[13];

		entry.stream = null;
		// The header int at 8 goes in the argument that other callers fill with an index entry's
		// version.
		ResourceUpdater.instance.beginFileDownload(entry.count, entry.status, entry.size, entry.position);
		File file = new File(GameView.basePath + GameView.dirNames[entry.status] + entry.count
				+ GameView.fileExtensions[entry.status]);
		File tempFile = null;
		InputStream tempInput = null;
		try {
			// move an existing partial file aside and copy it into the new file, so the download continues after it
			if (file.exists()) {
				tempFile = new File(GameView.basePath + GameView.dirNames[entry.status] + "tem"
						+ GameView.fileExtensions[entry.status]);
				file.renameTo(tempFile);
			} else {
				tempFile = null;
			}
			file.createNewFile();
			// Reopening truncates the new file, and copying the old contents in first makes the
			// incoming body land after the bytes already kept.
			entry.stream = new FileOutputStream(file);
			if (tempFile != null) {
				tempInput = new FileInputStream(tempFile);
				byte[] copyBuffer = new byte[10240];
				while (true) {
					int read = tempInput.read(copyBuffer);
					if (read == -1) {
						break;
					}
					entry.stream.write(copyBuffer, 0, read);
				}
				tempInput.close();
				tempFile.delete();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			try {
				if (tempInput != null) {
					tempInput.close();
				}
			} catch (IOException closeException) {
			}
			try {
				if (entry.stream != null) {
					entry.stream.close();
					entry.stream = null;
				}
			} catch (IOException closeException) {
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		return entry;
	}

	private void loadIndex(File indexSource) {
		RandomAccessFile raf = null;
		try {
			// "rws" makes each write reach storage synchronously, so the resume fields survive a
			// crash.
			raf = new RandomAccessFile(indexSource, "rws");
			// Copies the current resume state into the fresh index header: savedVersion at 3,
			// resId at 11, resType at 13, userId at 14 and lastResVersion at 18.
			raf.seek(3L);
			raf.writeInt(savedVersion);
			raf.seek(11L);
			raf.writeShort(resId);
			raf.writeByte(resType);
			raf.seek(14L);
			raf.writeInt(userId);
			raf.writeInt(lastResVersion);
			int length = (int) raf.length();

			this.indexPos = 0L;
			this.totalSize = 0L;
			this.totalCount = 0L;
			this.receivedBytes = 0L;
			this.chunksDone = 0L;
			// entries of 11 bytes each: id, type, version, size; find the first one newer than the saved state
			for (int pos = 22; pos < length; pos += 11) {
				raf.seek(pos);
				short id = raf.readShort();
				byte type = raf.readByte();
				int version = raf.readInt();
				int size = raf.readInt();
				// Picks the first entry after the resume point, ordered by version, then id, then
				// type; once indexPos is set, this test is skipped for all later entries.
				if (this.indexPos == 0L) {
					if (lastResVersion != 0) {
						if (version == lastResVersion) {
							if (id == resId) {
								if (type == resType) {
									// The entry matching the last finished file is neither fetched
									// nor counted; resuming starts at the next entry, e.g. a match
									// at 22 gives indexPos 33.
									this.indexPos = (pos + 11L);
									continue;
								} else {
									if (type <= resType)
										continue;
									this.indexPos = pos;
								}
							} else {
								if (id <= resId)
									continue;
								this.indexPos = pos;
							}
						} else {
							if (version <= lastResVersion)
								continue;
							this.indexPos = pos;
						}
					} else {
						// With no partly finished version, the first entry whose version is above
						// savedVersion starts the download.
						if (version <= savedVersion)
							continue;
						this.indexPos = pos;
					}
				}
				// Every entry from the chosen one onward adds to the totals, e.g. three remaining
				// entries of 100, 200 and 300 bytes give totalCount 3 and totalSize 600.
				this.totalSize += size;
				this.totalCount += 1L;
			}
			// No entry qualified: an error message is shown and the index is not installed.
			if (this.indexPos == 0L) {
				ResourceUpdater.instance.showMessage("发生未知异常，请退出游戏，删除应用数据重新运行程序");
				raf.close();
				return;
			}

			raf.close();
			raf = null;

			final File oldfile = new File(GameView.basePath + "/0.res");
			if (oldfile.exists()) {
				oldfile.delete();
			}
			// The new index replaces /0.res, the file that startDownload and the completion step
			// read and update.
			indexSource.renameTo(oldfile);
		} catch (Exception e) {
			e.printStackTrace(System.err);
			try {
				if (raf != null) {
					raf.close();
					raf = null;
				}
			} catch (Exception closeException) {
			}
		}
	}

	private boolean connect(String hosts, int port) {
		boolean bool = false;
		String[] sub = hosts.split(",");
		// The first host may name a file whose contents give the address; otherwise that name is
		// resolved.
		byte[] sub2 = GameConnection.readFile(sub[0]);
		if (sub2 != null) {
			sub[0] = GameConnection.readAsciiString(sub2, 0);
		} else {
			sub[0] = GameConnection.resolveHostAddress(sub[0]);
		}

		for (int i = 0; i < sub.length; i++) {
			try {
				// Later hosts equal to the first, ignoring case, are not retried.
				if (i > 0 && sub[i].equalsIgnoreCase(sub[0])) {
					continue;
				}
				this.socket = new Socket();
				// Waits up to 30 seconds per host; with linger on, closing the socket blocks up to
				// 5 seconds to flush pending data.
				this.socket.connect(new InetSocketAddress(sub[i], port), 30000);
				this.socket.setTcpNoDelay(true);
				this.socket.setSoLinger(true, 5);

				this.input = this.socket.getInputStream();
				this.output = this.socket.getOutputStream();
				bool = true;
				this.connected = true;
				break;
			} catch (Exception e) {
				// Clears the failed socket and streams so the next host starts from nothing.
				disconnect(false);
			}
		}

		return bool;
	}

	private static OutputFile openNewFile(byte[] packet) {
		OutputFile entry = new OutputFile();
		entry.position = (GameConnection.readInt(packet, 0) - 14);
		entry.count = GameConnection.readShort(packet, 6);
		entry.size = GameConnection.readInt(packet, 8);
		entry.mode = packet[12];
		entry.status = packet[13];

		entry.stream = null;

		ResourceUpdater.instance.beginFileDownload(entry.count, entry.status, entry.size, entry.position);
		File file = new File(GameView.basePath + GameView.dirNames[entry.status] + entry.count
				+ GameView.fileExtensions[entry.status]);
		if (file.exists()) {
			file.delete();
		}
		try {
			// If the file cannot be created, the entry keeps a null stream.
			if (file.createNewFile()) {
				entry.stream = new FileOutputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
		}

		return entry;
	}

	/**
	 * Always returns null, so the header that triggers it is treated as having no body.
	 */
	private OutputFile requestNext(byte[] packet) {
		// A positive totalSize means a download was pending, e.g. after a reconnect: either the
		// entry at indexPos is requested again, or the pack resumes from receivedBytes.
		if (this.totalSize > 0L) {
			if (!this.packMode) {
				try {
					this.indexFile.seek(this.indexPos);
					short id = this.indexFile.readShort();
					byte type = this.indexFile.readByte();
					int version = this.indexFile.readInt();
					int size = this.indexFile.readInt();
					sendChunkAck(id, type);
					ResourceUpdater.instance.beginFileDownload(id, type, version, size);
				} catch (Exception e) {
					e.printStackTrace(System.err);
				}
			} else {
				ResourceUpdater.instance.showMessage("正在下载最新资源压缩包..");
				sendResourceRequest((int) this.receivedBytes);
			}
		} else {
			// Nothing is pending, so the header int at 8 becomes the latest version and the
			// resource check runs.
			latestVersion = GameConnection.readInt(packet, 8);
			ResourceUpdater.instance.checkResources();
		}
		return null;
	}

	/**
	 * Sends command 2 in the 10-byte layout shared by the short requests: int length, command
	 * char, resolution byte, a byte, then a short.
	 */
	public final void requestVersion() {
		if (this.loggedIn) {
			try {
				byte[] arrayOfByte = new byte[10];
				GameConnection.writeInt(10, arrayOfByte, 0);
				GameConnection.writeChar('\002', arrayOfByte, 4);
				arrayOfByte[6] = GameView.resolutionLevel;
				arrayOfByte[7] = GameView.languageCode;
				GameConnection.writeShort(GameView.screenScale, arrayOfByte, 8);
				this.output.write(arrayOfByte);
				this.output.flush();
			} catch (Exception e) {
				disconnect(false);
			}
		}
	}

	/**
	 * Sends command 5 for the pack, type 14 and id 0, with the resume offset at 12; bytes 10–11
	 * stay zero.
	 */
	public final void sendResourceRequest(int offset) {
		if (this.loggedIn) {
			try {
				byte[] arrayOfByte = new byte[16];
				GameConnection.writeInt(16, arrayOfByte, 0);
				GameConnection.writeChar('\005', arrayOfByte, 4);
				arrayOfByte[6] = GameView.resolutionLevel;
				arrayOfByte[7] = 14;
				GameConnection.writeShort((short) 0, arrayOfByte, 8);
				GameConnection.writeInt(offset, arrayOfByte, 12);
				this.output.write(arrayOfByte);
				this.output.flush();
			} catch (Exception e) {
				disconnect(false);
			}
		}
	}

	/**
	 * Asks the server for one file, identified by id and type.
	 */
	public final void sendChunkAck(short id, byte type) {
		if (this.loggedIn) {
			try {
				byte[] arrayOfByte = new byte[10];
				GameConnection.writeInt(10, arrayOfByte, 0);
				GameConnection.writeChar('\004', arrayOfByte, 4);
				arrayOfByte[6] = GameView.resolutionLevel;
				arrayOfByte[7] = type;
				GameConnection.writeShort(id, arrayOfByte, 8);
				this.output.write(arrayOfByte);
				this.output.flush();
			} catch (Exception e) {
				disconnect(false);
			}
		}
	}

	/**
	 * With flag false, loggedIn stays set so run reconnects; with flag true, the run loop ends.
	 */
	protected final void disconnect(boolean flag) {
		try {
			// Resetting the read state makes the next connection start parsing at a fresh header.
			this.readCount = 0;
			this.packetLength = 4;
			if (flag) {
				this.loggedIn = false;
				this.running = false;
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
		}catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
		}
	}

	protected final boolean login(Action changeUserAction) {
		boolean bool = false;
		try {
			if (!connect(serverHosts, serverPort)) {
				disconnect(false);
				if (changeUserAction != null) {
					// The action is told 2 when connecting or sending the login fails.
					changeUserAction.count(2);
				}
			} else {
				ResourceUpdater.instance.showMessage("正在登陆资源服务器..");
				byte[] serverAddr = new byte[34];
				GameConnection.writeInt(34, serverAddr, 0);
				GameConnection.writeChar('\001', serverAddr, 4);
				serverAddr[6] = GameView.resolutionLevel;
				serverAddr[7] = GameView.languageCode;
				GameConnection.writeInt(userId, serverAddr, 8);
				GameConnection.writeInt(savedVersion, serverAddr, 12);
				GameConnection.writeShort(GameView.screenScale, serverAddr, 16);
				// A token shorter than 16 bytes throws here and takes the failure path.
				System.arraycopy(loginToken, 0, serverAddr, 18, 16);
				this.output.write(serverAddr);
				this.output.flush();

				// Resets the read state so the server's reply is parsed as a new header.
				this.readCount = 0;
				this.packetLength = 4;

				bool = true;
			}
		} catch (Exception e) {
			disconnect(false);
			if (changeUserAction != null) {
				changeUserAction.count(2);
			}
		}
		return bool;
	}

	/**
	 * Sends command 3 in the shared 10-byte layout.
	 */
	public final void requestUpdate() {
		if (this.loggedIn) {
			try {
				byte[] packet = new byte[10];
				GameConnection.writeInt(10, packet, 0);
				GameConnection.writeChar('\003', packet, 4);
				packet[6] = GameView.resolutionLevel;
				packet[7] = GameView.languageCode;
				GameConnection.writeShort(GameView.screenScale, packet, 8);
				this.output.write(packet);
				this.output.flush();
			} catch (Exception e) {
				disconnect(false);
			}
		}
	}

	/**
	 * Splits the downloaded pack into files; the pack holds a 4-byte entry count, then per entry
	 * an id short, a type byte, a length int and that many data bytes.
	 */
	public final void unpackResources() {
		ResourceUpdater.instance.showMessage("资源下载完毕，正在解压资源文件..");
		File file = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			String str = GameView.basePath + GameView.dirNames[14] + "0"
					+ GameView.fileExtensions[14];
			file = new File(str);
			if (file.exists()) {
				this.receivedBytes = 0L;
				fis = new FileInputStream(file);
				final byte[] chunk = new byte[262144];
				byte[] entryHeader = new byte[7];
				ResourceUpdater instance = ResourceUpdater.instance;
				instance.resBar.visible = true;
				instance.resPercentLabel.visible = true;
				this.chunksDone = 0L;
				fis.read(entryHeader, 0, 4);
				this.totalCount = GameConnection.readInt(entryHeader, 0);
				// each entry: id (short), type (byte), length (int), followed by the file data
				while (fis.read(entryHeader) != -1) {
					short id = GameConnection.readShort(entryHeader, 0);
					byte type = entryHeader[2];
					int remaining = GameConnection.readInt(entryHeader, 3);
					String entryPath = GameView.basePath + GameView.dirNames[type] + id
							+ GameView.fileExtensions[type];
					file = new File(entryPath);
					if (file.exists()) {
						file.delete();
					}
					file.createNewFile();
					fos = new FileOutputStream(file);
					instance.progressPrefix = file.getName();
					instance.downloaded = 0L;
					instance.totalBytes = remaining;
					instance.addResProgress(0);
					int i;
					// Data is copied in pieces of at most 256 KiB, e.g. 300000 bytes go as 262144
					// and then 37856.
					if (remaining > 262144) {
						i = 262144;
					} else {
						i = remaining;
					}
					while (remaining != 0) {
						int read = fis.read(chunk, 0, i);
						fos.write(chunk, 0, read);
						instance.addResProgress(read);
						remaining -= read;
						if (remaining > 262144) {
							i = 262144;
						} else {
							i = remaining;
						}
					}
					fos.close();
					fos = null;
					this.chunksDone += 1L;
					instance.updateResProgress();
				}
				fis.close();
				fis = null;

				// Once every entry is written, the pack and the type-16 info file are deleted and
				// login starts.
				new File(str).delete();

				str = GameView.basePath + GameView.dirNames[16] + "0"
						+ GameView.fileExtensions[16];
				file = new File(str);
				file.delete();
				ResourceUpdater.instance.enterLogin();
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException closeException) {
			}
			try {
				if (fis != null) {
					fis.close();
				}
			} catch (IOException closeException) {
			}
		}
	}

	public final void startDownload() {
		try {
			// The index is opened in "rws" mode so each resume update written during the download
			// is stored at once.
			this.indexFile = new RandomAccessFile(new File(GameView.basePath + "/0.res"), "rws");
			ResourceUpdater.instance.showMessage("正在下载最新资源..");
			ResourceUpdater.instance.resetResProgress();
		} catch (Exception e) {
			e.printStackTrace(System.err);
			if (this.indexFile != null) {
				try {
					this.indexFile.close();
				} catch (Exception closeException) {
				}
			}
			return;
		}
		try {
			this.indexFile.seek(this.indexPos);
			short id = this.indexFile.readShort();
			byte type = this.indexFile.readByte();
			int version = this.indexFile.readInt();
			int size = this.indexFile.readInt();
			this.sendChunkAck(id, type);
			ResourceUpdater.instance.beginFileDownload(id, type, version, size);
			// Seeds gameVersion with the first requested entry's version, for the completion
			// step's comparison.
			this.gameVersion = version;
		} catch (Exception e) {
			e.printStackTrace(System.err);
			ResourceUpdater.instance.showMessage("发生未知异常，请退出游戏，删除应用数据重新运行程序");
		}
	}

	@Override
	public final void run() {
		outer: while (running) {
			if (this.connected) {
				OutputFile entry;
				try {
					// read the 14-byte packet header
					while (readCount < 14) {
						// Reads only the bytes still missing from the header, so a header split
						// across reads is joined.
						int i = this.input.read(buffer, readCount, 14 - readCount);
						if (i == -1) {
							disconnect(false);
							continue outer;
						}
						readCount += i;
						if (readCount != 14) {
							continue;
						}
						packetLength = GameConnection.readInt(buffer, 0);
						System.arraycopy(buffer, 0, header, 0, 14);
						byte[] ap = header;
						OutputFile file;
						// Only 0xf004 and 0xf005 return a file; every other header carries no body
						// and resets to wait for the next one.
						switch (GameConnection.toChar(ap[4], ap[5])) {
						case '\uf001':
							loggedIn = true;
							// While a download is pending, a login reply during a reconnect does
							// not restart the version check.
							if (totalSize <= 0L) {
								remoteVersion = GameConnection.readInt(ap, 8);
								ResourceUpdater.instance.checkVersion();
							}
							file = null;
							break;
						case '\uf002':
							if (downloading) {
								ResourceUpdater.instance.showMessage("正在下载最新资源..");
								file = null;
							} else {
								file = requestNext(ap);
							}
							break;
						case '\uf004':
							file = openNewFile(ap);
							break;
						case '\uf005':
							file = openResumeFile(ap);
							break;
						default:
							file = null;
							break;
						}
						this.currentChunk = file;
						if (this.currentChunk != null) {
							break;
						}
						// no file data follows this header
						readCount = 0;
						packetLength = 14;
					}

					// Reads at most the rest of the packet, capped by the buffer, e.g. a
					// 200014-byte packet arrives in reads of up to 65535.
					int read = this.input.read(buffer, 0, Math.min(65535, packetLength - readCount));
					if (read == -1) {
						disconnect(false);
						continue;
					}
					this.currentChunk.stream.write(buffer, 0, read);
					this.receivedBytes += read;
					ResourceUpdater.instance.addGameProgress(read);
					readCount += read;
					if (readCount != packetLength) {
						continue;
					}
					readCount = 0;
					packetLength = 14;

					entry = this.currentChunk;
					try {
						// A file whose stream could not be opened is dropped here without any
						// status handling.
						if (entry.stream == null) {
							continue;
						}
						entry.stream.close();
						entry.stream = null;
					} catch (Exception e) {
					}
					File diskFile;
					// Statuses 0, 1, 14, 15 and 16 are handled in place and go straight to the
					// next packet; any other status counts as an ordinary resource file.
					switch (entry.status) {
					case 1:
						diskFile = new File(GameView.basePath + GameView.dirNames[0]
								+ "0" + GameView.fileExtensions[0]);
						try {
							RandomAccessFile idxFile = new RandomAccessFile(diskFile, "rw");
							idxFile.seek(14L);
							idxFile.writeInt(entry.size);
							idxFile.close();

							ResourceUpdater.instance.showMessage("游戏主程序下载完毕，正在安装...");
							// The value from header bytes 8–11 is written at offset 14 of the
							// type-0 file and kept as userId.
							userId = entry.size;
							File apkFile = new File(
									GameView.basePath + GameView.dirNames[1] + "0.apk");
							if (apkFile.exists()) {
								RandomAccessFile resFile = new RandomAccessFile(
										new File(GameView.basePath + "/0.res"), "rw");
								resFile.seek(0L);
								// Before installing, byte 0 of /0.res is set to 1, and the process
								// exits after the install call.
								resFile.writeByte(1);
								resFile.close();

								MainActivity.instance.installApk(apkFile);

								System.exit(0);
							}

						} catch (Exception e) {
							e.printStackTrace(System.err);
						}
						continue;
					case 0:
						diskFile = new File(GameView.basePath + GameView.dirNames[0]
								+ entry.count + GameView.fileExtensions[0]);
						ResourceUpdater.instance.showMessage("正在准备下载资源..");
						loadIndex(diskFile);
						if (this.indexPos != 0L) {
							this.packMode = false;
							// Downloads of 512 KiB or more wait for the user through the update
							// prompt; smaller ones start at once.
							if (this.totalSize >= 524288L) {
								ResourceUpdater.instance.showResUpdate();
							} else {
								startDownload();
							}
						}
						continue;
					case 15:
						ResourceUpdater.instance.showNetworkDialog();
						continue;
					case 14:
						unpackResources();
						continue;
					case 16:
						byte[] packInfo = GameView.loadFileById(0, (byte) 16);
						if (packInfo != null) {
							diskFile = new File(GameView.basePath + GameView.dirNames[14] + "0"
									+ GameView.fileExtensions[14]);
							if (diskFile.exists()) {
								diskFile.delete();
							}
							// The pack info's int at 4 becomes the pack size, and pack mode makes
							// requestNext fetch the pack rather than single files.
							this.totalSize = GameConnection.readInt(packInfo, 4);
							this.receivedBytes = 0L;
							this.packMode = true;
							ResourceUpdater.instance.showResUpdate();
						} else {
							disconnect(false);
						}
						continue;

					default:
						// Steps past the entry just finished, so indexPos names the next one.
						this.indexPos += 11L;
						this.chunksDone += 1L;
						break;
					}
				} catch (Exception e) {
					// Closes the partial file before dropping the connection; run reconnects while
					// loggedIn is set.
					if (this.currentChunk != null && this.currentChunk.stream != null) {
						try {
							this.currentChunk.stream.close();
						} catch (IOException closeException) {
							closeException.printStackTrace();
						}
					}
					disconnect(false);
					continue;
				}
				// a single resource file is done: record it in the index and request the next one
				try {
					// Entries remain: the finished file becomes the resume point, then the next
					// entry is requested.
					if (this.indexPos < this.indexFile.length()) {
						this.indexFile.seek(11L);
						this.indexFile.writeShort(entry.count);
						this.indexFile.writeByte(entry.status);
						this.indexFile.skipBytes(4);
						this.indexFile.writeInt(entry.size);

						lastResVersion = entry.size;
						resId = entry.count;
						resType = entry.status;
						// The saved version advances only when a newer version finishes, e.g. with
						// gameVersion 5, finishing the first version-6 file writes 5 at offset 3
						// and sets gameVersion to 6.
						if (this.gameVersion != lastResVersion) {
							this.indexFile.seek(3L);
							this.indexFile.writeInt(this.gameVersion);
							this.gameVersion = lastResVersion;
						}

						this.indexFile.seek(this.indexPos);
						short id = this.indexFile.readShort();
						byte type = this.indexFile.readByte();
						int version = this.indexFile.readInt();
						int size = this.indexFile.readInt();
						sendChunkAck(id, type);
						ResourceUpdater.instance.beginFileDownload(id, type, version, size);
					} else {
						// All entries are done: the latest version is saved, the resume fields are
						// zeroed, the index is closed and login starts.
						this.indexFile.seek(3L);
						this.indexFile.writeInt(latestVersion);
						savedVersion = latestVersion;
						this.indexFile.seek(11L);
						this.indexFile.writeShort(0);
						this.indexFile.writeByte(0);
						this.indexFile.skipBytes(4);
						this.indexFile.writeInt(0);
						this.indexFile.close();
						this.indexPos = 0L;
						ResourceUpdater.instance.enterLogin();
					}
				} catch (Exception e) {
				}
			} else {
				// Reconnects only after a login has once succeeded; retries are spaced one second
				// apart.
				if (this.loggedIn) {
					login((Action) null);
				}
				GameView.sleepQuietly(1000);
			}
		}
		// Releases the read buffer once the loop ends after disconnect(true).
		this.buffer = null;
	}
}
