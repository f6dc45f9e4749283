/*
 * Shows the login window and passes the entered account and password to GameScene2.loginClient.
 * start creates the static instance and calls update, which requests the window. The reply arrives
 * in handleMessage, which parses it, fills in saved credentials, loads and lays out the widget
 * images and schedules this scene on GameScene2.imageCacheA with 100. Type -7 messages slide two
 * banners; getRange cancels the scheduled task and drops the references, and count reports login
 * failures.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.BriraRix.MainActivity;

public final class LoginScene extends Action implements MetricsSource{
	/**
	 * Static; set from child 1 of the window, and cleared in dispose rather than in getRange.
	 */
	public static WidgetGroup rootLayer;
	short sceneId;
	Panel view;
	TextBox userField;
	TextBox passField;
	ScheduledTask dialog;
	TextButton leftSprite;
	TextButton rightSprite;
	public static LoginScene instance;

	/**
	 * Accepts only 6 to 8 ASCII letters or digits: "abc123" passes, "abc12" fails on length and
	 * "abc_123" fails on the underscore. Used for both the account and the password.
	 */
	public static boolean isValidAccount(String account){
		int length = account.length();
		if ((length < 6) || (length > 8))
			return false;
		for (int i = 0; i < length; i++){
			char c = account.charAt(i);
			if (((c < '0') || (c > '9')) && ((c < 'a') || (c > 'z')) && ((c < 'A') || (c > 'Z'))) {
				return false;
			}
		}
		return true;
	}

	private LoginScene(short scId)
	{
		sceneId = scId;
	}

	public static void start(short scId)
	{
		// Each call replaces the static instance.
		instance = new LoginScene(scId);
		instance.update();
	}

	@Override
	protected final void handleMessage(int code, int requestId, int type, int value, Object data) {
		// Any type other than -7 is taken as the window resource reply; -7 skips loading and moves
		// the banners.
		if (type != -7) {
			SpriteLoader.cache.getBitmap(((CacheEntry)data).key);
			byte[] buf = (byte[])((CacheEntry)data).value;
			view = GameView.engine.parseWindow(buf, this);
			rootLayer = (WidgetGroup)view.findChildById(1);
			WidgetGroup menuLayer = (WidgetGroup)view.findChildById(2);
			leftSprite = (TextButton)menuLayer.findChildById(14);
			rightSprite = (TextButton)menuLayer.findChildById(15);
			userField = (TextBox)rootLayer.findChildById(1);
			userField.hintColor = -33024;
			passField = (TextBox)rootLayer.findChildById(2);
			passField.hintColor = -33024;
			// The password file is read only when a user file exists.
			byte[] userInfo = GameConnection.readFile("user");
			if (userInfo != null){
				userField.name = GameConnection.readTerminatedString(userInfo, 0, userInfo.length);
				userField.setText(userField.name, false);
				userInfo = GameConnection.readFile("pass");
				if (userInfo != null) {
					passField.name = GameConnection.readTerminatedString(userInfo, 0, userInfo.length);
					passField.setText(passField.name, false);
				}
			}

			// Children are chained through the parent field. This first pass loads each widget's
			// image or frame set from its pending id and zeroes that id; kinds other than -53, -62
			// and -63 are left alone.
			for (Entity entry = rootLayer.firstChild; entry != null; entry = (Entity)entry.parent) {
				switch (entry.kind) {
				case -53:
					((AnimatedSprite)entry).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite)entry).delay, (byte)0);
					((AnimatedSprite)entry).frameBitmap = (Bitmap)((AnimatedSprite)entry).cacheEntry.value;
					((AnimatedSprite)entry).delay = 0;
					break;
				case -62:
					((TextButton)entry).cacheEntry = SpriteLoader.loadFrameSet(((TextButton)entry).pendingAction);
					((TextButton)entry).sprite = ((SpriteLayer)((TextButton)entry).cacheEntry.value);
					((TextButton)entry).pendingAction = 0;
					break;
				case -63:
					((ScrollPanel)entry).bufferItem = SpriteLoader.loadImage(((ScrollPanel)entry).pendingId, (byte)0);
					((ScrollPanel)entry).background = (Bitmap)((ScrollPanel)entry).bufferItem.value;
					((ScrollPanel)entry).pendingId = 0;
				}
			}

			for (Entity entry = menuLayer.firstChild; entry != null; entry = (Entity)entry.parent) {
				switch (entry.kind) {
				case -53:
					((AnimatedSprite)entry).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite)entry).delay, (byte)0);
					((AnimatedSprite)entry).frameBitmap = (Bitmap)((AnimatedSprite)entry).cacheEntry.value;
					((AnimatedSprite)entry).delay = 0;
					break;
				case -62:
					((TextButton)entry).cacheEntry = SpriteLoader.loadFrameSet(((TextButton)entry).pendingAction);
					((TextButton)entry).sprite = ((SpriteLayer)((TextButton)entry).cacheEntry.value);
					((TextButton)entry).pendingAction = 0;
					break;
				case -63:
					((ScrollPanel)entry).bufferItem = SpriteLoader.loadImage(((ScrollPanel)entry).pendingId, (byte)0);
					((ScrollPanel)entry).background = (Bitmap)((ScrollPanel)entry).bufferItem.value;
					((ScrollPanel)entry).pendingId = 0;
				}
			}

			// Layout runs only after both layers' resources are loaded and the window has received
			// the -5 message.
			view.handleMessage(0, 0, -5, 0, null);

			for (Entity entry = rootLayer.firstChild; entry != null; entry = (Entity)entry.parent) {
				switch (entry.kind) {
				case -53:
					((AnimatedSprite)entry).initFrames(false);
					break;
				case -62:
					((TextButton)entry).layout(false);
					break;
				case -63:
					((ScrollPanel)entry).layoutBackground(false);
				}
			}

			for (Entity entry = menuLayer.firstChild; entry != null; entry = (Entity)entry.parent) {
				switch (entry.kind) {
				case -53:
					((AnimatedSprite)entry).initFrames(false);
					break;
				case -62:
					((TextButton)entry).layout(false);
					break;
				case -63:
					((ScrollPanel)entry).layoutBackground(false);
				}
			}

			GameView.engine.activateWindow(view, true);

			// The task handle is kept so that getRange can cancel it.
			dialog = GameScene2.imageCacheA.schedule(this, 100);
			return;
		}
		// slide both banners to the right and wrap them around the screen
		leftSprite.posX = (short)(leftSprite.posX + 5);
		// With a width of 200 on a 480-wide screen, posX 680 wraps to -200 and the banner
		// re-enters from the left; textX follows posX.
		if (leftSprite.posX >= GameView.screenWidth + leftSprite.width) {
			leftSprite.posX = (short)-leftSprite.width;
		}
		leftSprite.textX = leftSprite.posX;
		rightSprite.posX = (short)(rightSprite.posX + 5);
		if (rightSprite.posX >= GameView.screenWidth + rightSprite.width) {
			rightSprite.posX = (short)-rightSprite.width;
		}
		rightSprite.textX = rightSprite.posX;
	}

	@Override
	public final void dispose() {
		if (view != null) {
			view.dispose();
			rootLayer = null;
		}
	}

	@Override
	public final byte evaluate(int x, int y, byte kind) {
		return 1;
	}

	@Override
	public final int count(int errorCode) {
		// Called on login failure. locked goes back to true after getPower op 11 set it to false;
		// codes 1 and 2 show a timeout hint and a network hint, and any other code shows nothing.
		view.locked = true;
		switch (errorCode){
		case 1:
			MessageDialog.showInSlot("出错啦", "登陆失败，登陆超时了，请检查网络!请重试", (byte)1);
			break;
		case 2:
			MessageDialog.showInSlot("出错啦", "哦！亲，登陆失败了，请检查网络！", (byte)1);
		}
		return 1;
	}

	@Override
	public final int getPower(Entity sender, short clickAction)
	{
		switch (clickAction) {
		case 11:
			// For op 11, the account must be non-empty, and both fields must pass isValidAccount
			// before the login starts.
			if (userField.name == null || userField.name.length() == 0) {
				MessageDialog.showInSlot("出错啦", "请输入帐号", (byte)-1);
				return 0;
			}
			if (!isValidAccount(userField.name)) {
				MessageDialog.showInSlot("出错啦", "账号不合法", (byte)-1);
				return 0;
			}
			if (!isValidAccount(passField.name)) {
				MessageDialog.showInSlot("出错啦", "密码不合法", (byte)-1);
				return 0;
			}
			view.locked = false;
			GameScene2.loginClient.login(this.userField.name, this.passField.name, this);
			break;
		case 13:
			// Op 13 nudges the pressed button's text by (2, 3) for 150 ms, sleeping on the calling
			// thread, then opens a web page.
			TextButton serverInfo = (TextButton)sender;
			serverInfo.textX = (short)(serverInfo.textX + 2);
			serverInfo.textY = (short)(serverInfo.textY + 3);
			serverInfo.widget.requestRedrawAll();
			GameView.sleepQuietly(150);
			serverInfo.textX = (short)(serverInfo.textX - 2);
			serverInfo.textY = (short)(serverInfo.textY - 3);
			serverInfo.widget.requestRedrawAll();
			MainActivity.openUrl("http://www.studio.example");
			break;
		case 12:
			// Op 12 opens the account screen.
			AccountScreen.show();
			break;
		}
		return 1;
	}

	@Override
	protected final byte update() {
		// Requests the window whose id is sceneId; handleMessage receives the reply.
		GameView.spawnEffect(this.sceneId, (byte)2, (byte)-31, this, (short)0);
		return 1;
	}

	@Override
	public final int getRange(Panel panel, short action) {
		// Cancels the banner task and drops the instance and field references; only dispose clears
		// rootLayer.
		if (dialog != null) {
			GameScene2.imageCacheA.cancelTask(dialog);
			dialog = null;
		}
		instance = null;
		view = null;
		userField = null;
		passField = null;
		return 1;
	}

	@Override
	protected final void pause() {}
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int frame) { return false; }
	@Override
	public final int getLevel(Entity sender) { return 1; }
	@Override
	public final int getSpeed(Entity sender, short action) { return 1; }
	@Override
	public final int getDefense(Entity sender, short action) { return 1; }
	@Override
	public final int getDodge(Entity sender, short action) { return 1; }
	@Override
	public final int getCritical(Entity sender, short action) { return 1; }
	@Override
	public final int getHitDamage(Entity sender, short action, int x, int y) { return 1; }
}
