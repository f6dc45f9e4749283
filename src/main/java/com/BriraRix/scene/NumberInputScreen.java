/*
 * Runs a numeric keypad window that edits a non-negative whole number held as the name string of a
 * display entity. The first update call has no window yet, so it asks GameView.spawnEffect to load
 * one, with this object as owner. handleMessage then parses the window bytes, picks out the text
 * box, the two labels and the 13 buttons, and shows the window. getPower handles each key code:
 * digits, zero, backspace, reset, confirm and close. Each accepted key goes through exceedsMax and
 * animateKeyPress. Confirm writes the text back into display.name and passes the event on to the
 * listener. getRange clears the window references, so a later update loads the window again.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class NumberInputScreen extends Action implements MetricsSource{
	
	/**
	 * The listener receives only the confirm event (code 120), with the same source and code,
	 * after display.name has been updated.
	 */
	MetricsSource listener;
	/**
	 * Its name supplies the starting value and receives the confirmed one. A null or empty name is
	 * replaced by "0".
	 */
	Entity display;
	Panel scene;
	TextButton digitButtons[]; // 键盘上的13个按钮
	TextBox state4; // 当前输入显示的文本框
	TextBubble titleField; // 标题文本
	TextBubble valueField; // 值文本
	
	int maxValue; // 最大允许值
	
	String title;
	String subtitle;
	public NumberInputScreen(Entity display, String title, String subtitle, int maxValue, MetricsSource listener) {
		super();
		this.title = title;
		this.subtitle = subtitle;
		digitButtons = new TextButton[13];
		this.display = display;
		this.listener = listener;
		this.maxValue = maxValue;
	}
	
	public void dispose() {}
	
	public byte evaluate(int i, int j, byte byte0) {
		return ACITON_FINISH;
	}
	public int count(int i) {
		return ACITON_FINISH;
	}
	
	public int getRange(Panel source, short i) {
		scene = null;
		state4 = null;
		titleField = null;
		valueField = null;
		return ACITON_FINISH;
	}
	public int getLevel(Entity currentAction) {
		return ACITON_FINISH;
	}

	/**
	 * Nearly every method here returns ACITON_FINISH (1), including the MetricsSource queries.
	 * Only getPower returns 0, and only for events whose source is the window itself.
	 */
	private static final int ACITON_FINISH = 1;
	@Override
	public int getPower(Entity source, short item_type) {
		if(source == scene)
			return 0;
		
		switch(item_type){
		// Key 10 appends a zero. While the text is "0" the key does nothing, so the value never
		// gets a leading zero.
		case 10:
			if("0".equals(state4.text))
				break;
			if (exceedsMax(0))
				break;
		
			((TextBlock2)state4.firstChild).lines[0] += 0;
			state4.text += 0;
			animateKeyPress((TextButton)source);
			
			break;
			
		// Backspace on a single digit leaves "0" instead of an empty string, so exceedsMax can
		// always parse the text.
		case 11:
			if("0".equals(state4.text))
				break;
			if(state4.text.length() == 1)
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "0";
			else 
				((TextBlock2)state4.firstChild).lines[0] = state4.text = state4.text.substring(0, state4.text.length() -1);
			animateKeyPress((TextButton)source);
			break;
			

		// Digits 1 to 9 all follow one pattern: check the limit, replace a lone "0", otherwise
		// append. For example, with maxValue 150 and text "15", key 1 gives 15*10+1 = 151, which
		// is over 150, so it is rejected. With text "0", key 7 gives 0*10+7 = 7 and the text
		// becomes "7".
		case 1:
			if (exceedsMax(1))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "1";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(1))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 1;
			state4.text += 1;
			animateKeyPress((TextButton)source);
			break;
		case 2:
			if (exceedsMax(2))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "2";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(2))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 2;
			state4.text += 2;
			animateKeyPress((TextButton)source);
			break;
		case 3:
			if (exceedsMax(3))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "3";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(3))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 3;
			state4.text += 3;
			animateKeyPress((TextButton)source);
			break;
		case 4:
			if (exceedsMax(4))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "4";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(4))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 4;
			state4.text += 4;
			animateKeyPress((TextButton)source);
			break;
		case 5:
			if (exceedsMax(5))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "5";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(5))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 5;
			state4.text += 5;
			animateKeyPress((TextButton)source);
			break;
		case 6:
			if (exceedsMax(6))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "6";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(6))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 6;
			state4.text += 6;
			animateKeyPress((TextButton)source);
			break;
		case 7:
			if (exceedsMax(7))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "7";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(7))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 7;
			state4.text += 7;
			animateKeyPress((TextButton)source);
			break;
		case 8:
			if (exceedsMax(8))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "8";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(8))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 8;
			state4.text += 8;
			animateKeyPress((TextButton)source);
			break;
		case 9:
			if (exceedsMax(9))
				break;
			if("0".equals(state4.text)){
				((TextBlock2)state4.firstChild).lines[0] = state4.text = "9";
				animateKeyPress((TextButton)source);
				break;
			}
			if (exceedsMax(9))
				break;
			((TextBlock2)state4.firstChild).lines[0] += 9;
			state4.text += 9;
			animateKeyPress((TextButton)source);
			break;
		// Reset sets the text to "0" without a limit check, since 0 is the smallest value the
		// keypad can show.
		case 13://复原
			((TextBlock2)state4.firstChild).lines[0] = state4.text = "0";
			animateKeyPress((TextButton)source);
			break;
		case 120://确定
			animateKeyPress((TextButton)source);
			// The value is handed over as text, not as a number.
			display.name = state4.text;
			listener.getPower(source,item_type);
			// 确定后继续执行关闭
		case 17:
			scene.dispose();
			break;
			
			
		}
		return ACITON_FINISH;
	}
	public int getHitDamage(Entity source, short i, int j, int k) {
		return ACITON_FINISH;
	}

	/**
	 * Works out the value the text would have after appending the digit. For example, text "42"
	 * and digit 7 give 42*10+7 = 427, which is then compared with maxValue. Integer.parseInt
	 * throws NumberFormatException if the text is not a decimal int, for example a non-numeric
	 * starting name in display. When the limit is passed, a message is shown at the text box's
	 * origin.
	 */
	private boolean exceedsMax(int number) {
		if (Integer.parseInt(state4.text) * 10 + number > maxValue) {
			GameView.touchController.setMessage("输入无效：超过最大值", state4.originX, state4.originY);
			return true;
		}
		return false;
	}
	// 按键下压动画
	private void animateKeyPress(TextButton button) {
		// Moves the button 13 units down, redraws, waits through GameView.sleepQuietly(200) on the
		// calling thread, then moves it back and redraws everything. Each accepted key pays that
		// wait.
		button.offsetY += 13;
		scene.requestRedraw();
		GameView.sleepQuietly(200);
		button.offsetY -= 13;
		scene.requestRedrawAll();
	}
	
	protected final void handleMessage(int i, int j, int k, int l, Object obj) {
		// 解析界面数据并初始化组件
		SpriteLoader.cache.getBitmap(((CacheEntry) obj).key);
		// obj is a CacheEntry whose value holds the serialized window. The window is parsed with
		// this object as its MetricsSource, so its button events come back to getPower.
		byte data[] = (byte[]) ((CacheEntry) obj).value;
		scene = GameView.engine.parseWindow(data, this);
		// Child ids 14, 15 and 16 must be the text box, the title and the subtitle. A layout with
		// other types there makes these casts throw ClassCastException.
		state4 = (TextBox)scene.findChildById(14);
		titleField = (TextBubble)scene.findChildById(15);
		valueField = (TextBubble)scene.findChildById(16);
		// 收集按钮引用，控件编号为1-13
		for(int j1 = 1; j1 <= 13; j1++)
			digitButtons[j1 - 1] = (TextButton)scene.findChildById(j1);
		
		// 设置初始显示
		titleField.name = title;
		valueField.name = subtitle;
		// A null or empty name becomes "0", so exceedsMax can parse the text from the first key
		// press on.
		if(this.display.name == null || this.display.name.length() == 0)
			this.display.name = "0";
		state4.firstChild.name = this.display.name;
		scene.handleMessage(0, 0, -5, 0, null);
		state4.text = this.display.name;
		GameView.engine.activateWindow(scene, true);
	}

	public boolean draw(Canvas canvas, Paint paint, int i) {
		return false;
	}

	/**
	 * Handles three states. With no window, it requests a load. With the window visible, it only
	 * raises the window's layer. With the window hidden, it refills the title, subtitle and value
	 * from the current fields and shows the window again.
	 */
	protected final byte update() {
		if(scene == null) {
			// 需要加载界面
			GameView.spawnEffect(43, (byte)2, (byte)0, this, (short)0);
			return ACITON_FINISH;
		}
		
		if(scene.visible) {
			// 已加载且可见
			GameView.engine.moveToLayer(scene);
		} else {
			// 已加载不可见，显示
			titleField.lines[0] = title;
			valueField.lines[0] = subtitle;
			if(display.name == null || display.name.length() == 0)
				display.name = "0";
			state4.setText(state4.text = display.name, false);
			Entity.setVisibleRecursive(scene, true);
			GameView.engine.activateWindow(scene, true);
		}
		
		return ACITON_FINISH;
	}

	protected void pause() {}
	
	/**
	 * The other MetricsSource queries are not used by this screen and return 1.
	 */
	public int getDefense(Entity arg0, short arg1) {return ACITON_FINISH;}
	public int getSpeed(Entity arg0, short arg1) {return ACITON_FINISH;}
	public int getCritical(Entity arg0, short arg1) {return ACITON_FINISH;}
	public int getDodge(Entity arg0, short arg1) {return ACITON_FINISH;}
}
