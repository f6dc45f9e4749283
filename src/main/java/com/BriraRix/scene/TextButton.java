/*
 * A button entity that draws a sprite block, an optional centred label and, while pressed, a
 * highlight outline. update and pause set and clear the pressed state, swap between normalFrame
 * and hoverFrame, run the attached scripts and set or clear the touch message. The sprite arrives
 * as a cache entry in a -21 message, and the button holds that entry until it is replaced or
 * disposed; layout then places the sprite and registers or cancels its animation task. The resolve
 * methods return script results, or values from the owner MetricsSource when no script is set.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class TextButton extends Entity
{
    SpriteLayer sprite;
    short textX;
    short textY;
    short labelX;
    short labelY;
    byte state6;
    byte normalFrame;
    byte hoverFrame;
    byte tapFrame;
    int textColor;
    byte frame;
    byte frameIndex;
    String label;
    CacheEntry cacheEntry;
    boolean pressed;
    boolean hasIcon;
    boolean hasBorder;
    short pendingAction;

    /**
     * frame starts at normalFrame, and frameIndex starts at tapFrame, or at 0 when tapFrame is -1.
     * hasIcon and hasBorder come from testing flags4 with 4 and 2.
     */
    public TextButton(MetricsSource listener, int textColor, byte[] packetA, short packetId, byte flags4, byte layerX, byte layerY,
            char actionCode, byte normalFrame, byte hoverFrame, byte tapFrame, byte state6,
            int initX, int initY, int width, int height, short anchorId,
            int alarmScript, String eventKey, WidgetGroup parent, String label, Object dispatcher)
    {
        super(listener, packetA, packetId, flags4, layerX, layerY,
                initX, initY, width, height, anchorId,
                alarmScript, eventKey, parent, (byte)0, dispatcher);
        visible = false;
        pressed = false;
        this.state6 = state6;
        kind = -62;
        this.normalFrame = normalFrame;
        this.hoverFrame = hoverFrame;
        this.tapFrame = tapFrame;
        this.textColor = textColor;
        frame = this.normalFrame;
        if(tapFrame == -1)
            frameIndex = 0;
        else
            frameIndex = tapFrame;
        this.label = label;
        cacheEntry = null;
        hasIcon = GameConnection.hasFlag(this.flags4, 4);
        hasBorder = GameConnection.hasFlag(this.flags4, 2);
        // The action code is held here until the first -4 message spawns its effect.
        pendingAction = (short)actionCode;
    }

    @Override
    protected final byte update()
    {
        final byte frameDelta = 1;

        pressed = true;
        // A dataFour script takes precedence; the owner's getCritical runs only without that
        // script and only with a non-zero triggerId.
        if(dataFour != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            builder.runScript(this, dataFour, 0, triggerId);
        }
        else if(triggerId != 0 && owner != null)
        {
            owner.getCritical(this, triggerId);
        }
        // A negative hoverFrame means no separate pressed frame, so the frame is left as it is.
        if(hoverFrame >= 0)
        {
            frameIndex = 0;
            frame = hoverFrame;
        }
        widget.requestRedrawAll();
        GameView.touchController.setMessage(label);
        return frameDelta;
    }
    @Override
    protected final void pause()
    {
        pressed = false;
        // An invisible button only drops its pressed state; the frame, scripts and touch message
        // are left alone.
        if(!visible)
            return;
        if(hoverFrame >= 0)
        {
            frameIndex = 0;
            frame = normalFrame;
            widget.requestRedrawAll();
        }
        // The outline that draw shows for hasIcon while pressed must be erased even when no frame
        // changed.
        if(hasIcon && hoverFrame < 0)
        {
            widget.requestRedrawAll();
        }
        if(dataFive != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            builder.runScript(this, dataFive, 0, triggerId);
        }
        GameView.touchController.setMessage((String)null);
    }

    @Override
    protected final byte measureFrame(int x, int y, int id, int behavior)
    {
        byte frame;

        // Inclusive hit test with id as x and behavior as y: with offsetX 10 and boundWidth 50, x
        // from 10 to 60 hits. A miss releases the button through pause.
        if(offsetX <= id && offsetX + boundWidth >= id && offsetY <= behavior && offsetY + boundHeight >= behavior)
        {
            frame = 100;
        }
        else
        {
            frame = -1;
            pause();
        }
        return frame;
    }
    @Override
    protected final int resolveOffset(int x, short y)
    {
        int value1;

        if(dataTwo != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            value1 = builder.runScript(this, dataTwo, x, y);
        }
        else
        {
            value1 = 0;
        }
        return value1;
    }
    @Override
    protected final int resolveSize(int x, short y)
    {
        int value2;

        if(dataThree != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            value2 = builder.runScript(this, dataThree, x, y);
        }
        else
        {
            value2 = 0;
        }
        return value2;
    }
    @Override
    protected final int resolveFlags(int x, short y)
    {
        int flag;

        if(dataNine != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            flag = builder.runScript(this, dataNine, x, y);
        }
        else
        {
            // Without a dataNine script the owner's getLevel is called, yet the result is still 0.
            if(triggerId != 0 && owner != null)
            {
                MetricsSource owner = this.owner;
                owner.getLevel(this);
            }
            flag = 0;
        }
        return flag;
    }
    @Override
    protected final int resolveIndex(int x, short y)
    {
        int value4;

        if(dataOne != null)
        {
            ScriptRunner builder = GameScene2.sceneBuilder;
            value4 = builder.runScript(this, dataOne, x, y);
        }
        else
        {
            // Without a dataOne script, the result is the owner's power for triggerId, or 0 when
            // there is no trigger or no owner.
            if(triggerId != 0 && owner != null)
            {
                MetricsSource owner = this.owner;
                value4 = owner.getPower(this, triggerId);
            }
            else
            {
                value4 = 0;
            }
        }
        return value4;
    }

    /**
     * Needs sprite to be set, which the -21 message does just before calling this.
     */
    protected final void layout(boolean autoAnimate)
    {
        // Aligns horizontally, using startY as the block width. With posX 10, width 100 and startY
        // 40, left gives 10, centre 40 and right 70; any other layerX keeps the old textX.
        switch(layerX)
        {
            case 0:
                textX = posX;
                break;
            case 1:
                textX = (short)(posX + (width - sprite.startY) / 2);
                break;
            case 2:
                textX = (short)(posX + width - sprite.startY);
                break;
        }
        // textY is relative to screenY, to which draw adds it; with height 30 and startX 20,
        // centre gives 5.
        switch(layerY)
        {
            case 0:
                textY = 0;
                break;
            case 1:
                textY = (short)((height - sprite.startX) / 2);
                break;
            case 2:
                textY = (short)(height - sprite.startX);
                break;
        }
        frameIndex = 0;
        if(autoAnimate)
        {
            widget.requestRedrawAll();
        }
        cacheId = 0;
        // Only a button with no tapFrame and a sprite with positive modeQ keeps an animation task,
        // with index modeQ * 50. An existing task is reused, otherwise a new one is scheduled; in
        // any other case the task is cancelled.
        if(tapFrame == -1 && sprite.modeQ > 0)
        {
            if(cacheRef == null)
            {
                cacheId = (short)(sprite.modeQ * 50);
                cacheRef = GameScene2.imageCacheA.schedule(this, cacheId);
            }
            else
            {
                cacheId = (short)(sprite.modeQ * 50);
                cacheRef.index = cacheId;
            }
        }
        else if(cacheRef != null)
        {
            cacheId = 0;
            AnimationThread scheduler = GameScene2.imageCacheA;
            scheduler.cancelTask(cacheRef);
            cacheRef = null;
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int z)
    {
        canvas.save();
        // Drawing is clipped to the button's rectangle, and restore removes the clip for later
        // drawing.
        if(canvas.clipRect(posX, screenY, posX + width, screenY + height))
        {
            if(sprite != null)
            {
                sprite.drawBlock(textX, screenY + textY, frame, state6, frameIndex, canvas);
            }
            if(hasBorder)
            {
                paint.setColor(textColor);
                canvas.drawText(name, labelX, screenY + labelY - GameView.fontAscent, paint);
            }
            if(pressed && hasIcon)
            {
                paint.setColor(0xfff0f010);
                // Two rounded outlines, the second inset by one pixel, give a two-pixel highlight.
                canvas.drawRoundRect(new RectF(posX, screenY, posX + width - 1, screenY + height - 1), 12F, 12F, paint);
                canvas.drawRoundRect(new RectF(posX + 1, screenY + 1, posX + 1 + width - 3, screenY + 1 + height - 3), 12F, 12F, paint);
            }
        }
        canvas.restore();
        return true;
    }
    @Override
    public final void dispose()
    {
        stage = 1;
        visible = false;
        // Gives back the sprite reference taken from the -21 message so the sprite cache can evict
        // it.
        if(cacheEntry != null)
        {
            SpriteLoader.cache.releaseSprite(cacheEntry);
            cacheEntry = null;
        }
        if(cacheRef != null)
        {
            AnimationThread scheduler = GameScene2.imageCacheA;
            scheduler.cancelTask(cacheRef);
            cacheRef = null;
        }
    }
    @Override
    protected final void handleMessage(int x, int y, int cmd, int param, Object msg)
    {
        switch(cmd)
        {
            // A move shifts textX and labelX, which are absolute. textY and labelY are relative.
            case -14:
            case -13:
                textX += x;
                labelX += x;
                super.handleMessage(x, y, cmd, param, msg);
                break;
            default:
                widget.handleMessage(x, y, cmd, param, msg);
                break;
            case -21:
                // A sprite that arrives after dispose is released at once, since nothing would
                // release it later.
                if(stage == 1)
                {
                    SpriteLoader.cache.releaseSprite((CacheEntry)msg);
                    break;
                }
                // The old reference is given back before the new one is stored, so the button
                // holds at most one.
                if(cacheEntry != null)
                {
                    SpriteLoader.cache.releaseSprite(cacheEntry);
                }
                cacheEntry = (CacheEntry)msg;
                sprite = (SpriteLayer)cacheEntry.value;
                layout(visible);
                break;
            case -7:
                if(visible && sprite != null)
                {
                    // Steps frameIndex through the current frame's sub-frames and wraps after the
                    // last, so 3 sub-frames run 0, 1, 2, 0.
                    if(sprite.attributes[frame] - 1 == frameIndex)
                    {
                        frameIndex = 0;
                    }
                    else
                        frameIndex += 1;
                    widget.requestRedrawAll();
                    break;
                }
                break;
            case -4:
                super.handleMessage(x, y, cmd, param, msg);
                if(name != null)
                {
                    // Centres the label: posX 10, width 100 and a text width of 40 give labelX 40,
                    // while labelY stays relative to screenY.
                    labelX = (short)(posX + (width - GameView.paint.measureText(name)) / 2.0F);
                    labelY = (short)((height - GameView.fontLineHeightRaw) / 2);
                }
                // The pending effect is spawned on the first -4 message and then cleared, so later
                // -4 messages skip it.
                if(pendingAction > 0)
                {
                    GameView.spawnEffect(pendingAction, (byte)1, (byte)-21, this, (short)0);
                    pendingAction = 0;
                }
                break;
            case -31:
            {
                CacheEntry cacheEntry = (CacheEntry)msg;
                byte data[] = ((byte[])cacheEntry.value);

                // Falls through into the -100 case, which only breaks.
                GameView.engine.openDialog(data, y, this);
            }
            case -100:
                break;
        }
    }
}
