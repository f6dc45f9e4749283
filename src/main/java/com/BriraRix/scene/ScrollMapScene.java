/*
 * Draws a two-tab map panel into a single bitmap that both display sprites share. Tab 0 shows a
 * window onto the world-map image GameScene.cache, with item markers, the player's route and the
 * player marker on top; tab 1 shows a window onto a separately loaded mini-map bitmap. update
 * builds or re-shows the panel, and updateViewport centres the window. getHitDamage scrolls the
 * window by drag deltas, and handleMessage redraws through getDodge when the view is dirty or the
 * player has moved. getPower code 10 drops the bitmap, canvas, paint and task, so update must
 * rebuild them before the next draw.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Most of the Action and MetricsSource overrides here return fixed values or do nothing; the live
 * ones are update, handleMessage, getPower, getHitDamage and getDodge.
 */
public final class ScrollMapScene extends Action implements MetricsSource {
    // 面板资源
    TabPanel scene;                 /* 地图Layout根节点 */
    ScrollText textLayer;           /* 文本显示(玩家名和坐标) */
    AnimatedSprite overlaySprite;   /* 地图显示控件 */
    AnimatedSprite sprite;          /* 图像容器 */
    Paint paint;                    /* 文字画笔 */
    Canvas canvas;                  /* 画布对象 */
    Bitmap canvasBitmap;            /* 画布位图 */
    ScheduledTask task;             /* 定时任务 */
    /**
     * Animated end-of-route marker; attributes[0] is the value at which markerIndex wraps back to
     * 0.
     */
    SpriteLayer markerFrame;
    /**
     * Mini-map image for tab 1; its size alone decides whether that tab can scroll.
     */
    Bitmap miniBitmap;
    // 地图数据
    int offsetX, offsetY;           /* 视口滚动偏移(世界地图坐标像素) */
    /**
     * Scroll offsets into miniBitmap, with the same meaning as offsetX/offsetY; they are never
     * recentred on the player.
     */
    int miniOffsetX, miniOffsetY;
    short viewWidth, viewHeight;		/* 视口尺寸(像素) */
    short halfWidth, halfHeight;        /* 半尺寸(居中计算) */
    short savedX, savedY;           /* 上次定位视口时玩家的Tile坐标(用于判断玩家是否移动) */
    boolean hScrollable, vScrollable;   /* 世界地图是否支持滚动 */
    boolean miniHScrollable, miniVScrollable;
    MainUser player;               /* 玩家状态 */
    GameScene context;              /* 场景上下文 */
    // 状态控制
    short drawMode;                 /* 渲染模式 */
    boolean dirty;                  /* 脏标记(需重绘) */
    SpriteLayer tileFrame;          /* 图块帧数据 */
    /**
     * Current frame of the route marker, advanced once per tab-0 redraw.
     */
    byte markerIndex;
    short lineHeight;               /* 行高(像素) */

    public ScrollMapScene(MainUser player, GameScene context) {
        this.player = player;
        this.context = context;
        // -1 matches neither tab, so the first getDodge call erases the bitmap before drawing.
        this.drawMode = -1;
        // Draws the route dots (frame 11) and the player marker (frame 0).
        this.tileFrame = this.context.sprite;
        this.markerIndex = 0;
    }

