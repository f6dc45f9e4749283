package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * 物品精灵实体类
 * 继承自Unit，精灵优先从缓存获取，缓存未命中时异步加载
 */
public final class ItemSprite extends Unit {
	
	/** 缓存条目，持有精灵资源引用 */
	CacheEntry cacheItem;

	byte kind7;
	byte variant;
	
	/**
	 * 构造函数
	 * 
	 * @param uid 物品标识
	 * @param index 索引
	 * @param imageId 精灵资源ID
	 */
	public ItemSprite(long uid, short index, short imageId, byte kind7, byte variant) {

		game = GameScene2.mapState;
		kind = 1;
		triggerId = imageId;
		this.index = index;
		this.uid = uid;
		this.kind7 = kind7;
		this.variant = variant;
		
		//load sprite
		cacheItem=SpriteLoader.cache.getSprite(this.triggerId);
		// Only a cache entry in state 2 is used at once; otherwise imageSet10 stands in until
		// message -21 delivers the sprite.
		if (cacheItem != null && cacheItem.state==2) {
			sprite = (SpriteLayer)cacheItem.value;
		} else {
			sprite = game.imageSet10;
			// request the sprite; the result arrives as message -21
			GameView.spawnEffect(this.triggerId, (byte)1, (byte)-21, this, (short)0);
		}
		
	}

	/**
	 * 释放资源
	 * 归还缓存条目
	 */
	@Override
	public final void dispose() {
		// Nulling after release keeps a second dispose from releasing the same entry twice.
		if (cacheItem != null) {
			SpriteLoader.cache.releaseSprite(cacheItem);
			cacheItem=null;
		}
	}
	
	/**
	 * 处理消息
	 * 消息 -21 表示精灵加载完成，更新精灵资源
	 */
	@Override
	protected final void handleMessage(int gameScene, int action, int repeatTimes, int offset, Object result) {
		switch (repeatTimes) {
		case -21:
			// The delivered entry becomes cacheItem, so dispose later releases it.
			cacheItem=(CacheEntry)result;
			sprite=(SpriteLayer)cacheItem.value;
			//hand the sprite to the slot that shows this item
			MainUser mapView = GameScene2.mapView;
			// Slot 3 is checked before slot 4; if neither shows this uid, the sprite is only kept
			// here.
			if (mapView.slots[3] != null && mapView.slots[3].lastTickTime == uid) {
				mapView.slots[3].setFrame(sprite);
			} else if (mapView.slots[4] != null && mapView.slots[4].lastTickTime == uid) {
				mapView.slots[4].setFrame(sprite);
			}
			break;
		}
	}
	
	/**
	 * 绘制方法
	 * 物品精灵不需要绘制，提供空实现
	 * 
	 * @param canvas 画布对象
	 * @param paint 画笔对象
	 */
	@Override
	protected final void draw(Canvas canvas, Paint paint) {
		
	}
	
	/**
	 * 不支持的绘制方法，物品精灵不需要绘制
	 */
	@Override
	public final boolean draw(Canvas canvas, Paint paint, int isHover) {
		// Nothing is drawn, so this reports false.
		return false;
	}
	
	@Override
	protected final byte update() {
		return 0;
	}
	
	@Override
	protected final int getDamage() {
		return 0;
	}
	
	@Override
	protected final int getCost() {
		return 0;
	}

}
