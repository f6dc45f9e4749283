/*
 * Shows one reusable window for a single TextBlock record: up to four glyph entries, each with an
 * image, a text frame and a right-aligned count, plus title, cost, info and amount labels and a
 * text panel. start() stores the record and calls update(). On first use update() requests the
 * window layout; otherwise it refreshes and raises a visible window, or shows a hidden one again.
 * The layout arrives in handleMessage with id -31, where child widgets are found by fixed ids and
 * refresh() fills them. dispose() only hides the window, so the next start() reuses the same
 * parsed scene.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class GameScreen extends Action implements MetricsSource
{
    /**
     * Single shared instance, created by the first start() and never cleared here, so later calls
     * reuse its fields and window.
     */
    public static GameScreen instance;
    TextButton[] cardSlots;
    Panel scene;
    AnimatedSprite[] cardFrames;
    MetricsSource listener;
    AnimatedSprite[] countDigits;
    TextBubble costLabel;
    TextBox panel;
    TextBubble feeLabel;
    TextButton[] cardTexts;
    TextBlock gameData;
    TextBubble amountLabel;
    TextBubble titleLabel;
    TextBubble infoLabel;
    
    /**
     * gameData is assigned before update() because update() calls refresh() whenever the window
     * already exists, and refresh() reads the record.
     */
    public static void start(TextBlock gameData, MetricsSource listener)
    {
        if (GameScreen.instance == null) {
            GameScreen.instance = new GameScreen();
        }
        GameScreen.instance.gameData = gameData;
        GameScreen.instance.update();
        GameScreen.instance.listener = listener;
    }
    
    /**
     * Clears all four slots first and then fills only the first gameData.style of them, so entries
     * from an earlier record never remain; style must not exceed 4, the slot count.
     */
    private void refresh()
    {
        for (int i = 0; i < 4; i++)
        {
            this.cardSlots[i].sprite = null;
            // Every count group starts with all three digits at frame 10; the digit loop below
            // overwrites only the positions it needs, and the rest keep 10.
            this.countDigits[i].frameIndexes[0] = 10;
            this.countDigits[i].frameIndexes[1] = 10;
            this.countDigits[i].frameIndexes[2] = 10;
        }
        // All three card frames are locked here, and nothing in this method unlocks them.
        for (int i = 0; i < 3; i++) {
            this.cardFrames[i].locked = true;
        }
        for (int i = 0; i < this.gameData.style; i++)
        {
            this.cardSlots[i].userData = this.gameData.glyphs[i];
            // The image is looked up by the glyph's width value; when loadFrameSet returns null
            // the slot keeps the null sprite set above and layout is skipped.
            CacheEntry cachedAssets = SpriteLoader.loadFrameSet(this.gameData.glyphs[i].width);
            if (cachedAssets != null)
            {
                SpriteLoader.cache.getSprite(cachedAssets.key);
                this.cardSlots[i].sprite = ((SpriteLayer)cachedAssets.value);
                this.cardSlots[i].layout(false);
            }
            this.cardTexts[i].frameIndex = 0;
            this.cardTexts[i].frame = this.gameData.glyphs[i].advance;
            // Counts of 0 or 1 leave all digits at 10. Example: flags 25 gives chars '2','5'; pos
            // starts at 3, so slot 2 gets 5, slot 1 gets 2 and slot 0 stays 10.
            if (this.gameData.glyphs[i].flags > 1)
            {
                char[] c = Integer.toString(this.gameData.glyphs[i].flags).toCharArray();
                int pos = this.countDigits[i].frameIndexes.length;
                // right-align the digits, last digit in the last slot
                for (int j = c.length - 1; j >= 0; j--) {
                    pos--;
                    this.countDigits[i].frameIndexes[pos] = ((byte)(c[j] - '0'));
                }
            }
        }
        this.titleLabel.lines[0] = this.gameData.font.text;
        this.costLabel.lines[0] = this.gameData.name;
        this.infoLabel.lines[0] = this.gameData.extra;
        // A negative startY picks the fee label text and shows its magnitude, so -150 shows 150;
        // zero or above is shown as is under the other label text.
        if (this.gameData.startY < 0)
        {
            this.amountLabel.color = -65536;
            this.feeLabel.lines[0] = "收费：";
            this.feeLabel.color = -65536;
            this.amountLabel.lines[0] = String.valueOf(-this.gameData.startY);
        }
        else
        {
            this.amountLabel.color = -65536;
            this.feeLabel.lines[0] = "金钱：";
            this.feeLabel.color = -1342177281;
            this.amountLabel.lines[0] = String.valueOf(this.gameData.startY);
        }
        // The panel is emptied before altName is added, so repeated refreshes do not stack lines.
        this.panel.clearChildren(false);
        this.panel.addLabel(this.gameData.altName, -16777216);
        this.panel.refresh();
        this.scene.requestRedrawAll();
    }
    
    /**
     * GameScreen answers none of the MetricsSource queries; this and the other overrides below
     * that return 0 or false give fixed answers.
     */
    @Override
    public final byte evaluate(int x, int y, byte power)
    {
        return 0;
    }
    
    @Override
    public final int count(int count)
    {
        return 0;
    }
    
    @Override
    public final int getRange(Panel panel, short buff)
    {
        return 0;
    }
    
    @Override
    public final int getLevel(Entity entity)
    {
        return 0;
    }
    
    @Override
    public final int getPower(Entity entity, short buff)
    {
        return 0;
    }
    
    @Override
    public final int getHitDamage(Entity entity, short skillId, int damage, int targetX)
    {
        return 0;
    }
    
    @Override
    public final void dispose()
    {
        // Only hides and detaches the window; scene and instance stay set, so a later update()
        // takes its hidden-window branch and shows it again without reloading.
        if ((this.scene != null) && (this.scene.visible))
        {
            Entity.setVisibleRecursive(this.scene, false);
            GameView.engine.removeWindow(this.scene);
        }
    }
    
    @Override
    protected final void handleMessage(int x, int y, int widgetId, int param, Object data)
    {
        // Id -31 carries the loaded layout as a CacheEntry whose value holds the window bytes.
        // Child ids: 61–63, 69 and 77 are labels, 64 the panel, 65–68 card slots, 80–83 card
        // texts, 20–23 digit groups and 70–72 frames.
        if (widgetId == -31)
        {
            SpriteLoader.cache.releaseBitmap((CacheEntry)data);
            byte[] userInterfaceData = (byte[])((CacheEntry)data).value;
            // The window is built with the caller's listener, not this object, so its widget
            // events go to whoever called start().
            this.scene = GameView.engine.parseWindow(userInterfaceData, this.listener);
            this.titleLabel = ((TextBubble)this.scene.findChildById(61));
            this.costLabel = ((TextBubble)this.scene.findChildById(62));
            this.infoLabel = ((TextBubble)this.scene.findChildById(63));
            this.amountLabel = ((TextBubble)this.scene.findChildById(69));
            this.feeLabel = ((TextBubble)this.scene.findChildById(77));
            this.panel = ((TextBox)this.scene.findChildById(64));
            this.cardSlots = new TextButton[4];
            this.cardTexts = new TextButton[4];
            this.countDigits = new AnimatedSprite[4];
            for (int i = 0; i < 4; i++)
            {
                this.cardSlots[i] = ((TextButton)this.scene.findChildById(i + 65));
                this.cardTexts[i] = ((TextButton)this.scene.findChildById(i + 80));
                this.countDigits[i] = ((AnimatedSprite)this.scene.findChildById(i + 20));
            }
            this.cardFrames = new AnimatedSprite[3];
            for (int i = 0; i < 3; i++) {
                this.cardFrames[i] = ((AnimatedSprite)this.scene.findChildById(i + 70));
            }
            // Message -5 is sent to the new window before refresh() fills it and before it is
            // activated.
            this.scene.handleMessage(0, 0, -5, 0, null);
            refresh();
            GameView.engine.activateWindow(this.scene, true);
            return;
        }
    }
    
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int flags)
    {
        return false;
    }
    
    @Override
    protected final byte update()
    {
        // On first use this asks for layout resource 143, which returns through handleMessage with
        // id -31 addressed to this object.
        if (this.scene == null) {
            GameView.spawnEffect((short)143, (byte)2, (byte)-31, this, (short)0);
        } else if (this.scene.visible) {
            refresh();
            GameView.engine.moveToLayer(this.scene);
        } else {
            Entity.setVisibleRecursive(this.scene, true);
            refresh();
            GameView.engine.activateWindow(this.scene, true);
        }
        return 0;
    }
    
    @Override
    public final int getDefense(Entity entity, short skillId)
    {
        return 0;
    }
    
    @Override
    public final int getSpeed(Entity entity, short debuff)
    {
        return 0;
    }
    
    @Override
    protected final void pause() {}
    
    @Override
    public final int getCritical(Entity entity, short skillId)
    {
        return 0;
    }
    
    @Override
    public final int getDodge(Entity entity, short skillId)
    {
        return 0;
    }
}