    /**
     * Records the player's tile, then handles each axis on its own: an image narrower than the
     * view gets a negative offset that centres it, and a wider one is centred on the player and
     * clamped inside the image. For example, a map 200 wide in a 300-wide view gives offsetX =
     * -50, so drawBitmap places it 50 pixels in, with equal margins on both sides.
     */
    private void updateViewport() {
        this.savedX = this.player.tileX;
        this.savedY = this.player.tileY;
        this.hScrollable = false;
        this.vScrollable = false;
        this.miniHScrollable = false;
        this.miniVScrollable = false;
        // An image exactly as wide as the view takes the scrollable branch, where both clamps pin
        // offsetX at 0.
        if (GameScene.cache.getWidth() < this.viewWidth)
            this.offsetX = (GameScene.cache.getWidth() - this.viewWidth) / 2;
        else {
            this.hScrollable = true;
            // Player positions are divided by 8 to land on the map image; getPower and getDodge
            // use the same factor. Example: screenX 4000 gives 500, and with halfWidth 150 the
            // offset is 350 before clamping.
            this.offsetX = (short) (this.player.screenX / 8 - this.halfWidth);
            if (this.offsetX < 0)
                this.offsetX = 0;
            if (this.offsetX > GameScene.cache.getWidth() - this.viewWidth)
                this.offsetX = (short) (GameScene.cache.getWidth() - this.viewWidth);
        }
        if (GameScene.cache.getHeight() < this.viewHeight)
            this.offsetY = (GameScene.cache.getHeight() - this.viewHeight) / 2;
        else {
            this.vScrollable = true;
            this.offsetY = (short) (this.player.screenY / 8 - this.halfHeight);
            if (this.offsetY < 0)
                this.offsetY = 0;
            if (this.offsetY > GameScene.cache.getHeight() - this.viewHeight)
                this.offsetY = (short) (GameScene.cache.getHeight() - this.viewHeight);
        }

        // Unlike the world map, a mini-map larger than the view starts at its top-left corner
        // rather than at the player.
        if (miniBitmap.getWidth() < this.viewWidth) {
            miniOffsetX = (miniBitmap.getWidth() - this.viewWidth) / 2;
        } else {
            miniOffsetX = 0;
            miniHScrollable = true;
        }
        if (miniBitmap.getHeight() < this.viewHeight) {
            miniOffsetY = (miniBitmap.getHeight() - this.viewHeight) / 2;
        } else {
            miniVScrollable = true;
            miniOffsetY = 0;
        }
    }

    @Override
    public final byte evaluate(int a1, int a2, byte flag) {
        return 0;
    }

    @Override
    public final int count(int a1) {
        return 0;
    }

    @Override
    public final boolean draw(Canvas arg0, Paint arg1, int arg2) {
        return false;
    }

    @Override
    public final int getRange(Panel panel, short code) {
        return 0;
    }

    @Override
    public final int getLevel(Entity e) {
        return 0;
    }

