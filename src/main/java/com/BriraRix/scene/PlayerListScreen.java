/*
 * Shows a tabbed window with a nearby-player list and a paged online-player list. update loads it
 * lazily: while screen is null it requests the layout through spawnEffect. handleMessage, given
 * the loaded cache entry, parses the window, finds the lists and buttons and calls refresh; later
 * update calls re-show and refresh it, or just raise it. refresh scans the map grid only when
 * needsRefresh is set, then requests page 0 from the server. loadPlayers fills teamList from the
 * reply, and getPower pages through it or opens a chat with a selected player.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class PlayerListScreen extends Action implements MetricsSource {

	/**
	 * GS
	 */
	GameScene2 app;

	/**
	 * MainUser
	 */
	MainUser game;

	/**
	 * 当前页号
	 */
	short page;

	/**
	 * tab
	 */
	TabPanel screen;

	/**
	 * 附近玩家列表
	 */
	GridView listView;

	/**
	 * 在线玩家列表
	 */
	GridView teamList;

	/**
	 * 下一页按钮
	 */
	AnimatedSprite selfButton;

	/**
	 * 上一页按钮
	 */
	AnimatedSprite teamButton;

	/**
	 * 默认控件,控制动画
	 */
	TextButton panel;

	/**
	 * 是否需要重新刷新
	 */
	boolean needsRefresh;

	public PlayerListScreen(MainUser mainUser) {
		game = mainUser;
		app = GameView.engine;
		needsRefresh = true;
	}

	private void refresh() {
		panel.visible = true;
		// The grid scan happens once; afterwards addPlayer appends newcomers directly, since
		// needsRefresh stays false.
		if (needsRefresh) {
			listView.clear();
			Unit[][] tiles = GameScene2.mapState.unitGridA;
			String[] dic = new String[3];
			for (int y = 0; y < tiles.length; y++) {
				for (int x = 0; x < tiles[y].length; x++) {
					Unit element = tiles[y][x];
					// Each cell holds a chain of units linked through parent, and only kind 0
					// units become rows.
					while (element != null) {
						if (element.kind == 0) {
							Label2 data;
							// The local player's own unit takes its id, name and faction from game
							// rather than from the unit.
							if (element.uid != game.uid) {
								data = new Label2();
								data.size = ((TileWalker) element).index;
								data.text = element.label;
								dic[0] = MainUser.factionNames[((TileWalker) element).kind6];
							} else {
								data = new Label2();
								data.size = game.index;
								data.text = game.label;
								dic[0] = MainUser.factionNames[game.faction];
							}
							dic[1] = element.label;
							// The third column holds one label for the local player, another for
							// ids that hasStation accepts, and is empty otherwise.
							if (data.size == game.index)
								dic[2] = "\u81ea\u5df1";
							else if (game.gameUi.rankPanel.hasStation(data.size))
								dic[2] = "\u961f\u53cb";
							else
								dic[2] = "";
							listView.appendRow(dic, data);
						}
						element = (Unit) element.parent;
					}
				}
			}
			listView.relayout();
			needsRefresh = false;
		}
		// Every refresh resets paging to 0, empties teamList, shows panel and unlocks the page
		// buttons while the request is pending.
		page = 0;
		selfButton.locked = false;
		teamButton.locked = false;
		teamList.clear();
		GameScene2.connection.sendShort(page);
	}

	/**
	 * 按钮事件处理
	 */
	@Override
	public final int getPower(Entity entity, short action) {
		switch (action) {
		case 1:
		case 2: {
			// Rows carry a Label2 whose size is the player id, and selecting one's own row opens
			// nothing.
			if (((GridView) entity).activeCells[0] != null) {
				Label2 data = (Label2) ((GridView) entity).activeCells[0].tag;
				if (data.size != game.index)
					ChatScene.pool.open(data, null);
			}
		}
			break;
		case 12: {
			// The next page is requested only when the current one holds exactly 10 rows; a
			// shorter page is treated as the last.
			if (teamList.rowCount == 10) {
				panel.visible = true;
				selfButton.locked = false;
				teamButton.locked = false;
				teamList.clear();
				screen.requestRedrawAll();
				GameScene2.connection.sendShort(++page);
			}
		}
			break;
		case 13: {
			// On page 0, going back re-requests page 0 instead of going below it.
			if (page == 0) {
				panel.visible = true;
				selfButton.locked = false;
				teamButton.locked = false;
				teamList.clear();
				screen.requestRedrawAll();
				GameScene2.connection.sendShort(page);
			} else {
				panel.visible = true;
				selfButton.locked = false;
				teamButton.locked = false;
				teamList.clear();
				screen.requestRedrawAll();
				GameScene2.connection.sendShort(--page);
			}
		}
			break;
		case 100: {
			hide();
		}
			break;
		}
		return 0;
	}

	/**
	 * 添加玩家
	 * 
	 * @param player
	 */
	public final void addPlayer(TileWalker player) {
		// While needsRefresh is still set, the player is left for the grid scan in refresh. A row
		// added here is never marked as the local player.
		if (!needsRefresh) {
			Label2 user = new Label2();
			user.size = player.index;
			user.text = player.label;
			String[] s = new String[3];
			s[0] = MainUser.factionNames[player.kind6];
			s[1] = player.label;
			if (game.gameUi.rankPanel.hasStation(player.index))
				s[2] = "\u961f\u53cb";
			else
				s[2] = "";
			listView.appendRow(s, user);
			listView.relayout();
			// 重新设置listview大小
			listView.handleMessage(0, 0, -3, 0, null);
		}
	}

	/**
	 * 加载在线玩家列表
	 * 
	 * @param packet
	 * @param offset
	 */
	public final void loadPlayers(byte[] packet, int offset) {
		String[] dic = new String[3];
		short amount = GameConnection.readShort(packet, offset);
		// Receiving a page locks both page buttons and hides panel; a new request unlocks them and
		// shows panel again.
		teamButton.locked = true;
		selfButton.locked = true;
		// The row count is read at offset, while rows start at offset + 2. Each row holds a
		// 4-byte id, the name, then one faction byte that indexes factionNames.
		int i = offset + 2;
		// 读取每个玩家信息
		for (int n = 0; n < amount; n++) {
			int sid = GameConnection.readIntLittleEndian(packet, i);
			// 玩家id
			i += 4;
			String user = GameConnection.readUnicodeZString(packet, i);
			// 玩家名字
			i += (user.length() * 2) + 2;
			byte country = packet[i++];
			Label2 data = new Label2();
			data.size = sid;
			data.text = user;
			dic[0] = MainUser.factionNames[country];
			dic[1] = user;
			if (sid == game.index)
				dic[2] = "\u81ea\u5df1";
			// 如果是自己
			else if (game.gameUi.rankPanel.hasStation(sid))
				dic[2] = "\u961f\u53cb";
			// 如果是友军
			else
				dic[2] = "";
			// 不是好友
			teamList.appendRow(dic, data);
		}
		teamList.relayout();
		panel.visible = false;
		screen.requestRedrawAll();
	}

	/**
	 * 控件行为接口
	 */
	@Override
	public final byte evaluate(int first, int second, byte mode) {
		return 0;
	}

	@Override
	public final int getDefense(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getSpeed(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int count(int value) {
		return 0;
	}

	@Override
	public final int getCritical(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getDodge(Entity entity, short action) {
		return 0;
	}

	@Override
	public final int getRange(Panel panel, short action) {
		return 0;
	}

	@Override
	public final int getLevel(Entity entity) {
		return 0;
	}

	@Override
	public final int getHitDamage(Entity entity, short action, int x, int y) {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int pass) {
		return false;
	}

	@Override
	public final void dispose() {
	}

	@Override
	protected final void handleMessage(int x, int y, int msg, int arg, Object payload) {
		// 载入资源事件
		CacheEntry data = (CacheEntry) payload;
		// The cache entry is dropped before its bytes are used; the buffer is still reached
		// through payload.
		SpriteLoader.cache.releaseBitmap(data);
		byte[] buffer = (byte[]) ((CacheEntry) payload).value;
		screen = (TabPanel) GameView.engine.parseWindow(buffer, this);
		// The nearby list is found under firstTopChild, while the online list and page buttons are
		// looked up from its parent.
		listView = (GridView) ((WidgetGroup) screen.firstTopChild)
				.findChildById(1);
		teamList = (GridView) ((WidgetGroup) screen.firstTopChild.parent)
				.findChildById(2);
		selfButton = (AnimatedSprite) ((WidgetGroup) screen.firstTopChild.parent)
				.findChildById(12);
		teamButton = (AnimatedSprite) ((WidgetGroup) screen.firstTopChild.parent)
				.findChildById(13);
		panel = (TextButton) screen.findChildById(104);
		// 刷新 listview
		screen.handleMessage(0, 0, -5, 0, null);
		refresh();
		GameView.engine.activateWindow(screen, true);
	}

	/**
	 * 隐藏
	 */
	public final void hide() {
		// hide does nothing before the window has loaded or while it is already hidden.
		if (screen != null && screen.visible) {
			Entity.setVisibleRecursive(screen, false);
			app.removeWindow(screen);
		}
	}

	@Override
	protected final void pause() {
	}

	@Override
	protected final byte update() {
		// 载入文件资源
		if (screen == null)
			// 发送事件,申请文件资源
			GameView.spawnEffect(71, (byte)2, (byte)0, this,
					(short)0);// 载入资源
		else if (screen.visible)
			app.moveToLayer(screen);
		else {
			// Reopening a hidden window runs refresh again, so the online list restarts at page 0.
			Entity.setVisibleRecursive(screen, true);
			// 刷新 listview
			refresh();
			app.activateWindow(screen, true);
		}
		return 0;
	}
}
