package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.BriraRix.MainActivity;

/**
 * Settings panel with toggle controls and the current server label.
 * The choices are kept in the "SystemSet" record.
 */
public final class SettingsScene extends BaseScene implements MetricsSource {
    Scene page;
    byte[] settings;
    ToggleWidget musicOff;
    ToggleWidget musicOn;
    TextBubble langLabel;
    ToggleWidget soundOn;

    /**
     * Construction immediately requests layout 123. The page is built later in handleMessage.
     */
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
    public final int getRange(Scene clickedObj, short buttonId) {
        return 1;
    }

    @Override
    public final int getLevel(Actor clickedObj) {
        return 1;
    }

    @Override
    public final int getPower(Actor clickedObj, short buttonId) {
        switch (buttonId) {
            case 1:
            case 2:
                // Ids 1 and 2 both read toggle 1. Audio gets the opposite of its checked state,
                // and the record stores 0 when it is checked.
                AudioControl.setMusic(!this.musicOn.checked);
                this.settings[0] = (byte)(this.musicOn.checked ? 0 : 1);
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 3:
            case 4:
                // Ids 3 and 4 both read toggle 3, with the same inverted mapping into settings[1].
                AudioControl.setSound(!this.musicOff.checked);
                this.settings[1] = (byte)(this.musicOff.checked ? 0 : 1);
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 5:
                MainActivity.instance.applyDisplayMode(true);
                // settings[2] is 0 after applyDisplayMode(true) and 1 after
                // applyDisplayMode(false).
                this.settings[2] = 0;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 6:
                MainActivity.instance.applyDisplayMode(false);
                this.settings[2] = 1;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 7:
                // settings[3] is the column of tileLayerSizes chosen here: 0, 1 or 2 for ids 7 to
                // 9.
                HintThread.tileSize = GameRegistry.tileLayerSizes[GameRegistry.resolutionLevel][0];
                this.settings[3] = 0;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 8:
                HintThread.tileSize = GameRegistry.tileLayerSizes[GameRegistry.resolutionLevel][1];
                this.settings[3] = 1;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 9:
                HintThread.tileSize = GameRegistry.tileLayerSizes[GameRegistry.resolutionLevel][2];
                this.settings[3] = 2;
                GameConnection.writeRmsRecord("SystemSet", this.settings);
                GameRegistry.sleepQuietly(200);
                break;
            case 12:
                break;
            case 21:
                LatencyTestScreen.show();
                break;
            default:
                // Unknown ids return without closing. Every handled id saves where needed, then
                // closes the page.
                return 0;
        }

        this.page.close();
        return 0;
    }

    @Override
    public final int getHitDamage(Actor clickedObj, short buttonId, int deltaX, int deltaY) {
        return 1;
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void handleMessage(int x, int y, int what, int extra, Object payload) {
        // The entry leaves the cache before use, and its value is still read from it afterwards.
        SpriteLoader.cache.remove((CacheEntry) payload);
        byte[] _spriteData = (byte[])((CacheEntry)payload).value;
        this.page = GameRegistry.engine.loadScene(_spriteData, this);
        this.settings = GameConnection.readFile("SystemSet");
        if(this.settings == null) {
            // Defaults are music 0, sound 0, display 1 and tile -1. The -1 means no tile choice
            // has been stored yet. The record must hold at least four bytes.
            this.settings = new byte[]{0, 0, 1, -1};
        }

        Panel panel = (Panel)this.page.getChild(10);
        ToggleWidget toggle = (ToggleWidget)panel.getChild(1);
        toggle.checked = (this.settings[0] == 0);
        toggle.value = this.settings[0];
        this.musicOn = toggle;
        toggle = (ToggleWidget)panel.getChild(2);
        toggle.checked = (this.settings[0] == 1);
        toggle.value = this.settings[0];
        toggle = (ToggleWidget)panel.getChild(3);
        toggle.checked = (this.settings[1] == 0);
        toggle.value = this.settings[1];
        this.musicOff = toggle;
        toggle = (ToggleWidget)panel.getChild(4);
        toggle.checked = (this.settings[1] == 1);
        toggle.value = this.settings[1];
        toggle = (ToggleWidget)panel.getChild(5);
        toggle.checked = (this.settings[2] == 0);
        toggle.value = this.settings[2];
        this.soundOn = toggle;
        toggle = (ToggleWidget)panel.getChild(6);
        toggle.checked = (this.settings[2] == 1);
        toggle.value = this.settings[2];
        // No stored choice yet: derive it from the current tile size
        if(this.settings[3] == -1) {
            // Tile size 4 maps to 2, 8 to 1 and 15 to 0. Any other size keeps -1, which is still
            // written, and leaves toggles 7 to 9 unchecked.
            switch(HintThread.tileSize) {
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

        toggle = (ToggleWidget)panel.getChild(7);
        toggle.checked = this.settings[3] == 0;
        toggle.value = this.settings[3];
        toggle = (ToggleWidget)panel.getChild(8);
        toggle.checked = this.settings[3] == 1;
        toggle.value = this.settings[3];
        toggle = (ToggleWidget)panel.getChild(9);
        toggle.checked = this.settings[3] == 2;
        toggle.value = this.settings[3];
        this.langLabel = (TextBubble)panel.getChild(20);
        // serverHost is comma separated and entry 0 is skipped. A match at hosts[i] selects
        // channelNames[i - 1]; for example, hosts[2] selects channelNames[1]. With no match the
        // label keeps its loaded text.
        String[] hosts = GameConnection.serverHost.split(",");

        for(int index = 1; index < hosts.length; ++index) {
            if(GameContext.connection.host.equalsIgnoreCase(hosts[index])) {
                this.langLabel.label = GameConstants.channelNames[index - 1];
                break;
            }
        }

        this.page.handleMessage(0, 0, -5, 0, (Object)null);
        GameRegistry.engine.activateWindow(this.page, true);
    }

    @Override
    public final boolean onDraw(Canvas canvas, Paint paint, int screenW) {
        return false;
    }

    @Override
    protected final byte update() {
        GameRegistry.spawnEffect(123, (byte)2, (byte)-31, this, (short)0);
        return 0;
    }

    @Override
    public final int getDefense(Actor clickedObj, short buttonId) {
        return 1;
    }

    @Override
    public final int getSpeed(Actor clickedObj, short buttonId) {
        return 1;
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Actor clickedObj, short buttonId) {
        return 1;
    }

    @Override
    public final int getDodge(Actor clickedObj, short buttonId) {
        return 1;
    }
}