    // 10: 关闭面板, 11: 点击地图寻路
    @Override
    public final int getPower(Entity entity, short code) {
        // Code 10 acts only while the panel is visible, so a repeated close does nothing. It
        // cancels the task before hiding and removing the window, then unhooks the shared bitmap
        // from both sprites; the re-show branch of update recreates all of them.
        switch (code) {
            case 10:
                if (scene.visible) {
                    GameScene2.imageCacheA.cancelTask(task);
                    Entity.setVisibleRecursive(scene, false);
                    GameView.engine.removeWindow(scene);
                    sprite.frameBitmap = null;
                    overlaySprite.frameBitmap = null;
                    canvas = null;
                    paint = null;
                    canvasBitmap = null;
                    task = null;
                }
                break;
            case 11:
                // Converts the tap into a tile: screen point minus the widget origin plus the
                // scroll gives map pixels, times 8 gives world pixels, divided by the tile size
                // gives the tile. Example: touchX 120, originX 20, offsetX 350 give 450, then
                // 3600, then tile 150 at a tile width of 24.
                short tileX = (short) ((GameView.touchController.touchX - entity.originX + offsetX) * 8 / MainUser.tileWidth);
                short tileY = (short) ((GameView.touchController.touchY - entity.originY + offsetY) * 8 / MainUser.tileHeight);
                GameScene2.sceneBuilder.gotoPosition(player.mapId, tileX, tileY);
                break;
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity entity, short code, int deltaX, int deltaY) {
        // The drag delta is subtracted so the content follows the finger: dragging right by 10
        // with offsetX 350 gives 340. On an axis that cannot scroll the delta is ignored, which
        // keeps the negative centring offset. The non-short-circuit & gives the same result as &&
        // here because neither operand has side effects.
        if (scene.selectedIndex == 0) {
            if (deltaX != 0 & hScrollable) {
                dirty = true;
                offsetX -= deltaX;
                if (offsetX < 0)
                    offsetX = 0;
                if (offsetX > GameScene.cache.getWidth() - viewWidth)
                    offsetX = (short) (GameScene.cache.getWidth() - viewWidth);
            }
            if (deltaY != 0 & vScrollable) {
                dirty = true;
                offsetY -= deltaY;
                if (offsetY < 0)
                    offsetY = 0;
                if (offsetY > GameScene.cache.getHeight() - viewHeight)
                    offsetY = (short) (GameScene.cache.getHeight() - viewHeight);
            }
        } else {
            if (deltaX != 0 & miniHScrollable) {
                dirty = true;
                miniOffsetX -= deltaX;
                if (miniOffsetX < 0)
                    miniOffsetX = 0;
                if (miniOffsetX > miniBitmap.getWidth() - viewWidth)
                    miniOffsetX = (short) (miniBitmap.getWidth() - viewWidth);
            }
            if (deltaY != 0 & miniVScrollable) {
                dirty = true;
                miniOffsetY -= deltaY;
                if (miniOffsetY < 0)
                    miniOffsetY = 0;
                if (miniOffsetY > miniBitmap.getHeight() - viewHeight)
                    miniOffsetY = (short) (miniBitmap.getHeight() - viewHeight);
            }
        }
        return 1;
    }

    @Override
    public final void dispose() {

    }

    @Override
    protected final void handleMessage(int a1, int a2, int code, int a4, Object a5) {
        // savedX/savedY are refreshed only by updateViewport, so once the player is off that tile,
        // every -7 message redraws until the panel is reopened.
        if (code == -7) {
            if (Math.abs(player.tileX - savedX) > 0 || Math.abs(player.tileY - savedY) > 0)
                dirty = true;
            if (dirty) {
                // getDodge clears dirty itself; the entity argument is unused there.
                getDodge(null, (short) 0);
                dirty = false;
            }
        }
    }

    @Override
    protected final byte update() {
        // First open: loads the layout, the mini-map image and the marker frames. Each cache entry
        // is released as soon as its value is stored in a field.
        if (scene == null) {
            byte[] data = GameView.loadFileById(70, (byte) 9);
            //加载小地图
            CacheEntry data2 = SpriteLoader.loadImage((short) 25510, (byte) 0);
            SpriteLoader.cache.releasePage(data2);
            miniBitmap = (Bitmap) data2.value;

            //加载路径终点标记
            CacheEntry data3 = SpriteLoader.loadFrameSet((short) 20068);
            SpriteLoader.cache.releaseSprite(data3);
            markerFrame = (SpriteLayer) data3.value;
            //加载界面布局
            scene = (TabPanel) GameView.engine.parseWindow(data, this);
            // Both sprites receive the same canvasBitmap further down, so one draw onto canvas
            // updates whichever tab is shown.
            sprite = (AnimatedSprite) ((WidgetGroup) ((WidgetGroup) scene.findChildById(2)).findChildById(1)).findChildById(12);
            overlaySprite = (AnimatedSprite) ((WidgetGroup) ((WidgetGroup) scene.findChildById(1)).findChildById(1)).findChildById(11);
            textLayer = (ScrollText) scene.findChildById(9);
            scene.handleMessage(0, 0, -5, 0, null);
            // The view size comes from overlaySprite and sizes the shared bitmap, so both tabs get
            // the same window size.
            viewHeight = overlaySprite.height;
            viewWidth = overlaySprite.width;
            halfWidth = (short) (viewWidth / 2);
            halfHeight = (short) (viewHeight / 2);
            canvasBitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            sprite.frameBitmap = canvasBitmap;
            overlaySprite.frameBitmap = canvasBitmap;
            overlaySprite.initFrames(false);
            sprite.initFrames(false);
            canvas = new Canvas(canvasBitmap);
            paint = new Paint();
            paint.setColor(-256);
            paint.setTextSize(GameView.lineSpacings[GameView.resolutionLevel]);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setAntiAlias(true);
            // Android font ascent is negative, so this gives a positive height: an ascent of -18.5
            // becomes 19.5, truncated to 19.
            lineHeight = (short) (-paint.getFontMetrics().ascent + 1.0F);
            // Must follow the size, half-size and miniBitmap setup above, because updateViewport
            // reads all of them.
            updateViewport();
            dirty = true;
            GameView.engine.activateWindow(scene, true);
            // The returned task is kept so that getPower code 10 can cancel it.
            task = GameScene2.imageCacheA.schedule(this, 100);
        } else {
            // A panel that is already visible is only brought to the front. A hidden one was
            // closed by code 10, so its bitmap, canvas, paint and task are rebuilt, and drawMode
            // is reset so that the new bitmap gets erased.
            if (scene.visible)
                GameView.engine.moveToLayer(scene);
            else {
                Entity.setVisibleRecursive(scene, true);
                canvasBitmap = Bitmap.createBitmap(overlaySprite.width, overlaySprite.height, Bitmap.Config.ARGB_8888);
                sprite.frameBitmap = canvasBitmap;
                overlaySprite.frameBitmap = canvasBitmap;
                canvas = new Canvas(canvasBitmap);
                paint = new Paint();
                paint.setColor(-256);
                paint.setTextSize(GameView.lineSpacings[GameView.resolutionLevel]);
                paint.setTypeface(Typeface.DEFAULT);
                paint.setAntiAlias(true);
                lineHeight = (short) (-paint.getFontMetrics().ascent + 1.0F);
                updateViewport();
                drawMode = -1;
                dirty = true;
                GameView.engine.activateWindow(scene, true);
                task = GameScene2.imageCacheA.schedule(this, 100);
            }
        }
        return 0;
    }

    @Override
    public final int getDefense(Entity entity, short code) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity entity, short code) {
        return 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity entity, short code) {
        return 0;
    }

