/*
 * Shows a detail popup for one GroundItem and turns presses on it into network requests. The first
 * refresh call only records the item, anchor point and screen bounds, then asks
 * GameView.spawnEffect for the window. handleMessage later receives the window bytes, binds the
 * child widgets by id, fills them from the item and positions the popup. Later refresh calls reuse
 * those widgets and update them in place. getPower routes actions to the listener or to the
 * server, and getRange drops every widget reference so the next refresh rebuilds the window.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 物品详情面板
 */
public final class ItemDetailPanel extends Action implements MetricsSource
{
	Panel	   sprite;
	short	   m_sMaxWidth;
	short	   m_sMaxHeight;
	short	   m_sMarginValue;
	short	   m_sPaddingValue;
	GroundItem item;
	TextBubble titleText;
	AnimatedSprite detailView;
	TextBubble valueText;
	TextButton levelBar;
	TextButton costIcon;
	String	   label;

	TextButton buyButton;
	TextButton sellButton;
	TextButton countLabel;
	MetricsSource listener;
	LoadScene	   pending;
	short levelOffset;
	SpriteLayer	   tile;
	/**
	 * This class sets it only in the constructor; getPower reads it.
	 */
	int	   state3;
	boolean selected;
	/**
	 * Used in two ways: refresh passes it to spawnEffect to load the window, and getPower treats
	 * an action equal to it like action 44.
	 */
	short actionId = 6;
	/** Role id of the character whose item is shown (set by DisciplePanel before its sheet opens). */
	int ownerId;

	/**
	 * The listener receives the actions this panel does not handle itself; label becomes the name
	 * of child 42 once the window is built.
	 */
	public ItemDetailPanel(MetricsSource listener, String label)
	{
		this.listener = listener;
		state3 = 0;
		levelOffset = 0;
		selected = false;
		this.label = label;
		pending = null;
	}

	@Override
	public final byte evaluate(int first, int second, byte flag)
	{
		return 0;
	}

	@Override
	public final int count(int value)
	{
		return 0;
	}

	/**
	 * Clears every cached widget and the item, so the next refresh sees sprite as null and reloads
	 * the window; the world of any pending LoadScene is disposed before that reference is dropped.
	 */
	@Override
	public final int getRange(Panel panel, short action)
	{
		sprite = null;
		titleText = null;
		valueText = null;
		costIcon = null;
		buyButton = null;
		sellButton = null;
		countLabel = null;
		item = null;
		tile = null;
		if (pending != null && pending.world != null)
			pending.world.dispose();
		pending = null;
		return 0;
	}

	@Override
	public final int getLevel(Entity entity)
	{
		return 0;
	}

