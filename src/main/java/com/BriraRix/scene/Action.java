/*
 * Abstract base for scene actions: subclasses supply update, pause, message handling, disposal,
 * counting, evaluation and drawing, and share kind, state, stage and flag bytes plus parent and
 * child links.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class Action {
    byte kind;
    byte state;
    short triggerId;
    short originX;
    short originY;
    byte stage;
    byte flags;
    Action parent;
    Action child;

    protected abstract byte update();
    protected abstract void pause();
    protected abstract void handleMessage(int code, int subCode, int messageType, int extra, Object payload);
    public abstract int count(int value);
    public abstract void dispose();
    public abstract byte evaluate(int first, int second, byte mode);
    public abstract boolean draw(Canvas canvas, Paint paint, int pass);
}