    //渲染小地图
    @Override
    public final int getDodge(Entity entity, short code) {
        // The bitmap is erased only when the tab changes, clearing margins the other tab left
        // behind. The chosen image is then drawn shifted by minus its offset, so an offset of -50
        // draws it 50 pixels in.
        switch (scene.selectedIndex) {
            case 0:
                if (drawMode != 0) {
                    drawMode = 0;
                    canvasBitmap.eraseColor(0xAA332024);
                }
                this.canvas.drawBitmap(GameScene.cache, (-this.offsetX), (-this.offsetY), null);
                short count = GameScene2.mapState.itemCount;
                PlayerRecord[] records = GameScene2.mapState.itemList;
                for (int i = 0; i < count; i++) {
                    // Items with flagB below 9 are drawn using flagB as the block index, shifted 5
                    // pixels up and left of their scaled position.
                    if (records[i].flagB < 9) {
                        GameView.sprites1.drawBlock(records[i].left * MainUser.tileWidth / 8 - this.offsetX - 5, records[i].top * MainUser.tileHeight / 8 - this.offsetY - 5, records[i].flagB, (byte) 0, (byte) 0, this.canvas);
                    }
                }
                //玩家寻路路径
                Size[] path = player.path;
                short pathIndex = player.pathIndex;
                //绘制寻路路径
                if (path != null && path.length > 10) {
                    int start;
                    // Dots go on every fifth step, starting at the first multiple of 5 not before
                    // pathIndex. Example: pathIndex 7 on a 23-step path starts at 10, draws 10 and
                    // 15, and stops because 20 is beyond 18.
                    if (pathIndex % 5 > 0)
                        start = pathIndex / 5 * 5 + 5;
                    else
                        start = pathIndex;
                    for (; start <= path.length - 5; start += 5) {
                        tileFrame.drawBlock(path[start].width * MainUser.tileWidth / 8 - this.offsetX, path[start].height * MainUser.tileHeight / 8 - this.offsetY, (byte) 11, (byte) 0, (byte) 0, canvas);
                    }
                    int last = path.length - 1;
                    // The marker sits at the last step, offset by half of startY and by startX;
                    // markerIndex is post-incremented, so each redraw shows the next frame.
                    markerFrame.drawBlock(path[last].width * MainUser.tileWidth / 8 - this.offsetX - markerFrame.startY / 2, path[last].height * MainUser.tileHeight / 8 - this.offsetY - markerFrame.startX, (byte) 0, (byte) 0, this.markerIndex++, canvas);
                    if (markerIndex == markerFrame.attributes[0])
                        markerIndex = 0;
                }
                // The player marker is drawn last so it stays above the dots and item markers.
                tileFrame.drawBlock(player.screenX / 8 - this.offsetX, player.screenY / 8 - this.offsetY, (byte) 0, (byte) 0, (byte) 0, this.canvas);
                break;
            case 1:
                if (drawMode != 1) {
                    drawMode = 1;
                    canvasBitmap.eraseColor(0xAA332024);
                }
                this.canvas.drawBitmap(miniBitmap, (-this.miniOffsetX), (-this.miniOffsetY), null);
                break;
        }

        // 渲染玩家坐标标题
        this.textLayer.setName(new StringBuilder(String.valueOf(player.titleTag)).append(player.playerName).append("[").append(player.tileX).append(",").append(player.tileY).append("]").toString());
        this.dirty = false;
        return 0;
    }
}
