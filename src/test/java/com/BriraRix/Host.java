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

import com.BriraRix.scene.GameView;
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

	/** Starts the stand-ins and the program, and waits until the game loop runs. */
	public static Host start() {
		StubServers.start();
		Host host = new Host(Robolectric.buildActivity(MainActivity.class).setup());
		GameView view = host.activity.gameView;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), 0, GameView.screenWidth, GameView.screenHeight);
		host.idle();
		return host;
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
			Bitmap bitmap = Bitmap.createBitmap(GameView.screenWidth, GameView.screenHeight, Bitmap.Config.ARGB_8888);
			try {
				// what the render loop posts to the surface: GameView.onDraw
				java.lang.reflect.Method onDraw = GameView.class.getDeclaredMethod("onDraw", Canvas.class);
				onDraw.setAccessible(true);
				onDraw.invoke(activity.gameView, new Canvas(bitmap));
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
