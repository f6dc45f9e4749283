/*
 * Shows a small window about one ground item and sends a request for that item when stage 34
 * fires. start stores the item and calls update. If no panel exists, update requests resource 80
 * with event code -31. The loaded data comes back through handleMessage, which parses the panel,
 * fills its bubble from the item and activates the window. If a panel already exists, update
 * removes its window instead.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class ConnectScreen extends Action implements MetricsSource
{
  public static ConnectScreen instance;
  GroundItem context;
  Panel scene;

  /**
   * The single instance is reused, and only its context item is replaced.
   */
  public static void start(GroundItem item) {
    if (instance == null) {
      instance = new ConnectScreen();
    }
    instance.context = item;
    instance.update();
  }

  @Override
  public final byte evaluate(int p1, int p2, byte p3) {
    return 0;
  }

  @Override
  public final int count(int p1) {
    return 0;
  }

  @Override
  public final int getRange(Panel panel, short level) {
    // Teardown hook: after this, the next start creates a new screen.
    instance = null;
    return 0;
  }

  @Override
  public final int getLevel(Entity p1) {
    return 0;
  }

  @Override
  public final int getPower(Entity s, short i) {
    if (i == 34)
    {
      // The three-byte packet holds the item's frameWidth as a short in the first two bytes and
      // its subKind in the third, and is sent as routed message 35.
      short itemId = context.frameWidth;

      byte packet[] = new byte[3];
      
      GameConnection.writeShort(itemId, packet, 0);
      
      packet[2] = context.subKind;
      
      GameScene2.connection.sendRoutedPacket((short) 0, (short) 35, (byte) 1, packet);
      
      scene.dispose();
    }
    return 0;
  }

  @Override
  public final int getHitDamage(Entity p1, short p2, int p3, int p4)
  {
    return 0;
  }

  @Override
  public final void dispose() {
  }

  @Override
  protected final void handleMessage(int oneane, int twotwo, int nineeight, int twone, Object aptive) {
    if (nineeight == -31) {
      SpriteLoader.cache.getBitmap(((CacheEntry)aptive).key);
      byte[] data = (byte[])((CacheEntry)aptive).value;
      scene = GameView.engine.parseWindow(data, this);

      TextBubble bubble = (TextBubble)scene.findChildById(1);
      bubble.name = context.name;
      // frameIndex must be a valid index into channelColors.
      bubble.color = GameConstants.channelColors[context.frameIndex];
      scene.handleMessage(0, 0, -5, 0, null);
      
      GameView.engine.activateWindow(scene, true);
    }
  }

  @Override
  public final boolean draw(Canvas canvas, Paint paint, int layer)
  {
    return false;
  }

  @Override
  protected final byte update() {
    if (scene == null)
      GameView.spawnEffect(80, (byte)2, (byte)-31, this, (short)0);
    else {
      GameView.engine.removeWindow(scene);
    }

    return 0;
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
