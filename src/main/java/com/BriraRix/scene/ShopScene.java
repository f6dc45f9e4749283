/*
 * Recharge shop window kept as one static instance. show creates it and calls update. update
 * re-displays an existing window, or requests the layout with spawnEffect tagged -31, the message
 * type handleMessage parses into the window and binds to fields. The overridden callbacks act as
 * UI handlers: getPower for clicks, getDefense, getHitDamage and getSpeed for press, drag and
 * release, getDodge for tab changes. The paying flag, set by loadRecords and cleared by update and
 * dispose, stops further record queries once records have arrived.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.BriraRix.MainActivity;

public final class ShopScene extends Action implements MetricsSource
{
	/**
	 * The instance is bound to GameView.engine once. Every later call only runs update.
	 */
	public static void show()
	{
		if(instance == null)
		{
			instance = new ShopScene();
			instance.controller = GameView.engine;
		}
		
		instance.update();
		
		return;
	}
	
	@Override
	public final byte evaluate(int x, int y, byte mode)
	{
		return 1;
	}
	
	@Override
	public final int count(int id)
	{
		return 0;
	}
	
	@Override
	public final int getRange(Panel skill, short id)
	{
		return 1;
	}

	@Override
	public final int getLevel(Entity target)
	{
		return 1;
	}

	/**
	 * Clicks on root itself are ignored. Area 26 pays, area 50 closes, and any other area on a
	 * kind -61 target selects a denomination for the current tab.
	 */
	@Override
	public final int getPower(Entity target, short area)
	{
		if(target != root)
		{
			switch(area)
			{
			case 26:
				// Tab 0 pays through MainActivity with the coin count divided by 10. A coin label
				// of "500" calls pay(50), undoing the times ten applied when the denomination was
				// chosen.
				if(player.selectedIndex == 0)
				{
					int payCoins = Integer.parseInt(cardFields[0][1].lines[0]);
					MainActivity.instance.pay(payCoins / 10);
				}
				else
				{
					// Tabs 1 to 3 index cardTypes and passwordFields with selectedIndex - 1, so
					// tab 2 sends card type 5 with the second pair of text boxes.
					int cardTypeIndex = player.selectedIndex - 1;
					int payCoins = Integer.parseInt(cardFields[player.selectedIndex][1].lines[0]) / 10;
					
					// Card numbers shorter than 10 characters or passwords shorter than 5 show a
					// message and return 0 before anything is sent.
					if(passwordFields[cardTypeIndex][0].name.length() < 10)
					{
						GameView.touchController.setMessage("卡号不合法");
						return 0;
					}
					
					if(passwordFields[cardTypeIndex][1].name.length() < 5)
					{
						GameView.touchController.setMessage("密码不合法");
						return 0;
					}
					
					int cardTypeID = cardTypes[cardTypeIndex];
					String cardNo = passwordFields[cardTypeIndex][0].name;
					String cardPwd = passwordFields[cardTypeIndex][1].name;
					
					// 金额(4字节)、卡类型、标志、卡号(40字节)、密码(40字节)
					byte[] payInfo = new byte[86];
					// Offsets: amount at 0, card type at 4, flag at 5, card number at 6, password
					// at 46, giving 4+1+1+40+40 = 86 bytes.
					int pos = 0;
					
					GameConnection.writeInt(payCoins, payInfo, pos);
					pos += 4;
					payInfo[pos++] = (byte)cardTypeID;
					payInfo[pos++] = 1;
					
					GameConnection.writeAsciiString(cardNo, payInfo, pos);
					pos += 40;
					
					GameConnection.writeAsciiString(cardPwd, payInfo, pos);
				
					GameScene2.connection.sendRoutedPacket((short)0,
							(short)75, (byte)1, payInfo);
					GameView.touchController.setMessage("支付数据已经提交，请稍候..");
				}
				break;
			case 50:
				dispose();
				break;
			default:
				if(target.kind == -61)
				{
					byte bn = player.selectedIndex;
					// area is a 1-based button index, so area 3 on tab 0 picks denominations[0][2]
					// = 20.
					int value = denominations[bn][area - 1];
					
					if(bn == 0)
						cardFields[bn][0].lines[0] = String.valueOf(value) + "元人民币可兑换";
					else
						cardFields[bn][0].lines[0] = String.valueOf(value) + "元面值充值卡可兑换";
					
					// The coin label is placed 5 pixels after the measured end of the denomination
					// text, and the third label 5 pixels after the coin label. The coin count is
					// value * 10, e.g. 20 gives "200".
					cardFields[bn][1].lineLefts[0] = (short)(cardFields[bn][0].lineLefts[0]
							+ GameView.paint.measureText(cardFields[bn][0].lines[0]) + 5.0F);
					cardFields[bn][1].lines[0] = String.valueOf(value * 10);
					cardFields[bn][2].lineLefts[0] = (short)(GameView.paint.measureText(cardFields[bn][1].lines[0])
							+ cardFields[bn][1].lineLefts[0] + 5.0F);
					
					target.widget.requestRedrawAll();
				}
				break;
			}
		}
	
		return 1;
	}

	/**
	 * Drag on a kind -102 panel without userData scrolls it by y. Returns 1 only then.
	 */
	@Override
	public final int getHitDamage(Entity target, short area, int x, int y)
	{
		boolean handled = false;
		
		if((target.userData == null) && (target.kind == -102))
		{
			Panel panel = (Panel)target.widget;
			panel.applyScrollDelta(y);
			
			handled = true;
		}

		return handled ? 1 : 0;
	}

	/**
	 * The row count is read as a short at byte 4 of buffer regardless of offset. Records start at
	 * offset + 2.
	 */
	final void loadRecords(byte[] buffer, int offset)
	{
		if(!root.visible)
			return;
		
		Entity.setVisibleRecursive(button, false);
		// Setting paying stops getDodge from requesting records again until update or dispose
		// clears it.
		paying = true;
		
		tree.clear();
		
		short n = GameConnection.readShort(buffer, 4);
		tree.addRows(n);
		offset += 2;
		
		int d;
		
		// 每条记录：两个整数、24字节名称、以0结尾的文本
		for(int i = 0; i < tree.rowCount; i++)
		{
			d = GameConnection.readIntLittleEndian(buffer, offset);
			offset += 4;
			tree.cells[i][1].caption = String.valueOf(d);
			
			d = GameConnection.readIntLittleEndian(buffer, offset);
			offset += 4;
			tree.cells[i][2].caption = String.valueOf(d);
			
			tree.cells[i][0].caption = GameConnection.readUnicodeZString(buffer, offset);
			// The name always takes a fixed 24 bytes, whatever its length.
			offset += 24;
			
			tree.cells[i][3].caption = GameConnection.readUnicodeZString(buffer, offset);
			d = tree.cells[i][3].caption.length();
			// The trailing text is UTF-16 with a 2-byte terminator, so 5 characters advance offset
			// by 12.
			offset += d * 2 + 2;
		}
		
		tree.handleMessage(0, 0, -3, 0, null);
	}
	
	/**
	 * Clearing paying here lets the next visit to the records tab query again.
	 */
	@Override
	public final void dispose()
	{
		GameScene2.mapView.detach(root);
		Entity.setVisibleRecursive(root, false);
		
		controller.removeWindow(root);
	
		paying = false;
		
		return;
	}
	
	/**
	 * Marks a kind -102 panel without userData as pressed. The matching release is in getSpeed.
	 */
	@Override
	public final int getDefense(Entity target, short area)
	{
		int collision = 0;
		
		if(target.userData == null)
		{
			if(target.kind == -102)
			{
				Panel p = (Panel)target.widget;
				p.pressed = true;
				
				collision = 1;
			}
		}
		
		return collision;
	}

	@Override
	public final int getDodge(Entity target, short area)
	{
		// Any target whose kind is not -58 is cast to TabPanel. Tab index 4 shows the button and
		// requests records unless records were already loaded.
		if(target.kind != -58)
		{
			if(((TabPanel)target).selectedIndex == 4 && !paying)
			{
				//request query
				Entity.setVisibleRecursive(button, true);
				GameScene2.connection.sendRequestE();
			}
		}

		return 1;
	}

	@Override
	public final int getSpeed(Entity target, short area)
	{
		int collision = 0;
		
	    short x, y;
		
		// A non-null target is a release. A null target with area 2 refreshes the balance label
		// and redraws if the window is visible.
		if(target != null)
		{
			if(target.userData == null)
			{
				if(target.kind == -102)
				{
					Panel p = (Panel)target.widget;
					p.resetPress();
					
					collision = 1;
				}
			}
		}
		else
		{
			switch(area)
			{
			case 2:
				balanceLabel.lines[0] = String.valueOf(GameScene2.mapView.balance);
				
				if(root.visible)
				{
					x = balanceLabel.posX;
					y = balanceLabel.posY;
					
					root.requestRedrawAll();
				}
				
				break;
			}
		}
		
		return collision;
	}

	@Override
	public final int getCritical(Entity target, short area)
	{
		return 1;
	}
	
	@Override
	protected final void handleMessage(int direction, int id, int type, int area, Object data)
	{
		final int PROPERTY_POS_INDEX = 13;
		final int PROPERTY_PSWD_INDEX = 20;
			
		switch(type)
		{
		// data is a CacheEntry whose value holds the window layout bytes. Labels use ids 13 to 15
		// and text boxes ids 20 and 21 inside each page's panel with id 1.
		case -31:
			SpriteLoader.cache.releaseBitmap((CacheEntry)data);
			byte[] bytes = (byte[])((CacheEntry)data).value;

			root = GameView.engine.parseWindow(bytes, this);

			root.innerBorderColor = 0xFFF9EF50;
			root.outerBorderColor = root.innerBorderColor;
			root.flags = 0;
			
			cardFields = new TextBubble[4][];
			passwordFields = new TextBox[3][];
			
			balanceLabel = (TextBubble)root.findChildById(1);
			balanceLabel.name = String.valueOf(GameScene2.mapView.balance);
			
			player = (TabPanel)root.findChildById(3);

			// Pages are reached starting at player.firstTopChild and following parent links. Pages
			// 0 to 3 fill cardFields 0 to 3, pages 1 to 3 fill passwordFields 0 to 2, and the next
			// holds the records grid and button.
			Panel tmps = (Panel)player.firstTopChild;
			Panel p = (Panel)tmps.findChildById(1);
			
			p.innerBorderColor = 0xFFF9EF50;
			p.outerBorderColor = p.innerBorderColor;
			p.cornerRadius = 0;
			
			// Tab 0 gets labels only, because it pays without card number or password.
			cardFields[0] = new TextBubble[3];
			
			TextBubble cf;
			
			for(int i = 0; i < 3; i++)
			{
				cf = (TextBubble)p.findChildById(PROPERTY_POS_INDEX + i);
				cardFields[0][i] = cf;
			}
			
			tmps = (Panel)tmps.parent;
			p = (Panel)tmps.findChildById(1);
			
			p.innerBorderColor = 0xFFF9EF50;
			p.outerBorderColor = p.innerBorderColor;
			p.cornerRadius = 0;
			
			cardFields[1] = new TextBubble[3];
			passwordFields[0] = new TextBox[2];
			
			for(int i = 0; i < 3; i++)
			{
				cf = (TextBubble)p.findChildById(PROPERTY_POS_INDEX + i);
				cardFields[1][i] = cf;
			}
			
			passwordFields[0][0] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX);
			passwordFields[0][1] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX + 1);
			
			tmps = (Panel)tmps.parent;
			p = (Panel)tmps.findChildById(1);
			
			p.innerBorderColor = 0xFFF9EF50;
			p.outerBorderColor = p.innerBorderColor;
			p.cornerRadius = 0;
			
			cardFields[2] = new TextBubble[3];
			passwordFields[1] = new TextBox[2];
			
			for(int i = 0; i < 3; i++)
			{
				cf = (TextBubble)p.findChildById(PROPERTY_POS_INDEX + i);
				cardFields[2][i] = cf;
			}
			
			passwordFields[1][0] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX);
			passwordFields[1][1] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX + 1);
			
			tmps = (Panel)tmps.parent;
			p = (Panel)tmps.findChildById(1);
			
			p.innerBorderColor = 0xFFF9EF50;
			p.outerBorderColor = p.innerBorderColor;
			p.cornerRadius = 0;
			
			cardFields[3] = new TextBubble[3];
			passwordFields[2] = new TextBox[2];
			
			for(int i = 0; i < 3; i++)
			{
				cf = (TextBubble)p.findChildById(PROPERTY_POS_INDEX + i);
				cardFields[3][i] = cf;
			}
			
			passwordFields[2][0] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX);
			passwordFields[2][1] = (TextBox)p.findChildById(PROPERTY_PSWD_INDEX + 1);

			p = (Panel)((Panel)tmps.parent).findChildById(1);
			
			p.innerBorderColor = 0xFFF9EF50;
			p.outerBorderColor = p.innerBorderColor;
			p.cornerRadius = 0;
			
			tree = (GridView)p.findChildById(1);
			button = (TextButton)p.findChildById(2);

			root.handleMessage(0, 0, -5, 0, null);
			
			controller.activateWindow(root, true);
			GameScene2.mapView.attach(root);

			break;
		}
		
		return;
	}
	
	@Override
	public final boolean draw(Canvas g, Paint paint, int playerIndex)
	{
		return false;
	}

	@Override
	protected final void pause()
	{
		return;
	}

	@Override
	protected final byte update()
	{
		// paying is reset on every show, so the records tab queries again after the window is
		// reopened.
		paying = false;
		
		if(root != null)
		{
			if(root.visible)
				controller.moveToLayer(root);
			else
			{
				Entity.setVisibleRecursive(root, true);
				GameScene2.mapView.attach(root);
				
				Entity.setVisibleRecursive(button, false);
				balanceLabel.lines[0] = String.valueOf(GameScene2.mapView.balance);
				
				controller.activateWindow(root, true);
			}
		}
		else
		{
			// With no window yet, the layout is requested. It is built later when the -31 message
			// reaches handleMessage.
			GameView.spawnEffect(61, (byte)2,
				(byte)-31, this, (short)0);
		}
		
		return 1;
	}
	
	Panel root;
	TabPanel player;
	GridView tree;
	TextButton button;
	boolean paying;

	TextBubble[][] cardFields;	//充值卡显示标签：0-面值，1-玩币数
	TextBox[][] passwordFields;	//0-卡号，1-密码
	
	TextBubble balanceLabel;
	GameScene2 controller;
	
	public static ShopScene instance;
	
	/**
	 * Indexed by tab minus 1: tab 1 uses type 2, tab 2 type 5, tab 3 type 11.
	 */
	public static final int[] cardTypes = new int[] { 2, 5, 11 };
	/**
	 * One row per tab, with entries in yuan. Button area n selects column n - 1.
	 */
	public static final int[][] denominations = new int[][] {
		new int[] {5, 10, 20, 30, 50, 100, 200, 300, 500, 1000, 1500, 2000},
		new int[] {10, 20, 30, 50, 100, 300, 500},
		new int[] {20, 30, 50, 100, 300, 500},
		new int[] {50, 100},
	};
}
