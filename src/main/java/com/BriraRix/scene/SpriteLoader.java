/*
 * Loads images, frame sets, raw file data and bitmap sheets into the shared CacheManager, either
 * synchronously through the static loadFrameSet and loadImage or on this background thread. Other
 * threads hand LoadTask objects to enqueue, which appends them to a locked pending list. On each
 * 100 ms pass, run moves that batch to the front of its own loading list, advances each task, and
 * calls the task owner's handleMessage once the result entry reaches state 2 or -1. Entries use
 * state 1 while loading, 2 when ready and -1 on failure. Composite assets spawn one image task per
 * tile, and mirrored images are built from their unmirrored base.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

public final class SpriteLoader extends Thread {
	/**
	 * Shared by the static loaders and the thread; each new SpriteLoader replaces it with a fresh
	 * CacheManager.
	 */
	static CacheManager cache = null;
	/**
	 * Head of the list of tasks still in progress; only run reads or changes it, so it is kept
	 * outside the lock.
	 */
	private LoadTask loadingHead = null;
	/**
	 * Pending list filled by enqueue and drained by run, both under the lock on this loader; new
	 * tasks are appended at the tail.
	 */
	private LoadTask pendingHead = null;
	private LoadTask pendingTail = null;
	Stub[] frames = new Stub[4];
	Object[] locks = new Object[4];
	long[] times = new long[4];

	public SpriteLoader() {
		// Every slot starts at the same construction time, so all four values begin equal.
		times[0] = System.currentTimeMillis();
		for (int i = 0; i < 4; i++) {
			locks[i] = new Object();
			times[i] = times[0];
		}
		cache = new CacheManager();
	}

	/**
	 * Returns a horizontally flipped ARGB_8888 copy of src of the same size; src itself is left
	 * untouched, so the caller still owns it.
	 */
	private static Bitmap mirrorBitmap(Bitmap src) {
		Canvas cv = new Canvas();
		Bitmap tmp = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
				Bitmap.Config.ARGB_8888);
		cv.setBitmap(tmp);
		Camera camera = new Camera();
		Matrix mt = new Matrix();
		// Rotating 180 degrees about the Y axis maps x to -x, and the translation by the width
		// moves the image back onto the canvas: a point at x=10 in a 64-wide bitmap ends at x=54.
		camera.rotateY(180);
		camera.getMatrix(mt);
		mt.postTranslate(src.getWidth(), 0);
		cv.save();
		cv.drawBitmap(src, mt, null);
		cv.restore();
		return tmp;
	}

	/**
	 * Parses a type 10 frame-set file on the calling thread, loads every tile image through
	 * loadImage and caches the finished SpriteLayer under id. It returns null when the file or any
	 * tile is missing, and returns a cached entry only when that entry's state is 2.
	 */
	public static CacheEntry loadFrameSet(short id) {
		CacheEntry data = cache.getSprite(id);
		if (data == null) {
			byte[] fileData = GameView.loadFileById(id, (byte) 10);
			if (fileData != null) {
				short extraValue = 0;
				short extentY = 0;
				short originX = GameConnection.readShort(fileData, 0);
				short originY = GameConnection.readShort(fileData, 2);
				short extentX = GameConnection.readShort(fileData, 4);
				int cursor = 6;
				// An extentX of -1 means the header has no extents, and the layout continues at
				// byte 6. Otherwise both extents are stored in units of 50, so a stored 3 becomes
				// 150, and the header takes 8 bytes.
				if (extentX != -1) {
					extentX *= 50;
					extentY = (short) (GameConnection.readShort(fileData, 6) * 50);
					cursor = 8;
				}
				// Bit 0 and bit 1 of this byte become two separate 0/1 arguments of the
				// SpriteLayer.
				byte flags = fileData[cursor++];
				short extraKey = GameConnection.readShort(fileData, cursor);
				cursor += 2;
				// the extra value is only present when the key is set
				if (extraKey != -1) {
					extraValue = GameConnection.readShort(fileData, cursor);
					cursor += 2;
				}
				byte style = fileData[cursor++];
				byte stride = fileData[cursor++];
				byte mode = fileData[cursor++];
				// stride gives the length of both the flag table and the code table, which follow
				// back to back.
				byte[] flagBytes = new byte[stride];
				byte[] codeBytes = new byte[stride];
				System.arraycopy(fileData, cursor, flagBytes, 0, stride);
				cursor += stride;
				System.arraycopy(fileData, cursor, codeBytes, 0, stride);
				cursor += stride;
				// Each tile record is three bytes: a kind byte, used later as the mirror level for
				// loadImage, and a short image id.
				int tileCount = fileData[cursor++];
				TileInfo layerInfo[] = new TileInfo[tileCount];
				for (int k = 0; k < tileCount; k++) {
					layerInfo[k] = new TileInfo();
					TileInfo layer = layerInfo[k];
					layer.kind = fileData[cursor++];
					layerInfo[k].offset = GameConnection.readShort(fileData, cursor);
					cursor += 2;
				}
				// Frames are nested by group, column and row. Each row starts with an unsigned
				// frame count, and each frame takes 14 bytes: two single bytes and six shorts.
				int groupCount = fileData[cursor++];
				byte[] rowCounts = new byte[groupCount];
				SpriteFrame[][][][] spriteFrames = new SpriteFrame[groupCount][][][];
				for (int group = 0; group < groupCount; group++) {
					int colCount = fileData[cursor++];
					int rowCount = fileData[cursor++];
					rowCounts[group] = (byte) rowCount;
					spriteFrames[group] = new SpriteFrame[colCount][][];
					for (int col = 0; col < colCount; col++) {
						spriteFrames[group][col] = new SpriteFrame[rowCount][];
						for (int row = 0; row < rowCount; row++) {
							int count = GameConnection.readUnsignedByte(fileData, (cursor));
							cursor += 1;
							spriteFrames[group][col][row] = new SpriteFrame[count];
							for (int frame = 0; frame < count; frame++) {
								SpriteFrame fd = new SpriteFrame();
								fd.bitmap = null;
								// This byte acts as the index of the tile whose bitmap the frame
								// draws from; it is matched against k in the tile loop below.
								fd.frameCount = (byte) fileData[cursor++];
								fd.flags = (byte) fileData[cursor++];
								fd.srcX = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								fd.srcY = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								fd.width = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								fd.height = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								fd.offsetX = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								fd.offsetY = GameConnection.readShort(fileData, cursor);
								cursor += 2;
								spriteFrames[group][col][row][frame] = fd;
							}
						}
					}
				}
				FrameRect[][] rects = null;
				short minType;
				// The rectangle section is optional and is read only when bytes remain. It holds
				// one 8-byte rectangle per column of each group, and count receives the smallest y
				// minus fontLineHeightRaw, or 0 when the section is absent.
				if (cursor < fileData.length) {
					minType = 32767;
					rects = new FrameRect[groupCount][];
					for (int i = 0; i < groupCount; i++) {
						byte rectCount = (byte) spriteFrames[i].length;
						rects[i] = new FrameRect[rectCount];
						for (int r = 0; r < rectCount; r++) {
							FrameRect rect = new FrameRect();
							rect.x = GameConnection.readShort(fileData, cursor);
							cursor += 2;
							rect.y = GameConnection.readShort(fileData, cursor);
							cursor += 2;
							rect.width = GameConnection.readShort(fileData, cursor);
							cursor += 2;
							rect.height = GameConnection.readShort(fileData, cursor);
							cursor += 2;
							rect.type = (short) (rect.y - GameView.fontLineHeightRaw);
							if (minType > rect.type) {
								minType = rect.type;
							}
							rects[i][r] = rect;
						}
					}
				} else {
					minType = 0;
				}
				LoadTask lt = new LoadTask();
				lt.result = new CacheEntry();
				lt.id = id;
				lt.result.key = lt.id;
				// The entry is marked loading while the tiles are fetched and becomes state 2 only
				// after every tile is in place.
				lt.result.state = 1;
				SpriteLayer spriteLayer = new SpriteLayer(lt, originY, originX,
						extentX, extentY, extraKey, extraValue, (byte) (flags & 0x1),
						(flags & 0x2) > 0 ? (byte) 1 : (byte) 0, style,
						mode, rowCounts, spriteFrames, rects);
				spriteLayer.codes = codeBytes;
				spriteLayer.flags8 = flagBytes;
				spriteLayer.count = minType;
				spriteLayer.totalCount = (byte) tileCount;
				lt.result.value = spriteLayer;
				spriteLayer.tiles = new CacheEntry[tileCount];
				for (int k = 0; k < tileCount; k++) {
					spriteLayer.tiles[k] = loadImage(layerInfo[k].offset,
							layerInfo[k].kind);
					// A single missing tile aborts the whole frame set: the layer is disposed and
					// nothing is cached.
					if (spriteLayer.tiles[k] == null) {
						spriteLayer.dispose();
						return null;
					}
					// Every frame whose tile index equals k receives that tile's bitmap, so frames
					// whose index is tileCount or more keep a null bitmap.
					for (int a = 0; a < spriteFrames.length; a++) {
						for (int b = 0; b < spriteFrames[a].length; b++) {
							for (int c = 0; c < spriteFrames[a][b].length; c++) {
								for (int d = 0; d < spriteFrames[a][b][c].length; d++) {
									SpriteFrame fd = spriteFrames[a][b][c][d];
									if (fd.frameCount == k) {
										fd.bitmap = (Bitmap) spriteLayer.tiles[k].value;
									}
								}
							}
						}
					}
				}
				data = lt.result;
				spriteLayer.host = null;
				data.state = 2;
				cache.putSprite(data);
			} else {
				System.err.println("BackGround.GetFileDataByID=null,GID="
						+ id);
				return null;
			}
		} else {
			// A cached entry that is still loading or has failed is released and reported as null,
			// so this method returns only a complete frame set.
			if (data.state != 2) {
				cache.releaseSprite(data);
				data = null;
			}
		}
		return data;
	}

	/**
	 * Returns the cached image entry for id at the given level, loading it on the calling thread
	 * if it is absent; a level above zero selects a horizontally mirrored copy.
	 */
	public static CacheEntry loadImage(short id, byte level) {
		int key;
		// The level goes into the upper 16 bits of the key, so id 120 at level 1 is cached as
		// 65656 and stays apart from the plain image 120.
		if (level > 0)
			key = (level << 16) + id;
		else
			key = id;
		CacheEntry data = cache.getPage(key);
		if (data == null) {
			Bitmap b = null;
			if (level > 0) {
				// The mirrored copy is built from the plain image. A cached base is mirrored and
				// released, while a base read from disk is mirrored, recycled and not cached
				// itself.
				CacheEntry md = cache.getPage(id);
				if (md == null) {
					b = GameView.loadImage(id);
					if (b == null)
						return null;
					Bitmap tmp = mirrorBitmap(b);
					b.recycle();
					b = tmp;
				} else {
					cache.releasePage(md);
					// If the base is still loading or has failed, there is nothing to mirror yet,
					// so null is returned.
					if (md.state != 2) {
						return null;
					}
					b = mirrorBitmap((Bitmap) md.value);
				}
			} else {
				b = GameView.loadImage((short) key);
				if (b == null)
					return null;
			}
			data = new CacheEntry();
			data.key = key;
			data.value = b;
			data.state = 2;
			cache.putPage(data);
		} else {
			// As in loadFrameSet, only entries in state 2 are returned; any other entry is
			// released.
			if (data.state != 2) {
				cache.releasePage(data);
				data = null;
			}
		}
		return data;
	}

	/**
	 * Advances an image task without waiting on another load. It reuses a cached entry or loads
	 * the image from disk; if the plain base image is still loading, it keeps that base entry in
	 * task.result so a later pass can mirror it. Failures become an uncached state -1 entry rather
	 * than null, so run's state switch can report them.
	 */
	private static void processTask(LoadTask task) {
		int key = task.level > 0 ? (task.level << 16) + task.id : task.id;
		if (task.result == null) {
			if (task.level > 0)
				key = (task.level << 16) + task.id;
			else
				key = task.id;
			task.result = cache.getPage(key);
			if (task.result == null) {
				Bitmap b = null;
				if (task.level > 0) {
					CacheEntry md = cache.getPage(task.id);
					if (md == null) {
						b = GameView.loadImage((short) task.id);
						if (b == null) {
							task.result = new CacheEntry();
							task.result.key = task.id;
							task.result.state = 1;
							task.result.state = -1;
						} else {
							Bitmap tmp = mirrorBitmap(b);
							b.recycle();
							b = tmp;
						}
					} else {
						if (md.state == 2) {
							cache.releasePage(md);
							b = mirrorBitmap((Bitmap) md.value);
						} else {
							// The base is not ready yet, so the task holds the base entry and
							// stays unfinished until run calls this method again.
							task.result = md;
						}
					}
				} else {
					b = GameView.loadImage((short) key);
					if (b == null) {
						task.result = new CacheEntry();
						task.result.key = task.id;
						task.result.state = 1;
						task.result.state = -1;
					}
				}
				// A freshly loaded or mirrored bitmap is cached under the full key in state 2.
				if (b != null) {
					task.result = new CacheEntry();
					task.result.key = key;
					task.result.value = (b);
					task.result.state = 2;
					cache.putPage(task.result);
				}
			}
		}
		int state = task.result.state;
		if (state == 2) {
			// a loaded unmirrored image is reused to build the mirrored one
			if (task.result.key != key) {
				Bitmap b = null;
				cache.releasePage(task.result);
				b = (Bitmap) task.result.value;
				// The mirrored copy may already exist under the full key; a new one is built from
				// the base and cached only when it does not.
				task.result = cache.getPage(key);
				if (task.result == null) {
					task.result = new CacheEntry();
					task.result.key = key;
					task.result.value = (mirrorBitmap(b));
					task.result.state = 2;
					cache.putPage(task.result);
				}
			}
		}
	}

	/**
	 * Appends task to the pending list. It may be called from any thread, including the loader
	 * itself, and the loader picks the tasks up on its next pass.
	 */
	public final void enqueue(LoadTask task) {
		synchronized (this) {
			if (pendingTail == null) {
				pendingTail = task;
				pendingHead = task;
			} else {
				pendingTail.next = task;
				pendingTail = task;
			}
		}
	}

	/**
	 * Loops until GameView.running turns false, sleeping 100 ms after each pass over the loading
	 * list.
	 */
	@Override
	public final void run() {
		cache.start();
		LoadTask task;
		LoadTask prev;
		while (GameView.running) {
			try {
				synchronized (this) {
					// The whole pending batch is spliced in front of the loading list in one step,
					// so enqueue never waits for a pass to finish.
					if (pendingHead != null) {
						pendingTail.next = loadingHead;
						loadingHead = pendingHead;
						pendingHead = null;
						pendingTail = null;
					}
				}
				task = loadingHead;
				prev = null;
				// prev tracks the last task kept in the list, so finished tasks can be unlinked
				// during the walk.
				while (task != null) {
					switch (task.type) {
					case 0:
						// image
						processTask(task);
						break;
					case 1:
						// frame set
						if (task.result == null) {
							task.result = cache.getSprite(task.id);
							if (task.result == null) {
								// A state 1 placeholder is cached before the file is read, so
								// loadFrameSet and other tasks for the same id see the load as in
								// progress instead of starting a second one.
								task.result = new CacheEntry();
								task.result.key = task.id;
								task.result.state = 1;
								cache.putSprite(task.result);
								byte[] fileData = GameView.loadFileById(task.id,
										(byte) 10);
								// The parsing here matches loadFrameSet byte for byte; only the
								// tile loading differs.
								if (fileData != null) {
									short minType = 0;
									short extraValue = 0;
									short extentY = 0;
									short originX = GameConnection.readShort(fileData, 0);
									short originY = GameConnection.readShort(fileData, 2);
									short extentX = GameConnection.readShort(fileData, 4);
									int cursor = 6;
									if (extentX != -1) {
										extentX *= 50;
										extentY = (short) (GameConnection.readShort(
												fileData, 6) * 50);
										cursor = 8;
									}
									byte flags = fileData[cursor++];
									short extraKey = GameConnection.readShort(fileData,
											cursor);
									cursor += 2;
									if (extraKey != -1) {
										extraValue = GameConnection.readShort(fileData,
												cursor);
										cursor += 2;
									}
									byte style = fileData[cursor++];
									byte stride = fileData[cursor++];
									byte mode = fileData[cursor++];
									byte[] flagBytes = new byte[stride];
									byte[] codeBytes = new byte[stride];
									System.arraycopy(fileData, cursor, flagBytes,
											0, stride);
									cursor += stride;
									System.arraycopy(fileData, cursor, codeBytes,
											0, stride);
									cursor += stride;
									int tileCount = fileData[cursor++];
									TileInfo layerInfo[] = new TileInfo[tileCount];
									for (int k = 0; k < tileCount; k++) {
										layerInfo[k] = new TileInfo();
										TileInfo layer = layerInfo[k];
										layer.kind = fileData[cursor++];
										layerInfo[k].offset = GameConnection
												.readShort(fileData, cursor);
										cursor += 2;
									}
									int groupCount = fileData[cursor++];
									byte[] rowCounts = new byte[groupCount];
									SpriteFrame[][][][] spriteFrames = new SpriteFrame[groupCount][][][];
									for (int group = 0; group < groupCount; group++) {
										int colCount = fileData[cursor++];
										int rowCount = fileData[cursor++];
										rowCounts[group] = (byte) rowCount;
										spriteFrames[group] = new SpriteFrame[colCount][][];
										for (int col = 0; col < colCount; col++) {
											spriteFrames[group][col] = new SpriteFrame[rowCount][];
											for (int row = 0; row < rowCount; row++) {
												int count = GameConnection
														.readUnsignedByte(fileData,
																(cursor));
												cursor += 1;
												spriteFrames[group][col][row] = new SpriteFrame[count];
												for (int frame = 0; frame < count; frame++) {
													SpriteFrame fd = new SpriteFrame();
													fd.bitmap = null;
													fd.frameCount = (byte) fileData[cursor++];
													fd.flags = (byte) fileData[cursor++];
													fd.srcX = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													fd.srcY = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													fd.width = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													fd.height = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													fd.offsetX = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													fd.offsetY = GameConnection
															.readShort(fileData,
																	cursor);
													cursor += 2;
													spriteFrames[group][col][row][frame] = fd;
												}
											}
										}
									}
									FrameRect[][] rects = null;
									if (cursor < fileData.length) {
										minType = 32767;
										rects = new FrameRect[groupCount][];
										for (int i = 0; i < groupCount; i++) {
											byte rectCount = (byte) spriteFrames[i].length;
											rects[i] = new FrameRect[rectCount];
											for (int r = 0; r < rectCount; r++) {
												FrameRect rect = new FrameRect();
												rect.x = GameConnection.readShort(
														fileData, cursor);
												cursor += 2;
												rect.y = GameConnection.readShort(fileData,
														cursor);
												cursor += 2;
												rect.width = GameConnection
														.readShort(fileData, cursor);
												cursor += 2;
												rect.height = GameConnection
														.readShort(fileData, cursor);
												cursor += 2;
												rect.type = (short) (rect.y - GameView.fontLineHeightRaw);
												if (minType > rect.type) {
													minType = rect.type;
												}
												rects[i][r] = rect;
											}
										}
									}
									SpriteLayer spriteLayer = new SpriteLayer(task,
											originY, originX, extentX, extentY,
											extraKey, extraValue,
											(byte) (flags & 0x1),
											(flags & 0x2) > 0 ? (byte) 1
													: (byte) 0, style, mode,
											rowCounts, spriteFrames, rects);
									spriteLayer.codes = codeBytes;
									spriteLayer.flags8 = flagBytes;
									spriteLayer.count = minType;
									spriteLayer.totalCount = (byte) tileCount;
									task.result.value = spriteLayer;
									spriteLayer.tiles = new CacheEntry[tileCount];
									// Each tile becomes a child image task owned by the layer,
									// with mode -20 and its tile index, and is tried at once. A
									// ready tile is delivered immediately, and a tile whose base
									// image is still loading is queued. A failed tile marks the
									// whole frame set -1 and ends the loop by setting k to
									// tileCount.
									for (int k = 0; k < tileCount; k++) {
										LoadTask lt = new LoadTask();
										lt.type = 0;
										lt.id = layerInfo[k].offset;
										lt.mode = -20;
										lt.index = (short) k;
										lt.owner = spriteLayer;
										lt.level = (byte) layerInfo[k].kind;
										processTask(lt);
										switch (lt.result.state) {
										case 1:
											enqueue(lt);
											break;
										case 2:
											spriteLayer.handleMessage(lt.id, lt.index,
													lt.mode, lt.type, lt.result);
											break;
										case -1:
											task.result.state = -1;
											spriteLayer.dispose();
											task.result.value = null;
											k = tileCount;
											break;
										}
									}
								} else {
									task.result.state = -1;
								}
							}
						}
						break;
					case 2:
						// raw file data
						if (task.result == null) {
							task.result = cache.getBitmap(task.id);
							if (task.result == null) {
								// Raw file data is registered by hand as the newest entry of its
								// bucket in cache.bitmaps, with one reference and a timestamp in
								// seconds, before the type 9 file is read.
								task.result = new CacheEntry();
								task.result.key = task.id;
								task.result.state = 1;
								CacheEntry entry = task.result;
								entry.refCount = 1;
								entry.time = (int) (System.currentTimeMillis() / 1000L);
								// Buckets are chosen by key modulo 50, so ids 7 and 57 share a
								// list.
								int bucket = entry.key % 50;
								// link the entry in front of its hash bucket list
								synchronized (cache.bitmaps) {
									entry.next = cache.bitmaps[bucket];
									if (cache.bitmaps[bucket] != null) {
										cache.bitmaps[bucket].prev = entry;
									}
									cache.bitmaps[bucket] = entry;
								}
								byte[] fileData = GameView.loadFileById(task.id,
										(byte) 9);
								if (fileData != null) {
									task.result.value = (fileData);
									task.result.state = 2;
								} else {
									task.result.state = -1;
								}
							}
						}
						break;
					case 3:
						// bitmap sheet
						if (task.result == null) {
							task.result = cache.getText(task.id);
							if (task.result == null) {
								task.result = new CacheEntry();
								task.result.key = task.id;
								task.result.state = 1;
								CacheEntry entry = task.result;
								entry.refCount = 1;
								entry.time = (int) (System.currentTimeMillis() / 1000L);
								int bucket = entry.key % 50;
								// link the entry in front of its hash bucket list
								synchronized (cache.texts) {
									entry.next = cache.texts[bucket];
									if (cache.texts[bucket] != null) {
										cache.texts[bucket].prev = entry;
									}
									cache.texts[bucket] = entry;
								}
								byte[] fileData = GameView.loadFileById(task.id,
										(byte) 8);
								if (fileData != null) {
									// The sheet header holds a count byte for the BitmapSheet and
									// a frame total. Each frame then has a short image id, a cols
									// byte, a rows byte and a part count, followed by 8-byte
									// bounds.
									byte count = fileData[0];
									int offset = 2;
									int bb = fileData[1];
									SheetFrame[] frames = new SheetFrame[bb];
									for (int i = 0; i < bb; i++) {
										frames[i] = new SheetFrame();
										frames[i].frameId = GameConnection.readShort(
												fileData, offset);
										offset += 2;
										frames[i].cols = fileData[offset++];
										frames[i].rows = fileData[offset++];
										int fcount = fileData[offset++];
										frames[i].parts = new Bounds[fcount];
										for (int j = 0; j < fcount; j++) {
											Bounds fd = new Bounds();
											fd.left = GameConnection.readShort(fileData,
													offset);
											offset += 2;
											fd.top = GameConnection.readShort(fileData,
													offset);
											offset += 2;
											fd.right = GameConnection.readShort(fileData,
													offset);
											offset += 2;
											fd.bottom = GameConnection.readShort(fileData,
													offset);
											offset += 2;
											frames[i].parts[j] = fd;
										}
									}
									BitmapSheet spi = new BitmapSheet(task,
											count);
									task.result.value = spi;
									spi.entries = new CacheEntry[bb];
									spi.frames = frames;
									// Frame images load like frame-set tiles, with cols serving as
									// the mirror level; any failure marks the sheet -1, disposes
									// it and stops the loop.
									for (int i = 0; i < bb; i++) {
										LoadTask lt = new LoadTask();
										lt.type = 0;
										lt.id = frames[i].frameId;
										lt.mode = -20;
										lt.index = (short) i;
										lt.owner = spi;
										lt.level = (byte) frames[i].cols;
										processTask(lt);
										switch (lt.result.state) {
										case 1:
											enqueue(lt);
											break;
										case 2:
											spi.handleMessage(lt.id, lt.index,
													lt.mode, lt.type, lt.result);
											break;
										case -1:
											task.result.state = -1;
											spi.dispose();
											task.result.value = null;
											i = bb;
											break;
										}
									}
								} else {
									task.result.state = -1;
								}
							}
						}
						break;
					case 6: {
						// send a short packet while connected, then drop the task
						GameConnection connection = GameScene2.connection;
						if (connection.loggedIn && connection.connected) {
							// The leading short, 4, equals the packet's byte count and is followed
							// by a two-byte code.
							byte[] data = new byte[4];
							GameConnection.writeShort((short) 4, data, 0);
							GameConnection.writeChar('\u900c', data, 2);
							connection.sendRaw(data);
						}
						// The task is unlinked whether or not the packet was sent, and it never
						// reaches the state switch below, since it has no result entry.
						if (prev == null) {
							loadingHead = task.next;
							task = loadingHead;
						} else {
							prev.next = task.next;
							task = task.next;
						}
						continue;
					}
					}
					// Finished tasks are delivered to their owner and unlinked. Failures are
					// reported with mode -100 and a null entry, and anything still unfinished
					// stays in the list for the next pass.
					switch (task.result.state) {
					case 2:
						task.owner.handleMessage(task.id, task.index, task.mode,
								task.type, task.result);
						if (prev == null) {
							loadingHead = task.next;
						} else
							prev.next = task.next;
						task = task.next;
						break;
					case -1:
						task.owner.handleMessage(task.id, task.index, -100, task.type,
								null);
						if (prev == null) {
							loadingHead = task.next;
						} else
							prev.next = task.next;
						task = task.next;
						break;
					default:
						prev = task;
						task = task.next;
					}
				}
			} catch (Exception ex) {
				// An exception ends only the current pass: tasks left in the list are tried again
				// after the sleep. The trace goes to chat and stderr only when debugLog is set.
				if (GameView.debugLog) {
					StackTraceElement[] trace = ex.getStackTrace();
					String message = "ObjLoader-Run:" + ex.toString() + ":==>";
					for (int i = 0; i < trace.length; i++)
						message += trace[i].getClassName() + "."
								+ trace[i].getMethodName() + "()"
								+ "[" + trace[i].getLineNumber() + "]" + ".";
					GameScene2.mapView.imageCacheA.sendChatMessage(message, 0);
					System.err.println(message);
				}
			}
			GameView.sleepQuietly(100);
		}
	}
}
