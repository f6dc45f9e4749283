/*
 * Shows up to four short colored messages stacked around the screen's vertical center, with the
 * newest in slot 0. show pushes older messages down a slot, centers the new one horizontally, and
 * either schedules a 3000 task on GameScene2.imageCacheA or, if one already exists, sets that
 * task's time to now. handleMessage ignores its arguments, cancels the task and clears every slot.
 * layout must run before draw so the y positions are filled, and draw paints only while active.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FloatText extends Action {
	String texts[] = new String[4];
	short yPositions[] = new short[4];
	short xPositions[] = new short[4];
	int colors[] = new int[4];
	ScheduledTask timer;
	boolean active, reversed;

	public final void dispose() {
	}

	public final void layout(Unit unit) {
		FrameRect rect = unit.hitboxes[0][0];
		if (reversed) {
			yPositions[0] = (short) (
					GameView.screenHeight/2 - rect.height/2 - GameView.fontLineHeightRaw*2 - GameView.fontLineHeightRaw);
			yPositions[1] = (short)(yPositions[0] - GameView.fontLineHeightRaw);
			yPositions[2] = (short)(yPositions[1] - GameView.fontLineHeightRaw);
			yPositions[3] = (short)(yPositions[2] - GameView.fontLineHeightRaw);
		}
		else {
			// Otherwise the stack runs downward from the hitbox bottom; with the same numbers that
			// gives 290, 310, 330, 350.
			yPositions[0] = (short) (GameView.screenHeight/2 + rect.height/2);
			yPositions[1] = (short)(yPositions[0] + GameView.fontLineHeightRaw);
			yPositions[2] = (short)(yPositions[1] + GameView.fontLineHeightRaw);
			yPositions[3] = (short)(yPositions[2] + GameView.fontLineHeightRaw);
		}
	}

	public FloatText(boolean reversed) {
		active = false;
		this.reversed = reversed;
	}

	protected final byte update() {
		return 0;
	}

	public final void show(String text, int color) {
		// Older messages move down one slot; the newest goes into slot 0.
		colors[3] = colors[2];
		colors[2] = colors[1];
		colors[1] = colors[0];
		colors[0] = color;
		texts[3] = texts[2];
		texts[2] = texts[1];
		texts[1] = texts[0];
		texts[0] = text;
		xPositions[3] = xPositions[2];
		xPositions[2] = xPositions[1];
		xPositions[1] = xPositions[0];
		// Centers by measured width: a screen of 480 and text of 100 give x 190.
		xPositions[0] = (short) ((GameView.screenWidth - GameView.paint.measureText(text))/2);
		if (timer == null) {
			timer = GameScene2.imageCacheA.schedule(this, 3000);
		}
		else {
			timer.time = System.currentTimeMillis();
		}
		active = true;
	}

	public final byte evaluate(int totalEffect, int bonusHits, byte lastDamage) {
		return 0;
	}

	public final boolean draw(Canvas canvas, Paint paint, int y) {
		if (active) {
			for (int i = 0; i < 4; i++) {
				if (texts[i] != null) {
					paint.setColor(colors[i]);
					canvas.drawText(texts[i], xPositions[i], yPositions[i] - GameView.fontAscent, paint);
				}
			}
			return true;
		}
		return active;
	}

	public final int count(int n) {
		return 0;
	}

	protected final void pause() {
	}

	protected final void handleMessage(int target, int param, int msgType, int action, Object ref) {
		AnimationThread animator = GameScene2.imageCacheA;
		AnimationThread.cancelTask(timer);
		active = false;
		for (int i = 0; i < 4; i++) {
			texts[i] = null;
		}
		timer = null;
	}
}
