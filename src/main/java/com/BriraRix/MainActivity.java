/*
 * Runs the game full-screen in landscape and gives game code helpers for messages, links, network
 * type, Android forms, keeping the screen on, installing an APK and paying. onCreate stores the
 * Activity in instance, and the static helpers read it, so they can only be used after onCreate.
 * Any helper that touches views goes through runOnUiThread, so game threads can call it. A form
 * replaces the content view with an Android layout wired to its listeners, and closeForm puts the
 * GameView back.
 */
package com.BriraRix;

import java.io.File;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.BriraRix.pay.PayResultChecker;
import com.BriraRix.pay.PayService;
import com.BriraRix.pay.enhance;
import com.BriraRix.scene.ChatWindow;
import com.BriraRix.scene.GameView;
import com.BriraRix.scene.InputBox;
import com.BriraRix.scene.InputBoxCancelClickListener;
import com.BriraRix.scene.InputBoxEditorListener;
import com.BriraRix.scene.InputBoxOkClickListener;
import com.BriraRix.scene.InputCancelClickListener;
import com.BriraRix.scene.InputDialog;
import com.BriraRix.scene.InputEditorListener;
import com.BriraRix.scene.InputOkClickListener;
import com.BriraRix.scene.SoundManager;

/**
 * The start: a full-screen landscape Activity that shows the GameView, and swaps to an Android form
 * (chat, typed text) and back when the game asks.
 */
public class MainActivity extends Activity {
	public static MainActivity instance;
	GameView gameView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so that the static helpers work from here on.
		instance = this;
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		gameView = new GameView(this);
		setContentView(gameView);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Sound follows the Activity's visibility: paused here, resumed in onResume.
		SoundManager.pauseAll();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundManager.resumeAll();
	}

	@Override
	protected void onDestroy() {
		// Sound stops before the Activity is torn down.
		SoundManager.stopAll();
		super.onDestroy();
	}

	/** Shows a short message; game threads call it. */
	public static void showMessage(final String text) {
		instance.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(instance, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void openUrl(String url) {
		instance.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/** 0 no network, 1 Wi-Fi, 2 mobile. */
	public static int getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) instance
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as 0.
		if (info == null || !info.isConnected())
			return 0;
		// Any connected network that is not Wi-Fi, such as Ethernet, also gives 2.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
	}

	/** Puts an Android form in place of the game screen (InputBox, InputDialog or ChatWindow). */
	public void showForm(final Object form, final int layoutId) {
		runOnUiThread(new Runnable() {
			public void run() {
				// A ChatWindow binds its own views, so layoutId is not used for it.
				if (form instanceof ChatWindow) {
					((ChatWindow) form).bindViews(MainActivity.this);
					return;
				}
				// The layout must contain R.id.input, btn_ok and btn_cancel, and for an InputBox
				// also R.id.title, or the lookups below return null.
				setContentView(layoutId);
				EditText input = (EditText) findViewById(R.id.input);
				Button ok = (Button) findViewById(R.id.btn_ok);
				Button cancel = (Button) findViewById(R.id.btn_cancel);
				if (form instanceof InputBox) {
					InputBox box = (InputBox) form;
					box.input = input;
					((TextView) findViewById(R.id.title)).setText(box.title);
					// The length filter replaces any filters the layout set.
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(box.maxLength) });
					applyInputType(input, box.inputType);
					input.setText(box.defaultText);
					ok.setOnClickListener(new InputBoxOkClickListener(box));
					cancel.setOnClickListener(new InputBoxCancelClickListener(box));
					input.setOnEditorActionListener(new InputBoxEditorListener(box));
				} else {
					// Any form other than ChatWindow or InputBox is cast to InputDialog, and its
					// field settings come from its callback.
					InputDialog dialog = (InputDialog) form;
					dialog.input = input;
					input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(dialog.callback.maxLength) });
					applyInputType(input, dialog.callback.inputType);
					input.setText(dialog.callback.text);
					ok.setOnClickListener(new InputOkClickListener(dialog));
					cancel.setOnClickListener(new InputCancelClickListener(dialog));
					input.setOnEditorActionListener(new InputEditorListener(dialog));
				}
			}
		});
	}

	private static void applyInputType(EditText input, int inputType) {
		// Code 3 gives masked text and 2 a number pad; any other code keeps the layout's input
		// type.
		if (inputType == 3)
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		else if (inputType == 2)
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	/** Back to the game screen. */
	public void closeForm() {
		// Goes through SetView so the swap runs on the UI thread.
		SetView(gameView);
	}

	public void SetView(final View view) {
		runOnUiThread(new Runnable() {
			public void run() {
				setContentView(view);
				// The game view takes focus back when it returns.
				if (view == gameView)
					gameView.requestFocus();
			}
		});
	}

	public void installApk(File file) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets the installer start as its own task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public void keepScreenOn(final boolean on) {
		runOnUiThread(new Runnable() {
			public void run() {
				if (on)
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				else
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/** Top-up through the phone's payment service; only a result that passes the check is paid. */
	public void pay(final int amount) {
		// PayService.pay returns its result string directly, so it runs on a new thread instead of
		// the caller's.
		new Thread() {
			public void run() {
				String result = PayService.pay(MainActivity.this, amount);
				boolean paid = false;
				try {
					// For example, "resultStatus={9000};memo=" parses to resultStatus "{9000}" and
					// passes the first test; PayResultChecker must also return 2. Any exception
					// leaves paid false.
					paid = "{9000}".equals(enhance.parse(result, ";").optString("resultStatus"))
							&& new PayResultChecker(result).check() == 2;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Either outcome reaches the user as a Toast through showMessage.
				showMessage(paid ? "支付成功" : "支付未完成");
			}
		}.start();
	}
}
