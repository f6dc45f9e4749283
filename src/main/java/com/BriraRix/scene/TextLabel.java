/*
 * A clickable, underlined text item in a scene's flowed content, built from a label or from a
 * record holding a zero-terminated UTF-16 string followed by an optional command script. Layout
 * (-4) places it using the shared cursor array, wrapping it to the next row and clamping its width
 * like the image cell. Scroll messages move it and recheck overlap with the visible area. evaluate
 * hit-tests the laid-out rectangle, activation runs the script or reports triggerId to the scene
 * owner, and update and pause toggle the highlight.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextLabel extends Entity
{
	/**Left点绘制.*/
	short left;
	byte[] payload;
	TextBox scene;
	/**
	 * Text colour; both constructors set the same value that the selected state uses.
	 */
	int color;

	boolean selected;
	
	public TextLabel(String label, TextBox scene) {
		color = 0xffff6347;
		kind = 2;
		name = label;
		width = (short)GameView.paint.measureText(name);
		payload = null;
		this.scene = scene;
		height = (short)GameView.fontLineHeightRaw;
		triggerId = 0;
		flags = 0;
	}
	/**
	 *0: 文本字符:byte[] | 以0结尾的文本字符.
	 *R: 命令节点数据
	 */
	public TextLabel(short triggerId, byte[] buffer, int offset, int length, TextBox scene) {
		color = 0xffff6347;
		kind = 2;

		// 只读取到字符串结尾
		name = GameConnection.readUnicodeZString(buffer, offset);
		width = (short)GameView.paint.measureText(name);

		// The two terminator bytes plus two bytes per character are skipped: a 2-character name
		// consumes 6 bytes, so a record length of 10 leaves a 4-byte payload.
		offset += 2;
		int validLen = 0;
		if (name != null) {
			validLen = name.length() * 2;
			offset += validLen;
			validLen += 2;
		}
		if (length - validLen > 0) {
			payload = new byte[length - validLen];
			System.arraycopy(buffer, offset, payload, 0, payload.length);
		}

		this.scene = scene;
		height = (short)GameView.fontLineHeightRaw;
		this.triggerId = triggerId;
		flags = 0;
		selected = false;
	}
	@Override
	public byte evaluate(int x, int y, byte maxFlags)
	{
		// Returns 0 when hidden, -1 when the point is outside the rectangle at originX/originY
		// (edges inclusive), and 1 when it is inside.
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
		// A script takes priority over notifying the owner.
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
	}
	@Override
	protected void handleMessage(int deltaXV, int deltaYV, int parentWidth, int x, Object maxWidth)
	{
		short[] lay;
		switch (parentWidth) {
			case -4:// 排版
				lay = (short[])maxWidth;
				posX = lay[0];
				posY = lay[1];
				// Width left on the row: a label wider than this wraps to the margin lay[4] at
				// Hmax lay[12], and one wider than the full row width lay[6] is also clamped to
				// it.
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
				lay[2] = width;
				lay[3] = height;
				break;
			case -17:
				// 相对位移
				left += deltaXV;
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
				// x is the scroll offset, and visibility is rechecked on both axes against the
				// scene box after each scroll.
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
			default:
				break;
		}
	}
	@Override
	public boolean draw(Canvas graphics, Paint paint, int parentWidth)
	{
		if (selected) {
			paint.setColor(0xffff6347);
		} else {
			paint.setColor(color);
		}
		// The text baseline is offset from the top by fontAscent, and the underline runs along the
		// label's bottom row.
		graphics.drawText(name, left, screenY - GameView.fontAscent, paint);

		graphics.drawLine(left, screenY + height - 1, left + width, screenY + height - 1, paint);

		return true;
	}
	@Override
	protected byte update()
	{
		// The selected state changes only which colour draw uses.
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
