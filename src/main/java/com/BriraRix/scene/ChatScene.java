/*
 * Parses incoming chat packets, writes each message into a small overlay text box and into the
 * SlotScene log tabs, and handles taps on the sender names and item links those messages contain.
 * update must run before any packet arrives. It builds the overlay from resource 119, makes sure
 * the SlotScene tabs exist, records the overlay's start position and height in savedY and savedX,
 * and schedules the timer task. handleMessage(byte[], short) appends one message and lays the
 * overlay out again. The int-coded handleMessage reacts to code -7: it hides the overlay after
 * 4000 ms without a message or, when the overlay is full, scrolls it. The fields phase, lastTick
 * and scrollOffset carry this state between the two.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Floating chat overlay that shows the latest messages and hides itself 4 s after the last one.
 * Every message is also copied into the SlotScene tabs. Most MetricsSource callbacks here just
 * return constants.
 */
public final class ChatScene extends Action implements MetricsSource {
  /**
   * Taken from GameScene2.mapView in update; its roleId identifies the local player, so a message
   * whose sender id equals it gets a name that cannot be tapped.
   */
  MainUser config;
  /**
   * Static so SlotScene can open the same player menu from its tabs; each ChatScene construction
   * replaces it.
   */
  public static PlayerActionMenu pool;
  Panel view;
  TextBox stage2;
  /**
   * Pixels the overlay text has been shifted up by scrolling on -7 calls; every new message resets
   * it to 0.
   */
  short scrollOffset;
  /**
   * Overlay screenY captured on first build; every message restores all vertical position fields
   * to it before the next layout.
   */
  short savedY;
  /**
   * Overlay viewLength captured on first build, used as the overlay height once the content no
   * longer fits.
   */
  short savedX;
  /**
   * Task scheduled on imageCacheA when the overlay is shown; hiding cancels it and sets it to
   * null, so update schedules a new one on the next show.
   */
  ScheduledTask timer;
  GameScene2 manager;
  SlotScene slots;
  /**
   * Number of messages in the overlay, counted up to 5, with 0 after hiding; at 5 each new message
   * first drops the oldest one, and -7 calls may scroll.
   */
  byte phase;
  /**
   * Time of the last message or show request; the overlay is hidden once 4000 ms have passed since
   * it.
   */
  long lastTick;

  public ChatScene(SlotScene bag) {
    this.manager = GameView.engine;
    this.phase = 0;
    this.slots = bag;
    pool = new PlayerActionMenu((short) 41, null);
  }

  // "#NN" in the text is replaced by face icon NN
  private static void addMessageText(byte idx, String txt, TextBox l1, TextBox l2, TextBox l3) {
    // Splits txt into plain runs and face icons and adds each piece to l1, the optional l2 and l3
    // in the same order, while cPos marks the start of text not yet emitted; "hi#07yo" gives label
    // "hi", face 7 and label "yo".
    char[] chArray;
    int i;
    int cPos;
    chArray = txt.toCharArray();
    cPos = 0;
    for (i = 0; i < chArray.length; i += 1) {
      // A face code needs two digits after the '#', so a '#' in the last two positions or followed
      // by a non-digit stays part of the text.
      if (chArray[i] == '#'
          && i < chArray.length - 2
          && chArray[i + 1] >= '0'
          && chArray[i + 1] <= '9'
          && chArray[i + 2] >= '0'
          && chArray[i + 2] <= '9') {
        String tmp;
        int faceId;
        if (i > 0) {
          tmp = txt.substring(cPos, i);
          l1.addLabel(tmp, GameConstants.chatColors[idx]);
          if (l2 != null) {
            l2.addLabel(tmp, GameConstants.chatColors[idx]);
          }
          l3.addLabel(tmp, GameConstants.chatColors[idx]);
        }
        // Two decimal digits give ids 0 to 99; "#42" becomes 4 * 10 + 2 = 42.
        faceId = ((chArray[i + 1] - '0') * 10 + (chArray[i + 2] - '0'));
        AnimatedCell sp =
            l1.addButton((byte) faceId, GameView.monsterImages.startY, GameView.monsterImages.startX);
        sp.frames = GameView.monsterImages;
        if (l2 != null) {
          sp = l2.addButton((byte) faceId, GameView.monsterImages.startY, GameView.monsterImages.startX);
          sp.frames = GameView.monsterImages;
        }
        sp = l3.addButton((byte) faceId, GameView.monsterImages.startY, GameView.monsterImages.startX);
        sp.frames = GameView.monsterImages;
        // Skips both digits so scanning and the next text run resume after the code.
        i += 2;
        cPos = i + 1;
      }
    }
    // Emits the text after the last face code, or the whole string when it had none.
    if (cPos < txt.length()) {
      String tmp = txt.substring(cPos, txt.length());
      l1.addLabel(tmp, GameConstants.chatColors[idx]);
      if (l2 != null) {
        l2.addLabel(tmp, GameConstants.chatColors[idx]);
      }
      l3.addLabel(tmp, GameConstants.chatColors[idx]);
    }
  }

