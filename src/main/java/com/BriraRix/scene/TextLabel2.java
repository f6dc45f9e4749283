/*
 * A text label that lays itself out on a shared line cursor, wraps or truncates its name, and
 * draws one of four icon frames beside it. Layout message -4 reads and updates the short[] cursor,
 * choosing position, width, visible text, alignment and visibility. Timer message -7 scrolls
 * truncated text one character per tick, and when kind4 is 2 cycles the text colour. A tap toggles
 * the label on its own (groupId 0) or selects it within a chain of same-group labels linked
 * through child and parent. update starts the scroll timer and pause cancels it, and they set and
 * clear the touch message.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextLabel2
  extends Entity
{
  /**
   * Left of the icon after alignment; textX is baseX plus one icon frame width.
   */
  short baseX;
  /**
   * Kept on the last label of a group: the number of members after the selected one. Starting at
   * -1 makes the first selection always count as a change, and selecting the same member again
   * runs nothing.
   */
  byte chainPosition;
  /**
   * Vertical offset of the icon from screenY.
   */
  short clipOffsetY;
  int color;
  boolean shadow;
  short textOffsetY;
  short textX;
  boolean toggled;
  boolean underline;
  /**
   * True when the whole name fits. False when it was truncated, which enables scrolling in -7 and
   * the timer in update.
   */
  boolean wrapped;
  byte entryCount;
  byte entryIndex;
  /**
   * With startIndex, the window of name shown while scrolling.
   */
  short endIndex;
  int[] glyphColors;
  Bitmap image;
  /**
   * Extra x added to textX when drawing. At the start of a scroll it is width minus the measured
   * text, so the text grows in from the right edge.
   */
  short textWidth;
  short iconHeight;
  short iconFrameWidth;
  /**
   * 0 means an independent toggle; any other value joins the adjacent labels with the same value
   * as one choice group.
   */
  byte groupId;
  short startIndex;
  String text;
  /** Stored setting value of a check/radio label (SettingsScene). */
  byte value;
  String visibleText;
  
  @Override
  protected final byte measureFrame(int dx, int dy, int touchX, int touchY)
  {
    byte b = -1;
    if ((this.offsetX <= touchX) && (this.offsetX + this.boundWidth >= touchX) && (this.offsetY <= touchY) && (this.offsetY + this.boundHeight >= touchY)) {
      b = 100;
    } else {
      pause();
    }
    return b;
  }
  
  @Override
  protected final int resolveIndex(int param, short tag)
  {
    int m = 1;
    if (this.groupId == 0)
    {
      this.toggled = (!this.toggled);
      this.widget.requestRedrawAll();
      if (this.dataOne != null) {
        m = GameScene2.sceneBuilder.runScript(this, this.dataOne, param, tag);
      } else if ((this.triggerId != 0) && (this.owner != null)) {
        this.owner.getPower(this, this.triggerId);
      }
    }
    else
    {
      // radio group: untoggle the following labels of the same group and find the last one
      this.toggled = true;
      TextLabel2 last;
      int count;
      // Walks forward through child links while they are labels (kind -61) of the same group. It
      // clears each toggled one, counts them and remembers the last. Example: two members follow,
      // so count is 2 and last is the second of them.
      if ((this.child != null) && (this.child.kind == -61) && (((TextLabel2)this.child).groupId == this.groupId))
      {
        TextLabel2 next = (TextLabel2)this.child;
        last = this;
        count = 0;
        while (next != null)
        {
          if (next.toggled)
          {
            next.toggled = false;
            this.widget.requestRedrawAll();
          }
          count = (byte)(count + 1);
          last = next;
          if ((next.child == null) || (next.child.kind != -61) || (((TextLabel2)next.child).groupId != this.groupId)) {
            break;
          }
          next = (TextLabel2)next.child;
        }
      }
      else
      {
        count = 0;
        last = this;
      }
      // Runs only when the selection moved to another member.
      if (last.chainPosition != count)
      {
        last.chainPosition = ((byte)count);
        // Walks back through parent links and clears earlier members of the group.
        if ((this.parent != null) && (this.parent.kind == -61) && (((TextLabel2)this.parent).groupId == this.groupId)) {
          for (TextLabel2 prev = (TextLabel2)this.parent; prev != null; prev = (TextLabel2)prev.parent)
          {
            if (prev.toggled)
            {
              prev.toggled = false;
              this.widget.requestRedrawAll();
            }
            if ((prev.parent == null) || (prev.parent.kind != -61) || (((TextLabel2)prev.parent).groupId != this.groupId)) {
              break;
            }
          }
        }
        this.widget.requestRedrawAll();
        // The script comes from the last member's dataOne, so the group shares one script; it runs
        // with this label as subject.
        if (last.dataOne != null) {
          m = GameScene2.sceneBuilder.runScript(this, last.dataOne, param, tag);
        } else if ((this.triggerId != 0) && (this.owner != null)) {
          this.owner.getPower(this, this.triggerId);
        }
      }
    }
    return m;
  }
  
  @Override
  public final void dispose()
  {
    this.visible = false;
    this.stage = 1;
  }
  
  @Override
  protected final void handleMessage(int x, int y, int msg, int arg, Object data)
  {
    switch (msg)
    {
    case -14: 
    case -13: 
      // Only the horizontal shift is applied to the cached icon and text positions here.
      this.baseX = ((short)(this.baseX + x));
      this.textX = ((short)(this.textX + x));
      super.handleMessage(x, y, msg, arg, data);
      break;
    case -7: 
      if (this.visible)
      {
        // scroll text that does not fit
        if ((!this.wrapped) || (this.kind4 == 1))
        {
          // Growing phase: one more character is revealed each tick. Once the text reaches the
          // width, or the end of name, the window starts to slide.
          if (this.startIndex == 0)
          {
            this.endIndex++;
            this.visibleText = this.name.substring(this.startIndex, this.endIndex);
            this.textWidth = ((short)GameView.paint.measureText(this.visibleText));
            if (this.textWidth >= this.width)
            {
              this.startIndex = 1;
              this.visibleText = this.name.substring(this.startIndex, this.endIndex);
              this.textWidth = ((short)GameView.paint.measureText(this.visibleText));
            }
            if (this.endIndex == this.name.length()) {
              this.startIndex = 1;
            }
            this.textWidth = ((short)(this.width - this.textWidth));
          }
          else
          {
            // Sliding phase: the window moves one character. At the end of name, endIndex is held,
            // so the window shrinks.
            this.startIndex++;
            this.endIndex++;
            if (this.name.length() >= this.endIndex)
            {
              this.visibleText = this.name.substring(this.startIndex, this.endIndex);
            }
            else
            {
              this.endIndex--;
              this.visibleText = this.name.substring(this.startIndex, this.endIndex);
            }
          }
          // Once the window is empty, scrolling starts over.
          if (this.startIndex == this.name.length())
          {
            this.startIndex = 0;
            this.endIndex = 0;
          }
        }
        // Cycles through glyphColors: after the last one it returns to element 0 and sets
        // entryIndex to 1, so element 0 is not shown twice in a row.
        if (this.kind4 == 2) {
          if (this.entryIndex >= this.entryCount)
          {
            this.color = this.glyphColors[0];
            this.entryIndex = 1;
          }
          else
          {
            this.color = this.glyphColors[this.entryIndex++];
          }
        }
        this.widget.requestRedrawAll();
      }
      break;
    case -4: 
    {
      // The dataSix script runs once, on the first layout, and is then cleared.
      if (this.dataSix != null)
      {
        GameScene2.sceneBuilder.runScript(this, this.dataSix, 0, this.triggerId);
        this.dataSix = null;
      }
      // data is the shared layout cursor. [4] and [6] give the line's left edge and width,
      // and [12] the lowest bottom placed so far. [5], [7], [8] and [9] feed the visibility test,
      // [10] and [11] the origin, and [0..3] receive this label's box.
      short[] arrayOfShort = (short[])data;
      if (this.posY > arrayOfShort[12]) {
        arrayOfShort[12] = this.posY;
      }
      if (this.height == 0) {
        // Default height is one line plus 2 pixels.
        this.height = ((short)(GameView.fontLineHeightRaw + 2));
      }
      int i3;
      if (this.width <= 0) {
        // Natural width: the text plus one icon frame.
        i3 = (int)(GameView.paint.measureText(this.name) + this.iconFrameWidth);
      } else {
        i3 = this.width;
      }
      // Room left on the current line. Example: [4]=10, [6]=200, posX 150 gives 60.
      int i = arrayOfShort[6] + arrayOfShort[4] - this.posX;
      this.wrapped = true;
      // Only when flags is 1 does an over-wide label wrap. If a full line offers more room, it
      // moves to the line start at the lowest bottom so far and is capped to the line width;
      // otherwise it is cut to the remaining room.
      if ((i3 > i) && (this.flags == 1))
      {
        if (arrayOfShort[6] > i)
        {
          // move to the next line
          this.posX = arrayOfShort[4];
          this.posY = arrayOfShort[12];
          short s = arrayOfShort[6];
          if (i3 > s) {
            i3 = s;
          }
        }
        else
        {
          i3 = i;
        }
      }
      else if (this.width <= 0)
      {
        this.width = ((short)i3);
        this.visibleText = this.name;
        // Fits with no preset width: the natural width is adopted, and -1 skips truncation.
        i3 = -1;
      }
      if (i3 > 0)
      {
        if (i3 >= (int)GameView.paint.measureText(this.name) + this.iconFrameWidth)
        {
          this.visibleText = this.name;
        }
        else
        {
          this.wrapped = false;
          // Keeps as many characters as fit at chineseCharWidth each. Example: width 100, icon 20,
          // char width 16 keeps 5.
          this.visibleText = this.name.substring(0, (i3 - this.iconFrameWidth) / GameView.chineseCharWidth);
        }
        this.width = ((short)i3);
      }
      // Aligns icon plus full text in the box: 0 left, 1 centred, 2 right; other values keep
      // baseX.
      switch (this.layerX)
      {
      case 0: 
        this.baseX = this.posX;
        break;
      case 1: 
        this.baseX = ((short)(this.posX + (this.width - (int)GameView.paint.measureText(this.name) - this.iconFrameWidth) / 2));
        break;
      case 2: 
        this.baseX = ((short)(this.posX + this.width - (int)GameView.paint.measureText(this.name) - this.iconFrameWidth));
        break;
      default: 
        break;
      }
      switch (this.layerY)
      {
      case 0: 
        this.textOffsetY = 0;
        break;
      case 1: 
        this.textOffsetY = ((short)((this.height - GameView.fontLineHeightRaw) / 2));
        break;
      case 2: 
        this.textOffsetY = ((short)(this.height - GameView.fontLineHeightRaw));
        break;
      default: 
        break;
      }
      // Centres an icon square of iconFrameWidth on the text line.
      this.clipOffsetY = ((short)(this.textOffsetY + (GameView.fontLineHeightRaw - this.iconFrameWidth) / 2));
      this.textX = ((short)(this.baseX + this.iconFrameWidth));
      this.screenY = ((short)(this.posY - (arrayOfShort[8] + arrayOfShort[9])));
      this.originX = ((short)(this.posX + arrayOfShort[10]));
      this.originY = ((short)(this.screenY + arrayOfShort[11]));
      if ((this.clipping) && (this.widget.visible)) {
        // Visible when the label's vertical centre is within half the summed heights of the
        // viewport's centre, that is, when they overlap.
        this.visible = Math.abs(this.height / 2 + this.screenY - (arrayOfShort[7] / 2 + arrayOfShort[5] - arrayOfShort[9] - arrayOfShort[8])) < (arrayOfShort[7] + this.height) / 2;
      } else {
        this.visible = false;
      }
      this.offsetX = ((short)(this.originX - this.anchorX));
      this.offsetY = ((short)(this.originY - this.anchorY));
      // The touch box extends by the anchor on each side.
      this.boundWidth = ((short)(this.width + this.anchorX + this.anchorX));
      this.boundHeight = ((short)(this.height + this.anchorY + this.anchorY));
      // Advances the cursor's lowest bottom so a wrapped label starts below this one.
      if (arrayOfShort[12] < this.posY + this.height) {
        arrayOfShort[12] = ((short)(this.posY + this.height));
      }
      arrayOfShort[0] = this.posX;
      arrayOfShort[1] = this.posY;
      arrayOfShort[2] = this.width;
      arrayOfShort[3] = this.height;
      break;
    }
    default: 
      this.widget.handleMessage(x, y, msg, arg, data);
      break;
    }
  }
  
  public TextLabel2(MetricsSource listener, byte[] extras, short align, byte anchorX, byte anchorY, byte layer, boolean toggled, byte groupId, int x, int y, int width, int height, short triggerId, int flags4, String name, WidgetGroup parent, String text, byte kind4, byte[] colorData, Object userData)
  {
    super(listener, extras, align, anchorX, anchorY, layer, x, y, width, height, triggerId, flags4, name, parent, kind4, userData);
    this.kind = -61;
    this.text = text;
    this.visibleText = null;
    this.toggled = toggled;
    this.shadow = GameConnection.hasFlag(this.flags4, 8388608);
    this.underline = GameConnection.hasFlag(this.flags4, 4);
    this.color = -16076886;
    this.entryIndex = 0;
    this.startIndex = 0;
    this.endIndex = 0;
    this.chainPosition = -1;
    this.textWidth = 0;
    this.groupId = groupId;
    if (this.kind4 == 2)
    {
      // colorData holds [0], an interval in units of 50, then 3-byte colours from index 1.
      // A length of 7 gives 2 colours.
      this.entryCount = ((byte)((colorData.length - 1) / 3));
      this.glyphColors = new int[this.entryCount];
      for (int i = 0; i < this.entryCount; i++) {
        this.glyphColors[i] = GameConnection.readInt24(colorData, i * 3 + 1);
      }
    }
    if ((this.kind4 > 0) && (colorData[0] > 0))
    {
      // A positive first byte, for kind4 above 0, schedules the timer with an interval of that
      // byte times 50, e.g. 4 gives 200. Otherwise bytes 1 to 3, if present, give one fixed
      // colour.
      this.cacheId = ((short)(colorData[0] * 50));
      this.cacheRef = GameScene2.imageCacheA.schedule(this, this.cacheId);
    }
    else if (colorData.length > 1)
    {
      this.color = GameConnection.readInt24(colorData, 1);
    }
    this.image = GameScene2.dialogImage;
    this.iconHeight = ((short)this.image.getHeight());
    // The icon image holds four equal frames side by side.
    this.iconFrameWidth = ((short)(this.image.getWidth() / 4));
  }
  
  @Override
  protected final int resolveOffset(int param, short tag)
  {
    return this.dataTwo != null ? GameScene2.sceneBuilder.runScript(this, this.dataTwo, param, tag) : 0;
  }
  
  @Override
  protected final int resolveSize(int param, short tag)
  {
    return this.dataThree != null ? GameScene2.sceneBuilder.runScript(this, this.dataThree, param, tag) : 0;
  }
  
  @Override
  protected final void pause()
  {
    if (this.text != null) {
      GameView.touchController.setMessage((String)null);
    }
    if ((!this.wrapped) && (this.cacheRef != null) && (this.kind4 == 0))
    {
      GameScene2.imageCacheA.cancelTask(this.cacheRef);
      this.cacheRef = null;
      this.textWidth = 0;
      this.startIndex = 0;
      this.endIndex = 0;
      int i = (int)((this.width - this.iconFrameWidth) / GameView.paint.measureText(this.name, 0, 1));
      this.visibleText = this.name.substring(0, i);
    }
    // Runs the dataFive script and redraws only while visible.
    if (this.visible)
    {
      if (this.dataFive != null) {
        GameScene2.sceneBuilder.runScript(this, this.dataFive, 0, this.triggerId);
      }
      this.widget.requestRedrawAll();
    }
  }
  
  @Override
  protected final int resolveFlags(int param, short tag)
  {
    int i;
    // Returns the dataNine script's result, or 0 after owner.getLevel.
    if (this.dataNine != null)
    {
      i = GameScene2.sceneBuilder.runScript(this, this.dataNine, param, tag);
    }
    else
    {
      if ((this.triggerId != 0) && (this.owner != null)) {
        this.owner.getLevel(this);
      }
      i = 0;
    }
    return i;
  }
  
  @Override
  public final boolean draw(Canvas canvas, Paint paint, int pass)
  {
    paint.setColor(this.color);
    int i;
    if (this.shadow)
    {
      if (this.image != null)
      {
        if (this.toggled)
        {
          canvas.save();
          i = this.screenY + this.clipOffsetY;
          canvas.clipRect(this.baseX, i, this.baseX + this.iconFrameWidth, i + this.iconHeight);
          canvas.drawBitmap(this.image, this.baseX - this.iconFrameWidth, i, null);
          canvas.restore();
        }
        else
        {
          canvas.save();
          i = this.screenY + this.clipOffsetY;
          canvas.clipRect(this.baseX, i, this.baseX + this.iconFrameWidth, i + this.iconHeight);
          canvas.drawBitmap(this.image, this.baseX, i, null);
          canvas.restore();
        }
      }
      canvas.drawText(this.visibleText, this.textX + this.textWidth, this.screenY + this.textOffsetY - GameView.fontAscent, paint);
    }
    else
    {
      if (this.image != null)
      {
        if (this.toggled)
        {
          canvas.save();
          i = this.screenY + this.clipOffsetY;
          canvas.clipRect(this.baseX, i, this.baseX + this.iconFrameWidth, i + this.iconHeight);
          canvas.drawBitmap(this.image, this.baseX - this.iconFrameWidth * 3, i, null);
          canvas.restore();
        }
        else
        {
          canvas.save();
          i = this.screenY + this.clipOffsetY;
          canvas.clipRect(this.baseX, i, this.baseX + this.iconFrameWidth, i + this.iconHeight);
          canvas.drawBitmap(this.image, this.baseX - this.iconFrameWidth * 2, i, null);
          canvas.restore();
        }
      }
      canvas.drawText(this.visibleText, this.textX + this.textWidth, this.screenY + this.textOffsetY - GameView.fontAscent, paint);
    }
    if (this.underline) {
      // Draws a rectangle over the whole box in the text colour.
      canvas.drawRect(this.posX, this.screenY, this.posX + this.width - 1, this.screenY + this.height - 1, paint);
    }
    return true;
  }
  
  @Override
  protected final byte update()
  {
    if (this.text != null) {
      GameView.touchController.setMessage(this.text);
    }
    if (this.dataFour != null) {
      GameScene2.sceneBuilder.runScript(this, this.dataFour, 0, this.triggerId);
    } else if ((this.triggerId != 0) && (this.owner != null)) {
      this.owner.getCritical(this, this.triggerId);
    } else if ((this.triggerId != 0) && (this.owner != null)) {
      this.owner.getCritical(this, this.triggerId);
    }
    this.widget.requestRedrawAll();
    if ((!this.wrapped) && (this.cacheRef == null)) {
      this.cacheRef = GameScene2.imageCacheA.schedule(this, 600);
    }
    byte b = 1;
    return b;
  }
}
