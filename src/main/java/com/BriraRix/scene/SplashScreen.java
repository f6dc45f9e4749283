/*
 * Shows a window loaded directly from file 77 and sends the button choice to the server. The first
 * update reads and keeps the bytes, builds the panel, and loads the frame set named by child 1's
 * pendingAction, keeping its SpriteLayer. That sprite goes to the first child of kind -62, which
 * is laid out after the panel's setup message. Any code other than 77 is sent in a routed packet,
 * and then the panel closes. getRange clears the panel so a later update rebuilds it from the kept
 * bytes.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class SplashScreen extends Action implements MetricsSource{
	public static SplashScreen instance;
	public static void show(){
		if(instance==null) instance = new SplashScreen();
		instance.update();
	}
	Panel scene;
	SpriteLayer view;
	byte[] resourceData;
	
	protected final byte update(){
		if(scene==null){
			// The bytes are kept, so a rebuild after getRange does not read the file again.
			if(resourceData==null) resourceData = GameView.loadFileById(77, (byte)9);
			scene = GameView.engine.parseWindow(resourceData, this);
			if(view==null){
				CacheEntry frameSet = SpriteLoader.loadFrameSet(((TextButton)scene.findChildById((short)1)).pendingAction);
				SpriteLoader.cache.getSprite(frameSet.key);
				view = (SpriteLayer)frameSet.value;
			}
			// The walk follows each child's parent field to the next one and stops at the first
			// child of kind -62.
			for(Entity child=scene.firstTopChild;child!=null;child=(Entity)child.parent){
				if(child.kind==-62){
					((TextButton)child).sprite = view;
					((TextButton)child).pendingAction = 0;
					break;
				}
			}
			scene.handleMessage(0, 0, -5, 0, null);
			// Layout of that child runs only after the setup message.
			for(Entity child=scene.firstTopChild;child!=null;child=(Entity)child.parent){
				if(child.kind==-62){
					((TextButton)child).layout(false);
					break;
				}
			}
			GameView.engine.activateWindow(scene, true);
		}else{
			GameView.engine.moveToLayer(scene);
		}
		return 0;
	}

	@Override protected final void pause() {}
	public final void dispose(){}
	public final boolean draw(Canvas c, Paint p, int passIndex){ return false;}
	protected final void handleMessage(int arg0, int senderId, int senderTarget,int senderState, Object e) { }
	
	
	public final int count(int actionId) { return 0; }
	public byte evaluate(int x, int y, byte event) { return 0; }
	public int getRange(Panel scene, short rule) { this.scene = null; return 0; }
	public int getSpeed(Entity dialog, short panelX) { return 0; }
	public int getLevel(Entity label) { return 0; }
	public int getPower(Entity sender, short code) { 
		if(code!=77){
			byte[] args = new byte[1];
			// The packet carries code minus one, so code 3 sends byte 2.
			args[0] = (byte)(code-1);
			GameScene2.connection.sendRoutedPacket((short)0, (short)62, (byte)1, args);
			scene.dispose();
		}
		return 0; 
	}
	public int getHitDamage(Entity target, short attackPower, int hp, int targetHp) { return 0; }
	public int getDefense(Entity scene, short level) { return 0; }
	public int getCritical(Entity nothing, short targetHp) { return 0; }
	public int getDodge(Entity skill, short skillId) { return 0; }
}
