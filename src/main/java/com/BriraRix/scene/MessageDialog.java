/*
 * Pops up message windows and sends or forwards the button presses on them. Every dialog gets its
 * window through update, which asks GameView.spawnEffect for it; handleMessage then fills the
 * texts and, for a slotted dialog, registers it in slots. A later showInSlot on a registered slot
 * only swaps the texts, and getRange frees the slot when the window goes away.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 消息对话框场景。
 * <p>
 * 支持两种使用模式：
 * 1. 一次性模式：show() 创建临时弹窗
 * 2. 槽位模式：showInSlot() 创建/更新 5 个槽位之一的弹窗
 * <p>
 * 实现 MetricsSource 接收弹窗按钮回调。
 */
public final class MessageDialog extends Action implements MetricsSource
{
	short type;
	short posX;
	short posY;
	byte kind2;
	/**
	 * -1 means the dialog belongs to no slot; 0 to 4 index slots.
	 */
	byte slot;
	int code;
	String title;
	String body;
	String footer;
	Panel view;
	MetricsSource callback;

	private MessageDialog(short type, String title,
			String body, String footer, int code, short x, short y, byte kind, byte slot)
	{
		this.code = code;
		this.title = title;
		this.body = body;
		this.footer = footer;
		this.posX = x;
		this.posY = y;
		this.kind2 = kind;
		this.type = type;
		this.slot = slot;
		view = null;
		callback = null;
		update();
	}

	// 5 个消息槽位
	public static final MessageDialog[] slots = new MessageDialog[5];

	/**
	 * slot must be -1 or 0 to 4; the -1 test comes first, so -1 never indexes the array. A free
	 * slot gets a new dialog of window type 10, while an occupied one keeps its window and only
	 * changes body and footer.
	 */
	public static final void showInSlot(String body, String footer, byte slot)
	{
		if (slot == -1 || slots[slot] == null)
		{
			new MessageDialog((short)10, null, body, footer, 0, (short)0, (short)0, (byte)0, slot);
			return;
		}
		slots[slot].body = body;
		slots[slot].footer = footer;
		slots[slot].slot = slot;
		slots[slot].title = null;
		slots[slot].update();
	}

	public static final void showWithCallback(String title, String body, String footer, MetricsSource listener)
	{
		// Uses window type 9 and no slot; once callback is set, getPower forwards presses to it in
		// place of the network send.
		MessageDialog instance = new MessageDialog((short)9, title, body, footer, 0, (short)0, (short)0, (byte)0, (byte)-1);
		instance.callback = listener;
	}

	public static final void show(short type, String title, String body,
			String footer, int code, short x, short y, byte kind)
	{
		// x, y and kind also serve as the first three routing arguments of the packet getPower
		// sends.
		new MessageDialog(type, title, body, footer, code, x, y, kind, (byte)-1);
	}

	@Override
	public final byte evaluate(int first, int second, byte flag)
	{
		return 1;
	}

	@Override
	public final int count(int value)
	{
		return 1;
	}

	@Override
	public final int getRange(Panel panel, short action)
	{
		// Clears the slot so the next showInSlot builds a fresh dialog instead of updating a
		// closed one.
		if (slot != -1)
			slots[slot] = null;
		this.view = null;
		return 1;
	}

	@Override
	public final int getLevel(Entity entity)
	{
		return 1;
	}

	@Override
	public final int getPower(Entity entity, short action)
	{
		int result;
		done:
		{
			// A press on the window itself returns 0 and does nothing.
			if (entity == view)
			{
				result = 0;
				break done;
			}
			if (callback == null)
			{
				// Payload: bytes 0-3 hold code and bytes 4-5 the action, as written by writeInt
				// and writeShort.
				byte[] bs = new byte[6];
				GameConnection.writeInt(code, bs, 0);
				GameConnection.writeShort(action, bs, 4);
				GameScene2.connection.sendRoutedPacket(posX, posY, kind2, bs);
				// A button whose user data starts with 1 also closes the dialog after the send.
				if (entity.userData != null && ((byte[])entity.userData)[0] == 1)
					view.dispose();
			}
			else
			{
				callback.getPower(entity, action);
				if (entity.userData != null && ((byte[])entity.userData)[0] == 1)
					view.dispose();
			}
			result = 1;
		}
		return result;
	}

	@Override
	public final int getHitDamage(Entity entity, short step, int targetLevel, int count)
	{
		return 1;
	}

	@Override
	public final void dispose()
	{
	}

	@Override
	protected final void handleMessage(int id, int value, int flag, int user, Object data)
	{
		SpriteLoader.cache.releaseBitmap((CacheEntry)data);
		byte[] bytes = (byte[])((CacheEntry)data).value;
		this.view = GameView.engine.parseWindow(bytes, this);
		// Child 10 may be absent, in which case the title is dropped; child 11, the footer, must
		// exist.
		TextBubble txt = (TextBubble)this.view.findChildById(10);
		this.view.name = this.body;
		if (txt != null)
			txt.name = this.title;
		txt = (TextBubble)this.view.findChildById(11);
		txt.name = this.footer;
		this.view.handleMessage(0, 0, -5, 0, null);
		GameView.engine.activateWindow(view, true);
		// A dialog is registered only once its window exists, so an update before that still takes
		// the spawnEffect path.
		if (this.slot != -1)
			MessageDialog.slots[this.slot] = this;
	}

	@Override
	public final int getDefense(Entity entity, short action)
	{
		return 1;
	}

	@Override
	public final int getSpeed(Entity entity, short action)
	{
		return 1;
	}

	@Override
	protected final void pause()
	{
	}

	@Override
	public final int getCritical(Entity entity, short action)
	{
		return 1;
	}

	@Override
	public final int getDodge(Entity entity, short action)
	{
		return 1;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int frameIndex)
	{
		return false;
	}

	@Override
	protected final byte update()
	{
		// Standalone dialogs, and slotted ones without a window, request a window; a slotted
		// dialog with a window only swaps body and footer, redraws and is raised.
		if (slot == -1 || view == null)
		{
			GameView.spawnEffect(type, (byte)2, (byte)0, this, (short)0);
			return 1;
		}
		view.name = this.body;
		TextBubble text2 = (TextBubble)view.findChildById(11);
		text2.lines[0] = this.footer;
		this.view.requestRedraw();
		GameView.engine.moveToLayer(this.view);
		return 1;
	}
}
