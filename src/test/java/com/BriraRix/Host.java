package com.BriraRix;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.BriraRix.scene.GameScene2;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.LoginScene;
import com.BriraRix.scene.MapScene;
import com.BriraRix.scene.RoleCreateScreen;
import com.BriraRix.scene.RoleSelectScene;
import com.BriraRix.stubs.StubServers;

/**
 * Plays the Android host's part under Robolectric, and no more: starts the stand-in servers, builds
 * and resumes MainActivity, calls the GameView's surface callbacks (Robolectric's surface does not),
 * lets the game loop run, and passes on a user's steps: tap, drag, type, wait, shot.
 */
public final class Host {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;

	private Host(ActivityController<MainActivity> controller) {
		this.controller = controller;
		this.activity = controller.get();
	}

	/**
	 * Starts the stand-ins and the program, waits until the game loop runs, and answers a first
	 * start's resource download prompt (acceptResourceDownload).
	 */
	public static Host start() {
		StubServers.start();
		Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
		GameView view = host.activity.gameView;
		host.watchFrames(view);
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, GameView.screenWidth, GameView.screenHeight);
		host.idle();
		host.acceptResourceDownload();
		return host;
	}

	/**
	 * A new user's first start: the stand-in file server offers the resource package (the map
	 * data a new user lacks) and the client asks whether to download it (layout 66). Answers
	 * "download" (61), as the player does, and returns once the login screen comes (or after
	 * 20 s). Returns at once when the start goes straight to the login screen, and leaves the
	 * program update question (0.ui, window 15) to the test.
	 */
	public void acceptResourceDownload() {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end && LoginScene.rootLayer == null) {
			Object prompt = GameView.touchController != null ? GameView.touchController.target : null;
			if (prompt instanceof com.BriraRix.scene.WidgetGroup
					&& ((com.BriraRix.scene.WidgetGroup) prompt).findChildById(61) != null
					&& ((Number) field(prompt, "triggerId")).intValue() == 66) {
				tapOn(((com.BriraRix.scene.WidgetGroup) prompt).findChildById(61));
				waitFor(15000, () -> LoginScene.rootLayer != null);
				return;
			}
			if (prompt instanceof com.BriraRix.scene.WidgetGroup && ((Number) field(prompt, "triggerId")).intValue() == 15)
				return; // the program update question (0.ui): the test decides
			waitMs(100);
		}
	}

	private final Object frameLock = new Object();
	/** The back buffer as the render loop last finished it, and how many it finished. */
	private Bitmap frame;
	private int frames;

	/**
	 * Stands between the render loop and Robolectric's surface, which hands out no canvas: when
	 * the loop asks for one, its back buffer holds a whole frame, and a copy is kept for screen().
	 */
	private void watchFrames(GameView view) {
		android.view.SurfaceHolder holder = view.getHolder();
		Object watcher = java.lang.reflect.Proxy.newProxyInstance(android.view.SurfaceHolder.class.getClassLoader(),
				new Class<?>[] { android.view.SurfaceHolder.class }, (proxy, method, args) -> {
					Bitmap back = (Bitmap) field(view, "backBitmap");
					if (method.getName().equals("lockCanvas") && back != null) {
						synchronized (frameLock) {
							if (frame == null)
								frame = Bitmap.createBitmap(back.getWidth(), back.getHeight(), Bitmap.Config.ARGB_8888);
							new Canvas(frame).drawBitmap(back, 0, 0, null);
							frames++;
						}
					}
					return method.invoke(holder, args);
				});
		try {
			java.lang.reflect.Field f = GameView.class.getDeclaredField("surfaceHolder");
			f.setAccessible(true);
			f.set(view, watcher);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs what game threads posted to the UI thread. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the program run for ms milliseconds, serving the UI thread meanwhile. */
	public void waitMs(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
		} while (System.currentTimeMillis() < end);
		idle();
	}

	/** Waits up to ms milliseconds for a condition, serving the UI thread meanwhile. */
	public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			idle();
			if (condition.getAsBoolean())
				return true;
			waitMs(50);
		}
		return condition.getAsBoolean();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		activity.gameView.dispatchTouchEvent(event);
		event.recycle();
	}

	public void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(100);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(300);
	}

	public void drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		waitMs(50);
		for (int i = 1; i <= 10; i++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
			waitMs(30);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(300);
	}

	/** Types into the Android form on screen, then presses its OK button. */
	public void type(String text) {
		idle();
		EditText input = activity.findViewById(R.id.input);
		Button ok = activity.findViewById(R.id.btn_ok);
		if (input == null) {
			input = activity.findViewById(R.id.txtChat);
			ok = activity.findViewById(R.id.btn_OK);
		}
		if (input == null)
			throw new IllegalStateException("no Android form on screen to type into");
		input.setText(text);
		ok.performClick();
		waitMs(300);
	}

	/** The screen as it is drawn: the game's back buffer, or the Android form when one is shown. */
	public Bitmap screen() {
		idle();
		View content = activity.findViewById(android.R.id.content);
		View shown = content instanceof android.view.ViewGroup && ((android.view.ViewGroup) content).getChildCount() > 0
				? ((android.view.ViewGroup) content).getChildAt(0) : null;
		if (shown == activity.gameView || shown == null) {
			int seen;
			synchronized (frameLock) {
				seen = frames;
			}
			// a frame the render loop begins after this call and finishes; none comes when it draws
			// nothing, and then its back buffer stands still
			boolean drawn = waitFor(300, () -> {
				synchronized (frameLock) {
					return frames >= seen + 2;
				}
			});
			Bitmap bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			if (drawn) {
				// what onDraw draws, over that frame
				synchronized (frameLock) {
					canvas.drawBitmap(frame, 0, 0, null);
				}
				GameView.drawActors(canvas, (android.graphics.Paint) field(activity.gameView, "paint"),
						(com.BriraRix.scene.TimedEffect) field(activity.gameView, "rootActor"));
				GameView.touchController.draw(canvas);
				return bitmap;
			}
			try {
				// what the render loop posts to the surface: GameView.onDraw
				java.lang.reflect.Method onDraw = GameView.class.getDeclaredMethod("onDraw", Canvas.class);
				onDraw.setAccessible(true);
				onDraw.invoke(activity.gameView, canvas);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			return bitmap;
		}
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, content.getWidth()), Math.max(1, content.getHeight()),
				Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** Saves the screen as target/NAME.png. */
	public File shot(String name) throws IOException {
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	// ---- shared steps: a player's way into the world, through the screens ----

	/** What enterWorld used: the account, its password and the role that stands in the world. */
	public String account;
	public String password;
	public String roleName;

	/**
	 * Stands a fresh role in the world: enterWorld("tester01", "Hero01"). Call after start().
	 */
	public void enterWorld() {
		enterWorld("tester01", "Hero01");
	}

	/**
	 * Stands a fresh role in the world as a player gets there: the account (password "pass1234")
	 * is seeded in the stand-in; then, through the screens, log in on the login screen, take the
	 * recommended server of the server list, tap an empty role slot, create the role (male, class
	 * 1, the name typed in the Android form) and wait until the client has sent enter-world and
	 * got 0x8006 OK (GameConnection.loggedIn). What follows (map enter, the role's data) is the
	 * world's. Fails with an AssertionError naming the step that did not come.
	 */
	public void enterWorld(String account, String roleName) {
		enterWorld(account, roleName, 11);
	}

	/** As enterWorld(account, roleName), the role of the class of role create's button (11-16). */
	public void enterWorld(String account, String roleName, int classButton) {
		String password = "pass1234";
		StubServers.accounts().register(account, password, "13800000000");
		this.account = account;
		this.password = password;
		this.roleName = roleName;
		login(account, password);
		expect(10000, "server list", () -> MapScene.instance != null && field(MapScene.instance, "world") != null);
		chooseServer();
		createRole(roleName, 2, classButton);
		expect(15000, "enter world (0x8006 OK)", Host::inWorld);
	}

	/**
	 * On the login screen: types account and password into its boxes and taps log in (11).
	 * Returns without waiting for the answer (the server list, or a dialog).
	 */
	public void login(String account, String password) {
		expect(20000, "login screen", () -> LoginScene.instance != null && LoginScene.rootLayer != null);
		waitMs(300);
		tapOn(LoginScene.rootLayer.findChildById(1));
		type(account);
		tapOn(LoginScene.rootLayer.findChildById(2));
		type(password);
		Object menu = call(field(LoginScene.instance, "view"), "findChildById", 2);
		tapOn(call(menu, "findChildById", 11));
	}

	/**
	 * On the server list, once shown (laid out and in its layer): taps the recommended server (button
	 * 2) and waits for the role list, shown as a player sees it.
	 */
	public void chooseServer() {
		expect(10000, "server list", () -> MapScene.instance != null && field(MapScene.instance, "world") != null
				&& field(field(MapScene.instance, "world"), "node") != null);
		waitMs(300);
		tapOn(field(MapScene.instance, "mainSprite"));
		// shown as a player sees it: the window up, and its first role (if any) selected
		expect(10000, "role list", () -> RoleSelectScene.instance != null
				&& field(RoleSelectScene.instance, "scene") != null
				&& field(field(RoleSelectScene.instance, "scene"), "node") != null
				&& (field(((Object[]) field(RoleSelectScene.instance, "slotButtons"))[0], "userData") == null
						|| field(RoleSelectScene.instance, "selectedSlot") != null));
	}

	/** On the role list: taps a role's slot, waits until it shows selected as a player does, then taps it to enter. */
	public void enterRole(Object slot) {
		if (field(RoleSelectScene.instance, "selectedSlot") != slot) {
			tapOn(slot);
			expect(5000, "the role's slot selected", () -> field(RoleSelectScene.instance, "selectedSlot") == slot);
		}
		tapOn(slot);
	}

	/**
	 * On the role list: taps the first empty slot, which opens role create; there taps the gender
	 * (1 female, 2 male) and the class (11-16), types the name into the Android form and taps
	 * create (22). Returns without waiting for the answer.
	 */
	public void createRole(String name, int genderButton, int classButton) {
		waitMs(300);
		Object[] slots = (Object[]) field(RoleSelectScene.instance, "slotButtons");
		Object empty = null;
		for (Object slot : slots) {
			if (field(slot, "userData") == null) {
				empty = slot;
				break;
			}
		}
		if (empty == null)
			throw new AssertionError("no empty role slot");
		tapOn(empty);
		expect(5000, "role create screen", () -> RoleCreateScreen.current != null);
		Object screen = field(RoleCreateScreen.current, "layer");
		tapOn(call(screen, "findChildById", genderButton));
		tapOn(call(screen, "findChildById", classButton));
		tapOn(call(screen, "findChildById", 21));
		type(name);
		tapOn(call(screen, "findChildById", 22));
	}

	/** True once the client has entered the world (0x8006 OK: GameConnection.loggedIn). */
	public static boolean inWorld() {
		return GameScene2.connection != null && (Boolean) field(GameScene2.connection, "loggedIn");
	}

	/**
	 * True once a window has come: shown and given the touch, which GameScene2.activateWindow does
	 * after the window is laid out (a window parsed shows before its layout; a tap then misses).
	 */
	public static boolean onTop(Object window) {
		return window != null && (Boolean) field(window, "visible") && GameView.touchController.target == window;
	}

	/**
	 * Refuses System.exit, which on a phone ends the program and here would end the test JVM: the
	 * status goes to onExit and the exit is refused. Returns the manager before, to put back in a
	 * finally. Java 18+ allows this only with -Djava.security.manager=allow (pom.xml's argLine).
	 */
	@SuppressWarnings("removal")
	public static SecurityManager trapExit(java.util.function.IntConsumer onExit) {
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkPermission(java.security.Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				onExit.accept(status);
				throw new SecurityException("exit " + status + " refused");
			}
		});
		return before;
	}

	/** Taps the centre of a widget (an Entity: its touch box offsetX/offsetY/boundWidth/boundHeight). */
	public void tapOn(Object entity) {
		if (entity == null)
			throw new AssertionError("nothing to tap");
		int x = ((Number) field(entity, "offsetX")).intValue() + ((Number) field(entity, "boundWidth")).intValue() / 2;
		int y = ((Number) field(entity, "offsetY")).intValue() + ((Number) field(entity, "boundHeight")).intValue() / 2;
		tap(x, y);
	}

	/** waitFor, failing with what did not come. */
	public void expect(long ms, String what, java.util.function.BooleanSupplier condition) {
		if (!waitFor(ms, condition))
			throw new AssertionError(what + " did not come within " + ms + " ms");
	}

	/** A field of the client's objects (most are package-private), by name, up the class chain. */
	public static Object field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalArgumentException("no field " + name + " in " + o.getClass());
	}

	/** Calls a one-int method of the client's objects (e.g. findChildById) by name. */
	public static Object call(Object o, String method, int arg) {
		for (java.lang.reflect.Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == 1) {
				try {
					m.setAccessible(true);
					return m.invoke(o, arg);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + " in " + o.getClass());
	}

	/** Runs a file of steps, one a line: tap X Y, drag X1 Y1 X2 Y2, type TEXT, wait MS, shot NAME. */
	public void run(File steps) throws IOException {
		List<String> lines = Files.readAllLines(steps.toPath());
		for (String line : lines) {
			String[] w = line.trim().split("\\s+", 2);
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			String[] a = w.length > 1 ? w[1].split("\\s+") : new String[0];
			switch (w[0]) {
			case "tap":
				tap(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
				break;
			case "drag":
				drag(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]));
				break;
			case "type":
				type(w.length > 1 ? w[1] : "");
				break;
			case "wait":
				waitMs(Long.parseLong(a[0]));
				break;
			case "shot":
				System.out.println("shot: " + shot(a[0]).getAbsolutePath());
				break;
			default:
				throw new IllegalArgumentException("unknown step: " + line);
			}
		}
	}
}
