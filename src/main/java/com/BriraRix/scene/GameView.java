/*
 * Runs the game's map screen on a SurfaceView. surfaceCreated builds the shared scene, the loader
 * threads and a back buffer, then starts run on its own thread; run parses the bundled startup
 * data, prepares local resource files and loops drawing tiles, map objects and effects into
 * backBitmap before posting it to the surface. Map contents come from per-map files under basePath
 * (loadMap, loadBackgroundFile, loadNpcFile, loadBuildingsFile) and from network packets handled
 * by the handle* methods. Objects are kept in per-row sorted buckets and become Units in two
 * ring-buffer grids indexed by tile modulo the grid size, and the shift and clear methods keep
 * those grids aligned as the window moves. Every file reader synchronizes on backCanvas, so
 * surfaceCreated must run before any of them.
 */
package com.BriraRix.scene;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.BriraRix.MainActivity;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Random;

public final class GameView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	static SpriteLayer sprites1;
	static SpriteLayer sprites2;
	static AssetManager assets;
	static Paint.FontMetrics fontMetrics;
	static short fontAscent;// 字体以上的空间
	/**
	 * Sixteen bytes copied from the start of the bundled d/0.d data in surfaceCreated; loadImage
	 * puts them in front of each image payload it extracts.
	 */
	static byte[] fileHeader;
	/**
	 * The next twelve bytes of d/0.d; loadImage appends them after each payload, so an extracted
	 * image is size + 28 bytes long.
	 */
	static byte[] fileTrailer;
	static byte keyByte;
	/**
	 * Touch handler shared with the render loop. Its monitor guards
	 * touchX/touchY/touchTargetX/touchTargetY/touchState, and removeUnitById points its target
	 * back at engine when that unit leaves the map.
	 */
	public static HintThread touchController;
	/**
	 * Canvas over backBitmap where every frame is composed. It is also the lock object all file
	 * readers here synchronize on, so it must exist (surfaceCreated) before any load; a
	 * synchronized block on a null reference throws NullPointerException.
	 */
	static Canvas backCanvas;
	static SpriteLayer itemImages;
	static SpriteLayer npcImages;
	static SpriteLayer effectImages;
	static SpriteLayer uiImages;
	static SpriteLayer skillImages;
	static SpriteLayer mapImages;
	static SpriteLayer bossImages;
	static SpriteLayer petImages;
	static SpriteLayer buffImages;
	static SpriteLayer monsterImages;
	static SpriteLayer faceImages;
	static SpriteLayer iconImages;
	/** Frame set 20024 (loadCommonResources tag 12), the badge icons. */
	static SpriteLayer badgeImages;
	public static GameScene2 engine;
	public static short screenScale;
	/**
	 * Holds the whole d/0.d asset after surfaceCreated; run parses it and then replaces it with an
	 * 18-byte array whose first 16 bytes are copied from offset 28.
	 */
	static byte[] gameData;
	/**
	 * Index 0..6 into every per-resolution table below (fontSizes, tileSizes, panelHeights and the
	 * rest); run sets it either from the startup data or by the nearest screen width.
	 */
	public static byte resolutionLevel;
	public static byte languageCode;
	static boolean debugLog;
	static byte fontLineHeightRaw;
	static byte fontLineHeight;
	static byte fontCharWidth;
	static byte chineseCharWidth;
	public static String basePath;
	public static short screenWidth = 0;//显示屏幕横向像素
	public static short screenHeight = 0;//显示屏幕纵向像素
	/**
	 * Multiplier for the effect-count byte in actor and revive packets: each counted record takes
	 * this many bytes, matching the 12-byte record that loadActorEffects reads.
	 */
	public static short tileColumns = 12;
	public static short fontSize = 20;
	/**
	 * Per-resolution text sizes; run sets fontSizes[resolutionLevel] as the shared paint's text
	 * size.
	 */
	public static final short[] fontSizes = {20, 16, 15, 28, 40, 28, 40};
	public static final short[] lineSpacings = {14, 12, 10, 20, 30, 20, 30};
	public static final short[] panelHeights = {58, 58, 58, 88, 116, 88, 116};
	/**
	 * Directory suffixes under basePath, indexed by file type; fileExtensions uses the same index,
	 * so type 13 with id 500 names basePath + "/r/500.r". The constructor creates each of these
	 * directories.
	 */
	public static final String[] dirNames = {"/", "/", "/", "/", "/", "/", "/", "/", "/c/", "/d/", "/g/", "/Music/", "/ogg/",
			"/r/", "/", "/", "/"};
	public static final String[] fileExtensions = {".res", ".apk", ".b", ".ec", ".m", ".mo", ".n", ".no", ".c", ".d", ".g", ".mp3",
			".ogg", ".r", ".zip", ".ui", ".zv"};
	/**
	 * Reference screen widths per table index; when the startup data gives resolution level 0, run
	 * picks the index whose width is closest to screenWidth.
	 */
	public static final int[] resolutionWidths = {800, 640, 480, 1280, 1920, 1280, 1920};
	/**
	 * Maps that table index to a resolution level; slot 0 is never assigned in the static block,
	 * so the table reads {0, 2, 2, 3, 4, 5, 6}.
	 */
	public static final byte[] resolutionCodes;
	/**
	 * Tile width and height in pixels per resolution level; run copies the pair into
	 * MainUser.tileWidth and tileHeight, replacing the values read from the startup data.
	 */
	public static final byte[][] tileSizes;
	public static final byte[][] tileLayerSizes;
	public static final short[] tileOffsets;
	/**
	 * Loop flag for run and for the startup animation in loadRuntimeData; both stop once it is
	 * false.
	 */
	public static boolean running;
	static byte colorTop;
	static byte colorBottom;
	static final Paint paint;
	short mapViewW;//地图视窗宽度
	short mapViewH;//地图视窗高度
	short mapCols;//地图横向图块数量
	short mapRows;//地图纵向图块数量
	short mapWidthTiles;//地图实际宽度
	short mapHeightTiles;//地图实际高度
	Random random;
	/**
	 * Set when the map part of the frame must be redrawn. requestRedraw sets it only while
	 * MainUser.drawPhase is 0, and run clears it after a redraw only if no new camera position
	 * arrived meanwhile.
	 */
	boolean needsRedraw;
	/**
	 * Set by run once the back buffer is composed and cleared after the buffer is posted; run
	 * posts nothing while it is false.
	 */
	boolean frameReady;
	/**
	 * True from startup until the first map redraw finishes; while set, run repaints the engine
	 * layers again just before each post.
	 */
	boolean firstFrame;
	/**
	 * Screen-sized ARGB bitmap behind backCanvas. onDraw copies it to the surface first, and
	 * surfaceCreated treats a null value as the first creation.
	 */
	Bitmap backBitmap;
	Bitmap tileAtlas;//地图图块贴图
	Bitmap background;
	/**
	 * Per-layer tile lists from the background file: element [0] is the layer's first tile index
	 * in the atlas, [1] the line offset, the rest tile indices. loadMap waits until this is null
	 * and tileAtlas is set.
	 */
	byte[][] tileAtlasPixels;//地图图层数据
	byte tileLayerType;
	/**
	 * One byte per map tile, rows × cols; run treats -1 as no tile and other negative bytes as
	 * indices 128..255.
	 */
	byte[][] tileMap;// 图块载入
	/**
	 * 1 when setTouchPosition has stored a camera rectangle that run has not yet adopted; run sets
	 * -1 when it takes its snapshot, and 1 again after the loading overlay.
	 */
	byte touchState;
	/**
	 * Loading overlay state: another component stores 1 to request the overlay, run switches it to
	 * 2 and keeps showing the progress scene until a different value is stored.
	 */
	byte renderState;
	short tileW;
	short tileH;
	short itemCount;
	short[] tileOffsetX;// 地图图块X坐标
	short[] tileOffsetY;// 地图图块Y坐标
	/**
	 * Sentinel head of the global effect list drawn over the whole screen in onDraw; effects whose
	 * packet uid is 0 join this list.
	 */
	TimedEffect rootActor;
	/**
	 * Ring grid of gridW × gridH cell chains linked through parent; a unit at tile (x, y) lives in
	 * cell [x % gridW][y % gridH]. Code that relinks units locks on this array.
	 */
	Unit[][] unitGridA;
	/**
	 * Second ring grid with the same indexing, for records of layer 1; run draws it before
	 * unitGridA.
	 */
	Unit[][] unitGridB;
	NpcSpawn[] npcSpawns;
	SpriteRect[] enemySpawns;//扩展怪物Map消息结构
	/**
	 * Map items in slots 0..itemCount-1; handleRemoveItem moves the last item into a freed slot,
	 * so the order is not kept.
	 */
	PlayerRecord[] itemList;
	/**
	 * Items parsed by loadItemsPacket and held until the next loadNpcFile appends them to itemList
	 * and to the row lists.
	 */
	PlayerRecord[] pendingItems;
	/**
	 * After buildRowLists each bucket holds its row's records sorted by left column, and id is the
	 * scan cursor the shift methods resume from; before that, id counts the row's records.
	 */
	ElementGroup[] rowBuckets;//游戏物品行索引
	/**
	 * Per-row linked lists that exist only while a map loads; buildRowLists copies them into
	 * rowBuckets and loadMap drops them.
	 */
	FrameNode[] rowLists;//物品列表
	ProgressBarView animator;
	public boolean hasMap;//当前地图标志
	short gridW;//地图画布宽度格子数
	short gridH;//地图画布高度格子数
	/**
	 * Tiles between the grid window's first column and the player's column; the window starts at
	 * the player's tile minus this, clamped to the map.
	 */
	short gridOriginX;
	short gridOriginY;
	short halfViewX;//地图视窗X一半的格子
	short halfViewY;//地图视窗Y一半的格子
	SpriteLayer imageSet1;
	SpriteLayer imageSet2;
	SpriteLayer imageSet3;
	SpriteLayer imageSet4;
	SpriteLayer imageSet5;
	SpriteLayer imageSet6;
	SpriteLayer imageSet7;
	SpriteLayer imageSet8;
	SpriteLayer imageSet9;
	SpriteLayer imageSet10;
	SpriteLayer imageSet11;
	SpriteLayer imageSet12;
	SpriteLayer imageSet13;
	MainUser game;
	int pixelWidth;
	int pixelHeight;
	/**
	 * Reset to 0 before the loadFrame calls in refreshGridWindow and reloadGridWindow, then polled
	 * until it reaches 0 while it drives the progress bar.
	 */
	int pendingCount;
	/**
	 * Camera rectangle in map pixels adopted from the touch fields: cameraX/cameraY is its
	 * top-left corner, targetX/targetY its bottom-right corner.
	 */
	short cameraX;
	short cameraY;
	short targetX;
	short targetY;
	/**
	 * Pending camera rectangle written by setTouchPosition under the touchController lock; run
	 * copies it into cameraX..targetY on the next redraw.
	 */
	short touchX;
	short touchY;
	short touchTargetX;
	short touchTargetY;
	SurfaceHolder surfaceHolder;

	static {
		byte[] codes = new byte[7];
		codes[1] = 2;
		codes[2] = 2;
		codes[3] = 3;
		codes[4] = 4;
		codes[5] = 5;
		codes[6] = 6;
		resolutionCodes = codes;
		tileSizes = new byte[][]{{36, 18}, {36, 18}, {36, 18}, {54, 27}, {72, 36}, {36, 18}, {54, 27}};
		tileLayerSizes = new byte[][]{{15, 8, 4}, {15, 8, 4}, {15, 8, 4}, {25, 13, 8}, {30, 20, 12}, {25, 13, 8}, {30, 20, 12}};
		tileOffsets = new short[]{-60, -60, -60, -90, -120, -90, -120};
		running = true;
		colorTop = -6;
		colorBottom = -7;
		paint = new Paint();
	}

	public GameView(Context context) {
		super(context);
		(surfaceHolder = getHolder()).addCallback(this);
		debugLog = true;
		// Files live in the app-specific external directory when storage is mounted, otherwise in
		// internal storage; both paths end in /SLDD.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			basePath = context.getExternalFilesDir(null).getPath() + "/SLDD";
		} else {
			basePath = context.getFilesDir().getPath() + "/SLDD";
		}
		// Entry 0 is "/", so the first pass creates SLDD itself before any subfolder; mkdir
		// creates one level only, so this order is what lets /c/, /d/, /g/ and the others succeed.
		// Existing folders are left untouched.
		for (int i = 0; i < dirNames.length; i++) {
			File file = new File(basePath + dirNames[i]);
			if (!file.exists()) {
				file.mkdir();
			}
		}
	}

	/**
	 * Returns a direction code 0..7 from the displacement (endX - startX, endY - startY) using
	 * slope = dy * 100 / dx. E.g. dx 10, dy 3 gives slope 30 and code 2; dx 10, dy -30 gives -300
	 * and code 4. With dy > 0, dx 0 or a slope beyond ±200 leaves code 0; with dy ≤ 0 and dx 0 the
	 * code is 4.
	 */
	public static byte computeDirection(short startX, short startY, short endX, short endY) {
		int direction = 0;
		int x = endX - startX;
		int y = endY - startY;
		if (y > 0) {
			if (x > 0) {
				int slope = y * 100 / x;
				if (slope <= 200) {
					direction = slope < 50 ? 2 : 1;
				}
			} else if (x < 0) {
				int slope = y * 100 / x;
				if (slope >= -200) {
					direction = slope > -50 ? 6 : 7;
				}
			}
		} else if (x > 0) {
			int slope = y * 100 / x;
			direction = slope < -200 ? 4 : slope > -50 ? 2 : 3;
		} else if (x < 0) {
			int slope = y * 100 / x;
			direction = slope > 200 ? 4 : slope < 50 ? 6 : 5;
		} else {
			direction = 4;
		}
		return (byte) direction;
	}

	/**
	 * Returns how many leading characters stay strictly narrower than width when measured with the
	 * shared paint. If the whole string fits it returns its length; otherwise it measures ever
	 * longer prefixes and stops at the first one that reaches width, so it returns 0 when even the
	 * first character is too wide.
	 */
	public static int fitTextLength(String string, int width) {
		int length = string.length();
		if (!(paint.measureText(string) < width)) {
			char[] charArray = string.toCharArray();
			int fit = 0;
			for (int i = 0; i < length && paint.measureText(charArray, 0, i + 1) < width; i++) {
				fit = i + 1;
			}
			return fit;
		}
		return length;
	}

	/**
	 * Draws string centred in a new width × height bitmap, lowering the text size one step at a
	 * time until the string is narrower than width. The baseline is the ascent plus half the free
	 * height, so the line box (descent minus ascent, rounded up) sits centred vertically.
	 */
	public static final Bitmap renderText(int width, int height, int fontSize, String string) {
		Paint textPaint = new Paint();
		textPaint.setColor(-987136);
		textPaint.setTextSize(fontSize);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setAntiAlias(true);
		while (textPaint.measureText(string) >= width) {
			fontSize--;
			textPaint.setTextSize(fontSize);
		}
		short ascent = (short) (-textPaint.getFontMetrics().ascent + 1.0F);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint.FontMetrics metrics = textPaint.getFontMetrics();
		byte lineHeight = (byte) (int) Math.ceil(metrics.descent - metrics.ascent);
		canvas.drawText(string, (width - textPaint.measureText(string)) / 2.0F, ascent + (height - lineHeight) / 2, textPaint);
		return bitmap;
	}

	/**
	 * Extracts one image from a packed .r file: id / 10 picks the file and id % 10 the entry, so
	 * id 5002 reads entry 2 of basePath/r/500.r. The file starts with an entry-count byte followed
	 * by 9-byte entries (int offset, int size, byte key). The payload is wrapped with fileHeader
	 * and fileTrailer and decoded by BitmapFactory; a missing file, an entry number not below the
	 * count, or any failure yields null.
	 */
	public static Bitmap loadImage(short id) {
		String path = basePath + dirNames[13] + id / 10 + fileExtensions[13];
		File file = new File(path);// 获取文件信息
		if (!file.exists()) {
			return null;
		}
		DataInputStream dataInputStream = null;
		try {
			byte[] bs;
			int length;
			synchronized (backCanvas) {
				dataInputStream = new DataInputStream(new FileInputStream(file));
				byte count = dataInputStream.readByte();
				if (id % 10 < count) {
					int indexOffset = id % 10 * 9;//获取索引地址
					dataInputStream.skipBytes(indexOffset);//跳过索引
					// When the offset is read, the count byte, the skipped entries and this
					// entry's 9 bytes have been consumed (indexOffset + 10 bytes), so subtracting
					// that turns the stored absolute offset into the distance still to skip.
					int dataOffset = dataInputStream.readInt() - indexOffset - 10;
					int size = dataInputStream.readInt();//获取数据位置和大小
					byte key = dataInputStream.readByte();//解密符
					// Room for the 16 header bytes, the payload and the 12 trailer bytes.
					bs = new byte[size + 28];
					System.arraycopy(fileHeader, 0, bs, 0, 16);//写入文件头
					skipStream(dataInputStream, dataOffset);//跳过不是该索引值的图片
					dataInputStream.read(bs, 16, size);
					// Only the first 17 payload bytes (positions 16..32) are transformed: from
					// each, the entry key plus a counter is subtracted, the counter running from 0
					// for the first byte to 16 for the last.
					int shift = 0;//解密数据
					for (int p = 16; p < 33; p++) {
						bs[p] = (byte) (bs[p] - key - shift);
						shift++;
					}
					System.arraycopy(fileTrailer, 0, bs, size + 16, 12);//写入文件尾
					dataInputStream.close();
					length = size + 28;
				} else {
					System.err.println("BackGround.GetImgByID ID 溢出,File=" + path);
					dataInputStream.close();
					return null;
				}
			}
			// Cleared so the catch blocks below do not close the already closed stream again.
			dataInputStream = null;
			return BitmapFactory.decodeByteArray(bs, 0, length);
		} catch (Exception e) {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException x) {
					e.printStackTrace(System.err);
				}
			}
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetImgByID-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				// Debug failures are also posted to the in-game chat through
				// GameScene2.mapView.gameUi, so that object must exist whenever debugLog is on.
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
				System.err.println("GetImgByID 异常=" + (int) id + ",FreeMem=" + Runtime.getRuntime().freeMemory());
			}
		} catch (OutOfMemoryError e) {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException x) {
					e.printStackTrace(System.err);
				}
			}
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetImgByID-OutOfMemoryError-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
				System.err.println("GetImgByID内存溢出ID=" + (int) id + ",FreeMem=" + Runtime.getRuntime().freeMemory());
				GameScene2.mapView.gameUi.sendChatMessage("内存溢出ID=" + (int) id, 0);
			}
			System.gc();
		}
		return null;
	}

	/**
	 * Queues a resource load on GameScene2.eventBus instead of loading inline. blocking becomes
	 * the request type (1 for the shared startup sets, 0 for map layers), kind the mode and slot
	 * the target index; loadBackgroundFile uses slots 32767 and 32766 for the map's default effect
	 * and background and the layer number for each tile layer.
	 */
	public static void spawnEffect(int resourceId, byte blocking, byte kind, Action owner, short slot) {
		LoadTask request = new LoadTask();
		request.type = blocking; //是否需要加阻塞
		request.id = resourceId;
		request.mode = kind;
		request.index = slot;
		request.owner = owner;
		GameScene2.eventBus.enqueue(request);// 等待装载数据
	}

	// 绘制效果链，并移除已结束的节点
	public static final void drawActors(Canvas canvas, Paint paint, TimedEffect head) {
		// head is a sentinel: the list starts at head.parent and each node's parent is the next
		// node, and head is moved along so it always holds the predecessor. Nodes in stage 1 are
		// spliced out here without being drawn or disposed.
		if (head != null) {
			TimedEffect actor = (TimedEffect) head.parent;
			while (actor != null) {
				if (actor.stage == 1) {
					head.parent = actor.parent;
					actor = (TimedEffect) actor.parent;
					continue;
				}
				actor.draw(canvas, paint, 0);
				TimedEffect nextActor = (TimedEffect) actor.parent;
				head = actor;
				actor = nextActor;
			}
		}
	}

	// 按对齐方式重新计算效果链的绘制坐标
	public static final void updateActors(TimedEffect head) {
		// Visits every node after the sentinel; nodes whose target has no hitboxes keep their
		// offsets. For the others the first hitbox rectangle anchors the offset: align 1 adds its
		// left or top, 2 aligns the frame to its right or bottom edge, 3 centres it, other values
		// keep the origin. E.g. x 10, w 40, frame width 20, originX 2 with alignX 3 gives 10 + 10
		// + 2 = 22.
		TimedEffect actor = head;
		while (true) {
			actor = (TimedEffect) actor.parent;
			if (actor == null) {
				return;
			}
			if (actor.target.hitboxes != null) {
				FrameRect slice = actor.target.hitboxes[0][0];
				short x = slice.x;
				short y = slice.y;
				short w = slice.width;
				short h = slice.height;
				actor.offsetX = actor.originX;
				actor.offsetY = actor.originY;
				switch (actor.alignX) {
					case 1:
						actor.offsetX = (short) (x + actor.offsetX);
						break;
					case 2:
						{
							short drawX = actor.offsetX;
							actor.offsetX = (short) ((short) (x + w - actor.frame.width) + drawX);
							break;
						}
					case 3:
						{
							short drawX = actor.offsetX;
							actor.offsetX = (short) ((short) (x + (w - actor.frame.width) / 2) + drawX);
							break;
						}
					default:
						break;
				}
				switch (actor.alignY) {
					case 1:
						actor.offsetY += y;
						// continue here resumes the outer while loop, moving on to the next node.
						continue;
					case 2:
						{
							short drawY = actor.offsetY;
							actor.offsetY = (short) ((short) (h + y - actor.frame.height) + drawY);
							continue;
						}
					case 3:
						{
							short drawY = actor.offsetY;
							actor.offsetY = (short) ((short) ((h - actor.frame.height) / 2 + y) + drawY);
							continue;
						}
					default:
						continue;
				}
			}
		}
	}

	// 插入效果节点，可合并的节点不再插入
	public static final void insertActor(TimedEffect head, TimedEffect actor, int delay) {
		// When the new effect has a positive tileY, each existing node is offered (tileY, tileX,
		// delay) through trigger; the first that accepts absorbs it and the new node is not
		// linked. Otherwise it is pushed directly after the sentinel and updated, so the newest
		// effect is drawn first.
		TimedEffect nextActor = (TimedEffect) head.parent;
		if (actor.tileY > 0) {
			for (; nextActor != null; nextActor = (TimedEffect) nextActor.parent) {
				if (nextActor.trigger(actor.tileY, actor.tileX, delay)) {
					return;
				}
			}
		}
		actor.parent = head.parent;
		head.parent = actor;
		actor.update();
	}

	/**
	 * Unlinks and disposes only the first node whose tileX and tileY equal kind and stackKey; head
	 * advances along the list so it always holds the predecessor of the node being tested.
	 */
	private static void removeActor(TimedEffect head, short kind, short stackKey) {
		TimedEffect nextActor;
		for (TimedEffect currentActor = (TimedEffect) head.parent; currentActor != null; currentActor = nextActor) {
			if (currentActor.tileX == kind && currentActor.tileY == stackKey) {
				head.parent = currentActor.parent;
				currentActor.dispose();
				break;
			}
			nextActor = (TimedEffect) currentActor.parent;
			head = currentActor;
		}
	}

	/**
	 * Inserts into the list of row building.top in ascending left order; a record with the same
	 * left as existing ones goes after them, so records loaded earlier (NPCs before buildings in
	 * loadMap) come first within a column. E.g. lefts 2, 5, 9 plus a new 5 give 2, 5, 5 (new), 9.
	 * The bucket's id counts the row's records so buildRowLists can size its array.
	 */
	private void addBuildingToRow(FrameBox building) {
		FrameNode node = new FrameNode();
		node.cell = building;
		FrameNode cursor = rowLists[building.top];//当前游标
		FrameNode prev = null;
		FrameNode nextNode;
		for (; cursor != null && cursor.cell.left < building.left; cursor = nextNode) {
			nextNode = cursor.next;
			prev = cursor;
		}
		if (prev == null) {
			node.next = rowLists[building.top];
			rowLists[building.top] = node;
		} else {
			node.next = prev.next;
			prev.next = node;
		}
		if (rowBuckets[building.top] == null) {
			rowBuckets[building.top] = new ElementGroup();
			rowBuckets[building.top].id = 0;
		}
		rowBuckets[building.top].id++;
	}

	/**
	 * Links the unit at the head of its ring cell, marks its tile occupied in game.walkable and
	 * sends handleMessage(0, 0, 1, 0, null); addUnit only links. offsetX and offsetY are tile
	 * coordinates and must be non-negative, because a negative remainder is not a valid array
	 * index.
	 */
	private void placeUnit(Unit unit) {
		int gx = unit.offsetX % gridW;
		int gy = unit.offsetY % gridH;
		synchronized (unitGridA) {
			unit.parent = unitGridA[gx][gy];
			unitGridA[gx][gy] = unit;
			game.walkable[unit.offsetX][unit.offsetY] = 1;
		}
		unit.handleMessage(0, 0, 1, 0, null);
	}

	/**
	 * Reads count consecutive 12-byte records starting at off (a little-endian int delay, then
	 * offsetX, offsetY and effectId via GameConnection.readShort, then the layer and mode bytes)
	 * and inserts one TimedEffect per record into head, so insertActor's merge rule applies to
	 * each of them.
	 */
	public static final void loadActorEffects(Unit owner, TimedEffect head, byte count, byte[] data, int off) {
		for (byte n = 0; n < count; n++) {
			int delay = GameConnection.readIntLittleEndian(data, off);
			int pos = off + 4;
			short offsetX = GameConnection.readShort(data, pos);
			pos += 2;
			short offsetY = GameConnection.readShort(data, pos);
			pos += 2;
			short effectId = GameConnection.readShort(data, pos);
			pos += 2;
			byte layer = data[pos++];
			byte mode = data[pos++];
			off = pos;
			insertActor(head, new TimedEffect(owner, 0, delay, effectId, offsetX, offsetY, (short) 0, (short) 0, layer, mode,
					(byte) 0, (byte) 0), delay);
		}
	}

	/**
	 * Links the unit into its ring cell without touching walkable or sending a message; lowerLayer
	 * selects unitGridB, which run draws beneath unitGridA.
	 */
	private void addUnit(Unit unit, boolean lowerLayer) {
		short gx = (short) (unit.offsetX % gridW);
		short gy = (short) (unit.offsetY % gridH);
		if (lowerLayer) {
			synchronized (unitGridB) {
				unit.parent = unitGridB[gx][gy];
				unitGridB[gx][gy] = unit;
			}
		} else {
			synchronized (unitGridA) {
				unit.parent = unitGridA[gx][gy];
				unitGridA[gx][gy] = unit;
			}
		}
	}

	// 删除目录下的文件
	private void deleteFiles(File file) {
		// Deletes a file, or recursively the files inside a directory; the directories themselves
		// are kept. A path that does not exist is ignored.
		if (file.exists()) {
			if (file.isFile()) {
				file.delete();
			} else if (file.isDirectory()) {
				File[] files = file.listFiles();
				for (int i = 0; i < files.length; i++) {
					deleteFiles(files[i]);
				}
			}
		}
	}

	// 将资源文件复制到数据目录，文件编号取自文件名中的数字
	private static void copyAssetToFile(String name, DataOutputStream index, byte type, boolean skipFirstDigit) {
		// Copies one asset whole to basePath + dirNames[type] + id + fileExtensions[type] and,
		// when index is given, appends an 11-byte entry (short id, byte type, int savedVersion,
		// int length). The id is the first run of digits in the name; skipFirstDigit drops the
		// leading resolution digit, so "d/2123.d" gives 123, while "Music/15.mp3" without it gives
		// 15. A name with no digits, or whose only digit is the skipped one, is not copied.
		InputStream stream = null;
		FileOutputStream output = null;
		try {
			stream = assets.open(name);
			byte[] bs = new byte[stream.available()];
			stream.read(bs);
			stream.close();
			stream = null;
			int fileId;
			if (skipFirstDigit) {
				fileId = -1;
			} else {
				fileId = 0;
			}
			char[] chars = name.toCharArray();
			int found = 0;
			for (int i = 0; i < chars.length; i++) {
				if (chars[i] <= '9' && chars[i] >= '0') {
					if (fileId == -1) {
						fileId = 0;
					} else {
						fileId = fileId * 10 + chars[i] - 48;
						found = 1;
					}
				} else if (found != 0) {
					break;
				}
			}
			if (found == 0) {
				return;
			}
			output = new FileOutputStream(new File(basePath + dirNames[type] + fileId + fileExtensions[type]));
			output.write(bs);
			output.close();
			output = null;
			if (index != null) {
				index.writeShort((short) fileId);
				index.writeByte(type);
				index.writeInt(ResourceClient.savedVersion);
				index.writeInt(bs.length);
			}
			return;
		} catch (Exception e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException x) {
				}
			}
			if (output != null) {
				try {
					output.close();
				} catch (IOException x) {
				}
			}
			e.printStackTrace(System.err);
		}
	}

	// 播放启动动画
	private void loadRuntimeData(byte[] data, short off) {
		// The block is a 3-byte colour, a big-endian frame-set id, then entries of one action byte
		// and a 2-byte pause running to the end of data. For each entry every frame of that action
		// is drawn centred on the colour, posted and held modeQ * 50 ms, then the pause follows;
		// it returns when the next entry would start at or past the end of data, or when running
		// turns false.
		int color = GameConnection.readInt24(data, off);
		short pos = (short) (off + 3);
		short spriteId = GameConnection.readShortBigEndian(data, pos);
		pos = (short) (pos + 2);
		CacheEntry entry = SpriteLoader.loadFrameSet(spriteId);
		SpriteLoader.cache.releaseSprite(entry);
		SpriteLayer sheet = (SpriteLayer) entry.value;
		int x = (screenWidth - sheet.width) / 2;
		int y = (screenHeight - sheet.height) / 2;
		int frameDelay = sheet.modeQ * 50;
		while (running) {
			short next = (short) (pos + 1);
			byte action = data[pos];
			for (int frame = 0; frame < sheet.attributes[action]; frame++, frame = (byte) frame) {
				backCanvas.drawColor(color);
				sheet.drawBlock(x, y, action, (byte) 0, (byte) frame, backCanvas);
				Canvas canvas = surfaceHolder.lockCanvas();
				if (canvas != null) {
					onDraw(canvas);
					surfaceHolder.unlockCanvasAndPost(canvas);
				}
				sleepQuietly(frameDelay);
			}
			sleepQuietly(GameConnection.toChar(data[next], data[next + 1]));
			pos = (short) (next + 2);
			if (pos >= data.length) {
				return;
			}
		}
	}

	/**
	 * Discards count bytes by reading 1024-byte blocks and then the remainder, returning true only
	 * when every read returned exactly the amount asked for; a negative count, a short read or an
	 * exception gives false. E.g. 2500 bytes are two full blocks plus 452.
	 */
	private static boolean skipStream(InputStream stream, int count) {
		boolean skipped = false;
		if (count >= 0) {
			int blocks = count / 1024;
			byte[] buffer = new byte[1024];
			int i = 0;
			try {
				for (; i < blocks; i++) {
					if (stream.read(buffer, 0, 1024) != 1024) {
						return skipped;
					}
				}
				int rest = count % 1024;
				if (stream.read(buffer, 0, rest) == rest) {
					skipped = true;
				}
				return skipped;
			} catch (Exception e) {
				if (debugLog) {
					StackTraceElement[] trace = e.getStackTrace();
					String msg = "Background.Skip-Run:" + e.toString() + ":==>";
					for (int n = 0; n < trace.length; n++) {
						msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
								+ trace[n].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
					System.err.println(msg);
					return skipped;
				}
			}
		}
		return skipped;
	}

	/**
	 * Returns the whole file basePath + dirNames[type] + id + fileExtensions[type] (type 2 with id
	 * 7 gives "/7.b"), or null when it is missing or reading fails. The size comes from
	 * available(), and the read runs under the backCanvas lock shared by every loader here.
	 */
	public static byte[] loadFileById(int id, byte type) {
		String path = basePath + dirNames[type] + id + fileExtensions[type];
		File file = new File(path);
		if (!file.exists()) {
			return null;
		}
		FileInputStream input = null;
		try {
			synchronized (backCanvas) {
				input = new FileInputStream(file);
				byte[] bs = new byte[input.available()];
				input.read(bs);
				input.close();
				input = null;
				return bs;
			}
		} catch (Exception e) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException x) {
					e.printStackTrace(System.err);
				}
			}
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetFileDataByID-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
				System.err.println("GetFileDataByID异常,File=" + path + " FreeMem=" + Runtime.getRuntime().freeMemory());
			}
		} catch (OutOfMemoryError e) {
			if (input != null) {
				try {
					input.close();
				} catch (IOException x) {
					e.printStackTrace(System.err);
				}
			}
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetFileDataByID-OutOfMemoryError-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
			}
			System.err.println("GetFileDataByID内存溢出ID=" + path + ",FreeMem=" + Runtime.getRuntime().freeMemory());
			GameScene2.mapView.gameUi.sendChatMessage("内存溢出ID=" + path, 0);
			System.gc();
		}
		return null;
	}

	/**
	 * Reads the bundled asset dir + "0" + extension ("d/0.d" for the startup data) in one read and
	 * returns null on failure, which run then reports as a missing import file.
	 */
	private static byte[] loadAssetLocal(String dir, String extension) {
		String path = new StringBuffer(dir).append(0).append(extension).toString();
		try {
			synchronized (backCanvas) {
				InputStream stream = assets.open(path);
				byte[] bs = new byte[stream.available()];
				stream.read(bs);
				stream.close();
				return bs;
			}
		} catch (Exception e) {
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetFileDataByIDLocal-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
				System.err.println("GetFileDataByIDLocal异常,File=" + path + " FreeMem=" + Runtime.getRuntime().freeMemory());
			}
		} catch (OutOfMemoryError e) {
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.GetFileDataByIDLocal-OutOfMemoryError-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
			}
			System.err.println("GetFileDataByIDLocal内存溢出ID=" + path + ",FreeMem=" + Runtime.getRuntime().freeMemory());
			GameScene2.mapView.gameUi.sendChatMessage("内存溢出ID=" + path, 0);
			System.gc();
		}
		return null;
	}

	/**
	 * Disposes every node after the sentinel and empties the list; the sentinel itself stays
	 * usable for new inserts.
	 */
	public static final void clearActors(TimedEffect head) {
		for (TimedEffect actor = (TimedEffect) head.parent; actor != null; actor = (TimedEffect) actor.parent) {
			actor.dispose();
		}
		head.parent = null;
	}

	/**
	 * Sleeps without propagating InterruptedException; an interrupt only ends the sleep early, so
	 * the polling loops that call this simply check their condition again.
	 */
	public static final void sleepQuietly(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			if (debugLog) {
				StackTraceElement[] trace = e.getStackTrace();
				String msg = "Background.mSleep-Run:" + e.toString() + ":==>";
				for (int n = 0; n < trace.length; n++) {
					msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
							+ trace[n].getLineNumber() + "].";
				}
				GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
				System.err.println(msg);
				return;
			}
		}
	}

	/**
	 * Reads basePath/<mapId>.b: a short count, then per building five shorts (left, top, right,
	 * bottom, spacing) and three bytes (flipX, flipY, layer), 13 big-endian bytes each. Every
	 * record goes into rowLists, which loadMap must have allocated first; a failure while
	 * inserting one record is logged and the loop continues with the next.
	 */
	private void loadBuildingsFile(int mapId) {
		File file = new File(basePath + dirNames[2] + mapId + fileExtensions[2]);
		if (file.exists()) {
			DataInputStream input = null;
			try {
				synchronized (backCanvas) {
					input = new DataInputStream(new FileInputStream(file));
					if (input.available() != 0) {
						int count = input.readShort();
						while (count > 0) {
							FrameBox building = new FrameBox();
							building.left = input.readShort();
							building.top = input.readShort();
							building.right = input.readShort();
							building.bottom = input.readShort();
							building.spacing = input.readShort();
							building.flipX = input.readByte();
							building.flipY = input.readByte();
							building.layer = input.readByte();
							count--;
							try {
								addBuildingToRow(building);
							} catch (Exception e) {
								if (debugLog) {
									StackTraceElement[] trace = e.getStackTrace();
									String msg = "Background.LoadBuilding- AddToENodeList-Run:" + e.toString() + ":==>";
									for (int n = 0; n < trace.length; n++) {
										msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
												+ trace[n].getLineNumber() + "].";
									}
									GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
									System.err.println(msg);
								}
							}
						}
						input.close();
						input = null;
						return;
					}
					input.close();
				}
			} catch (IOException e) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception x) {
					}
				}
				if (debugLog) {
					StackTraceElement[] trace = e.getStackTrace();
					String msg = "Background.LoadBuilding2-Run:" + e.toString() + ":==>";
					for (int n = 0; n < trace.length; n++) {
						msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
								+ trace[n].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
					System.err.println(msg);
					return;
				}
			}
		}
	}

	/**
	 * Reads entries 1..3 of r/500.r directly for the cursor, dialog and map images, setting
	 * sceneFlag to the map image width / 12, then queues blocking loads of the shared frame sets
	 * into slot 0 (twice) and slots 2..26; run queues slot 1 itself.
	 */
	public static void loadCommonResources() {
		GameScene2.cursorImage = loadImage((short) 5002);
		GameScene2.dialogImage = loadImage((short) 5003);
		if ((GameScene2.mapImage = loadImage((short) 5001)) != null) {
			GameScene2.sceneFlag = (short) (GameScene2.mapImage.getWidth() / 12);
		}
		spawnEffect(5001, (byte) 1, (byte) -21, engine, (short) 0);
		spawnEffect(5002, (byte) 1, (byte) -21, engine, (short) 0);
		spawnEffect(96, (byte) 1, (byte) -21, engine, (short) 2);
		spawnEffect(99, (byte) 1, (byte) -21, engine, (short) 3);
		spawnEffect(98, (byte) 1, (byte) -21, engine, (short) 4);
		spawnEffect(97, (byte) 1, (byte) -21, engine, (short) 5);
		spawnEffect(20000, (byte) 1, (byte) -21, engine, (short) 6);
		spawnEffect(20001, (byte) 1, (byte) -21, engine, (short) 7);
		spawnEffect(20002, (byte) 1, (byte) -21, engine, (short) 8);
		spawnEffect(20007, (byte) 1, (byte) -21, engine, (short) 9);
		spawnEffect(20008, (byte) 1, (byte) -21, engine, (short) 10);
		spawnEffect(20022, (byte) 1, (byte) -21, engine, (short) 11);
		spawnEffect(20024, (byte) 1, (byte) -21, engine, (short) 12);
		spawnEffect(100, (byte) 1, (byte) -21, engine, (short) 13);
		spawnEffect(6000, (byte) 1, (byte) -21, engine, (short) 14);
		spawnEffect(95, (byte) 1, (byte) -21, engine, (short) 15);
		spawnEffect(20036, (byte) 1, (byte) -21, engine, (short) 16);
		spawnEffect(85, (byte) 1, (byte) -21, engine, (short) 17);
		spawnEffect(84, (byte) 1, (byte) -21, engine, (short) 18);
		spawnEffect(83, (byte) 1, (byte) -21, engine, (short) 19);
		spawnEffect(82, (byte) 1, (byte) -21, engine, (short) 20);
		spawnEffect(81, (byte) 1, (byte) -21, engine, (short) 21);
		spawnEffect(21901, (byte) 1, (byte) -21, engine, (short) 22);
		spawnEffect(77, (byte) 1, (byte) -21, engine, (short) 23);
		spawnEffect(4424, (byte) 1, (byte) -21, engine, (short) 24);
		spawnEffect(20020, (byte) 1, (byte) -21, engine, (short) 25);
		spawnEffect(70, (byte) 1, (byte) -21, engine, (short) 26);
	}

	/**
	 * Reads basePath/<mapId>.n: a short count, then per record a length-prefixed name, nine shorts
	 * (levelC, left, top, right, bottom, levelA, levelB, spacing, levelD) and the bytes flipY,
	 * layer, flagA. itemList gets room for these, 8 spare slots for handleAddItem and any
	 * pendingItems, which are appended afterwards and then dropped. flagB 9 marks a record not yet
	 * activated; flagA 1 also registers it through game.trackItem.
	 */
	private void loadNpcFile(int mapId) {
		File file = new File(basePath + dirNames[6] + mapId + fileExtensions[6]);
		if (file.exists()) {
			DataInputStream input = null;
			try {
				synchronized (backCanvas) {
					input = new DataInputStream(new FileInputStream(file));
					if (input.available() == 0) {
						input.close();
						return;
					}
					short count = input.readShort();
					itemCount = 0;
					itemList = new PlayerRecord[count + 8 + (pendingItems != null ? pendingItems.length : 0)];
					while (count > itemCount) {
						PlayerRecord item = new PlayerRecord();
						byte nameLength = input.readByte();
						byte[] nameBytes = new byte[nameLength];
						input.read(nameBytes);
						item.name = GameConnection.readUnicodeString(nameBytes, 0, nameLength);
						item.levelC = input.readShort();
						item.left = input.readShort();
						item.top = input.readShort();
						item.right = input.readShort();
						item.bottom = input.readShort();
						item.levelA = input.readShort();
						item.levelB = input.readShort();
						item.spacing = input.readShort();
						item.levelD = input.readShort();
						item.flipY = input.readByte();
						item.layer = input.readByte();
						item.flagA = input.readByte();
						item.flipX = 0;
						item.flagB = 9;
						itemList[itemCount++] = item;
						addBuildingToRow(item);
						if (item.flagA == 1) {
							game.trackItem(item);
						}
					}
					input.close();
					if (pendingItems != null) {
						for (int i = 0; i < pendingItems.length; i++) {
							itemList[itemCount++] = pendingItems[i];
							addBuildingToRow(pendingItems[i]);
						}
						pendingItems = null;
					}
				}
			} catch (IOException e) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception x) {
					}
				}
				if (debugLog) {
					StackTraceElement[] trace = e.getStackTrace();
					String msg = "Background.LoadNpc-Run:" + e.toString() + ":==>";
					for (int n = 0; n < trace.length; n++) {
						msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
								+ trace[n].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
					System.err.println(msg);
					return;
				}
			}
		}
	}

	/**
	 * Turns each row's temporary list into an array in the same ascending-left order: the count
	 * kept in id sizes the array, then id is reset to 0 to become the scan cursor of the
	 * window-shift methods. Each node's cell reference is cleared as it is copied.
	 */
	private void buildRowLists() {
		for (int row = 0; row < mapHeightTiles; row++) {
			if (rowBuckets[row] != null) {
				rowBuckets[row].cells = new FrameBox[rowBuckets[row].id];// 初始化行容器列表
				rowBuckets[row].id = 0;//行游标记录
				FrameNode buildingNode = rowLists[row];
				int i = 0;
				while (buildingNode != null) {//开始向Row填入物品数据
					rowBuckets[row].cells[i] = buildingNode.cell;
					buildingNode.cell = null;
					buildingNode = buildingNode.next;
					i++;
				}
				rowLists[row] = null;//临时列表置空
			}
		}
	}

	/**
	 * Reads basePath/<id>.m: shorts for the default effect, music, background, rows, cols, tile
	 * width and height and tile count, a layer-count byte, the layer descriptors, then rows × cols
	 * tile bytes. Layer images are not read here; each is queued through spawnEffect with its
	 * layer number as slot (slot -1 for the single-image form), and loadMap waits for the results.
	 */
	private void loadBackgroundFile(int backgroundId) {
		File file = new File(basePath + dirNames[4] + backgroundId + fileExtensions[4]);
		if (file.exists()) {
			DataInputStream input = null;
			try {
				synchronized (backCanvas) {
					input = new DataInputStream(new FileInputStream(file));
					short fontEffect = input.readShort();// 读取地图默认粒子效果
					short musicId = input.readShort();
					short bkIndex = input.readShort(); // 读取地图默认背景位图索引
					if (musicId > 0) {
						SoundManager.setMusic(musicId);
					}
					short rows = input.readShort();
					short cols = input.readShort();
					if (fontEffect > 0) {
						spawnEffect(fontEffect, (byte) 0, (byte) -20, engine, (short) 32767);
					}
					if (bkIndex > 0) {
						spawnEffect(bkIndex, (byte) 0, (byte) -20, engine, (short) 32766);
					}
					mapCols = cols;
					mapRows = rows;
					tileW = input.readShort();
					tileH = input.readShort();
					short tileCount = input.readShort();// 获得地图图符数量
					tileOffsetX = new short[tileCount];
					tileOffsetY = new short[tileCount];
					byte layerCount = input.readByte();// 地图背景层数量
					tileLayerType = (byte) layerCount;
					// Layer count -1 means one image of width × height tiles; offsets are laid out
					// row by row, so with width 4 tile 5 sits at (tileW, tileH).
					if (layerCount == -1) {
						tileAtlasPixels = null;
						short descriptorId = input.readShort();
						byte width = input.readByte();
						byte height = input.readByte();
						input.readShort();
						for (int i = 0; i < height; i++) {
							int offsetY = i * tileH;
							for (int j = 0; j < width; j++) {
								int k = i * width + j;
								tileOffsetX[k] = (short) (tileW * j);
								tileOffsetY[k] = (short) offsetY;
							}
						}
						spawnEffect(descriptorId, (byte) 0, (byte) -20, engine, (short) -1);
					} else {
						// All tiles sit side by side in a single atlas row, so only tileOffsetX is
						// filled and tileOffsetY keeps its initial zeros.
						tileAtlas = Bitmap.createBitmap(tileW * tileCount, tileH, Bitmap.Config.ARGB_8888);
						for (int i = 0; i < tileCount; i++) {
							tileOffsetX[i] = (short) (tileW * i);// 计算每一张图素横向偏移坐标
						}
						tileAtlasPixels = new byte[layerCount][];
						int loadedTiles = 0;
						for (int j = 0; j < layerCount; j++) {
							short imageId = input.readShort();// 读入背景图ID
							byte lineOffset = input.readByte();
							byte layerRows = input.readByte();
							short cCount = input.readShort();// 本图层图素引用总数
							// Count -1 means the layer uses lineOffset × layerRows consecutive
							// tiles 0, 1, 2 ... instead of an explicit list from the file.
							if (cCount == -1) {
								cCount = (short) (lineOffset * layerRows);
								tileAtlasPixels[j] = new byte[cCount + 2];
								tileAtlasPixels[j][0] = (byte) loadedTiles;
								tileAtlasPixels[j][1] = lineOffset;
								for (int i = 0; i < cCount; i++) {
									tileAtlasPixels[j][i + 2] = (byte) i;
								}
							} else {
								tileAtlasPixels[j] = new byte[cCount + 2];
								tileAtlasPixels[j][0] = (byte) loadedTiles;
								tileAtlasPixels[j][1] = lineOffset;
								input.read(tileAtlasPixels[j], 2, cCount);
							}
							spawnEffect(imageId, (byte) 0, (byte) -20, engine, (short) j);
							// Each layer's first atlas index is the running total of the earlier
							// layers' counts, e.g. counts 10 and 6 give starts 0, 10 and 16.
							loadedTiles = cCount + loadedTiles;
						}
					}
					pixelWidth = tileW * cols;
					pixelHeight = tileH * rows;
					if (tileMap != null) {
						tileMap = null;
					}
					// One byte per tile, read one map row at a time.
					tileMap = new byte[rows][cols];
					for (int i = 0; i < rows; i++) {
						input.read(tileMap[i]);
					}
					input.close();
					input = null;
					return;
				}
			} catch (IOException e) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception x) {
					}
				}
				if (debugLog) {
					StackTraceElement[] trace = e.getStackTrace();
					String msg = "Background.LoadBkOrgBitmap-Run:" + e.toString() + ":==>";
					for (int n = 0; n < trace.length; n++) {
						msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
								+ trace[n].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
					System.err.println(msg);
					return;
				}
			}
		}
	}

	/**
	 * Tests whether tile (x, y) lies in the ring grid's window, which starts
	 * gridOriginX/gridOriginY tiles before the player, is clamped first to the far edge and then
	 * to 0, and spans gridW × gridH tiles with exclusive ends. E.g. map width 100, gridW 30,
	 * gridOriginX 15: a player at 5 gives columns 0..29, a player at 95 gives 70..99.
	 */
	private boolean isInView(short x, short y) {
		int startX = game.tileX - gridOriginX;
		if (startX > mapWidthTiles - gridW) {
			startX = mapWidthTiles - gridW;
		}
		if (startX < 0) {
			startX = 0;
		}
		int startY = game.tileY - gridOriginY;
		if (startY > mapHeightTiles - gridH) {
			startY = mapHeightTiles - gridH;
		}
		if (startY < 0) {
			startY = 0;
		}
		int endX = gridW + startX;
		int endY = gridH + startY;
		if (endX > mapWidthTiles) {
			endX = mapWidthTiles;
		}
		if (endY > mapHeightTiles) {
			endY = mapHeightTiles;
		}
		return x >= startX && x < endX && y >= startY && y < endY;
	}

	/**
	 * Returns game for the player's own uid. Otherwise it searches the chain of the given tile
	 * first and then every cell, since packet coordinates can differ from where the unit is
	 * stored; negative or out-of-range coordinates throw in the first lookup, which is caught so
	 * the full scan still runs.
	 */
	final Unit findUnitById(long uid, short x, short y) {
		if (uid != game.uid) {
			Unit unit;
			try {
				unit = unitGridA[x % gridW][y % gridH];
			} catch (Exception e) {
				e.printStackTrace();
				unit = null;
			}
			for (; unit != null; unit = (Unit) unit.parent) {
				if (unit.uid == uid) {
					return unit;
				}
			}
			for (int i = 0; i < unitGridA.length; i++) {
				for (int j = 0; j < unitGridA[i].length; j++) {
					for (unit = unitGridA[i][j]; unit != null; unit = (Unit) unit.parent) {
						if (unit.uid == uid) {
							return unit;
						}
					}
				}
			}
			return null;
		}
		return game;
	}

	/**
	 * Detaches the unit from its source cell (or from any cell when fromX is negative or it is not
	 * there) and links it at the head of the destination cell, marking the destination occupied
	 * and updating its offsets. The source's walkable flag is cleared only when the unit was the
	 * cell head and the cell becomes empty. Returns null if no unit has the uid; if the
	 * destination head already carries that uid, the detached unit is not relinked and that head
	 * is returned.
	 */
	final Unit moveUnit(long uid, short fromX, short fromY, short toX, short toY) {
		int newX = toX % gridW;
		int newY = toY % gridH;
		Unit result;
		synchronized (unitGridA) {
			Unit actor = null;
			if (fromX >= 0) {
				int gx = fromX % gridW;
				int gy = fromY % gridH;
				Unit prev = null;
				for (Unit unit = unitGridA[gx][gy]; unit != null; unit = (Unit) unit.parent) {
					if (unit.uid == uid) {
						if (prev != null) {
							prev.parent = unit.parent;
						} else {
							unitGridA[gx][gy] = (Unit) unit.parent;
							if (unitGridA[gx][gy] == null) {
								game.walkable[fromX][fromY] = 0;
							}
						}
						unit.parent = null;
						actor = unit;
						break;
					}
					prev = unit;
				}
			}
			if (actor == null) {
				for (int i = 0; i < unitGridA.length && actor == null; i++) {
					for (int j = 0; j < unitGridA[i].length && actor == null; j++) {
						Unit unit = unitGridA[i][j];
						Unit prev = null;
						while (unit != null) {
							if (unit.uid != uid) {
								prev = unit;
								unit = (Unit) unit.parent;
								continue;
							}
							if (prev != null) {
								prev.parent = unit.parent;
							} else {
								unitGridA[i][j] = (Unit) unit.parent;
								if (unitGridA[i][j] == null) {
									game.walkable[unit.offsetX][unit.offsetY] = 0;
								}
							}
							unit.parent = null;
							actor = unit;
							break;
						}
					}
				}
			}
			if (actor == null) {
				result = null;
			} else {
				result = unitGridA[newX][newY];
				if (result == null || result.uid != uid) {
					actor.parent = result;
					unitGridA[newX][newY] = actor;
					game.walkable[toX][toY] = 1;
					actor.offsetX = toX;
					actor.offsetY = toY;
					result = actor;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first unit in the tile's cell with kind 1 and hidden 0, or null when there is
	 * none.
	 */
	final Unit findIdleUnit(short x, short y) {
		for (Unit unit = unitGridA[x % gridW][y % gridH]; unit != null; unit = (Unit) unit.parent) {
			if (unit.kind == 1 && unit.hidden == 0) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Drops the item list and the row buckets and disposes every unit in both grids; loadMap calls
	 * it before reading the next map.
	 */
	final void releaseMap() {
		for (int i = 0; i < itemCount; i++) {
			itemList[i] = null;
		}
		itemCount = 0;
		itemList = null;
		clearGridUnits();
		rowBuckets = null;
	}

	public final void loadMap(int mapId) {
		// The shared spawn table 0.no is read only the first time, since npcSpawns then stays set:
		// a short count, then an int, a short and an int per entry.
		if (npcSpawns == null) {
			File file = new File(basePath + dirNames[7] + 0 + fileExtensions[7]);
			if (file.exists()) {
				DataInputStream input = null;
				try {
					synchronized (backCanvas) {
						input = new DataInputStream(new FileInputStream(file));
						if (input.available() != 0) {
							short count = input.readShort();
							npcSpawns = new NpcSpawn[count];
							for (int i = 0; i < count; i++) {
								NpcSpawn spawn = new NpcSpawn();
								spawn.id = input.readInt();
								spawn.kind = input.readShort();
								spawn.data = input.readInt();
								npcSpawns[i] = spawn;
							}
							input.close();
							input = null;
						} else {
							input.close();
						}
					}
				} catch (IOException e) {
					if (input != null) {
						try {
							input.close();
						} catch (Exception x) {
						}
					}
					if (debugLog) {
						StackTraceElement[] trace = e.getStackTrace();
						String msg = "Background.LoadOutNpc-Run:" + e.toString() + ":==>";
						for (int n = 0; n < trace.length; n++) {
							msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
									+ trace[n].getLineNumber() + "].";
						}
						GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
						System.err.println(msg);
					}
				}
			}
		}
		// Clears the map graphics and item state, then reloads in the order the code depends on:
		// the background file first, row arrays sized from game.mapHeight (so game's map size must
		// already be set), NPC records before buildings so same-column NPCs come first, and
		// finally buildRowLists.
		tileOffsetX = null;
		tileOffsetY = null;
		needsRedraw = false;
		tileAtlas = null;
		background = null;
		enemySpawns = null;
		GameScene.cache = null;
		releaseMap();
		SpriteLoader.cache.runLoop();
		loadBackgroundFile(mapId);
		mapWidthTiles = game.mapWidth;
		mapHeightTiles = game.mapHeight;
		rowBuckets = new ElementGroup[mapHeightTiles];
		rowLists = new FrameNode[mapHeightTiles];
		game.npcMarkers.list = null;
		game.itemMarkers.list = null;
		loadNpcFile(mapId);
		loadBuildingsFile(mapId);
		buildRowLists();
		// The temporary lists are dropped once copied. The wait below polls every 30 ms without a
		// time limit, so the queued layer loads must leave tileAtlasPixels null and tileAtlas set,
		// or this call never returns.
		rowLists = null;
		// 等待图层贴图加载完成
		while (tileAtlasPixels != null || tileAtlas == null) {
			sleepQuietly(30);
		}
	}

	/**
	 * Stores a one-screen camera rectangle with its top-left at (x, y) and flags it with
	 * touchState 1; run adopts it on the next redraw. The lock is the same one run holds while
	 * taking its snapshot.
	 */
	public final void setTouchPosition(int x, int y) {
		synchronized (touchController) {
			touchX = (short) x;
			touchY = (short) y;
			touchTargetX = (short) (touchX + screenWidth);
			touchTargetY = (short) (touchY + screenHeight);
			touchState = 1;
		}
		needsRedraw = true;
	}

	/**
	 * Updates only the first item whose levelC equals itemId. flagB packs group * 3 + level, with
	 * 9 meaning not activated; it is overwritten when unset or when the stored level (flagB % 3)
	 * is lower. E.g. group 2 level 1 stores 7, a later level 2 for group 2 stores 8, a later level
	 * 0 is ignored.
	 */
	final void activateEnemy(short itemId, byte level, byte group) {
		int i = 0;
		while (i < itemCount) {
			if (itemList[i].levelC != itemId) {
				i++;
				continue;
			}
			if (itemList[i].flagB == 9 || itemList[i].flagB % 3 < level) {
				itemList[i].flagB = (byte) (group * 3 + level);//激活
			}
			break;
		}
	}

	/**
	 * Packet layout: the unit's known tile at 4 and 6, its uid at 8, the next step's tile at 16
	 * and 18, a delay at 20. A step outside the near view removes the unit. Otherwise the step is
	 * appended to the walker's path queue under the walker's own lock and comboCount counts the
	 * queued steps; an unknown uid is answered with sendTimedByte(uid, 0).
	 */
	public final void handleMoveActor(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short stepX = GameConnection.readShort(data, 16);
		short stepY = GameConnection.readShort(data, 18);
		if (!isNearView(stepX, stepY)) {
			removeUnitById(uid, x, y);
		} else {
			short delay = GameConnection.readShort(data, 20);
			TileWalker clientActor = (TileWalker) findUnitById(uid, x, y);
			if (clientActor != null) {
				PathStep step = new PathStep();
				step.offsetX = stepX;
				step.offsetY = stepY;
				step.depth = delay;
				synchronized (clientActor) {
					if (clientActor.pathTail == null) {
						clientActor.pathTail = step;
						clientActor.pathHead = step;
					} else {
						clientActor.pathTail.next = step;
						clientActor.pathTail = step;
					}
					clientActor.comboCount++;
				}
				clientActor.world.buffPanel.ready = true;
				// Already walking (frameIndex 1): queued steps only shorten stepDuration by 20%
				// per queued step, down to a floor of 50 ms. E.g. 200 ms with comboCount 2 becomes
				// 200 - 80 = 120.
				if (clientActor.frameIndex == 1) {
					if (clientActor.comboCount > 1) {
						clientActor.stepDuration -= clientActor.stepDuration * 20 * clientActor.comboCount / 100;
						if (clientActor.stepDuration < 50) {
							clientActor.stepDuration = 50;
						}
					}
				} else {
					// Idle: the first queued step starts now; duration = (500 - delay) /
					// stepTotal, then minus 10%. E.g. delay 100 and stepTotal 8 give 50, then 45.
					PathStep nodeNext = clientActor.pollPath();
					clientActor.stepDuration = (short) ((500 - nodeNext.depth) / clientActor.stepTotal);
					clientActor.stepDuration = (short) (clientActor.stepDuration - clientActor.stepDuration * 0.1);
					if (clientActor.comboCount > 1) {
						clientActor.stepDuration -= clientActor.stepDuration * 20 * clientActor.comboCount / 100;
						if (clientActor.stepDuration < 50) {
							clientActor.stepDuration = 50;
						}
					}
					// targetX/targetY keep the old tile; if moveUnit leaves the offsets unchanged,
					// the walker snaps onto that tile and stays idle.
					clientActor.targetX = clientActor.offsetX;
					clientActor.targetY = clientActor.offsetY;
					clientActor.game.moveUnit(clientActor.uid, clientActor.offsetX, clientActor.offsetY, nodeNext.offsetX, nodeNext.offsetY);
					if (clientActor.targetX == clientActor.offsetX && clientActor.targetY == clientActor.offsetY) {
						clientActor.originX = (short) (clientActor.offsetX * MainUser.tileWidth - clientActor.sprite.width);
						clientActor.originY = (short) (clientActor.offsetY * MainUser.tileHeight - clientActor.sprite.height);
						clientActor.frameIndex = 0;
						clientActor.labelOffsetX = (short) ((clientActor.sprite.width - paint.measureText(clientActor.label)) / 2.0F);
						clientActor.startX = (short) (clientActor.originX - clientActor.game.cameraX);
						clientActor.startY = (short) (clientActor.originY - clientActor.game.cameraY);
						clientActor.shadowSprite.originX = (short) (clientActor.startX + clientActor.shadowSprite.posX);
						clientActor.shadowSprite.originY = (short) (clientActor.startY + clientActor.shadowSprite.posY);
						clientActor.game.requestRedraw();
					} else {
						// The directions are the sign of the motion (new tile minus old tile), so
						// moving to a smaller y gives dirY -1. A purely vertical step uses
						// stepHalf as its limit and moves originY by twice the per-frame offset.
						clientActor.dirX = 0;
						clientActor.dirY = 0;
						clientActor.stepLimit = clientActor.stepTotal;
						if (clientActor.targetY > clientActor.offsetY) {
							clientActor.dirY = -1;
						} else if (clientActor.targetY < clientActor.offsetY) {
							clientActor.dirY = 1;
						}
						if (clientActor.targetX > clientActor.offsetX) {
							clientActor.dirX = -1;
						} else if (clientActor.targetX < clientActor.offsetX) {
							clientActor.dirX = 1;
						} else {
							clientActor.stepLimit = clientActor.stepHalf;
						}
						clientActor.frameIndex3 = 0;
						clientActor.hitboxIndex = MainUser.directionOf(clientActor.dirX, clientActor.dirY);
						clientActor.timer2.time = System.currentTimeMillis();
						clientActor.timer2.index = clientActor.stepDuration;
						clientActor.stepCounter = 0;
						if (clientActor.toggle) {
							clientActor.walkFrame = clientActor.stepTotal;
						} else {
							clientActor.walkFrame = 0;
						}
						if (clientActor.dirX > 0) {
							clientActor.originX += clientActor.stepOffsetX[clientActor.walkFrame];
						} else if (clientActor.dirX < 0) {
							clientActor.originX -= clientActor.stepOffsetX[clientActor.walkFrame];
						}
						if (clientActor.dirX == 0) {
							if (clientActor.dirY > 0) {
								clientActor.originY += clientActor.stepOffsetY[clientActor.walkFrame] + clientActor.stepOffsetY[clientActor.walkFrame];
							} else if (clientActor.dirY < 0) {
								clientActor.originY -= clientActor.stepOffsetY[clientActor.walkFrame] + clientActor.stepOffsetY[clientActor.walkFrame];
							}
						} else if (clientActor.dirY > 0) {
							clientActor.originY += clientActor.stepOffsetY[clientActor.walkFrame];
						} else if (clientActor.dirY < 0) {
							clientActor.originY -= clientActor.stepOffsetY[clientActor.walkFrame];
						}
						clientActor.startX = (short) (clientActor.originX - clientActor.game.cameraX);
						clientActor.startY = (short) (clientActor.originY - clientActor.game.cameraY);
						clientActor.frameIndex = 1;
						clientActor.shadowSprite.originX = (short) (clientActor.startX + clientActor.shadowSprite.posX);
						clientActor.shadowSprite.originY = (short) (clientActor.startY + clientActor.shadowSprite.posY);
						clientActor.game.requestRedraw();
					}
				}
			} else {
				GameScene2.connection.sendTimedByte(uid, (byte) 0);
			}
		}
	}

	/**
	 * Parses item records into pendingItems, which the next loadNpcFile merges into the map; the
	 * count is read at offset 4 and records start at off + 2. Each record is 40 bytes: an 18-byte
	 * name, nine shorts, flipX, flipY, layer and one skipped byte.
	 */
	public final void loadItemsPacket(byte[] data, int off) {
		int i = 0;
		short count = GameConnection.readShort(data, 4);// 读取数据数量
		pendingItems = new PlayerRecord[count];
		int pos = off + 2;
		short k = 0;
		while (i < count) {
			PlayerRecord item = new PlayerRecord();
			item.name = GameConnection.readUnicodeZString(data, pos);
			pos += 18;
			item.levelA = GameConnection.readShort(data, pos);
			pos += 2;
			item.levelB = GameConnection.readShort(data, pos);
			pos += 2;
			item.levelC = GameConnection.readShort(data, pos);
			pos += 2;
			item.levelD = GameConnection.readShort(data, pos);
			pos += 2;
			item.left = GameConnection.readShort(data, pos);
			pos += 2;
			item.top = GameConnection.readShort(data, pos);
			pos += 2;
			item.right = GameConnection.readShort(data, pos);
			pos += 2;
			item.bottom = GameConnection.readShort(data, pos);
			pos += 2;
			item.spacing = GameConnection.readShort(data, pos);
			pos += 2;
			item.flipX = data[pos++];
			item.flipY = data[pos++];
			item.layer = data[pos];
			item.flagB = 9;
			pendingItems[k] = item;
			i++;
			k++;
			// Steps past the layer byte and one further byte to the next record.
			pos = pos + 1 + 1;
		}
		game.gameUi.redrawMapObjects();
	}

	/**
	 * Returns min plus a non-negative random remainder of (max - min), so for max > min the result
	 * lies in [min, max), e.g. 3 and 7 give 3..6. Masking the sign bit keeps the remainder
	 * non-negative, and min == max returns min instead of dividing by zero.
	 */
	public final int randomBetween(int min, int max) {
		return min != max ? min + (random.nextInt() & 0x7fffffff) % (max - min) : min;
	}

	/**
	 * Linear search over the live slots for the first item with this levelC; null when none
	 * matches.
	 */
	final PlayerRecord findItemById(short itemId) {
		for (int i = 0; i < itemCount; i++) {
			if (itemList[i].levelC == itemId) {
				return itemList[i];
			}
		}
		return null;
	}

	/**
	 * The player's own code returns game; otherwise every cell is scanned for a kind-0 unit whose
	 * index equals code.
	 */
	final Unit findUnitByCode(int code) {
		if (code != game.code) {
			for (int i = 0; i < unitGridA.length; i++) {
				for (int j = 0; j < unitGridA[i].length; j++) {
					for (Unit unit = unitGridA[i][j]; unit != null; unit = (Unit) unit.parent) {
						if (unit.kind == 0 && unit.index == code) {
							return unit;
						}
					}
				}
			}
			return null;
		}
		return game;
	}

	/**
	 * Returns the first unit in the tile's cell whose kind is not -2; the window rebuild methods
	 * treat kind -2 units as TimedSprite scenery.
	 */
	final Unit findUnitAt(short x, short y) {
		for (Unit unit = unitGridA[x % gridW][y % gridH]; unit != null; unit = (Unit) unit.parent) {
			if (unit.kind != -2) {
				return unit;
			}
		}
		return null;
	}

	/**
	 * Disposes every chained unit in both grids and empties all cells; walkable flags are not
	 * reset here.
	 */
	final void clearGridUnits() {
		for (int x = 0; x < gridW; x++) {
			for (int y = 0; y < gridH; y++) {
				for (Action node = unitGridA[x][y]; node != null; node = node.parent) {
					node.dispose();
				}
				unitGridA[x][y] = null;
				for (Action node = unitGridB[x][y]; node != null; node = node.parent) {
					node.dispose();
				}
				unitGridB[x][y] = null;
			}
		}
	}

	/**
	 * Before unlinking, clears game's target and the touch target when they refer to this uid. It
	 * then tries the given tile's cell and, if x is negative or the unit is not there, every cell;
	 * the first match is unlinked, disposed and a redraw requested. A uid that is not found is
	 * only logged.
	 */
	final void removeUnitById(long uid, short x, short y) {
		if (game.target != null && uid == game.target.uid) {
			game.clearTarget();
		}
		// The touch controller must not keep pointing at a unit gone from the map (as Panel.dispose).
		if (touchController.target instanceof Unit && ((Unit) touchController.target).uid == uid) {
			touchController.target = engine;
		}
		synchronized (unitGridA) {
			if (x >= 0) {
				int gx = x % gridW;
				int gy = y % gridH;
				Unit unit = unitGridA[gx][gy];
				Unit prev = null;
				Unit nextUnit;
				for (; unit != null; unit = nextUnit) {
					if (unit.uid == uid) {
						if (prev != null) {
							prev.parent = unit.parent;
						} else {
							unitGridA[gx][gy] = (Unit) unit.parent;
							if (unitGridA[gx][gy] == null) {
								game.walkable[x][y] = 0;
							}
						}
						unit.dispose();
						requestRedraw();
						return;
					}
					nextUnit = (Unit) unit.parent;
					prev = unit;
				}
			}
			for (int i = 0; i < unitGridA.length; i++) {
				for (int j = 0; j < unitGridA[i].length; j++) {
					Unit unit = unitGridA[i][j];
					Unit prev = null;
					Unit nextUnit;
					for (; unit != null; unit = nextUnit) {
						if (unit.uid == uid) {
							if (prev != null) {
								prev.parent = unit.parent;
							} else {
								unitGridA[i][j] = (Unit) unit.parent;
								if (unitGridA[i][j] == null) {
									game.walkable[unit.offsetX][unit.offsetY] = 0;
								}
							}
							unit.dispose();
							requestRedraw();
							return;
						}
						nextUnit = (Unit) unit.parent;
						prev = unit;
					}
				}
			}
		}
		System.err.println("目标消失（没有找到）：" + uid + ",X=" + (int) x + ",Y=" + (int) y);
	}

	/**
	 * Removes units from the columns and rows that leave the half-view window after a move of (dx,
	 * dy) from (fromX, fromY). For dx > 0 the range starts at fromX - halfViewX and covers dx
	 * columns, clipped at 0 and the map width, e.g. halfViewX 12, fromX 20, dx 1 clears column 8;
	 * -1 marks nothing to clear. Units with uid 0 are kept, and walkable is cleared only when the
	 * cell head has kind 0 or 1.
	 */
	final void scrollGridRows(short fromX, short fromY, short dx, short dy) {
		int stepX = 0;
		int stepY = 0;
		short colStart = -1;
		short rowStart = -1;
		short colEnd = -1;
		short rowEnd = -1;
		if (dx > 0) {
			stepX = 1;
			colStart = (short) (fromX - halfViewX);
			if (colStart < 0) {
				colEnd = (short) (colStart + dx);
				if (colEnd > 0) {
					stepX = 1;
					colStart = 0;
				} else {
					stepX = 1;
					colStart = -1;
				}
			} else {
				colEnd = (short) (colStart + dx);
				if (colEnd > mapWidthTiles) {
					colEnd = mapWidthTiles;
					stepX = 1;
				}
			}
		} else if (dx < 0) {
			stepX = -1;
			colStart = (short) (halfViewX + fromX);
			if (colStart >= mapWidthTiles) {
				colEnd = (short) (colStart + dx);
				if (colEnd < mapWidthTiles) {
					colStart = (short) (mapWidthTiles - 1);
					stepX = -1;
				} else {
					stepX = -1;
					colStart = -1;
				}
			} else {
				colEnd = (short) (colStart + dx);
				if (colEnd < 0) {
					colEnd = -1;
					stepX = -1;
				}
			}
		}
		if (dy > 0) {
			stepY = 1;
			rowStart = (short) (fromY - halfViewY);
			if (rowStart < 0) {
				rowEnd = (short) (rowStart + dy);
				if (rowEnd > 0) {
					stepY = 1;
					rowStart = 0;
				} else {
					stepY = 1;
					rowStart = -1;
				}
			} else {
				rowEnd = (short) (rowStart + dy);
				if (rowEnd > mapHeightTiles) {
					rowEnd = mapHeightTiles;
					stepY = 1;
				}
			}
		} else if (dy < 0) {
			stepY = -1;
			rowStart = (short) (halfViewY + fromY);
			if (rowStart >= mapHeightTiles) {
				rowEnd = (short) (rowStart + dy);
				if (rowEnd < mapHeightTiles) {
					rowStart = (short) (mapHeightTiles - 1);
					stepY = -1;
				} else {
					stepY = -1;
					rowStart = -1;
				}
			} else {
				rowEnd = (short) (rowStart + dy);
				if (rowEnd < 0) {
					rowEnd = -1;
					stepY = -1;
				}
			}
		}
		if (colStart != -1) {
			synchronized (unitGridA) {
				// The loop tests != with the chosen step so one loop serves both directions; each
				// map column maps to ring slot col % gridW.
				for (int col = colStart; col != colEnd; col += stepX) {
					int gx = col % gridW;
					for (int row = 0; row < gridH; row++) {
						Unit unit = unitGridA[gx][row];
						if (unit != null) {
							if (unit.kind == 0 || unit.kind == 1) {
								game.walkable[unit.offsetX][unit.offsetY] = 0;
							}
							Unit prev = null;
							while (unit != null) {
								if (unit.uid != 0L) {
									unit.dispose();
									if (prev != null) {
										prev.parent = unit.parent;
									} else {
										unitGridA[gx][row] = (Unit) unit.parent;
									}
									unit = (Unit) unit.parent;
									continue;
								}
								Unit nextUnit = (Unit) unit.parent;
								prev = unit;
								unit = nextUnit;
							}
						}
					}
				}
			}
		}
		if (rowStart != -1) {
			synchronized (unitGridA) {
				for (int row = rowStart; row != rowEnd; row += stepY) {
					int gy = row % gridH;
					for (int col = 0; col < gridW; col++) {
						Unit unit = unitGridA[col][gy];
						if (unit != null) {
							if (unit.kind == 0 || unit.kind == 1) {
								game.walkable[unit.offsetX][unit.offsetY] = 0;
							}
							Unit prev = null;
							while (unit != null) {
								if (unit.uid != 0L) {
									unit.dispose();
									if (prev != null) {
										prev.parent = unit.parent;
									} else {
										unitGridA[col][gy] = (Unit) unit.parent;
									}
									unit = (Unit) unit.parent;
									continue;
								}
								Unit nextUnit = (Unit) unit.parent;
								prev = unit;
								unit = nextUnit;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Packet layout: an 18-byte name at 4, shorts levelA..spacing at 22..38, bytes flipX, flipY
	 * and flagA at 40..42. Items whose row is outside the map are ignored, and itemList grows by 8
	 * slots when full.
	 */
	public final void handleAddItem(byte[] data) {
		PlayerRecord item = new PlayerRecord();
		item.layer = 2;
		item.name = GameConnection.readUnicodeZString(data, 4);
		item.levelA = GameConnection.readShort(data, 22);
		item.levelB = GameConnection.readShort(data, 24);
		item.levelC = GameConnection.readShort(data, 26);
		item.levelD = GameConnection.readShort(data, 28);
		item.left = GameConnection.readShort(data, 30);
		item.top = GameConnection.readShort(data, 32);
		item.right = GameConnection.readShort(data, 34);
		item.bottom = GameConnection.readShort(data, 36);
		item.spacing = GameConnection.readShort(data, 38);
		item.flipX = data[40];
		item.flipY = data[41];
		item.flagA = data[42];
		item.layer = 2;
		item.flagB = 9;
		if (item.top < 0 || item.top >= rowBuckets.length) {
			return;
		}
		if (itemList == null) {
			itemList = new PlayerRecord[0];
		}
		if (itemCount >= itemList.length) {
			PlayerRecord[] grown = new PlayerRecord[itemList.length + 8];
			System.arraycopy(itemList, 0, grown, 0, itemCount);
			itemList = grown;
		}
		itemList[itemCount++] = item;
		// Merges the item into the row's sorted array before the first record whose left is at
		// least its column; setting col to 32767 after inserting (and repeating that index) makes
		// the remaining records copy unchanged. E.g. lefts 2, 5, 9 plus 6 give 2, 5, 6, 9; with no
		// larger left the item is appended.
		if (rowBuckets[item.top] != null) {
			FrameBox[] oldRecords = rowBuckets[item.top].cells;
			FrameBox[] newRecords = new FrameBox[oldRecords.length + 1];
			short col = item.left;
			int j = 0;
			for (int i = 0; i < oldRecords.length; i++) {
				if (oldRecords[i].left < col) {
					newRecords[j] = oldRecords[i];
					j++;
				} else {
					newRecords[j] = item;
					i--;
					j++;
					col = 32767;
				}
			}
			if (col != 32767) {
				newRecords[j] = item;//最后排列
			}
			rowBuckets[item.top].cells = newRecords;
		} else {
			rowBuckets[item.top] = new ElementGroup();
			rowBuckets[item.top].id = 0;
			rowBuckets[item.top].cells = new FrameBox[1];
			rowBuckets[item.top].cells[0] = item;
		}
		// Only items inside the grid window get a unit now; others appear when the window later
		// loads their row or column. addUnit is used here, so walkable is not marked.
		if (isInView(item.left, item.top)) {
			NpcSprite npc = new NpcSprite(this, item);
			addUnit(npc, false);
			npc.requestLoad();
			npc.inRange = true;
		}
		if (item.flagA == 1) {
			game.trackItem(item);
		}
	}

	/**
	 * Record count at offset 4, records from off + 1, each starting with a kind byte: 0 player, 1
	 * monster, 2, 3 and 6 item records, 4 chest. Every field is read even for units outside the
	 * near view, because the next record starts where this one ends.
	 */
	public final void handleActorList(byte[] data, int off) {
		int pos = off + 1;
		short count = GameConnection.readUnsignedByte(data, 4);
		int i = 0;
		while (i < count) {
			int next = pos + 1;
			byte kind = data[pos];
			switch (kind) {
				case 0:
					{
						byte look = data[next++];
						short bodyId = GameConnection.readShort(data, next);
						next += 2;
						short headId = GameConnection.readShort(data, next);
						next += 2;
						short weaponId = GameConnection.readShort(data, next);
						next += 2;
						short mountId = GameConnection.readShort(data, next);
						next += 2;
						short wingId = GameConnection.readShort(data, next);
						next += 2;
						int level = GameConnection.readIntLittleEndian(data, next);
						next += 4;
						long uid = GameConnection.readLong(data, next);
						next += 8;
						String name = GameConnection.readTerminatedString(data, next, 18);
						next += 18;
						short tileX = GameConnection.readShort(data, next);
						next += 2;
						short tileY = GameConnection.readShort(data, next);
						next += 2;
						short hp = GameConnection.readShort(data, next);
						next += 2;
						short maxHp = GameConnection.readShort(data, next);
						next += 2;
						short speed = GameConnection.readShort(data, next);
						next += 2;
						byte sex = data[next++];
						byte job = data[next++];
						byte camp = data[next++];
						byte rank = data[next++];
						byte hair = data[next++];
						byte suit = data[next++];
						byte vip = data[next++];
						boolean hidden = data[next++] == 1;
						// Trailing effect data: its count byte times tileColumns bytes, copied for
						// the unit's constructor.
						byte[] extra = new byte[(data[next++] & 0xff) * tileColumns];
						System.arraycopy(data, next, extra, 0, extra.length);
						next += extra.length;
						if (isNearView(tileX, tileY)) {
							TileWalker entity = new TileWalker(this, name, uid, level, weaponId, headId, mountId, bodyId, wingId,
									tileX, tileY, camp, rank, look, sex, hp, maxHp, speed, job, hair, suit, vip, hidden, extra);
							placeUnit(entity);
							game.nearbyPlayers.add((TileWalker) entity);
						}
						break;
					}
				case 1:
					{
						byte look = data[next++];
						short bodyId = GameConnection.readShort(data, next);
						next += 2;
						short headId = GameConnection.readShort(data, next);
						// Skips two more bytes after headId before the uid.
						next += 2 + 1 + 1;
						long uid = GameConnection.readLong(data, next);
						next += 8;
						String name = GameConnection.readTerminatedString(data, next, 18);
						next += 18;
						short tileX = GameConnection.readShort(data, next);
						next += 2;
						short tileY = GameConnection.readShort(data, next);
						next += 2;
						short monsterId = GameConnection.readShort(data, next);
						next += 2;
						byte level = data[next++];
						byte monsterKind = data[next++];
						boolean hidden = data[next++] == 1;
						byte camp = data[next++];
						byte rank = data[next++];
						byte[] extra = new byte[(data[next++] & 0xff) * tileColumns];
						System.arraycopy(data, next, extra, 0, extra.length);
						next += extra.length;
						if (isNearView(tileX, tileY)) {
							Unit entity = new BattleUnit(this, name, uid, monsterId, bodyId, headId, tileX, tileY, look,
									level, monsterKind, hidden, camp, rank, extra);
							placeUnit(entity);
							// For monster kinds 3 and 4, game's battleUnitA or battleUnitB is
							// replaced by the newly built unit when it carries the same uid, so
							// the reference follows the new object.
							switch (monsterKind) {
								case 3:
									if (game.battleUnitA != null && game.battleUnitA.uid == entity.uid) {
										game.battleUnitA = (BattleUnit) entity;
									}
									break;
								case 4:
									if (game.battleUnitB != null && game.battleUnitB.uid == entity.uid) {
										game.battleUnitB = (BattleUnit) entity;
									}
									break;
								default:
									break;
							}
						}
						break;
					}
				case 2:
				case 3:
				case 6:
					{
						PlayerRecord item = new PlayerRecord();
						item.layer = kind;
						item.flipY = data[next++];
						item.name = GameConnection.readTerminatedString(data, next, 18);
						next += 18;
						item.spacing = GameConnection.readShort(data, next);
						next += 2;
						item.levelC = GameConnection.readShort(data, next);
						next += 2;
						item.timeA = GameConnection.readLong(data, next);
						next += 8;
						item.levelD = GameConnection.readShort(data, next);
						next += 2;
						item.left = GameConnection.readShort(data, next);
						next += 2;
						item.top = GameConnection.readShort(data, next);
						next += 2;
						item.levelA = GameConnection.readShort(data, next);
						next += 2;
						item.levelB = GameConnection.readShort(data, next);
						next += 2;
						item.flipX = data[next++];
						item.flagA = data[next++];
						item.flagB = 9;
						item.extraData = new byte[8];
						GameConnection.writeLong(item.timeA, item.extraData, 0);
						if (isNearView(item.left, item.top)) {
							NpcSprite npc = new NpcSprite(this, item);
							placeUnit(npc);
							npc.requestLoad();
							npc.inRange = true;
							if (item.flagA == 1) {
								game.trackItemUnit(npc);
							}
						}
						break;
					}
				case 4:
					{
						PlayerRecord item = new PlayerRecord();
						item.layer = 4;
						item.flipX = data[next++];
						item.spacing = GameConnection.readShort(data, next);
						next += 2;
						int timeout = GameConnection.readIntLittleEndian(data, next);
						next += 4;
						item.timeA = GameConnection.readLong(data, next);
						next += 8;
						item.left = GameConnection.readShort(data, next);
						next += 2;
						item.top = GameConnection.readShort(data, next);
						next += 2;
						item.flipY = 0;
						item.name = "物品箱";
						item.levelC = 0;
						item.levelD = item.spacing;
						item.levelA = 1;
						item.levelB = 1;
						item.flagB = 9;
						item.flagA = 0;
						if (isNearView(item.left, item.top)) {
							Unit chest = new NpcSprite(this, item);
							chest.kind = item.layer;
							NpcSprite chestUnit = (NpcSprite) chest;
							chestUnit.inRange = true;
							chestUnit.timeoutMs = timeout;//安全期
							chestUnit.stateTimer = System.currentTimeMillis();//创建时间
							chestUnit.setTarget(itemImages);
							placeUnit(chest);
							// In auto mode with shopPanel mode 1 a 24-byte request naming the
							// chest is sent at once: length 24 at 0, a command char at 2, nine
							// config bytes from offset 3 copied to 4..12, and the chest uid at 16.
							if (game.autoMode == 1) {
								AutoHangUp shopPanel = game.shopPanel;
								long chestUid = item.timeA;
								if (shopPanel.mode == 1) {
									byte[] packet = new byte[24];
									GameConnection.writeShort((short) 24, packet, 0);
									GameConnection.writeChar('\u00c7', packet, 2);
									System.arraycopy(shopPanel.config, 3, packet, 4, 9);
									GameConnection.writeLong(chestUid, packet, 16);
									GameScene2.connection.sendRaw(packet);
								}
							}
							chestUnit.requestLoad();
							chestUnit.inRange = true;
							break;
						}
						break;
					}
				default:
					break;
			}
			i++;
			pos = next;
		}
	}

	/**
	 * Reads basePath/<mapId>.ec with mapId taken as unsigned: a short count, then per spawn a
	 * length-prefixed name and shorts right, bottom, left, top. A missing or empty file leaves
	 * enemySpawns as loadMap left it, null.
	 */
	public final void loadEnemySpawns() {
		int mapId = this.game.mapId & 0xffff;
		File file = new File(basePath + dirNames[3] + mapId + fileExtensions[3]);
		if (file.exists()) {
			DataInputStream input = null;
			try {
				synchronized (backCanvas) {
					input = new DataInputStream(new FileInputStream(file));
					if (input.available() != 0) {
						short count = input.readShort();
						enemySpawns = new SpriteRect[count];
						for (int i = 0; i < count; i++) {
							SpriteRect spawn = new SpriteRect();
							byte nameLength = input.readByte();
							byte[] nameBytes = new byte[nameLength];
							input.read(nameBytes);
							spawn.path = GameConnection.readUnicodeString(nameBytes, 0, nameLength);
							spawn.right = input.readShort();
							spawn.bottom = input.readShort();
							spawn.left = input.readShort();
							spawn.top = input.readShort();
							enemySpawns[i] = spawn;
						}
						input.close();
						input = null;
						return;
					}
					input.close();
				}
			} catch (IOException e) {
				if (input != null) {
					try {
						input.close();
					} catch (Exception x) {
					}
				}
				if (debugLog) {
					StackTraceElement[] trace = e.getStackTrace();
					String msg = "Background.LoadMapEnemys-Run:" + e.toString() + ":==>";
					for (int n = 0; n < trace.length; n++) {
						msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
								+ trace[n].getLineNumber() + "].";
					}
					GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
					System.err.println(msg);
					return;
				}
			}
		}
	}

	// 视窗移动后清除移出的行列，并加载移入的行列
	final void shiftGridWindow(short fromX, short fromY, short dx, short dy) {
		// After the window moves by (dx, dy), disposes units in the columns and rows that leave
		// and builds units for those that enter. With gridW 30, gridOriginX 15, fromX 40, dx 1,
		// column 25 is cleared and column 55 loaded, both ring slot 25, so the entering column
		// reuses the leaving column's cells. Ranges are trimmed at the map edges, and -1 means
		// none.
		int stepX = 0;
		int stepY = 0;
		short loadCol = -1;
		short loadColEnd = -1;
		int clearCol = -1;
		short clearColEnd = -1;
		if (dx > 0) {
			stepX = 1;
			loadCol = (short) (gridW + fromX - gridOriginX);
			clearCol = (short) (fromX - gridOriginX);
			loadColEnd = (short) (loadCol + dx);
			clearColEnd = (short) (clearCol + dx);
			if (loadCol < mapWidthTiles) {
				if (loadColEnd > mapWidthTiles) {
					clearColEnd += mapWidthTiles - loadColEnd;
					loadColEnd = mapWidthTiles;
					stepX = 1;
				} else if (clearCol < 0) {
					if (clearColEnd > 0) {
						loadCol = (short) (-clearCol + loadCol);
						clearCol = 0;
						stepX = 1;
					} else {
						loadCol = -1;
						clearCol = -1;
						stepX = 1;
					}
				}
			} else {
				loadCol = -1;
				clearCol = -1;
			}
		} else if (dx < 0) {
			stepX = -1;
			loadCol = (short) (fromX - gridOriginX - 1);
			clearCol = (short) (gridW + fromX - gridOriginX - 1);
			loadColEnd = (short) (loadCol + dx);
			clearColEnd = (short) (clearCol + dx);
			if (loadCol >= 0) {
				if (loadColEnd < 0) {
					clearColEnd += -1 - loadColEnd;
					loadColEnd = -1;
					stepX = -1;
				} else if (clearCol >= mapWidthTiles) {
					if (clearColEnd < mapWidthTiles) {
						loadCol = (short) (mapWidthTiles - 1 - clearCol + loadCol);
						clearCol = (short) (mapWidthTiles - 1);
						stepX = -1;
					} else {
						loadCol = -1;
						clearCol = -1;
					}
				}
			} else {
				loadCol = -1;
				clearCol = -1;
			}
		}
		short clearRowEnd;
		short loadRowEnd;
		short clearRow;
		short loadRow;
		if (dy > 0) {
			stepY = 1;
			loadRow = (short) (gridH + fromY - gridOriginY);
			short edgeRow = (short) (fromY - gridOriginY);
			loadRowEnd = (short) (loadRow + dy);
			clearRowEnd = (short) (edgeRow + dy);
			if (loadRow >= mapHeightTiles) {
				clearRow = -1;
				loadRow = -1;
			} else if (loadRowEnd > mapHeightTiles) {
				clearRowEnd += mapHeightTiles - loadRowEnd;
				loadRowEnd = mapHeightTiles;
				stepY = 1;
				clearRow = edgeRow;
			} else if (edgeRow < 0) {
				if (clearRowEnd > 0) {
					stepY = 1;
					clearRow = 0;
					loadRow = (short) (-edgeRow + loadRow);
				} else {
					stepY = 1;
					clearRow = -1;
					loadRow = -1;
				}
			} else {
				clearRow = edgeRow;
			}
		} else if (dy >= 0) {
			clearRow = -1;
			loadRow = -1;
			loadRowEnd = -1;
			clearRowEnd = -1;
		} else {
			stepY = -1;
			loadRow = (short) (fromY - gridOriginY - 1);
			short edgeRow = (short) (gridH + fromY - gridOriginY - 1);
			loadRowEnd = (short) (loadRow + dy);
			clearRowEnd = (short) (edgeRow + dy);
			if (loadRow < 0) {
				clearRow = -1;
				loadRow = -1;
			} else if (loadRowEnd < 0) {
				clearRowEnd += -1 - loadRowEnd;
				loadRowEnd = -1;
				stepY = -1;
				clearRow = edgeRow;
			} else if (edgeRow >= mapHeightTiles) {
				if (clearRowEnd < mapHeightTiles) {
					loadRow = (short) (mapHeightTiles - 1 - edgeRow + loadRow);
					clearRow = (short) (mapHeightTiles - 1);
					stepY = -1;
				} else {
					clearRow = -1;
					loadRow = -1;
				}
			} else {
				clearRow = edgeRow;
			}
		}
		// Clears whole cells in both grids, uid-0 units included, unlike scrollGridRows.
		if (clearCol != -1) {
			synchronized (unitGridA) {
				for (int col = clearCol; col != clearColEnd; col += stepX) {
					int gx = col % gridW;
					for (int row = 0; row < gridH; row++) {
						Unit unit = unitGridA[gx][row];
						if (unit != null) {
							unitGridA[gx][row] = null;
							for (; unit != null; unit = (Unit) unit.parent) {
								unit.dispose();
							}
						}
					}
				}
			}
			synchronized (unitGridB) {
				for (int col = clearCol; col != clearColEnd; col += stepX) {
					int gx = col % gridW;
					for (int row = 0; row < gridH; row++) {
						Unit unit = unitGridB[gx][row];
						if (unit != null) {
							unitGridB[gx][row] = null;
							for (; unit != null; unit = (Unit) unit.parent) {
								unit.dispose();
							}
						}
					}
				}
			}
		}
		if (clearRow != -1) {
			synchronized (unitGridA) {
				for (int row = clearRow; row != clearRowEnd; row += stepY) {
					int gy = row % gridH;
					for (int col = 0; col < gridW; col++) {
						Unit unit = unitGridA[col][gy];
						if (unit != null) {
							unitGridA[col][gy] = null;
							for (; unit != null; unit = (Unit) unit.parent) {
								unit.dispose();
							}
						}
					}
				}
			}
			synchronized (unitGridB) {
				for (int row = clearRow; row != clearRowEnd; row += stepY) {
					int gy = row % gridH;
					for (int col = 0; col < gridW; col++) {
						Unit unit = unitGridB[col][gy];
						if (unit != null) {
							unitGridB[col][gy] = null;
							for (; unit != null; unit = (Unit) unit.parent) {
								unit.dispose();
							}
						}
					}
				}
			}
		}
		// Rows to fill for the entering columns span the window's vertical extent, clamped to the
		// map.
		if (loadCol != -1) {
			int row;
			short rowEnd;
			if (dy > 0) {
				short rowFrom = (short) (fromY - gridOriginY + dy);
				if (rowFrom < 0) {
					rowFrom = 0;
				}
				if (rowFrom > mapHeightTiles - gridH) {
					rowFrom = (short) (mapHeightTiles - gridH);
				}
				short rowTo = (short) (fromY - gridOriginY);
				if (rowTo < 0) {
					rowTo = 0;
				}
				rowEnd = (short) ((rowTo > mapHeightTiles - gridH ? (short) (mapHeightTiles - gridH) : rowTo) + gridH);
				row = rowFrom;
			} else {
				short rowFrom = (short) (fromY - gridOriginY);
				if (rowFrom < 0) {
					rowFrom = 0;
				}
				if (rowFrom > mapHeightTiles - gridH) {
					rowFrom = (short) (mapHeightTiles - gridH);
				}
				short rowTo = (short) (fromY - gridOriginY + dy);
				if (rowTo < 0) {
					rowTo = 0;
				}
				rowEnd = (short) ((rowTo > mapHeightTiles - gridH ? (short) (mapHeightTiles - gridH) : rowTo) + gridH);
				row = rowFrom;
			}
			short colStart;
			// For a leftward move the column range is rebuilt as an ascending half-open range
			// [colStart, loadColEnd), e.g. loadCol 24 and loadColEnd 23 become [24, 25).
			if (stepX == -1) {
				colStart = (short) (loadColEnd + 1);
				loadColEnd = (short) (loadCol + 1);
			} else {
				colStart = loadCol;
			}
			for (; row < rowEnd; row++) {
				if (rowBuckets[row] != null) {
					ElementGroup bucket = rowBuckets[row];
					int index;
					// Starts at the row's saved cursor, scans forward over records left of
					// loadColEnd, then backward while records are still at or right of colStart,
					// and leaves the cursor at the last backward index so the next shift starts
					// near the same columns.
					short cursor = (short) (index = bucket.id);
					for (; index < bucket.cells.length && bucket.cells[index].left < loadColEnd; index++) {
						if (bucket.cells[index].left >= colStart) {
							switch (bucket.cells[index].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[index]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[index]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[index]), false);
									break;
								default:
									break;
							}
						}
					}
					int back;
					for (back = cursor - 1; back >= 0 && bucket.cells[back].left >= colStart; back--) {
						if (bucket.cells[back].left < loadColEnd) {
							switch (bucket.cells[back].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[back]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[back]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[back]), false);
									break;
								default:
									break;
							}
						}
					}
					if (back < 0) {
						bucket.id = 0;
					} else {
						bucket.id = (short) back;
					}
				}
			}
		}
		// Entering rows are scanned from their start: records from colFrom up to colTo (the new
		// window's columns) become units, and the cursor is left where the scan stopped.
		if (loadRow != -1) {
			short colFrom = (short) (fromX - gridOriginX + dx);
			if (colFrom < 0) {
				colFrom = 0;
			}
			if (colFrom > mapWidthTiles - gridW) {
				colFrom = (short) (mapWidthTiles - gridW);
			}
			short colTo = (short) (gridW + colFrom);
			for (int row = loadRow; row != loadRowEnd; row += stepY) {
				if (rowBuckets[row] != null) {
					ElementGroup bucket = rowBuckets[row];
					bucket.id = 0;
					for (int index = 0; index < bucket.cells.length; index++) {
						if (bucket.cells[index].left >= colFrom) {
							for (; index < bucket.cells.length && bucket.cells[index].left < colTo; index++) {
								switch (bucket.cells[index].layer) {
									case 0:
										addUnit(new TimedSprite(this, bucket.cells[index]), false);
										break;
									case 1:
										addUnit(new TimedSprite(this, bucket.cells[index]), true);
										break;
									case 2:
									case 3:
									case 6:
										addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[index]), false);
										break;
									default:
										break;
								}
							}
							if (index == bucket.cells.length) {
								bucket.id = (short) (index - 1);
								break;
							}
							bucket.id = (short) index;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Packet layout: item id at 4, column at 6, row at 8. Removes the matching PlayerRecord (same
	 * left and levelC) from the row's array, the first unit with that triggerId from the ring cell
	 * when the tile is in the window, and the item from itemList by moving the last item into its
	 * slot, untracking it if flagA was 1. A row out of range or without a bucket ends the method
	 * at once.
	 */
	public final void handleRemoveItem(byte[] data) {
		int i = 0;
		short itemId = GameConnection.readShort(data, 4);
		short col = GameConnection.readShort(data, 6);
		short row = GameConnection.readShort(data, 8);
		if (row < 0 || row >= rowBuckets.length || rowBuckets[row] == null) {
			return;
		}
		FrameBox[] oldRecords = rowBuckets[row].cells;
		int found = -1;
		for (; i < oldRecords.length; i++) {
			if (oldRecords[i].left == col && oldRecords[i] instanceof PlayerRecord && ((PlayerRecord) oldRecords[i]).levelC == itemId) {
				found = i;
				break;
			}
		}
		if (found == -1) {
			// 该行没有对应的物品记录
		} else if (oldRecords.length != 1) {
			FrameBox[] newRecords = new FrameBox[oldRecords.length - 1];
			System.arraycopy(oldRecords, 0, newRecords, 0, found);
			System.arraycopy(oldRecords, found + 1, newRecords, found, newRecords.length - found);
			rowBuckets[row].cells = newRecords;
		} else {
			// The row's last record: the bucket itself is dropped.
			rowBuckets[row] = null;
		}
		if (isInView(col, row)) {
			int gx = col % gridW;
			int gy = row % gridH;
			Unit unit = unitGridA[gx][gy];
			synchronized (unitGridA) {
				Unit prev = null;
				while (unit != null) {
					if (unit.triggerId != itemId) {
						Unit nextUnit = (Unit) unit.parent;
						prev = unit;
						unit = nextUnit;
						continue;
					}
					if (prev != null) {
						prev.parent = unit.parent;
					} else {
						unitGridA[gx][gy] = (Unit) unit.parent;
					}
					unit.dispose();
					requestRedraw();
					break;
				}
			}
		}
		int index = itemCount - 1;
		while (index >= 0) {
			if (itemList[index].levelC != itemId) {
				index--;
				continue;
			}
			PlayerRecord removed = itemList[index];
			itemList[index] = itemList[--itemCount];
			if (removed.flagA == 1) {
				game.untrackItem(itemId);
			}
			itemList[itemCount] = null;
			break;
		}
	}

	/**
	 * Tests a window of 2 * halfViewX by 2 * halfViewY tiles around the player, clamped to the
	 * map, with both ends inclusive, so it spans one tile more than that on each axis. E.g.
	 * halfViewX 12 and a player at 5 give columns 0..24.
	 */
	final boolean isNearView(short x, short y) {
		int startX = game.tileX - this.halfViewX;
		short halfX = this.halfViewX;
		int width = this.halfViewX + halfX;
		short halfY = this.halfViewY;
		int height = this.halfViewY + halfY;
		if (startX < 0) {
			startX = 0;
		}
		if (startX > mapWidthTiles - width) {
			startX = mapWidthTiles - width;
		}
		int startY = game.tileY - this.halfViewY;
		if (startY < 0) {
			startY = 0;
		}
		if (startY > mapHeightTiles - height) {
			startY = mapHeightTiles - height;
		}
		return x >= startX && x <= width + startX && y >= startY && y <= height + startY;
	}

	/**
	 * Ignored while MainUser.drawPhase is non-zero.
	 */
	public final void requestRedraw() {
		if (MainUser.drawPhase == 0) {
			needsRedraw = true;
		}
	}

	// 加载物品数据(重建整个视窗)
	final void refreshGridWindow(short tileX, short tileY) {
		// Builds units for every row-bucket record inside the clamped grid window around (tileX,
		// tileY), each bucket's cursor ending where its scan stopped. It then adopts the pending
		// camera, calls loadFrame on TimedSprite units near the view, places the player and waits
		// while pendingCount is positive for at most 599 polls of 50 ms (about 30 s), updating the
		// progress bar.
		int startX = tileX - gridOriginX;
		if (startX > mapWidthTiles - gridW) {
			startX = mapWidthTiles - gridW;
		}
		if (startX < 0) {
			startX = 0;
		}
		int endX = startX + gridW;
		int row = tileY - gridOriginY;
		if (row > mapHeightTiles - gridH) {
			row = mapHeightTiles - gridH;
		}
		if (row < 0) {
			row = 0;
		}
		int endY = gridH + row;
		if (endX > mapWidthTiles) {
			endX = mapWidthTiles;
		}
		if (endY > mapHeightTiles) {
			endY = mapHeightTiles;
		}
		for (; row < endY; row++) {
			if (rowBuckets[row] != null) {
				ElementGroup bucket = rowBuckets[row];
				bucket.id = 0;
				for (int b = 0; b < bucket.cells.length; b++) {
					if (bucket.cells[b].left >= startX) {
						for (; b < bucket.cells.length && bucket.cells[b].left < endX; b++) {
							switch (bucket.cells[b].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[b]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[b]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[b]), false);
									break;
								default:
									break;
							}
						}
						if (b == bucket.cells.length) {
							bucket.id = (short) (b - 1);
							break;
						}
						bucket.id = (short) b;
						break;
					}
				}
			}
		}
		game.resetView();
		this.cameraX = touchX;
		cameraY = touchY;
		targetX = touchTargetX;
		targetY = touchTargetY;
		pendingCount = 0;
		for (int i = 0; i < gridH; i++) {
			for (int j = 0; j < gridW; j++) {
				if (unitGridA[j][i] != null) {
					for (Unit actor = unitGridA[j][i]; actor != null; actor = (Unit) actor.parent) {
						// loadFrame is called only for kind -2 sprites whose originX is at least
						// cameraX - mapViewW and whose originY is at most targetY + mapViewH.
						if (actor.kind == -2 && this.cameraX - ((TimedSprite) actor).originX <= mapViewW
								&& ((TimedSprite) actor).originY - targetY <= mapViewH) {
							((TimedSprite) actor).loadFrame();
						}
					}
				}
				if (unitGridB[j][i] != null) {
					for (Unit actor = unitGridB[j][i]; actor != null; actor = (Unit) actor.parent) {
						if (actor.kind == -2 && this.cameraX - ((TimedSprite) actor).originX <= mapViewW
								&& ((TimedSprite) actor).originY - targetY <= mapViewH) {
							((TimedSprite) actor).loadFrame();
						}
					}
				}
			}
		}
		animator.setMax(pendingCount);
		placeUnit(game);
		int waited = 0;
		while (pendingCount > 0 && ++waited < 600) {
			animator.setValue(pendingCount);
			sleepQuietly(50);
		}
		animator.setValue(0);
		sleepQuietly(100);
	}

	/**
	 * Clears a single ring column and row at the half-view edge left behind by a move: fromX -
	 * halfViewX for dx > 0, halfViewX + fromX for dx < 0, skipped when that edge is outside the
	 * map. As in scrollGridRows, uid-0 units stay and walkable follows the cell head's kind.
	 */
	final void clearWrappedEdges(short fromX, short fromY, short dx, short dy) {
		short col;
		if (dx > 0) {
			short edge = (short) (fromX - halfViewX);
			if (edge >= 0) {
				col = (short) (edge % gridW);
			} else {
				col = -1;
			}
		} else if (dx < 0) {
			short edge = (short) (halfViewX + fromX);
			if (edge < mapWidthTiles) {
				col = (short) (edge % gridW);
			} else {
				col = -1;
			}
		} else {
			col = -1;
		}
		short row;
		if (dy > 0) {
			short edge = (short) (fromY - halfViewY);
			if (edge >= 0) {
				row = (short) (edge % gridH);
			} else {
				row = -1;
			}
		} else if (dy < 0) {
			short edge = (short) (halfViewY + fromY);
			if (edge < mapHeightTiles) {
				row = (short) (edge % gridH);
			} else {
				row = -1;
			}
		} else {
			row = -1;
		}
		if (col != -1) {
			synchronized (unitGridA) {
				for (int i = 0; i < gridH; i++) {
					Unit unit = unitGridA[col][i];
					if (unit != null) {
						if (unit.kind == 0 || unit.kind == 1) {
							game.walkable[unit.offsetX][unit.offsetY] = 0;
						}
						Unit prev = null;
						while (unit != null) {
							if (unit.uid != 0L) {
								unit.dispose();
								if (prev != null) {
									prev.parent = unit.parent;
								} else {
									unitGridA[col][i] = (Unit) unit.parent;
								}
								unit = (Unit) unit.parent;
								continue;
							}
							Unit nextUnit = (Unit) unit.parent;
							prev = unit;
							unit = nextUnit;
						}
					}
				}
			}
		}
		if (row != -1) {
			synchronized (unitGridA) {
				for (int i = 0; i < gridW; i++) {
					Unit unit = unitGridA[i][row];
					if (unit != null) {
						if (unit.kind == 0 || unit.kind == 1) {
							game.walkable[unit.offsetX][unit.offsetY] = 0;
						}
						Unit prev = null;
						while (unit != null) {
							if (unit.uid != 0L) {
								unit.dispose();
								if (prev != null) {
									prev.parent = unit.parent;
								} else {
									unitGridA[i][row] = (Unit) unit.parent;
								}
								unit = (Unit) unit.parent;
								continue;
							}
							Unit nextUnit = (Unit) unit.parent;
							prev = unit;
							unit = nextUnit;
						}
					}
				}
			}
		}
	}

	/**
	 * Packet layout: known tile at 4 and 6, uid at 8, target tile at 16 and 18, direction at 20.
	 * Targets outside the near view remove the unit; otherwise the monster queues the move. An
	 * unknown uid is answered with sendTimedByte(uid, 1).
	 */
	public final void handleUnitMove(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short toX = GameConnection.readShort(data, 16);
		short toY = GameConnection.readShort(data, 18);
		short dir = GameConnection.readShort(data, 20);
		if (!isNearView(toX, toY)) {
			removeUnitById(uid, x, y);
		} else {
			BattleUnit monster = (BattleUnit) findUnitById(uid, x, y);
			if (monster != null) {
				monster.queueAction(toX, toY, dir);
				// If this monster (hidden 5) is the one game.questTracker follows, its new tile is
				// recorded and, when it is on the tracked map within valueF and valueG tiles of
				// (valueD, valueE), a routed packet is sent.
				if (monster.hidden == 5 && game.questTracker != null) {
					SpriteRecord tracker = game.questTracker;
					if (tracker.timestamp == monster.uid) {
						tracker.valueB = toX;
						tracker.valueC = toY;
						tracker.flag = false;
						if ((game.mapId & 0xffff) == tracker.valueH && Math.abs(toX - tracker.valueD) <= tracker.valueF
								&& Math.abs(toY - tracker.valueE) <= tracker.valueG) {
							GameScene2.connection.sendRoutedPacket(tracker.valueI, tracker.valueJ, (byte) 0, null);
						}
					}
				}
			} else {
				GameScene2.connection.sendTimedByte(uid, (byte) 1);
			}
		}
	}

	// 重建视窗，已存在的单位不再重复加载
	final void reloadGridWindow(short tileX, short tileY) {
		// Like refreshGridWindow, but before building a unit it looks only at the head of the
		// record's ring cell: unitGridB for layers 0 and 1, unitGridA for item layers. The first
		// record judged present ends that row's scan and leaves the cursor there; records of any
		// other layer count as present.
		int startX = tileX - gridOriginX;
		if (startX > mapWidthTiles - gridW) {
			startX = mapWidthTiles - gridW;
		}
		if (startX < 0) {
			startX = 0;
		}
		int endX = startX + gridW;
		int row = tileY - gridOriginY;
		if (row > mapHeightTiles - gridH) {
			row = mapHeightTiles - gridH;
		}
		if (row < 0) {
			row = 0;
		}
		int endY = gridH + row;
		if (endX > mapWidthTiles) {
			endX = mapWidthTiles;
		}
		if (endY > mapHeightTiles) {
			endY = mapHeightTiles;
		}
		for (; row < endY; row++) {
			if (rowBuckets[row] != null) {
				ElementGroup bucket = rowBuckets[row];
				bucket.id = 0;
				for (int b = 0; b < bucket.cells.length; b++) {
					if (bucket.cells[b].left >= startX) {
						for (; b < bucket.cells.length && bucket.cells[b].left < endX; b++) {
							FrameBox record = bucket.cells[b];
							short gx = (short) (record.left % gridW);
							short gy = (short) (record.top % gridH);
							boolean exists;
							switch (record.layer) {
								case 0:
								case 1:
									{
										Unit unit = unitGridB[gx][gy];
										exists = unit != null && (unit.triggerId != record.spacing || record.flipX == unit.state);
										break;
									}
								case 2:
								case 3:
								case 6:
									{
										Unit unit = unitGridA[gx][gy];
										exists = unit != null && unit.triggerId == ((PlayerRecord) record).levelC;
										break;
									}
								default:
									exists = true;
									break;
							}
							if (exists) {
								break;
							}
							switch (bucket.cells[b].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[b]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[b]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[b]), false);
									break;
								default:
									break;
							}
						}
						if (b == bucket.cells.length) {
							bucket.id = (short) (b - 1);
							break;
						}
						bucket.id = (short) b;
						break;
					}
				}
			}
		}
		game.resetView();
		this.cameraX = touchX;
		cameraY = touchY;
		targetX = touchTargetX;
		targetY = touchTargetY;
		pendingCount = 0;
		for (int i = 0; i < gridH; i++) {
			for (int j = 0; j < gridW; j++) {
				if (unitGridA[j][i] != null) {
					for (Unit actor = unitGridA[j][i]; actor != null; actor = (Unit) actor.parent) {
						if (actor.kind == -2 && this.cameraX - ((TimedSprite) actor).originX <= mapViewW
								&& ((TimedSprite) actor).originY - targetY <= mapViewH) {
							((TimedSprite) actor).loadFrame();
						}
					}
				}
				if (unitGridB[j][i] != null) {
					for (Unit actor = unitGridB[j][i]; actor != null; actor = (Unit) actor.parent) {
						if (actor.kind == -2 && this.cameraX - ((TimedSprite) actor).originX <= mapViewW
								&& ((TimedSprite) actor).originY - targetY <= mapViewH) {
							((TimedSprite) actor).loadFrame();
						}
					}
				}
			}
		}
		animator.setMax(pendingCount);
		placeUnit(game);
		int waited = 0;
		while (pendingCount > 0 && ++waited < 600) {
			animator.setValue(pendingCount);
			sleepQuietly(50);
		}
		animator.setValue(0);
		sleepQuietly(100);
	}

	/**
	 * Single-step variant: clears one whole ring column and/or row (both grids, all units) at the
	 * leaving edge, then loads only records whose left equals the entering column, or the single
	 * entering row. Edges at or beyond the map are skipped.
	 */
	final void clearGridEdges(short fromX, short fromY, short dx, short dy) {
		short loadCol;
		short clearCol;
		if (dx > 0) {
			loadCol = (short) (gridW + fromX - gridOriginX);
			short viewLeftEdge = (short) (fromX - gridOriginX);
			if (loadCol >= mapWidthTiles) {
				loadCol = -1;
				clearCol = -1;
			} else if (viewLeftEdge < 0) {
				loadCol = -1;
				clearCol = -1;
			} else {
				clearCol = (short) (viewLeftEdge % gridW);
			}
		} else if (dx < 0) {
			loadCol = (short) (fromX - gridOriginX - 1);
			short viewRightEdge = (short) (gridW + fromX - gridOriginX - 1);
			if (loadCol < 0) {
				loadCol = -1;
				clearCol = -1;
			} else if (viewRightEdge >= mapWidthTiles) {
				loadCol = -1;
				clearCol = -1;
			} else {
				clearCol = (short) (viewRightEdge % gridW);
			}
		} else {
			loadCol = -1;
			clearCol = -1;
		}
		short clearRow;
		short loadRow;
		if (dy > 0) {
			loadRow = (short) (gridH + fromY - gridOriginY);
			short viewTopEdge = (short) (fromY - gridOriginY);
			if (loadRow >= mapHeightTiles) {
				clearRow = -1;
				loadRow = -1;
			} else if (viewTopEdge < 0) {
				clearRow = -1;
				loadRow = -1;
			} else {
				clearRow = (short) (viewTopEdge % gridH);
			}
		} else if (dy < 0) {
			loadRow = (short) (fromY - gridOriginY - 1);
			short viewBottomEdge = (short) (gridH + fromY - gridOriginY - 1);
			if (loadRow < 0) {
				clearRow = -1;
				loadRow = -1;
			} else if (viewBottomEdge >= mapHeightTiles) {
				clearRow = -1;
				loadRow = -1;
			} else {
				clearRow = (short) (viewBottomEdge % gridH);
			}
		} else {
			clearRow = -1;
			loadRow = -1;
		}
		if (clearCol != -1) {
			synchronized (unitGridA) {
				for (int i = 0; i < gridH; i++) {
					Unit actor = unitGridA[clearCol][i];
					if (actor != null) {
						unitGridA[clearCol][i] = null;
						for (; actor != null; actor = (Unit) actor.parent) {
							actor.dispose();
						}
					}
				}
			}
			synchronized (unitGridB) {
				for (int i = 0; i < gridH; i++) {
					Unit actor = unitGridB[clearCol][i];
					if (actor != null) {
						unitGridB[clearCol][i] = null;
						for (; actor != null; actor = (Unit) actor.parent) {
							actor.dispose();
						}
					}
				}
			}
		}
		if (clearRow != -1) {
			synchronized (unitGridA) {
				for (int i = 0; i < gridW; i++) {
					Unit actor = unitGridA[i][clearRow];
					if (actor != null) {
						unitGridA[i][clearRow] = null;
						for (; actor != null; actor = (Unit) actor.parent) {
							actor.dispose();
						}
					}
				}
			}
			synchronized (unitGridB) {
				for (int i = 0; i < gridW; i++) {
					Unit actor = unitGridB[i][clearRow];
					if (actor != null) {
						unitGridB[i][clearRow] = null;
						for (; actor != null; actor = (Unit) actor.parent) {
							actor.dispose();
						}
					}
				}
			}
		}
		if (loadCol != -1) {
			short rowStart;
			short rowEnd;
			if (dy > 0) {
				rowStart = (short) (fromY - gridOriginY + 1);
				if (rowStart < 0) {
					rowStart = 0;
				}
				if (rowStart > mapHeightTiles - gridH) {
					rowStart = (short) (mapHeightTiles - gridH);
				}
				short rowTo = (short) (fromY - gridOriginY);
				if (rowTo < 0) {
					rowTo = 0;
				}
				rowEnd = (short) ((rowTo > mapHeightTiles - gridH ? (short) (mapHeightTiles - gridH) : rowTo) + gridH);
			} else {
				rowStart = (short) (fromY - gridOriginY);
				if (rowStart < 0) {
					rowStart = 0;
				}
				if (rowStart > mapHeightTiles - gridH) {
					rowStart = (short) (mapHeightTiles - gridH);
				}
				short rowTo = (short) (fromY - gridOriginY + dy);
				if (rowTo < 0) {
					rowTo = 0;
				}
				rowEnd = (short) ((rowTo > mapHeightTiles - gridH ? (short) (mapHeightTiles - gridH) : rowTo) + gridH);
			}
			for (int row = rowStart; row < rowEnd; row++) {
				if (rowBuckets[row] != null) {
					ElementGroup bucket = rowBuckets[row];
					int index;
					short cursor = (short) (index = bucket.id);
					for (; index < bucket.cells.length && bucket.cells[index].left <= loadCol; index++) {
						if (bucket.cells[index].left == loadCol) {
							switch (bucket.cells[index].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[index]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[index]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[index]), false);
									break;
								default:
									break;
							}
						}
					}
					int back;
					for (back = (short) (cursor - 1); back >= 0 && bucket.cells[back].left >= loadCol; back--) {
						if (bucket.cells[back].left == loadCol) {
							switch (bucket.cells[back].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[back]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[back]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[back]), false);
									break;
								default:
									break;
							}
						}
					}
					if (back < 0) {
						bucket.id = 0;
					} else {
						bucket.id = (short) back;
					}
				}
			}
		}
		if (loadRow != -1) {
			short colFrom = (short) (fromX - gridOriginX + dx);
			if (colFrom < 0) {
				colFrom = 0;
			}
			if (colFrom > mapWidthTiles - gridW) {
				colFrom = (short) (mapWidthTiles - gridW);
			}
			short colTo = (short) (gridW + colFrom);
			if (rowBuckets[loadRow] != null) {
				ElementGroup bucket = rowBuckets[loadRow];
				bucket.id = 0;
				for (int index = 0; index < bucket.cells.length; index++) {
					if (bucket.cells[index].left >= colFrom) {
						for (; index < bucket.cells.length && bucket.cells[index].left < colTo; index++) {
							switch (bucket.cells[index].layer) {
								case 0:
									addUnit(new TimedSprite(this, bucket.cells[index]), false);
									break;
								case 1:
									addUnit(new TimedSprite(this, bucket.cells[index]), true);
									break;
								case 2:
								case 3:
								case 6:
									addUnit(new NpcSprite(this, (PlayerRecord) bucket.cells[index]), false);
									break;
								default:
									break;
							}
						}
						// Returning here ends the method, since loading the entering row is its
						// last step.
						if (index == bucket.cells.length) {
							bucket.id = (short) (index - 1);
							return;
						}
						bucket.id = (short) index;
						return;
					}
				}
			}
		}
	}

	/**
	 * Removes an effect identified by kind and stackKey (offsets 16 and 18) from the unit's effect
	 * list and from the HUD frame showing it: mapCamera for the player, hudPanels[0] when it is
	 * showing this unit.
	 */
	public final void handleUnitInfo(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short kind = GameConnection.readShort(data, 16);
		short stackKey = GameConnection.readShort(data, 18);
		if (uid == game.uid) {
			removeActor(game.ownActorList, kind, stackKey);
			game.mapCamera.removeEntry(kind, stackKey);
		} else {
			Unit entity = findUnitById(uid, x, y);
			if (entity != null) {
				if (game.hudPanels[0] != null && game.hudPanels[0].pendingEvent == entity) {
					game.hudPanels[0].removeEntry(kind, stackKey);
				}
				if (entity.kind == 1) {
					removeActor(((BattleUnit) entity).stats, kind, stackKey);
				} else if (entity.kind == 0) {
					removeActor(((TileWalker) entity).drawBuffer, kind, stackKey);
				}
			}
		}
	}

	/**
	 * Skill id at 4, uid at 8, tile at 16 and 18; the unit found is treated as a BattleUnit.
	 */
	public final void handleUnitTarget(byte[] data) {
		short skillId = GameConnection.readShort(data, 4);
		Unit entity = findUnitById(GameConnection.readLong(data, 8), GameConnection.readShort(data, 16), GameConnection.readShort(data, 18));
		if (entity != null) {
			((BattleUnit) entity).setSkillId(skillId);
		}
	}

	/**
	 * The shorts at 18, 20 and 22 are read and ignored; rank, level and suit type at 24..26 update
	 * the player or another walker.
	 */
	public final void handleUnitStatus(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short id = GameConnection.readShort(data, 16);
		GameConnection.readShort(data, 18);
		GameConnection.readShort(data, 20);
		GameConnection.readShort(data, 22);
		byte rank = data[24];
		byte level = data[25];
		byte suitType = data[26];
		if (uid == game.uid) {
			game.rank = rank;
			game.level = level;
			game.setAnimation(id, suitType);
		} else {
			Unit entity = findUnitById(uid, x, y);
			if (entity != null) {
				TileWalker walker = (TileWalker) entity;
				walker.renderLayer = rank;
				walker.level = level;
				walker.setAnimation(id, suitType);
			}
		}
	}

	/**
	 * Action id at 16; an id of 0 is replaced according to data[18]: 0 gives 5801 or 5802 and 2
	 * gives 5803 or 5804 (the higher one for job type or variant 2), 1 gives 5805 + data[19], e.g.
	 * 3 gives 5808. The player plays it, other walkers get it through postMessage.
	 */
	public final void handleUnitHp(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short id = GameConnection.readShort(data, 16);
		if (uid == game.uid) {
			if (id == 0) {
				switch (data[18]) {
					case 0:
						id = game.jobType == 2 ? (short) 5802 : (short) 5801;
						break;
					case 1:
						id = (short) (data[19] + 5805);
						break;
					case 2:
						id = game.jobType == 2 ? (short) 5804 : (short) 5803;
						break;
					default:
						break;
				}
			}
			game.playAction(id);
		} else {
			Unit entity = findUnitById(uid, x, y);
			if (entity != null) {
				TileWalker walker = (TileWalker) entity;
				if (id == 0) {
					switch (data[18]) {
						case 0:
							if (walker.variant == 2) {
								id = 5802;
								break;
							}
							id = 5801;
							break;
						case 1:
							id = (short) (data[19] + 5805);
							break;
						case 2:
							if (walker.variant == 2) {
								id = 5804;
								break;
							}
							id = 5803;
							break;
						default:
							break;
					}
				}
				walker.postMessage(id);
			}
		}
	}

	/**
	 * For another walker data[16] indexes GameConstants.qualityColors for its label colour; for
	 * the player it is passed to setFaceState.
	 */
	public final void handleUnitDirection(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		byte dir = data[16];
		if (game.uid == uid) {
			game.setFaceState(dir);
		} else {
			TileWalker walker = (TileWalker) findUnitById(uid, x, y);
			if (walker != null) {
				walker.labelColor = GameConstants.qualityColors[dir];
			}
		}
	}

	/**
	 * Builds a TimedEffect from the packet and picks the list it joins by uid: 0 the global
	 * rootActor list; 1..255 an item id, looked up as a kind-2 unit at (tileX, tileY); the
	 * player's uid the player's own list; other uids the walker's drawBuffer or the monster's
	 * stats. Packets whose owner is not found are dropped.
	 */
	public final void handleSpawnMonster(byte[] data) {
		Unit sender = null;
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short effectId = GameConnection.readShort(data, 16);
		byte layer = data[18];
		byte speed = data[19];
		short w = GameConnection.readShort(data, 20);
		short h = GameConnection.readShort(data, 22);
		short tileX = GameConnection.readShort(data, 24);
		short tileY = GameConnection.readShort(data, 26);
		int id = GameConnection.readIntLittleEndian(data, 28);
		int delay = GameConnection.readIntLittleEndian(data, 32);
		byte mode = data[36];
		byte direction = data[37];
		byte step = data[38];
		byte moveState = data[39];
		byte flag = data[40];
		TimedEffect spawner;
		if (uid == 0L) {
			spawner = rootActor;
		} else if (uid <= 255L) {
			short itemId = (short) uid;
			sender = tileX >= 0 && tileY >= 0 ? unitGridA[tileX % gridW][tileY % gridH] : null;
			while (true) {
				if (sender == null) {
					sender = null;
					break;
				}
				if (sender.kind == 2 && sender.triggerId == itemId) {
					break;
				}
				sender = (Unit) sender.parent;
			}
			if (sender == null) {
				return;
			}
			spawner = ((NpcSprite) sender).effects;
		} else if (uid == game.uid) {
			sender = game;
			spawner = game.ownActorList;
		} else {
			sender = findUnitById(uid, tileX, tileY);
			if (sender == null) {
				return;
			}
			spawner = sender.kind == 0 ? ((TileWalker) sender).drawBuffer : ((BattleUnit) sender).stats;
		}
		TimedEffect frameUnit = new TimedEffect(sender, id, delay, effectId, x, y, w, h, layer, speed, mode, flag);
		frameUnit.linkId = direction;
		frameUnit.cellX = step;
		frameUnit.cellY = moveState;
		insertActor(spawner, frameUnit, delay); //插入排序至上级处理图形上
		// x and y also serve as the kind and stack key under which handleUnitInfo later removes
		// the HUD entry.
		showBuff(sender, effectId, x, y, delay);
	}

	/** An effect (buff) on the player or on its target also shows in that unit's HUD frame until it ends or is removed (handleUnitInfo). */
	private void showBuff(Unit unit, short effectId, short kind, short stackKey, int duration) {
		ChallengeScreen frame = unit == game ? game.mapCamera : (game.hudPanels[0] != null && unit != null && game.hudPanels[0].pendingEvent == unit ? game.hudPanels[0] : null);
		if (frame == null) {
			return;
		}
		TimedPoint point = new TimedPoint();
		point.posX = kind;
		point.posY = stackKey;
		// Expiry: a positive duration means now + duration; below -1 its magnitude is used (-3000
		// gives now + 3000); 0 and -1 never expire.
		point.timeStamp = duration > 0 ? System.currentTimeMillis() + duration : (duration < -1 ? System.currentTimeMillis() - duration : Long.MAX_VALUE);
		frame.addEntry(effectId, point);
	}

	/**
	 * Packet layout: layer at 4, sub-type at 5, number at 6, an int at 8 that is skipped, uid at
	 * 12, tile at 20 and 22. Boxes in the near view become NpcSprite units whose kind is set to
	 * the layer.
	 */
	public final void handleSpawnBox(byte[] data) {
		PlayerRecord box = new PlayerRecord();
		box.layer = data[4];//主类型
		byte type = box.layer;
		box.flipX = data[5];//子类型
		box.spacing = GameConnection.readShort(data, 6);// 编号
		GameConnection.readIntLittleEndian(data, 8);
		box.timeA = GameConnection.readLong(data, 12);
		box.left = GameConnection.readShort(data, 20);
		box.top = GameConnection.readShort(data, 22);
		box.flipY = 0;
		box.name = "箱子";
		box.levelC = 0;
		box.levelD = box.spacing;
		box.levelA = 3;
		box.levelB = 6;
		if (isNearView(box.left, box.top)) {
			Unit npc = new NpcSprite(this, box);
			npc.kind = box.layer;
			placeUnit(npc);
			((NpcSprite) npc).requestLoad();
			((NpcSprite) npc).inRange = true;
		}
	}

	/**
	 * The player jumps whatever data[20] holds; other units are moved only to destinations inside
	 * the map, sent message -39 and, if game was targeting them, untargeted.
	 */
	public final void handleUnitJump(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short toX = GameConnection.readShort(data, 16);
		short toY = GameConnection.readShort(data, 18);
		if (data[20] == 0 && uid == game.uid) {
			game.jumpTo(x, y, toX, toY);
		} else if (uid == game.uid) {
			game.jumpTo(x, y, toX, toY);
		} else if (toX >= 0 && toX < mapWidthTiles && toY >= 0 && toY < mapHeightTiles) {
			Unit entity = moveUnit(uid, x, y, toX, toY);
			if (entity != null) {
				entity.handleMessage(toX, toY, -39, 0, null);
				if (game.target == entity) {
					game.clearTarget();
				}
			}
		}
	}

	/**
	 * uid at 4 and tile at 12 and 14; the unit is removed from the grid.
	 */
	public final void handleTeleport(byte[] data) {
		removeUnitById(GameConnection.readLong(data, 4), GameConnection.readShort(data, 12), GameConnection.readShort(data, 14));
	}

	public final void handleUnitFlag(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		byte flag = data[16];
		Unit entity = findUnitById(uid, x, y);
		if (entity != null) {
			entity.marked = flag == 1;
		}
	}

	/**
	 * Record fields are reused as packet slots: x the frame set id, y and width the caster's tile,
	 * startTime the caster uid, endTime the target uid, height and dx the target tile, dy the time
	 * subtracted from 700 ms. The player's own casts are ignored here.
	 */
	public final void handleSkillCast(byte[] data) {
		Record record = new Record();
		record.x = GameConnection.readShort(data, 4);
		record.y = GameConnection.readShort(data, 6);
		record.width = GameConnection.readShort(data, 8);
		record.height = GameConnection.readShort(data, 10);
		record.dx = GameConnection.readShort(data, 12);
		record.dy = GameConnection.readShort(data, 14);
		record.startTime = GameConnection.readLong(data, 16);
		record.endTime = GameConnection.readLong(data, 24);
		record.flags0 = data[32];
		record.flags3 = data[33];
		record.flags1 = data[34];
		record.flags2 = data[35];
		if (game.uid != record.startTime) {
			Unit entity = findUnitById(record.startTime, record.y, record.width);
			if (entity != null) {
				if (record.flags1 == 1) {
					((BattleUnit) entity).onSkillHit(record);
				} else {
					TileWalker clientActor = (TileWalker) entity;
					if (clientActor.stage != 1) {// 人物已死亡不构建特效
						// A cached frame set for a different id is released first so the new one
						// can be requested; if neither exists afterwards the cast is dropped.
						if (clientActor.frameSet != null && clientActor.frameSet.triggerId != record.x) {
							SpriteLoader.cache.releaseSprite(clientActor.extraRequest);
							clientActor.frameSet = null;
							clientActor.extraRequest = null;
						}
						if (clientActor.frameSet == null) {
							clientActor.extraRequest = SpriteLoader.loadFrameSet(record.x);
							if (clientActor.extraRequest == null) {
								if (clientActor.frameSet == null) {
									return;
								}
							} else {
								clientActor.frameSet = (SpriteLayer) clientActor.extraRequest.value;
							}
						}
						clientActor.flags7 = record.flags0;
						clientActor.partner = clientActor.game.findUnitById(record.endTime, record.height, record.dx);
						// E.g. dy 100 leaves 600 ms for the animation; with 6 frames in that
						// animation each frame lasts 100 ms.
						int duration = 700 - record.dy;
						if (record.flags0 > 1 && clientActor.partner != null && clientActor.partner.stage != 1) {
							new FightEffect(clientActor, clientActor.game, clientActor.partner, clientActor.frameSet, (short) duration,
									clientActor.flags7);
						}
						clientActor.frameIndex = record.flags3;
						switch (clientActor.frameIndex) {
							case 2:
								clientActor.attackFrame = 0;
								break;
							case 3:
								clientActor.animFrame3 = 0;
								break;
							case 4:
								clientActor.animFrame4 = 0;
								break;
							case 5:
								clientActor.animFrame5 = 0;
								break;
							case 6:
								clientActor.animFrame6 = 0;
								break;
							case 7:
								clientActor.animFrame7 = 0;
								break;
							default:
								break;
						}
						// Faces the target tile through computeDirection.
						clientActor.hitboxIndex = computeDirection(clientActor.offsetX, clientActor.offsetY, record.height, record.dx);
						clientActor.timer2.time = System.currentTimeMillis();
						clientActor.timer2.index = duration / clientActor.frameCounts[clientActor.frameIndex];
						clientActor.game.requestRedraw();
					}
				}
			}
		}
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		// Order matters: the composed back buffer first, then global effects, then the touch
		// overlay on top.
		canvas.drawBitmap(backBitmap, 0.0F, 0.0F, null);
		drawActors(canvas, paint, rootActor);
		touchController.draw(canvas);
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		// Down and up go to onTouch with a pressed flag, move to onMove, other actions are
		// ignored; the event is always consumed.
		super.onTouchEvent(event);
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				touchController.onTouch(x, y, true);
				break;
			case MotionEvent.ACTION_UP:
				touchController.onTouch(x, y, false);
				break;
			case MotionEvent.ACTION_MOVE:
				touchController.onMove(x, y);
				break;
			default:
				break;
		}
		return true;
	}

	public final void handleAddActor(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		// For the player, effect 4408 joins its own list and a second owner-less effect joins
		// rootActor; another unit gets 4408 on its drawBuffer when it is a walker (kind 0) and on
		// its stats otherwise.
		if (uid == game.uid) {
			insertActor(game.ownActorList, new TimedEffect(game, 0, 0, (short) 4408, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 3, (byte) 2,
					(byte) 0, (byte) 0), 0);
			insertActor(rootActor, new TimedEffect(null, 0, 0, (short) 4422, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 0, (byte) 0,
					(byte) 0, (byte) 0), 0);
		} else {
			Unit actor = findUnitById(uid, x, y);
			if (actor != null) {
				if (actor.kind == 0) {
					insertActor(((TileWalker) actor).drawBuffer,
							new TimedEffect(actor, 0, 0, (short) 4408, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 3,
							(byte) 2, (byte) 0, (byte) 0), 0);
				} else {
					insertActor(((BattleUnit) actor).stats,
							new TimedEffect(actor, 0, 0, (short) 4408, (short) 0, (short) 0, (short) 0, (short) 0, (byte) 3,
							(byte) 2, (byte) 0, (byte) 0), 0);
				}
			}
		}
	}

	/**
	 * Action id at 16 is played by the player or posted to another walker.
	 */
	public final void handleRemoveActor(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		short action = GameConnection.readShort(data, 16);
		if (game.uid == uid) {
			game.playAction(action);
		} else {
			Unit entity = findUnitById(uid, x, y);
			if (entity != null) {
				((TileWalker) entity).postMessage(action);
			}
		}
	}

	/**
	 * data[4] is a count expected to be 1 (otherwise only a message is printed) and data[5]
	 * selects the format. Format 1 hands the packet to handleActorList with off 4, so the count is
	 * read at 4 and data[5] itself, the value 1, is taken as the record kind, i.e. a monster
	 * record.
	 */
	public final void handleRevive(byte[] data) {
		PlayerEntry info = new PlayerEntry();
		if (GameConnection.readUnsignedByte(data, 4) != 1) {
			System.out.println("复活包数量！= 1");
		}
		switch (data[5]) {
			case 0:
				{
					info.kind = data[6];
					info.levelA = GameConnection.readShort(data, 7);
					info.levelB = GameConnection.readShort(data, 9);
					info.levelC = GameConnection.readShort(data, 11);
					info.levelD = GameConnection.readShort(data, 13);
					info.levelE = GameConnection.readShort(data, 15);
					info.amount = GameConnection.readIntLittleEndian(data, 17);
					info.time = GameConnection.readLong(data, 21);
					info.name = GameConnection.readTerminatedString(data, 29, 18);
					info.countA = GameConnection.readShort(data, 47);
					info.countB = GameConnection.readShort(data, 49);
					info.flagA = data[58];
					info.flagB = data[59];
					info.flagC = data[60];
					info.flagD = data[61];
					info.flagE = data[62];
					info.flagF = data[65];
					// extraData holds flagF effect records of tileColumns bytes each, which
					// loadActorEffects reads 12 bytes at a time.
					info.extraData = new byte[(info.flagF & 0xff) * tileColumns];
					System.arraycopy(data, 66, info.extraData, 0, info.extraData.length);
					System.out.println("玩家 " + info.name + " 复活了");
					if (isNearView(info.countA, info.countB)) {
						if (game.uid == info.time) {
							game.revive(info);
							break;
						}
						Unit entity = findUnitById(info.time, info.countA, info.countB);
						if (entity != null) {
							TileWalker walker = (TileWalker) entity;
							walker.level = info.flagD;
							walker.renderLayer = info.flagE;
							walker.frameIndex = 0;
							// The walker's effect list is replaced with a fresh sentinel rather
							// than cleared, then rebuilt from the packet.
							walker.drawBuffer = new TimedEffect();
							loadActorEffects(walker, walker.drawBuffer, info.flagF, info.extraData, 0);
						}
					}
					break;
				}
			case 1:
				handleActorList(data, 4);
				break;
			default:
				break;
		}
	}

	@Override
	public final void run() {
		// Render thread body. Startup parses the bundled data, prepares local resources and starts
		// the network; the loop then redraws the map when needsRedraw is set, shows the loading
		// overlay while renderState is 2, and posts the back buffer whenever frameReady is set.
		byte[] data = gameData;
		if (data == null) {
			// Without the import data only a message is drawn and posted, and the thread ends.
			backCanvas.drawText("没有找到游戏导入文件！", 50.0F, screenHeight / 2, paint);
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				onDraw(canvas);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		} else {
			gameData = new byte[18];
			//将控制码数据写入内存
			System.arraycopy(data, 28, gameData, 0, 16);
			ResourceClient.loginToken = new byte[16];
			System.arraycopy(data, 44, ResourceClient.loginToken, 0, 16);
			debugLog = data[60] == 1;//是否打印Log信息
			fontSize = data[61];
			colorTop = data[62];
			colorBottom = data[63];
			resolutionLevel = data[64];
			int bestDiff = Integer.MAX_VALUE;//计算当前VIEW支持的分辨率级别
			// Level 0 means choose by width: the closest resolutionWidths entry wins (the first on
			// ties), then levels 3 and 4 become 5 and 6. E.g. width 1280 matches index 3, giving 3
			// and then 5; width 720 is 80 from both 800 and 640 and keeps index 0.
			if (resolutionLevel == 0) {
				for (int i = 0; i < resolutionWidths.length; i++) {
					if (Math.abs(resolutionWidths[i] - screenWidth) < bestDiff) {
						resolutionLevel = resolutionCodes[i];
						bestDiff = Math.abs(resolutionWidths[i] - screenWidth);
					}
				}
				if (resolutionLevel == 3) {
					resolutionLevel = 5;
				} else if (resolutionLevel == 4) {
					resolutionLevel = 6;
				}
			}
			fontSize = fontSizes[resolutionLevel];
			paint.setTextSize(fontSize);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			fontAscent = (short) (fontMetrics = paint.getFontMetrics()).ascent;
			// Line height and character width are stored scaled down, e.g. a 28-pixel line gives 3
			// and a 28-pixel glyph gives 7.
			fontLineHeight = (byte) ((fontLineHeightRaw = (byte) (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent)) / 8);
			fontCharWidth = (byte) Math.round((chineseCharWidth = (byte) Math.round(paint.measureText("测"))) / 4);
			HintThread.inputMode = data[65];
			MainUser.tileWidth = data[66];
			MainUser.tileHeight = data[67];
			// The tile size from the table replaces the one just read from offsets 66 and 67.
			MainUser.tileWidth = tileSizes[resolutionLevel][0];
			MainUser.tileHeight = tileSizes[resolutionLevel][1];
			int marginLeft = GameConnection.readShortBigEndian(data, 68);
			short marginRight = GameConnection.readShortBigEndian(data, 70);
			short marginTop = GameConnection.readShortBigEndian(data, 72);
			short marginBottom = GameConnection.readShortBigEndian(data, 74);
			// Grid size is the whole tiles on screen plus margins, e.g. 1280 × 720 at level 5 (36
			// × 18 tiles) gives 35 columns and 40 rows plus margins. gridW uses marginLeft before
			// the odd-column increment below, which only shifts the origin by one.
			gridW = (short) (marginLeft + marginRight + screenWidth / MainUser.tileWidth);// 获取地图画布宽度格子数
			gridH = (short) (marginBottom + marginTop + screenHeight / MainUser.tileHeight);// 获取地图画布高度格子数
			if (screenWidth / MainUser.tileWidth % 2 > 0) {
				marginLeft++;
				gridOriginX = (short) (marginLeft + screenWidth / MainUser.tileWidth / 2);
			} else {
				gridOriginX = (short) (marginLeft + screenWidth / MainUser.tileWidth / 2);
			}
			gridOriginY = (short) (screenHeight / MainUser.tileHeight / 2 + marginTop);
			mapViewW = (short) (MainUser.tileWidth * marginRight);// 地图视窗宽度
			mapViewH = (short) (MainUser.tileHeight * marginTop);// 地图视窗高度
			// Near-view half sizes are half the on-screen tiles plus 2, e.g. 35 / 2 + 2 = 19.
			halfViewX = (short) (screenWidth / MainUser.tileWidth / 2 + 2);
			halfViewY = (short) (screenHeight / MainUser.tileHeight / 2 + 2);
			this.unitGridA = new Unit[gridW][gridH];
			this.unitGridB = new Unit[gridW][gridH];
			// Three host:port strings follow in UTF-16, each taking 2 bytes per character plus a
			// 2-byte terminator, for GameConnection, SocketClient and ResourceClient in that
			// order.
			String string = GameConnection.readUnicodeZString(data, 76);
			String[] parts = string.split(":");
			GameConnection.serverHost = parts[0];
			GameConnection.serverPort = Integer.parseInt(parts[1]);
			int offset = 78;
			if (string != null) {
				offset = (short) (string.length() * 2 + 78);
			}
			String loginAddress = GameConnection.readUnicodeZString(data, offset);
			String[] loginParts = loginAddress.split(":");
			SocketClient.serverHosts = loginParts[0];
			SocketClient.serverPort = Integer.parseInt(loginParts[1]);
			offset += 2;
			int fileOffset = (short) offset;
			if (loginAddress != null) {
				fileOffset = (short) (fileOffset + loginAddress.length() * 2);
			}
			String fileAddress = GameConnection.readUnicodeZString(data, fileOffset);
			String[] fileParts = fileAddress.split(":");
			ResourceClient.serverHosts = fileParts[0];//扩展文件服务器
			ResourceClient.serverPort = Integer.parseInt(fileParts[1]);//扩展文件服务器端口
			fileOffset += 2;
			short pos = (short) fileOffset;
			if (fileAddress != null) {
				pos += fileAddress.length() * 2;
			}
			// Fixed fields after the strings: key byte, language, saved version, user id (then
			// replaced by the app's versionCode), screen scale and packet list A; packet list B
			// follows later.
			keyByte = data[pos++];//加密字节
			languageCode = data[pos++];
			ResourceClient.savedVersion = GameConnection.readIntBigEndian(data, pos);
			pos += 4;
			ResourceClient.userId = GameConnection.readIntBigEndian(data, pos);
			pos += 4;
			try {
				ResourceClient.userId = MainActivity.instance.getPackageManager().getPackageInfo(MainActivity.instance.getPackageName(), 0).versionCode;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			screenScale = GameConnection.readShortBigEndian(data, pos);
			pos += 2;
			short packetListA = GameConnection.readShortBigEndian(data, pos);
			pos += 2;
			// basePath/0.res is the local resource index: byte 0 a pending-copy flag, int saved
			// version at 3, int resolution at 7, short resource id at 11, byte type at 13, int
			// required version at 14, int last version at 18, followed by 11-byte asset entries.
			File file = new File(basePath + "/0.res");
			ResourceClient.lastResVersion = 0;
			boolean rebuild = true;
			boolean updateLaunched = false;
			if (file.exists()) {
				byte[] header = loadFileById(0, (byte) 0);//读取0号文件信息
				if (header.length > 22) {
					try {
						// Flag 1 (written before an APK install below) recopies the bundled assets
						// for this resolution without adding index entries, then clears the flag
						// on disk and in memory.
						if (header[0] == 1) {
							// Asset names start with a resolution digit; levels 5 and 6 reuse the
							// sets of 3 and 4, so level 5 matches names starting with '3'.
							char prefix = (char) ((resolutionLevel > 4 ? resolutionLevel - 2 : resolutionLevel) + 48);
							String[] dResList = assets.list("d");
							for (int i = 0; i < dResList.length; i++) {
								if (!dResList[i].equals("0.d") && dResList[i].charAt(0) == prefix) {
									copyAssetToFile("d/" + dResList[i], null, (byte) 9, true);
								}
							}
							String[] rResList = assets.list("r");
							for (int i = 0; i < rResList.length; i++) {
								if (rResList[i].charAt(0) == prefix) {
									copyAssetToFile("r/" + rResList[i], null, (byte) 13, true);
								}
							}
							String[] gResList = assets.list("g");
							for (int i = 0; i < gResList.length; i++) {
								if (gResList[i].charAt(0) == prefix) {
									copyAssetToFile("g/" + gResList[i], null, (byte) 10, true);
								}
							}
							String[] mResList = assets.list("Music");
							for (int i = 0; i < mResList.length; i++) {
								copyAssetToFile("Music/" + mResList[i], null, (byte) 11, false);
							}
							String[] oggResList = assets.list("ogg");
							for (int i = 0; i < oggResList.length; i++) {
								copyAssetToFile("ogg/" + oggResList[i], null, (byte) 12, false);
							}
							RandomAccessFile resFile = new RandomAccessFile(new File(basePath + "/0.res"), "rw");
							resFile.seek(0L);
							resFile.writeByte(0);
							resFile.close();
							header[0] = 0;
						}
						// A different stored resolution deletes the index, so rebuild stays true
						// and the index is recreated below.
						if (GameConnection.readIntBigEndian(header, 7) != resolutionLevel) {
							deleteFiles(new File(basePath + "/0.res"));
						} else {
							int requiredVersion = GameConnection.readIntBigEndian(header, 14);
							boolean loadHeader = true;
							// An app older than the required version, with a downloaded 0.apk
							// present, sets the pending-copy flag, starts the install and exits
							// the process.
							if (ResourceClient.userId < requiredVersion) {
								file = new File(basePath + dirNames[1] + "0.apk");
								if (file.exists()) {
									RandomAccessFile resFile = new RandomAccessFile(new File(basePath + "/0.res"), "rw");
									resFile.seek(0L);
									resFile.writeByte(1);
									resFile.close();
									MainActivity.instance.installApk(file);
									System.exit(0);
									updateLaunched = true;
									loadHeader = false;
								}
							}
							if (loadHeader) {
								ResourceClient.resId = GameConnection.readShortBigEndian(header, 11);
								ResourceClient.resType = header[13];
								ResourceClient.lastResVersion = GameConnection.readIntBigEndian(header, 18);
								ResourceClient.savedVersion = GameConnection.readIntBigEndian(header, 3);
								rebuild = false;
							}
						}
					} catch (Exception e) {
						// 读取失败时重新生成资源索引
					}
				}
			}
			if (!updateLaunched) {
				// Rebuild writes a 22-byte header holding only the current resolution, then copies
				// every matching asset and appends its index entry.
				if (rebuild) {
					byte[] header = new byte[22];
					ResourceClient.savedVersion = 0;
					GameConnection.writeShortBigEndian((short) 0, header, 0);
					header[2] = 0;
					GameConnection.writeIntBigEndian(0, header, 3);
					GameConnection.writeIntBigEndian((int) resolutionLevel, header, 7);
					GameConnection.writeShortBigEndian((short) 0, header, 11);
					header[13] = 0;
					GameConnection.writeIntBigEndian(0, header, 14);
					GameConnection.writeIntBigEndian(0, header, 18);
					DataOutputStream output = null;
					try {
						file.createNewFile();
						output = new DataOutputStream(new FileOutputStream(file));
						output.write(header);
						String[] dResList = assets.list("d");
						char prefix = (char) ((resolutionLevel > 4 ? resolutionLevel - 2 : resolutionLevel) + 48);
						for (int i = 0; i < dResList.length; i++) {
							if (!dResList[i].equals("0.d") && dResList[i].charAt(0) == prefix) {
								copyAssetToFile("d/" + dResList[i], output, (byte) 9, true);
							}
						}
						String[] rResList = assets.list("r");
						for (int i = 0; i < rResList.length; i++) {
							if (rResList[i].charAt(0) == prefix) {
								copyAssetToFile("r/" + rResList[i], output, (byte) 13, true);
							}
						}
						String[] gResList = assets.list("g");
						for (int i = 0; i < gResList.length; i++) {
							if (gResList[i].charAt(0) == prefix) {
								copyAssetToFile("g/" + gResList[i], output, (byte) 10, true);
							}
						}
						String[] mResList = assets.list("Music");
						for (int i = 0; i < mResList.length; i++) {
							copyAssetToFile("Music/" + mResList[i], output, (byte) 11, false);
						}
						String[] oggResList = assets.list("ogg");
						for (int i = 0; i < oggResList.length; i++) {
							copyAssetToFile("ogg/" + oggResList[i], output, (byte) 12, false);
						}
						output.close();
					} catch (Exception e) {
						if (output != null) {
							try {
								output.close();
							} catch (IOException x) {
								e.printStackTrace(System.err);
							}
						}
						e.printStackTrace(System.err);
					}
				}
				spawnEffect(73, (byte) 1, (byte) -21, engine, (short) 1);
				SoundManager.instance = new SoundManager();
				// SystemSet bytes: 0 mutes music, 1 mutes sound effects, 2 equal to 0 keeps the
				// screen on, 3 picks the move threshold 15, 8 or 4.
				byte[] settings = GameConnection.readFile("SystemSet");//读取系统设置
				if (settings != null) {
					if (settings[0] == 1) {
						SoundManager.instance.musicMuted = true;//静音开关音乐
					}
					if (settings[1] == 1) {
						SoundManager.instance.soundMuted = true;//静音开关音效
					}
					if (settings[2] == 0) {
						MainActivity.instance.keepScreenOn(true);//屏幕常亮
					}
					switch (settings[3]) {
						case 0:
							HintThread.moveThreshold = 15;//慢
							break;
						case 1:
							HintThread.moveThreshold = 8;//中
							break;
						case 2:
							HintThread.moveThreshold = 4;//快
							break;
						default:
							break;
					}
				}
				SoundManager.setMusic((short) 1);
			}
			short packetListB = GameConnection.readShortBigEndian(data, pos);
			touchController.setBaseTile((byte) 3);
			this.animator = new ProgressBarView();
			sleepQuietly(500);
			// Plays the startup animation from the data after packet list B, blocking until it
			// ends, before the network threads start.
			loadRuntimeData(data, (short) (pos + 2));
			GameScene2.loginClient.start();
			GameScene2.connection.start();
			touchController.setTouch(screenWidth / 2, screenHeight / 2);//设置TouchX和TouchY为中点变量
			touchController.setBaseTile((byte) 0);
			ResourceUpdater.start(packetListA, packetListB);
			needsRedraw = false;
			firstFrame = true;
			Canvas canvas = null;
			int gridStartX = 0;
			int gridStartY = 0;
			while (running) {
				try {
					if (needsRedraw) {
						int phase;
						short playerX;
						short playerY;
						// Snapshot under the touch lock: a pending camera (touchState 1) is
						// adopted and switches this frame to phase 1; touchState becomes -1 so a
						// newer touch during drawing can be detected.
						synchronized (touchController) {
							if (touchState == 1) {
								this.cameraX = touchX;
								cameraY = touchY;
								targetX = touchTargetX;
								targetY = touchTargetY;
								phase = 1;
							} else {
								phase = 0;
							}
							touchState = -1;
							playerX = game.tileX;
							playerY = game.tileY;
						}
						// Visible tile range from the camera rectangle, with the end clamped to
						// the map. E.g. tileW 36 and cameraX 100 start at column 2, drawn at x =
						// 72 - 100 = -28.
						int tileStartCol = this.cameraX / tileW;
						int tileRow = cameraY / tileH;
						int tileEndCol = (targetX + tileW) / tileW;
						int tileEndRow = (targetY + tileH) / tileH;
						if (tileEndCol >= mapCols) {
							tileEndCol = mapCols - 1;
						}
						if (tileEndRow >= mapRows) {
							tileEndRow = mapRows - 1;
						}
						int tilePixelOffsetX = tileW * tileStartCol - this.cameraX;
						int tilePixelOffsetY = tileH * tileRow - cameraY;
						if (background != null) {
							backCanvas.drawBitmap(background, 0.0F, 0.0F, null);
						}
						for (; tileRow <= tileEndRow; tileRow++) {
							int x = tilePixelOffsetX;
							for (int col = tileStartCol; col <= tileEndCol; col++) {
								int tileIndex = tileMap[tileRow][col];
								// -1 is an empty cell; other negative bytes are indices 128..255,
								// e.g. -2 becomes 254.
								if (tileIndex == -1) {
									x = tileW + x;
								} else {
									if (tileIndex < 0) {
										tileIndex += 256;
										tileIndex = (short) tileIndex;
									}
									// Each tile is drawn by clipping to its cell and shifting the
									// atlas so the tile's offset lands there; save and restore
									// keep clips from accumulating.
									backCanvas.save();
									backCanvas.clipRect(x, tilePixelOffsetY, tileW + x, tileH + tilePixelOffsetY);
									backCanvas.drawBitmap(tileAtlas, x - tileOffsetX[tileIndex], tilePixelOffsetY - tileOffsetY[tileIndex], null);
									backCanvas.restore();
									x = tileW + x;
								}
							}
							tilePixelOffsetY = tileH + tilePixelOffsetY;
						}
						// Minimap copy: the view origin is the owner's position divided by 8 minus
						// the panel centre, clamped to the cached image.
						if (game.buffPanel.ready) {
							GameScene buffPanel = game.buffPanel;
							if (buffPanel.dirty && GameScene.cache != null) {
								buffPanel.offsetX = buffPanel.owner.posX / 8 - buffPanel.centerX;//计算小地图渲染点X坐标
								buffPanel.offsetY = buffPanel.owner.posY / 8 - buffPanel.centerY;//计算小地图渲染点Y坐标
								if (buffPanel.offsetX < 0) {
									buffPanel.offsetX = 0;
								}
								if (buffPanel.offsetX > GameScene.cache.getWidth() - buffPanel.width) {
									buffPanel.offsetX = GameScene.cache.getWidth() - buffPanel.width;
								}
								if (buffPanel.offsetY < 0) {
									buffPanel.offsetY = 0;
								}
								if (buffPanel.offsetY > GameScene.cache.getHeight() - buffPanel.height) {
									buffPanel.offsetY = GameScene.cache.getHeight() - buffPanel.height;
								}
								buffPanel.canvas.drawBitmap(GameScene.cache, -buffPanel.offsetX, -buffPanel.offsetY, null);//绘制小地图缓冲区
								buffPanel.active = true;
							}
						}
						// Phase 1 recomputes the ring slot of the window's first tile, e.g. a
						// window start of 47 with gridW 30 gives 17, so the passes below walk
						// cells in map order from the top-left.
						if (phase == 1) {
							gridStartY = playerY - gridOriginY;
							if (gridStartY >= mapHeightTiles - gridH) {
								gridStartY = mapHeightTiles - gridH;
							}
							if (gridStartY < 0) {
								gridStartY = 0;
							}
							gridStartY = (short) (gridStartY % gridH);
							gridStartX = playerX - gridOriginX;
							if (gridStartX >= mapWidthTiles - gridW) {
								gridStartX = mapWidthTiles - gridW;
							}
							if (gridStartX < 0) {
								gridStartX = 0;
							}
							gridStartX = (short) (gridStartX % gridW);
						}
						// 环形网格从起点开始依次绘制
						int gridY = gridStartY;
						// Three passes over the ring: the lower grid, the upper grid, then the
						// upper grid again through the two-argument draw.
						for (int i = 0; i < gridH; i++) {
							int gridX = gridStartX;
							for (int j = 0; j < gridW; j++) {
								for (Unit unit = this.unitGridB[gridX][gridY]; unit != null; unit = (Unit) unit.parent) {
									unit.draw(backCanvas, paint, phase);
								}
								gridX++;
								if (gridX == gridW) {
									gridX = 0;
								}
							}
							gridY++;
							if (gridY == gridH) {
								gridY = 0;
							}
						}
						gridY = gridStartY;
						for (int i = 0; i < gridH; i++) {
							int gridX = gridStartX;
							for (int j = 0; j < gridW; j++) {
								for (Unit unit = this.unitGridA[gridX][gridY]; unit != null; unit = (Unit) unit.parent) {
									unit.draw(backCanvas, paint, phase);
								}
								gridX++;
								if (gridX == gridW) {
									gridX = 0;
								}
							}
							gridY++;
							if (gridY == gridH) {
								gridY = 0;
							}
						}
						gridY = gridStartY;
						for (int i = 0; i < gridH; i++) {
							int gridX = gridStartX;
							for (int j = 0; j < gridW; j++) {
								for (Unit unit = this.unitGridA[gridX][gridY]; unit != null; unit = (Unit) unit.parent) {
									unit.draw(backCanvas, paint);
								}
								gridX++;
								if (gridX == gridW) {
									gridX = 0;
								}
							}
							gridY++;
							if (gridY == gridH) {
								gridY = 0;
							}
						}
						GameScene buffPanel = game.buffPanel;
						if (buffPanel.active) {
							buffPanel.lastTime = System.currentTimeMillis();
							String title = String.valueOf(buffPanel.owner.titleTag) + buffPanel.owner.playerName + "["
									+ buffPanel.owner.tileX + "," + buffPanel.owner.tileY + "]";
							buffPanel.canvas.drawText(title, 18.0F, buffPanel.baseline, buffPanel.paint);
							buffPanel.page.requestRedrawAll();
							buffPanel.active = false;
						}
						frameReady = true;
						// needsRedraw is cleared only if no new camera arrived while drawing.
						if (touchState == -1) {
							needsRedraw = false;
						}
						engine.drawAll(backCanvas, paint, MainUser.drawPhase, true);
						engine.drawAll(backCanvas, paint, MainUser.drawPhase, false);
						firstFrame = false;
					}
					// Loading overlay: run sets 2 and redraws the progress scene every 100 ms
					// until other code changes renderState; afterwards touchState 1 makes the next
					// redraw adopt the camera again.
					if (renderState == 1) {
						if (game.loading) {
							this.animator.load();
						}
						renderState = 2;
						while (renderState == 2) {
							if (frameReady) {
								this.animator.scene.drawPanel(backCanvas, paint);
								canvas = surfaceHolder.lockCanvas();
								if (canvas != null) {
									onDraw(canvas);
									surfaceHolder.unlockCanvasAndPost(canvas);
									canvas = null;
								}
								frameReady = false;
							}
							sleepQuietly(100);
						}
						if (game.loading) {
							ProgressBarView progressView = this.animator;
							sleepQuietly(100);
							progressView.scene.dispose();
						}
						game.loading = false;
						touchState = 1;
					}
					// Nothing to post: sleep 50 ms unless a redraw is already pending.
					if (!frameReady) {
						if (!needsRedraw) {
							sleepQuietly(50);
						}
						continue;
					}
					if (firstFrame) {
						engine.drawAll(backCanvas, paint, MainUser.drawPhase, true);
						engine.drawAll(backCanvas, paint, MainUser.drawPhase, false);
					}
					canvas = surfaceHolder.lockCanvas();
					if (canvas != null) {
						onDraw(canvas);
						surfaceHolder.unlockCanvasAndPost(canvas);
						canvas = null;
					}
					frameReady = false;
				} catch (Exception e) {
					if (debugLog) {
						StackTraceElement[] trace = e.getStackTrace();
						String msg = "BackGround-Run:" + e.toString() + ":==>";
						for (int n = 0; n < trace.length; n++) {
							msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
									+ trace[n].getLineNumber() + "].";
						}
						GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
						System.err.println(msg);
					}
					if (canvas != null) {
						surfaceHolder.unlockCanvasAndPost(canvas);
						canvas = null;
					}
					// Drops any save left open by a failed tile draw so later frames start
					// unclipped, then waits a second before retrying.
					backCanvas.restoreToCount(1);
					sleepQuietly(1000);
				} catch (OutOfMemoryError e) {
					if (debugLog) {
						StackTraceElement[] trace = e.getStackTrace();
						String msg = "BackGround-OutOfMemoryError-Run:" + e.toString() + ":==>";
						for (int n = 0; n < trace.length; n++) {
							msg = msg + trace[n].getClassName() + "." + trace[n].getMethodName() + "()["
									+ trace[n].getLineNumber() + "].";
						}
						GameScene2.mapView.gameUi.sendChatMessage(msg, 0);
						System.err.println(msg);
					}
					backCanvas.restoreToCount(1);
				}
			}
		}
	}

	/**
	 * kind at 16: 1 interrupts a monster; otherwise the walker enters frame 8 with its effects
	 * cleared, and if the player was targeting it, manual mode stops the move while auto mode
	 * clears the target.
	 */
	public final void handleDeathEvent(byte[] data) {
		short x = GameConnection.readShort(data, 4);
		short y = GameConnection.readShort(data, 6);
		long uid = GameConnection.readLong(data, 8);
		byte kind = data[16];
		if (game.uid == uid) {
			game.stopAction();
		} else {
			Unit entity = findUnitById(uid, x, y);
			if (entity != null) {
				if (kind == 1) {
					((BattleUnit) entity).interrupt();
				} else {
					TileWalker walker = (TileWalker) entity;
					walker.flags = 1;
					walker.frameIndex = 8;
					walker.timer2.index = walker.baseDuration;
					walker.holdStartTime = System.currentTimeMillis();
					clearActors(walker.drawBuffer);
					if (walker.world.target == walker) {
						if (walker.world.autoMode == 0) {
							walker.world.startMove((byte) 0, (byte) 0, false);
						} else {
							walker.world.clearTarget();
						}
					}
				}
			}
		}
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		// Only the first creation (backBitmap still null) builds everything; later creations just
		// register the callback again.
		if (backBitmap == null) {
			background = null;
			needsRedraw = false;
			renderState = 0;
			assets = MainActivity.instance.getAssets();//读取工程assets文件
			DisplayMetrics displayMetrics = new DisplayMetrics();
			MainActivity.instance.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenWidth = (short) displayMetrics.widthPixels;
			screenHeight = (short) displayMetrics.heightPixels;
			// Forces landscape dimensions by swapping width and height when the display reports
			// portrait.
			if (screenWidth < screenHeight) {
				short tmp = screenWidth;
				screenWidth = screenHeight;
				screenHeight = tmp;
			}
			backBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
			backCanvas = new Canvas(backBitmap);
			paint.setTypeface(Typeface.DEFAULT);
			paint.setAntiAlias(true);
			fontAscent = (short) (fontMetrics = paint.getFontMetrics()).ascent;
			fontLineHeight = (byte) ((fontLineHeightRaw = (byte) (int) Math.ceil(fontMetrics.descent - fontMetrics.ascent)) / 8);
			fontCharWidth = (byte) Math.round((chineseCharWidth = (byte) Math.round(paint.measureText("测"))) / 4);
			random = new Random();
			gameData = loadAssetLocal("d/", ".d");//读取游戏导入数据
			fileHeader = new byte[16];
			fileTrailer = new byte[12];
			// The first 28 bytes of the import data supply the header and trailer that loadImage
			// wraps around image payloads.
			if (gameData != null) {
				System.arraycopy(gameData, 0, fileHeader, 0, 16);
				System.arraycopy(gameData, 16, fileTrailer, 0, 12);
			}
			engine = new GameScene2();
			touchController = new HintThread(this);//触屏控制
			GameScene2 scene = engine;
			scene.state = 1;
			GameScene2.mapState = this;
			// Scene layers are created as linked pairs (back/dialog, map/menu, npc/effect,
			// hud/foreground) with empty widgets.
			scene.backLayer = new ElementNode();//背景层节点
			scene.dialogLayer = new ElementNode();//对话框层节点
			scene.backLayer.widget = null;
			scene.backLayer.next = scene.dialogLayer;
			scene.backLayer.prev = null;
			scene.dialogLayer.prev = scene.backLayer;
			scene.dialogLayer.next = null;
			scene.dialogLayer.widget = null;
			GameScene2.clipX = new int[32];
			GameScene2.clipY = new int[32];
			scene.mapLayer = new ElementNode();//地图层节点
			scene.menuLayer = new ElementNode();//菜单层节点
			scene.mapLayer.widget = null;
			scene.mapLayer.next = scene.menuLayer;
			scene.mapLayer.prev = null;
			scene.menuLayer.prev = scene.mapLayer;
			scene.menuLayer.next = null;
			scene.menuLayer.widget = null;
			scene.effectLayer = new ElementNode();//效果层节点
			scene.npcLayer = new ElementNode();//NPC层节点
			scene.effectLayer.widget = null;
			scene.npcLayer.next = scene.effectLayer;
			scene.npcLayer.prev = null;
			scene.effectLayer.prev = scene.npcLayer;
			scene.effectLayer.next = null;
			scene.npcLayer.widget = null;
			scene.hudLayer = new ElementNode();//头像层节点
			scene.foregroundLayer = new ElementNode();//信息层节点
			scene.hudLayer.widget = null;
			scene.hudLayer.next = scene.foregroundLayer;
			scene.hudLayer.prev = null;
			scene.foregroundLayer.prev = scene.hudLayer;
			scene.foregroundLayer.next = null;
			scene.foregroundLayer.widget = null;
			GameScene2.imageCacheA = new AnimationThread((byte) -7);
			GameScene2.imageCacheB = new AnimationThread((byte) -8);
			GameScene2.imageCacheC = new AnimationThread((byte) -9);
			GameScene2.eventBus = new SpriteLoader();
			GameScene2.mapView = new MainUser(this);
			// The loader threads start before the render thread, which is then started at maximum
			// priority together with the touch thread.
			GameScene2.imageCacheA.start();
			GameScene2.imageCacheB.start();
			GameScene2.imageCacheC.start();
			GameScene2.imageCacheB.setPriority(1);
			GameScene2.eventBus.start();
			GameView view = GameScene2.mapState;
			GameScene2.connection = new GameConnection(view);
			GameScene2.loginClient = new SocketClient(scene);
			GameConnection connection = GameScene2.connection;
			SocketClient loginClient = GameScene2.loginClient;
			(GameScene2.sceneBuilder = new ScriptRunner(scene, this, connection, loginClient)).player = GameScene2.mapView;
			scene.chatPanel = GameScene2.imageCacheC.schedule(scene, 10000);//初始化对话模块
			scene.statusPanel = new PurchaseDialog();
			scene.statusPanel.engine = scene;
			scene.messageHandler = new MainMenuScreen(scene);
			MainUser.network = GameScene2.connection;
			Thread thread = new Thread(this);
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
			touchController.start();//触屏运行
			rootActor = new TimedEffect();
		} else {
			(surfaceHolder = getHolder()).addCallback(this);
		}
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
	}

	public final void handleChatBubble(byte[] data) {
		// EffectInfo fields are reused: duration carries the uid, frameCount and delay two values
		// from the packet. loop 1 hands the info to a monster; for walkers layer 0 or 1 creates a
		// NumberSprite from imageSet3 or imageSet4, and layer 2 adds effect 95 to the walker's
		// drawBuffer.
		EffectInfo info = new EffectInfo();
		info.offsetX = GameConnection.readShort(data, 4);
		info.offsetY = GameConnection.readShort(data, 6);
		info.duration = GameConnection.readLong(data, 8);
		info.frameCount = GameConnection.readIntLittleEndian(data, 16);
		info.delay = GameConnection.readShort(data, 20);
		info.loop = data[22];
		info.layer = data[23];
		if (game.uid == info.duration) {
			game.playEffectInfo(info);
		} else {
			Unit entity = findUnitById(info.duration, info.offsetX, info.offsetY);
			if (entity != null) {
				if (info.loop == 1) {
					((BattleUnit) entity).spawnEffect(info);
				} else {
					TileWalker walker = (TileWalker) entity;
					switch (info.layer) {
						case 0:
							new NumberSprite(walker.game, walker, walker.game.imageSet3, info.frameCount, info.delay);
							break;
						case 1:
							new NumberSprite(walker.game, walker, walker.game.imageSet4, info.frameCount, info.delay);
							break;
						case 2:
							insertActor(walker.drawBuffer, new TimedEffect(walker, info.delay, 0, (short) 95, (short) 0, (short) 0, (short) 0, (short) 0,
									(byte) 1, (byte) 1, (byte) 0, (byte) 0), 0);
							break;
						default:
							break;
					}
				}
			}
		}
	}
}
