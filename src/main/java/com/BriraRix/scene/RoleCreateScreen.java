/*
 * Runs the character-creation window as one shared instance. show builds it from layout file 5,
 * loads the sprite, button and background images its children name, hides the role selection
 * scene, and preselects a random gender and class by calling getPower with each chosen button's
 * triggerId. Action 22 checks the typed name, derives gender and class from the button states and
 * sends them to the server along with this object. Action 50 closes the window and returns to role
 * selection. count shows an error for codes 1 and 2, and getRange releases all references,
 * including the shared instance.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class RoleCreateScreen extends Action implements MetricsSource {
    public static RoleCreateScreen current;

    AnimatedSprite panel;
    Panel layer;
    TextButton[] sexButtons;
    TextButton[] classButtons;
    TextBox nameField;
    TextButton modeToggle;

    /**
     * Writes the flag into the panel sprite's locked field. It is set to false before a creation
     * request and back to true in count.
     */
    public static void setPanelVisible(boolean visible) {
        if (current != null)
            current.panel.locked = visible;
    }

    public static void show() {
        // The previous instance's window is disposed before a fresh instance replaces it.
        if (current != null)
            current.dispose();
        current = new RoleCreateScreen();
        current.handleMessage(0, 0, 0, 0, null);
    }

    public static void hide() {
        if (current != null)
            current.dispose();
    }

    @Override
    public final int getPower(Entity entity, short action) {
        byte slot, gender, i;
        // Actions whose entity is the window itself are ignored.
        if (entity == layer)
            return 0;
        switch (action) {
            case 1:
                // Action 1 selects button 0 and sets modeToggle to frame 0; action 2 does the
                // opposite. That frame later decides the gender sent: frame 0 gives 2 and frame 1
                // gives 1.
                sexButtons[1].tapFrame = 0;
                sexButtons[1].frameIndex = 0;
                sexButtons[0].tapFrame = 1;
                sexButtons[0].frameIndex = 1;
                modeToggle.normalFrame = (byte) 0;
                modeToggle.frame = (byte) 0;
                return 1;
            case 2:
                sexButtons[1].tapFrame = 1;
                sexButtons[1].frameIndex = 1;
                sexButtons[0].tapFrame = 0;
                sexButtons[0].frameIndex = 0;
                modeToggle.normalFrame = (byte) 1;
                modeToggle.frame = (byte) 1;
                return 1;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
                // Radio behaviour: all class buttons are cleared, then the one at action - 11 is
                // set, so action 13 selects index 2.
                for (i = 0; i < classButtons.length; i++) {
                    classButtons[i].tapFrame = 0;
                    classButtons[i].frameIndex = 0;
                }
                classButtons[action - 11].tapFrame = 1;
                classButtons[action - 11].frameIndex = 1;
                return 1;
            case 22:
                // Length is counted in UTF-16 units. This check also guarantees that chars[1]
                // exists for the prefix test below.
                if (nameField.name.length() > 8 || nameField.name.length() < 2) {
                    MessageDialog.showInSlot("错误", "名字错误（名字规范：2-8个中文或英文字符，不能包含不可见字符，标点符号，特殊名称等)", (byte) 0);
                    return 0;
                }
                String naming = nameField.name;
                char[] chars = naming.toCharArray();
                boolean naming_extra = true;
                // reject invisible characters and punctuation
                for (i = 0; i < chars.length; i++) {
                    // Space, control characters below 32 and code 127 fail, as does any ASCII or
                    // full-width punctuation in the list. One bad character makes the whole name
                    // fail.
                    if (chars[i] > 32 && chars[i] != 127) {
                        char[] allow_ming = "`~!@#$%^&*()_+={[}]|\\;:'\"<,>.?/，＜．＞／？＇＂；：｜＼｝］｛［＋＝）（＊＆＾％＄＃＠！～｀".toCharArray();
                        boolean allow_flag = true;
                        for (int j = 0; j < allow_ming.length; j++)
                            if (chars[i] == allow_ming[j])
                                allow_flag = false;
                        naming_extra = naming_extra && allow_flag;
                    } else {
                        naming_extra = false;
                    }
                }
                // Also rejected: a name that starts with a specific two-character sequence, or one
                // that contains any of three reserved words.
                if (!naming_extra || ((chars[0] == 31649 && chars[1] == 29702) || naming.indexOf("管理员") >= 0 || naming.indexOf("石勒大帝") >= 0 || naming.indexOf("网管") >= 0)) {
                    MessageDialog.showInSlot("错误", "名字错误（名字规范：2-8个中文或英文字符，不能包含不可见字符，标点符号，特殊名称等)", (byte) 0);
                    return 0;
                }
                setPanelVisible(false);
                gender = (byte) (modeToggle.frame == 0 ? 2 : 1);
                // The class slot is one-based: the first class button showing frame 1 gives its
                // index plus one, and 1 is the default if none does. Example: a selected button 3
                // sends slot 4.
                slot = 1;
                for (int j = 0; j < 6; j++) {
                    if (classButtons[j].frameIndex == 1) {
                        slot = (byte) (j + 1);
                        break;
                    }
                }
                GameScene2.connection.sendServerLogin(nameField.name, gender, slot, this);
                return 1;
        }
        // Reached only by actions outside the switch cases, since each case returns. The back
        // action marks its button pressed, closes this window, re-enables the role slots and gives
        // touch focus back to the role selection scene.
        if (action == 50) {
            ((TextButton) entity).frameIndex = (byte) 1;
            MapScene.refreshSprite((TextButton) entity);
            dispose();
            RoleSelectScene.setSlotsEnabled(true);
            RoleSelectScene.instance.scene.visible = true;
            GameView.touchController.target = RoleSelectScene.instance.scene;
            return 1;
        }
        return 1;
    }

    @Override
    public final int count(int i) {
        // Restores the panel flag for any code; only codes 1 and 2 also show a dialog.
        setPanelVisible(true);
        switch (i) {
            case 1:
                MessageDialog.showInSlot("出错啦", "创建角色超时了!请重试", (byte) 1);
                break;
            case 2:
                MessageDialog.showInSlot("出错啦", "创建角色失败，请检查您的网络", (byte) 1);
                break;
        }
        return 1;
    }

    @Override
    public final int getRange(Panel panel, short skillId) {
        layer = null;
        modeToggle = null;
        nameField = null;
        this.panel = null;
        sexButtons = null;
        classButtons = null;
        // Clearing current keeps setPanelVisible from reaching a panel that is now null.
        current = null;
        return 1;
    }

    @Override
    public final int getLevel(Entity entity) {
        return 1;
    }

    @Override
    public final int getDodge(Entity entity, short attackType) {
        return 1;
    }

    @Override
    public final int getCritical(Entity entity, short attackType) {
        return 1;
    }

    @Override
    public final int getSpeed(Entity entity, short attackType) {
        return 1;
    }

    @Override
    public final int getDefense(Entity entity, short attackType) {
        return 1;
    }

    @Override
    public final int getHitDamage(Entity entity, short attackType, int hitCount, int statType) {
        return 1;
    }

    @Override
    public final byte evaluate(int i, int j, byte k) {
        return 1;
    }

    @Override
    protected final void pause() {
    }

    @Override
    protected final byte update() {
        return 1;
    }
    
    @Override
    protected final void handleMessage(int slot, int mask, int msg, int senderId, Object payload) {
        byte[] sceneData = GameView.loadFileById(5, (byte) 9);
        layer = GameView.engine.parseWindow(sceneData, this);
        modeToggle = (TextButton) layer.findChildById(20);
        nameField = (TextBox) layer.findChildById(21);
        nameField.hintColor = 0;
        nameField.textColor = -987136;
        panel = (AnimatedSprite) layer.findChildById(22);
        // Sex buttons take child ids 1 and 2, and class buttons take ids 11 to 16, the same
        // numbers as the action codes handled in getPower.
        int position = 1;
        sexButtons = new TextButton[2];
        for (int i = 0; i < sexButtons.length; i++) {
            sexButtons[i] = (TextButton) layer.findChildById(position + i);
        }
        position = 11;
        classButtons = new TextButton[6];
        for (int i = 0; i < classButtons.length; i++) {
            classButtons[i] = (TextButton) layer.findChildById(position + i);
        }
        // Children are linked through their parent field, starting at firstTopChild. This first
        // pass only loads assets.
        for (Entity child = layer.firstTopChild; child != null; child = (Entity) child.parent) {
            switch (child.kind) {
                case -53:
                    // A positive delay holds an image id to load. It is reset to 0 afterwards, so
                    // the image is not requested again.
                    if (((AnimatedSprite) child).delay > 0) {
                        ((AnimatedSprite) child).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite) child).delay, (byte) 0);
                        if (((AnimatedSprite) child).cacheEntry != null) {
                            ((AnimatedSprite) child).frameBitmap = (Bitmap) ((AnimatedSprite) child).cacheEntry.value;
                        }
                        ((AnimatedSprite) child).delay = 0;
                    }
                    break;
                case -62:
                    // Likewise, a positive pendingAction is a frame set id, cleared once it has
                    // been loaded.
                    if (((TextButton) child).pendingAction > 0) {
                        ((TextButton) child).cacheEntry = SpriteLoader.loadFrameSet(((TextButton) child).pendingAction);
                        if (((TextButton) child).cacheEntry != null) {
                            ((TextButton) child).sprite = (SpriteLayer) ((TextButton) child).cacheEntry.value;
                        }
                        ((TextButton) child).pendingAction = 0;
                    }
                    break;
            }
        }
        // The window's effectId is used the same way for its background image.
        layer.messageData = SpriteLoader.loadImage(layer.effectId, (byte) 0);
        layer.effectId = 0;
        if (layer.messageData != null) {
            layer.background = (Bitmap) layer.messageData.value;
        }
        layer.handleMessage(0, 0, -5, 0, null);
        // A second pass, after the -5 message, sets up frames and layout only for children whose
        // asset actually loaded.
        for (Entity child = layer.firstTopChild; child != null; child = (Entity) child.parent) {
            switch (child.kind) {
                case -53:
                    if (((AnimatedSprite) child).frameBitmap != null) {
                        ((AnimatedSprite) child).initFrames(false);
                    }
                    break;
                case -62:
                    if (((TextButton) child).sprite != null) {
                        ((TextButton) child).layout(false);
                    }
                    break;
            }
        }
        RoleSelectScene.instance.scene.visible = false;
        GameView.engine.activateWindow(layer, true);
        // preselect a random gender and class
        int naming_sex = (int) (System.currentTimeMillis() % 2);
        getPower(sexButtons[naming_sex], sexButtons[naming_sex].triggerId);
        naming_sex = (int) (System.currentTimeMillis() % 6);
        getPower(classButtons[naming_sex], classButtons[naming_sex].triggerId);
    }

    @Override
    public final boolean draw(Canvas g, Paint paint, int col) {
        return false;
    }

    @Override
    public final void dispose() {
        if (layer != null) {
            layer.dispose();
        }
    }
}
