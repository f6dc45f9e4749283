/*
 * Draws a number on top of a unit, as a short sequence of rows from a sprite layer. The
 * constructor copies every row of that layer's first block, and each frame flagged 10 takes on the
 * value of the next digit. It then centres the number on the unit's current hitbox, sends the unit
 * a -38 message carrying this sprite, and schedules itself on GameScene2.imageCacheA. Each
 * handleMessage call moves it one step: the first makes it visible, later ones advance the row,
 * and the last disposes it.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class NumberSprite extends Action
{
    SpriteLayer glyphs;
    byte digitIndex;
    byte digitCount;
    SpriteFrame[][] glyphGrid;
    short spacing;
    short totalWidth;
    /**
     * Starts true, meaning nothing is shown yet; the first handleMessage clears it.
     */
    boolean finished;
    Unit board;
    GameView owner;
    ScheduledTask overlay;

    public NumberSprite(final GameView owner, final Unit board, final SpriteLayer glyphs, final int value, final short duration) {
        flags = 0;
        finished = true;
        this.owner = owner;
        this.glyphs = glyphs;
        this.board = board;
        // Sets both how many rows are copied and how many handleMessage steps run before dispose.
        digitCount = this.glyphs.attributes[0];
        digitIndex = 0;
        glyphGrid = new SpriteFrame[digitCount][];
        final char[] digits = String.valueOf(value).toCharArray();
        final SpriteFrame[] array = this.glyphs.blocks[0][0][0];
        // Stays 0 if row 0 has no frame flagged 10, so every copied row would be empty.
        byte columns = 0;
        totalWidth = 0;
        byte index = 0;
        // A frame flagged 10 is the digit slot; it is repeated once per digit of the value.
        while (index < array.length) {
            if (array[index].flags == 10) {
                // Three digits with a slot offsetX of 12 add 36 to the width.
                totalWidth = (short)(totalWidth + digits.length * array[index].offsetX);
                columns = (byte)(index + digits.length);
                break;
            }
            totalWidth = (short)(totalWidth + array[index].offsetX);
            ++index;
        }
        byte row = 0;
        while (row < digitCount) {
            glyphGrid[row] = new SpriteFrame[columns];
            byte j = 0;
            byte n = 0;
            while (j < columns) {
                final SpriteFrame spriteFrame = new SpriteFrame();
                final SpriteFrame spriteFrame2 = this.glyphs.blocks[0][0][row][j];
                spriteFrame.bitmap = spriteFrame2.bitmap;
                spriteFrame.offsetY = spriteFrame2.offsetY;
                spriteFrame.offsetX = spriteFrame2.offsetX;
                spriteFrame.srcX = spriteFrame2.srcX;
                spriteFrame.srcY = spriteFrame2.srcY;
                spriteFrame.height = spriteFrame2.height;
                byte n2;
                if (spriteFrame2.flags == 10) {
                    n2 = (byte)(n + 1);
                    // Subtracting 48 turns the digit char into its value, so '7' with offsetX 12
                    // gives width 84.
                    spriteFrame.width = (short)((digits[n] - 48) * spriteFrame2.offsetX);
                }
                else {
                    spriteFrame.width = spriteFrame2.width;
                    n2 = n;
                }
                glyphGrid[row][j] = spriteFrame;
                ++j;
                n = n2;
            }
            ++row;
        }
        spacing = this.glyphs.startX;
        final FrameRect frameRect = board.hitboxes[board.frameIndex][board.hitboxIndex];
        // Centres the number on the hitbox: with x 100, width 80 and totalWidth 40, originX is
        // 120.
        originX = (short)(frameRect.x + (frameRect.width - totalWidth) / 2);
        originY = (short)(frameRect.y + frameRect.height / 2 - spacing);
        // From here totalWidth holds the layer's startY and no longer the pixel width.
        totalWidth = this.glyphs.startY;
        board.handleMessage(0, 0, -38, 0, this);
        overlay = GameScene2.imageCacheA.schedule(this, duration);
    }

    @Override
    public final byte evaluate(final int n, final int n2, final byte b) {
        return 0;
    }

    @Override
    public final int count(final int n) {
        return 0;
    }

    @Override
    public final void dispose() {
        // Once overlay is null, a later call skips the cancel.
        stage = 1;
        if (overlay != null) {
            GameScene2.imageCacheA.cancelTask(overlay);
            overlay = null;
        }
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final void handleMessage(final int n, final int n2, final int n3, final int n4, final Object o) {
        if (finished) {
            finished = false;
            // The first step shows the sprite and rewrites the scheduled task's index from the
            // layer's modeQ.
            overlay.index = glyphs.modeQ * 50;
            owner.requestRedraw();
        }
        else if (digitIndex + 1 >= digitCount) {
            dispose();
            owner.requestRedraw();
        }
        else {
            ++digitIndex;
            owner.requestRedraw();
        }
    }

    @Override
    public final boolean draw(final Canvas canvas, final Paint paint, final int n) {
        if (!finished) {
            SpriteLayer.drawTiles(board.startX + originX, originY + board.startY, glyphGrid[digitIndex], canvas);
        }
        return true;
    }

    @Override
    protected final byte update() {
        return 0;
    }
}
