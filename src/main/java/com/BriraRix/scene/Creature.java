/*
 * Container widget that lays itself out in a flow, draws a fill, an optional bitmap, three child
 * lists and a double rounded border. Layout runs through message -4, which reads and updates a
 * short[] layout state shared with its parent. The image arrives later as message -20. dispose
 * marks stage 1 so that a late image entry is handed back to the cache instead of kept. update and
 * pause run attached scripts or notify the owner.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * 容器控件
 * 绘制背景色、图片、子控件以及双层圆角边框
 */
public final class Creature extends WidgetGroup {

	/** 图片资源 */
	Bitmap image;

	/** 缓存条目，持有图片资源引用 */
	CacheEntry cacheItem;

	/** 边框的圆角半径 */
	byte cornerRadius=6;
	/** 外边框颜色 */
	int borderColor=0xFF68884F;
	/** 内边框颜色 */
	int innerBorderColor=0xFFD0D794;
	
	public Creature(MetricsSource parent, GameView registry, short uH, byte uV, byte leftV, byte centerH, int backgroundColor, short imageId, int frameH, int topV, int rightV, int bottomV, int skin, short layoutMinWidth, WidgetGroup layoutParent, byte[] layoutCosts, byte layoutWeightH, byte layoutWeightV, byte layoutRow, Object clickSpec) {
		
		super(parent, layoutCosts, uH, uV, leftV, centerH, frameH, topV, rightV, bottomV, layoutMinWidth, skin, null, layoutParent, layoutWeightH, layoutWeightV, layoutRow, clickSpec);
		layer=backgroundColor;
		owner3=registry;

		//load the image asynchronously; the result arrives as message -20
		if (imageId>0) GameView.spawnEffect(imageId, (byte)0, (byte)-20, this, (short)0);
		
		//-1: no background
		if (GameConnection.hasFlag(flags4, 1)) {
			layer=-1;
		}
		
		scrollBar=null;
		kind=-102;
		// Canvas, paint, host and origin offsets come from layoutParent rather than being owned,
		// so layoutParent must be non-null.
		canvas=layoutParent.canvas;
		paint=layoutParent.paint;
		host=layoutParent.host;
		originOffsetX=layoutParent.originOffsetX;
		originOffsetY=layoutParent.originOffsetY;

	}

	@Override
	public final void dispose() {
		// Stage 1 is what the -20 handler checks to tell that this widget is already disposed.
		stage=1;
		visible=false;
		//release all children
		for (Entity child=firstTopChild; child!=null; child=(Entity)child.parent) {
			child.dispose();
		}
		for (Entity child=firstChild; child!=null; child=(Entity)child.parent) {
			child.dispose();
		}
		for (Entity child=firstPinnedChild; child!=null; child=(Entity)child.parent) {
			child.dispose();
		}
		//scrollbar
		if (scrollBar != null) {
			scrollBar.stage = 1;
			scrollBar = null;
		}
		//image cache entry
		if (cacheItem!=null) {
			SpriteLoader.cache.releasePage(cacheItem);
			cacheItem=null;
			image=null;
		}
		//pending cache task
		if (cacheRef != null) {
			AnimationThread.cancelTask(cacheRef);
		}
		cacheRef=null;
		firstTopChild=firstChild=null;
	}
	
