/*
 * Draws a scene widget as a pie arc, a filled bar or a diagonal line, chosen by the kind byte from
 * paras[0], with an optional caption. The constructor decodes colours, flag bits and shape
 * parameters. Size messages (-4, -13, -14) turn the stored percent into a pixel or degree length,
 * -7 messages advance that length over totalDuration milliseconds, and draw renders from those
 * fields. update and pause switch between highlight and normal colour and run optional scripts,
 * and measureFrame calls pause when a touch falls outside the bounds. dispose sets stage to 1 so a
 * bitmap that arrives later is released instead of kept.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class ProgressBar extends Entity {
    int normalColor;
    int highlightColor;
    int currentColor;
    int textColor;
    /**
     * Colour for the filled part; -1 means no fill is drawn, and the constructor replaces it only
     * when paras holds more than five bytes.
     */
    int fillColor;
    /**
     * Fill level from 0 to 100: read from paras[8], turned into shownValue on size messages,
     * recomputed from shownValue on each -7 tick and appended to the caption in text mode 2.
     */
    byte percent;
    /**
     * 0 draws no caption, 1 draws name, 2 draws name followed by percent.
     */
    byte textMode;
    /**
     * Bar kind only: 0 fills vertically against height, any other value fills horizontally against
     * width.
     */
    byte direction;
    /**
     * Arc start and sweep in degrees for kind -56; for kind -55 these two values serve as the
     * corner radii of every rounded rectangle.
     */
    short startAngle;
    short sweepAngle;
    /**
     * Shift added to the fill's position (pixels for a bar, degrees for an arc); only animation
     * modes 10 and 11 change it.
     */
    short scrollOffset;
    /**
     * Length computed by the latest animation tick, before it is copied into shownValue or
     * scrollOffset.
     */
    short currentValue;
    /**
     * Length derived from the percent on the last size message.
     */
    short targetValue;
    /**
     * Filled length actually drawn: pixels for a bar, degrees for an arc.
     */
    short shownValue;
    /**
     * Full length: sweepAngle for an arc, height or width for a bar, set on size messages.
     */
    short maxValue;

    /**
     * Milliseconds one full animation pass takes, computed as cacheId * 1000 / slideSpeed.
     */
    short totalDuration;
    /**
     * Start time of the current animation pass; each tick measures elapsed time from it.
     */
    long lastTickTime;

    boolean isLocked;
    boolean showOutline;
    boolean showGrid;
    /**
     * Effect id requested on the first size message, then cleared to 0 so it is requested only
     * once.
     */
    short pendingId;
    /**
     * Cache page that holds bitmap; dispose releases it.
     */
    CacheEntry resource;
    Bitmap bitmap;

    String tag;
    byte[] params;
    short slideSpeed;

    public ProgressBar(MetricsSource battleListener, byte[] data, short stateFlags,
            byte triggerCount, byte datasCount, byte groupSize, short datasBase,
            int normalColor, int highlightColor, int screenY, int width, int height,
            int offsetY, short triggerId, int flags4, String name,
            WidgetGroup parentWidget, String tag, byte viewport, byte[] datas,
            byte[] paras, Object extra) {
        super(battleListener, data, stateFlags, triggerCount, datasCount, groupSize,
              screenY, width, height, offsetY, triggerId, flags4, name,
              parentWidget, viewport, extra);
        this.visible = false;
        this.normalColor = normalColor;
        this.currentColor = this.normalColor;
        this.highlightColor = highlightColor;
        this.fillColor = -1;
        this.tag = tag;
        this.kind = paras[0];
        // Opaque black in Android's ARGB int form.
        this.textColor = -16777216;
        this.pendingId = datasBase;
        this.params = datas;
        this.percent = 0;
        this.scrollOffset = 0;
        this.textMode = 0;
        this.slideSpeed = 0;
        // Flag bits: 2048 sets isLocked, 4 draws the outline and 134217728 draws the grid;
        // 33554432 selects text mode 2 and takes precedence over bit value 2, which selects mode
        // 1.
        this.isLocked = GameConnection.hasFlag(this.flags4, 2048);
        this.showOutline = GameConnection.hasFlag(this.flags4, 4);
        this.showGrid = GameConnection.hasFlag(this.flags4, 134217728);
        if ((this.flags4 & 33554432) > 0) {
            this.textMode = 2;
        } else if ((this.flags4 & 2) > 0) {
            this.textMode = 1;
        }
        // 类型 -54 (直线) 没有额外参数
        if (this.kind != -54) {
            // The arc kind needs angles wider than a byte, so it reads two big-endian shorts from
            // offsets 1 and 3; the other kinds read single signed bytes.
            if (this.kind == -56) {
                this.startAngle = GameConnection.readShortBigEndian(paras, 1);
                this.sweepAngle = GameConnection.readShortBigEndian(paras, 3);
            } else {
                this.startAngle = paras[1];
                this.direction = paras[2];
                this.sweepAngle = paras[3];
            }
            // Optional tail: a 24-bit fill colour at offsets 5 to 7 and the starting percent at
            // offset 8, so once paras is longer than five bytes it must hold at least nine.
            if (paras.length > 5) {
                this.fillColor = GameConnection.readInt24(paras, 5);
                this.percent = paras[8];
            }
        }
        // Animated widgets only: datas[0] * 50 gives cacheId, which is passed to schedule, and
        // datas[1] * 10 gives slideSpeed; for example, 2 and 5 give 100 and 50, so totalDuration
        // is 100 * 1000 / 50 = 2000 ms. The returned task is kept in cacheRef so it can be
        // cancelled.
        if (this.kind4 > 0) {
            this.cacheId = (short) (datas[0] * 50);
            this.slideSpeed = (short) (datas[1] * 10);
            this.cacheRef = GameScene2.imageCacheA.schedule(this, this.cacheId);
            this.totalDuration = (short) ((this.cacheId * 1000) / this.slideSpeed);
        } else {
            this.cacheId = (short) 0;
        }
    }

    /**
     * Each resolve method runs its script blob through sceneBuilder when one is set and returns
     * that result; otherwise it returns 0.
     */
    @Override
    protected final int resolveIndex(int datasIndex, short id) {
        if (this.dataOne != null) {
            return GameScene2.sceneBuilder.runScript(this, this.dataOne, datasIndex, id);
        } else if (this.triggerId != (short) 0 && this.owner != null) {
            this.owner.getPower(this, this.triggerId);
        }
        return 0;
    }

    @Override
    protected final int resolveOffset(int datasIndex, short id) {
        if (this.dataTwo != null) {
            return GameScene2.sceneBuilder.runScript(this, this.dataTwo, datasIndex, id);
        }
        return 0;
    }

    @Override
    protected final int resolveSize(int datasIndex, short id) {
        if (this.dataThree != null) {
            return GameScene2.sceneBuilder.runScript(this, this.dataThree, datasIndex, id);
        }
        return 0;
    }

    @Override
    protected final int resolveFlags(int datasIndex, short id) {
        if (this.dataNine != null) {
            return GameScene2.sceneBuilder.runScript(this, this.dataNine, datasIndex, id);
        } else if (this.triggerId != (short) 0 && this.owner != null) {
            this.owner.getLevel(this);
        }
        return 0;
    }

    /**
     * Highlights the widget: posts tag as the touch message, switches to highlightColor, runs the
     * dataFour script or else notifies the owner through getCritical, redraws, and returns 1.
     */
    @Override
    protected final byte update() {
        GameView.touchController.setMessage(this.tag);
        this.currentColor = this.highlightColor;
        if (this.dataFour != null) {
            GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
        } else {
            if (this.triggerId != (short) 0 && this.owner != null) {
                this.owner.getCritical(this, this.triggerId);
            }
        }
        WidgetGroup group = this.widget;
        short locX = this.posX;
        short locY = this.screenY;
        short locW = this.width;
        short locH = this.height;
        // Redraws the whole group rather than only this widget's box.
        group.requestRedrawAll();
        return (byte) 1;
    }

    /**
     * Reverses update: clears the touch message and restores normalColor; the dataFive script and
     * the redraw happen only while the widget is visible.
     */
    @Override
    protected final void pause() {
        GameView.touchController.setMessage((String) null);
        this.currentColor = this.normalColor;
        if (this.visible) {
            if (this.dataFive != null) {
                GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
            }
            WidgetGroup group = this.widget;
            short locX = this.posX;
            short locY = this.screenY;
            short locW = this.width;
            short locH = this.height;
            group.requestRedrawAll();
        }
    }

    /**
     * Setting stage to 1 first matters, because a -20 resource reply that arrives afterwards
     * checks it and releases the page instead of storing it. The scheduled task is also cancelled
     * and its reference dropped.
     */
    @Override
    public final void dispose() {
        this.stage = (byte) 1;
        this.visible = false;
        if (this.resource != null) {
            SpriteLoader.cache.releasePage(this.resource);
            this.resource = null;
        }
        if (this.cacheRef != null) {
            AnimationThread thread = GameScene2.imageCacheA;
            AnimationThread.cancelTask(this.cacheRef);
            this.cacheRef = null;
        }
    }

    @Override
    protected final void handleMessage(int code, int subCode, int messageType, int extra, Object payload) {
        // -100 is ignored, -20 delivers the bitmap page, -4, -13 and -14 go to the base class
        // first and then rederive lengths, -7 advances the animation, and any other type is passed
        // to the owning widget group.
        switch (messageType) {
            case -100:
                break;
            case -20:
                if (this.stage == (byte) 1) {
                    SpriteLoader.cache.releasePage((CacheEntry) payload);
                } else {
                    // The payload's value is cast to a Bitmap; once it is set, draw uses the
                    // bitmap path for the bar kind.
                    this.resource = (CacheEntry) payload;
                    this.bitmap = (Bitmap) this.resource.value;
                }
                break;
            case -14:
            case -13:
            case -4:
                super.handleMessage(code, subCode, messageType, extra, payload);
                // Converts percent into a length: an arc with sweepAngle 270 at 50 percent shows
                // 135 degrees, and a vertical bar of height 80 at 25 percent shows 20 pixels. The
                // line kind keeps its values.
                switch (this.kind) {
                    case -56:
                        this.maxValue = this.sweepAngle;
                        this.shownValue = (short) ((this.maxValue * this.percent) / 100);
                        this.targetValue = this.shownValue;
                        break;
                    case -55:
                        if (this.direction == (byte) 0) {
                            this.maxValue = this.height;
                            this.shownValue = (short) ((this.maxValue * this.percent) / 100);
                            this.targetValue = this.shownValue;
                            break;
                        } else {
                            this.maxValue = this.width;
                            this.shownValue = (short) ((this.maxValue * this.percent) / 100);
                            this.targetValue = this.shownValue;
                            break;
                        }
                    default:
                        break;
                }
                // The pending effect is requested with -20 as its message type, the same type this
                // method treats as a page delivery.
                if (this.pendingId != (short) 0) {
                    GameView.spawnEffect(this.pendingId, (byte) 0, (byte) -20, this, (short) -1);
                    this.pendingId = (short) 0;
                }
                // Restarts the animation clock, so a size message also restarts any running fill.
                this.lastTickTime = System.currentTimeMillis();
                break;
            case -7:
                // 按经过的时间推进填充动画
                if (this.visible) {
                    byte action = (byte) 0;
                    long tickTime = 0;
                    // Modes 8 and 9 grow the fill from 0 to maxValue over totalDuration; with
                    // maxValue 100 and totalDuration 2000, 500 ms elapsed gives 25. At the end,
                    // mode 9 stops and mode 8 starts again.
                    switch (this.kind4) {
                        case 8:
                        case 9:
                            tickTime = System.currentTimeMillis();
                            this.currentValue = (short) (((tickTime - this.lastTickTime) * this.maxValue) / this.totalDuration);
                            if (this.currentValue >= this.maxValue) {
                                this.currentValue = this.maxValue;
                                if (this.kind4 == 9) {
                                    action = (byte) 1;
                                } else {
                                    action = (byte) 2;
                                }
                            }
                            this.shownValue = this.currentValue;
                            break;
                        // Modes 10 and 11 slide the fill instead: scrollOffset grows the same way
                        // but is capped so that scrollOffset plus shownValue never exceeds
                        // maxValue. Mode 11 stops at that point and mode 10 starts again.
                        case 10:
                        case 11:
                            tickTime = System.currentTimeMillis();
                            this.currentValue = (short) (((tickTime - this.lastTickTime) * this.maxValue) / this.totalDuration);
                            if (this.currentValue + this.shownValue > this.maxValue) {
                                this.currentValue = (short) (this.maxValue - this.shownValue);
                                if (this.kind4 == 11) {
                                    action = (byte) 1;
                                } else {
                                    action = (byte) 3;
                                }
                            }
                            this.scrollOffset = this.currentValue;
                            break;
                        default:
                            break;
                    }
                    // Keeps percent in step with shownValue for the caption; only the grow modes
                    // change shownValue here.
                    this.percent = (byte) ((this.shownValue * 100) / this.maxValue);
                    WidgetGroup group = this.widget;
                    short locX = this.posX;
                    short locY = this.screenY;
                    short locW = this.width;
                    short locH = this.height;
                    group.requestRedrawAll();
                    // Ending: run the dataTen script, then cancel the scheduled task.
                    if (action == (byte) 1) {
                        if (this.dataTen != null) {
                            GameScene2.sceneBuilder.runScript(this, this.dataTen, 0, this.triggerId);
                        }
                        AnimationThread thread = GameScene2.imageCacheA;
                        AnimationThread.cancelTask(this.cacheRef);
                        this.cacheRef = null;
                    } else if (action == (byte) 2) {
                        this.currentValue = (short) (this.targetValue - ((this.slideSpeed * this.maxValue) / 1000));
                        this.lastTickTime = tickTime;
                    } else if (action == (byte) 3) {
                        this.currentValue = (short) (-((this.slideSpeed * this.maxValue) / 1000));
                        this.lastTickTime = tickTime;
                    }
                }
                break;
            default:
                this.widget.handleMessage(code, subCode, messageType, extra, payload);
                break;
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int pass) {
        // Each kind draws its shape; every path then reaches the caption step and returns true.
        switch (this.kind) {
            case -56:
                // Pie wedge of shownValue degrees starting at startAngle plus scrollOffset; the
                // oval's right and bottom are pulled in by one pixel so that the box's last column
                // and row form the edge.
                if (this.fillColor != -1) {
                    paint.setColor(this.fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawArc(new RectF((float) this.posX,
                            (float) this.screenY,
                            (float) ((this.posX + this.width) - 1),
                            (float) ((this.screenY + this.height) - 1)),
                            (float) (this.startAngle + this.scrollOffset),
                            (float) this.shownValue, true, paint);
                    // The style goes back to STROKE so the outline, and later draws with this
                    // paint, are not filled.
                    paint.setStyle(Paint.Style.STROKE);
                }
                // The outline covers the full sweep in currentColor, so it reflects the highlight
                // state.
                if (this.showOutline) {
                    paint.setColor(this.currentColor);
                    canvas.drawArc(new RectF((float) this.posX,
                            (float) this.screenY,
                            (float) ((this.posX + this.width) - 1),
                            (float) ((this.screenY + this.height) - 1)),
                            (float) this.startAngle, (float) this.sweepAngle,
                            true, paint);
                }
                break;
            case -55:
                // With a bitmap, the bar is a clipped view of the image drawn over an optional
                // fill that is inset by one pixel on each side and shifted by scrollOffset.
                if (this.bitmap != null) {
                    if (this.fillColor != -1) {
                        paint.setColor(this.fillColor);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawRoundRect(new RectF((float) ((this.posX + this.scrollOffset) + 1),
                                (float) this.screenY,
                                (float) (((this.posX + this.scrollOffset) + 1) + (this.width - 2)),
                                (float) (this.screenY + this.height)),
                                (float) this.startAngle, (float) this.sweepAngle, paint);
                        paint.setStyle(Paint.Style.STROKE);
                    }
                    // save and restore keep the clip from affecting later draws on the canvas.
                    canvas.save();
                    // Vertical: rows from screenY + shownValue down to screenY + height stay
                    // visible, so with height 80 and shownValue 20 the lower 60 rows of the bitmap
                    // show.
                    if (this.direction == (byte) 0) {
                        canvas.clipRect(this.posX,
                                this.screenY + this.shownValue,
                                (this.posX + this.width) - 1,
                                (this.screenY + this.shownValue) + (this.height - this.shownValue));
                        canvas.drawBitmap(this.bitmap, (float) this.posX, (float) this.screenY, null);
                    } else {
                        // Horizontal: shownValue columns starting at posX + scrollOffset are
                        // visible, while the bitmap itself stays anchored at posX.
                        canvas.clipRect((this.posX + this.scrollOffset),
                                this.screenY,
                                (this.posX + this.scrollOffset) + this.shownValue,
                                (this.screenY + this.height) - 1);
                        canvas.drawBitmap(this.bitmap, (float) this.posX, (float) this.screenY, null);
                    }
                    canvas.restore();
                } else if (this.fillColor != -1) {
                    paint.setColor(this.fillColor);
                    paint.setStyle(Paint.Style.FILL);
                    // Without a bitmap, the vertical fill grows up from the bottom edge: with
                    // screenY 100, height 80, shownValue 20 and no offset, it covers rows 160 to
                    // 180.
                    if (this.direction == (byte) 0) {
                        canvas.drawRoundRect(new RectF((float) this.posX,
                                (float) (((this.screenY + this.height) - this.shownValue) + this.scrollOffset),
                                (float) ((this.posX + this.width) - 1),
                                (float) ((((this.screenY + this.height) - this.shownValue) + this.scrollOffset) + this.shownValue)),
                                (float) this.startAngle, (float) this.sweepAngle, paint);
                    } else {
                        // The horizontal fill grows rightwards by shownValue pixels from posX +
                        // scrollOffset.
                        canvas.drawRoundRect(new RectF((float) (this.posX + this.scrollOffset),
                                (float) this.screenY,
                                (float) ((this.posX + this.scrollOffset) + this.shownValue),
                                (float) ((this.screenY + this.height) - 1)),
                                (float) this.startAngle, (float) this.sweepAngle, paint);
                    }
                    paint.setStyle(Paint.Style.STROKE);
                }
                if (this.showOutline) {
                    paint.setColor(this.currentColor);
                    canvas.drawRoundRect(new RectF((float) this.posX,
                            (float) this.screenY,
                            (float) ((this.posX + this.width) - 1),
                            (float) ((this.screenY + this.height) - 1)),
                            (float) this.startAngle, (float) this.sweepAngle, paint);
                }
                if (this.showGrid) {
                    // Ten vertical lines spaced width / 10 apart, starting at posX, in whatever
                    // colour the paint last received; with width 105 the step is 10, so lines sit
                    // at posX through posX + 90 and none at the right edge.
                    int step = this.width / 10;
                    int lineX = this.posX;
                    int gridY = this.screenY + this.height;
                    for (int i = 0; i < 10; i++) {
                        canvas.drawLine((float) lineX, (float) this.screenY, (float) lineX, (float) gridY, paint);
                        lineX += step;
                    }
                }
                break;
            case -54:
                // A diagonal from the box's top-left corner to its bottom-right corner.
                paint.setColor(this.currentColor);
                canvas.drawLine((float) this.posX, (float) this.screenY,
                        (float) (this.posX + this.width),
                        (float) (this.screenY + this.height), paint);
                break;
            default:
                break;
        }
        int px;
        if (this.textMode == (byte) 1) {
            // The baseline works out to screenY + (height - fontLineHeightRaw) / 2 - fontAscent;
            // with height 40 and line height 20, the first part is screenY + 10.
            int py = ((GameView.fontLineHeightRaw - this.height) / -2) + this.screenY - GameView.fontAscent;
            // Width is measured with GameView.paint, so centring holds only while it matches
            // the passed paint's text settings.
            px = (int) ((((float) (this.width - GameView.paint.measureText(this.name))) / 2.0f) + ((float) this.posX));
            paint.setColor(this.textColor);
            canvas.drawText(this.name, (float) px, (float) py, paint);
        } else if (this.textMode == (byte) 2) {
            // Mode 2 appends the percent digits directly after name, with no separator.
            String text = new StringBuilder(String.valueOf(this.name)).append(String.valueOf(this.percent)).toString();
            int py = ((GameView.fontLineHeightRaw - this.height) / -2) + this.screenY - GameView.fontAscent;
            px = (int) ((((float) (this.width - GameView.paint.measureText(text))) / 2.0f) + ((float) this.posX));
            paint.setColor(this.textColor);
            canvas.drawText(text, (float) px, (float) py, paint);
        }
        return true;
    }

    /**
     * Hit test with inclusive edges against offsetX, offsetY and the bound size: a touch inside
     * returns 100, and a touch outside unhighlights through pause and returns -1. With offsetX 10
     * and boundWidth 50, touchX 60 still counts as inside.
     */
    @Override
    protected final byte measureFrame(int first, int second, int touchX, int touchY) {
        if (this.offsetX <= touchX && this.offsetX + this.boundWidth >= touchX
                && this.offsetY <= touchY && this.offsetY + this.boundHeight >= touchY) {
            return (byte) 100;
        }
        pause();
        return (byte) -1;
    }
}