	@Override
	public final int getPower(Entity anim, short action)
	{
		// Action 42 goes straight to the listener and 44 is handled here; any other action is
		// rerouted when it equals actionId, or else goes to the listener.
		switch (action)
		{
		case 42:
			listener.getPower(anim, action);
			break;

		case 44:
			// When the item has frames, a DataLoadTask is started for them and nothing goes to the
			// server; the break then reaches the common return.
			if (item.frames != null)
			{
				new DataLoadTask(GameView.engine, (byte)5,
						item.frames, 4, 25, null);
			}
			else
			{
				// state3 picks the action: -1 passes to the listener, 0 sends the item and hides
				// the panel, and any other value is sent along with the negated slot.
				switch (state3)
				{
				case -1:
					listener.getPower(anim, action);
					break;

				case 0:
				{
					// Payload layout: bytes 0-1 hold itemId, written by writeShort, and byte 2
					// holds the slot.
					byte[] buf = new byte[3];
					GameConnection.writeShort(item.frameWidth, buf, 0);
					buf[2] = item.slot;
					GameScene2.connection.sendRoutedPacket((short)0, (short)33, (byte)1, buf);
					Entity.setVisibleRecursive(sprite, false);
					break;
				}

				default:
					// The slot goes out negated as a byte, so slot 3 is sent as -3.
					GameScene2.connection.sendIntByte(state3, (byte)-item.slot);
					break;
				}
				return 0;
			}
			break;

		default:
			// With the default actionId of 6, an action of 6 is handled exactly as action 44 by
			// calling this method again.
			if (action == actionId)
				getPower(anim, (short)44);
			else
				listener.getPower(anim, action);
			break;
		}
		return 0;
	}

	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y)
	{
		return 0;
	}

	@Override
	public final void dispose()
	{
	}

	/**
	 * Runs once the window requested by refresh has loaded, and needs refresh to have set item,
	 * the anchor and the bounds first; data must be a CacheEntry whose value holds the window
	 * bytes.
	 */
	@Override
	protected final void handleMessage(int id,
			int value, int flag, int user, Object data)
	{
		byte[] bytes;
		bytes = (byte[])((CacheEntry)data).value;
		sprite = GameView.engine.parseWindow(bytes, this);
		titleText = (TextBubble)sprite.findChildById(1);
		countLabel = (TextButton)sprite.findChildById(2);
		valueText = (TextBubble)sprite.findChildById(3);
		levelBar = (TextButton)sprite.findChildById(4);
		detailView = (AnimatedSprite)sprite.findChildById(42);
		// A positive levelOffset overrides the trigger id of child 42; at 0 the parsed value is
		// kept.
		if (levelOffset > 0)
			detailView.triggerId = levelOffset;
		costIcon = (TextButton)sprite.findChildById(43);
		detailView.name = label;
		buyButton = (TextButton)sprite.findChildById(44);
		sellButton = (TextButton)sprite.findChildById(45);
		titleText.name = item.name;
		// channelColors is indexed directly by quality, so quality must lie within that array.
		titleText.color = GameConstants.channelColors[item.quality];
		// The tag index wraps every five, so element 7 shows elementTags[2]; zero or a negative
		// element shows no tag.
		if (item.element > 0)
			valueText.name = GameConstants.elementTags[item.element % 5];
		else
			valueText.name = "";
		sprite.handleMessage(0, 0, -5, 0, null);
		detailView.visible = selected;
		// refresh writes lines[0] and lineLefts[0] of this bubble, so one-entry arrays are made
		// when the parsed window supplied none.
		if (valueText.lines == null)
		{
			valueText.lines = new String[1];
			valueText.lineLefts = new short[1];
		}
		// For kind 3 (equipment), quality 3 maps to frame 1 and quality 4 to frame 2. Any other item hides the
		// bar. Only refresh shows it again.
		if (item.kind == 3 && item.quality >= 3)
			levelBar.frame = (byte)(item.quality - 3 + 1);
		else
		{
			levelBar.frame = 0;
			levelBar.visible = false;
		}
		levelBar.sprite = GameView.faceImages;
		levelBar.layout(false);
		costIcon.sprite = GameView.npcImages;
		costIcon.layout(false);
		costIcon.frame = item.quality;
		costIcon.hoverFrame = item.quality;
		buyButton.sprite = tile;
		countLabel.frameIndex = 0;
		countLabel.frame = (byte) item.maxMp;
		if (buyButton.sprite != null)
			buyButton.layout(false);
		buyButton.frameIndex = 0;
		sellButton.sprite = GameView.effectImages;
		sellButton.layout(false);
		// The sell button takes frame 1 only when ownerType is 3.
		if (item.ownerType == 3)
			sellButton.frame = 1;
		else
			sellButton.frame = 0;
		// The popup flips above the anchor when it would pass the bottom bound: originY 300,
		// height 120, maxHeight 400 and margin 10 give y 170. It is pushed left to end at
		// maxWidth: originX 700, width 200 and maxWidth 800 give x 600.
		short x = originX;
		short y = originY;
		if (sprite.height + y > m_sMaxHeight)
			y = (short)(y - sprite.height - m_sMarginValue);
		if (sprite.width + x > m_sMaxWidth)
			x = (short)(m_sMaxWidth - sprite.width);
		sprite.moveTo(x, y);
		GameView.engine.activateWindow(sprite, true);
	}

	/**
	 * Stores the item, anchor and bounds for handleMessage and for the positioning below. When no
	 * window exists yet it only requests one and returns, leaving the widgets to be filled when
	 * handleMessage runs.
	 */
	public final void refresh(GroundItem item, SpriteLayer layer,
			short x, short y, short maxW, short maxH, short pad, short margin, boolean selected)
	{
		originX = x;
		originY = y;
		tile = layer;
		m_sMaxWidth = maxW;
		m_sMaxHeight = maxH;
		m_sPaddingValue = pad;
		m_sMarginValue = margin;
		this.item = item;
		this.selected = selected;

		if (sprite == null)
		{
			GameView.spawnEffect(actionId,
					(byte)2, (byte)-31, this, (short)1);
			return;
		}

		titleText.lines[0] = this.item.name;
		if (this.item.kind == 3 && this.item.quality >= 3)
		{
			levelBar.visible = true;
			levelBar.frame = (byte)(this.item.quality - 3 + 1);
		}
		else
		{
			levelBar.frame = 0;
			levelBar.visible = false;
		}
		titleText.color = GameConstants.channelColors[this.item.quality];
		costIcon.frame = this.item.quality;
		costIcon.hoverFrame = this.item.quality;
		buyButton.sprite = layer;
		countLabel.frameIndex = 0;
		countLabel.frame = (byte) this.item.maxMp;
		buyButton.frameIndex = 0;
		if (buyButton.sprite != null)
			buyButton.layout(false);
		if (this.item.ownerType == 3)
			sellButton.frame = 1;
		else
			sellButton.frame = 0;
		// Lines up title, element tag and level bar in a row: the tag starts where the measured
		// title ends, and the bar starts after the tag plus its own initX. Title left 10 and width
		// 48 put the tag at 58; a tag width of 20 and initX 4 put the bar at 82.
		float textWidth;
		if (this.item.element > 0)
		{
			valueText.lines[0] = GameConstants.elementTags[this.item.element % 5];
			textWidth = GameView.paint.measureText(titleText.lines[0]);
			valueText.lineLefts[0] = (short)(titleText.lineLefts[0] + textWidth);
			if (levelBar.visible)
			{
				textWidth = GameView.paint.measureText(valueText.lines[0]);
				levelBar.posX = (short)(valueText.lineLefts[0] + textWidth + levelBar.initX);
				levelBar.textX = levelBar.posX;
			}
		}
		else
		{
			valueText.lines[0] = "";
			// Without a tag, the bar follows the title directly.
			if (levelBar.visible)
			{
				textWidth = GameView.paint.measureText(titleText.lines[0]);
				levelBar.posX = (short)(titleText.lineLefts[0] + textWidth + levelBar.initX);
				levelBar.textX = levelBar.posX;
			}
		}
		short	posX = originX;
		short	posY = originY;
		if (posY + sprite.height > m_sMaxHeight)
		{
			posY = (short)(posY - sprite.height - m_sMarginValue);
		}
		if (posX + sprite.width > m_sMaxWidth)
		{
			posX = (short)(m_sMaxWidth - sprite.width);
		}
		sprite.moveTo(posX, posY);
		// The popup may have been hidden by case 0 of getPower or by update2, so its whole tree is
		// shown first and only then is detailView's own flag applied; the reverse order would lose
		// that flag.
		Entity.setVisibleRecursive(sprite, true);
		detailView.visible = this.selected;
		sprite.requestRedraw();
		// Raises the popup to the top layer and makes it the active window.
		GameView.engine.moveToLayer(sprite);
		GameScene2.setActiveWindow(sprite);
	}

	@Override
	public final boolean draw(Canvas c, Paint p, int tick) { return true; }

	@Override
	protected final byte update()
	{
		return 0;
	}

	@Override
	public final int getDefense(Entity entity, short action)
	{
		return 0;
	}

	@Override
	public final int getSpeed(Entity entity, short action)
	{
		return 0;
	}

	@Override
	protected final void pause()
	{
	}

	@Override
	public final int getCritical(Entity entity, short action)
	{ return 0; }

	/**
	 * Hides the popup tree but keeps its widgets, so the next refresh can show it again without
	 * reloading.
	 */
	public final void update2()
	{
		if (sprite != null && sprite.visible)
			Entity.setVisibleRecursive(sprite, false);
	}

	@Override
	public final int getDodge(Entity entity, short action)
	{ return 0; }
}
