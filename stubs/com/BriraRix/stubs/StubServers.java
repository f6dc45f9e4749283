package com.BriraRix.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Starts and stops the three STAND-IN servers (none of them is a game server; the game's own
 * servers are not rebuilt here): GameServer (game/gateway, 127.0.0.1:7101), LoginServer
 * (127.0.0.1:7102) and FileServer (127.0.0.1:7103), the addresses assets/d/0.d points the client
 * at. They share one in-memory AccountStore. For the start command and for tests.
 *
 * start() is idempotent: a second call, also from another class loader in the same JVM (as
 * Robolectric sandboxes are), finds them running and does nothing. The files served are those
 * under the folder given to start(String), or by default the system property "stubs.files",
 * else src/main/assets.
 */
public final class StubServers {
	public static final int GAME_PORT = GameServer.DEFAULT_PORT;
	public static final int LOGIN_PORT = LoginServer.DEFAULT_PORT;
	public static final int FILE_PORT = FileServer.DEFAULT_PORT;

	/** Each stand-in prints one line per request to System.out while this is true. */
	public static volatile boolean verbose = true;

	/** JVM-wide marker (System properties are shared by all class loaders): a Runnable that stops them. */
	private static final String RUNNING_KEY = "com.BriraRix.stubs.StubServers.stop";

	private static AccountStore accounts;
	private static GameServer game;
	private static LoginServer login;
	private static FileServer files;

	private StubServers() {
	}

	/** Starts all three on their default ports; does nothing when they run already. */
	public static void start() {
		start(System.getProperty("stubs.files", "src/main/assets"));
	}

	/** Starts all three on their default ports, serving files from fileRoot. */
	public static void start(String fileRoot) {
		start(fileRoot, GAME_PORT, LOGIN_PORT, FILE_PORT);
	}

	/** Starts all three on the given ports (0 = any free port), serving files from fileRoot. */
	public static void start(String fileRoot, int gamePort, int loginPort, int filePort) {
		synchronized (System.getProperties()) {
			if (System.getProperties().get(RUNNING_KEY) != null) {
				return;
			}
			AccountStore store = new AccountStore();
			GameServer g = new GameServer(gamePort, store);
			FileServer f = new FileServer(filePort, new File(fileRoot));
			LoginServer l = null;
			try {
				g.start();
				l = new LoginServer(loginPort, store, g.getHost(), g.getPort());
				l.start();
				f.start();
			} catch (IOException e) {
				g.stop();
				if (l != null) {
					l.stop();
				}
				f.stop();
				throw new UncheckedIOException("stand-in servers could not start", e);
			}
			accounts = store;
			game = g;
			login = l;
			files = f;
			Runnable stopper = StubServers::stopHere;
			System.getProperties().put(RUNNING_KEY, stopper);
		}
	}

	/** Stops all three (wherever in this JVM they were started) and drops what they held. */
	public static void stop() {
		synchronized (System.getProperties()) {
			Object stopper = System.getProperties().remove(RUNNING_KEY);
			if (stopper instanceof Runnable) {
				((Runnable) stopper).run();
			}
		}
	}

	public static boolean isRunning() {
		return System.getProperties().get(RUNNING_KEY) != null;
	}

	private static void stopHere() {
		if (game != null) {
			game.stop();
		}
		if (login != null) {
			login.stop();
		}
		if (files != null) {
			files.stop();
		}
		game = null;
		login = null;
		files = null;
		accounts = null;
	}

	/** The accounts and roles held, or null when not started by this class loader. */
	public static AccountStore accounts() {
		return accounts;
	}

	public static GameServer game() {
		return game;
	}

	public static LoginServer login() {
		return login;
	}

	public static FileServer files() {
		return files;
	}

	/** Runs the three stand-ins until the process is ended: java ... StubServers [fileRoot]. */
	public static void main(String[] args) throws InterruptedException {
		start(args.length > 0 ? args[0] : System.getProperty("stubs.files", "src/main/assets"));
		System.out.println("stand-in servers: game " + game.getPort() + ", login " + login.getPort() + ", files "
				+ files.getPort() + " (" + files.getRoot().getAbsolutePath() + ")");
		Thread.currentThread().join();
	}
}
