/*
 * Animates a hit effect on a target unit as a scheduled action. The constructor positions the
 * effect, notifies the target and schedules itself after a delay. Each later handleMessage call
 * advances one frame, and draw paints that frame while the effect is not waiting. With flag bit 2
 * set, it first travels from the attacker's hitbox centre to the target (phase 1). Otherwise it
 * plays in place on the target (phase 2). dispose sets target.mode back to 1, undoing the 0 set
 * here.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class FightEffect extends Action {
	GameView scene;
	/**
	 * Set before the first message and again once the effect ends; draw paints nothing while it is
	 * true.
	 */
	boolean waiting;
	SpriteLayer effectData;
	byte[] frameCounts;
	byte direction;
	byte flags5;
	byte frameIndex;
	Unit target;
	/**
	 * 1 while travelling, 2 while playing on the target; it stays 0 between construction and the
	 * first message.
	 */
	byte phase;			
	short offsetX;
	short offsetY;
	byte stepX;
	byte stepY;
	byte effectIndex;
	short width;
	short height;
	ScheduledTask effectNode;

	public FightEffect(Unit attachTo, GameView scene, Unit target, SpriteLayer image, short delay, byte flags) {
		// A kind-1 target showing frame 3 gets no effect: the constructor returns before setting
		// any field, and nothing is scheduled.
		if(target.kind == 1 && target.frameIndex == 3) {
			return;
		} else {
				this.scene = scene;
				this.waiting = true;
				this.effectData = image;
				this.frameCounts = effectData.attributes;
				this.flags5 = flags;
				this.target = target;
				if (target.triggerId == 12)
					System.err.println("m_bFightEffectEnded=0");
				try {
					FrameRect hitbox = target.hitboxes[target.frameIndex][target.hitboxIndex];
					// startY is the effect sprite's width and startX its height; both are used to
					// centre the sprite on a hitbox.
					this.width = effectData.startY;
					this.height = effectData.startX;
					target.mode = 0;
					// travelling effect: moves from the attacker's box towards the target's box
					if((flags5 & 2) > 0) {
						phase = 1;
						// Travel is split into frameCounts[1]+1 steps. For example, a 120-pixel
						// gap with frameCounts[1] = 5 gives a step of 120/6 = 20. Each step must
						// fit in a byte.
						int steps = frameCounts[1] + 1;
						FrameRect srcBox = attachTo.hitboxes[attachTo.frameIndex][attachTo.hitboxIndex];
						originX = (short)(attachTo.originX + srcBox.x + srcBox.width / 2);
						originY = (short)(attachTo.originY + srcBox.y + srcBox.height / 2);
						offsetX = (short)(target.originX + hitbox.x + hitbox.width / 2);
						offsetY = (short)(target.originY + hitbox.y + hitbox.height / 2);
						stepX = (byte)((offsetX - originX) / steps);
						stepY = (byte)((offsetY - originY) / steps);
						direction = GameView.computeDirection(originX, originY, offsetX, offsetY);
						frameIndex = 0;
						// origin becomes the sprite's top-left corner around the attacker's
						// centre, and offset becomes the target-relative top-left corner used once
						// travel ends.
						originX -= width / 2;
						originY -= height / 2;
						offsetX = (short)(hitbox.x + (hitbox.width - width) / 2);
						offsetY = (short)(hitbox.y + (hitbox.height - height) / 2);
					} else {
						phase = 2;
						// offset is relative to the target's origin. For example, hitbox x 10,
						// width 40 and effect width 20 give offsetX = 10 + (40-20)/2 = 20.
						offsetX = (short)(hitbox.x + (hitbox.width - width) / 2);
						offsetY = (short)(hitbox.y + (hitbox.height - height) / 2);
						direction = 0;
					}
				} catch (Exception e) {
					if(GameView.debugLog) {
						StackTraceElement[] stackTrace = e.getStackTrace();
						String str = "FightEffectDrawItemInit-Run:" + e.toString() + ":==>";
						for (int i = 0; i < stackTrace.length; i++) {
							str += stackTrace[i].getClassName() + "." + stackTrace[i].getMethodName() + "()[" + stackTrace[i].getLineNumber() + "].";
						}
						GameScene2.mapView.messageLog.sendChatMessage(str, 0);
						System.err.println(str);
					}
				}
				effectIndex = 0;
				// The phase chosen above is discarded; the first handleMessage call sets it again.
				phase = 0;
				target.handleMessage(0, 0, -38, 0, this);
				// The node is kept so that handleMessage can change its index.
				effectNode = GameScene2.imageCacheA.schedule(this, delay);
		}
	}

	@Override
	protected final void handleMessage(int first, int second, int code, int extra,
			Object sender) {
		// The first call, arriving while the effect waits from the constructor, only starts the
		// effect. It sets the phase, the node index (100, or modeQ*50 for the in-place effect) and
		// the first drawn position. Each later call advances one frame.
		if(waiting){
			waiting = false;	
			if ((flags5 & 2) > 0) {
				effectNode.index = 100;
				phase = 1;				
				// frameIndex is still 0 here, so the origin moves exactly one step.
				originX += stepX * (frameIndex + 1);
				originY += stepY * (frameIndex + 1);
			} else {
				phase = 2;
				effectNode.index = effectData.modeQ * 50;
				originX = (short)(target.originX + offsetX);
				originY = (short)(target.originY + offsetY);
			}
			scene.requestRedraw();
		} else {
			if(phase == 1) {
				// Phase 1 ends at frameCounts[1]. If flags5 is 3 or less, the effect is disposed.
				// Otherwise flags5 is masked with 5, which clears bit 2 (for example, 6 becomes
				// 4), so the next call restarts it in phase 2.
				if (frameIndex + 1 == frameCounts[1]) {
					if(flags5 <= 3){
						waiting = true;
						dispose();
					} else {
						waiting = true;
						flags5 &= 5;
					}
				} else {
					frameIndex = (byte)(frameIndex + 1);
					// codes and flags8 scale the step for each frame.
					originX += effectData.codes[frameIndex] * stepX;
					originY += effectData.flags8[frameIndex] * stepY;
				} 
			} else {
				if (effectIndex + 1 == frameCounts[2]) {
					waiting = true;
					dispose();
				} else {
					effectIndex = (byte)(effectIndex + 1);
					// The target's origin is re-read every frame, so the effect follows a moving
					// target.
					originX = (short)(target.originX + offsetX);
					originY = (short)(target.originY + offsetY);
				}
			}
		scene.requestRedraw();
		}
	}

	@Override
	public final void dispose() {
		target.mode = 1;
		this.stage = 1;
	}

	@Override
	public final int count(int index) {
		return 0;
	}

	@Override
	public final byte evaluate(int x, int y, byte code) {
		return 0;
	}

	@Override
	protected final void pause() {}

	@Override
	protected final byte update() {
		return 0;
	}

	@Override
	public final boolean draw(Canvas canvas, Paint paint, int layer) {
		// Phase 1 draws at world position minus the camera; phase 2 draws at the target's start
		// position plus offset.
		if (!waiting) {
		if(phase == 1) {
			effectData.drawBlock((originX - scene.cameraX), (originY - scene.cameraY), (byte)1, direction, frameIndex, canvas);
		} else {
			effectData.drawBlock((target.startX + offsetX), (target.startY + offsetY), (byte)2, (byte)0, effectIndex, canvas);
		}
		}
		return true;
	}
}
