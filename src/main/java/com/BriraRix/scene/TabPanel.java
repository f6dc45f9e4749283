/*
 * Lays out and drives a tabbed container that shows one child panel per tab, with a strip of tabs
 * placed by layout on the top, bottom, left or right edge. The constructor turns the offsets bytes
 * into per-tab start and span values and requests tab images. Message -4 places the panel in its
 * parent's flow and -14 passes offsets down. Message -5 registers the pages and turns the spans
 * into tab rectangles held in itemX, itemY, itemWidths and itemHeights. measureFrame and update
 * forward a touch to the current page when it lands in the content area and switch pages when it
 * lands on another tab. drawPanel paints the selected page, the strip and the frame, and dispose
 * releases the pages, the images and any scheduled cache task.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Content-area geometry is computed in three places, the constructor, message -4 and message -14,
 * so a change to those formulas has to be made in each of them.
 */
public final class TabPanel extends Panel {
    /**
     * Allocates the per-tab arrays at count entries each and requests images: labelId1 asks for a
     * background, while labelId2 and radius ask for the normal and selected tab strips. Without
     * labelId2, text labels are used instead. The tab rectangles themselves are filled in later by
     * message -5.
     */
    public TabPanel(MetricsSource metricsSource, GameView gameView, byte[] data, byte layout, short width, byte height, byte id, byte imageId1,
                    byte count, int eventId, short labelId1, short labelId2, short radius, byte[] offsets, int pixel, int blend, int alignment, int anchor, short bottomY,
                    int topY, short centerX, int clipLeft, String label, WidgetGroup parent, byte alignToParent, byte visible, byte inHandle, Object bounds) {
        super(metricsSource, gameView, data, width, height, id, imageId1, eventId, labelId1, pixel, blend, alignment, anchor, bottomY, topY, centerX, clipLeft, label, parent, alignToParent, visible, inHandle, bounds);
        this.layout = layout;
        selectedIndex = 0;
        frameTop = 0;
        // A frame reserves a 3-pixel inset on every side, and all later geometry subtracts
        // frameLeft on both sides; with no frame the content reaches the panel edge.
        if (hasFrame) {
            frameLeft = 3;
        } else {
            frameLeft = 0;
        }
        hasLabels = false;
        this.count = count;
        normalBitmapRes = null;
        selectedBitmapRes = null;
        focusedChild = null;
        kind = -101;
        // The tags 10, 0 and 1 match the i2 cases of the -20 branch in handleMessage, which store
        // the background, the normal strip and the selected strip.
        if (labelId1 > 0) {
            GameView.spawnEffect(labelId1, (byte) 0, (byte) -20, this, (short) 10);
        }
        if (labelId2 > 0) {
            // With tab images, labels stays null, and the text-label steps in -5 are skipped
            // because hasLabels is true.
            hasLabels = true;
            GameView.spawnEffect(labelId2, (byte) 0, (byte) -20, this, (short) 0);
            GameView.spawnEffect(radius, (byte) 0, (byte) -20, this, (short) 1);
        } else {
            labels = new String[count];
        }
        // Every per-tab array has exactly count entries, and -5 fills children by page order, so
        // the page chain must hold count pages.
        children = new Panel[count];
        itemWidths = new short[count];
        itemY = new short[count];
        itemX = new short[count];
        itemHeights = new short[count];
        labelOffsets = new byte[count];
        startOffsets = new short[count];
        itemSpans = new short[count];
        short cursor = 0;
        short offsetValue = 0;
        // offsets holds a (gap, span) pair per tab
        for (int i = 0; i < count; i++) {
            // Each start is the previous tab's end plus its gap. With offsets {2, 40, 4, 30}, tab
            // 0 starts at 2 and spans 40, so cursor is 42; tab 1 then starts at 46 and spans 30.
            startOffsets[i] = (short) (cursor + GameConnection.readUnsignedByte(offsets, offsetValue++));
            itemSpans[i] = GameConnection.readUnsignedByte(offsets, offsetValue++);
            cursor = (short) (startOffsets[i] + itemSpans[i]);
        }
        // bottomY here is the constructor argument, not the field. For side strips with no
        // explicit value, the strip is one character wide plus 3: with chineseCharWidth 16,
        // headerHeight becomes 19.
        if (bottomY == -1 && (this.layout == 2 || this.layout == 3)) {
            headerHeight = (byte) (GameView.chineseCharWidth + 3);
        }
        // originX3/originY3 is the content area's top-left, scrollInset its width and viewLength
        // its height. The strip takes headerHeight off one side. For layout 0 with a frame (3), posY
        // 10, height 200 and headerHeight 20, content starts at y 33 and is 200-3-3-20 = 174 high.
        if (pressState != 0) {
            switch (this.layout) {
                case 0:
                    originY3 = this.bottomY = (short) (posY + frameLeft + headerHeight);
                    originX3 = (short) (posX + frameLeft);
                    viewLength = (short) (this.height - frameLeft - frameLeft - headerHeight);
                    scrollInset = (short) (this.width - frameLeft - frameLeft);
                    contentBottom = (short) (this.bottomY + viewLength);
                    // Centres one text line in the strip height: headerHeight 20 and a line height
                    // of 14 give 3.
                    centerOffset = (byte) ((headerHeight - GameView.fontLineHeightRaw) / 2);
                    break;
                case 1:
                    // Strip at the bottom: the content starts right below the top inset, and only
                    // its height loses headerHeight.
                    originY3 = this.bottomY = (short) (posY + frameLeft);
                    originX3 = (short) (posX + frameLeft);
                    viewLength = (short) (this.height - frameLeft - frameLeft - headerHeight);
                    scrollInset = (short) (this.width - frameLeft - frameLeft);
                    contentBottom = (short) (this.bottomY + viewLength);
                    centerOffset = (byte) ((headerHeight - GameView.fontLineHeightRaw) / 2);
                    break;
                case 2:
                    // Strip on the left: the content moves right by headerHeight and loses that
                    // much width, but keeps its full height.
                    originY3 = this.bottomY = (short) (frameLeft + posY);
                    originX3 = (short) (posX + headerHeight + frameLeft);
                    viewLength = (short) (this.height - frameLeft - frameLeft);
                    scrollInset = (short) (this.width - frameLeft - frameLeft - headerHeight);
                    contentBottom = (short) (this.bottomY + viewLength);
                    // Side strips centre one character across the strip width rather than one line
                    // across its height.
                    centerOffset = (byte) ((headerHeight - GameView.chineseCharWidth) / 2);
                    break;
                case 3:
                    // Strip on the right: the content keeps its left edge and only its width
                    // shrinks by headerHeight.
                    originY3 = this.bottomY = (short) (frameLeft + posY);
                    originX3 = (short) (posX + frameLeft);
                    viewLength = (short) (this.height - frameLeft - frameLeft);
                    scrollInset = (short) (this.width - frameLeft - frameLeft - headerHeight);
                    contentBottom = (short) (this.bottomY + viewLength);
                    centerOffset = (byte) ((headerHeight - GameView.chineseCharWidth) / 2);
                    break;
            }
        }
    }

