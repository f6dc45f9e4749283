/*
 * Runs a panel whose view widget (child 1) shows an offscreen ARGB bitmap, with buttons that open
 * the scroll map, rank list, bag and mail, plus a pick-up list row that claims an item. update
 * must run first: it loads the sprite layer, parses layout file 29 into page, creates buffer and
 * the canvas over it, and builds the RankListScreen that button 3 later uses. After that,
 * drawSprite draws blocks into that canvas while active is set, and getPower dispatches button
 * presses by id. setMode and setLocked mark the view dirty, and setLocked also adds page to the
 * engine's layer or removes it.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Panel with a view drawn into an offscreen bitmap, plus buttons for the scroll map, rank list,
 * bag and mail.
 */
public final class GameScene extends Action implements MetricsSource {
    /**
     * Backing store for canvas, also handed to the view widget as its frameBitmap, so blocks drawn
     * by drawSprite appear in the view.
     */
    Bitmap buffer;
    /**
     * Shared by all instances; button 2 opens the scroll map only while this is non-null.
     */
    static Bitmap cache;
    SpriteLayer sprite;
    short centerX;
    short centerY;
    short width;
    short height;
    short baseline;
    /**
     * Block offsets subtracted in drawSprite after the coordinates are divided by 8.
     */
    int offsetX;
    int offsetY;
    MainUser owner;
    ScrollMapScene guide;
    Paint paint;
    boolean ready;
    boolean active;
    /**
     * Set by update, setMode and setLocked(true); cleared by setLocked(false).
     */
    boolean dirty;
    TextButton hero;
    RankListScreen timer;
    /**
     * Compared against the clock in handleMessage: message -7 sets ready only when more than 400
     * ms have passed since this time.
     */
    long lastTime;
    Canvas canvas;
    Panel page;

    public GameScene(MainUser state) {
        this.owner = state;
        this.active = false;
        this.guide = null;
    }

    @Override
    public final byte evaluate(int actionType, int targetId, byte bParam) {
        // No valid evaluation logic implemented for this scene
        return 0;
    }

    @Override
    public final int count(int sender) {
        // No count-related logic implemented for this scene
        return 0;
    }

    @Override
    public final int getRange(Panel clickedObj, short buttonId) {
        // No range-related logic implemented for this scene
        return 0;
    }

    @Override
    public final int getLevel(Entity clickedObj) {
        // No level-related logic implemented for this scene
        return 0;
    }

    @Override
    public final int getPower(Entity clickedObj, short buttonId) {
        // Button ids 1 to 5 return after handling; any other id reaches engine.onAction(126)
        // below.
        switch (buttonId) {
            case 1:
                // A row of the pick-up list (GameScene2.handleSkillBar, window 13, whose userData is
                // the box): takes that row's item.
                GridView list = (GridView) clickedObj;
                Timestamp box = (Timestamp) clickedObj.widget.userData;
                // Sends the box position and time, plus the align value tagged on the first column
                // of the list's anchor row.
                GameScene2.connection.sendShortShortLongByte(box.x, box.y, box.time, ((Label) list.cells[list.anchorRow][0].tag).align);
                return 0;
            case 2:
                // With cache null the press does nothing and no scroll map is created.
                if (cache != null) {
                    if (this.guide == null) {
                        // Created on the first press and reused on later ones.
                        this.guide = new ScrollMapScene(this.owner, this);
                    }

                    this.guide.update();
                }

                return 0;
            case 3:
                ((TextButton) clickedObj).frameIndex = 1;
                // Shows frame 1 for 200 ms as press feedback, redrawing before and after the
                // pause; case 4 uses the same sequence.
                this.page.requestRedrawAll();
                GameView.sleepQuietly(200);
                ((TextButton) clickedObj).frameIndex = 0;
                this.page.requestRedrawAll();
                // If the rank list already has a loader window, that window is brought forward
                // instead of rebuilding through update.
                if (this.timer.loader != null) {
                    GameView.engine.moveToLayer(this.timer.loader);
                } else {
                    this.timer.update();
                }

                return 0;
            case 4:
                ((TextButton) clickedObj).frameIndex = 1;
                this.page.requestRedrawAll();
                GameView.sleepQuietly(200);
                ((TextButton) clickedObj).frameIndex = 0;
                this.page.requestRedrawAll();
                this.owner.bagPanel.update();
                return 0;
            case 5:
                // The mail screen is created on the first press and updated on every press.
                if(MailScreen.instance==null){
                    new MailScreen();
                }

                MailScreen.instance.update();
                return 0;
        }

        GameView.engine.onAction(126);
        return 0;
    }

    @Override
    public final int getHitDamage(Entity clickedObj, short buttonId, int deltaX, int deltaY) {
        return 1;
    }

    @Override
    public final void dispose() {
    }

