/*
 * Drives the main menu bar: the first update requests the window, handleMessage builds and centres
 * it, and each later update toggles it on or off. getPower marks the pressed button and opens the
 * panel chosen by the action number, making some panels only on first use.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 主菜单面板
 *
 * 包含几个菜单按钮，点选之后相应的菜单面板会弹出。
 */
public final class MainMenuScreen extends Action implements MetricsSource
{
	TextButton selected;
	Panel	   screen;
	GameScene2 game;
	FormationPanel music;
	BagScene     rankScreen;
	SkillUpgradeScene helpPanel;
	MainUser  settings;
	AutoHangUp aboutPanel;
	/** Shows the player's panelIndex; GameConnection refreshes it on packet 0xAA. */
	StatusPanel statusPanel;

	/**
	 * FormationPanel and BagScene are made up front; the panels behind actions 6 and 7 are made on
	 * their first press.
	 */
	public MainMenuScreen(GameScene2 context)
	{
		music = new FormationPanel((short)97, context);
		game = context;
		settings = GameScene2.mapView;
		rankScreen = new BagScene(context, GameScene2.mapView);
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

	@Override
	public final int getRange(Panel panel, short action)
	{
		// The menu bar was disposed (a log out clears every window): the next update builds it anew.
		screen = null;
		return 0;
	}

	@Override
	public final int getLevel(Entity entity)
	{
		return 0;
	}

	@Override
	public final int getPower(Entity entity, short subFlags)
	{
		// The previous button goes back to frame 1 and a pressed entity of kind -62 takes frame 0,
		// so at most one button shows frame 0 at a time.
		if (this.selected != null)
		{
			this.selected.frameIndex = 0;
			this.selected.frame = 1;
		}
		if (entity.kind == (byte)-62)
		{
			this.selected = (TextButton)entity;
			this.selected.frameIndex = 0;
			this.selected.frame = 0;
		}

		switch (subFlags)
		{
		case 1:
		{
			settings.chatPanel.currentSect = settings.playerId;
			settings.chatPanel.update();
			break;
		}

		case 2:
		{
			rankScreen.update();
			break;
		}

		case 3:
		{
			music.update();
			break;
		}

		case 4:
		{
			settings.gameUi.rankPanel.controller.update();
			break;
		}

		// 联盟
		case 5:
		{
			ClanPanel.instance.update();
			break;
		}

		// The AutoHangUp panel is reused across presses and has firstRun set again before each
		// update.
		case 6:
		{
			if (aboutPanel == null)
			{
				aboutPanel = new AutoHangUp();
			}
			aboutPanel.firstRun = true;
			aboutPanel.update();
			break;
		}

		case 7:
		{
			if (helpPanel == null)
			{
				helpPanel = new SkillUpgradeScene(GameScene2.mapView);
			}
			helpPanel.update();
			break;
		}

		case 8:
			new SettingsScene();
			break;

		// Action 9 opens no panel; it sends a routed packet with no payload.
		case 9:
			GameScene2.connection.sendRoutedPacket(
					(short)247, (short)1, (byte)1, null);
			break;
		}
		return 0;
	}

	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y)
	{
		return 1;
	}

	@Override
	public final void dispose()
	{
	}

	@Override
	protected final void handleMessage(int id,
			int value, int flag, int user, Object data)
	{
		byte[] dat;

		// On flag -7 the bar is closed if open; because update toggles, it is called only while
		// the bar is visible.
		if (flag == -7)
		{
			if (screen.visible)
				update();
			return;
		}

		SpriteLoader.cache.releaseBitmap((CacheEntry)data);
		dat = (byte[])((CacheEntry)data).value;
		screen = GameView.engine.parseWindow(dat, this);
		// Bytes 0-1 of the window's user data hold a big-endian value that is left out of the
		// space used for centring.
		short lastButtonX = GameConnection.readShortBigEndian((byte[])screen.userData, 0);
		screen.handleMessage(0, 0, -5, 0, null);
		screen.initY = screen.originY;
		// Centres the bar in the width left after initX, that value and its own width: screenWidth
		// 800, initX 0, value 100 and width 500 shift it right by 100.
		screen.moveTo((short)(screen.originX
				+ (GameView.screenWidth - screen.initX
				- lastButtonX - screen.width) / 2), screen.originY);
		// Starts hidden so the toggling update call below shows it.
		screen.visible = false;
		update();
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
	public final boolean draw(Canvas c, Paint p, int tick) { return false; }

	@Override
	protected final void pause()
	{
	}

	@Override
	public final int getCritical(Entity entity, short action)
	{ return 0; }

	@Override
	public final int getDodge(Entity entity, short action)
	{ return 0; }

	@Override
	public final byte update()
	{
		if (screen == null)
		{
			GameView.spawnEffect(91,
					(byte)2, (byte)0, this, (short)0);
			return 0;
		}
		// When hiding, the pressed button returns to frame 1 and is forgotten before the window is
		// removed.
		Entity.setVisibleRecursive(screen, !screen.visible);
		if (screen.visible)
			game.activateWindow(screen, true);
		else
		{
			if (selected != null)
			{
				selected.frameIndex = 0;
				selected.frame = 1;
				selected = null;
			}
			game.removeWindow(screen);
		}
		return 0;
	}
}