    /**
     * Paints the strip background, the border line between strip and content, and each tab's image
     * slice when tab images exist. It draws under the caller's clip and leaves the paint in STROKE
     * style.
     */
    private void drawContents(Canvas canvas, Paint paint) {
        int x;
        int y;
        if (layout != 0 && layout != 1) {
            // tab strip along a side edge
            int totalHeight = viewLength + frameTop + frameTop;
            y = screenY + itemY[0];
            x = posX + frameLeft - frameTop;
            // A layer of -1 means no fill. Otherwise the fill is drawn in FILL style, and the
            // style goes back to STROKE so the border line and the later frame are drawn as
            // outlines.
            if (layer != -1) {
                paint.setColor(layer);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + headerHeight, y + totalHeight, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setColor(-1913769);
            // The vertical border is drawn headerHeight plus frameTop to the right of posX, over
            // the same height as the fill.
            int borderX = posX + headerHeight + frameTop;
            canvas.drawLine(borderX, y, borderX, y + totalHeight, paint);
        } else {
            // tab strip along the top or bottom edge
            int totalWidth = scrollInset + frameTop;
            x = posX + frameLeft - frameTop;
            y = screenY + itemY[0];
            if (layer != -1) {
                paint.setColor(layer);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRect(x, y, x + totalWidth, y + headerHeight, paint);
                paint.setStyle(Paint.Style.STROKE);
            }
            paint.setColor(-1913769);
            int borderY = y + headerHeight;
            // The border runs along the strip's lower edge, from x plus itemX[0] to the right end
            // of the fill.
            canvas.drawLine(x + itemX[0], borderY, x + totalWidth, borderY, paint);
        }
        if (hasLabels) {
            // each tab shows its own slice of the tab image strip
            int totalOffset = 0;
            // The tabs share one image strip, and totalOffset shifts it so that each tab shows its
            // own part. With widths 40 and 30, tab 1 draws the bitmap at x minus 40 and is clipped
            // to 30 pixels, which shows columns 40 to 69.
            for (int i = 0; i < count; i++) {
                Bitmap tabImage;
                if (i == selectedIndex) {
                    tabImage = selectedBitmap;
                } else {
                    tabImage = normalBitmap;
                }
                // A tab whose image has not yet arrived through message -20 is skipped.
                if (tabImage == null) {
                    continue;
                }
                switch (layout) {
                    case 0:
                    case 1:
                        // save and restore keep one tab's clip from narrowing the next tab.
                        canvas.save();
                        x = itemX[i];
                        y = screenY + itemY[i];
                        canvas.clipRect(x, y, x + itemWidths[i], y + tabImage.getHeight());
                        canvas.drawBitmap(tabImage, x - totalOffset, y, null);
                        canvas.restore();
                        totalOffset += itemWidths[i];
                        break;
                    case 2:
                    case 3:
                        canvas.save();
                        x = itemX[i];
                        y = screenY + itemY[i];
                        // Side strips slice the image vertically: with heights 50 and 50, tab 1
                        // draws the bitmap 50 pixels higher and is clipped to rows 50 to 99.
                        canvas.clipRect(x, y, x + tabImage.getWidth(), y + itemHeights[i]);
                        canvas.drawBitmap(tabImage, x, y - totalOffset, null);
                        canvas.restore();
                        totalOffset += itemHeights[i];
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected final byte measureFrame(int scrollX, int scrollY, int touchX, int touchY) {
        byte result = 0;
        // The touch box is inclusive at both ends and includes the anchorX and anchorY margins set
        // by -4 and -5.
        if (offsetX <= touchX && offsetX + boundWidth >= touchX && offsetY <= touchY && offsetY + boundHeight >= touchY) {
            Entity focused = focusedChild;
            if (focused != null) {
                // The focused child's answer decides the next step: -1 drops the focus and goes on
                // to the checks below, 0 and 1 are returned as they are, and 100 asks to move the
                // focus.
                switch (focused.measureFrame(scrollX, scrollY, touchX, touchY)) {
                    case -1:
                        focusedChild = null;
                        break;
                    case 0:
                        return result;
                    case 1:
                        return 1;
                    case 100:
                        // move the focus to the next or previous focusable sibling
                        if (scrollX >= 0 && scrollY >= 0) {
                            if (scrollX <= 0 && scrollY <= 0) {
                                return result;
                            }
                            for (Entity next = (Entity) focused.parent; next != null; next = (Entity) next.parent) {
                                if (next.visible && next.locked) {
                                    focusedChild.pause();
                                    next.update();
                                    focusedChild = next;
                                    return 1;
                                }
                            }
                            return result;
                        }
                        for (Entity previous = (Entity) focused.child; previous != null; previous = (Entity) previous.child) {
                            if (previous.visible && previous.locked) {
                                focusedChild.pause();
                                previous.update();
                                focusedChild = previous;
                                return 1;
                            }
                        }
                        return result;
                    default:
                        break;
                }
            }
            // Without a usable focus, the first locked entity whose box holds the touch, found
            // along the child links from lastChild, gains the focus and is updated.
            for (Entity actor = lastChild; actor != null; actor = (Entity) actor.child) {
                if (actor.locked && actor.offsetX <= touchX && actor.offsetX + actor.boundWidth >= touchX && actor.offsetY <= touchY && actor.offsetY + actor.boundHeight >= touchY) {
                    focusedChild = actor;
                    actor.update();
                    return 1;
                }
            }
            // A centred range test: |a - w/2| < w/2 holds for a from 1 to w-1 when w is even. With
            // originX equal to posX plus originOffsetX, as -4 and -14 set it, scrollInset 100,
            // originX3 13 and originOffsetX 0: touchX 60 gives a = 47, which is a hit, and touchX
            // 13 gives a = 0, which is a miss.
            if (Math.abs((touchX - originX - originX3 + posX) - (scrollInset / 2)) < scrollInset / 2 && Math.abs((touchY - originY - originY3 + posY) - (viewLength / 2)) < viewLength / 2) {
                return currentChild.measureFrame(scrollX, scrollY, touchX, touchY);
            }
            // Outside the content area, each tab gets the same centred test against its own
            // rectangle, and the first hit wins.
            int hitIndex = -1;
            int i = 0;
            while (true) {
                if (i >= children.length) {
                    break;
                }
                if (Math.abs((touchX - originX - itemX[i] + posX + frameLeft) - frameTop - (itemWidths[i] / 2)) < itemWidths[i] / 2 && Math.abs((touchY - originY - itemY[i]) - (itemHeights[i] / 2)) < itemHeights[i] / 2) {
                    hitIndex = i;
                    break;
                }
                i++;
            }
            // A touch that hits no tab, or hits the selected tab, is ignored.
            if (hitIndex < 0 || hitIndex == selectedIndex) {
                return result;
            }
            // Runs the same steps in the same order as selectChild, then reports the touch as
            // consumed.
            currentChild.pause();
            setVisibleRecursive(currentChild, false);
            currentChild = children[hitIndex];
            selectedIndex = (byte) hitIndex;
            currentChild.visible = true;
            currentChild.updateCache(true);
            currentChild.handleMessage(0, 0, -6, 0, null);
            currentChild.update();
            handleMessage(0, 0, -1, 0, null);
            if (currentChild.dataEight != null) {
                GameScene2.sceneBuilder.runScript(currentChild, currentChild.dataEight, 0, triggerId);
            } else if (triggerId != 0 && owner != null) {
                owner.getDodge(this, triggerId);
            }
            return 1;
        }
        // A touch outside the box pauses the panel; the result stays 0 only while closeRequested
        // is set.
        pause();
        if (!closeRequested) {
            result = -1;
        }
        return result;
    }

    @Override
    protected final int resolveIndex(int x, short type) {
        int result;
        if (focusedChild != null && focusedChild.locked) {
            result = focusedChild.resolveIndex(x, type);
        } else {
            short touchX = GameView.touchController.touchX;
            short touchY = GameView.touchController.touchY;
            if (currentChild.offsetX <= touchX && currentChild.offsetX + currentChild.boundWidth >= touchX && currentChild.offsetY <= touchY && currentChild.offsetY + currentChild.boundHeight >= touchY) {
                result = currentChild.resolveIndex(x, type);
            } else {
                result = 0;
            }
        }
        return result;
    }

    @Override
    public final void dispose() {
        // dataSeven is cleared after it runs, so the script fires at most once. The owner callback
        // is used only when there is no script and no widget.
        if (dataSeven != null) {
            GameScene2.sceneBuilder.runScript(this, dataSeven, 0, triggerId);
            dataSeven = null;
        } else if (widget == null && owner != null) {
            owner.getRange(this, triggerId);
        }
        // If this panel held the touch target, the engine takes it back so that later touches do
        // not reach a disposed panel.
        if (GameView.touchController.target == this) {
            GameView.touchController.target = GameView.engine;
        }
        // stage 1 makes image pages that arrive later through -20 get released at once instead of
        // stored.
        stage = 1;
        visible = false;
        for (int i = 0; i < children.length; i++) {
            children[i].dispose();
        }
        if (normalBitmapRes != null) {
            SpriteLoader.cache.releasePage(normalBitmapRes);
            normalBitmapRes = null;
        }
        if (selectedBitmapRes != null) {
            SpriteLoader.cache.releasePage(selectedBitmapRes);
            selectedBitmapRes = null;
        }
        // messageData is the cache page behind background, so both are dropped together.
        if (messageData != null) {
            SpriteLoader.cache.releasePage(messageData);
            messageData = null;
            background = null;
        }
        // Cancels the task that -5 scheduled when kind4 was positive.
        if (cacheRef != null) {
            GameScene2.imageCacheA.cancelTask(cacheRef);
            cacheRef = null;
        }
    }

    @Override
    protected final void handleMessage(int i, int i2, int eventType, int i3, Object data) {
        switch (eventType) {
            case -100:
                return;
            default:
                super.handleMessage(i, i2, eventType, i3, null);
                return;
            case -20: {
                // an image requested in the constructor has been loaded
                if (stage == 1) {
                    SpriteLoader.cache.releasePage((CacheEntry) data);
                    return;
                }
                switch (i2) {
                    // Tag 10 is the background, and it returns without a redraw, unlike the two
                    // tab strips.
                    case 10:
                        messageData = (CacheEntry) data;
                        background = (Bitmap) messageData.value;
                        return;
                    case 0:
                        normalBitmapRes = (CacheEntry) data;
                        normalBitmap = (Bitmap) normalBitmapRes.value;
                        break;
                    case 1:
                        selectedBitmapRes = (CacheEntry) data;
                        selectedBitmap = (Bitmap) selectedBitmapRes.value;
                        break;
                }
                // Without a widget the panel redraws itself; with one, requestRedrawAll is used.
                if (widget == null) {
                    requestRedraw();
                    return;
                }
                short oldPosX = posX;
                short oldScreenY = screenY;
                short oldWidth = width;
                short oldHeight = height;
                requestRedrawAll();
                return;
            }
            // -5 runs full layout. The touch box grows by anchorX/anchorY on each side: width 100
            // with anchorX 4 gives a 108-wide box starting 4 left of originX.
            case -5:
                // rendered stays false while the layout is in progress and turns true at its end.
                rendered = false;
                offsetX = (short) (originX - anchorX);
                offsetY = (short) (originY - anchorY);
                boundWidth = (short) (width + anchorX + anchorX);
                boundHeight = (short) (height + anchorY + anchorY);
                // Pages come in order from the chain that starts at firstTopChild and follows
                // parent links: the n-th page becomes tab n. The chain must hold exactly count
                // pages, since children has count slots and the loops below use every slot.
                int childIndex = 0;
                Panel child = (Panel) firstTopChild;
                stateCode = 1;
                while (true) {
                    if (child == null) {
                        break;
                    }
                    children[childIndex] = child;
                    // Each page is sized to this panel's content area and loses its own title bar
                    // and frame, because drawPanel here draws the frame.
                    child.posX = originX3;
                    child.posY = originY3;
                    child.width = scrollInset;
                    child.height = viewLength;
                    child.originX3 = originX3;
                    child.bottomY = originY3;
                    child.originY3 = originY3;
                    // A page with a divider keeps footerHeight out of its visible length.
                    if (child.hasDivider) {
                        child.viewLength = (short) (child.height - child.footerHeight);
                    } else {
                        child.viewLength = child.height;
                    }
                    child.contentBottom = (short) (child.bottomY + child.viewLength);
                    child.scrollInset = child.width;
                    // The page scrolls with this panel: its layoutHeight is this panel's
                    // layoutHeight plus scrollOffset. With posY 33, layoutHeight 10 and
                    // scrollOffset 5, its screenY becomes 18.
                    child.layoutHeight = (short) (scrollOffset + layoutHeight);
                    child.screenY = (short) (child.posY - child.layoutHeight);
                    child.originY = (short) (child.screenY + child.originOffsetY);
                    child.originX = (short) (child.posX + child.originOffsetX);
                    child.bottomY -= child.layoutHeight;
                    child.contentBottom -= child.layoutHeight;
                    child.hasTitleBar = false;
                    child.hasFrame = false;
                    child.frameLeft = 0;
                    // Pages start hidden, and only the selected one is made visible after the
                    // loop.
                    child.visible = false;
                    // Pages share this panel's canvas and paint, and each is clipped to its own
                    // rectangle.
                    child.canvas = canvas;
                    child.paint = paint;
                    child.clipLeft = child.posX;
                    child.clipTop = child.screenY;
                    child.clipRight = child.posX + child.width;
                    child.bottomEdge = child.posY + child.height;
                    child = (Panel) child.parent;
                    childIndex++;
                }
                if (dataSix != null) {
                    // dataSix runs once, after the pages are registered and before the selected
                    // page is shown.
                    GameScene2.sceneBuilder.runScript(this, dataSix, 0, triggerId);
                    dataSix = null;
                }
                // selectedIndex keeps its value across layouts, so a new layout shows the same
                // tab.
                currentChild = children[selectedIndex];
                currentChild.visible = true;
                // Every page lays itself out, whether it is visible or not.
                for (int k = 0; k < children.length; k++) {
                    children[k].handleMessage(0, 0, -5, 0, null);
                }
                // The 13 shorts are the flow state that -4 reads and updates. Slots 0-3 hold the
                // last placed rectangle, 4-5 the parent position (used as the row start on a wrap
                // and in the visibility test), 6-7 the parent size, 8-9 the two parts of
                // layoutHeight, 10-11 the origin offsets and 12 the lowest bottom so far.
                short[] boundsArray = new short[13];
                if (firstChild != null) {
                    boundsArray[0] = posX;
                    boundsArray[1] = posY;
                    boundsArray[2] = 0;
                    boundsArray[3] = 0;
                    boundsArray[4] = posX;
                    boundsArray[5] = posY;
                    boundsArray[6] = width;
                    boundsArray[7] = height;
                    boundsArray[8] = 0;
                    boundsArray[9] = layoutHeight;
                    boundsArray[10] = originOffsetX;
                    boundsArray[11] = originOffsetY;
                    boundsArray[12] = posY;
                    layoutChildren(boundsArray, firstChild);
                }
                if (firstPinnedChild != null) {
                    // Pinned children get a flow of their own, seeded again with the same values.
                    boundsArray[0] = posX;
                    boundsArray[1] = posY;
                    boundsArray[2] = 0;
                    boundsArray[3] = 0;
                    boundsArray[4] = posX;
                    boundsArray[5] = posY;
                    boundsArray[6] = width;
                    boundsArray[7] = height;
                    boundsArray[8] = 0;
                    boundsArray[9] = layoutHeight;
                    boundsArray[10] = originOffsetX;
                    boundsArray[11] = originOffsetY;
                    boundsArray[12] = posY;
                    layoutChildren(boundsArray, firstPinnedChild);
                }
                // tabLeft is an absolute x, while tabTop is relative to screenY, because
                // drawContents adds screenY to itemY.
                int tabLeft = posX + frameLeft - frameTop;
                int tabTop = frameLeft - frameTop;
                // itemX and itemWidths are reset from the constructor's starts and spans on every
                // layout, so repeated -5 messages do not add tabLeft twice.
                System.arraycopy(startOffsets, 0, itemX, 0, count);
                System.arraycopy(itemSpans, 0, itemWidths, 0, count);
                for (int tab = 0; tab < children.length; tab++) {
                    switch (layout) {
                        case 0:
                            if (!hasLabels) {
                                labels[tab] = children[tab].name;
                                // The label is centred in the span: a span of 60 and a text width
                                // of 40 give an offset of 10. A zero span takes the text width
                                // plus 5.
                                labelOffsets[tab] = (byte) ((itemWidths[tab] - GameView.paint.measureText(labels[tab])) / 2.0f);
                                if (itemWidths[tab] == 0) {
                                    itemWidths[tab] = (short) (GameView.paint.measureText(labels[tab]) + 5.0f);
                                }
                            }
                            // Top strip: all tabs share the strip's top and height, and x moves by
                            // tabLeft.
                            itemY[tab] = (short) tabTop;
                            itemX[tab] += (short) tabLeft;
                            itemHeights[tab] = headerHeight;
                            break;
                        case 1:
                            if (!hasLabels) {
                                labels[tab] = children[tab].name;
                                labelOffsets[tab] = (byte) ((itemWidths[tab] - GameView.paint.measureText(labels[tab])) / 2.0f);
                                if (itemWidths[tab] == 0) {
                                    itemWidths[tab] = (short) (GameView.paint.measureText(labels[tab]) + 5.0f);
                                }
                            }
                            // Bottom strip: the tabs sit below the content. With frameLeft 3,
                            // frameTop 0 and viewLength 174, itemY is 177.
                            itemY[tab] = (short) (viewLength + tabTop + frameTop + frameTop);
                            itemX[tab] += (short) tabLeft;
                            itemHeights[tab] = headerHeight;
                            break;
                        case 2:
                            // Side strips swap axes. The span becomes the tab height, or one line
                            // per character plus 5 when the span is zero. The width becomes
                            // headerHeight and the start offset moves to itemY.
                            if (!hasLabels) {
                                labels[tab] = children[tab].name;
                                labelOffsets[tab] = (byte) ((itemHeights[tab] - (GameView.fontLineHeightRaw * labels[tab].length())) / 2);
                                if (itemWidths[tab] == 0) {
                                    itemHeights[tab] = (short) (5 + (GameView.fontLineHeightRaw * labels[tab].length()));
                                } else {
                                    itemHeights[tab] = itemWidths[tab];
                                }
                            } else {
                                itemHeights[tab] = itemWidths[tab];
                            }
                            itemWidths[tab] = headerHeight;
                            itemY[tab] = (short) (tabTop + itemX[tab]);
                            itemX[tab] = (short) tabLeft;
                            break;
                        case 3:
                            if (!hasLabels) {
                                labels[tab] = children[tab].name;
                                labelOffsets[tab] = (byte) ((itemHeights[tab] - (GameView.fontLineHeightRaw * labels[tab].length())) / 2);
                                if (itemWidths[tab] == 0) {
                                    itemHeights[tab] = (short) (5 + (GameView.fontLineHeightRaw * labels[tab].length()));
                                } else {
                                    itemHeights[tab] = itemWidths[tab];
                                }
                            } else {
                                itemHeights[tab] = itemWidths[tab];
                            }
                            itemWidths[tab] = headerHeight;
                            itemY[tab] = (short) (tabTop + itemX[tab]);
                            // The right strip starts scrollInset past tabLeft, just after the
                            // content width: scrollInset 174 and tabLeft 13 give an itemX of 187.
                            itemX[tab] = (short) (scrollInset + tabLeft);
                            break;
                    }
                }
                // The cache task is scheduled at most once while cacheRef is set, and dispose
                // cancels it through cacheRef.
                if (kind4 > 0 && cacheRef == null) {
                    cacheRef = GameScene2.imageCacheA.schedule(this, cacheId);
                }
                rendered = true;
                if (widget == null) {
                    requestRedraw();
                    return;
                }
                return;
            case -12:
            case -11:
            case -10:
                // These events concern only the visible page.
                currentChild.handleMessage(i, i2, eventType, i3, data);
                return;
            case -1: {
                // The same redraw choice as after a tab image loads.
                if (widget == null) {
                    requestRedraw();
                    return;
                }
                short oldPosX = posX;
                short oldScreenY = screenY;
                short oldWidth = width;
                short oldHeight = height;
                requestRedrawAll();
                return;
            }
            case -4:
                // Places the panel in the parent's flow. data is the shared 13-short array
                // described in -5, and it is updated for the next sibling.
                short[] bounds = (short[]) data;
                // bounds[12] keeps the lowest point reached, and here it is raised to this panel's
                // top before the wrap test.
                if (posY > bounds[12]) {
                    bounds[12] = posY;
                }
                int offset = (bounds[6] + bounds[4]) - posX;
                // With flags 1, a panel wider than the room left on the row wraps to the row
                // start at the lowest bottom. With the parent at x 0 and width 300, a 100-wide
                // panel at x 220 has 80 left and wraps.
                if (width > offset && flags == 1 && bounds[6] > offset) {
                    posX = bounds[4];
                    posY = bounds[12];
                }
                switch (layout) {
                    case 0:
                        originY3 = bottomY = (short) (posY + frameLeft + headerHeight);
                        originX3 = (short) (posX + frameLeft);
                        viewLength = (short) (height - frameLeft - frameLeft - headerHeight);
                        // The content width here includes frameTop; the rest matches the
                        // constructor's formulas for the same layout.
                        scrollInset = (short) (width - frameLeft - frameLeft + frameTop);
                        contentBottom = (short) (bottomY + viewLength);
                        centerOffset = (byte) ((headerHeight - GameView.fontLineHeightRaw) / 2);
                        break;
                    case 1:
                        originY3 = bottomY = (short) (posY + frameLeft);
                        originX3 = (short) (posX + frameLeft);
                        viewLength = (short) (height - frameLeft - frameLeft - headerHeight);
                        scrollInset = (short) (width - frameLeft - frameLeft + frameTop);
                        contentBottom = (short) (bottomY + viewLength);
                        centerOffset = (byte) ((headerHeight - GameView.fontLineHeightRaw) / 2);
                        break;
                    case 2:
                        originY3 = bottomY = (short) (frameLeft + posY);
                        originX3 = (short) (posX + headerHeight + frameLeft);
                        viewLength = (short) (height - frameLeft - frameLeft);
                        scrollInset = (short) (width - frameLeft - frameLeft - headerHeight + frameTop);
                        contentBottom = (short) (bottomY + viewLength);
                        centerOffset = (byte) ((headerHeight - GameView.chineseCharWidth) / 2);
                        break;
                    case 3:
                        originY3 = bottomY = (short) (frameLeft + posY);
                        originX3 = (short) (posX + frameLeft);
                        viewLength = (short) (height - frameLeft - frameLeft);
                        scrollInset = (short) (width - frameLeft - frameLeft - headerHeight + frameTop);
                        contentBottom = (short) (bottomY + viewLength);
                        centerOffset = (byte) ((headerHeight - GameView.chineseCharWidth) / 2);
                        break;
                }
                // layoutHeight is the sum of the two scroll parts in the flow state, and every
                // on-screen y is shifted up by it.
                layoutHeight = (short) (bounds[9] + bounds[8]);
                screenY = (short) (posY - layoutHeight);
                bottomY -= layoutHeight;
                contentBottom -= layoutHeight;
                originY = (short) (screenY + originOffsetY);
                originX = (short) (posX + originOffsetX);
                // An interval overlap test on vertical centres. With the parent at y 0 and height
                // 200 (centre 100), a 40-high panel at screenY 250 (centre 270) is 170 away, which
                // is not below 120, so it is hidden. With clipping set, widget must be non-null,
                // since its visible flag is read.
                if (clipping && widget.visible) {
                    visible = Math.abs((height / 2) + screenY - ((bounds[7] / 2) + bounds[5] - bounds[9] - bounds[8])) < (bounds[7] + height) / 2;
                } else {
                    visible = false;
                }
                offsetY = (short) (originY - anchorY);
                offsetX = (short) (originX - anchorX);
                boundWidth = (short) (width + anchorX + anchorX);
                boundHeight = (short) (height + anchorY + anchorY);
                // The full layout runs only now, once originX, originY and the origins are
                // final.
                handleMessage(0, 0, -5, 0, null);
                // The lowest bottom grows to this panel's bottom, so a sibling that wraps starts
                // below it.
                if (bounds[12] < posY + height) {
                    bounds[12] = (short) (posY + height);
                }
                // The placed rectangle is handed to the next sibling through bounds slots 0-3.
                bounds[0] = posX;
                bounds[1] = posY;
                bounds[2] = width;
                bounds[3] = height;
                clipLeft = posX;
                clipTop = posY;
                clipRight = posX + width;
                bottomEdge = posY + height;
                return;
            // -14 propagates offsets from the parent. flags scales the parent's scrollOffset,
            // so 0 ignores it. i and i2 are stored in originOffsetX and originOffsetY.
            case -14:
                layoutHeight = (short) (widget.layoutHeight + (widget.scrollOffset * flags));
                originOffsetX = (short) i;
                originOffsetY = (short) i2;
                screenY = (short) (posY - layoutHeight);
                // Only with the strip at the top (layout 0) does the content top skip headerHeight.
                if (layout != 0) {
                    bottomY = (short) (screenY + frameLeft);
                } else {
                    bottomY = (short) (screenY + headerHeight + frameLeft);
                }
                contentBottom = (short) (bottomY + viewLength);
                originY = (short) (screenY + i2);
                originX = (short) (posX + i);
                offsetX = (short) (originX - anchorX);
                offsetY = (short) (originY - anchorY);
                if (clipping) {
                    // With flags 1 the overlap is tested against the parent's content span;
                    // otherwise it is tested against the parent's whole height.
                    if (flags == 1) {
                        visible = Math.abs((height / 2) + screenY - (widget.bottomY + (widget.viewLength / 2))) < (widget.viewLength + height) / 2;
                    } else {
                        visible = Math.abs((height / 2) + screenY - (widget.screenY + (widget.height / 2))) < (widget.height + height) / 2;
                    }
                } else {
                    visible = false;
                }
                // Only the current page gets the offsets, followed by each child along
                // firstChild's parent links and each pinned child, with this panel passed as data.
                currentChild.handleMessage(i, i2, -14, 0, this);
                Entity node = firstChild;
                while (true) {
                    if (node == null) {
                        break;
                    }
                    node.handleMessage(i, i2, -14, 0, this);
                    node = (Entity) node.parent;
                }
                Entity pinned = firstPinnedChild;
                while (true) {
                    if (pinned == null) {
                        return;
                    }
                    pinned.handleMessage(i, i2, -14, 0, this);
                    pinned = (Entity) pinned.parent;
                }
        }
    }

    @Override
    protected final void drawPanel(Canvas canvas, Paint paint) {
        if (visible) {
            canvas.save();
            // clipRect returns false when the clip becomes empty, which skips all drawing while
            // the restore still runs.
            if (canvas.clipRect(clipLeft, clipTop, clipRight, bottomEdge)) {
                if (layer != -1) {
                    paint.setColor(layer);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(new RectF(posX, screenY, posX + width, screenY + height), cornerRadius, cornerRadius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    // Paint.setColor also sets alpha, so after a translucent layer the alpha goes
                    // back to 255 for the draws that follow.
                    if ((layer & ~0xffffff) != -16777216) {
                        paint.setAlpha(255);
                    }
                }
                if (background != null) {
                    canvas.drawBitmap(background, posX, screenY, null);
                }
                children[selectedIndex].drawPanel(canvas, paint);
                Entity actor = firstPinnedChild;
                while (true) {
                    if (actor == null) {
                        break;
                    }
                    if (actor.visible) {
                        actor.draw(canvas, paint, 0);
                    }
                    actor = (Entity) actor.parent;
                }
                drawContents(canvas, paint);
                Entity actor2 = firstChild;
                while (true) {
                    if (actor2 == null) {
                        break;
                    }
                    if (actor2.visible) {
                        actor2.draw(canvas, paint, 0);
                    }
                    actor2 = (Entity) actor2.parent;
                }
                // The frame is two outlines. The outer one is pulled in by 1 at the right and
                // bottom. The inner one is 2 in from every side: a width of 100 gives x from
                // posX+2 to posX+97.
                if (hasFrame) {
                    paint.setColor(-10856398);
                    canvas.drawRoundRect(new RectF(posX, screenY, (posX + width) - 1, (screenY + height) - 1), cornerRadius, cornerRadius, paint);
                    paint.setColor(-3090540);
                    canvas.drawRoundRect(new RectF(posX + 2, screenY + 2, (posX + 2) + width + -5, (screenY + 2) + height + -5), cornerRadius, cornerRadius, paint);
                }
            }
            canvas.restore();
        }
    }

    @Override
    protected final byte update() {
        selectedFlag = true;
        short tx = GameView.touchController.touchX;
        short ty = GameView.touchController.touchY;
        // The same centred range test as in measureFrame, true here when the touch lies outside
        // the content area.
        if (Math.abs((tx - originX - originX3 + posX) - (scrollInset / 2)) >= scrollInset / 2 || Math.abs((ty - originY - originY3 + posY) - (viewLength / 2)) >= viewLength / 2) {
            int hitIndex = -1;
            int i = 0;
            while (true) {
                if (i >= children.length) {
                    break;
                }
                if (Math.abs((tx - originX - itemX[i] + posX + frameLeft) - frameTop - (itemWidths[i] / 2)) < itemWidths[i] / 2 && Math.abs((ty - originY - itemY[i]) - (itemHeights[i] / 2)) < itemHeights[i] / 2) {
                    hitIndex = i;
                    break;
                }
                i++;
            }
            if (hitIndex < 0 || hitIndex == selectedIndex) {
                super.update();
                return 1;
            }
            selectChild(hitIndex);
            if (dataFour != null) {
                GameScene2.sceneBuilder.runScript(this, dataFour, 0, triggerId);
            } else if (triggerId != 0 && owner != null) {
                owner.getCritical(this, triggerId);
            }
        } else {
            currentChild.update();
            if (dataFour != null) {
                GameScene2.sceneBuilder.runScript(this, dataFour, 0, triggerId);
            } else if (triggerId != 0 && owner != null) {
                owner.getCritical(this, triggerId);
            }
        }
        return 1;
    }

    @Override
    protected final int resolveOffset(int x, short type) {
        if (focusedChild != null && focusedChild.locked) {
            return focusedChild.resolveOffset(x, type);
        }
        return currentChild.resolveOffset(x, type);
    }

    @Override
    protected final void pause() {
        GameView.touchController.setMessage(null);
        if (GameConnection.hasFlag(flags4, 128)) {
            dispose();
            return;
        }
        // Focus is parked in pendingChild and cleared before the child pauses.
        if (focusedChild != null) {
            pendingChild = focusedChild;
            focusedChild = null;
            pendingChild.pause();
        }
        currentChild.pause();
        if (dataFive != null) {
            GameScene2.sceneBuilder.runScript(this, dataFive, 0, triggerId);
        }
    }

    @Override
    protected final int resolveFlags(int x, short type) {
        if (focusedChild != null && focusedChild.locked) {
            return focusedChild.resolveFlags(x, type);
        }
        return currentChild.resolveFlags(x, type);
    }

    /**
     * index must be 0..count-1; the current index does nothing. The old tab is paused and
     * deactivated before the new one is shown and updated. The new tab's dataEight script replaces
     * getDodge.
     */
    protected final void selectChild(int index) {
        if (index != selectedIndex) {
            currentChild.pause();
            setVisibleRecursive(currentChild, false);
            currentChild = children[index];
            selectedIndex = (byte) index;
            currentChild.visible = true;
            // updateCache, message -6 and update run on the newly shown page in that order; the -1
            // message then redraws this panel so the strip shows the new selection.
            currentChild.updateCache(true);
            currentChild.handleMessage(0, 0, -6, 0, null);
            currentChild.update();
            handleMessage(0, 0, -1, 0, null);
            if (currentChild.dataEight != null) {
                GameScene2.sceneBuilder.runScript(currentChild, currentChild.dataEight, 0, triggerId);
            } else if (triggerId != 0 && owner != null) {
                owner.getDodge(this, triggerId);
            }
        }
    }

    /**
     * The cache page behind normalBitmap, released by dispose.
     */
    CacheEntry normalBitmapRes;
    /**
     * The tab image strip for unselected tabs, cut into slices by drawContents.
     */
    Bitmap normalBitmap;
    /**
     * The cache page behind selectedBitmap, released by dispose.
     */
    CacheEntry selectedBitmapRes;
    /**
     * The tab image strip used only for the selected tab.
     */
    Bitmap selectedBitmap;
    /**
     * Tab tops, relative to screenY.
     */
    short[] itemY;
    /**
     * Tab lefts as absolute x values after -5.
     */
    short[] itemX;
    short[] itemHeights;
    /**
     * Tab widths: spans for top and bottom strips, headerHeight for side strips.
     */
    short[] itemWidths;
    /**
     * Per-tab text offset that centres the label in its tab, set only when there are no tab
     * images.
     */
    byte[] labelOffsets;
    /**
     * Start of each tab along the strip, from the cumulative offsets data; -5 copies it into
     * itemX.
     */
    short[] startOffsets;
    /**
     * Each tab's span from the offsets data: a width for top and bottom strips, a height for side
     * strips.
     */
    short[] itemSpans;
    /**
     * Pages in chain order, where the index equals the tab index.
     */
    Panel[] children;
    /**
     * Equals children[selectedIndex] after -5 and after each switch.
     */
    Panel currentChild;
    /**
     * The strip edge, judged by where -5 puts the tabs: 0 top, 1 bottom, 2 left, 3 right.
     */
    byte layout;
    /**
     * Text centring offset across the strip, set by the constructor and by -4.
     */
    byte centerOffset;
    /**
     * Stored as a byte, as is count.
     */
    byte selectedIndex;
    byte count;
    /**
     * True when tab images were requested; labels then stays null.
     */
    boolean hasLabels;
    /**
     * Page names used as tab text when there are no tab images.
     */
    String[] labels;
}
