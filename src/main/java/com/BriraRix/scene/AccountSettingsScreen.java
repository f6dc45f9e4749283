/*
 * Shows an account password settings window and checks the form before sending it. update either
 * asks GameView.spawnEffect to load the window resource, with this object as the receiver, or
 * brings an existing panel to the front. handleMessage then parses the loaded bytes into the panel
 * and activates it. getPower handles the panel's buttons. setDisplayText and getPower use the
 * panel, so they need handleMessage to have run first. getRange clears both references, so the
 * next update loads the window again.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class AccountSettingsScreen extends Action implements MetricsSource{
	/**
	 * Set by the constructor and set to null in getRange.
	 */
	public static AccountSettingsScreen instance;
	/**
	 * Stays null until handleMessage builds it from the loaded resource.
	 */
	Panel scene;
	public AccountSettingsScreen(){
		instance = this;
	}
	protected final byte update(){
		// With no panel yet, the load finishes later in handleMessage.
		if(scene==null){
			GameView.spawnEffect(73, (byte)2, (byte)0xe1, this, (short)0);
		}else{
			GameView.engine.moveToLayer(scene);
		}
		return 0;
	}

	@Override protected final void pause() {}
	public final void dispose(){}
	protected final void handleMessage(int arg0,int senderId,int senderTarget,int senderState, Object e) {
		SpriteLoader.cache.releaseBitmap((CacheEntry)e);
		byte[] resourceData = (byte[])((CacheEntry)e).value;
		scene = GameView.engine.parseWindow(resourceData, this);
		scene.handleMessage(0, 0, -5, 0, null);
		GameView.engine.activateWindow(scene, true);
	}
	public final boolean draw(Canvas canvas, Paint paint, int passIndex){return false;}
	public final void setDisplayText(String text){
		// Hides child 104, which a successful submit in getPower made visible, and shows group 2
		// with all its descendants and the given text.
		scene.findChildById((short)104).visible = false;
		scene.findChildById((short)1).visible = false;
		scene.findChildById((short)1).locked = false;
		WidgetGroup group = (WidgetGroup)scene.findChildById((short)2);
		Entity.setVisibleRecursive(group, true);
		TextBubble bubble = (TextBubble)group.findChildById((short)1);
		bubble.lines[0] = text;
		scene.focusedChild = group;
		scene.requestRedraw();
	}
	
	
	
	public final int count(int sender) { return 0; }
	public byte evaluate(int x, int y, byte event) { return 0; }
	/**
	 * Clears both the static handle and the panel, so the next update requests a new load.
	 */
	public int getRange(Panel scene, short resourceId) { instance=null;this.scene=null; return 0; }
	public int getSpeed(Entity dialog, short panelX) { return 0; }
	public int getLevel(Entity label) { return 0; }
	public int getPower(Entity sender, short code) { 
		switch(code){
		case 11://取消注册
			scene.dispose();
			break;
		case 10://确认注册
			// Checks run in order, and the first failure shows a dialog and breaks out without
			// sending anything.
			String currentPwd = GameScene2.connection.password;
			WidgetGroup group1 = (WidgetGroup)scene.findChildById((short)1);
			if(!group1.findChildById((short)1).name.equals(currentPwd)){
				MessageDialog.showInSlot("账号密码设置", "你输入的原始账号密码错误，请核实后重试", (byte)0);
				break;
			}
			String pwd1 = group1.findChildById((short)2).name;
			String pwd2 = group1.findChildById((short)3).name;
			String mobile = group1.findChildById((short)4).name;
			// Both new entries must pass LoginScene.isValidAccount; the rule itself lives there.
			if(!LoginScene.isValidAccount(pwd1)){
				MessageDialog.showInSlot("账号密码设置", "密码为6-8个数字和英文组成，请核实后重试", (byte)0);
				break;
			}
			if(!LoginScene.isValidAccount(pwd2)){
				MessageDialog.showInSlot("账号密码设置", "密码为6-8个数字和英文组成，请核实后重试", (byte)0);
				break;
			}
			if(!pwd2.equals(pwd1)){
				MessageDialog.showInSlot("账号密码设置", "新密码设置错误，二次密码不相同", (byte)0);
				break;
			}
			// The length check comes first, so the loop below only sees 11 characters:
			// "1380013800" fails here, while "1380013800a" fails in the loop.
			if(mobile.length()!=11){
				MessageDialog.showInSlot("账号密码设置", "请输入11位数字的手机号码", (byte)0);
				break;
			}
			for(int i=0;i<mobile.length();i++){
				char c = mobile.charAt(i);
				if(c<'0' || c>'9'){
					MessageDialog.showInSlot("账号密码设置", "请输入11位数字的手机号码", (byte)0);
					// This is a return and not a break, because a break would only leave the for
					// loop and go on to send.
					return 0;
				}
			}
			// Only the new password and the mobile number are sent.
			sender.locked = false;
			scene.findChildById((short)104).visible = true;
			GameScene2.connection.sendAccountInfo(pwd1, mobile);
			break;
		}
		return 0; 
	}
	public int getHitDamage(Entity target, short attackPower, int hp, int targetHp) { return 0; }
	public int getDefense(Entity scene, short level) { return 0; }
	public int getCritical(Entity nothing, short targetHp) { return 0; }
	public int getDodge(Entity skill, short skillId) { return 0; }
}
