package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Touch tests use hitboxes[0][hitboxIndex]; hitState tracks whether a press landed inside it so
 * update() fires only once per press.
 */
public abstract class Unit extends Action {

	public int index;
	GameView game;
	Action parent2;
	short width, height;

	// 0: released, 1: pressed inside the hitbox
	byte hitState;
	
	//list of hit rectangles; hitboxes[0][hitboxIndex] is used for touch tests
	FrameRect[][] hitboxes;
	public short startX, startY;
	public String name;
	
	SpriteLayer sprite;
	// element id
	long uid;
	short flags;
	short extra;
	byte hitboxIndex;
	
	byte moveState;
	byte timer;
	byte lastDir;
	// together with kind 1, a value of 1 disables touch tests
	byte hidden;
	byte subState;
	byte displayMode;
	boolean active;
	boolean locked;
	boolean marked;
	/** Map-unit state shared by the unit kinds: tile position, name label, frame, blocking flags and stats. */
	short offsetX, offsetY;
	String label;
	byte frameIndex;
	boolean solid;
	boolean collidable;
	int hp;
	byte level;
	byte mode;

	/**
	 * Touch test against the current hitbox
	 * 
	 * @param  x     x position of the input pointer
	 * @param  y     y position of the input pointer
	 * @param  mode  1, 2: move or release, 3: press
	 * @return 1 when pressed inside, 0 when still inside, -1 otherwise
	 */
	@Override
	public byte evaluate(int x, int y, byte mode) {
		int ret=-1;
		// A missing hitbox table, or a hidden kind 1 unit, always fails the test with -1.
		if ( hitboxes==null || kind==1&&hidden == 1) return -1;
		switch (mode) {
		case 1:
		case 2:
			// the current touch point in world coordinates
			FrameRect rect = hitboxes[0][hitboxIndex];
			// For move or release, the x and y arguments are ignored; the controller's stored
			// touch point is shifted by the camera instead.
			int tp = GameView.touchController.touchX+game.cameraX;
			int bt = GameView.touchController.touchY+game.cameraY;
			// Edges are inclusive: a box at x 10 with width 20 accepts 10 through 30.
			if ( originX+rect.x<=tp && originX+rect.x+rect.width>=tp && originY+rect.y<=bt && originY+rect.y+rect.height>=bt)
				return 0;
			//left the hitbox
			hitState=0;
			// Dragging out clears the press and calls pause(), then falls through to return -1.
			pause();
			break;
		case 3:
			rect = hitboxes[0][hitboxIndex];
			if (originX+rect.x<=x && originX+rect.x+rect.width>=x && originY+rect.y<=y && originY+rect.y+rect.height>=y) {
				// Repeated presses while hitState is 1 still return 1 but do not rerun update().
				if (hitState==0) {
					hitState=1;
					update();
				}
				return 1;
			}
			break;
		}
		return (byte)ret;
	}
	
	/**
	 * Returns the value asked for by the given key
	 * 
	 * @param  mode   query key
	 * @return the cost, the damage or 0
	 */
	@Override
	public int count(int mode) {
		int ret=0;
		// Integer.MAX_VALUE always yields 0; key 126 answers the same as colorTop.
		if (mode != Integer.MAX_VALUE) {
			if (mode == GameView.colorBottom) {
				ret=getCost();
			} else if (mode == GameView.colorTop || mode == 126) {
				ret=getDamage();
			}
		}
		return ret;
	}
	
	/**
	 * get cost value
	 */
	protected abstract int getCost();
	
	/**
	 * get damage value
	 */
	protected abstract int getDamage();

	/**
	 * draw helper
	 * 
	 * @param  canvas
	 * @param  paint
	 */
	protected abstract void draw(Canvas canvas, Paint paint);
	
	@Override
	protected void pause() {
	}

}
