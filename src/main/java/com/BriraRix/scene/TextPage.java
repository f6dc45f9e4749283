/*
 * Builds a chat popup from a packet: a tag label, then text segments in which "#" followed by two
 * digits becomes an image button. Each new page is placed below the pages already open and is
 * linked as the newest one, under a lock on the shared resource bytes. getRange unlinks a page
 * under the same lock.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A chat text popup. Open pages form a chain: parent points to the older page, child to the newer
 * one, current is the newest, and pageCount is how many are linked.
 */
public final class TextPage extends Action implements MetricsSource {
	public static TextPage current;
	public static int pageCount;

	Panel layer;
	GameScene2 engine=GameView.engine;
	TextBox textItem;
	public static byte[] resource;

	public static void loadPage(byte[] packetData, int offset) {
		if(resource==null)
			TextPage.resource=GameView.loadFileById(121,(byte) 9);
		TextPage inst=new TextPage();
		inst.layer=GameView.engine.parseWindow(TextPage.resource,inst);
		inst.textItem=(TextBox) inst.layer.findChildById(1);

		byte chatTag=packetData[offset++];
		// An invalid tag returns after the window is parsed but before it is activated or linked,
		// so pageCount is unchanged.
		if(chatTag<0 || chatTag>=GameConstants.chatTags.length || chatTag>=GameConstants.chatColors.length)
			return;
		// One byte after the tag is skipped before the message type is read.
		int index=offset+1;

		// Types 0 and 1 start the text with the tag label in the tag's color.
		byte mtype=packetData[index++];
		if(mtype==0 || mtype==1)
			inst.textItem.addLabel(GameConstants.chatTags[chatTag],GameConstants.chatColors[chatTag]);

		while(index<packetData.length) {
			// Each segment starts with a 1; any other byte ends parsing.
			if(packetData[index]==1) {
				index+=2;
				String text=GameConnection.readUnicodeZString(packetData, index);
				// Moves past two bytes per character plus two more after the string.
				index+=2+text.length()*2;
				TextBox tb=inst.textItem;
				char[] chars = text.toCharArray();
				int partition = 0;
				// "#" followed by two digits inserts an image with that number
				for (int i = 0; i < chars.length; i++) {
					// The check i < length - 2 makes sure both digits exist. Example: "hi#07x"
					// adds the label "hi", button 7 and the label "x".
					if (chars[i] == '#' && i < chars.length - 2 && (chars[i + 1] >= '0' && chars[i + 1] <= '9') && (chars[i + 2] >= '0' && chars[i + 2] <= '9')) {
						if (i > 0) {
							tb.addLabel(text.substring(partition, i), GameConstants.chatColors[chatTag]);
						}
						// The two digits give a number from 0 to 99, and the button draws from the
						// monsterImages frames.
						tb.addButton((byte) (short)((chars[i+1] - 48) * 10 + (chars[i + 2] - 48)),GameView.monsterImages.startY,GameView.monsterImages.startX).frames=GameView.monsterImages;
						i+=2;
						partition=i+1;
					}
				}
				if (partition < text.length())
					tb.addLabel(text.substring(partition, text.length()), GameConstants.chatColors[chatTag]);
			}
			else
				break;
		}
		inst.layer.handleMessage(0, 0, -5, 0, null);
		// Scroll the new page past the pages already open, by height+2 per page.
		if(pageCount>0) {
			// Example: a height of 40 with two pages already open puts the new page at y 84.
			short pageY=(short)((inst.layer.height+2)*TextPage.pageCount);
			inst.layer.moveTo(inst.layer.initX, pageY);
		}
		inst.engine.activateWindow(inst.layer,true);
		synchronized(resource) {
			// The previous newest page becomes this page's parent.
			inst.parent=current;
			if(current!=null)
				current.child=inst;
			TextPage.current=inst;
			pageCount++;
		}
	}

	@Override
	public final int getRange(Panel panel, short mask) {
		synchronized(TextPage.resource) {
			// A page with a newer neighbour is spliced out; for example, removing B from A, B, C
			// links C to A. The newest page instead hands current to its parent and clears that
			// page's child.
			if(child!=null) {
				child.parent=parent;
				if(parent!=null)
					parent.child=child;
			}
			else
				if((TextPage.current=(TextPage)parent)!=null)
					TextPage.current.child=null;
			pageCount--;
		}
		layer=null;
		textItem=null;
		return 1;
	}

	@Override
	protected byte update() {
		return 0;
	}

	@Override
	protected void handleMessage(int slot, int mask, int msg, int senderId, Object payload) {
	}

	@Override
	public boolean draw(Canvas g, Paint paint, int col) {
		return false;
	}

	@Override
	public int getPower(Entity touchEvent, short act) {
		return 1;
	}

	@Override
	public int count(int i) {
		return 0;
	}

	@Override
	public byte evaluate(int i, int j, byte k) {
		return 0;
	}

	@Override
	public int getLevel(Entity target) {
		return 1;
	}


	@Override
	public int getDodge(Entity attacker, short skillId) {
		return 1;
	}

	@Override
	public int getSpeed(Entity touchEvent, short skillId) {
		return 0;
	}

	@Override
	public int getDefense(Entity attacker, short skillId) {
		return 0;
	}

	@Override
	public int getCritical(Entity touchEvent, short skillId) {
		return 0;
	}

	@Override
	public int getHitDamage(Entity touchEvent, short skillId, int weaponId, int formulaBonus) {
		return 0;
	}

	@Override
	protected void pause() {
	}

	@Override
	public void dispose() {
	}
}
