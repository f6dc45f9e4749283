/*
 * Keeps one dialog window, created on first use by show(), which unlocks the login view and calls
 * update. update either requests the window resource or raises an existing panel and makes it the
 * active window. getRange resets the singleton and panel and locks the login view again, so the
 * next show builds a fresh instance. Button code 50 disposes the panel.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class DialogScreen extends Action implements MetricsSource{
	public static DialogScreen instance;
	public static void show(){
		if(instance==null) instance = new DialogScreen();
		// Locked again in getRange.
		if(LoginScene.instance!=null) LoginScene.instance.view.locked = false;
		instance.update();
	}
	Panel scene;
	
	protected final byte update(){
		if(scene==null){
			GameView.spawnEffect(46, (byte)2, (byte)0xe1, this, (short)0);
		}else{
			GameView.engine.moveToLayer(scene);
			// Unlike the first load, a reused panel is also made the active window here.
			GameView.engine.setActiveWindow(scene);
		}
		return 1;
	}

	@Override protected final void pause() {}
	public final void dispose(){
		// The null check covers a dispose that comes before the resource has loaded.
		if(scene!=null) scene.dispose();
	}
	protected final void handleMessage(int arg0,int senderId,int senderTarget,int senderState, Object e) {
		// The cache entry is released first, but the bytes are still read from the same
		// CacheEntry afterwards.
		SpriteLoader.cache.releaseBitmap((CacheEntry)e);
		byte[] resourceData = (byte[])((CacheEntry)e).value;
		scene = GameView.engine.parseWindow(resourceData, this);
		scene.handleMessage(0, 0, -5, 0, null);
		GameView.engine.activateWindow(scene, true);
	}
	public final boolean draw(Canvas canvas, Paint paint, int passIndex){return false;}
	
	
	
	public final int count(int sender) { return 1; }
	public byte evaluate(int x, int y, byte event) { return 1; }
	/**
	 * Dropping the instance makes the next show() create a new DialogScreen, and so a new load.
	 */
	public int getRange(Panel scene, short resourceId) { instance=null;this.scene=null;
		if(LoginScene.instance!=null) LoginScene.instance.view.locked = true;
		return 1; 
	}
	public int getSpeed(Entity dialog, short panelX) { return 1; }
	public int getLevel(Entity label) { return 1; }
	public int getPower(Entity sender, short code) { 
		// Events whose sender is the panel itself return 0 before any code is handled.
		if(sender==scene) return 0;
		switch(code){
		case 50://结束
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
