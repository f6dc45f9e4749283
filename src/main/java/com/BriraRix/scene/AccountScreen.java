/*
 * Builds and runs the account registration window. The constructor loads a layout, hides the login
 * root layer and finds the phone box and four form boxes, and getPower reacts to stage codes 20,
 * 21 and 50. Both registration paths check their input, then clear the locked flag of the two
 * action sprites and call sendCreateAccount with this screen as owner, locking them again if the
 * send fails. getRange is the teardown hook: it clears the static instance, locks and shows the
 * login root layer again and drops every widget reference.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.security.SecureRandom;

public final class AccountScreen extends Action
  implements MetricsSource
{
  /**
   * Holds at most one screen; show replaces it and getRange sets it to null.
   */
  public static AccountScreen instance;
  Panel scene;
  AnimatedSprite phoneInput;
  AnimatedSprite actionButton;
  TextBox phoneText;
  /**
   * The boxes with ids 11 to 14, read in case 21 as account, first password, repeated password and
   * phone.
   */
  TextBox[] formFields;

  public AccountScreen()
  {
    // The root layer is unlocked before handleMessage hides it; stage 50 and getRange lock and
    // show it again.
    LoginScene.rootLayer.locked = false;

    handleMessage(0, 0, 0, 0, null);
  }

  public static void show() {
    if (instance != null) {
      // The old panel is disposed before the reference is replaced, so calling show twice does not
      // leave the first window open.
      instance.dispose();
    }
    instance = new AccountScreen();
  }

  @Override
  public final byte evaluate(int p1, int p2, byte p3) {
    return 1;
  }

  @Override
  public final int count(int p1) {
    return 1;
  }

  @Override
  public final int getRange(Panel panel, short item) {
    scene = null;
    instance = null;

    LoginScene.rootLayer.locked = true;
    LoginScene.rootLayer.visible = true;

    phoneInput = null;
    actionButton = null;
    phoneText = null;
    formFields = null;
    return 0;
  }

  @Override
  public final int getLevel(Entity p1) {
    return 1;
  }

  @Override
  public final int getPower(Entity keyEvent, short stage) {
    // Events raised by the panel itself return 0; any other stage returns 1 unless a validation
    // step returns 0 first.
    if (keyEvent == scene)
      return 0;
    String account;
    String pwd1;
    switch (stage)
    {
    default:
      break;
    case 50:
      LoginScene.rootLayer.locked = true;
      LoginScene.rootLayer.visible = true;
      dispose();

      break;
    case 20:
      // The character codes of '0' to '9', used to draw the random digits.
      char[] nums = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57 };

      // Quick registration needs exactly 11 characters, all digits: 12345678901 passes, while
      // 1234567890 or 1234567890a shows an error dialog and nothing is sent.
      if (phoneText.name.length() != 11) {
        MessageDialog.showInSlot("错误提示", "手机号码长度=11位", (byte)0);
      }
      else
      {
        char[] digits = phoneText.name.toCharArray();

        for (int i = 0; i < 11; i++) {
          if ((digits[i] > '9') || (digits[i] < '0')) {
            MessageDialog.showInSlot("错误提示", "手机号码不正确", (byte)0);

            return 0;
          }
        }

        account = "";
        // In this path the account name is the phone number minus its first three characters, so
        // 12345678901 gives 45678901, and the password is the random digits built below.
        String suffix = phoneText.name.substring(3);

        // Each of the six digits comes from one SecureRandom draw between 0 and 9.
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 6; i++) {
          account = new StringBuilder(String.valueOf(account)).append(nums[random.nextInt(10)]).toString();
        }

        setBusy(false);

        if (!GameScene2.connection.sendCreateAccount(suffix, account, phoneText.name, this)) {
          MessageDialog.showInSlot("网络错误", "连接服务器失败，请检查您的网络", (byte)0);
          setBusy(true);
        }
      }
      break;
    case 21:
      account = formFields[0].name;
      pwd1 = formFields[1].name;

      String pwd2 = formFields[2].name;
      String phone = formFields[3].name;

      // The checks run in order, and the first failure shows its dialog and returns 0: account
      // name, then first password by the same rule, then exact equality of both passwords via
      // compareTo.
      if (!LoginScene.isValidAccount(account)) {
        MessageDialog.showInSlot("错误提示", "用户名不合法！请输入6-8位字母或数字", (byte)0);
        return 0;
      }
      else if (!LoginScene.isValidAccount(pwd1))
      {
        MessageDialog.showInSlot("错误提示", "密码不合法！请输入6-8位字母或数字", (byte)0);
        return 0;
      }
      else if (pwd1.compareTo(pwd2) != 0)
      {
        MessageDialog.showInSlot("错误提示", "输入的2次密码不一致", (byte)0);
        return 0;
      }
      else
      {
        setBusy(false);

        // The fourth form field is passed on as the phone without any check.
        if (!GameScene2.connection.sendCreateAccount(account, pwd1, phone, this)) {
          MessageDialog.showInSlot("网络错误", "连接服务器失败，请检查您的网络", (byte)0);
          setBusy(true);
        }
      }
      break;
    }

    return 1;
  }

  @Override
  public final int getHitDamage(Entity p1, short p2, int p3, int p4) {
    return 0;
  }

  @Override
  public final void dispose() {
    if (scene != null)
      scene.dispose();
  }

  @Override
  protected final void handleMessage(int oneane, int twotwo, int nineeight, int twone, Object aptive)
  {
    // Layout resource 46 of type 9 is parsed into the panel, with this screen as owner of its
    // callbacks.
    byte[] layout = GameView.loadFileById(46, (byte)9);

    scene = GameView.engine.parseWindow(layout, this);
    LoginScene.rootLayer.visible = false;

    // The casts rely on the layout: 20 and 21 are the sprites toggled by setBusy, 1 is the phone
    // box, 11 to 14 are the form boxes.
    phoneInput = ((AnimatedSprite)scene.findChildById(20));
    actionButton = ((AnimatedSprite)scene.findChildById(21));

    phoneText = ((TextBox)scene.findChildById(1));
    phoneText.hintColor = 0;
    phoneText.textColor = -987136;

    formFields = new TextBox[4];

    for (int i = 0; i < 4; i++) {
      formFields[i] = ((TextBox)scene.findChildById(i + 11));
      formFields[i].hintColor = 0;
      formFields[i].textColor = -987136;
    }

    // Children are chained through their parent field. Kind -53 sprites load a bitmap whose id is
    // in delay, and kind -62 buttons load a frame set whose id is in pendingAction. Each id field
    // is set to 0 after the load, whether or not it succeeded.
    for (Entity cell = scene.firstTopChild; cell != null; cell = (Entity)cell.parent) {
      switch ((int)cell.kind) {
      case -53:
    	((AnimatedSprite)(AnimatedSprite)cell).cacheEntry = SpriteLoader.loadImage(((AnimatedSprite)(AnimatedSprite)cell).delay, (byte)0);

        if (((AnimatedSprite)(AnimatedSprite)cell).cacheEntry != null) {
          ((AnimatedSprite)(AnimatedSprite)cell).frameBitmap = ((Bitmap)((AnimatedSprite)(AnimatedSprite)cell).cacheEntry.value);
        }

        ((AnimatedSprite)(AnimatedSprite)cell).delay = 0;

        break;
      case -62:
    	((TextButton)(TextButton)cell).cacheEntry = SpriteLoader.loadFrameSet(((TextButton)(TextButton)cell).pendingAction);
        if (((TextButton)(TextButton)cell).cacheEntry != null) {
          ((TextButton)(TextButton)cell).sprite = ((SpriteLayer)((TextButton)(TextButton)cell).cacheEntry.value);
        }

        ((TextButton)(TextButton)cell).pendingAction = 0;

        break;
      }
    }
    // The background image id is stored in effectId and cleared the same way.
    scene.messageData = SpriteLoader.loadImage(scene.effectId, (byte)0);

    scene.effectId = 0;

    if (scene.messageData != null)
      scene.background = ((Bitmap)scene.messageData.value);
    // Event -5 goes to the panel after every image is assigned. The second pass then sets up
    // frames or layout only for children whose image loaded, and the window is activated last.
    scene.handleMessage(0, 0, -5, 0, null);

    for (Entity cell = scene.firstTopChild; cell != null; cell = (Entity)cell.parent)
      switch ((int)cell.kind) {
      case -53:
        if (((AnimatedSprite)(AnimatedSprite)cell).frameBitmap != null) {
          ((AnimatedSprite)(AnimatedSprite)cell).initFrames(false);
        }
        break;
      case -62:
        if (((TextButton)(TextButton)cell).sprite != null) ((TextButton)(TextButton)cell).layout(false);

        break;
      }
    GameView.engine.activateWindow(scene, true);
  }

  /**
   * Needs handleMessage to have run, because both fields are null before it and after getRange.
   */
  public final void setBusy(boolean flag) {
    phoneInput.locked = flag;
    actionButton.locked = flag;
  }

  @Override
  public final boolean draw(Canvas canvas, Paint paint, int layer)
  {
    return false;
  }

  @Override
  protected final byte update()
  {
    return 1;
  }

  @Override
  public final int getDefense(Entity p1, short p2) {
    return 0;
  }

  @Override
  public final int getSpeed(Entity p1, short p2) {
    return 0;
  }

  @Override
  protected final void pause() {
  }

  @Override
  public final int getCritical(Entity p1, short p2) {
    return 0;
  }

  @Override
  public final int getDodge(Entity p1, short p2) {
    return 0;
  }
}
