/*
 * Builds a window whose buttons are bound to the entries of one of the MainUser's two configs, and
 * keeps it shown for the owning scene. update() requests the window bytes while no window exists,
 * and handleMessage() parses them, binds the buttons and places the marker. Later update() calls
 * keep the window shown and re-request button sprites that are missing or stale. A tap on a kind
 * -62 child sends a player request and closes the window.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class LoadScene extends Action implements MetricsSource {
    MainUser assets;
    GameScene2 owner;
    SkillWheelScene config;
    ImageInfo callback;
    Panel world;
    byte kind3;
    short delay;
    AnimatedSprite progressBar;

    /**
     * Kind 0 selects mainConfig with delay 16, and any other kind selects altConfig with delay 15.
     * The ImageInfo is kept to go out with the player request in getPower().
     */
    public LoadScene(GameScene2 screenCompFontSizeIndex, byte fontSizeIndex, ImageInfo screenCompTextColor) {
        this.kind3 = fontSizeIndex;
        this.owner = screenCompFontSizeIndex;
        this.assets = GameScene2.mapView;
        if (this.kind3 == 0) {
            this.delay = (short) 16;
            this.config = this.assets.mainConfig;
        } else {
            this.delay = (short) 15;
            this.config = this.assets.altConfig;
        }
        this.callback = screenCompTextColor;
    }

    @Override
    public final int getRange(Panel hpLossPerLevel, short expBase) {
        this.world = null;
        this.progressBar = null;
        return 0;
    }

    @Override
    public final int getLevel(Entity host) {
        return 0;
    }

    @Override
    public final int getPower(Entity glyph, short index) {
        if (glyph.kind == -62) {
            GameScene2.connection.sendPlayerRequest((byte) (index - 1), this.callback);
            Entity.setVisibleRecursive(this.world, false);
            this.owner.removeWindow(this.world);
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity battle, short baseStatId, int hpDelta, int mpDelta) {
        return 0;
    }

    @Override
    public final byte evaluate(int bossName, int str1, byte x) {
        return (byte) 0;
    }

    @Override
    public final int count(int capacity) {
        return 0;
    }

    @Override
    public final int getDefense(Entity groupInMode, short skillId) {
        return 0;
    }

    @Override
    public final int getSpeed(Entity children, short maxSpeedFixed) {
        return 0;
    }

    @Override
    public final int getCritical(Entity battle, short defStatId) {
        return 0;
    }

    @Override
    public final int getDodge(Entity battle, short attStatId) {
        return 0;
    }

    @Override
    protected final void handleMessage(int gameState, int messageId, int data, int renderPipeline, Object renderBufferIdx) {
        switch (data) {
            // Tag -31 is the one update() passes to spawnEffect. Here renderBufferIdx is a
            // CacheEntry whose value holds the scene bytes.
            case -31:
                CacheEntry renderBufferIdx2 = (CacheEntry) renderBufferIdx;
                byte[] tmp = (byte[]) renderBufferIdx2.value;
                this.world = GameView.engine.parseWindow(tmp, this);
                // Slot i maps to child id i + 30, so slot 0 is child 30. Null slots leave their
                // button untouched.
                for (int i = 0; i < this.config.skills.length; i++) {
                    if (this.config.skills[i] != null) {
                        ((TextButton) this.world.findChildById(i + 30)).pendingAction = this.config.skills[i].originY;
                    }
                }
                this.progressBar = (AnimatedSprite) this.world.findChildById(20);
                // rotateIndex picks child 21, 22 or 23 and lifts the marker to sit just above it.
                // With child 22 at y 200 and a marker height of 30, the marker lands at 170. Any
                // other value keeps the parsed position.
                switch (this.config.rotateIndex) {
                    case 0:
                        this.progressBar.screenY = (short) (this.world.findChildById(21).screenY - this.progressBar.height);
                        break;
                    case 1:
                        this.progressBar.screenY = (short) (this.world.findChildById(22).screenY - this.progressBar.height);
                        break;
                    case 2:
                        this.progressBar.screenY = (short) (this.world.findChildById(23).screenY - this.progressBar.height);
                        break;
                }
                this.world.handleMessage(0, 0, -5, 0, null);
                this.owner.activateWindow(this.world, true);
                return;
            default:
                return;
        }
    }

    @Override
    protected final byte update() {
        if (this.world == null) {
            GameView.spawnEffect(this.delay, (byte) 2, (byte) -31, this, (short) 0);
        } else {
            // A visible window only moves to a layer. A hidden one, such as one closed by
            // getPower(), is shown and activated again.
            if (this.world.visible) {
                this.owner.moveToLayer(this.world);
            } else {
                Entity.setVisibleRecursive(this.world, true);
                this.owner.activateWindow(this.world, true);
            }
            for (int i = 0; i < this.config.skills.length; i++) {
                if (this.config.skills[i] != null) {
                    TextButton tmp = (TextButton) this.world.findChildById(i + 30);
                    // A button's sprite is requested again when it has none or its triggerId
                    // differs from the slot's originY, so a changed slot reloads on a later
                    // update().
                    if (tmp.sprite == null || tmp.sprite.triggerId != this.config.skills[i].originY) {
                        GameView.spawnEffect(this.config.skills[i].originY, (byte) 1, (byte) -21, tmp, (short) 0);
                    }
                }
            }
        }
        return (byte) 0;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final boolean draw(Canvas canvas, Paint g, int canvasWidth) {
        return false;
    }
}
