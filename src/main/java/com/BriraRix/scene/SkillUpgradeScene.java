/*
 * Builds the skill window for the player's career and fills one row per skill across three tabs,
 * using the player's skillBar and level. update requests layout resource careerIndex + 30 the
 * first time; handleMessage (code -31) parses it and builds a ScreenState per row in skills, and
 * later updates only show or raise the page. A tap on a row opens the shared SkillDetailScene with
 * that row's skill and state, and a tap on a kind -53 widget sends a request. getRange releases
 * the page, rows and detail scene, and handleMessage creates a new detail scene when needed.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Skill screen listing the skills on three tabs.
 * Each entry can be learned or upgraded once the required level is reached;
 * tapping an entry opens SkillDetailScene.
 */
public final class SkillUpgradeScene extends Action implements MetricsSource {
    TabPanel panel;
    ScreenState[] skills;
    TextBubble levelText;
    GameScene2 callback;
    Panel page;
    MainUser data;
    SkillDetailScene detail;

    public SkillUpgradeScene(MainUser state) {
        this.data = state;
        this.page = null;
        this.callback = GameView.engine;
        this.detail = new SkillDetailScene();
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
        // Teardown drops the page, the rows, the detail scene and the message handler's help
        // panel, so the next update finds page null and rebuilds.
        this.skills = null;
        this.page = null;
        this.panel = null;
        this.levelText = null;
        this.detail = null;
        this.callback.messageHandler.helpPanel = null;
        return 0;
    }

    @Override
    public final int getLevel(Entity clickedObj) {
        return 0;
    }

