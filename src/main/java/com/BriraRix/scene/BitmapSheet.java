/*
 * Fills the frames of a sheet with page bitmaps that arrive one by one as cache entries. Each -20
 * message fills one frame. Once every frame has its bitmap, the owning LoadTask's result is marked
 * with state 2. The sheet keeps one page reference per frame it received and gives them back to
 * SpriteLoader.cache on dispose; update, draw and the query methods do nothing.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class BitmapSheet extends Action
{
    SheetFrame[] frames;
    CacheEntry[] entries;
    byte loadedCount;
    LoadTask owner;

    public BitmapSheet(LoadTask parent, byte type)
    {
        // The sheet is tagged with the parent task's id and with kind -6.
        triggerId = (short)parent.id;
        loadedCount = 0;
        flags = type;
        kind = -6;
        owner = parent;
    }

    @Override
    protected final void handleMessage(int x, int y, int cmd, int param, Object msg)
    {
        switch(cmd)
        {
            case -20:
            {
                if(stage == 1)
                {
                    // A page that arrives after dispose is given back at once, because dispose has
                    // already run and will not release it later.
                    SpriteLoader.cache.releasePage((CacheEntry)msg);
                }
                else
                {
                    SheetFrame frame = frames[y];
                    entries[y] = (CacheEntry)msg;
                    frame.bitmap = (Bitmap)((CacheEntry)msg).value;
                    loadedCount += 1;
                    // When the last frame is filled, the owner is signalled and then dropped, so
                    // it is signalled only once.
                    if(loadedCount >= frames.length)
                    {
                        owner.result.state = 2;
                        owner = null;
                    }
                }
                break;
            }
        }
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
    public final boolean draw(Canvas canvas, Paint paint, int z)
    {
        return false;
    }

    @Override
    public final void dispose()
    {
        stage = 1;
        CacheManager cache = SpriteLoader.cache;
        if(entries != null)
        {
            for(int i = 0; i < entries.length; i++)
            {
                if(entries[i] != null)
                {
                    cache.releasePage(entries[i]);
                    entries[i] = null;
                }
            }
            entries = null;
        }
    }

    @Override
    public final int count(int id)
    {
        return 0;
    }

    @Override
    public final byte evaluate(int x, int y, byte type)
    {
        return 0;
    }
}
