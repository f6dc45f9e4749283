/*
 * Keeps four reference-counted caches (pages, sprites, texts and bitmaps), each a 50-bucket hash
 * table of doubly linked CacheEntry lists indexed by key % 50. A get method raises an entry's
 * refCount, and the matching release method lowers it and stamps the time; a put inserts a new
 * entry that already holds one reference. Running as a thread, run sweeps all four tables every
 * 500 ms and unlinks the entries marked for eviction, disposing sprite and text values. runLoop
 * asks for a sweep that evicts every unreferenced entry at once and waits until that sweep is
 * done.
 */
package com.BriraRix.scene;

public final class CacheManager extends Thread
{
    /**
     * refCount updates and relinking for a table synchronize on that table's own array.
     */
    CacheEntry[] pages = new CacheEntry[HASH_SIZE];
    CacheEntry[] sprites = new CacheEntry[HASH_SIZE];
    CacheEntry[] texts = new CacheEntry[HASH_SIZE];
    CacheEntry[] bitmaps = new CacheEntry[HASH_SIZE];

    /**
     * An entry's bucket is key % 50, so key 123 goes to bucket 23. Keys must not be negative,
     * because the remainder would then be a negative index.
     */
    static final int HASH_SIZE = 50;
    /**
     * Seconds an unreferenced sprite entry may stay idle before the timed sweep evicts it.
     */
    static final int LIFETIME_2 = 10;
    /**
     * Seconds an unreferenced text, page or bitmap entry may stay idle before the timed sweep
     * evicts it.
     */
    static final int LIFETIME_REF = 5;
    /**
     * Milliseconds the sweep thread sleeps after each pass.
     */
    static final int SHRINK_INTERVAL = 500;

    /**
     * Set by runLoop to ask for a forced sweep and cleared by run when that sweep ends; it is
     * volatile so each thread sees the other's write.
     */
    volatile boolean running = false;

