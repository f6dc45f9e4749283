/*
 * Drives an on-screen joystick. The first drag while it is hidden centres the window on the touch
 * point, cancels pending and auto actions and sets controlMode to 1. Later drags compute one of
 * eight directions from the touch's offset to the centre and move the knob there, clamped to a
 * circle of radius. getRange hides the window and sets controlMode to 2; getPower and getSpeed
 * both end a drag through it. init must run first, since it loads the layout and derives the
 * geometry.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class JoystickController extends Action implements MetricsSource {
	/**
	 * 所属的主界面
	 */
	MainUser game;

	/**
	 * 控件管理器，负责管理全部的控件对象。
	 */
	Panel stick;

	/**
	 * 遥感背景按钮
	 */
	TextButton track;

	/**
	 * 遥感操作按钮
	 */
	TextButton knob;

	/**
	 * 轴环最大活动半径
	 */
	int radius;

	/**
	 * 遥感中点的横坐标
	 */
	int centerX;

	/**
	 * 遥感中点的纵坐标
	 */
	int centerY;

	/*
	 * 半径的平方
	 */
	int radiusSquared;

	/**
	 * 遥感半径能够覆盖的正方形区域的边长。<br>以中心为原点的斜45°角坐标系，该边长就指第一二象限中点(x,y)到其中一条坐标轴之间的半径距离。<br>
	 * 公式为 d = sqrt( radiusSquared/2 )
	 */
	int diagonal;


	/**
	 * 当前遥感所指向的方向
	 * 
	 * <pre>
	 * 	   0
	 * 	7  ^  1
	 * 	6  +  2
	 * 	5  |  3
	 * 	   4 
	 * </pre>
	 */
	byte direction;

	/****************************************************************************/
	/**
	 * 控件初始化。
	 */
	public final void init() {
		byte[] data = GameView.loadFileById(3, (byte)9);
		stick = GameView.engine.parseWindow(data, this);
		stick.handleMessage(0, 0, -5, 0, null);
		stick.visible = false;
		track = (TextButton) stick.findChildById(1);
		knob = (TextButton) stick.findChildById(2);
		// For example, track width 100 and knob width 40 give radius 70, radiusSquared 4900 and
		// diagonal (int) sqrt(2450) = 49. The integer division happens before the root.
		radius = (track.width + knob.width) / 2;
		centerX = stick.width / 2;
		centerY = stick.height / 2;
		radiusSquared = radius * radius;
		diagonal = (int) Math.sqrt(radiusSquared / 2);
		game = GameScene2.mapView;
	}

	/**
	 * 控件释放
	 */
	@Override
	public final void dispose() {
	}

	/**
	 * 行为处理。
	 */
	@Override
	public final int getRange(Panel panel, short action) {
		// The controlMode check makes a repeated call a no-op, so getPower and getSpeed can both
		// close without removing the window twice.
		synchronized (this) {
			if (game.controlMode == 1) {// 摇杆操作中,结束摇杆操作
				game.destY = -1;
				game.destX = -1;
				game.controlMode = 2;
				Entity.setVisibleRecursive(stick, false);
				GameView.engine.removeWindow(stick);// 脱离界面管理器
			}
		}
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
		if (stick.visible) {
			getRange(null, (short) 0);
		}
		// The virtual-key release is sent even when the stick was already hidden.
		GameView.engine.onAction(126);// 虚拟键释放
		return 0;
	}

	/**
	 * 行为处理。
	 */
	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y) {
		// The touch controller's latest coordinates are used, not the x and y passed in.
		dragTo(GameView.touchController.touchX,
				GameView.touchController.touchY);// 拖动摇杆
		return 1;
	}

	/**
	 * 适用于自定义按钮背景。
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass) {
		return false;
	}

	@Override
	public final int getDefense(Entity entity, short action) {
		return 1;
	}

	@Override
	public final int getSpeed(Entity entity, short action) {
		getRange(null, (short) 0);
		return 1;
	}

	@Override
	public final int getCritical(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getDodge(Entity entity, short action) {
		return 0;
	}

	/****************************************************************************/
	/**
	 * 控件行为接口
	 */
	@Override
	public final byte evaluate(int first, int second, byte mode) {
		return 0;
	}

	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object data) {
	}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	protected final void pause() {
	}

	@Override
	public final int count(int i) {
		return 0;
	}

	/****************************************************************************/
	/**
	 * 触点变化——用于记录摇杆拖动的区域
	 * 
	 * @param dx
	 *            触点坐标X
	 * @param dy
	 *            触点坐标Y
	 */
	public final void dragTo(int dx, int dy) {
		if (!stick.visible) {// 如果是点击显示摇杆
			direction = -1;
			// Offsets are chosen so the window's centre lands on the touch point, and the clip
			// rectangle is then set to the window's new bounds.
			stick.offsetX = (short) (dx - centerX);// 移动摇杆的位置
			stick.offsetY = (short) (dy - centerY);
			Entity.setVisibleRecursive(stick, true);// 摇杆定位
			stick.initX = stick.posX = stick.offsetX;
			stick.initY = stick.posY = stick.offsetY;
			stick.clipLeft = stick.offsetX;
			stick.clipTop = stick.offsetY;
			stick.clipRight = (short) (stick.offsetX + stick.width);
			stick.bottomEdge = (short) (stick.offsetY + stick.height);
			// The knob starts centred; the track is placed one knob width and one knob height in
			// from the window's corner.
			knob.posX = (short) (stick.offsetX + centerX - knob.width / 2);
			knob.textX = knob.posX;
			knob.screenY = (short) (stick.offsetY + centerY - knob.height / 2);
			track.posX = (short) (stick.offsetX + knob.width);
			track.textX = track.posX;
			track.screenY = (short) (stick.offsetY + knob.height);
			GameView.engine.activateWindow(stick, true);
			// Taking over cancels any pending action and, in auto mode 1, stops auto play before
			// controlMode becomes 1.
			game.cancelPendingAction();
			if (game.autoMode == 1)
				game.shopPanel.stopAutoPlay();
			game.controlMode = 1;// 遥感操作
			GameView.touchController.setMarker((byte)-1, (short) 0, (short) 0);
		} else {
			dx -= stick.offsetX;// 相对于摇杆Screen的offset
			dy -= stick.offsetY;
			int dxCenter = dx - centerX;// 与摇杆track坐标系中心点距离
			int dyCenter = dy - centerY;
			// A touch exactly on the centre has dyCenter 0 and so gets direction 4.
			if (dxCenter == 0) {
				if (dyCenter > 0)
					direction = 0;
				else
					direction = 4;
			} else {
				if (dyCenter == 0) {
					if (dxCenter > 0)
						direction = 2;
					else
						direction = 6;
				} else {
					// The thresholds are tan 22.5° and tan 67.5°, splitting the plane into 45°
					// sectors. For example, dxCenter 10 and dyCenter 10 give tan 1 and direction
					// 1; dxCenter -20 and dyCenter 5 give |tan| 0.25 and direction 6; dxCenter 10
					// and dyCenter 30 give tan 3 and direction 0.
					double tan = (double) dyCenter / dxCenter;
					if (Math.abs(tan) < 0.4142) {
						if (dxCenter > 0)
							direction = 2;
						else
							direction = 6;
					} else if (Math.abs(tan) >= 0.4142
							&& Math.abs(tan) <= 2.4142) {
						if (dxCenter > 0) {
							if (dyCenter > 0) {
								direction = 1;
							} else {
								direction = 3;
							}
						} else {
							if (dyCenter > 0) {
								direction = 7;
							} else {
								direction = 5;
							}
						}
					} else {
						if (dyCenter > 0)
							direction = 0;
						else
							direction = 4;
					}
				}

			}
			int strick_x = (short) (dx - knob.width / 2);// 操作轴环现坐标x
			int strick_y = (short) (dy - knob.height / 2);
			// Outside the circle the knob is pulled back to its rim along the same line, with rx =
			// radius·|cos| and ry = rx·|tan|. With radius 70, dxCenter 60 and dyCenter 80, 1 +
			// tan² is about 2.78, so rx = 42 and ry = 56.
			if (dxCenter * dxCenter + dyCenter * dyCenter > radiusSquared) {
				if (dxCenter == 0) {//当鼠标的x与摇杆中心点的x相等时
					// On the vertical line through the centre, the knob is placed using half the
					// track height rather than radius.
					strick_x = centerX - knob.width / 2;
					if (dyCenter > 0)
						strick_y = centerY + track.height / 2;
					else
						strick_y = centerY - track.height / 2 - knob.height;
				} else {//太低三角函数解出中心点到圆周的某点的坐标
					double tan = (double) dyCenter / (double) dxCenter;
					int rx = (int) Math.sqrt((double) radiusSquared / (1.0 + tan * tan));// dx与摇杆track之半径的交点
					int ry = (int) (rx * Math.abs(tan));
					if (dxCenter > 0)
						strick_x = centerX + rx - knob.width / 2;
					else
						strick_x = centerX - rx - knob.width / 2;
					if (dyCenter > 0)
						strick_y = centerY + ry - knob.height / 2;
					else
						strick_y = centerY - ry - knob.height / 2;
				}
			}
			// The knob's window-relative position is turned back into screen coordinates by adding
			// the window offset.
			knob.textX = (short) (strick_x + stick.offsetX);
			knob.posX = knob.textX;
			knob.screenY = (short) (strick_y + stick.offsetY);
			stick.requestRedrawAll();
			GameView.touchController.setMarker((byte)-1, (short) 0, (short) 0);
		}
	}
}