    @Override
    public final int getPower(Entity clickedObj, short buttonId) {
        switch (clickedObj.kind) {
            case -102:
                // buttonId is 1-based: button 3 shows skillBar[2] with skills[2], and that skill
                // is null for an unlearned row.
                this.detail.show(this.data.skillBar[buttonId - 1], this.skills[buttonId - 1]);
                break;
            case -53:
                // Sends the widget's trigger id minus one as one byte on route 0/7.
                byte[] request = new byte[]{(byte) (clickedObj.widget.triggerId - 1)};
                GameScene2.connection.sendRoutedPacket((short) 0, (short) 7, (byte) 1, request);
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public final int getHitDamage(Entity clickedObj, short buttonId, int deltaX, int deltaY) {
        if (clickedObj.kind == -102) {
            // A drag on a row scrolls the current tab by deltaY and returns 1.
            this.panel.currentChild.applyScrollDelta(deltaY);
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final void dispose() {
    }

    @Override
    protected final void handleMessage(int x, int y, int what, int extra, Object payload) {
        switch (what) {
            case -31:
                CacheEntry cached = (CacheEntry) payload;
                byte[] layoutData = (byte[]) cached.value;
                short level = this.data.level;
                this.page = GameView.engine.parseWindow(layoutData, this);
                if (this.detail == null) {
                    this.detail = new SkillDetailScene();
                }
                this.page.handleMessage(0, 0, -5, 0, (Object) null);
                this.levelText = (TextBubble) this.page.findChildById(1);
                // This text shows skill points, not the level.
                this.levelText.lines[0] = String.valueOf(this.data.skillPoints);
                this.panel = (TabPanel) this.page.findChildById(2);
                // The page's first user byte gives the total row count, and each tab's first user
                // byte gives that tab's own count.
                this.skills = new ScreenState[((byte[]) this.page.userData)[0]];
                int skillIndex = 0;

                for (int tab = 0; tab < 3; ++tab) {
                    Panel tabPage = this.panel.children[tab];
                    byte tabCount = ((byte[]) tabPage.userData)[0];

                    // skillIndex keeps counting across tabs, so rows are found by ids skillIndex +
                    // 1: with tabs of 4, 3 and 5 rows, the second tab holds ids 5 to 7. Both
                    // counters step once per row.
                    for (int row = 0; row < tabCount; ++skillIndex) {
                        ScreenState state = new ScreenState();
                        Creature rowPanel = (Creature) tabPage.findChildById(skillIndex + 1);
                        state.input = rowPanel;
                        state.layer = (AnimatedSprite) rowPanel.findChildById(0);
                        state.button = (TextButton) rowPanel.findChildById(1);
                        state.anim = (TextBubble) rowPanel.findChildById(2);
                        state.anim2 = (TextBubble) rowPanel.findChildById(3);
                        state.layer2 = (AnimatedSprite) rowPanel.findChildById(4);
                        state.tag = (ProgressBar) rowPanel.findChildById(5);
                        // For a learned skill, the level text is coloured by tint / 2: tint 7 uses
                        // channelColors[3] and reads "7级", and tint 10 adds the full mark.
                        if (this.data.skillBar[skillIndex] != null) {
                            state.anim.color = GameConstants.statusColors[0];
                            state.anim2.color = GameConstants.channelColors[this.data.skillBar[skillIndex].tint / 2];
                            if (this.data.skillBar[skillIndex].tint == 10) {
                                state.anim2.lines[0] = String.valueOf(this.data.skillBar[skillIndex].tint) + "级【满】";
                            } else {
                                state.anim2.lines[0] = String.valueOf(this.data.skillBar[skillIndex].tint) + "级";
                            }

                            state.button.frame = 0;
                            // The upgrade badge shows only once the player's level reaches the
                            // skill's padY.
                            if (level >= this.data.skillBar[skillIndex].padY) {
                                state.layer2.clipping = true;
                                state.layer2.visible = true;
                                state.layer2.label = "升级";
                            } else {
                                state.layer2.visible = false;
                                state.layer2.clipping = false;
                            }

                            state.layer.frameIndexes[0] = 7;
                        } else {
                            // An unlearned skill gets the learn badge and frame 7 only when the
                            // level reaches the first user byte of its level text; otherwise it
                            // gets frame 0 and the badge is left untouched.
                            if (level >= ((byte[]) state.anim2.userData)[0]) {
                                state.anim.color = GameConstants.statusColors[1];
                                state.layer2.visible = true;
                                state.layer2.clipping = true;
                                state.layer2.label = "学习";
                                state.layer.frameIndexes[0] = 7;
                            } else {
                                state.layer.frameIndexes[0] = 0;
                            }

                            state.button.frame = 1;
                        }

                        this.skills[skillIndex] = state;
                        ++row;
                    }
                }

                this.callback.activateWindow(this.page, true);
            default:
        }
    }

    @Override
    public final boolean draw(Canvas canvas, Paint paint, int screenW) {
        return false;
    }

    @Override
    protected final byte update() {
        if (this.page == null) {
            // Career index 2 requests resource 32; a negative index shows a notice that no skills
            // are available instead.
            if (this.data.careerIndex >= 0) {
                GameView.spawnEffect(this.data.careerIndex + 30, (byte) 2, (byte) -31, this, (short) 0);
            } else {
                MessageDialog.showInSlot("提示", "您目前还没可用的技能！", (byte) -1);
            }
        } else if (this.page.visible) {
            // An already built page is raised when visible; otherwise it is made visible and
            // activated again.
            this.callback.moveToLayer(this.page);
        } else {
            Entity.setVisibleRecursive(this.page, true);
            this.callback.activateWindow(this.page, true);
        }

        return 0;
    }

    @Override
    public final int getDefense(Entity clickedObj, short buttonId) {
        // A press on a row marks the current tab pressed, and getSpeed resets it on release.
        if (clickedObj.kind == -102) {
            this.panel.currentChild.pressed = true;
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public final int getSpeed(Entity clickedObj, short buttonId) {
        if (clickedObj.kind == -102) {
            this.panel.currentChild.resetPress();
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    protected final void pause() {
    }

    @Override
    public final int getCritical(Entity clickedObj, short buttonId) {
        return 0;
    }

    /**
     * Does nothing before the first build or after getRange, since page is null then.
     */
    public final void refreshLevel() {
        if (this.page != null) {
            this.levelText.lines[0] = String.valueOf(this.data.skillPoints);
            this.page.requestRedrawAll();
        }
    }

    @Override
    public final int getDodge(Entity clickedObj, short buttonId) {
        return 0;
    }
}
