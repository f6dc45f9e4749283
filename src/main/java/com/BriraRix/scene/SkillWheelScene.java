/*
 * Runs a touch panel that shows a ring of skill slots (or, when mode is 1, item slots with
 * counters) and lets the player drag the ring to page through three pages of slotCount entries
 * held in skills. open loads the layout bytes, and handleMessage with what 0 calls draw to build
 * the widgets, queues sprite requests through postEvent and allocates skills. update then binds
 * the current page window firstSlot..lastSlot to the parallel widget arrays. A drag runs through
 * getCritical (highlight, dragState 0), getDefense (start angle), getHitDamage (move elements
 * along the ring, turn the page past a threshold) and getSpeed (snap back). handleMessage with
 * what -7 refreshes cooldown bars and clears highlights and pending snap-backs once 100 ms have
 * passed.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SkillWheelScene extends Action implements MetricsSource {
    /**
     * Selects the layout: 1 builds three visible slots from layout 17 with item counters, and any
     * other value builds four slots from layout 18; many branches test mode == 0 or mode == 1 to
     * pick behaviour.
     */
    byte mode;

    /**
     * Placeholder layer delivered by handleMessage case 1 with index -1; empty slots show it with
     * a frame equal to their visible position.
     */
    SpriteLayer mapLayer;
    /**
     * heroes, heroIcons, heroShadows, heroBodies and heroBars are parallel arrays indexed by
     * visible position 0..slotCount-1, filled by draw from widget ids 2-5, 42-44, 22-25, 32-35 and
     * 12-15; the constructor allocates heroIcons only in mode 1.
     */
    TextButton[] heroes;
    TextButton[] heroIcons;
    TextButton[] heroShadows;
    TextButton[] heroBodies;
    ProgressBar[] heroBars;
    /**
     * Angle of each body's layout position around the ring centre, computed in draw; a drag adds
     * its delta to these.
     */
    double[] heroAngles;
    /**
     * Half-open window of skills shown on the current page, set to rotateIndex * slotCount up to
     * that plus slotCount; for example, mode 0 on page 2 shows entries 8 to 11.
     */
    short firstSlot;
    short lastSlot;
    byte slotCount;
    /**
     * Current page, kept in 0..2 by rotateRing's wrap-around.
     */
    byte rotateIndex;
    /**
     * Toggle buttons with ids 50 and 51, looked up only when mode is not 1; getPower buttons 50
     * and 51 read their frames.
     */
    TextButton leftHero;
    TextButton rightHero;
    // 1 while the ring is not being dragged
    byte dragState;
    /**
     * Set to 1 by rotateRing; once 100 ms have passed since lastRotateTime, the refresh pass (what
     * -7) calls pause to snap elements back and clears it.
     */
    byte rotatePending;
    MainUser sceneConfig;
    /**
     * Ring centre in panel coordinates, set by draw: centerX is the panel height, and centerY is
     * the panel width in mode 0 and 0 in mode 1. The ring math pairs centerX with screenY and
     * centerY with posX.
     */
    short centerX;
    short centerY;
    /**
     * Distance from the ring centre to the centre of the first body, used as the radius for every
     * slot.
     */
    double ringRadius;
    HintThread renderer;
    TextButton heroSlot;
    /**
     * Touch angle recorded by getDefense while a drag is active, subtracted in getHitDamage so
     * that delta measures rotation since then.
     */
    double angleOffset;
    /**
     * Three pages of slotCount entries (9 or 12); null marks an empty slot. originX indexes
     * MainUser.cooldownTimes, frameCount is compared with millisecond differences as the cooldown
     * length, and originY is the sprite id passed to postEvent.
     */
    ImageInfo[] skills;
    /**
     * When the current highlight was set; the refresh pass clears an idle highlight 100 ms after
     * this.
     */
    long lastTargetTime;
    long lastSelectTime;
    long lastRotateTime;
    /**
     * Handle returned when draw schedules this action with the argument 100.
     */
    ScheduledTask camera;
    /**
     * Body currently highlighted with frame 4; clearing a highlight puts it back to frame 3.
     */
    TextButton target;
    Panel owner;
    /**
     * Layout bytes held from open until draw parses them; draw then drops the reference.
     */
    byte[] savedData;


    /**
     * Restarts the cooldown of every visible slot whose skill has the given cooldown id: the
     * current time goes into MainUser.cooldownTimes and the bar drops to 0. The refresh pass then
     * refills the bar, because it only recomputes bars below maxValue. An id of -1 does nothing,
     * and index tracks the visible position while slot walks the page window.
     */
    protected final void resetCooldown(short cooldownId) {
        if(cooldownId != -1) {
            int slot = this.firstSlot;

            for(int index = 0; slot < this.lastSlot; ++slot) {
                if(this.skills[slot] != null && this.skills[slot].originX == cooldownId) {
                    MainUser.cooldownTimes[this.skills[slot].originX] = System.currentTimeMillis();
                    this.heroBars[index].shownValue = 0;
                }

                ++index;
            }

        }
    }

    /**
     * Queues a sprite request on the shared event bus with this scene as owner. index is a visible
     * position or -1 for the placeholder layer, matching how handleMessage case 1 treats the index
     * it receives; id is the resource id.
     */
    private void postEvent(short index, short id) {
        LoadTask task = new LoadTask();
        task.type = 1;
        task.mode = 1;
        task.owner = this;
        task.index = index;
        task.id = id;
        GameScene2.eventBus.enqueue(task);
    }

    /**
     * triggerId selects the layout file (17 or 18) that draw builds the panel from.
     */
    public final void open() {
        // The layout stays in savedData until draw, reached through handleMessage with what 0,
        // parses it.
        this.savedData = GameView.loadFileById(this.triggerId, (byte)9);
        this.handleMessage(0, 0, 0, 0, (Object)null);
    }

    /**
     * Moves to the next or previous page with wrap-around (forward from page 2 goes to 0, backward
     * from 0 goes to 2) and recomputes the window; for example, slotCount 4 on page 1 gives slots
     * 4 up to 8 exclusive. When a body is highlighted, the highlight is dropped and dragState set
     * to 1, which ends the drag so move events are ignored until getCritical starts a new one.
     * update then rebinds the widgets to the new page.
     */
    private void rotateRing(boolean forward) {
        if(forward) {
            ++this.rotateIndex;
            if(this.rotateIndex >= 3) {
                this.rotateIndex = 0;
            }

            this.firstSlot = (short)(this.rotateIndex * this.slotCount);
            this.lastSlot = (short)(this.firstSlot + this.slotCount);
        } else {
            --this.rotateIndex;
            if(this.rotateIndex < 0) {
                this.rotateIndex = 2;
            }

            this.firstSlot = (short)(this.rotateIndex * this.slotCount);
            this.lastSlot = (short)(this.firstSlot + this.slotCount);
        }

        if(this.target != null) {
            this.target.hoverFrame = 3;
            this.target.frame = 3;
            this.dragState = 1;
            this.target = null;
        }

        this.rotatePending = 1;
        this.lastRotateTime = System.currentTimeMillis();
        this.update();
    }

    /**
     * visible and locked change together; getDefense's hit test only considers entities with both
     * set, so disabling also removes the button from that test.
     */
    final void setLeftEnabled(byte enabled) {
        if(enabled == 1) {
            this.leftHero.visible = true;
            this.leftHero.locked = true;
        } else {
            this.leftHero.visible = false;
            this.leftHero.locked = false;
        }

    }

    /**
     * Writes leftHero's frame, which getPower case 50 reads to choose the byte it sends.
     */
    final void setRightEnabled(byte enabled) {
        if(enabled == 1) {
            this.leftHero.frame = 0;
        } else {
            this.leftHero.frame = 1;
        }

    }

    /**
     * Flashes rightHero before setting its frame; getPower case 51 starts auto play on frame 0 and
     * stops it otherwise.
     */
    final void setRightHeroEnabled(byte enabled) {
        if(enabled == 1) {
            flashHero(this.rightHero);
            this.rightHero.frame = 0;
        } else {
            flashHero(this.rightHero);
            this.rightHero.frame = 1;
        }

    }

    // Shifts the button briefly to show it as pressed, then puts it back.
    static void flashHero(TextButton button) {
        button.textY += 2;
        button.textX += 3;
        WidgetGroup group = button.widget;
        short posX = button.posX;
        short screenY = button.screenY;
        short width = button.width;
        short height = button.height;
        // The 150 ms sleep blocks the calling thread between the two redraws, so the shifted text
        // stays on screen for that time.
        group.requestRedrawAll();
        GameView.sleepQuietly(150);
        button.textY -= 2;
        button.textX -= 3;
        WidgetGroup groupAfter = button.widget;
        short posXAfter = button.posX;
        short screenYAfter = button.screenY;
        short widthAfter = button.width;
        short heightAfter = button.height;
        groupAfter.requestRedrawAll();
    }

    /**
     * Shows or hides the whole panel tree rooted at owner; owner is only set by draw, so the panel
     * must be built first.
     */
    public final void setSoundEnabled(boolean soundState) {
        Entity.setVisibleRecursive(this.owner, soundState);
    }

    // Writes the digits of value into the digit strip; unused leading positions are blanked.
    private static void showNumber(TextButton button, int value) {
        // Digits are right-aligned. With three frames and value 7, frames 0 and 1 get source
        // column 10, and frame 2 gets column '7' - 48 = 7, that is srcX 7 * digitWidth. The value
        // is also kept in userData as an Integer, which getPower and refreshSkill read back.
        char[] digits = String.valueOf(value).toCharArray();
        SpriteFrame[] frames = button.sprite.blocks[0][0][0];
        short digitWidth = frames[0].width;
        button.userData = new Integer(value);

        byte digit;
        int frame;
        for(frame = 0; frame < frames.length - digits.length; ++frame) {
            frames[frame].srcX = (short)(digitWidth * 10);
        }

        for(digit = 0; frame < frames.length; ++digit) {
            frames[frame].srcX = (short)((digits[digit] - 48) * digitWidth);
            ++frame;
        }

    }

    /**
     * normalFrame decides what getPower button 1 does outside mode 1: 1 or 3 clears the target and
     * 2 selects the pending one. State 0 stamps lastSelectTime; any other state zeroes it.
     */
    public final void setHeroState(int state) {
        this.heroSlot.normalFrame = (byte)state;
        this.heroSlot.frame = (byte)state;
        if(state == 0) {
            this.lastSelectTime = System.currentTimeMillis();
        } else {
            this.lastSelectTime = 0L;
        }

    }

    // Fast arctangent approximation.
    private static double smoothAngle(double value) {
        // Within [-1, 1] it uses x / (1 + 0.28x²); for example, 1 gives 0.781 against the exact
        // 0.785. Beyond that range it applies atan x = ±π/2 − atan(1/x) with the same form, so 2
        // gives −2/4.28 + π/2 ≈ 1.104. An infinite or NaN argument, as from dividing by a zero
        // touch offset, yields NaN.
        double result;
        if(Math.abs(value) <= 1.0D) {
            result = value / (0.28D * value * value + 1.0D);
        } else {
            result = -value / (value * value + 0.28D);
            if(value < -1.0D) {
                result -= 1.5707963267948966D;
            } else {
                result += 1.5707963267948966D;
            }
        }

        return result;
    }

    /**
     * Only mode 1 allocates heroIcons. Both modes start the window at page 0, and triggerId names
     * the layout that open loads.
     */
    public SkillWheelScene(byte mode) {
        this.mode = mode;
        this.dragState = 1;
        this.rotatePending = 0;
        this.renderer = GameView.touchController;
        if(mode == 1) {
            this.triggerId = 17;
            this.heroes = new TextButton[3];
            this.heroIcons = new TextButton[3];
            this.heroShadows = new TextButton[3];
            this.heroBodies = new TextButton[3];
            this.heroBars = new ProgressBar[3];
            this.heroAngles = new double[3];
            this.firstSlot = 0;
            this.lastSlot = 3;
            this.slotCount = 3;
        } else {
            this.triggerId = 18;
            this.heroes = new TextButton[4];
            this.heroShadows = new TextButton[4];
            this.heroBodies = new TextButton[4];
            this.heroBars = new ProgressBar[4];
            this.heroAngles = new double[4];
            this.firstSlot = 0;
            this.lastSlot = 4;
            this.slotCount = 4;
        }

        this.rotateIndex = 0;
        this.sceneConfig = GameScene2.mapView;
    }

    /**
     * Each result ends in a unit followed by a closing parenthesis, which closes the "(" opened in
     * getPower's cooldown message. For example, 75000 ms is at least 60000 and gives 75000 / 60000
     * = 1 minute plus 15000 / 1000 = 15 seconds, while 1800 ms gives 1 second because the
     * remainder is truncated.
     */
    static String formatDuration(long millis) {
        String text;
        if(millis < 1000L) {
            text = String.valueOf(millis) + "毫秒)";
        } else if(millis < 60000L) {
            text = String.valueOf(millis / 1000L) + "秒)";
        } else {
            text = String.valueOf(millis / 60000L) + "分" + millis % 60000L / 1000L + "秒)";
        }

        return text;
    }

    @Override
    public final int count(int value) {
        return 0;
    }

    /**
     * Drops any highlight without touching dragState and reports 0.
     */
    @Override
    public final int getLevel(Entity entity) {
        if(this.target != null) {
            this.target.hoverFrame = 3;
            this.target.frame = 3;
            this.target = null;
        }

        return 0;
    }

    /**
     * Dispatches a tap by button id: 1 is heroSlot, 50 and 51 are the toggles, and 52 is the
     * view-mode button. Any other id is taken as a slot button whose visible index is id - 2.
     * Every path returns 0.
     */
    @Override
    public final int getPower(Entity entity, short buttonId) {
        switch(buttonId) {
        case 1:
            if(this.mode == 1) {
                // In mode 1, heroSlot is pressed in place with the same 150 ms blocking pause as
                // flashHero but with the vertical shift in the other direction, then the packet
                // buffer is updated.
                TextButton button = this.heroSlot;
                button.textY -= 2;
                button.textX += 3;
                WidgetGroup group = button.widget;
                short posX = button.posX;
                short screenY = button.screenY;
                short width = button.width;
                short height = button.height;
                group.requestRedrawAll();
                GameView.sleepQuietly(150);
                button.textY += 2;
                button.textX -= 3;
                WidgetGroup groupAfter = button.widget;
                short posXAfter = button.posX;
                short screenYAfter = button.screenY;
                short widthAfter = button.width;
                short heightAfter = button.height;
                groupAfter.requestRedrawAll();
                this.sceneConfig.gameUi.packetBuffer.update();
                this.renderer.setMessage("显示聊天对话框");
            } else {
                flashHero(this.heroSlot);
                // Outside mode 1, the action depends on the frame set by setHeroState; frame 0
                // does nothing beyond the flash.
                switch(this.heroSlot.normalFrame) {
                case 0:
                default:
                    break;
                case 1:
                case 3:
                    if(this.sceneConfig.unitSlots[0].pendingEvent != null) {
                        this.sceneConfig.clearTarget();
                    }
                    break;
                case 2:
                    if(this.sceneConfig.unitSlots[0].pendingEvent != null) {
                        this.sceneConfig.selectTarget(this.sceneConfig.unitSlots[0].pendingEvent);
                    }
                }
            }
            break;
        case 50:
            byte[] payload;
            // Each tap sends the byte matching the current frame on route (0, 63, 1) and then
            // flips the frame, so the next tap sends the other byte.
            if(this.leftHero.frame == 0) {
                payload = new byte[]{0};
                GameScene2.connection.sendRoutedPacket((short)0, (short)63, (byte)1, payload);
                flashHero(this.leftHero);
                this.leftHero.frame = 1;
                this.renderer.setMessage("上下马");
            } else {
                payload = new byte[]{1};
                GameScene2.connection.sendRoutedPacket((short)0, (short)63, (byte)1, payload);
                flashHero(this.leftHero);
                this.leftHero.frame = 0;
            }

            this.renderer.setMessage("上下马");
            break;
        case 51:
            // While AutoHangUp.mode is 0, the button opens the settings panel instead of
            // starting or stopping auto play.
            if(AutoHangUp.mode == 0) {
                if(this.sceneConfig.shopPanel == null) {
                    this.sceneConfig.shopPanel = new AutoHangUp();
                }

                this.sceneConfig.shopPanel.update();
                break;
            }

            // This branch reads rightHero's frame but never changes it; setRightHeroEnabled is
            // what sets it.
            if(this.rightHero.frame == 0) {
                this.sceneConfig.autoPlay.start();
            } else {
                this.sceneConfig.autoPlay.stop();
            }

            this.renderer.setMessage("挂机/取消挂机");
            break;
        case 52:
            // Advances the view mode, relays out both side buttons and passes the new mode id to
            // the mini map; entity must be a TextButton for the flash.
            this.sceneConfig.viewMode.next();
            flashHero((TextButton)entity);
            this.sceneConfig.leftButton.layout(false);
            this.sceneConfig.rightButton.layout(false);
            this.sceneConfig.miniMap.setMode(this.sceneConfig.viewMode.current.id);
            break;
        default:
            // Example: button 3 on page 1 of mode 0 gives index 1 and skill skills[4 + 1]. If a
            // highlight is already set, only the drag is ended, and the old highlight stays until
            // the refresh pass times it out. Otherwise body index is highlighted.
            int index = buttonId - 2;
            if(this.target != null) {
                this.dragState = 1;
            } else {
                long now = System.currentTimeMillis();
                this.lastTargetTime = now;
                this.target = this.heroBodies[index];
                this.target.hoverFrame = 4;
                this.target.frame = 4;
                this.dragState = 1;
                this.owner.requestRedrawAll();
            }

            ImageInfo skill = this.skills[this.firstSlot + index];
            if(skill != null) {
                this.renderer.setMessage(skill.name);
                if(this.mode == 1) {
                    // A displayed count of 0, stored by showNumber, blocks use of the item.
                    if(((Integer)this.heroIcons[index].userData).intValue() == 0) {
                        break;
                    }

                    this.sceneConfig.useItem((GroundItem)skill);
                } else {
                    // The selection only changes to a skill whose ready value is 0; in selectMode
                    // 1 that skill also becomes the auto skill.
                    if(skill != this.sceneConfig.selectedSkill && ((DetailedInfo)skill).ready == 0) {
                        this.sceneConfig.selectedSkill = (DetailedInfo)skill;
                        if(this.sceneConfig.selectMode == 1) {
                            this.sceneConfig.autoSkill = (DetailedInfo)skill;
                        }
                    }

                    // Example: cooldown start 10000, frameCount 3000, now 11200. Since 1200 <
                    // 3000, the chat shows the remaining 10000 + 3000 - 11200 = 1800 ms, formatted
                    // as 1 second. Once 3000 ms have passed, the skill is cast with no unit
                    // target.
                    if(System.currentTimeMillis() - MainUser.cooldownTimes[this.skills[this.firstSlot + index].originX] < (long)this.skills[this.firstSlot + index].frameCount) {
                        this.sceneConfig.gameUi.sendChatMessage("技能冷却中..(还需：" + formatDuration(MainUser.cooldownTimes[this.skills[this.firstSlot + index].originX] + (long)this.skills[index + this.firstSlot].frameCount - System.currentTimeMillis()), 0);
                    } else {
                        this.sceneConfig.castSkill((DetailedInfo)skill, (Unit)null);
                    }
                }
            }
        }

        return 0;
    }

    @Override
    public final int getRange(Panel panel, short id) {
        return 0;
    }

    /**
     * Handles a touch move while dragState is not 1. The angle from the ring centre to the touch,
     * minus angleOffset, gives delta, and each body, shadow, icon and bar is placed at
     * heroAngles[slot] + delta on the circle of ringRadius. Beyond ±π/10 (0.314 rad) the page
     * turns. Returns 1 in every case.
     */
    @Override
    public final int getHitDamage(Entity entity, short buttonId, int x, int y) {
        int touchX;
        int touchY;
        double delta;
        double angle;
        double offsetX;
        int slot;
        if(this.dragState != 1) {
            touchX = GameView.touchController.touchX - this.owner.posX;
            touchY = GameView.touchController.touchY - this.owner.posY;
            if(this.mode == 1) {
                // Because mode 1 has centerX = owner.height and centerY = 0, this matches the mode
                // 0 formula below. A zero divisor makes smoothAngle return NaN; the isNaN checks
                // then skip placement and both threshold tests fail, so nothing moves.
                delta = smoothAngle((double)(this.owner.height - touchX) / (double)touchY) - this.angleOffset;
                if(delta != 0.0D) {
                    for(slot = 0; slot < 3; ++slot) {
                        angle = this.heroAngles[slot] + delta;
                        offsetX = this.ringRadius * Math.sin(angle);
                        if(!Double.isNaN(offsetX)) {
                            double offsetY = this.ringRadius * Math.cos(angle);
                            if(!Double.isNaN(offsetY)) {
                                // Each element centre sits ringRadius from the centre: screenY =
                                // centerX − r·sin − half the height, and posX = r·cos − half the
                                // width (centerY is 0 here). Shadows and icons copy the body
                                // position, and bars use half of maxValue as their vertical
                                // offset.
                                this.heroBodies[slot].screenY = (short)((int)((double)this.centerX - offsetX - (double)(this.heroBodies[slot].height / 2)));
                                this.heroBodies[slot].textX = (short)((int)(offsetY - (double)(this.heroBodies[slot].width / 2)));
                                this.heroBodies[slot].posX = this.heroBodies[slot].textX;
                                this.heroShadows[slot].screenY = this.heroBodies[slot].screenY;
                                this.heroShadows[slot].textX = this.heroBodies[slot].textX;
                                this.heroShadows[slot].posX = this.heroBodies[slot].textX;
                                this.heroes[slot].screenY = this.heroBodies[slot].screenY;
                                this.heroes[slot].textX = (short)(this.heroBodies[slot].posX + (this.heroes[slot].width - this.heroes[slot].sprite.startY) / 2);
                                this.heroes[slot].posX = this.heroBodies[slot].posX;
                                this.heroBars[slot].screenY = (short)((int)((double)this.centerX - offsetX - (double)(this.heroBars[slot].maxValue / 2)));
                                this.heroBars[slot].posX = (short)((int)(offsetY - (double)(this.heroBars[slot].width / 2)));
                            }
                        }
                    }
                }

                // In mode 1 a positive delta past the threshold pages backward and a negative one
                // pages forward, the reverse of mode 0 below.
                if(delta >= 0.3141592653589793D) {
                    if(this.target != null) {
                        this.target.hoverFrame = 3;
                        this.target.frame = 3;
                        this.dragState = 1;
                    }

                    this.rotateRing(false);
                } else if(delta <= -0.3141592653589793D) {
                    if(this.target != null) {
                        this.target.hoverFrame = 3;
                        this.target.frame = 3;
                        this.dragState = 1;
                    }

                    this.rotateRing(true);
                }
            } else {
                delta = smoothAngle((double)(this.centerX - touchX) / (double)(this.centerY - touchY)) - this.angleOffset;
                if(delta != 0.0D) {
                    for(slot = 0; slot < 4; ++slot) {
                        angle = this.heroAngles[slot] + delta;
                        offsetX = this.ringRadius * Math.sin(angle);
                        if(!Double.isNaN(offsetX)) {
                            double offsetY = this.ringRadius * Math.cos(angle);
                            if(!Double.isNaN(offsetY)) {
                                this.heroBodies[slot].screenY = (short)((int)((double)this.centerX - offsetX - (double)(this.heroBodies[slot].height / 2)));
                                this.heroBodies[slot].textX = (short)((int)((double)this.centerY - offsetY - (double)(this.heroBodies[slot].width / 2)));
                                this.heroBodies[slot].posX = this.heroBodies[slot].textX;
                                this.heroShadows[slot].screenY = this.heroBodies[slot].screenY;
                                this.heroShadows[slot].textX = this.heroBodies[slot].textX;
                                this.heroShadows[slot].posX = this.heroBodies[slot].textX;
                                this.heroes[slot].screenY = this.heroBodies[slot].screenY;
                                this.heroes[slot].textX = (short)(this.heroBodies[slot].posX + (this.heroes[slot].width - this.heroes[slot].sprite.startY) / 2);
                                this.heroes[slot].posX = this.heroBodies[slot].posX;
                                this.heroBars[slot].screenY = (short)((int)((double)this.centerX - offsetX - (double)(this.heroBars[slot].maxValue / 2)));
                                this.heroBars[slot].posX = (short)((int)((double)this.centerY - offsetY - (double)(this.heroBars[slot].width / 2)));
                            }
                        }
                    }
                }

                if(delta >= 0.3141592653589793D) {
                    if(this.target != null) {
                        this.target.hoverFrame = 3;
                        this.target.frame = 3;
                        this.dragState = 1;
                    }

                    this.rotateRing(true);
                } else if(delta <= -0.3141592653589793D) {
                    if(this.target != null) {
                        this.target.hoverFrame = 3;
                        this.target.frame = 3;
                        this.dragState = 1;
                    }

                    this.rotateRing(false);
                }
            }
        }

        return 1;
    }

    /**
     * Touch release ends a drag and snaps every element back to the positions recorded in draw.
     */
    @Override
    public final int getSpeed(Entity entity, short buttonId) {
        // A release while dragState is already 1 does nothing here; after a page turn the refresh
        // pass does the snap-back through rotatePending.
        if(this.dragState != 1) {
            this.pause();
            this.dragState = 1;
        }

        return 1;
    }

    @Override
    public final int getDodge(Entity entity, short buttonId) {
        return 0;
    }

    @Override
    public final byte evaluate(int x, int y, byte flag) {
        return 0;
    }

    /**
     * Binds each visible position to skills[firstSlot + position]. It compares the entry with the
     * reference stored in heroes[position].userData, so only changed slots are rebuilt. Returns 0
     * after a full redraw.
     */
    @Override
    protected final byte update() {
        long now = System.currentTimeMillis();
        int slot = this.firstSlot;

        for(int index = 0; slot < this.lastSlot; ++slot) {
            if(this.skills[slot] != this.heroes[index].userData) {
                this.heroes[index].userData = this.skills[slot];
                // An emptied slot releases its cached sprite. In mode 0 it also releases the bar's
                // cached sprite; in mode 1 it blanks the counter by pointing every digit at column
                // 10. It then fills the bar and shows the placeholder layer. If mapLayer has not
                // arrived yet, the sprite is null, and handleMessage case 1 with index -1 fills it
                // later.
                if(this.skills[slot] == null) {
                    if(this.heroes[index].cacheEntry != null) {
                        SpriteLoader.cache.releaseSprite(this.heroes[index].cacheEntry);
                        this.heroes[index].cacheEntry = null;
                        if(this.mode == 0) {
                            if(this.heroBars[index].userData != null) {
                                SpriteLoader.cache.releaseSprite((CacheEntry)this.heroBars[index].userData);
                                this.heroBars[index].userData = null;
                            }
                        } else {
                            SpriteFrame[] frames = this.heroIcons[index].sprite.blocks[0][0][0];
                            short digitWidth = frames[0].width;

                            for(int frame = 0; frame < frames.length; ++frame) {
                                frames[frame].srcX = (short)(digitWidth * 10);
                            }
                        }

                        this.heroBars[index].shownValue = this.heroBars[index].maxValue;
                    }

                    this.heroes[index].sprite = this.mapLayer;
                    this.heroes[index].layout(false);
                    this.heroes[index].hoverFrame = (byte)index;
                    this.heroes[index].normalFrame = (byte)index;
                    this.heroes[index].frame = (byte)index;
                } else {
                    // A new entry releases the old sprite and requests its own with originY;
                    // handleMessage case 1 installs the result for this index.
                    if(this.heroes[index].cacheEntry != null) {
                        SpriteLoader.cache.releaseSprite(this.heroes[index].cacheEntry);
                        this.heroes[index].cacheEntry = null;
                        this.heroBars[index].shownValue = this.heroBars[index].maxValue;
                    }

                    this.postEvent((short)index, this.skills[slot].originY);
                    if(this.mode == 1) {
                        // In mode 1 the entry is replaced by the first found item of the same type
                        // (frameWidth), and the counter shows how many were found.
                        GroundItem[] found = new GroundItem[1];
                        short count = this.sceneConfig.gameUi.findItemsOfType(this.skills[slot].frameWidth, found);
                        if(found[0] != null) {
                            this.skills[slot] = found[0];
                        }

                        showNumber(this.heroIcons[index], (int)count);
                    }

                    // Bar fill is proportional to the elapsed cooldown: maxValue 40 with 1500 of
                    // 3000 ms elapsed gives 40 * 1500 / 3000 = 20.
                    if(now - MainUser.cooldownTimes[this.skills[slot].originX] < (long)this.skills[slot].frameCount) {
                        this.heroBars[index].shownValue = (short)((int)(this.heroBars[index].maxValue * (now - MainUser.cooldownTimes[this.skills[slot].originX]) / this.skills[slot].frameCount));
                    } else {
                        this.heroBars[index].shownValue = this.heroBars[index].maxValue;
                    }
                }
            } else {
                this.heroBars[index].shownValue = this.heroBars[index].maxValue;
            }

            ++index;
        }

        this.owner.requestRedrawAll();
        return 0;
    }

    @Override
    public final void dispose() {}

    /**
     * Handles touch down. With no drag active, it walks the panel's entities from
     * owner.firstChild, following each entity's parent field as the next link. The first visible,
     * locked entity whose bounds contain the touch (edges inclusive) gets focus and an update.
     * Once getCritical has set dragState 0, it instead records the start angle in angleOffset.
     * Returns 1 in both cases.
     */
    @Override
    public final int getDefense(Entity entity, short buttonId) {
        if(this.dragState == 1) {
            Entity child = this.owner.firstChild;
            short touchY = GameView.touchController.touchY;

            short touchX;
            for(touchX = GameView.touchController.touchX; child != null; child = (Entity)child.parent) {
                if(child.visible && child.locked) {
                    if(child.offsetY <= touchY && child.offsetY + child.boundHeight >= touchY) {
                        if(child.offsetX <= touchX && child.offsetX + child.boundWidth >= touchX) {
                            this.owner.focusedChild = child;
                            child.update();
                            break;
                        }
                    }
                }
            }

            if(this.dragState == 1) {
                return 1;
            }
        }

        short touchX = (short)(GameView.touchController.touchX - this.owner.posX);
        short touchY = (short)(GameView.touchController.touchY - this.owner.posY);
        if(this.mode == 1) {
            // Mode 1 divides by touchY alone because centerY is 0 there.
            this.angleOffset = smoothAngle((double)(this.centerX - touchX) / touchY);
        } else {
            this.angleOffset = smoothAngle((double)(this.centerX - touchX) / (double)(this.centerY - touchY));
        }

        return 1;
    }

    /**
     * Builds the panel from savedData and wires the widgets by id: 1 is heroSlot and 2-4 (plus 5
     * outside mode 1) are icons. Bars are those ids plus 10, shadows plus 20 and bodies plus 30;
     * counters 42-44 exist in mode 1 and toggles 50-51 otherwise. canvas, paint and page are not
     * read, and it returns false.
     */
    @Override
    public final boolean draw(Canvas canvas, Paint paint, int page) {
        int index;
        int id;
        int slot;
        this.owner = GameView.engine.parseWindow(this.savedData, this);
        this.heroSlot = (TextButton)this.owner.findChildById(1);
        index = 0;

        for(id = 2; id < 5; ++id) {
            this.heroes[index] = (TextButton)this.owner.findChildById(id);
            // A positive pendingAction on a layout icon is a sprite id to request for that
            // position; clearing it keeps it from being requested again by a later draw.
            if(this.heroes[index].pendingAction > 0) {
                this.postEvent((short)index, this.heroes[index].pendingAction);
            }

            this.heroes[index].pendingAction = 0;
            this.heroBars[index] = (ProgressBar)this.owner.findChildById(id + 10);
            this.heroShadows[index] = (TextButton)this.owner.findChildById(id + 20);
            this.heroBodies[index] = (TextButton)this.owner.findChildById(id + 30);
            ++index;
        }

        if(this.mode == 0) {
            this.heroes[3] = (TextButton)this.owner.findChildById(5);
            this.heroBars[3] = (ProgressBar)this.owner.findChildById(15);
            this.heroShadows[3] = (TextButton)this.owner.findChildById(25);
            this.heroBodies[3] = (TextButton)this.owner.findChildById(35);
            if(this.heroes[3].pendingAction > 0) {
                this.postEvent((short)3, this.heroes[3].pendingAction);
            }

            this.heroes[3].pendingAction = 0;
        }

        this.owner.handleMessage(0, 0, -5, 0, null);
        if(this.mode == 1) {
            for(id = 42; id < 45; ++id) {
                this.heroIcons[id - 42] = (TextButton)this.owner.findChildById(id);
                this.heroIcons[id - 42].sprite = GameView.uiImages.copy();
                this.heroIcons[id - 42].layout(false);
            }
        } else {
            this.leftHero = (TextButton)this.owner.findChildById(50);
            this.rightHero = (TextButton)this.owner.findChildById(51);
        }

        if(this.owner.targetX > this.owner.height) {
            this.owner.targetX = this.owner.height;
        }

        this.centerX = this.owner.height;
        double distanceY;
        double distanceX;
        // Example for mode 0: panel width 200 and height 150, with body 0 at posX 120, width 40,
        // posY 80 and height 40. The distances are 200 − 140 = 60 and 150 − 100 = 50, so
        // ringRadius = √(3600 + 2500) ≈ 78.1.
        if(this.mode == 1) {
            this.centerY = 0;
            distanceY = (double)(this.heroBodies[0].posX + this.heroBodies[0].width / 2);
            distanceX = (double)(this.heroBodies[0].posY + this.heroBodies[0].height / 2);
            this.ringRadius = Math.sqrt(distanceY * distanceY + distanceX * distanceX);
        } else {
            this.centerY = this.owner.width;
            distanceY = (double)(this.centerY - (this.heroBodies[0].posX + this.heroBodies[0].width / 2));
            distanceX = (double)(this.centerX - (this.heroBodies[0].posY + this.heroBodies[0].height / 2));
            this.ringRadius = Math.sqrt(distanceY * distanceY + distanceX * distanceX);
        }

        // Records each element's layout position in initX/initY for pause, and each body's base
        // angle using the same centre convention as the drag math.
        for(slot = 0; slot < this.slotCount; ++slot) {
            this.heroBars[slot].shownValue = this.heroBars[slot].maxValue;
            this.heroBars[slot].initY = this.heroBars[slot].screenY;
            this.heroBars[slot].initX = this.heroBars[slot].posX;
            this.heroBodies[slot].initY = this.heroBodies[slot].screenY;
            this.heroBodies[slot].initX = this.heroBodies[slot].posX;
            this.heroShadows[slot].initY = this.heroShadows[slot].screenY;
            this.heroShadows[slot].initX = this.heroShadows[slot].posX;
            this.heroes[slot].initY = this.heroes[slot].screenY;
            this.heroes[slot].initX = this.heroes[slot].posX;
            if(this.mode == 1) {
                this.heroAngles[slot] = smoothAngle((double)(this.centerX - (this.heroBodies[slot].initY + this.heroBodies[slot].height / 2)) / (double)(this.heroBodies[slot].initX + this.heroBodies[slot].width / 2));
            } else {
                this.heroAngles[slot] = smoothAngle((double)(this.centerX - (this.heroBodies[slot].initY + this.heroBodies[slot].height / 2)) / (double)(this.centerY - (this.heroBodies[slot].initX + this.heroBodies[slot].width / 2)));
            }
        }

        GameView.engine.addToLayer(this.owner);
        // With savedData released, draw needs a fresh open before it can run again.
        this.savedData = null;
        this.camera = GameScene2.imageCacheA.schedule(this, 100);
        if(this.mode == 0) {
            // In mode 0, heroSlot starts on frame 0 with lastSelectTime stamped.
            this.setHeroState(0);
        }

        return false;
    }

    /**
     * Starts a drag on a slot: buttonId % 10 − 2 maps ids such as 32-35 to positions, so 33 gives
     * 1. Only entities of kind −62 with a non-negative index qualify. The previous highlight is
     * reset, body index becomes target with frame 4, and dragState 0 enables getDefense's angle
     * capture and getHitDamage's movement. Returns 1 in every case.
     */
    @Override
    public final int getCritical(Entity entity, short buttonId) {
        int index = buttonId % 10 - 2;
        if(index >= 0 && entity.kind == -62) {
            if(this.target != null) {
                this.target.hoverFrame = 3;
                this.target.frame = 3;
            }

            long now = System.currentTimeMillis();
            this.lastTargetTime = now;
            this.target = this.heroBodies[index];
            this.target.hoverFrame = 4;
            this.target.frame = 4;
            this.dragState = 0;
            this.owner.requestRedrawAll();
        }

        return 1;
    }

    /**
     * For each visible slot holding an item of type itemId, it recounts that type and swaps in the
     * first found item. The counter is redrawn only when the count differs from the one kept in
     * heroIcons userData. Does nothing before draw has set owner.
     */
    public final void refreshSkill(short itemId) {
        if(this.owner != null) {
            GroundItem[] found = new GroundItem[1];
            int slot = this.firstSlot;

            for(int index = 0; slot < this.lastSlot; ++slot) {
                if(this.skills[slot] != null && this.skills[slot].frameWidth == itemId) {
                    short count = this.sceneConfig.gameUi.findItemsOfType(itemId, found);
                    if(found[0] != null) {
                        this.skills[slot] = found[0];
                    }

                    if(((Integer)this.heroIcons[index].userData).intValue() != count) {
                        showNumber(this.heroIcons[index], (int)count);
                    }
                }

                ++index;
            }

        }
    }

    /**
     * Restores initX/initY for bodies, shadows, icons and bars, and recomputes each icon's text
     * offset from the restored posX; getSpeed calls it at drag end and the refresh pass after a
     * page turn.
     */
    @Override
    protected final void pause() {
        for(int index = 0; index < this.slotCount; ++index) {
            this.heroBodies[index].screenY = this.heroBodies[index].initY;
            this.heroBodies[index].textX = this.heroBodies[index].initX;
            this.heroBodies[index].posX = this.heroBodies[index].initX;
            this.heroShadows[index].screenY = this.heroShadows[index].initY;
            this.heroShadows[index].posX = this.heroShadows[index].initX;
            this.heroShadows[index].textX = this.heroShadows[index].initX;
            this.heroes[index].screenY = this.heroes[index].initY;
            this.heroes[index].posX = this.heroes[index].initX;
            this.heroes[index].textX = (short)(this.heroes[index].posX + (this.heroes[index].width - this.heroes[index].sprite.startY) / 2);
            this.heroBars[index].screenY = this.heroBars[index].initY;
            this.heroBars[index].posX = this.heroBars[index].initX;
        }

    }

    /**
     * The speech box is placed at half the screen width, halfway between the bottom bar's top and the screen
     * bottom.
     */
    public final void showSpeech(DetailedInfo skill, String text) {
        this.renderer.setMessage(text, (short)(GameView.screenWidth / 2), (short)((GameView.screenHeight + this.sceneConfig.bottomBar.top) / 2));
        this.renderer.skillSlot = skill;
        this.renderer.phase = 1;
        this.renderer.setBaseTile((byte)4);
    }

    /**
     * Only what values -7, 0 and 1 are handled; every other value is ignored.
     */
    @Override
    protected final void handleMessage(int arg, int index, int what, int extra, Object data) {
        switch(what) {
        case -7: {
            // Refresh pass: a bar is only recomputed while it is below maxValue, so a full bar
            // stays full until resetCooldown or update lowers it. Empty slots are skipped, and the
            // bar index runs alongside the slot window.
            int bar = 0;
            long now = System.currentTimeMillis();
            int slot = this.firstSlot;

            while(slot < this.lastSlot) {
                if(this.skills[slot] != null && this.heroBars[bar].shownValue != this.heroBars[bar].maxValue) {
                    long elapsed = now - MainUser.cooldownTimes[this.skills[slot].originX];
                    if(elapsed >= (long)this.skills[slot].frameCount) {
                        this.heroBars[bar].shownValue = this.heroBars[bar].maxValue;
                    } else {
                        this.heroBars[bar].shownValue = (short)((int)(elapsed * this.heroBars[bar].maxValue / this.skills[slot].frameCount));
                    }
                }

                ++slot;
                ++bar;
            }

            // A highlight left by a tap (dragState 1) is cleared once 100 ms have passed since it
            // was set.
            if(this.dragState == 1 && this.target != null && now - this.lastTargetTime >= 100L) {
                this.target.hoverFrame = 3;
                this.target.frame = 3;
                this.target = null;
            }

            if(this.rotatePending == 1 && now - this.lastRotateTime >= 100L) {
                this.pause();
                this.rotatePending = 0;
            }

            this.owner.requestRedrawAll();
            return;
        }
        // Setup runs once per open(): draw builds the panel, and index -1 requests the shared
        // placeholder layer. The skill array holds three pages (9 or 12 entries). It is only
        // allocated, and the server only asked for slots, if it does not exist yet.
        case 0:
            this.draw((Canvas)null, (Paint)null, (int)this.rotateIndex);
            this.postEvent((short)-1, (short)20005);
            if(this.skills == null) {
                GameScene2.connection.sendByteC(this.mode);
                if(this.mode == 1) {
                    this.skills = new ImageInfo[9];
                } else {
                    this.skills = new ImageInfo[12];
                }
            }

            // update then binds the current page's entries to the widgets draw just built.
            this.update();
            return;
        case 1: {
            CacheEntry message = (CacheEntry)data;
            // The cache entry is kept in cacheEntry so update or resetSlots can release it later;
            // frame 0 shows the loaded image.
            if(index != -1) {
                this.heroes[index].sprite = (SpriteLayer)message.value;
                this.heroes[index].cacheEntry = message;
                this.heroes[index].hoverFrame = 0;
                this.heroes[index].normalFrame = 0;
                this.heroes[index].frame = 0;
                this.heroes[index].layout(true);
            } else {
                // Index −1 stores the placeholder layer and gives it to every visible icon that
                // still has no sprite.
                int hero = 0;
                this.mapLayer = (SpriteLayer)message.value;
                int slot = this.firstSlot;

                while(slot < this.lastSlot) {
                    if(this.heroes[hero].sprite == null) {
                        this.heroes[hero].sprite = this.mapLayer;
                        this.heroes[hero].layout(false);
                        this.heroes[hero].hoverFrame = (byte)hero;
                        this.heroes[hero].normalFrame = (byte)hero;
                        this.heroes[hero].frame = (byte)hero;
                    }

                    ++slot;
                    ++hero;
                }
            }
            return;
        }
        default:
        }
    }

    /**
     * Empties all three pages and unbinds the visible icons, releasing cached sprites as update
     * does for an emptied slot. Setting userData to null matches the nulled entries, so a later
     * update leaves these slots alone until an entry is stored. Needs owner from draw.
     */
    public final void resetSlots() {
        int index = 0;

        while(index < this.skills.length) {
            this.skills[index] = null;
            ++index;
        }

        for(index = 0; index < this.slotCount; ++index) {
            this.heroes[index].userData = null;
            if(this.heroes[index].cacheEntry != null) {
                SpriteLoader.cache.releaseSprite(this.heroes[index].cacheEntry);
                this.heroes[index].cacheEntry = null;
                SpriteFrame[] frames;
                int digitWidth;
                int frame;
                if(this.mode == 0) {
                    if(this.heroBars[index].userData != null) {
                        SpriteLoader.cache.releaseSprite((CacheEntry)this.heroBars[index].userData);
                        this.heroBars[index].userData = null;
                    }
                } else {
                    frames = this.heroIcons[index].sprite.blocks[0][0][0];
                    digitWidth = frames[0].width;

                    for(frame = 0; frame < frames.length; ++frame) {
                        frames[frame].srcX = (short)(digitWidth * 10);
                    }
                }

                this.heroBars[index].shownValue = this.heroBars[index].maxValue;
            }

            this.heroes[index].sprite = this.mapLayer;
            this.heroes[index].layout(false);
            this.heroes[index].hoverFrame = (byte)index;
            this.heroes[index].normalFrame = (byte)index;
            this.heroes[index].frame = (byte)index;
        }

        this.owner.requestRedrawAll();
    }
}
