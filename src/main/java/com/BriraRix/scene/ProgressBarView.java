/*
 * Shows a bar window whose height tracks a value against a maximum. load builds the window from
 * file 86 once and later only resets it; setMax and then setValue resize the bar.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;

public final class ProgressBarView
{
	AnimatedSprite anim;
	TextButton body;
	TextButton background;
	short iconA;
	TextButton bar;
	short iconB;
	TextButton fill;
	short iconC;
	Panel scene;
	int maxValue;
	int value;
	short	   fullWidth;
	short	   barWidth;

	/**
	 * On first load the parsed delay and pendingAction values are kept as image ids and zeroed on
	 * the widgets, and the starting fill.screenY and body.height are saved as full-scale geometry
	 * that later loads restore.
	 */
	public final void load()
	{
		if (scene == null)
		{
			byte[] data;
			data = GameView.loadFileById(86, (byte)9);
			scene = GameView.engine.parseWindow(data, null);
			anim = (AnimatedSprite)scene.findChildById(1);
			iconA = anim.delay;
			anim.delay = 0;
			background = (TextButton)scene.findChildById(2);
			iconC = background.pendingAction;
			background.pendingAction = 0;
			body = (TextButton)scene.findChildById(3);
			body.pendingAction = 0;
			bar = (TextButton)scene.findChildById(4);
			iconB = bar.pendingAction;
			bar.pendingAction = 0;
			fill = (TextButton)scene.findChildById(5);
			fill.pendingAction = 0;
			scene.handleMessage(0, 0, -5, 0, null);
			fullWidth = fill.screenY;
			barWidth = body.height;
		}
		else
		{
			scene.stage = 0;
			anim.stage = 0;
			background.stage = 0;
			body.stage = 0;
			bar.stage = 0;
			fill.stage = 0;
			fill.screenY = fullWidth;
			body.height = barWidth;
			value = 0;
			Entity.setVisibleRecursive(scene, true);
		}
		// Images are fetched on every load, using the ids saved on the first one.
		anim.cacheEntry = SpriteLoader.loadImage(iconA, (byte)0);
		anim.frameBitmap = (Bitmap)anim.cacheEntry.value;
		anim.initFrames(false);
		background.cacheEntry = SpriteLoader.loadFrameSet(iconC);
		background.sprite = (SpriteLayer)background.cacheEntry.value;
		background.layout(false);
		body.sprite = background.sprite;
		body.layout(false);
		bar.cacheEntry = SpriteLoader.loadFrameSet(iconB);
		bar.sprite = (SpriteLayer)bar.cacheEntry.value;
		bar.layout(false);
		fill.sprite = bar.sprite;
		fill.layout(false);
		GameView.engine.activateWindow(scene, true);
	}

	/**
	 * A maximum of 0 becomes 1, so setValue never divides by zero; setMax must run before the
	 * first setValue, since maxValue starts at 0.
	 */
	public final void setMax(int value)
	{
		maxValue = value;
		if (maxValue == 0)
			maxValue = 1;
	}

	public final void setValue(int value)
	{
		if (this.value != value)
		{
			// Scales the body: barWidth 200, value 30 and maximum 120 give 50, and fill moves to
			// fullWidth - 200 + 50 so it follows the body's end.
			body.height = (short)(barWidth * value / maxValue);
			fill.screenY = (short)(fullWidth - barWidth + body.height);
			scene.requestRedraw();
			this.value = value;
		}
	}
}