  /**
   * Sends the coordinates of a tapped item link: y and x as 4-byte ints, z as a 2-byte short and
   * the layer byte, 11 bytes in a 13-byte buffer whose last two bytes stay zero; y goes before x,
   * the reverse of the link parsing in handleMessage.
   */
  public static final void sendPacket(Position2 pos) {
    byte[] outBuf = new byte[13];
    int outPos = 0;
    GameConnection.writeInt(pos.y, outBuf, outPos);
    outPos += 4;
    GameConnection.writeInt(pos.x, outBuf, outPos);
    outPos += 4;
    GameConnection.writeShort(pos.z, outBuf, outPos);
    outPos += 2;
    outBuf[outPos] = pos.layer;
    outPos++;
    GameScene2.connection.sendRoutedPacket((short) 0, (short) 26, (byte) 1, outBuf);
  }

  @Override
  public final int getCritical(Entity e, short a) {
    int r = 0;
    return r;
  }

  @Override
  public final int getLevel(Entity e) {
    GameView.engine.onAction(2147483647);
    return 0;
  }

  @Override
  public final byte evaluate(int a, int b, byte c) {
    byte r = 0;
    return r;
  }

  /**
   * Tap handler for labels built in handleMessage. A value of 1 matches the triggerId given to
   * sender names, whose userData is a Label2 with the sender id in size; it opens the player menu
   * unless that id is the local player's. Any other value treats userData as an item link's
   * Position2 and sends it with sendPacket.
   */
  @Override
  public final int getPower(Entity e, short a) {
    int r = 0;
    if (e.userData == null) {
      GameView.engine.onAction(126);
    } else {
      if (a == 1) {
        if (((Label2) e.userData).size != config.roleId) {
          pool.open((Label2) e.userData, null);
        }
      } else {
        sendPacket((Position2) e.userData);
      }
    }
    return r;
  }

  @Override
  public final int getHitDamage(Entity e, short a, int b, int c) {
    int r = 1;
    return r;
  }

  /**
   * Only code -7 is handled: it hides the overlay after 4000 ms without a message, and otherwise
   * scrolls it when it is full.
   */
  @Override
  protected final void handleMessage(int b, int c, int ftime, int d, Object e) {
    switch (ftime) {
      case -7:
        // Hiding cancels the timer, detaches and clears the window and resets phase to 0, so the
        // next message starts an empty overlay and the next update call shows the window with a
        // new timer.
        if ((System.currentTimeMillis() - this.lastTick) >= 4000L) {
          AnimationThread.cancelTask(this.timer);
          this.manager.removeWindow(this.view);
          this.stage2.clear();
          Entity.setVisibleRecursive(this.view, false);
          this.timer = null;
          this.phase = 0;
        } else if (this.phase == 5) {
          // While the overlay is full, each -7 call lifts every text entry by one line height
          // until scrollOffset exceeds fontLineHeightRaw; with both heights at 16 the text moves
          // up twice (offset 0 to 16, then 16 to 32) and then stops until the next message resets
          // the offset.
          if (this.scrollOffset <= GameView.fontLineHeightRaw) {
            Entity t = this.stage2.firstChild;
            this.scrollOffset += GameView.fontLineHeight;
            // Entries are chained through parent starting at firstChild, so this walk reaches each
            // of them.
            while (t != null) {
              t.screenY -= GameView.fontLineHeight;
              t.originY -= GameView.fontLineHeight;
              t = (Entity) t.parent;
            }
          }
        }
        break;
      default:
        break;
    }
  }

