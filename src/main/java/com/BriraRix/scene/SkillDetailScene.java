/*
 * Shows one skill row's details in a reusable window and acts on its buttons. show stores the
 * skill and the row's ScreenState. On first use it requests resource 35 through spawnEffect, and
 * handleMessage later builds the page from that payload, copying icon, title and name frames from
 * the row. Later calls refresh the existing widgets and bring the page forward. getPower sends a
 * request, hands the skill to a LoadScene or applies it on the map; getRange drops every
 * reference, so the next show rebuilds the page.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Detail view for a single skill entry: icon, title and action buttons.
 * The buttons are greyed out when no skill is given or its shadowY is 2.
 */
public final class SkillDetailScene extends Action implements MetricsSource {
    AnimatedSprite nameLabel;
    TextButton icon;
    Panel page;
    TextBubble titleText;
    AnimatedSprite costLabel;
    LoadScene learnTask;
    ScreenState item;
    AnimatedSprite buttonLeft;
    AnimatedSprite buttonRight;
    DetailedInfo skill;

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
        this.page = null;
        this.titleText = null;
        this.nameLabel = null;
        this.icon = null;
        this.skill = null;
        this.item = null;
        this.costLabel = null;
        this.buttonLeft = null;
        this.buttonRight = null;
        // The LoadScene's world is disposed only when both the task and its world exist.
        if (this.learnTask != null && this.learnTask.world != null) {
            this.learnTask.world.dispose();
        }

        this.learnTask = null;
        return 0;
    }

    @Override
    public final int getLevel(Entity clickedObj) {
        return 0;
    }

    @Override
    public final int getPower(Entity clickedObj, short buttonId) {
        switch (buttonId) {
            case 4:
                // Sends the row's trigger id minus one as a single byte on route 0/6; trigger 3
                // sends 2.
                byte[] request = new byte[]{(byte) (this.item.input.triggerId - 1)};
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 6, (byte) 1, request);
                break;
            case 5:
                // The LoadScene is created on the first press; later presses only swap in the
                // current skill before updating it.
                if (this.learnTask == null) {
                    this.learnTask = new LoadScene(GameView.engine, (byte) 0, this.skill);
                } else {
                    this.learnTask.callback = this.skill;
                }

                this.learnTask.update();
                // Returns early, so the detail window stays visible.
                return 0;
            case 6:
                GameScene2.mapView.applySkill(this.skill, (Unit) null);
                break;
            case 7:
                // Button 7 only hides the window.
                break;
            default:
                // Other ids leave the window as it is.
                return 0;
        }

        // Buttons 4, 6 and 7 hide the whole window tree.
        Entity.setVisibleRecursive(this.page, false);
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
        byte[] layoutData = (byte[]) ((CacheEntry) payload).value;
        this.page = GameView.engine.parseWindow(layoutData, this);
        this.titleText = (TextBubble) this.page.findChildById(3);
        this.nameLabel = (AnimatedSprite) this.page.findChildById(1);
        this.icon = (TextButton) this.page.findChildById(2);
        this.costLabel = (AnimatedSprite) this.page.findChildById(4);
        this.buttonLeft = (AnimatedSprite) this.page.findChildById(6);
        this.buttonRight = (AnimatedSprite) this.page.findChildById(5);
        // The name's frames, clip and bitmap come from the row's layer widget, the title from the
        // row's first text line, and the icon's sprite and frames from the row's button.
        this.nameLabel.frameBitmap = this.item.layer.frameBitmap;
        this.nameLabel.frameIndexes = this.item.layer.frameIndexes;
        this.nameLabel.clipX = this.item.layer.clipX;
        this.nameLabel.clipY = this.item.layer.clipY;
        this.titleText.name = this.item.anim.lines[0];
        this.icon.sprite = this.item.button.sprite;
        this.icon.frameIndex = this.item.button.frameIndex;
        this.icon.frame = this.item.button.frame;
        // A present skill whose shadowY is not 2 locks both buttons at frame 0; otherwise both are
        // unlocked at frame 2.
        if (this.skill != null && this.skill.shadowY != 2) {
            this.buttonLeft.locked = true;
            this.buttonLeft.frameIndexes[0] = 0;
            this.buttonRight.locked = true;
            this.buttonRight.frameIndexes[0] = 0;
        } else {
            this.buttonRight.locked = false;
            this.buttonRight.frameIndexes[0] = 2;
            this.buttonLeft.locked = false;
            this.buttonLeft.frameIndexes[0] = 2;
        }

        this.page.handleMessage(0, 0, -5, 0, (Object) null);
        // Layout runs only when the row's button had a sprite.
        if (this.icon.sprite != null) {
            this.icon.layout(false);
        }

        GameView.engine.activateWindow(this.page, true);
    }

    public final void show(DetailedInfo skill, ScreenState entry) {
        this.skill = skill;
        this.item = entry;
        if (this.page == null) {
            GameView.spawnEffect(35, (byte) 2, (byte) -31, this, (short) 0);
        } else {
            // Reuse copies fewer fields than handleMessage: the title goes into lines[0], and only
            // the name's frame indexes are taken from the row.
            this.titleText.lines[0] = entry.anim.lines[0];
            this.icon.sprite = entry.button.sprite;
            if (this.icon.sprite != null) {
                this.icon.layout(false);
            }

            this.icon.frameIndex = entry.button.frameIndex;
            this.icon.frame = entry.button.frame;
            this.nameLabel.frameIndexes = entry.layer.frameIndexes;
            // On reuse, the buttons are reset through currentFrame and startFrame rather than
            // frameIndexes[0].
            if (skill != null && skill.shadowY != 2) {
                this.buttonLeft.locked = true;
                this.buttonLeft.currentFrame = 0;
                this.buttonLeft.startFrame = 0;
                this.buttonRight.locked = true;
                this.buttonRight.currentFrame = 0;
                this.buttonRight.startFrame = 0;
            } else {
                this.buttonRight.locked = false;
                this.buttonRight.currentFrame = 2;
                this.buttonLeft.locked = false;
                this.buttonLeft.currentFrame = 2;
            }

            // The page is shown, redrawn, and then moved to the engine's layer.
            GameScene2.showWindow(this.page);
            this.page.requestRedrawAll();
            GameView.engine.moveToLayer(this.page);
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int screenW) {
        return true;
    }

    @Override
    protected final byte update() {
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
