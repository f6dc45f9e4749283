/*
 * Shows a settings window whose toggle pairs control music, sound, keeping the screen on, and a
 * three-way move threshold, and stores all four choices as bytes in the "SystemSet" record. The
 * constructor calls update, which passes resource 123, this scene and code -31 to spawnEffect.
 * handleMessage then builds the page from the CacheEntry payload, loads or defaults the record,
 * and sets each toggle from it. getPower applies a tapped choice at once, rewrites the whole
 * record and closes the page.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.BriraRix.MainActivity;

/**
 * Settings panel with toggle controls and the current server label.
 * The choices are kept in the "SystemSet" record.
 */
public final class SettingsScene extends Action implements MetricsSource {
    Panel page;
    /**
     * Four bytes: [0] music and [1] sound, each 0 when unmuted; [2] 0 to keep the screen on; [3] 0
     * to 2 as a column of tileLayerSizes, or -1 when not chosen yet.
     */
    byte[] settings;
    TextLabel2 musicOff;
    TextLabel2 musicOn;
    TextBubble langLabel;
    TextLabel2 soundOn;

    public SettingsScene() {
        this.update();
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
        return 1;
    }

    @Override
    public final int getLevel(Entity clickedObj) {
        return 1;
    }

    @Override
    public final int getPower(Entity clickedObj, short buttonId) {
        switch (buttonId) {
            case 1:
            case 2:
                // Buttons 1 and 2 both read toggle 1 (musicOn): toggled means unmuted and stores
                // 0, otherwise muted and stores 1.
                SoundManager.setMusicMuted(!this.musicOn.toggled);
                this.settings[0] = (byte)(this.musicOn.toggled ? 0 : 1);
                // Every change rewrites the full four-byte record, then waits 200 ms before the
                // page is disposed below.
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 3:
            case 4:
                // Sound follows the same scheme, read from toggle 3, which is held in musicOff.
                SoundManager.setSoundMuted(!this.musicOff.toggled);
                this.settings[1] = (byte)(this.musicOff.toggled ? 0 : 1);
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 5:
                // Button 5 keeps the screen on and stores 0; button 6 stops keeping it on and
                // stores 1.
                MainActivity.instance.keepScreenOn(true);
                this.settings[2] = 0;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 6:
                MainActivity.instance.keepScreenOn(false);
                this.settings[2] = 1;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 7:
                // Buttons 7, 8 and 9 take column 0, 1 or 2 of the tile layer sizes for the current
                // resolution as the move threshold and store that column.
                HintThread.moveThreshold = GameView.tileLayerSizes[GameView.resolutionLevel][0];
                this.settings[3] = 0;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 8:
                HintThread.moveThreshold = GameView.tileLayerSizes[GameView.resolutionLevel][1];
                this.settings[3] = 1;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 9:
                HintThread.moveThreshold = GameView.tileLayerSizes[GameView.resolutionLevel][2];
                this.settings[3] = 2;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameView.sleepQuietly(200);
                break;
            case 12:
                // Button 12 only closes the page.
                break;
            case 21:
                LatencyTestScreen.show();
                break;
            default:
                // Any other id leaves the page open.
                return 0;
        }

        // After acting, each handled id closes the settings page.
        this.page.dispose();
        return 0;
    }

    @Override
    public final int getHitDamage(Entity clickedObj, short buttonId, int deltaX, int deltaY) {
        return 1;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void handleMessage(int x, int y, int what, int extra, Object payload) {
        // The entry's reference is released first, and the layout bytes are read from its value
        // afterwards.
        SpriteLoader.cache.releaseBitmap((CacheEntry) payload);
        byte[] layoutData = (byte[])((CacheEntry)payload).value;
        this.page = GameView.engine.parseWindow(layoutData, this);
        this.settings = GameConnection.readFile("SystemSet");
        if(this.settings == null) {
            // With no stored record, music and sound are on, the screen is not kept on, and the
            // threshold is unset (-1) so it is derived below.
            this.settings = new byte[]{0, 0, 1, -1};
        }

        Panel panel = (Panel)this.page.findChildById(10);
        TextLabel2 toggle = (TextLabel2)panel.findChildById(1);
        // Each pair shows the stored byte: the first toggle of a pair is toggled for 0, the second
        // for 1, and both carry the byte as value.
        toggle.toggled = (this.settings[0] == 0);
        toggle.value = this.settings[0];
        this.musicOn = toggle;
        toggle = (TextLabel2)panel.findChildById(2);
        toggle.toggled = (this.settings[0] == 1);
        toggle.value = this.settings[0];
        toggle = (TextLabel2)panel.findChildById(3);
        toggle.toggled = (this.settings[1] == 0);
        toggle.value = this.settings[1];
        this.musicOff = toggle;
        toggle = (TextLabel2)panel.findChildById(4);
        toggle.toggled = (this.settings[1] == 1);
        toggle.value = this.settings[1];
        toggle = (TextLabel2)panel.findChildById(5);
        toggle.toggled = (this.settings[2] == 0);
        toggle.value = this.settings[2];
        this.soundOn = toggle;
        toggle = (TextLabel2)panel.findChildById(6);
        toggle.toggled = (this.settings[2] == 1);
        toggle.value = this.settings[2];
        // No stored choice yet: derive it from the current tile size
        if(this.settings[3] == -1) {
            // Thresholds 15, 8 and 4 map to choices 0, 1 and 2; any other value keeps -1, and that
            // is what gets written.
            switch(HintThread.moveThreshold) {
                case 4:
                    this.settings[3] = 2;
                    break;
                case 8:
                    this.settings[3] = 1;
                    break;
                case 15:
                    this.settings[3] = 0;
            }

            GameConnection.writeRmsRecord("SystemSet", this.settings);
        }

        toggle = (TextLabel2)panel.findChildById(7);
        toggle.toggled = this.settings[3] == 0;
        toggle.value = this.settings[3];
        toggle = (TextLabel2)panel.findChildById(8);
        toggle.toggled = this.settings[3] == 1;
        toggle.value = this.settings[3];
        toggle = (TextLabel2)panel.findChildById(9);
        toggle.toggled = this.settings[3] == 2;
        toggle.value = this.settings[3];
        this.langLabel = (TextBubble)panel.findChildById(20);
        // The host list is comma-separated, and entry i from 1 on maps to channelNames[i - 1]:
        // with "a,b,c" and host "c", index 2 gives channelNames[1]. Entry 0 is never compared, and
        // with no match the label keeps its parsed name.
        String[] hosts = GameConnection.serverHost.split(",");

        for(int index = 1; index < hosts.length; ++index) {
            if(GameScene2.connection.host.equalsIgnoreCase(hosts[index])) {
                this.langLabel.name = GameConstants.channelNames[index - 1];
                break;
            }
        }

        this.page.handleMessage(0, 0, -5, 0, (Object)null);
        GameView.engine.activateWindow(this.page, true);
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int screenW) {
        return false;
    }

    @Override
    protected final byte update() {
        // handleMessage casts whatever payload it receives to a CacheEntry of layout bytes.
        GameView.spawnEffect(123, (byte)2, (byte)-31, this, (short)0);
        return 0;
    }

    @Override
    public final int getDefense(Entity clickedObj, short buttonId) {
        return 1;
    }

    @Override
    public final int getSpeed(Entity clickedObj, short buttonId) {
        return 1;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity clickedObj, short buttonId) {
        return 1;
    }

    @Override
    public final int getDodge(Entity clickedObj, short buttonId) {
        return 1;
    }
}