  @Override
  public final int getDefense(Entity e, short a) {
    int r = 1;
    return r;
  }

  @Override
  public final void dispose() {}

  @Override
  public final int getDodge(Entity e, short a) {
    int r = 0;
    return r;
  }

  @Override
  protected final void pause() {}

  /**
   * Reads this packet layout: a[ln] is the chat type tp and a[ln + 1] is skipped. From ln + 2, a
   * typed message carries the sender name and a 4-byte little-endian sender id, while type 0
   * carries one mode byte. Segments then follow until the end of the array.
   */
  public final void handleMessage(byte[] a, short ln) {
    TextBox l1;
    TextBox l2;
    TextBox l0;
    byte tp;
    Label2 v;
    TextLabel lab;
    Entity t;
    int pos;
    if (ln < 0 || ln >= a.length) {
      return;
    }
    this.lastTick = System.currentTimeMillis();
    l1 = this.stage2;
    tp = a[ln];
    // tp must index chatTags and chatColors, and must either name a tab in slots.layers or be 8 or
    // 9, which have no tab of their own.
    if (tp < 0
        || tp >= GameConstants.chatTags.length
        || tp >= GameConstants.chatColors.length
        || (tp >= this.slots.layers.length && tp != (byte) 8 && tp != (byte) 9)) {
      return;
    }
    // Length check: two header bytes plus 22 for a typed message or 1 for type 0, so with ln = 0
    // and tp = 3 the array needs at least 24 bytes.
    if (ln + 2 + (tp > 0 ? 22 : 1) > a.length) {
      return;
    }
    l0 = this.slots.layers[0];
    // l0, tab 0, gets every message; type 0 gets no second tab, while types 8 and 9 are filed and
    // counted under tab 1 together with type 1.
    if (tp != (byte) 8 && tp != (byte) 9) {
      l2 = tp != 0 ? this.slots.layers[tp] : null;
      this.slots.advanceCounters(tp);
    } else {
      l2 = this.slots.layers[1];
      this.slots.advanceCounters((byte) 1);
    }
    // With five messages shown, every entry before the first kind-3 entry is disposed and the
    // entry after it becomes the head, which keeps the overlay at five messages.
    if (this.phase == 5) {
      t = l1.firstChild;
      while (t != null) {
        if (t.kind == 3) {
          l1.firstChild = (Entity) t.parent;
          l1.firstChild.child = null;
          break;
        }
        t.dispose();
        t = (Entity) t.parent;
      }
    }
    short start = (short) ((short) (ln + 1) + 1);
    if (tp > 0) {
      v = new Label2();
      // The name field is fixed at 18 bytes, so the id always sits at start + 18 and segments
      // begin at start + 22.
      v.text = GameConnection.readUnicodeZString(a, start);
      short sizePos = (short) (start + 18);
      v.size = GameConnection.readIntLittleEndian(a, sizePos);
      pos = (short) (sizePos + 4);
      // The type tag comes first on the overlay, on tab 0 and on the type's tab.
      l1.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
      l0.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
      if (l2 != null) {
        l2.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
      }
      // Type 1 reads as "<name> said to you:" and type 9 as "You said to <name>:"; in both the
      // name is a tappable input with triggerId 1 that carries v for getPower.
      if (tp == (byte) 1) {
        lab = l1.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        if (l2 != null) {
          lab = l2.addInput(v.text, GameConstants.chatColors[tp]);
          lab.userData = v;
          lab.triggerId = 1;
        }
        lab = l0.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        l1.addLabel("对你说：", GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel("对你说：", GameConstants.chatColors[tp]);
        }
        l0.addLabel("对你说：", GameConstants.chatColors[tp]);
      } else if (tp == (byte) 9) {
        l1.addLabel("你对", GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel("你对", GameConstants.chatColors[tp]);
        }
        l0.addLabel("你对", GameConstants.chatColors[tp]);
        lab = l1.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        if (l2 != null) {
          lab = l2.addInput(v.text, GameConstants.chatColors[tp]);
          lab.userData = v;
          lab.triggerId = 1;
        }
        lab = l0.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        l1.addLabel("说：", GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel("说：", GameConstants.chatColors[tp]);
        }
        l0.addLabel("说：", GameConstants.chatColors[tp]);
      } else if (v.size == this.config.roleId) {
        l1.addLabel((v.text + "："), GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel((v.text + "："), GameConstants.chatColors[tp]);
        }
        l0.addLabel((v.text + "："), GameConstants.chatColors[tp]);
      } else {
        lab = l1.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        if (l2 != null) {
          lab = l2.addInput(v.text, GameConstants.chatColors[tp]);
          lab.userData = v;
          lab.triggerId = 1;
        }
        lab = l0.addInput(v.text, GameConstants.chatColors[tp]);
        lab.userData = v;
        lab.triggerId = 1;
        l1.addLabel("：", GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel("：", GameConstants.chatColors[tp]);
        }
        l0.addLabel("：", GameConstants.chatColors[tp]);
      }
    } else {
      // Type 0 shows its tag only for mode 0 or 1; other modes show the text without a tag.
      pos = (short) (start + 1);
      byte mode = a[start];
      if (mode == 0 || mode == 1) {
        l1.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
        if (l2 != null) {
          l2.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
        }
        l0.addLabel(GameConstants.chatTags[tp], GameConstants.chatColors[tp]);
      }
    }
    // Each segment starts with a kind byte and one more header byte: kind 1 is text, kind 2 an
    // item link, and any other kind ends parsing.
    while (pos < a.length) {
      switch (a[pos]) {
        case 1:
          {
            pos += 2;
            short textPos = (short) pos;
            String k = GameConnection.readUnicodeZString(a, textPos);
            // A zero-terminated UTF-16 string takes two bytes per char plus the terminator, so
            // "hi" advances pos by 2 * 2 + 2 = 6.
            pos = (short) (textPos + ((k.length() * 2) + 2));
            addMessageText(tp, k, l1, l2, l0);
            continue;
          }
        case 2:
          {
            pos += 2;
            // A link body needs 14 bytes: a short that is read and ignored, x and y as
            // little-endian ints, z as a short, the layer byte and the quality byte; a shorter
            // remainder ends parsing.
            if (pos + 14 > a.length) {
              pos = (short) a.length;
              continue;
            }
            short linkPos = (short) pos;
            Position2 link = new Position2();
            GameConnection.readShort(a, linkPos);
            short xPos = (short) (linkPos + 2);
            link.x = GameConnection.readIntLittleEndian(a, xPos);
            short yPos = (short) (xPos + 4);
            link.y = GameConnection.readIntLittleEndian(a, yPos);
            short zPos = (short) (yPos + 4);
            link.z = GameConnection.readShort(a, zPos);
            short layerPos = (short) (zPos + 2);
            short qualityPos = (short) (layerPos + 1);
            link.layer = a[layerPos];
            short namePos = (short) (qualityPos + 1);
            byte quality = a[qualityPos];
            // A quality outside qualityColors falls back to the colour at index 0.
            if (quality < 0 || quality >= GameConstants.qualityColors.length) {
              quality = 0;
            }
            String name = GameConnection.readUnicodeZString(a, namePos);
            pos = (short) (namePos + ((name.length() * 2) + 2));
            // Two or fewer bytes left after the name end the loop.
            if (a.length - pos <= 2) {
              pos = (short) a.length;
            }
            // The link name is coloured by quality and tappable with triggerId 2, carrying the
            // Position2 for getPower here and in SlotScene.
            lab = l1.addInput(name, GameConstants.qualityColors[quality]);
            lab.userData = link;
            lab.triggerId = 2;
            if (l2 != null) {
              lab = l2.addInput(name, GameConstants.qualityColors[quality]);
              lab.userData = link;
              lab.triggerId = 2;
            }
            lab = l0.addInput(name, GameConstants.qualityColors[quality]);
            lab.userData = link;
            lab.triggerId = 2;
            continue;
          }
        default:
          pos = (short) a.length;
          continue;
      }
    }
    // The separator closes the message in every box it was written to.
    l1.addSeparator();
    if (l2 != null) {
      l2.addSeparator();
    }
    l0.addSeparator();
    if (this.phase < 5) {
      this.phase += 1;
    }
    // All vertical fields of the overlay and its text box go back to savedY with no scroll, so
    // layoutContent measures from the start position and not from the last anchoring.
    this.view.initY = this.savedY;
    this.view.originY3 = this.savedY;
    this.view.originY = this.savedY;
    this.view.screenY = this.savedY;
    this.view.posY = this.savedY;
    l1.contentY = this.savedY;
    l1.screenY = this.savedY;
    l1.contentStartY = this.savedY;
    l1.originY = this.savedY;
    l1.scrollOffsetY = 0;
    l1.layoutContent(this.view.originOffsetX, this.view.originOffsetY);
    // When the content fits, the overlay shrinks to it and sits 5 px above the screen bottom; with
    // screenHeight 480 and contentHeight 60 it moves to y 415 with bottomY 475.
    if (l1.viewHeight > l1.contentHeight) {
      l1.scrollOffsetY = 0;
      this.view.viewLength = this.view.height = l1.contentHeight;
      this.view.moveTo(this.view.originX, (short) (GameView.screenHeight - l1.contentHeight - 5));
      this.view.bottomY = (short) (GameView.screenHeight - 5);
    } else {
      // Otherwise the overlay keeps the height saved in savedX, and it is re-anchored only if
      // originY3 no longer equals savedY after the scroll reset.
      this.view.viewLength = this.view.height = this.savedX;
      l1.resetScroll();
      if (this.view.originY3 != this.savedY) {
        this.view.viewLength = this.view.height = this.savedX;
        this.view.moveTo(this.view.originX, (short) (GameView.screenHeight - this.view.viewLength - 5));
        this.view.bottomY = (short) (GameView.screenHeight - 5);
      }
    }
    this.scrollOffset = 0;
    this.view.requestRedrawAll();
    // Tabs are refreshed at once only while the log window is visible; otherwise their dirty flags
    // wait for SlotScene.update.
    if (this.slots.scene.visible) {
      this.slots.flushDirty();
    }
  }

