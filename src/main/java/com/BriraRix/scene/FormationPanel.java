/*
 * Shows a two-tab window whose tabs each list the entries of one of two linked FrameInfo chains
 * taken from the map view's PacketHandler, and turns presses in it into connection messages.
 * update() calls spawnEffect while no panel exists. handleMessage then takes a CacheEntry of
 * layout bytes, parses the TabPanel, sizes it for trigger 68 and fills both lists with one
 * three-widget row per entry. refresh() later resyncs those rows with the current chains by id.
 * getRange() drops the panel reference, so the next update() starts over.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FormationPanel extends Action implements MetricsSource {
    /**
     * The parsed panel. It stays null until handleMessage runs and is cleared again by getRange.
     */
    TabPanel unit;
    /**
     * 2 when built for trigger 68, otherwise 1. It is sent as the byte after the effect id when a
     * kind -57 sprite is pressed.
     */
    byte mode;
    /**
     * Created once, on the first effect-101 close, and reused for every later one.
     */
    StageScene menu;
	GameScene2 context;
	public FormationPanel(short triggerId,GameScene2 context){             
		this.triggerId = triggerId;
		this.context = context;
		if(triggerId==(short)68)
		mode = 2;
		else
		mode = 1;
	}
	public final int getSpeed(Entity sprite,short effect) {return 0;}     
	public final int getCritical(Entity sprite,short effect) {return 0;}  
	public final int getDodge(Entity sprite,short effect) {return 0;} 
	public final int getDefense(Entity sprite,short effect) {return 0;}     
	public final byte evaluate(int i,int j,byte k) {return 0;} 
	/**
	 * For trigger 68 this forwards Integer.MAX_VALUE to the engine's onAction; the result is
	 * always 0.
	 */
	public final int getLevel(Entity sprite){ 
		if (triggerId==68)
		GameView.engine.onAction(Integer.MAX_VALUE);
		return 0;
	}
	public final int count(int i) {  return 0;}
	public final int getHitDamage(Entity sprite,short effect,int i,int j){return 0;} 
	public final boolean draw(Canvas canvas,Paint paint,int i) {return false;}
	/**
	 * Dispatches a press by checking the sprite in this order: flags 0 hides and removes the
	 * window (and for effect 101 also unlocks the buff panel and updates the StageScene); kind -57
	 * sends the effect with mode; kind -62 sends it with 3 and plays a press animation; any other
	 * sprite under trigger 68 passes 126 to onAction. Always returns 0.
	 */
	public final int getPower(Entity sprite,short effect) {
		if (sprite.flags==0){
			Entity.setVisibleRecursive(unit,false);
			context.removeWindow(unit);
			if (effect==101){
				GameScene2.mapView.buffPanel.setLocked(false);
				if (menu==null)
				menu = new StageScene((short)69);
				menu.update();
			}
		}else if (sprite.kind==-57){
			GameScene2.connection.sendShortByteB(effect,mode);
		}else if (sprite.kind==-62){
			GameScene2.connection.sendShortByteB(effect,(byte)3);
			
			TextButton fe1 = (TextButton) sprite;
			//cancel pending action
			GameScene2.mapView.cancelPendingAction();
			//refresh
		    if (GameScene2.mapView.stanceMode==1)
			GameScene2.mapView.shopPanel.stopAutoPlay();
			
			// show the pressed state briefly
			fe1.frameIndex=1;
			fe1.textY+=2;
			fe1.widget.requestRedrawAll();
			
			// This blocks the calling thread for 150 ms between the pressed redraw and the
			// restoring redraw. The text offset of 2 must be taken back exactly, or the label
			// drifts on each press.
			GameView.sleepQuietly(150);
			
			fe1.textY-=2;
			fe1.frameIndex=0;
			fe1.widget.requestRedrawAll();
		}else if (triggerId==68){
			GameView.engine.onAction(126);
		}
		return 0;
	} 
	public final void dispose() {
		
	} 
	protected final void pause() {}
	protected final void handleMessage(int i,int j,int k,int l,Object obj) {
		// The bitmap is released from the cache before the entry's value bytes are parsed, with
		// this panel as the handler.
		SpriteLoader.cache.releaseBitmap(((CacheEntry) (obj)));
		byte buf[] = (byte[])((CacheEntry) (obj)).value;
		unit = (TabPanel)GameView.engine.parseWindow(buf,this);
		
		// Vertical offset that centers a label on a row button: half of sprite height minus line
		// height. For example, 40 and 20 give 10.
		int gap = (GameView.sprites1.height-GameView.fontLineHeightRaw)/2;
		if (triggerId==(short)68){
			// userData holds the panel's top offset: one byte read unsigned, or two bytes
			// big-endian. For example, {1, 44} gives 256 + 44 = 300, so height = screenHeight -
			// 300 - initY. With null userData the parsed size is kept.
			byte [] data = (byte[])unit.userData;
			int top = 0;
			if (data!=null){
				if (data.length==1){
					top = data[0]>=0?data[0]:data[0]+256;
				}else{
					int low = data[0]>=0?data[0]:data[0]+256;
					low = low<<8;
					low += data[1]>=0?data[1]:data[1]+256;
					top = low;
				}
				unit.height = (short)(GameView.screenHeight-top-unit.initY);
				unit.initHeight=unit.height;
				unit.bottomEdge = unit.height+unit.initY;
				unit.viewLength=(short)(unit.height-unit.frameLeft-unit.frameLeft-unit.frameTop);
		  }
		}
		
		PacketHandler battle = GameScene2.mapView.gameUi;
		
		FrameInfo param1 = battle.firstMapObject;
		
		// The first list is the id-1 WidgetGroup under firstTopChild, and the second is found from
		// firstTopChild.parent. refresh reaches them through children[0] and children[1].
		WidgetGroup list1 = (WidgetGroup)((Panel)unit.firstTopChild).findChildById((short)1);
		while(param1!=null){
			// Each entry adds three widgets in this order, all with the entry's left as id: a
			// button whose frame is alignX + alignY*3 (alignX 2, alignY 1 gives 5), a label
			// colored by brightColors[padX], and a button sized to sprites2. buildNodes depends on
			// this grouping.
			TextButton entity = new TextButton(this, (short)0, null, (short)16, (byte)0, (byte)0, (byte)147, (char)20020, (byte)(param1.alignX+param1.alignY*3), (byte)-1, (byte)0, (byte)0, (short)0, (short)10, GameView.sprites1.width, GameView.sprites1.height, param1.left, (short)0, null, list1, null,param1);
			ScrollText text = new ScrollText(this, null, (short)10, (byte)0, (byte)0, (byte)3, -1, (byte)-1, (short)0, gap, (short)0, (byte)-1, param1.left, (short)3, param1.label, list1, null, (byte)0, null,param1);
			text.setSingleColor(GameConstants.brightColors[param1.padX]);
			
			TextButton hiddenBtn = new TextButton(this, (short)0, null, (short)10, (byte)0, (byte)0, (byte)3, (char)70, (byte)0, (byte)-1, (byte)0, (byte)0, (short)0, (short)0, GameView.sprites2.width, GameView.sprites2.height, param1.left, (short)0, null, list1, null,param1);
			entity.locked = false;
			
			list1.addChild(entity);
			list1.addChild(text);
			list1.addChild(hiddenBtn);
			
			param1=param1.next;
		}
		
		
		param1 = battle.secondMapObject;
		
		WidgetGroup list2 = (WidgetGroup)((Panel)unit.firstTopChild.parent).findChildById((short)1);
		while(param1!=null){
			TextButton entity = new TextButton(this, (short)0, null, (short)16, (byte)0, (byte)0, (byte)147, (char)20020, (byte)(param1.alignX+param1.alignY*3), (byte)-1, (byte)0, (byte)0, (short)0, (short)10, GameView.sprites1.width, GameView.sprites1.height, param1.left, (short)0, null, list2, null,param1);
			ScrollText text = new ScrollText(this, null, (short)10, (byte)0, (byte)0, (byte)3, -1, (byte)-1, (short)0, gap, (short)0, (byte)-1, param1.left, (short)3, param1.label, list2, null, (byte)0, null,param1);
			text.setSingleColor(GameConstants.brightColors[param1.padX]);
			
			TextButton hiddenBtn = new TextButton(this, (short)0, null, (short)10, (byte)0, (byte)0, (byte)3, (char)70, (byte)0, (byte)-1, (byte)0, (byte)0, (short)0, (short)0, GameView.sprites2.width, GameView.sprites2.height, param1.left, (short)0, null, list2, null,param1);
			entity.locked = false;
			
			list2.addChild(entity);
			list2.addChild(text);
			list2.addChild(hiddenBtn);
			
			param1=param1.next;
		}		
		
		// The -5 message reaches the panel only after both lists are filled and before activation.
		// refresh sends the same message after resyncing.
		unit.handleMessage(0,0,-5,0,null);
		context.activateWindow(unit,true);
	}
	
	protected final byte update(){  
		// With no panel, spawnEffect is asked for this trigger. Otherwise a visible panel is moved
		// to the top layer, and a hidden one is shown again and activated.
		if (unit==null)
			GameView.spawnEffect(triggerId,(byte)2,(byte)0,this,(short)0);
		else{
			if (unit.visible)
			context.moveToLayer(unit);
			else{
		        Entity.setVisibleRecursive(unit,true);
			    context.activateWindow(unit,true);
			}
		}
		return 0;
	}
	
	public final int getRange(Panel parent,short effect) {
		// Forgetting the panel makes the next update() call spawnEffect again instead of reusing
		// it.
		unit = null;
		return 0;
	}
	
	 /**
	  * Only trigger 68 resizes. A positive inset is used as the top offset as given. Zero or less
	  * reads it from userData the same way as handleMessage, keeping the inset itself when
	  * userData is null. This also sets boundHeight and resizes every tab.
	  */
	 protected final void updateLayout(int inset) {
		 if (triggerId==(short)68){
			 if (inset<=0){
			 byte [] data = (byte[])unit.userData;
			    int top = inset;
			    if (data!=null){
			    	if (data.length==1){
			    		top = data[0]>=0?data[0]:data[0]+256;
        			}else{
			    	    int low = data[0]>=0?data[0]:data[0]+256;
				        low = low<<8;
				        low += data[1]>=0?data[1]:data[1]+256;
				        top = low;
				        }
			    }
			    inset = top;
			} 
			unit.height = unit.boundHeight = (short)(GameView.screenHeight-inset-unit.initY);
			unit.initHeight=unit.height;
			unit.bottomEdge = unit.height+unit.initY;
			unit.viewLength=(short)(unit.height-unit.frameLeft-unit.frameLeft-unit.frameTop);

			// Every tab, and the id-1 WidgetGroup inside it, takes the panel's viewLength and
			// scrolls back to the top. The cast requires id 1 to be a WidgetGroup in each tab.
			for (int i=0;i<(unit.children).length;i++){
				(unit.children)[i].height=(unit.children)[i].viewLength=(unit.children)[i].boundHeight=unit.viewLength;
				(unit.children)[i].scrollOffset=0;
				(unit.children)[i].bottomEdge=unit.bottomEdge;
				
				WidgetGroup result = (WidgetGroup)(unit.children)[i].findChildById((short)1);	   
				result.height=result.viewLength=result.boundHeight=(unit.children)[i].height;
				result.scrollOffset=0;
				result.bottomEdge=unit.bottomEdge;
				result.requestRedrawAll();
			}
		}
	}
	 
	 /**
	  * Syncs one tab's rows with a FrameInfo chain, matched by id (left). Each entry's mode field
	  * serves as a scratch mark: 0 means no row was found for it, 1 means a row matched.
	  */
	 private void buildNodes(FrameInfo current,WidgetGroup list1){
		   //add and delete		
			FrameInfo param1;
			
			param1=current;
			// All marks are cleared first, so stale marks from an earlier sync cannot hide an
			// entry that now lacks a row.
			while(param1!=null){
				param1.mode=(byte)0;
				param1=param1.next;
		    } 
			Entity entity;
			Entity dummy;
			TextButton entity1;
			
			
			dummy = null;
			short id;
			entity = list1.firstTopChild;
			// Rows are walked through parent links: button, then label, then hidden button, whose
			// parent is the next row's button. A button's child link points to the entity before
			// it.
			while(entity!=null){
				id = entity.triggerId;

				param1=current;
				while(param1!=null){
					// Only the first entry with this id is marked. If two rows share an id, both
					// match that same entry.
					if (param1.left==id){
						param1.mode=(byte)1;  
						break;
				    }
					param1=param1.next;
				}
				if (param1==null){
					// An unmatched row is unlinked before disposal. At the head, firstTopChild
					// moves to the next row. Otherwise the entity before and the next row are
					// linked to each other. Then all three widgets are disposed.
					if (entity.child==null){
						list1.firstTopChild=(Entity)entity.parent.parent.parent;
						if (list1.firstTopChild!=null)
					    ((Entity)list1.firstTopChild).child=null;
					}else{
						((Entity)entity.child).parent=(Entity)entity.parent.parent.parent;
						if (((Entity)entity.child).parent!=null)
						((Entity)((Entity)entity.child).parent).child=(Entity)entity.child;
					}
					((Entity)entity).dispose();
					((Entity)entity.parent).dispose();
					((Entity)entity.parent.parent).dispose();
				} else{
					entity1 = (TextButton)entity;
					byte pos = (byte)(param1.alignX+param1.alignY*3);
					// A matched row keeps its widgets; only the button's normal frame is
					// recomputed from the entry's alignment.
					entity1.normalFrame = pos;
				}
				dummy = (Entity)entity;
				entity = (Entity)entity.parent.parent.parent;
			}
			// This check runs after any dispose above. When the last visited button has state 1,
			// lastTopChild moves back to the entity before it.
			if (dummy!=null){
				if (((Entity)dummy).state==1)
				list1.lastTopChild=(Entity)((Entity)dummy).child;
			}
			
			int lineHeight  = (GameView.sprites1.height-GameView.fontLineHeightRaw)/2;
			
			param1=current;
			while(param1!=null){
				// Entries still marked 0 had no row and are appended at the end, in chain order,
				// built like the rows in handleMessage.
				if (param1.mode==(byte)0){
					entity1 = new TextButton(this, (short)0, null, (short)16, (byte)0, (byte)0, (byte)147, (char)20020, (byte)(param1.alignX+param1.alignY*3), (byte)-1, (byte)0, (byte)0, (short)0, (short)10, GameView.sprites1.width, GameView.sprites1.height, param1.left, (short)0, null, list1, null,param1);
					ScrollText text = new ScrollText(this, null, (short)10, (byte)0, (byte)0, (byte)3, -1, (byte)-1, (short)0, lineHeight, (short)0, (byte)-1, param1.left, (short)3, param1.label, list1, null, (byte)0, null,param1);
					text.setSingleColor(GameConstants.brightColors[param1.padX]);
					
					TextButton hiddenBtn = new TextButton(this, (short)0, null, (short)10, (byte)0, (byte)0, (byte)3, (char)70, (byte)0, (byte)-1, (byte)0, (byte)0, (short)0, (short)0, GameView.sprites2.width, GameView.sprites2.height, param1.left, (short)0, null, list1, null,param1);
					entity1.locked = false;
					
					list1.addChild(entity1);
					list1.addChild(text);
					list1.addChild(hiddenBtn);
				}
				param1=param1.next;
			}
	 }
	 public final void refresh(){
		 // This does nothing until the panel is loaded. Tab 0 follows firstMapObject and tab 1
		 // follows secondMapObject.
		 if (unit!=null){
           PacketHandler battle = GameScene2.mapView.gameUi;
		   WidgetGroup list1;
		   list1 = (WidgetGroup)(unit.children)[0].findChildById((byte)1);
		 
		   buildNodes(battle.firstMapObject,list1);
		   
		   list1 = (WidgetGroup)(unit.children)[1].findChildById((byte)1);
		   buildNodes(battle.secondMapObject,list1);
		   
		   
		   
		   unit.handleMessage(0,0,-5,0,null);
		   
		   unit.requestRedrawAll();
		 }
	 }
}