	@Override
	protected final void handleMessage(int gameScene, int action, int repeatTimes, int offset, Object result) {
		short[] src;
		int tmp;
	// repeatTimes carries the message code here; the other arguments are reused as scratch values.
	switch (repeatTimes) {
	case -4:
		//layout pass: src holds the layout state shared with the parent
		if (dataSix!=null) {
			GameScene2.sceneBuilder.runScript(this, dataSix, 0, triggerId);
			dataSix = null;
		}
		// Roles of src as used below: src[4] is the line start x, src[6] the line width, src[12]
		// the bottom of the current line, src[8]+src[9] a vertical shift, src[10]/src[11] origin
		// offsets, src[5]/src[7] the view band, and src[0..3] receive this box.
		src=(short[])result;

		if (posY>src[12]) src[12]=posY;
		//remaining width in the current line
		offset=(src[6]+src[4]-posX);
		if (width > offset && flags == 1 && src[6] > offset) {
			//wrap to the next line
			posX=src[4];
			posY=src[12];
			if (width > src[6]) width = src[6];
		}
		// frameLeft insets all four sides; width 100 with frameLeft 4 gives a content width of 92.
		originX3 =(short)(posX+frameLeft); offset =originY3 =(short)(posY+frameLeft);
		scrollInset =(short)(width-frameLeft-frameLeft); viewLength=(short)(height-frameLeft-frameLeft);

		layoutHeight = (short)(src[9] + src[8]);
		screenY=(short)(posY-layoutHeight);
		bottomY =(short)(offset-layoutHeight);
		originX=(short)(posX+src[10]);
		originY=(short)(screenY+src[11]);
		
		//visible only when vertically overlapping the view area
		if (clipping) {
			if (widget.visible) {
				// Centre-distance overlap test. Height 40 at screenY 100 has centre 120; a view of
				// src[5]=0, src[7]=200 with no shift has centre 100; 20 < 120, so the widget is
				// visible.
				visible=Math.abs(height/2+screenY-(src[7]/2+src[5]-src[9]-src[8]))<(src[7]+height)/2;
			} else visible=false;
		} else {
			visible = false;
		}

		offsetX=(short)(originX-anchorX); offsetY=(short)(originY-anchorY);

		boundWidth=(short)(width+anchorX+anchorX);
		boundHeight=(short)(height+anchorY+anchorY);
		// Code -5 falls to the default branch, so the superclass sees the bounds already computed.
		handleMessage(0, 0, -5, 0, null);

		if (src[12]<posY+height) src[12]=(short)(posY+height);
		src[0]=posX;    src[1]=posY;
		src[2]=width;   src[3]=height;
		
		// A cache task is scheduled only once, while no request is pending.
		if (kind4>0) {
			if (cacheRef==null) {
				cacheRef=GameScene2.imageCacheA.schedule(this, cacheId);
			}
		}

		//redraw bound
		clipLeft=posX;    clipTop=posY;
		clipRight=posX+width;   bottomEdge=posY+height;

		break;
	case -20:
		//image loaded
		if (stage!=1) { 
			cacheItem=(CacheEntry)result;
			image=(Bitmap)cacheItem.value;
			if (widget==null) requestRedraw();
			else { 
				tmp=posX;   offset=posY;
				action=width; gameScene=height;
				requestRedrawAll();
			} 
		} else {
			//already disposed: give the entry back
			SpriteLoader.cache.releasePage((CacheEntry)result);
		}
		break;
	case -100:
		break;
	default:
		super.handleMessage(gameScene, action, repeatTimes, offset, result);
		break;
	}
	}
	
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int cacheable) {
		canvas.save();

		// An empty clip skips all drawing, but the method still returns true.
		if (canvas.clipRect(clipLeft, clipTop, clipRight, bottomEdge)) {
			//background
			if (layer!=-1) {
				paint.setColor(layer);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawRect(posX, screenY, posX+width-1, screenY+height-1, paint);
				paint.setStyle(Paint.Style.STROKE);
			}
			if (image != null) 
				canvas.drawBitmap(image, posX, screenY, null);

			//children inside the content area
		canvas.clipRect(originX3, bottomY, originX3+scrollInset, bottomY+viewLength);
			for (Entity child=firstPinnedChild; child!=null; child=(Entity)child.parent) {
				if (child.visible) child.draw(canvas, paint, 0) ;
			}
			for (Entity child=firstTopChild; child!=null; child=(Entity)child.parent) {
				if (child.visible) child.draw(canvas, paint, 0) ;
			}
		// Restore then save drops the content clip, so the scroll bar and firstChild list use the
		// full bounds.
		canvas.restore(); canvas.save();
		canvas.clipRect(clipLeft, clipTop, clipRight, bottomEdge);
			if (pressed && scrollBar != null) {
				scrollBar.draw(canvas, paint, 0);
			}
			for (Entity child=firstChild; child!=null; child=(Entity)child.parent) {
				if (child.visible) child.draw(canvas, paint, 0) ;
			}
			
			if (hasFrame) {
				paint.setColor(borderColor);
				canvas.drawRoundRect(new RectF(posX, screenY, posX+width-1, screenY+height-1), cornerRadius, cornerRadius, paint);
				paint.setColor(innerBorderColor);
				// The inner border is inset by 2 pixels on each side; with width 100 it spans
				// posX+2 to posX+97.
				canvas.drawRoundRect(new RectF(posX+2, screenY+2, posX+2+width-5, screenY+2+height-5), cornerRadius, cornerRadius, paint);
			}
		}
		canvas.restore();

		return true;
	}
	
	@Override
	protected final byte update() {
		measureFrame(0, 0, GameView.touchController.touchX, GameView.touchController.touchY);
		
		// The dataFour script takes precedence; otherwise the owner is notified only with a
		// nonzero triggerId.
		if (dataFour != null) {
			GameScene2.sceneBuilder.runScript(this, dataFour, 0, triggerId);
		} else if (triggerId != 0 && owner!=null) {
			owner.getCritical(this, triggerId);
		}
		return 1;
	}
	
	@Override
	protected final int resolveSize(int timer, short resetSize) {
	return 0;
	}
	
	@Override
	protected final void pause() {
		// The dataFive script runs first, then the focused child is paused and cleared.
		if (dataFive!=null) GameScene2.sceneBuilder.runScript(this, dataFive, 0, triggerId);
		if (focusedChild!=null) {
			focusedChild.pause();
			focusedChild=null;
		}
	}
	
}