    /**
     * Walks the bucket for the key and returns the first match with its refCount raised by one, or
     * null when the key is absent. Each non-null result must later go to releasePage, or the entry
     * stays referenced.
     */
    public final CacheEntry getPage(int key)
    {
        int i = key % HASH_SIZE;
        CacheEntry e = pages[i];
        while(e != null)
        {
            if(e.key != key)
            {
                //不是要找的值，继续寻找下一个
                e = e.next;
            }
            else
            {
                //找到要找的值
                synchronized(pages)
                {
                    e.refCount++;
                }
                return e;
            }
        }
        return null;
    }
    /**
     * Blocks the caller, polling every 50 ms, until run has finished one forced sweep and cleared
     * running.
     */
    public final void runLoop()
    {
        running = true;
        while(running) {
            GameView.sleepQuietly(50);
        }
    }
    /**
     * Adds the entry at the head of its bucket, with one reference owned by the caller and the
     * current time in seconds. There is no check for an existing key, so a duplicate shadows the
     * older entry for lookups while the older entry stays in the list until evicted.
     */
    public final void putPage(CacheEntry value)
    {
        value.refCount = 1;
        value.time = (int)(System.currentTimeMillis() / 1000L);
        int i = value.key % HASH_SIZE;
        synchronized(pages)
        {
            value.next = pages[i];
            if(pages[i] != null)
            {
                pages[i].prev = value;
            }
            pages[i] = value;
        }
    }
    /**
     * Same lookup as getPage, but the whole walk holds the sprites lock, so the sweep cannot
     * relink the list during the search.
     */
    public final CacheEntry getSprite(int key)
    {
        int i = key % HASH_SIZE;
        synchronized(sprites)
        {
        CacheEntry e = sprites[i];
        while(e != null)
        {
            if(e.key != key)
            {
                //不是要找的值，继续寻找下一个
                e = e.next;
            }
            else
            {
                //找到要找的值
                e.refCount++;
                return e;
            }
        }
        }
        return null;
    }
    /**
     * Same insertion as putPage, for the sprite table.
     */
    public final void putSprite(CacheEntry value)
    {
        value.refCount = 1;
        value.time = (int)(System.currentTimeMillis() / 1000L);
        int i = value.key % HASH_SIZE;
        synchronized (sprites)
        {
            value.next = sprites[i];
            if(sprites[i] != null)
            {
                sprites[i].prev = value;
            }
            sprites[i] = value;
        }
    }
    /**
     * Drops one reference and restarts the idle clock, so the lifetime counts from the last
     * release. For example, a page released at second 100 with refCount 0 is evicted by the first
     * timed sweep at second 106 or later.
     */
    public final void releasePage(CacheEntry entry)
    {
        entry.time = (int)(System.currentTimeMillis() / 1000L);
        synchronized(pages)
        {
            entry.refCount--;
        }
    }
    /**
     * Same lookup as getPage, for the text table.
     */
    public final CacheEntry getText(int key)
    {
        int i = key % HASH_SIZE;
        CacheEntry e = texts[i];
        while(e != null)
        {
            if(e.key != key)
            {
                //不是要找的值，继续寻找下一个
                e = e.next;
            }
            else
            {
                //找到要找的值
                synchronized(texts)
                {
                    e.refCount++;
                }
                return e;
            }
        }
        return null;
    }
    /**
     * Text counterpart of releasePage; the idle lifetime is LIFETIME_REF.
     */
    public final void releaseText(CacheEntry entry)
    {
        entry.time = (int)(System.currentTimeMillis() / 1000L);
        synchronized(texts)
        {
            entry.refCount--;
        }
    }
    /**
     * Same lookup as getPage, for the bitmap table.
     */
    public final CacheEntry getBitmap(int key)
    {
        int i = key % HASH_SIZE;
        CacheEntry e = bitmaps[i];
        while(e != null)
        {
            if(e.key != key)
            {
                //不是要找的值，继续寻找下一个
                e = e.next;
            }
            else
            {
                //找到要找的值
                synchronized(bitmaps)
                {
                    e.refCount++;
                }
                return e;
            }
        }
        return null;
    }
    /**
     * Sprite counterpart of releasePage. An idle sprite must exceed LIFETIME_2, so one released at
     * second 100 goes on the first timed sweep at second 111 or later.
     */
    public final void releaseSprite(CacheEntry entry)
    {
        entry.time = (int)(System.currentTimeMillis() / 1000L);
        synchronized(sprites)
        {
            entry.refCount--;
        }
    }
    /**
     * Bitmap counterpart of releasePage; the idle lifetime is LIFETIME_REF.
     */
    public final void releaseBitmap(CacheEntry entry)
    {
        entry.time = (int)(System.currentTimeMillis() / 1000L);
        synchronized(bitmaps)
        {
            entry.refCount--;
        }
    }
    /**
     * Loops while GameView.running. Each pass is a forced sweep if runLoop has set running,
     * otherwise a timed sweep, and both kinds sleep SHRINK_INTERVAL afterwards.
     */
    @Override
    public final void run()
    {
        while(GameView.running)
        {
            if(running)
            {
                // Forced sweep: every entry with no references is marked -1 and removed whatever
                // its idle time, and entries already marked -1 are removed too.
                for(int i = 0; i < HASH_SIZE; i++)
                {
                    CacheEntry entry = sprites[i];
                    while(entry != null)
                    {
                        synchronized (sprites)
                        {
                        if(entry.refCount <= 0)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized (sprites)
                            {
                                // Removal unlinks the entry from its bucket but leaves entry.next
                                // intact, so the walk can still step to the following node.
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                // A value whose stage is already 1 is not disposed again; any
                                // other value is disposed before the entry is dropped.
                                if(entry.value != null && ((SpriteLayer)entry.value).stage != 1)
                                {
                                    ((SpriteLayer)entry.value).dispose();
                                }
                                entry.value = null;
                                // With no prev, the entry is the bucket head, so the bucket now
                                // starts at next.
                                if(prev == null)
                                {
                                    sprites[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                        }
                        entry = entry.next;
                    }
                }
                // Text values are BitmapSheets, and disposing one gives its page references back
                // through releasePage.
                for(int i = 0; i < HASH_SIZE; i++)
                {
                    CacheEntry entry = texts[i];
                    while(entry != null)
                    {
                        if(entry.refCount <= 0)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized(texts)
                            {
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                if(entry.value != null && ((BitmapSheet)entry.value).stage != 1)
                                {
                                    ((BitmapSheet)entry.value).dispose();
                                }
                                if(prev == null)
                                {
                                    texts[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                        entry = entry.next;
                    }
                }
                // Pages are swept after texts, so pages whose last reference was dropped by a
                // BitmapSheet disposed above are removed in this same pass.
                for(int i = 0; i < HASH_SIZE; i++)
                {
                    CacheEntry entry = pages[i];
                    while(entry != null)
                    {
                        if(entry.refCount <= 0)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized(pages)
                            {
                                entry.value = null;
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                if(prev == null)
                                {
                                    pages[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                        entry = entry.next;
                    }
                }
                // Bitmap entries are only unlinked; their value is neither disposed nor cleared
                // here.
                for(int i = 0; i < HASH_SIZE; i++)
                {
                    CacheEntry entry = bitmaps[i];
                    while(entry != null)
                    {
                        if(entry.refCount <= 0)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized(bitmaps)
                            {
                                CacheEntry next = entry.next;
                                CacheEntry prev = entry.prev;
                                if(prev == null)
                                {
                                    bitmaps[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                        entry = entry.next;
                    }
                }
                // Clearing running ends runLoop's wait; later passes use the timed sweep until
                // running is set again.
                running = false;
                GameView.sleepQuietly(SHRINK_INTERVAL);
            }
            else
            {
                // Timed sweep, using whole seconds to match the stamps written by the put and
                // release methods.
                int now = (int)(System.currentTimeMillis() / 1000L);
                for(int i = 0; i < HASH_SIZE; i++)
                {
                    for(CacheEntry entry = sprites[i]; entry != null; entry = entry.next)
                    {
                        synchronized (sprites)
                        {
                        // An unreferenced sprite goes once it has been idle more than LIFETIME_2
                        // seconds. A referenced one goes only if its state is 1 and its stamp is
                        // more than 90 seconds old.
                        if(entry.refCount <= 0)
                        {
                            if(now - entry.time > LIFETIME_2)
                            {
                                entry.state = -1;
                            }
                        }
                        else if(entry.state == 1 && now - entry.time > 90)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized (sprites)
                            {
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                if(entry.value != null && ((SpriteLayer)entry.value).stage != 1)
                                {
                                    ((SpriteLayer)entry.value).dispose();
                                }
                                entry.value = null;
                                if(prev == null)
                                {
                                    sprites[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                        }
                    }
                    // Texts, pages and bitmaps follow the same rule with LIFETIME_REF. For
                    // example, one released at second 200 is evicted on the first pass with now at
                    // 206 or later.
                    for(CacheEntry entry = texts[i]; entry != null; entry = entry.next)
                    {
                        if(entry.refCount <= 0)
                        {
                            if(now - entry.time > LIFETIME_REF)
                            {
                                entry.state = -1;
                            }
                        }
                        else if(entry.state == 1 && now - entry.time > 90)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized(texts)
                            {
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                if(entry.value != null && ((BitmapSheet)entry.value).stage != 1)
                                {
                                    ((BitmapSheet)entry.value).dispose();
                                }
                                if(prev == null)
                                {
                                    texts[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                    }
                    // A page released by a text disposed earlier in this pass has just been
                    // stamped, so it outlives that text by more than LIFETIME_REF seconds.
                    for(CacheEntry entry = pages[i]; entry != null; entry = entry.next)
                    {
                        if(entry.refCount <= 0)
                        {
                            if(now - entry.time > LIFETIME_REF)
                            {
                                entry.state = -1;
                            }
                        }
                        else if(entry.state == 1 && now - entry.time > 90)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized(pages)
                            {
                                entry.value = null;
                                CacheEntry prev = entry.prev;
                                CacheEntry next = entry.next;
                                if(prev == null)
                                {
                                    pages[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                    }
                    for(CacheEntry entry = bitmaps[i]; entry != null; entry = entry.next)
                    {
                        if(entry.refCount <= 0)
                        {
                            if(now - entry.time > LIFETIME_REF)
                            {
                                entry.state = -1;
                            }
                        }
                        else if(entry.state == 1 && now - entry.time > 90)
                        {
                            entry.state = -1;
                        }
                        if(entry.state == -1)
                        {
                            synchronized (bitmaps)
                            {
                                CacheEntry next = entry.next;
                                CacheEntry prev = entry.prev;
                                if(prev == null)
                                {
                                    bitmaps[i] = next;
                                    if(next != null)
                                    {
                                        next.prev = null;
                                    }
                                }
                                else
                                {
                                    prev.next = next;
                                    if(next != null)
                                    {
                                        next.prev = prev;
                                    }
                                }
                            }
                        }
                    }
                }
                // The sleep ends the timed pass; a request from runLoop is picked up at the start
                // of the next pass.
                GameView.sleepQuietly(SHRINK_INTERVAL);
            }
        }
    }
}
