/*
 * Asks for a cached window template as soon as it is built, then hands the reply to one GameScene2
 * handler. The constructor does the whole request: it stores the arguments and puts a LoadTask on
 * the shared event bus, with this object as its owner. All the later work happens in
 * handleMessage. There it reads the template bytes from the CacheEntry and passes them on together
 * with the stored payload and param. The other Action overrides return 0, return false or do
 * nothing.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Posts a template load request (type 2, mode -31) for session_id. The reply comes back to
 * handleMessage and is routed to a GameScene2 handler according to opType.
 */
public final class DataLoadTask extends Action{
	
	byte opType; // 模板加载后的处理类型
	GameScene2 network;
	byte[] payload;
	/**
	 * Only opType 8 reads extra. Any other opType ignores it, so it may be null for them.
	 */
	Object extra; // 类型8时为 Object[]{byte[][], String[]}
	int param;  // 传给处理方法的参数

	public DataLoadTask(GameScene2 network, byte opType, byte data[], int param,int session_id, Object extra) {
		this.network = network;
		this.opType = opType;
		this.extra = extra;
		payload = data;
		this.param = param;
		LoadTask loadTask= new LoadTask();
		loadTask.type = 2;
		loadTask.id = session_id;
		loadTask.mode = -31;
		loadTask.index = 0;
		loadTask.owner = this;
		// The request is queued last, after every field is set, so a reply handled in
		// handleMessage finds opType, payload, param and extra already in place.
		GameScene2.eventBus.enqueue(loadTask);
	}

	protected final void handleMessage(int i, int j, int k, int l, Object obj) {
		// Only message code -31 is handled, which matches the mode set on the request. Any other
		// code falls through and is ignored.
		switch(k) {
		case -31:
			// 从缓存获取界面模板的回调
			Object window_data = ((CacheEntry) obj).value;
			// opType 6, and any value outside 1 to 8, matches no case, so the template is fetched
			// but then dropped.
			switch(opType) {
			case 1:
				network.handleOpenPanel((byte[]) window_data, payload, param);
				break;
			case 2:
				network.handleOpenLabelPanel((byte[]) window_data, payload, param);
				break;
			case 3:
				network.handleOpenWindowWithTree((byte[]) window_data, payload, param);
				break;
			case 4:
				network.handleCreateWindow((byte[]) window_data, payload, param);
				break;
			case 5:
				// 解析窗口树并挂到界面上
				Panel panel_loaded = (Panel) network.readWindowTree((byte[]) window_data, 1, null, null).entity;
				GameScene2.mapView.gameUi.buildItemTooltip(panel_loaded, payload, param);
				break;
			case 7:
				network.handleItemUpdate((byte[]) window_data, payload, param);
				break;
			case 8:
				// extra is Object[]{byte[][] itemGroups, String[] mappingInfo}
				network.handleUpdateChildren((byte[]) window_data, payload, param,
						(byte[][])((Object[])extra)[0], (String[])((Object[])extra)[1]);
				break;
			}
			break;
		}
		
		
	}

	@Override
	public byte evaluate(int arg0, int arg1, byte arg2) {
		return 0;
	}

	@Override
	public int count(int arg0) {
		return 0;
	}

	@Override
	public void dispose() {
		
	}

	@Override
	public boolean draw(Canvas arg0, Paint arg1, int arg2) {
		return false;
	}

	@Override
	protected void pause() {
		
	}

	@Override
	protected byte update() {
		return 0;
	}

}
