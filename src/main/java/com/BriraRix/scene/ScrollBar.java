/*
 * Draws a scroll thumb as a filled rounded rectangle whose position follows offset. setRange must
 * run before drawing: it derives the thumb length, the travel left for the thumb and a percentage
 * ratio from the visible height and the content range. Until then ratio is 0 and nothing is drawn.
 * draw places the thumb vertically, drawTrack places it horizontally, and the input methods do
 * nothing.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ScrollBar extends Entity
{
    short ratio;
    short trackLength;
    short thumbHeight;
    short offset;
    short maxValue;
    short minValue;

    public ScrollBar(int initX, int initY, int param)
    {
        // The entity is 5 wide and param high; trackLength starts as param and is replaced by
        // setRange.
        super(null, null, (short)0, (byte)0, (byte)0, (byte)0, initX, initY, 5, param, (short)-1, 0, null, null, (byte)0, null);
        visible = true;
        flags = 0;
        kind = -52;
        trackLength = (short)param;
        clipping = true;
        offset = 0;
        posX = this.initX;
        posY = this.initY;
        height--;
        originX = -1000;
    }

    public final boolean drawTrack(Canvas canvas, Paint paint)
    {
        paint.setColor(0xffcedc8f);
        if(ratio > 0)
        {
            paint.setStyle(Paint.Style.FILL);
            int thumbX = posX + (offset * ratio) / 100;
            canvas.drawRoundRect(new RectF(thumbX + 1, screenY, thumbX + thumbHeight, screenY + width - 1), 5F, 5F, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        return true;
    }

    @Override
    protected final void handleMessage(int x, int y, int cmd, int param, Object msg)
    {
    }

    protected final void setRange(short max, short min, short startY, boolean horizontal)
    {
        short view = height;
        maxValue = max;
        minValue = min;
        // For example, height 100, max 400 and min 0 give thumbHeight 10000 / 400 = 25,
        // trackLength 75 and ratio 75 * 100 / 400 = 18. max must differ from min, and max must not
        // be 0.
        thumbHeight = (short)(view * view / maxValue);
        trackLength = (short)(height - thumbHeight);
        ratio = (short)(trackLength * 100 / (maxValue - minValue));
        // The bar is moved 5 pixels up when horizontal and 5 pixels left when vertical, from its
        // initial position.
        if(horizontal)
        {
            posY = (short)(initY - 5);
        }
        else
        {
            posX = (short)(initX - 5);
        }
        // screenY is posY less the given start, which is the row the thumb position is measured
        // from.
        screenY = (short)(posY - startY);
    }

    @Override
    protected final byte update()
    {
        return 0;
    }
    @Override
    protected final void pause()
    {
    }

    @Override
    protected final byte measureFrame(int x, int y, int id, int behavior)
    {
        return 0;
    }
    @Override
    protected final int resolveOffset(int x, short y)
    {
        return 0;
    }
    @Override
    protected final int resolveSize(int x, short y)
    {
        return 0;
    }
    @Override
    protected final int resolveFlags(int x, short y)
    {
        return 0;
    }
    @Override
    protected final int resolveIndex(int x, short y)
    {
        return 0;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int z)
    {
        paint.setColor(0xffcedc8f);
        if(ratio > 0)
        {
            paint.setStyle(Paint.Style.FILL);
            // With ratio 18, offset 200 puts the thumb 36 pixels below screenY.
            int thumbY = screenY + (offset * ratio) / 100;
            canvas.drawRoundRect(new RectF(posX, thumbY, posX + width, thumbY + thumbHeight), 5F, 5F, paint);
            paint.setStyle(Paint.Style.STROKE);
        }
        return true;
    }
    @Override
    public final void dispose()
    {
        stage = 1;
        visible = false;
    }
}
