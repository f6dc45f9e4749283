/*
 * Represents one unit on the tile map that walks a queued path tile by tile, plays idle, walk,
 * action and looping animations, and draws itself from sprite parts, a shadow, attached actions,
 * effects and a name label. Sprite layers and bitmap sheets arrive from SpriteLoader.cache, either
 * at once or later through handleMessage codes -21 and -22, and applyFrameSet and applyAnimation
 * patch them into the frames table. Message -9 advances one animation or walk frame per tick and
 * sets the next tick length in timer2.index. dispose sets stage to 1, and from then on late cache
 * replies are released rather than kept.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TileWalker extends Unit {
	byte walkFrame, attackFrame;
	SpriteLayer frameSet;
	byte animFrame3, animFrame4, animFrame5, animFrame6, animFrame7;
	Unit partner;
	byte behavior;
	/**
	 * Decremented by pollPath for each step taken off the queue, and used as the speed-up factor
	 * for walk steps.
	 */
	short comboCount;
	/**
	 * Singly linked queue of path steps: taken from pathHead, and pathTail is cleared when the
	 * queue empties.
	 */
	PathStep pathHead, pathTail;
	ScheduledTask timer2;
	SpriteFrame[][][][] frames;
	SpriteFrame[] currentParts;
	SpriteFrame currentPart;
	byte[] stepOffsetX, stepOffsetY;
	byte[] frameCounts;
	BitmapSheet bodyAnim, weaponAnim, shieldAnim;
	CacheEntry pendingRequest, bodyRequest, otherRequest, armRequest, extraRequest;
	FrameAnimation shadowSprite;
	short regionY, regionX;
	short regionSize;
	boolean toggle, hasTimerOverride;
	/**
	 * Walk bookkeeping: set to the tile held before each move and then shifted by speed when the
	 * step finishes.
	 */
	short targetX, targetY;
	short startState, eventA, eventB, eventC;
	byte variant, attachMode, kind6;
	MainUser world;
	int labelColor;
	short labelOffsetX;
	String label2;
	byte[] pendingData;
	long holdStartTime;
	byte frameIndex3;
	byte animFrame8;
	/**
	 * drawLayer is passed to buffPanel.drawSprite; renderLayer is compared in setAnimation to
	 * decide whether drawBuffer's actors must be updated.
	 */
	byte drawLayer, renderLayer;
	TimedEffect drawBuffer;
	short stepDuration;
	/**
	 * stepCounter counts ticks within the current tile step; the step ends once stepCounter + 1
	 * reaches stepLimit.
	 */
	byte stepCounter, stepLimit, stepHalf;
	short baseDuration;
	/**
	 * Sign of the current step's direction on each axis: -1, 0 or 1.
	 */
	byte dirX, dirY;
	byte speed;
	byte stepTotal;
	byte flags7;

	public TileWalker(GameView gv, String text, long ndx, int index, short flag, short state, short action, short body, short align, short hangLeftPx, short tileY, byte rank, byte div, byte cols, byte mark, short x0, short y0, short extent, byte faction, byte variant, byte menuColour, byte optionsColour, boolean attackable, byte[] pendingData) {
		game = gv;
		collidable = attackable;
		this.index = index;
		triggerId = 0;
		hp = 0;
		uid = ndx;
		regionY = y0;
		regionX = x0;
		regionSize = extent;
		toggle = false;
		hasTimerOverride = false;
		offsetX = hangLeftPx;
		offsetY = tileY;
		targetX = offsetX;
		targetY = offsetY;
		startState = align;
		flags7 = 0;
		eventA = flag;
		eventB = state;
		eventC = action;
		kind6 = mark;
		stepTotal = 3;
		world = GameScene2.mapView;
		label = text.trim();
		hitboxIndex = cols;
		// The hero's kind draws on layer 1, blocked kinds on 7, and all other kinds on 6.
		if (mark == world.heroKind) {
			drawLayer = 1;
		} else if (MainUser.containsBlockedType(mark)) {
			drawLayer = 7;
		} else {
			drawLayer = 6;
		}
		stage = 0;
		flags = 0;
		this.kind = 0;
		drawBuffer = new TimedEffect();
		renderLayer = div;
		toggle = false;
		active = true;
		solid = true;
		// Faction 0 starts in the idle sequence (row 0); any other faction starts in the looping
		// row 8 sequence.
		if (faction == 0) {
			frameIndex3 = 0;
			frameIndex = 0;
		} else {
			animFrame8 = 0;
			frameIndex = 8;
		}
		this.variant = rank;
		label2 = MainUser.factionNamesTagged[kind6];
		if (rank == 2) {
			// applyFrameSet runs here before pendingData and attachMode are assigned. Any pending
			// effect data is therefore consumed by the next applyFrameSet, and no loaded sheets
			// are reapplied during this first call.
			applyFrameSet(game.imageSet2);
		} else {
			applyFrameSet(game.imageSet1);
		}
		this.pendingData = pendingData;
		// renderLayer already equals div at this point. For div 1, setAnimation therefore only
		// requests the body sprite and leaves drawBuffer's actors alone.
		if (div == 1) {
			setAnimation(body, (byte) 1);
		}
		// Each non-zero event id requests an effect whose reply arrives as message -22.
		if (this.eventA != 0) {
			postMessage(this.eventA);
		}
		if (this.eventB != 0) {
			postMessage(this.eventB);
		}
		if (this.eventC != 0) {
			postMessage(this.eventC);
		}
		attachMode = variant;
		this.behavior = menuColour;
		labelColor = GameConstants.qualityColors[optionsColour];
		StationScreen s = world.gameUi.rankPanel;
		// Marks the first rank slot whose size equals this unit's index as state 0 and refreshes
		// its row. Rows are addressed as z + 1, one past the slot number. dispose sets the same
		// slot back to state 1.
		for (int z = 0; z < s.stageCount; z++) {
			if (s.slots[z].size != index)
				continue;
			s.slots[z].state = 0;
			s.controller.updateRow(z + 1, true);
			s.setSpeedUp(false);
			break;
		}
		world.buffPanel.dirty = true;
	}

	/**
	 * Patches every frame cell whose frameCount equals a sheet frame's rows. The cell takes that
	 * sheet's bitmap: left and top become the part's position inside the bitmap, and right and
	 * bottom become the clip size. srcX and srcY shift by half the size change so the part stays
	 * centred; an old width of 40 replaced by 30 moves srcX right by 5. sheet must be non-null,
	 * because its frames are read before the null check on the frames table.
	 */
	private void applyAnimation(BitmapSheet sheet) {
		SheetFrame[] frameArray = sheet.frames;
		if (frames == null) {
			return;
		}
		for (int i = 0; i < frameArray.length; i++) {
			for (int j = 0; j < frames.length; j++) {
				for (int k = 0; k < frames[j].length; k++) {
					for (int l = 0; l < frames[j][k].length; l++) {
						for (int m = 0; m < frames[j][k][l].length; m++) {
							SpriteFrame cell = frames[j][k][l][m];
							if (cell.frameCount == frameArray[i].rows) {
								Bounds r = frameArray[i].parts[cell.flags];
								cell.bitmap = frameArray[i].bitmap;
								cell.width = r.left;
								cell.height = r.top;
								cell.srcX += (cell.offsetX - r.right) / 2;
								cell.srcY += (cell.offsetY - r.bottom) / 2;
								cell.offsetX = r.right;
								cell.offsetY = r.bottom;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Installs a sprite layer, working on layer.copy() instead of the layer passed in. Tile
	 * position becomes pixels as tile * tileWidth - layer.width; tile 3 with tileWidth 32 and
	 * width 16 gives originX 80. baseDuration is modeQ * 50. The timer and shadow sprite are
	 * created only once and reused on later calls.
	 */
	private void applyFrameSet(SpriteLayer layer) {
		layer = layer.copy();
		frames = layer.blocks;
		originX = (short) (offsetX * MainUser.tileWidth - layer.width);
		originY = (short) (offsetY * MainUser.tileHeight - layer.height);
		baseDuration = (short) (layer.modeQ * 50);
		if (timer2 == null) {
			timer2 = GameScene2.imageCacheC.schedule(this, baseDuration);
		}
		timer2.index = baseDuration;
		// Centres the label over layer.startY: a startY of 48 and a text width of 30 give an
		// offset of 9.
		labelOffsetX = (short) ((layer.startY - GameView.paint.measureText(label)) / 2);
		startX = (short) (originX - game.cameraX);
		startY = (short) (originY - game.cameraY);
		hitboxes = layer.cells;
		if (shadowSprite == null) {
			shadowSprite = new FrameAnimation(this, game, (byte) 5, (byte) 1);
		}
		shadowSprite.handleMessage(0, 0, -4, 0, layer);
		sprite = layer;
		shadowSprite.originX = (short) (startX + shadowSprite.posX);
		shadowSprite.originY = (short) (startY + shadowSprite.posY);
		speed = sprite.modeR;
		stepOffsetX = sprite.codes;
		stepOffsetY = sprite.flags8;
		frameCounts = sprite.attributes;
		// Each tile step uses half the walk frames. With 8 walk frames, stepTotal is 4 and
		// stepHalf is 2, and the toggle picks either frames 0 to 3 or frames 4 to 7.
		stepTotal = (byte) (frameCounts[1] / 2);
		stepHalf = (byte) (stepTotal / 2);
		// A unit that is mid-walk keeps its current step duration rather than the idle
		// baseDuration.
		if (frameIndex == 1) {
			timer2.index = stepDuration;
		}
		// A stepLimit of 0 makes the next walk tick finish at once and poll a new step.
		stepLimit = 0;
		if (attachMode == 1) {
			if (bodyAnim != null) {
				applyAnimation(bodyAnim);
			}
			if (shieldAnim != null) {
				applyAnimation(shieldAnim);
			}
			if (weaponAnim != null) {
				applyAnimation(weaponAnim);
			}
		}
		// Effect data is loaded once and then dropped. pendingData.length / tileColumns gives the
		// row count.
		if (pendingData != null) {
			GameView.loadActorEffects(this, drawBuffer, (byte) (pendingData.length / GameView.tileColumns), pendingData, 0);
			pendingData = null;
		}
	}

	@Override
	public final void dispose() {
		// Before the unit goes away: drops it as the current target, removes its row from the bag
		// list, marks it disposed, cancels its timer and releases each held cache entry.
		if (world.target == this) {
			world.clearTarget();
			GameScene2.connection.sendPing();
		}
		PlayerListScreen p = world.bagPanel;
		if (!p.needsRefresh) {
			for (int i = 0; i < p.listView.rowCount; i++) {
				if (index == ((Label2) p.listView.cells[i][0].tag).size) {
					p.listView.removeRow(i);
					break;
				}
			}
		}
		CacheManager cache = SpriteLoader.cache;
		// stage 1 is the disposed mark. handleMessage and draw check it, and cache replies
		// arriving after this point are released at once.
		stage = 1;
		solid = false;
		AnimationThread imageCache = GameScene2.imageCacheC;
		AnimationThread.cancelTask(timer2);
		timer2 = null;
		if (pendingRequest != null) {
			cache.releaseSprite(pendingRequest);
			pendingRequest = null;
		}
		if (shadowSprite != null) {
			shadowSprite.dispose();
			shadowSprite = null;
		}
		if (armRequest != null) {
			cache.releaseText(armRequest);
			armRequest = null;
		}
		if (otherRequest != null) {
			cache.releaseText(otherRequest);
			otherRequest = null;
		}
		if (bodyRequest != null) {
			cache.releaseText(bodyRequest);
			bodyRequest = null;
		}
		if (drawBuffer != null) {
			GameView.clearActors(drawBuffer);
			drawBuffer = null;
		}
		active = false;
		world.buffPanel.dirty = true;
		StationScreen s = world.gameUi.rankPanel;
		int currentId = index;
		for (int z = 0; z < s.stageCount; z++) {
			if (s.slots[z].size != currentId)
				continue;
			s.slots[z].state = 1;
			s.controller.updateRow(z + 1, true);
			s.setSpeedUp(false);
			break;
		}
	}

	@Override
	protected final void handleMessage(int j, int toX, int arg, int payload, Object toY) {
		switch (arg) {
		case -39:
			offsetX = (short) j;
			offsetY = (short) toX;
			targetX = offsetX;
			targetY = offsetY;
			originX = (short) (offsetX * MainUser.tileWidth - sprite.width);
			originY = (short) (offsetY * MainUser.tileHeight - sprite.height);
			frameIndex = 0;
			labelOffsetX = (short) ((sprite.startY - GameView.paint.measureText(label)) / 2);
			startX = (short) (originX - game.cameraX);
			startY = (short) (originY - game.cameraY);
			shadowSprite.originX = (short) (startX + shadowSprite.posX);
			shadowSprite.originY = (short) (startY + shadowSprite.posY);
			break;
		case -38: {
			// Pushes the action onto the front of the parent2 list, which is linked through each
			// action's parent field.
			Action a = (Action) toY;
			a.parent = parent2;
			parent2 = a;
			return;
		}
		case -37:
			if (shadowSprite != null) {
				shadowSprite.pause();
			}
			game.requestRedraw();
			return;
		case -22: {
			CacheEntry entry = (CacheEntry) toY;
			if (stage == 1) {
				SpriteLoader.cache.releaseText(entry);
				return;
			}
			BitmapSheet sheet = (BitmapSheet) entry.value;
			// Sheet flags 1 and 2 fill the body slot and flags 3 and 4 the arm slot; every other
			// flag value goes to the weapon slot. An entry already held in the same slot is
			// released before it is replaced.
			switch (sheet.flags) {
			case 1:
			case 2:
				if (bodyRequest != null) {
					SpriteLoader.cache.releaseText(bodyRequest);
				}
				bodyRequest = entry;
				bodyAnim = sheet;
				break;
			case 3:
			case 4:
				if (armRequest != null) {
					SpriteLoader.cache.releaseText(armRequest);
				}
				armRequest = entry;
				shieldAnim = sheet;
				break;
			default:
				if (otherRequest != null) {
					SpriteLoader.cache.releaseText(otherRequest);
				}
				otherRequest = entry;
				weaponAnim = sheet;
				break;
			}
			if (attachMode == 1) {
				applyAnimation(sheet);
			}
			game.requestRedraw();
			return;
		}
		case -21: {
			if (stage == 1) {
				SpriteLoader.cache.releaseSprite((CacheEntry) toY);
				return;
			}
			// Only a reply with toX 0 is kept as the new sprite layer. Any other reply is neither
			// stored nor released.
			if (toX == 0) {
				if (pendingRequest != null) {
					SpriteLoader.cache.releaseSprite(pendingRequest);
				}
				pendingRequest = (CacheEntry) toY;
				applyFrameSet((SpriteLayer) pendingRequest.value);
				game.requestRedraw();
			}
			game.requestRedraw();
			return;
		}
		case -9:
			if (stage == 1) {
				return;
			}
			// After 400 ms or more of holding, switches to the looping row 8 sequence at the base
			// tick length and clears the hold.
			if (holdStartTime > 0 && System.currentTimeMillis() - holdStartTime >= 400) {
				frameIndex = 8;
				animFrame8 = 0;
				timer2.index = baseDuration;
				game.requestRedraw();
				holdStartTime = 0;
				return;
			}
			// Walking: each tick moves the origin by the step offset of the current walk frame. On
			// a step's last tick the next queued step is taken, or the unit snaps back to its tile
			// and goes idle.
			if (frameIndex == 1) {
				if (stepCounter + 1 >= stepLimit) {
					if (dirX > 0)
						targetX += speed;
					else if (dirX < 0)
						targetX -= speed;
					if (dirY > 0)
						targetY += speed;
					else if (dirY < 0)
						targetY -= speed;
					toggle = !toggle;
					// take the next queued step; none left means the walk is over
					PathStep step = pollPath();
					if (step == null) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						originX = (short) (offsetX * MainUser.tileWidth - sprite.width);
						originY = (short) (offsetY * MainUser.tileHeight - sprite.height);
						startX = (short) (originX - game.cameraX);
						startY = (short) (originY - game.cameraY);
						shadowSprite.originX = (short) (startX + shadowSprite.posX);
						shadowSprite.originY = (short) (startY + shadowSprite.posY);
						game.requestRedraw();
						return;
					}
					dirX = dirY = 0;
					stepLimit = stepTotal;
					// Worked example: a step depth of 20 with a stepTotal of 4 gives (500 - 20) /
					// 4 = 120 per tick.
					stepDuration = (short) ((500 - step.depth) / stepTotal);
					// a longer queue walks faster, down to a floor of 50
					if (comboCount > 1) {
						// With a comboCount of 2, 120 - 120 * 30 * 2 / 100 = 48, which the floor
						// then raises to 50.
						stepDuration -= stepDuration * 30 * comboCount / 100;
						if (stepDuration < 50) {
							stepDuration = 50;
						}
					}
					// The tile held before the move is saved here, and the axis directions below
					// come from comparing it with offsetX and offsetY after moveUnit.
					targetX = offsetX;
					targetY = offsetY;
					game.moveUnit(uid, offsetX, offsetY, step.offsetX, step.offsetY);
					if (targetY > offsetY) {
						dirY = -1;
					} else if (targetY < offsetY) {
						dirY = 1;
					}
					if (targetX > offsetX) {
						dirX = -1;
					} else if (targetX < offsetX) {
						dirX = 1;
					} else {
						// With no horizontal movement, the step uses only stepHalf frames. Each of
						// those frames then moves the Y origin by twice its offset, so the
						// vertical distance is still covered.
						stepLimit = stepHalf;
					}
					frameIndex3 = 0;
					hitboxIndex = MainUser.directionOf(dirX, dirY);
					timer2.index = stepDuration;
					stepCounter = 0;
					// Alternating steps start at walk frame 0 or at stepTotal, so consecutive
					// tiles use the two halves of the walk row.
					if (toggle) {
						walkFrame = stepTotal;
					} else {
						walkFrame = 0;
					}
					if (dirX > 0) {
						originX += stepOffsetX[walkFrame];
					} else if (dirX < 0) {
						originX -= stepOffsetX[walkFrame];
					}
					// A purely vertical step doubles the Y offset to match its halved frame count.
					if (dirX == 0) {
						if (dirY > 0) {
							originY += stepOffsetY[walkFrame] + stepOffsetY[walkFrame];
						} else if (dirY < 0) {
							originY -= stepOffsetY[walkFrame] + stepOffsetY[walkFrame];
						}
					} else if (dirY > 0) {
						originY += stepOffsetY[walkFrame];
					} else if (dirY < 0) {
						originY -= stepOffsetY[walkFrame];
					}
					startX = (short) (originX - game.cameraX);
					startY = (short) (originY - game.cameraY);
					shadowSprite.originX = (short) (startX + shadowSprite.posX);
					shadowSprite.originY = (short) (startY + shadowSprite.posY);
				} else {
					stepCounter++;
					walkFrame++;
					if (dirX > 0) {
						originX += stepOffsetX[walkFrame];
					} else if (dirX < 0) {
						originX -= stepOffsetX[walkFrame];
					}
					if (dirX == 0) {
						if (dirY > 0) {
							originY += stepOffsetY[walkFrame] + stepOffsetY[walkFrame];
						} else if (dirY < 0) {
							originY -= stepOffsetY[walkFrame] + stepOffsetY[walkFrame];
						}
					} else if (dirY > 0) {
						originY += stepOffsetY[walkFrame];
					} else if (dirY < 0) {
						originY -= stepOffsetY[walkFrame];
					}
					startX = (short) (originX - game.cameraX);
					startY = (short) (originY - game.cameraY);
					shadowSprite.originX = (short) (startX + shadowSprite.posX);
					shadowSprite.originY = (short) (startY + shadowSprite.posY);
				}
				game.requestRedraw();
			} else {
				if (!active)
					return;
				switch (frameIndex) {
				case 0:
					if (hasTimerOverride) {
						timer2.index = baseDuration;
						hasTimerOverride = false;
					}
					// Idle loops through attributes[0] frames. At each wrap, if endX is not -1,
					// one random delay between endX and endY is used, and baseDuration is restored
					// on the following tick.
					if (frameIndex3 + 1 >= sprite.attributes[0]) {
						frameIndex3 = 0;
						if (sprite.endX != -1) {
							timer2.index = game.randomBetween(sprite.endX, sprite.endY);
							hasTimerOverride = true;
						}
					} else {
						frameIndex3++;
					}
					game.requestRedraw();
					return;
				case 2:
					// Rows 2 to 7 play once and then return to idle. When flags7 is 0 and a
					// partner exists, the partner's mode is set to 1.
					if (attackFrame + 1 >= frameCounts[2]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						attackFrame++;
					}
					game.requestRedraw();
					return;
				case 3:
					if (animFrame3 + 1 >= frameCounts[3]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						animFrame3++;
					}
					game.requestRedraw();
					return;
				case 4:
					if (animFrame4 + 1 >= frameCounts[4]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						animFrame4++;
					}
					game.requestRedraw();
					return;
				case 5:
					if (animFrame5 + 1 >= frameCounts[5]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						animFrame5++;
					}
					game.requestRedraw();
					return;
				case 6:
					if (animFrame6 + 1 >= frameCounts[6]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						animFrame6++;
					}
					game.requestRedraw();
					return;
				case 7:
					if (animFrame7 + 1 >= frameCounts[7]) {
						frameIndex3 = frameIndex = 0;
						timer2.index = baseDuration;
						if (flags7 == 0 && partner != null) {
							partner.mode = 1;
						}
					} else {
						animFrame7++;
					}
					game.requestRedraw();
					return;
				case 8:
					// Row 8 loops without end.
					if (animFrame8 + 1 >= frameCounts[8]) {
						animFrame8 = 0;
					} else {
						animFrame8++;
					}
					game.requestRedraw();
					return;
				default:
					return;
				}
			}
			return;
		case 1:
			game.requestRedraw();
			return;
		default:
			return;
		}
		game.requestRedraw();
	}

	@Override
	protected final void draw(Canvas g, Paint paint) {
		// The label is skipped for collidable, inactive or non-solid units.
		if (collidable || !active || !solid)
			return;
		// Draws label2 offset left by nameWidth, then a black copy of label one pixel left and one
		// down as a shadow, then label in labelColor on top. All three sit at the current hitbox's
		// y.
		paint.setColor(0xffff00ff);
		g.drawText(label2, startX + labelOffsetX - MainUser.nameWidth, startY + 1 + hitboxes[frameIndex][hitboxIndex].y - GameView.fontAscent, paint);
		paint.setColor(0xff000000);
		g.drawText(label, startX + labelOffsetX - 1, startY + 1 + hitboxes[frameIndex][hitboxIndex].y - GameView.fontAscent, paint);
		paint.setColor(labelColor);
		g.drawText(label, startX + labelOffsetX, startY + hitboxes[frameIndex][hitboxIndex].y - GameView.fontAscent, paint);
	}

	public final void postMessage(short index) {
		GameView.spawnEffect(index, (byte) 3, (byte) -22, this, (short) 0);
	}

	public final void setAnimation(short trigger, byte layer) {
		// A new trigger releases the previous sprite entry. A cached entry in state 2 is applied
		// at once; otherwise an effect request is sent and the reply arrives as message -21.
		if (triggerId != trigger) {
			triggerId = trigger;
			if (pendingRequest != null) {
				SpriteLoader.cache.releaseSprite(pendingRequest);
			}
			pendingRequest = SpriteLoader.cache.getSprite(triggerId);
			if (pendingRequest != null && pendingRequest.state == 2) {
				applyFrameSet((SpriteLayer) pendingRequest.value);
			} else {
				GameView.spawnEffect(triggerId, (byte) 1, (byte) -21, this, (short) 0);
			}
		}
		if (renderLayer != layer) {
			GameView.updateActors(drawBuffer);
			renderLayer = layer;
		}
	}

	@Override
	public final boolean draw(Canvas g, Paint paint, int x) {
		if (collidable || stage == 1)
			return true;
		if (x == 1) {
			startX = (short) (originX - game.cameraX);
			startY = (short) (originY - game.cameraY);
			shadowSprite.originX = (short) (startX + shadowSprite.posX);
			shadowSprite.originY = (short) (startY + shadowSprite.posY);
		}
		shadowSprite.draw(g, paint, x);
		switch (frameIndex) {
		case 0:
			// Indexed as frames[row][direction][frame], where hitboxIndex holds the direction.
			currentParts = frames[0][hitboxIndex][frameIndex3];
			for (int k = 0; k < currentParts.length; k++) {
				currentPart = currentParts[k];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			break;
		case 1:
			currentParts = frames[1][hitboxIndex][walkFrame];
			for (int i = 0; i < currentParts.length; i++) {
				currentPart = currentParts[i];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			break;
		case 2:
			currentParts = frames[2][hitboxIndex][attackFrame];
			for (int l = 0; l < currentParts.length; l++) {
				currentPart = currentParts[l];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			// Bit 1 of flags7 draws the frameSet block over the action frame.
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, attackFrame, g);
			}
			break;
		case 3:
			currentParts = frames[3][hitboxIndex][animFrame3];
			for (int n = 0; n < currentParts.length; n++) {
				currentPart = currentParts[n];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, animFrame3, g);
			}
			break;
		case 4:
			currentParts = frames[4][hitboxIndex][animFrame4];
			for (int l = 0; l < currentParts.length; l++) {
				currentPart = currentParts[l];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, animFrame4, g);
			}
			break;
		case 5:
			currentParts = frames[5][hitboxIndex][animFrame5];
			for (int j1 = 0; j1 < currentParts.length; j1++) {
				currentPart = currentParts[j1];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, animFrame5, g);
			}
			break;
		case 6:
			currentParts = frames[6][hitboxIndex][animFrame6];
			for (int k1 = 0; k1 < currentParts.length; k1++) {
				currentPart = currentParts[k1];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, animFrame6, g);
			}
			break;
		case 7:
			currentParts = frames[7][hitboxIndex][animFrame7];
			for (int l1 = 0; l1 < currentParts.length; l1++) {
				currentPart = currentParts[l1];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			if ((flags7 & 1) > 0) {
				frameSet.drawBlock(startX, startY, (byte) 0, hitboxIndex, animFrame7, g);
			}
			break;
		case 8:
			currentParts = frames[8][hitboxIndex][animFrame8];
			for (int i2 = 0; i2 < currentParts.length; i2++) {
				currentPart = currentParts[i2];
				g.save();
				int sx = startX + currentPart.srcX;
				int sy = startY + currentPart.srcY;
				g.clipRect(sx, sy, sx + currentPart.offsetX, sy + currentPart.offsetY);
				g.drawBitmap(currentPart.bitmap, sx - currentPart.width, sy - currentPart.height, null);
				g.restore();
			}
			break;
		}
		// draw attached actions, unlinking the finished ones
		Action prev = null;
		Action node = parent2;
		while (node != null) {
			if (node.stage == 1) {
				if (prev == null) {
					parent2 = node.parent;
				} else {
					prev.parent = node.parent;
				}
				node = node.parent;
				continue;
			}
			node.draw(g, paint, 0);
			prev = node;
			node = node.parent;
		}
		GameView.drawActors(g, paint, drawBuffer);
		// The buff panel sprite uses map coordinates (originX, originY), not the screen position.
		world.buffPanel.drawSprite(drawLayer, originX, originY);
		return true;
	}

	@Override
	protected final byte update() {
		// Each update marks the unit solid and re-registers it in the grid.
		solid = true;
		game.game.addToGrid(this, true);
		shadowSprite.update();
		return 0;
	}

	@Override
	protected final void pause() {
	}

	@Override
	protected final int getDamage() {
		// A tap on the unit. If a skill slot is armed, the skill is aimed: kind 4 aims at the
		// unit's tile through a kind 10 marker, and other kinds aim at the unit itself. Without a
		// skill, a reachable unit is selected and a move is flagged; an unreachable one is queued
		// as a request that carries its index and label. The touch marker is cleared in every
		// case.
		if (GameView.touchController.skillSlot != null) {
			if (GameView.touchController.skillSlot.kind == 4) {
				FrameBox box = new FrameBox();
				box.left = offsetX;
				box.top = offsetY;
				TimedSprite fx = new TimedSprite(null, box);
				fx.kind = 10;
				world.openTarget(GameView.touchController.skillSlot, fx);
			} else {
				world.openTarget(GameView.touchController.skillSlot, this);
			}
		} else if (world.canReach(kind6, regionX, regionY, regionSize, index)) {
			world.selectedUnit = this;
			world.selectUnit(this);
			world.pendingMove = true;
		} else {
			Label2 info = new Label2();
			info.size = index;
			info.text = label;
			world.requestQueue.open(info, this);
		}
		GameView.touchController.setMarker((byte) -1, (short) 0, (short) 0);
		return 0;
	}

	@Override
	protected final int getCost() {
		return 0;
	}

	/**
	 * Dequeues under the unit's lock. An empty queue returns null and leaves comboCount unchanged.
	 */
	public final PathStep pollPath() {
		PathStep current = null;
		synchronized (this) {
			if (pathHead != null) {
				current = pathHead;
				pathHead = pathHead.next;
				if (pathHead == null) {
					pathTail = null;
				}
				comboCount--;
			}
		}
		return current;
	}
}
