/*
 * A run of coloured text in a scene's flowed content that wraps across rows during layout (-4),
 * storing each line with its own top and x offset relative to the block. The text comes from a
 * label or from a record holding a 3-byte colour followed by a UTF-16 string. In a scene with
 * inputType 3, the displayed name is masked with '*' while sourceText keeps the real text for
 * toString. Scroll messages only move the text and recheck vertical visibility, and the block
 * never reports a hit.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextBlock2 extends Entity
{
	/**自动换行后的各行文本.*/
	String[] lines;
	/**和lines 元素 一一对应.*/
	short[] lineTops;
	/**和lines 元素 一一对应.*/
	short[] lineOffsets;
	/**lines 数组,最终维护的元素个数.*/
	byte lineCount;
	/**lines 数组的容量.*/
	byte lineCapacity;

	/**Left点绘制.*/
	short textX;

	/**密码输入时保留的原始文本.*/
	String sourceText;

	TextBox scene;

	/**
	 * Text colour, read as 24 bits from records or taken from scene.textColor.
	 */
	int color;
	
	/**
	 * Keeps the label as both the shown name and sourceText, with no masking.
	 */
	public TextBlock2(int color, String label, TextBox scene) {
		triggerId = 0;
		flags = 0;
		kind = 0;
		this.color = color;
		this.scene = scene;
		this.sourceText = label;
		name = sourceText;
	}
	public TextBlock2(String label, TextBox scene) {
		kind = 0;
		sourceText = label;
		this.scene = scene;
		color = this.scene.textColor;

		if (this.scene.inputType == 3) {
			// 全部替换为密码字符 '*'
			char[] cc = new char[sourceText.length()];
			for (int i=0; i<cc.length; i++) {
				cc[i] = '*';
			}
			name = new String(cc);
		} else {
			name = sourceText;
			sourceText = null;
		}
	}
	/**
	 * color: 颜色:int
	 * sourceText: 文本字符:byte[]
	 */
	public TextBlock2(short triggerId, byte[] buffer, int offset, int length, TextBox scene) {
		this.triggerId = triggerId;
		flags = 0;
		kind = 0;

		color = GameConnection.readInt24(buffer, offset);
		this.scene = scene;
		sourceText = GameConnection.readUnicodeString(buffer, offset + 3, length - 3);
		if (this.scene.inputType == 3) {
			// 全部替换为密码字符 '*'
			char[] cc = new char[sourceText.length()];
			for (int i=0; i<cc.length; i++) {
				cc[i] = '*';
			}
			name = new String(cc);
		} else {
			name = sourceText;
			sourceText = null;
		}
	}
	@Override
	public byte evaluate(int x, int y, byte maxFlags)
	{
		return 0;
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
		case -16:
			textX = (short)(posX - x);
			originX = (short)(posX + deltaXV);
			break;
		case -15:
			screenY = (short)(posY - x);
			flags = Math.abs((height / 2 + screenY) - (scene.height / 2 + scene.screenY)) < ((scene.height + height) / 2) ? (byte)1: (byte)0; 
			break;
		case -14:
			screenY = (short)(posY - x);
			flags = Math.abs((height / 2 + screenY) - (scene.height / 2 + scene.screenY)) < ((scene.height + height) / 2) ? (byte)1: (byte)0; 
			break;
		case -4:
			lay = (short[])maxWidth;
			String temp;

			// 换行要修改布局参数重排
			lineCount = 0;
			lineCapacity = 0;

			temp = name;

			posX = lay[0]; posY = lay[1];
			height = width = 0;
			if (temp != null) {

				int gw = 0;
				while (temp != null) {
					if (lineCount == 0) {
						lines = new String[2];
						lineTops = new short[2];
						lineOffsets = new short[2];
						lineCapacity = 2;

						lineOffsets[0] = 0;
						lineTops[0] = 0;

						lineCount = 1;

						gw = lay[6] - posX + lay[4];

						if (gw <= GameView.chineseCharWidth) {
							// 剩余宽度不足时首行留空,从下一行开始
							lines[0] = "";
							height = (short)(2 + GameView.fontLineHeightRaw);
							GameView.fitTextLength(temp, lay[6]);
							gw = lay[6];
							continue;
						}

						height = (short)(2 + GameView.fontLineHeightRaw);
						// 测量出取多少个这种有限宽度能装满的字符
						int len = GameView.fitTextLength(temp, gw);
						// EarlyEnd First Line
						if (len < temp.length()) {
							lines[0] = temp.substring(0, len);
							temp = temp.substring(len);
							GameView.fitTextLength(temp, lay[6]);
							gw = lay[6];
							continue;
						}
						// The whole text fits on the first row, so the cursor moves past it plus a
						// 2-pixel gap and the loop ends.
						lines[0] = temp;
						lay[0] = (short)(GameView.paint.measureText(temp) + 2.0F + lay[0]);
						temp = null;
					} else {

						// The arrays grow by two slots, copying the lineCount entries already
						// filled.
						if (lineCount >= lineCapacity) {
							lineCapacity += 2;
							String[] nameArr = new String[lineCapacity];
							short[] topArr = new short[lineCapacity];
							short[] offsetArr = new short[lineCapacity];

							System.arraycopy(lines, 0, nameArr, 0, lineCount);
							System.arraycopy(lineTops, 0, topArr, 0, lineCount);
							System.arraycopy(lineOffsets, 0, offsetArr, 0, lineCount);

							lines = nameArr;
							lineTops = topArr;
							lineOffsets = offsetArr;
						}

						// 行高加2
						x = 2 + GameView.fontLineHeightRaw;
						
						// If a line would reach below the row's current bottom lay[12], it starts
						// at the block's running height and lay[12] grows to its bottom. Otherwise
						// a taller item already on the row pushes the line down to lay[12]: with
						// cursor y 0, lay[12] 30 and a line step of 20, the top is 30 and the
						// height 50.
						if (lay[1] + x > lay[12]) {
							lineTops[lineCount] = height;

							lay[12] = (short)(lay[1] + x);// V
							height = (short)(x + height);
						} else {

							lineTops[lineCount] = (short)(lay[12] - lay[1]);// V

							height = (short)(x + lineTops[lineCount]);
						}

						// Continuation lines start at the left margin lay[4], stored relative to
						// the first line's x.
						lineOffsets[lineCount] = (short)(lay[4] - posX);

						lay[0] = lay[4];// H
						lay[1] = lay[12];// V

						// 测量出取多少个这种有限宽度能装满的字符
						int len = GameView.fitTextLength(temp, gw);
						if (len < temp.length()) {
							lines[lineCount] = temp.substring(0, len);
							temp = temp.substring(len);
						} else {
							lines[lineCount] = temp;
							lay[0] = (short)(GameView.paint.measureText(temp) + 2.0F + lay[0]);
							temp = null;
						}

						lineCount++;
					}
				}
			}

			screenY = (short)(posY - (lay[8] + lay[9]));
			textX = posX;
			originX = -1000;
			// Visibility is checked only vertically, against lay[5]..lay[5]+lay[7].
			flags = Math.abs((height / 2 + screenY) - (lay[7] / 2 + lay[5])) < ((lay[7] + height) / 2) ? (byte)1: (byte)0; 
			// 撑大父元素
			if (lay[12] < posY + height) lay[12] = (short)(posY + height); // Hmax
			// A wrapped block spans from the margin to Wmax and is at least the full row width; a
			// single line takes its measured width and widens Wmax itself.
			if (lineCount > 1) {
				width = (short)(lay[13] - lay[4]);
				if (width < lay[6]) width = lay[6];
			} else {
				width = (short)GameView.paint.measureText(lines[0]);

				if (lay[13] < posX + width) lay[13] = (short)(posX + width);// Wmax
			}
			// Only the height slot for the last item is set, to one text line.
			lay[3] = (short)GameView.fontLineHeightRaw;

			break;
		case -17:
			// 相对位移
			textX += deltaXV;
			posX += deltaXV;
			originX += deltaXV;
			break;
		case -18:
			// 相对位移
			posY += deltaYV;
			screenY += deltaYV;
			originY += deltaYV;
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
		if (lineCount != 0) {
			paint.setColor(color);
			for (int i=0; i<lineCount; i++) {
				// Each line is drawn at the block's x plus its own offset, with the baseline
				// shifted by fontAscent from the line's top.
				graphics.drawText(lines[i], textX + lineOffsets[i], screenY + lineTops[i] - GameView.fontAscent, paint);
			}
			return true;
		}
		// Reports false when layout produced no lines.
		return false;
	}
	@Override
	protected byte update()
	{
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
	}
	@Override
	protected int resolveFlags(int canvasRatio, short baselineOffset)
	{
		return 0;
	}
	@Override
	public String toString()
	{
		// For a masked field this returns the real text rather than the asterisks.
		return sourceText != null ? sourceText : name;
	}
}
