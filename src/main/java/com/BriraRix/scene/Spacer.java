/*
 * A line-break item in flowed scene content: it draws nothing, never reports a hit and ignores
 * every message except layout (-4), where it ends the current row.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class Spacer extends Entity
{
	public Spacer() {
		kind = 3;
	}
	@Override
	public byte evaluate(int x, int y, byte maxFlags)
	{
		return 0;
	}
	@Override
	protected byte measureFrame(int canvasRatio, int sy, int maxWidth, int boundWidth)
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
	}
	@Override
	protected void handleMessage(int deltaXV, int deltaYV, int parentWidth, int x, Object maxWidth)
	{
		// 排版: 换到下一行
		if (parentWidth == -4) {

			short[] arr = (short[])maxWidth;

			// The row is made at least one text line tall: with cursor y 40 and line height 20,
			// Hmax rises to 60 if it was lower. The cursor then moves to the left margin at Hmax,
			// and the previous item's size is reset.
			x = arr[1] + GameView.fontLineHeightRaw;

			// Hmax
			if (arr[12] < x) arr[12] = (short)x;

			// MoveCursor
			arr[0] = arr[4];
			arr[1] = arr[12];
			arr[2] = 0;
			arr[3] = 0;
		}
	}
	@Override
	public boolean draw(Canvas graphics, Paint paint, int parentWidth)
	{
		return true;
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
		return "";
	}
}
