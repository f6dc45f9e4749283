/*
 * Animates one sprite's frame sequence on behalf of a target Action, drawing it at originX,
 * originY while flags is 1. update and pause switch the shown block between startFrame and
 * endFrame, and -7 messages step the sub-frame index in a loop. Each change notifies the target
 * with a cmd 1 message. A -4 message carrying a sprite whose levelS is 0 hides the animation, and
 * dispose cancels its scheduled task.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FrameAnimation extends Action
{
    Action target;
    SpriteLayer sprite;
    ScheduledTask animation;
    byte frame;
    byte frameCount;
    short posX;
    short posY;
    byte startFrame;
    byte endFrame;
    byte currentFrame;

    public FrameAnimation(Action screen, GameView paintCache, byte spriteId, byte frameC)
    {
        flags = 1;
        target = screen;
        SpriteLayer sprite = paintCache.imageSet9;
        this.sprite = sprite;
        // frameCount is the starting block's sub-frame count, read from the sprite's attributes.
        frameCount = sprite.attributes[spriteId];
        if(sprite.modeQ > 0)
            animation = GameScene2.imageCacheA.schedule(this, sprite.modeQ * 50);
        startFrame = spriteId;
        endFrame = frameC;
        currentFrame = endFrame;
    }

    @Override
    protected final byte update()
    {
        currentFrame = startFrame;
        target.handleMessage(0, 0, 1, 0, null);
        return 0;
    }

    @Override
    protected final void pause()
    {
        currentFrame = endFrame;
        target.handleMessage(0, 0, 1, 0, null);
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int z)
    {
        if(flags == 1)
            sprite.drawBlock(originX, originY, currentFrame, (byte)0, frame, canvas);//显示帧动画
        return true;
    }

    @Override
    public final void dispose()
    {
        stage = 1;
        GameScene2.imageCacheA.cancelTask(animation);
    }
    
    @Override
    public final int count(int id)
    {
        return 0;
    }

    @Override
    public final byte evaluate(int i, int j, byte k)
    {
        return 0;
    }

    @Override
    protected final void handleMessage(int x, int y, int cmd, int param, Object msg)
    {
        switch(cmd)
        {
            default:
                break;

            case -4:
                SpriteLayer sprite = (SpriteLayer)msg;
                if(sprite.levelS == 0)
                {
                    flags = 0;
                    break;
                }
                flags = 1;
                // For example, a sprite width of 100 and this sprite's startY of 40 give posX 80;
                // posY uses height and startX in the same way.
                posX = (short)(sprite.width - this.sprite.startY / 2);
                posY = (short)(sprite.height - this.sprite.startX / 2);
                break;

            case -7:
                // Wraps the sub-frame, so with frameCount 4 it runs 0, 1, 2, 3, 0.
                if(frame + 1 >= frameCount)
                {
                    frame = 0;
                }
                else
                {
                    frame++;
                }
                target.handleMessage(0, 0, 1, 0, null);
                break;
        }
    }
}