    public final void drawSprite(byte spriteId, short posX, short animDuration) {
        if (this.active) {
            // Positions are divided by 8 before the offsets apply, so posX 80 with offsetX 3 gives
            // column 7; animDuration serves as the second coordinate.
            this.sprite.drawBlock(posX / 8 - this.offsetX, animDuration / 8 - this.offsetY, spriteId, (byte) 0, (byte) 0, this.canvas);
        }
    }

    @Override
    protected final void handleMessage(int x, int y, int what, int extra, Object payload) {
        switch (what) {
            case -7:
                // A -7 message within 400 ms of lastTime leaves ready unchanged.
                if (System.currentTimeMillis() - this.lastTime > 400L) {
                    this.ready = true;
                }

                return;
            default:
        }
    }

    /** View mode picked by the skill ring's button 52 (MainUser.viewMode); the minimap is redrawn. */
    byte mode;

    public final void setMode(byte mode) {
        this.mode = mode;
        this.dirty = true;
    }

    public final void setLocked(boolean locked) {
        // Visibility of the whole page tree and its presence in the engine's layer follow the same
        // flag.
        Entity.setVisibleRecursive(this.page, locked);
        if (locked) {
            GameView.engine.addToLayer(this.page);
        } else {
            GameView.engine.removeWindow(this.page);
        }

        this.dirty = locked;
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int screenW) {
        return false;
    }

    @Override
    protected final byte update() {
        byte[] layoutData = GameView.loadFileById(29, (byte) 9);
        // Frame set 20066 supplies the blocks that drawSprite draws.
        CacheEntry frameSet = SpriteLoader.loadFrameSet((short) 20066);
        // The reference loadFrameSet took is released; this.sprite keeps the value.
        SpriteLoader.cache.releaseSprite(frameSet);
        this.sprite = (SpriteLayer) frameSet.value;
        this.page = GameView.engine.parseWindow(layoutData, this);
        AnimatedSprite view = (AnimatedSprite) this.page.findChildById(1);
        this.hero = (TextButton) this.page.findChildById(5);
        // The buffer matches the view widget's size, and centerX and centerY hold half of it:
        // 240x160 gives 120 and 80.
        this.buffer = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888);
        this.centerX = (short) (view.width / 2);
        this.centerY = (short) (view.height / 2);
        this.width = view.width;
        this.height = view.height;
        this.canvas = new Canvas(this.buffer);
        view.frameBitmap = this.buffer;
        Entity child = this.page.firstChild;
        this.dirty = true;

        // Walks from page.firstChild along each entity's parent field; every kind -62 button loads
        // the frame set named by its pendingAction, which is then cleared to 0.
        for (; child != null; child = (Entity) child.parent) {
            if (child.kind == -62) {
                ((TextButton) child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton) child).pendingAction);
                ((TextButton) child).sprite = (SpriteLayer) ((TextButton) child).cacheEntry.value;
                ((TextButton) child).pendingAction = (short) 0;
            }
        }

        // Message -5 reaches the page after all button sprites are set, and before any layout,
        // initFrames or paint setup below.
        this.page.handleMessage(0, 0, -5, 0, (Object) null);

        // A second pass lays out the same kind -62 buttons now that their sprites are loaded.
        for (child = this.page.firstChild; child != null; child = (Entity) child.parent) {
            if (child.kind == -62) {
                ((TextButton) child).layout(false);
            }
        }

        view.initFrames(false);
        this.paint = new Paint();
        // -256 is 0xFFFFFF00, opaque yellow in ARGB.
        this.paint.setColor(-256);
        // Text size comes from the line spacing for the current resolution level.
        this.paint.setTextSize(GameView.lineSpacings[GameView.resolutionLevel]);
        this.paint.setTypeface(Typeface.DEFAULT);
        this.paint.setAntiAlias(true);
        // The baseline sits one pixel below the ascent: an ascent of -14.2 gives 15.2, stored as
        // 15.
        this.baseline = (short) ((int) (-this.paint.getFontMetrics().ascent + 1.0F));
        GameView.engine.addToLayer(this.page);
        // Created here so that button 3 in getPower finds it; getPower must therefore not run
        // before update.
        this.timer = new RankListScreen(this.owner.hero);
        return 0;
    }

    @Override
    public final int getDefense(Entity clickedObj, short buttonId) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity clickedObj, short buttonId) {
        return 1;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity clickedObj, short buttonId) {
        return 0;
    }

    public final void finishAnimation() {
        // Resets the hero button's frames and, when a mail screen exists, marks it for refresh;
        // with none, only the button changes.
        this.hero.frameIndex = 0;
        this.hero.frame = 1;
        if(MailScreen.instance!=null){
            MailScreen.instance.needsRefresh=true;
        }
    }

    @Override
    public final int getDodge(Entity clickedObj, short buttonId) {
        return 0;
    }
}
