/*
 * A numeric keypad window that edits the digits of a TextBox. open disposes any keypad already
 * open and creates a new one, placed just below the target field, and update requests the window
 * resource. handleMessage collects the 13 buttons, moves the panel so it fits on screen, and
 * activates it. getPower turns button codes into edits, keeping inputField.name and the first line
 * of the field's TextBlock2 child the same. After each edit it sends the field a refresh message
 * and flashes the pressed button. A value of "0" acts as empty: a digit replaces it, the 0 key
 * leaves it as it is, and deleting the last digit sets it back to "0".
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/** 数字键盘输入面板 */
public final class NumberInputScreen2 extends Action implements MetricsSource{
	public static NumberInputScreen2 instance;
	TextBox inputField;
	/**
	 * Filled in handleMessage from child ids 1 to 13, with id i stored at index i-1.
	 */
	TextButton[] buttons = new TextButton[13];
	/**
	 * Because isOverflow uses >=, the length can reach maxDigits but not go past it: with 4,
	 * "1234" refuses a fifth digit.
	 */
	int maxDigits;
	/**
	 * When set, confirm passes code 120 on to it before closing.
	 */
	MetricsSource listener = null;
	private NumberInputScreen2(TextBox target, int maxDigits, short originX,short originY){
		this.maxDigits = maxDigits;
		inputField = target;
		// originX and originY come from Action and hold the starting position used in
		// handleMessage.
		this.originX = originX;
		this.originY = originY;
	}
	private boolean isOverflow(){
		boolean e = inputField.name.length()>=maxDigits;
		// The warning is shown at the field's position, not at the keypad's.
		if(e) GameView.touchController.setMessage("输入无效：超过最大位数", inputField.originX, inputField.originY);
		return e;
	}
	private void redrawCell(TextButton source){
		byte initFrame = source.frame;
		// The pressed frame is drawn for 200 ms, which blocks the calling thread, and then the
		// original frame is put back.
		source.frame += (byte)13;//指向按下动画帧的数据
		scene.requestRedrawAll();
		GameView.sleepQuietly(200);
		System.err.println(source.frame);
		source.frame = initFrame;
		scene.requestRedrawAll();
	}
	public final static void open(TextBox target, int maxDigits){
		// The old keypad's panel is disposed before the static handle is replaced.
		if(instance!=null) instance.dispose();
		instance = new NumberInputScreen2(target,maxDigits,target.originX,(short)(target.originY+target.height));
		instance.update();
	}
	protected final byte update(){
		// No panel is reused, so each update loads the window again.
		GameView.spawnEffect(45, (byte)2, (byte)0xe1, this, (short)0);
		return 1;
	}

	@Override protected final void pause() {}
	public final void dispose(){
		if(scene!=null) scene.dispose();
	}
	Panel scene;
	protected final void handleMessage(int arg0,int senderId,int senderTarget,int senderState, Object e) {
		SpriteLoader.cache.releaseBitmap((CacheEntry)e);
		byte[] resourceData = (byte[])((CacheEntry)e).value;
		scene = GameView.engine.parseWindow(resourceData, this);
		for(int i=1;i<=13;i++) buttons[i-1] = (TextButton)scene.findChildById((short)i);
		scene.handleMessage(0, 0, -5, 0, null);
		short x = originX, y = originY;
		// When the panel would pass the bottom edge it moves above the field. On a 480-high
		// screen, a field at y 400 with height 30 and a panel 200 high gives 430, which becomes
		// 430-230=200.
		if(y+scene.height>GameView.screenHeight) y -= scene.height+inputField.height;
		// If it still does not fit above, the panel goes to the bottom of the screen and beside
		// the field. With a field at y 100 and height 30 and a panel 400 high, y goes 130, then
		// -300, then 80, and x moves right of the field, or left if that would pass the right
		// edge.
		if(y<0){
			y = (short)(GameView.screenHeight-scene.height);
			if(x+inputField.width+scene.width>GameView.screenWidth) x -= scene.width;
			else x += inputField.width;
		}else if(x+scene.width>GameView.screenWidth){
			x = (short)(GameView.screenWidth-scene.width);
		}
		// The final clamp catches a left move that went below zero.
		x = (x<0?0:x);
		scene.moveTo(x, y);
		GameView.engine.activateWindow(scene, true);
	}
	public final boolean draw(Canvas canvas, Paint paint, int passIndex){return false;}
	
	public final int count(int sender) { return 1; }
	public byte evaluate(int x, int y, byte event) { return 1; }
	/**
	 * Only the static handle is cleared here, and the panel reference is kept.
	 */
	public int getRange(Panel scene, short resourceId) { instance=null;return 1; }
	public int getSpeed(Entity dialog, short panelX) { return 1; }
	public int getLevel(Entity label) { return 1; }
	public int getPower(Entity sender, short code) { 
		if(sender==scene) return 0;
		switch(code){
		case 1://number1
			// The "0" is replaced rather than added to, so key 1 gives "1" and not "01"; no
			// overflow check is needed because the length stays 1.
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "1";
				inputField.name = "1";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			// Otherwise the digit is added at the end, so "12" becomes "123".
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "1";
			inputField.name += "1";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		// Codes 1 to 9 all follow case 1, each adding its own digit.
		case 2://number2
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "2";
				inputField.name = "2";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "2";
			inputField.name += "2";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 3://number3
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "3";
				inputField.name = "3";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "3";
			inputField.name += "3";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 4://number4
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "4";
				inputField.name = "4";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "4";
			inputField.name += "4";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 5://number5
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "5";
				inputField.name = "5";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "5";
			inputField.name += "5";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 6://number6
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "6";
				inputField.name = "6";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "6";
			inputField.name += "6";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 7://number7
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "7";
				inputField.name = "7";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "7";
			inputField.name += "7";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 8://number8
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "8";
				inputField.name = "8";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "8";
			inputField.name += "8";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 9://number9
			if("0".equals(inputField.name)){
				((TextBlock2)inputField.firstChild).lines[0] = "9";
				inputField.name = "9";
				inputField.handleMessage(0, 0, -3, 0, null);
				redrawCell((TextButton)sender);
				return 1;
			}
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "9";
			inputField.name += "9";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 10://number0
			// Zero is never added to "0", so no leading zeros can form.
			if("0".equals(inputField.name)) return 1;
			if(isOverflow()) return 1;
			((TextBlock2)inputField.firstChild).lines[0] += "0";
			inputField.name += "0";
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 11://backspace
			if("0".equals(inputField.name)) return 1;
			// Backspace on one digit goes back to "0" ("7" becomes "0"), and otherwise drops the
			// last character ("123" becomes "12").
			if(inputField.name.length()==1){
				((TextBlock2)inputField.firstChild).lines[0] = "0";
				inputField.name = "0";
			}else{
				inputField.name = inputField.name.substring(0, inputField.name.length()-1);
				((TextBlock2)inputField.firstChild).lines[0] = inputField.name;
			}
			inputField.handleMessage(0, 0, -3, 0, null);
			redrawCell((TextButton)sender);
			break;
		case 120://confirm
			// The button flashes before the listener is told and before the panel is disposed.
			redrawCell((TextButton)sender);
			if(listener!=null) listener.getPower(sender, (short)120);
			scene.dispose();
			break;
		}
		return 1; 
	}
	public int getHitDamage(Entity target, short attackPower, int hp, int targetHp) { return 1; }
	public int getDefense(Entity scene, short level) { return 1; }
	public int getCritical(Entity nothing, short targetHp) { return 1; }
	public int getDodge(Entity skill, short skillId) { return 1; }
}
