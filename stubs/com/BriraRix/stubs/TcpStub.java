package com.BriraRix.stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the stand-in servers (not a game server): the shared listening loop. A stand-in listens
 * on the loopback address only, takes connections on one thread and serves each on its own daemon
 * thread. Port 0 picks a free port (see {@link #getPort()}).
 */
abstract class TcpStub {
	private final String name;
	private final int requestedPort;
	private volatile ServerSocket server;
	private final Set<Socket> clients = ConcurrentHashMap.newKeySet();

	TcpStub(String name, int port) {
		this.name = name;
		this.requestedPort = port;
	}

	/** Binds and starts accepting; does nothing when already started. */
	public synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort));
		server = s;
		Thread t = new Thread(() -> acceptLoop(s), name + "-accept");
		t.setDaemon(true);
		t.start();
		log("listening on %s:%d", getHost(), getPort());
	}

	/** Closes the listening socket and every open connection. */
	public synchronized void stop() {
		ServerSocket s = server;
		server = null;
		if (s != null) {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
		for (Socket c : clients) {
			closeQuietly(c);
		}
		clients.clear();
	}

	public boolean isRunning() {
		ServerSocket s = server;
		return s != null && !s.isClosed();
	}

	/** The port listened on (the one picked when 0 was asked for), or the requested one before start. */
	public int getPort() {
		ServerSocket s = server;
		return s != null ? s.getLocalPort() : requestedPort;
	}

	/** The loopback address as text, the form the client's host strings take. */
	public String getHost() {
		return InetAddress.getLoopbackAddress().getHostAddress();
	}

	private void acceptLoop(ServerSocket s) {
		while (!s.isClosed()) {
			final Socket c;
			try {
				c = s.accept();
			} catch (IOException e) {
				break;
			}
			clients.add(c);
			Thread t = new Thread(() -> {
				try {
					c.setTcpNoDelay(true);
					serve(c, new DataInputStream(c.getInputStream()), c.getOutputStream());
				} catch (IOException e) {
					// connection closed or broken: end of this client
				} catch (RuntimeException e) {
					log("connection ended by %s", e);
				} finally {
					clients.remove(c);
					closeQuietly(c);
				}
			}, name + "-client-" + c.getPort());
			t.setDaemon(true);
			t.start();
		}
	}

	/** Serves one connection until it closes; runs on that connection's own thread. */
	protected abstract void serve(Socket socket, DataInputStream in, OutputStream out) throws IOException;

	/** Writes one whole reply; replies to one connection never interleave. */
	protected static void send(OutputStream out, byte[] packet) throws IOException {
		synchronized (out) {
			out.write(packet);
			out.flush();
		}
	}

	/**
	 * Reads one [s32 LE total length][...] frame, the length included; null (after a log line) when
	 * the length is below 6 or above max.
	 */
	protected byte[] readFrame(DataInputStream in, int max) throws IOException {
		byte[] head = new byte[4];
		in.readFully(head);
		int length = Bytes.s32(head, 0);
		if (length < 6 || length > max) {
			log("bad length %d, closing", length);
			return null;
		}
		byte[] p = new byte[length];
		System.arraycopy(head, 0, p, 0, 4);
		in.readFully(p, 4, length - 4);
		return p;
	}

	protected void log(String format, Object... args) {
		if (StubServers.verbose) {
			System.out.println("[" + name + "] " + String.format(format, args));
		}
	}

	static void closeQuietly(Socket c) {
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}
}
