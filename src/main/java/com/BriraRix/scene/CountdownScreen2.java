/*
 * Shows a 30-second countdown window driven by a server packet. open picks a layout by whether the
 * packet's user is the local player, stores the ids the replies need, and schedules a 1000 ms
 * timer whose ticks lower the count. At zero, or on a button press, getPower may send a reply and
 * the window closes. Only one instance is kept; getRange cancels its timer and clears it.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class CountdownScreen2 extends Action implements MetricsSource {

	/**
	 * 场景中的控件刷新
	 */
	ScheduledTask timer;
	
	/**
	 * 静态实例对象
	 */
	public static CountdownScreen2 instance;
	
	/**
	 * 静态控件实例对象
	 */
	Panel scene;

	/**
	 * 倒计时显示标签
	 */
	TextBubble countLabel;

	/**
	 * 显示信息面板
	 */
	ScrollText infoPanel;

	/**
	 * 是否房主
	 */
	boolean isHost;

	public static void open(byte[] packet) {
		// Little-endian ints are read at bytes 4, 8 and 12, and a zero-terminated Unicode string
		// from byte 18.
		int sid = GameConnection.readIntLittleEndian(packet, 4);
		int userId = GameConnection.readIntLittleEndian(packet, 8);
		int instanceId = GameConnection.readIntLittleEndian(packet, 12);
		String instanceName = GameConnection.readUnicodeZString(packet, 18);

		if (instance != null)
			instance.scene.dispose();
		instance = new CountdownScreen2();

		byte[] buffer;
		// The packet's user matching the local player's index marks this side as host. That
		// chooses layout 82 instead of 83 and decides what the zero tick does.
		if (userId == GameScene2.mapView.index) {
			instance.isHost = true;
			buffer = GameView.loadFileById(82, (byte)9);
		} else {
			instance.isHost = false;
			buffer = GameView.loadFileById(83, (byte)9);
		}
		instance.scene = GameView.engine
				.parseWindow(buffer, instance);
		instance.countLabel = (TextBubble) instance.scene
				.findChildById(1);
		instance.infoPanel = (ScrollText) instance.scene
				.findChildById(10);
		if (instance.isHost) {
			instance.infoPanel.name = instanceName;
			// The host keeps sid and the other side keeps userId; either becomes the first int of
			// the packets getPower sends.
			instance.infoPanel.userData = Integer.valueOf(sid);
		} else {
			instance.infoPanel.name = instanceName;
			instance.infoPanel.userData = Integer.valueOf(userId);
		}
		instance.scene.userData = Integer.valueOf(instanceId);
		instance.infoPanel.initWidth = 0;
		instance.scene.handleMessage(0, 0, -5, 0, null);
		GameView.engine.activateWindow(instance.scene, true);
		instance.timer = GameScene2.imageCacheA.schedule(instance, 1000);
		// The count is kept boxed in countLabel.userData and starts at 30.
		instance.countLabel.userData = Integer.valueOf(30);
	}

	public static void dismiss() {
		if (instance != null)
			instance.scene.dispose();
	}

	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass) {
		return false;
	}

	/**
	 * 行为处理。
	 */
	@Override
	public final int getRange(Panel panel, short action) {
		// Cancelling only flags the task; the scheduler unlinks it when it next comes due.
		// Clearing instance makes dismiss and the next open skip this window.
		AnimationThread.cancelTask(timer);
		instance = null;
		return 0;
	}

	/**
	 * 行为处理。
	 */
	@Override
	public final int getLevel(Entity entity) {
		return 0;
	}

	/**
	 * 行为处理。
	 */
	@Override
	public final int getPower(Entity entity, short action) {
		// 房间信息
		byte[] buffer;
		switch (action) {
		// Actions 11 and 12 send the same 8-byte body, infoPanel.userData then scene.userData,
		// under routed codes 82 and 83, then close the window.
		case 11: {
			buffer = new byte[8];
			GameConnection.writeInt(
					((Integer) infoPanel.userData).intValue(),
					buffer, 0);
			GameConnection.writeInt(
					((Integer) scene.userData).intValue(), buffer,
					4);
			GameScene2.connection.sendRoutedPacket((short) 0,
					(short) 82, (byte)1, buffer);
			scene.dispose();
		}
			break;
		case 12: {
			buffer = new byte[8];
			GameConnection.writeInt(
					((Integer) infoPanel.userData).intValue(),
					buffer, 0);
			GameConnection.writeInt(
					((Integer) scene.userData).intValue(), buffer,
					4);
			GameScene2.connection.sendRoutedPacket((short) 0,
					(short) 83, (byte)1, buffer);
			scene.dispose();
		}
			break;
		case 10: {
			// Action 10 points the chat panel at the stored instanceId and refreshes it without
			// closing.
			GameScene2.mapView.chatPanel.currentSect = ((Integer) scene.userData)
					.intValue();
			GameScene2.mapView.chatPanel.update();
		}
			break;
		}
		return 0;
	}

	@Override
	public final int getDefense(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getSpeed(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int count(int value) {
		return 0;
	}

	@Override
	public final int getCritical(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getDodge(Entity entity, short action) {
		return 0;
	}

	@Override
	public final byte evaluate(int first, int second, byte mode) {
		return 0;
	}

	@Override
	public final void dispose() {
	}

	/**
	 * 计时器回调：倒计时
	 */
	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object data) {
		// Only messages with msg of -7 count down. The value is decremented before the zero check,
		// so the first tick shows 29 and the 30th tick ends the countdown.
		if (msg == -7) {
			int count = ((Integer) countLabel.userData).intValue();
			countLabel.userData = Integer.valueOf(--count);
			if (count == 0) {
				// At zero the host only closes; the other side answers through action 12 before
				// closing.
				if (isHost)
					scene.dispose();
				else
					getPower(null, (short) 12);
			} else {
				countLabel.lines[0] = String.valueOf(count);
				scene.requestRedrawAll();
			}
		}
	}

	@Override
	protected final void pause() {
	}

	@Override
	protected final byte update() {
		return 0;
	}
}
