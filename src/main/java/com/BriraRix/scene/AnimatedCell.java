/*
 * An image cell in a scene's flowed content, built either from explicit size values or from a
 * packed record whose trailing bytes become a command script. Layout messages (-4) place it using
 * the shared cursor array and wrap it to a new row when it does not fit. Later scroll and shift
 * messages move it and recheck whether it overlaps the visible area. When its sprite arrives
 * through message -21 it keeps the cache handle. If the chosen variant has several frames, the
 * scene's scheduler is registered so that message -7 can step frameStep on a timer. Activation
 * runs the script or notifies the scene owner, and dispose releases the sprite.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class AnimatedCell extends Entity
{
	/**
	 * Cache handle of the loaded sprite, held until dispose hands it back to SpriteLoader.cache.
	 */
	CacheEntry frameHandle;
	SpriteLayer frames;
	TextBox scene;

	/**绘制左边位置.*/
	short left;
	/**
	 * Passed to GameView.spawnEffect on the first layout and then cleared, so a relayout does not
	 * request it again.
	 */
	short delay;
	byte variant;
	/**
	 * Current animation frame, cycling from 0 to frames.attributes[variant] - 1.
	 */
	byte frameStep;
	/**
	 * Command script run on activation; null when the record has no bytes after the 7-byte header.
	 */
	byte[] payload;
	boolean selected;

	/**
	 * The scene.currentTime value at the last frame advance; message -7 measures elapsed time from
	 * it against cacheId.
	 */
	long lastTime;

	public AnimatedCell(byte variantArg, short width, short height, TextBox scene) {
		kind = 1;
		triggerId = 0;
		selected = false;
		delay = 0;
		variant = variantArg;
		this.width = width;
		this.height = height;
		flags = 0;
		this.scene = scene;
		frameStep = 0;
		payload = null;
	}
	/**
	 *2: delay:short
	 *1: 图片索引:byte
	 *2: 宽:short
	 *2: 高:short
	 *R: 命令节点数据
	 */
	public AnimatedCell(short triggerId, byte[] buffer, int offset, int length, TextBox scene) {
		kind = 1;
		this.triggerId = triggerId;
		this.selected = false;

		delay = GameConnection.readShortBigEndian(buffer, offset);
		offset += 2;

		variant = buffer[offset++];

		width = GameConnection.readShortBigEndian(buffer, offset);
		offset += 2;

		height = GameConnection.readShortBigEndian(buffer, offset);
		offset += 2;

		flags = 0;
		this.scene = scene;
		frameStep = 0;

		// Bytes after the 7-byte header form the script: a length of 12 leaves a 5-byte payload,
		// and a length of 7 leaves payload null.
		int len = length - 7;
		if (len > 0) {
			payload = new byte[len];
			System.arraycopy(buffer, offset, payload, 0, payload.length);
		}
	}
	@Override
	public byte evaluate(int x, int y, byte maxFlags)
	{
		// Hit test returns 0 when the cell is not visible, -1 when the point lies outside the
		// origin-based rectangle (edges inclusive), and 1 when it lies inside.
		if (flags == 0) return 0;
		if (originX > x || originX + width < x || originY > y || originY + height < y) {
			return -1;
		}
		return 1;
	}
	@Override
	protected byte measureFrame(int maxWidthV, int posY, int matches, int canvasRatio)
	{
		return 0;
	}
	@Override
	public int count(int canvasRatio)
	{
		return 0;
	}
	@Override
	protected int resolveIndex(int canvasRatio, short baselineOffset)
	{
		// A script takes priority; only cells without one report their triggerId to the scene
		// owner.
		if (payload != null) {
			return GameScene2.sceneBuilder.runScript(scene, payload, canvasRatio, scene.triggerId);
		}

		if (triggerId != 0 && scene.owner != null) scene.owner.getPower(this, triggerId);
		return 0;
	}
	@Override
	public void dispose()
	{
		stage = 1;
		flags = 0;
		if (frameHandle != null) {
			SpriteLoader.cache.releaseSprite(frameHandle);
			frameHandle = null;
		}
	}
	@Override
	protected void handleMessage(int deltaXV, int deltaYV, int parentWidth, int x, Object maxWidth)
	{
		short[] lay;
		switch (parentWidth) {
			case -21:// 图片加载完成
				// Stage 1 marks a disposed cell, so a sprite arriving late is handed straight back
				// instead of being kept.
				if (stage == 1) {
					SpriteLoader.cache.releaseSprite((CacheEntry)maxWidth);
					break;
				}
				frameHandle = (CacheEntry)maxWidth;
				frames = (SpriteLayer)frameHandle.value;
				if (frames.modeQ > 0) {
					if (frames.attributes[variant] > 1) {
						// With more than one frame, cacheId becomes the frame interval of modeQ
						// times 50; modeQ 2 gives 100 time units between frames. The scene holds a
						// single scheduler entry, so only the first animated cell creates it.
						cacheId = (short)(frames.modeQ * 50);
						if (scene.cacheRef == null) {
							scene.cacheRef = GameScene2.imageCacheA.schedule(this, 100);
						}
					}
				}

				scene.widget.requestRedraw();
				break;
			case -4:// 排版
				lay = (short[])maxWidth;
				posX = lay[0];
				posY = lay[1];
				// x becomes the width left on the current row: with margin lay[4] 0, row width
				// lay[6] 100 and cursor 80, 20 is left. A 30-wide cell then wraps to (lay[4],
				// lay[12]), and a cell wider than the whole row is also clamped to 100.
				x = lay[6] + lay[4] - posX;
				if (width > x && lay[6] > x) {
					posX = lay[4];
					posY = lay[12];
					x = lay[6]; 
					if (width > x) width = (short)x;
				}

				screenY = (short)(posY - (lay[8] + lay[9]));
				left = posX;
				originX = (short)(posX + lay[10]);
				originY = (short)(screenY + lay[11]);
				// 判断是否与可见区域相交
				flags = Math.abs((height / 2 + screenY) - (lay[7] / 2 + lay[5])) < ((lay[7] + height) / 2) ? (byte)1: (byte)0; 
				if (flags == 1) {
					flags = Math.abs((width / 2 + left) - (scene.width / 2 + scene.posX)) < ((scene.width + width) / 2) ? (byte)1: (byte)0; 
				}

				// 撑大父元素
				if (lay[12] < posY + height) lay[12] = (short)(posY + height); // Hmax
				if (lay[13] < posX + width) lay[13] = (short)(posX + width); // Wmax
				// 更新排版参数
				lay[0] = (short)(posX + width + 2);
				lay[1] = posY;
				lay[2] = this.width;
				lay[3] = this.height;

				if (delay > 0) {
					// Passes the same -21 code that is handled above as the sprite-loaded message,
					// with this cell as the target.
					GameView.spawnEffect(delay, (byte)1, (byte)-21, this, (short)0);
					delay = 0;
				}
				break;
			case -17:
				// 相对位移
				posX += deltaXV;
				originX += deltaXV;
				break;
			case -18:
				// 相对位移
				posY += deltaYV;
				screenY += deltaYV;
				originY += deltaYV;
				break;
			case -16:
				// x is the scroll offset and deltaXV moves the hit origin; visibility is rechecked
				// on both axes against the scene box.
				left = (short)(posX - x);
				originX = (short)(posX + deltaXV);
				flags = Math.abs((width / 2 + left) - (scene.width / 2 + scene.posX)) < ((scene.width + width) / 2) ? (byte)1: (byte)0; 
				if (flags == 1) {
					flags = Math.abs((height / 2 + screenY) - (scene.height / 2 + scene.screenY)) >= ((scene.height + height) / 2) ? (byte)0: (byte)1; 
				}
				break;
			case -15:
				screenY = (short)(posY - x);
				originY = (short)(posY + deltaYV);
				flags = Math.abs((height / 2 + screenY) - (scene.height / 2 + scene.screenY)) < ((scene.height + height) / 2) ? (byte)1: (byte)0; 
				if (flags == 1) {
					flags = Math.abs((width / 2 + left) - (scene.width / 2 + scene.posX)) >= ((scene.width + width) / 2) ? (byte)0: (byte)1; 
				}
				break;
			case -14:
				screenY = (short)(posY - x);
				originX = (short)(posX + deltaXV);
				originY = (short)(screenY + deltaYV); 
				flags = Math.abs((width / 2 + left) - (scene.width / 2 + scene.posX)) < ((scene.width + width) / 2) ? (byte)1: (byte)0; 
				if (flags == 1) {
					flags = Math.abs((height / 2 + screenY) - (scene.height / 2 + scene.screenY)) >= ((scene.height + height) / 2) ? (byte)0: (byte)1; 
				}
				break;
			case -13:
				super.handleMessage(deltaXV, deltaYV, parentWidth, x, maxWidth);
				break;
			case -7:// 定时切换动画帧
				// Advance only when the cell is visible, its frames are loaded, the scene is
				// active and cacheId time units have passed; with 3 frames, frameStep goes 0, 1,
				// 2, 0. The first byte of the passed array signals the change back to the caller.
				if (flags != 0 && frames != null && scene.active && scene.currentTime - lastTime >= cacheId) {
					lastTime = scene.currentTime;
					if (frames.attributes[variant] - 1 == frameStep) {
						frameStep = 0;
					} else {
						frameStep++;
					}
					((byte[])maxWidth)[0] = 1;
				}
				break;
			default:
				break;
		}
	}
	@Override
	public boolean draw(Canvas graphics, Paint paint, int parentWidth)
	{
		// Until the sprite arrives, a border rectangle takes the image's place; once the sprite is
		// loaded, the border only marks selection.
		if (frames == null) {
			paint.setColor(0xffff000f); // 边框
			graphics.drawRect(left, screenY, left + width - 1, screenY + height - 1, paint);

		} else {

			frames.drawBlock(left, screenY, variant, (byte)0, frameStep, graphics);
			if (selected) {
				paint.setColor(0xffff000f); // 边框
				graphics.drawRect(left, screenY, left + width - 1, screenY + height - 1, paint);
			}
		}
		return true;
	}
	/**选中*/
	@Override
	protected byte update()
	{
		// Selection is set here and cleared by pause, and both request a redraw.
		selected = true;
		scene.widget.requestRedraw();
		return 0;
	}
	@Override
	protected int resolveOffset(int canvasRatio, short baselineOffset)
	{
		return 0;
	}
	@Override
	protected int resolveSize(int canvasRatio, short baselineOffset)
	{
		return 0;
	}
	/**取消选中*/
	@Override
	protected void pause()
	{
		selected = false;
		scene.widget.requestRedraw();
	}
	@Override
	protected int resolveFlags(int canvasRatio, short baselineOffset)
	{
		if (triggerId != 0 && scene.owner != null) scene.owner.getLevel(this);
		return 0;
	}
	@Override
	public String toString()
	{
		return "";
	}
}