  /**
   * The first call builds the overlay with zero height, so it stays collapsed until a message
   * arrives, and initialises SlotScene, whose layers handleMessage writes into. Later calls
   * restart the 4000 ms countdown and either raise the visible overlay or show it again with a new
   * timer, since hiding dropped the old one.
   */
  @Override
  protected final byte update() {
    synchronized (this) {
      if (this.view == null) {
        this.config = GameScene2.mapView;
        byte[] k = GameView.loadFileById(119, (byte) 9);
        this.view = GameView.engine.parseWindow(k, this);
        this.stage2 = (TextBox) this.view.findChildById(1);
        this.view.handleMessage(0, 0, -5, 0, null);
        this.savedY = this.view.screenY;
        this.savedX = this.view.viewLength;
        this.stage2.contentHeight = 0;
        this.manager.activateWindow(this.view, false);
        this.view.height = 0;
        this.view.viewLength = 0;
        if (this.slots.scene == null) {
          this.slots.init();
        }
        this.view.initX = this.view.originX;
        this.view.initY = this.view.originY;
        this.lastTick = System.currentTimeMillis();
        this.stage2.cacheId = 100;
        this.stage2.cacheRef = GameScene2.imageCacheA.schedule(this.stage2, 100);
        this.timer = GameScene2.imageCacheA.schedule(this, 200);
      } else {
        this.lastTick = System.currentTimeMillis();
        if (this.view.visible) {
          this.manager.moveToLayer(this.view);
        } else {
          this.view.viewLength = 0;
          Entity.setVisibleRecursive(this.view, true);
          this.manager.activateWindow(this.view, false);
          this.timer = GameScene2.imageCacheA.schedule(this, 200);
        }
      }
    }
    return (byte) 0;
  }

  @Override
  public final boolean draw(Canvas can, Paint pai, int trans) {
    return false;
  }

  @Override
  public final int getSpeed(Entity e, short a) {
    int r = 1;
    return r;
  }

  @Override
  public final int count(int a) {
    int r = 0;
    return r;
  }

  @Override
  public final int getRange(Panel p, short a) {
    int r = 0;
    return r;
  }
}
