/*
 * Shows a window whose layout file is chosen by the id given to the constructor. The first update
 * parses that file, loads the images and frame sets its widgets name, sends message -5 to the
 * page, lays the widgets out and activates the window. Later updates only show it again when it is
 * hidden. Buttons 2 and 125 each close it and pass control on to panels of the map view.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Panel built from the resource named by its trigger id.
 * The first update loads and shows it; later updates show it again when hidden.
 */
public final class StageScene extends Action implements MetricsSource {
    Panel stage5;

    public StageScene(short id) {
        // triggerId is the inherited field that update uses as the layout file id.
        this.triggerId = id;
    }

    @Override
    public final byte evaluate(int actionType, int targetId, byte bParam) {
        return 0;
    }

    @Override
    public final int count(int sender) {
        return 0;
    }

    @Override
    public final int getRange(Panel clickedObj, short buttonId) {
        return 0;
    }

    @Override
    public final int getLevel(Entity clickedObj) {
        return 0;
    }

    @Override
    public final int getPower(Entity clickedObj, short buttonId) {
        switch (buttonId) {
            case 2:
                // Button 2 updates the friend panel, calls setLocked(true) on the buff panel, then
                // hides and removes this window.
                GameScene2.mapView.friendPanel.update();
                GameScene2.mapView.buffPanel.setLocked(true);
                Entity.setVisibleRecursive(stage5, false);
                GameView.engine.removeWindow(stage5);
                break;
            case 125:
                // Button 125 passes the pressed button to SkillWheelScene.flashHero, re-enables
                // sound on the main panel and skill wheel, closes this window and selects the
                // friend panel's first child.
                SkillWheelScene.flashHero((TextButton) clickedObj);
                GameScene2.mapView.mainPanel.setSoundEnabled(true);
                GameScene2.mapView.skillWheel.setSoundEnabled(true);
                Entity.setVisibleRecursive(stage5, false);
                GameView.engine.removeWindow(stage5);
                GameScene2.mapView.friendPanel.screen.selectChild(0);
                break;
        }

        // Other ids leave the window open.
        return 0;
    }

    @Override
    public final int getHitDamage(Entity clickedObj, short buttonId, int deltaX, int deltaY) {
        return 0;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void handleMessage(int x, int y, int what, int extra, Object payload) {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int screenW) {
        return false;
    }

    @Override
    protected final byte update() {
        // Built only once; stage5 stays set afterwards.
        if (this.stage5 == null) {
            byte[] layoutData = GameView.loadFileById(this.triggerId, (byte) 9);
            this.stage5 = GameView.engine.parseWindow(layoutData, this);

            Entity child;
            // Follows the parent field from firstChild: kind -62 buttons load the frame set named
            // in pendingAction, and kind -53 sprites load the image named in delay. Each source
            // field is reset to 0 once loaded.
            for (child = this.stage5.firstChild; child != null; child = (Entity) child.parent) {
                switch (child.kind) {
                    case -62:
                        ((TextButton) child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton) child).pendingAction);
                        ((TextButton) child).sprite = (SpriteLayer) ((TextButton) child).cacheEntry.value;
                        ((TextButton) child).pendingAction = (short) 0;
                        break;
                    case -53:
                        ((AnimatedSprite) child).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite) child).delay, (byte) 0);
                        ((AnimatedSprite) child).frameBitmap = (Bitmap) ((AnimatedSprite) child).cacheEntry.value;
                        ((AnimatedSprite) child).delay = 0;
                }
            }

            // Message -5 comes after every resource is loaded, and before layout and initFrames.
            this.stage5.handleMessage(0, 0, -5, 0, (Object) null);

            for (child = this.stage5.firstChild; child != null; child = (Entity) child.parent) {
                switch (child.kind) {
                    case -62:
                        ((TextButton) child).layout(false);
                        break;
                    case -53:
                        ((AnimatedSprite) child).initFrames(false);
                }
            }

            GameView.engine.activateWindow(this.stage5, true);
        } else if (!this.stage5.visible) {
            // A hidden window is shown again and re-added to the layer; a visible one is left
            // alone.
            Entity.setVisibleRecursive(this.stage5, true);
            GameView.engine.addToLayer(this.stage5);
        }

        return 0;
    }

    @Override
    public final int getDefense(Entity clickedObj, short buttonId) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity clickedObj, short buttonId) {
        return 0;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity clickedObj, short buttonId) {
        return 0;
    }

    @Override
    public final int getDodge(Entity clickedObj, short buttonId) {
        return 0;
    }
}
