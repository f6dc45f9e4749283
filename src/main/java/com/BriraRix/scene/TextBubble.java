/*
 * Lays out and draws the entity's name in one color. The text is either wrapped across lines
 * inside a container, or shown as a single line that is aligned or, when too wide, scrolled.
 * Message -4 does the layout against a short[] shared with the caller, which works as a flow
 * cursor: p[4] and p[6] give the container's left edge and width, p[12] the next free y, and p[5],
 * p[7], p[8] and p[9] the visible window. The end point of the text is written back into p[0..3].
 * Message -7 advances scrolling and color frames.
 */
package com.BriraRix.scene;

import android.graphics.Canvas;
import android.graphics.Paint;

public final class TextBubble extends Entity {
	String lines[];
	short lineTops[], lineLefts[];
	byte lineCount, lineCapacity, frameCount, frameIndex;
	boolean scrolling;
	short fitChars, indent, revealPhase, revealCount;
	short originX4, originY4, boxWidth, lineStep;
	int frames[], color;
	/**
	 * When kind4 is 2, the bytes of dataSix after the first are read as 3-byte color frames, so a
	 * 7-byte array yields frames at offsets 1 and 4. When kind4 is positive, dataSix[0]*50 is
	 * passed to schedule (4 gives 200).
	 */
	public TextBubble(MetricsSource metrics, byte graphicData[], short heightIdx, byte opacity, byte animId, byte animSpeed,
			int color, int offsetX, int offsetY, int width, int height, short triggerId, int stringRef, String text, WidgetGroup parent, byte pos, byte dataSix[], Object listener)
	{
		super(metrics, graphicData, heightIdx, opacity, animId, animSpeed, offsetX, offsetY, width, height, triggerId, stringRef,
				text, parent, pos, listener);
		this.color = color;
		visible = false;
		lineCount = 0;
		scrolling = false;
		kind = -51;
		if (kind4 == 2) {
			frameCount = (byte)((dataSix.length - 1)/3);
			frames = new int[frameCount];
			for (int i = 0; i < frameCount; i++) {
				frames[i] = GameConnection.readInt24(dataSix, 1 + i*3);
			}
		}
		if (kind4 > 0) {
			this.cacheId = (short) (dataSix[0]*50);
			cacheRef = GameScene2.imageCacheA.schedule(this, this.cacheId);
		}
		locked = false;
	}

	// Breaks one paragraph into lines that fit the layout box described by state.
	private void wrapText(short state[], String text, short yOffset) {
		// Once the accumulated height plus this value reaches state[12], state[12] is moved to the
		// bubble's bottom and indent drops to 0, so later lines use the full width.
		int minLineY = posY + GameView.fontLineHeightRaw;
		while (text != null) {
			if (lineCount == 0) {
				lines = new String[2];
				lineTops = new short[2];
				lineLefts = new short[2];
				lineCapacity = 2;
				lineLefts[0] = posX;
				lineTops[0] = yOffset;
				lineCount = 1;
				int width = state[6] - indent - 1;
				// If the room left on the current row after the indent is no wider than one
				// Chinese character, the first line moves to the container's left edge on the next
				// free row.
				if (width <= GameView.chineseCharWidth) {
					posY = state[12];
					lineLefts[0] = state[4];
					width = state[6];
					posX = state[4];
				}
				originX4 = lineLefts[0];
				int fitEnd = GameView.fitTextLength(text, width);
				if (fitEnd < text.length()) {
					lines[0] = text.substring(0, fitEnd);
					text = text.substring(fitEnd);
					this.width = (short) width;
				}
				else {
					// The whole paragraph fit, so originY4 and boxWidth record where it ends and
					// the next element can continue on the same row.
					lines[0] = text;
					this.width = (short)GameView.paint.measureText(text);
					originY4 = posY;
					boxWidth = this.width;
					text = null;
				}
				height = lineStep;
				if (height + minLineY >= state[12]) {
					width = (short) (state[12] - posY);
					if (width > height) {
						height = (short) width;
					}
					indent = 0;
					state[12] = (short) (height + posY);
				}
			}
			else {
				if (lineCount >= lineCapacity) {
					lineCapacity += 2;
					String newLines[] = new String[lineCapacity];
					short newTops[] = new short[lineCapacity];
					short newLeft[] = new short[lineCapacity];
					System.arraycopy(lines, 0, newLines, 0, lineCount);
					System.arraycopy(lineTops, 0, newTops, 0, lineCount);
					System.arraycopy(lineLefts, 0, newLeft, 0, lineCount);
					lines = newLines;
					lineTops = newTops;
					lineLefts = newLeft;
				}
				int width;
				// While an indent remains, continuation lines hang at originX4 with the reduced
				// width. After it is cleared they start at the container's left edge with the full
				// width, and posX moves left to match.
				if (indent > 0) {
					lineLefts[lineCount] = originX4;
					width = state[6] - indent - 1;
				}
				else {
					width = state[6] - 1;
					lineLefts[lineCount] = state[4];
					if (lineLefts[lineCount] < posX) {
						posX = lineLefts[lineCount];
					}
				}
				lineTops[lineCount] = (short) (height + yOffset);
				int fitEnd = GameView.fitTextLength(text, width);
				if (fitEnd < text.length()) {
					lines[lineCount] = text.substring(0, fitEnd);
					text = text.substring(fitEnd);
					if (this.width < width) {
						this.width = (short) width;
					}
				}
				else {
					lines[lineCount] = text;
					width = (int)GameView.paint.measureText(text);
					if (this.width < width) {
						this.width = (short)width;
					}
					originY4 = (short)(lineTops[lineCount] + posY);
					boxWidth = (short)(width + lineLefts[lineCount] - originX4);
					text = null;
				}
				height += lineStep;
				if (height + minLineY >= state[12]) {
					if (indent > 0) {
						width = (short) (state[12] - posY);
						if (width > height) {
							height = (short) width;
						}
					}
					indent = 0;
					state[12] = (short) (height + posY);
				}
				lineCount++;
			}
		}
	}

	public final void dispose() {
		stage = 1;
		visible = false;
	}

	protected final void handleMessage(int target, int param, int msgType, int action, Object ref) {
		short p[];
		int i;
		int j;
		switch (msgType) {
		case -4:
			// The dataSix script runs only on the first layout and is then dropped.
			if (dataSix != null) {
				GameScene2.sceneBuilder.runScript(this, dataSix, 0, triggerId);
				dataSix = null;
			}

			p = (short[]) ref;

			if (posY > p[12])
				p[12] = posY;
			int fontHeight = GameView.fontLineHeightRaw;
			short flags = 0;
			if (height == 0) {
				height = (short) fontHeight;
			}
			else {
				// This local flags, not the field, centers the text vertically in the given
				// height: a height of 30 with a 20-pixel font gives an offset of 5.
				flags = (short) ((height - fontHeight)/2);
			}
			lineTops = null;
			lines = null;
			lineLefts = null;
			lineCount = 0;
			lineCapacity = 0;
			// A width of zero or less means free flow: the name is split on newlines and each
			// piece is wrapped. The indent is how far posX sits to the right of the container's
			// left edge.
			if (this.width <= 0) {
				String tempName = name;
				lineStep = height;
				height = 0;
				originX4 = posX;
				originY4 = posY;
				indent = (short) (posX - p[4]);
				while (tempName.length() > 0) {
					j = tempName.indexOf('\n');
					if (j < 0) {
						wrapText(p, tempName, flags);
						break;
					}
					else if (j > 0) {
						wrapText(p, tempName.substring(0, j), flags);
					}
					else {
						// An empty piece, from consecutive newlines, only adds a line step.
						height += lineStep;
						if (height + posY > p[12]) {
							indent = 0;
							p[12] = (short) (height + posY);
						}
					}
					if (tempName.length() > j + 1) {
						tempName = tempName.substring(j + 1);
					}
					else {
						tempName = "";
					}
				}
			}
			else {
				int screenWidth = p[6] + p[4] - posX;
				// The fixed width is wider than the room left on this row. If field flags is 1 and
				// the container is wider than that room, the bubble moves to the next free row at
				// the left edge; otherwise the width is clamped to the room left.
				if (this.width > screenWidth && this.flags == 1) {
					if (p[6] > screenWidth) {
						posX = p[4];
						posY = p[12];
						screenWidth = p[6];
						if (this.width > screenWidth) {
							this.width = (short) screenWidth;
						}
					}
					else {
						this.width = (short) screenWidth;
					}
				}
				lineTops = new short[1];
				lines = new String[1];
				lineLefts = new short[1];
				if (this.width >= GameView.paint.measureText(name)) {
					lines[0] = name;
					// layerX picks the alignment: with width 100, text 60 and posX 10, the text is
					// placed at 10, 30 or 50.
					switch (layerX) {
					default:
						break;
					case 0:
						lineLefts[0] = posX;
						break;
					case 1:
						lineLefts[0] = (short) (posX + (this.width - GameView.paint.measureText(name))/2);
						break;
					case 2:
						lineLefts[0] = (short) (posX + this.width - GameView.paint.measureText(name));
						break;
					}
				}
				else {
					// The text is too wide, so only the characters that fit at Chinese character
					// width are shown (100/16 gives 6). Scrolling then starts from fitChars - 1,
					// and a 600 task is scheduled if none exists.
					fitChars = (short) (this.width/GameView.chineseCharWidth);
					lines[0] = name.substring(0, fitChars);
					revealCount = (short) (fitChars - 1);
					scrolling = true;
					lineLefts[0] = posX;
					if (cacheRef == null) {
						cacheId = 600;
						cacheRef = GameScene2.imageCacheA.schedule(this, cacheId);
					}
				}
				lineTops[0] = flags;
				lineCount = 1;
				originX4 = posX;
				originY4 = posY;
				lineStep = height;
				boxWidth = this.width;
			}
			screenY = (short) (posY - p[8] - p[9]);
			originX = -1000;
			if (clipping && widget.visible) {
				// The bubble is visible when its vertical span overlaps the window's, tested as a
				// center distance under half the summed heights.
				visible = Math.abs(height/2 + screenY - (p[7]/2 + p[5] - p[9] - p[8])) < (p[7] + height)/2;
			}
			else {
				visible = false;
			}
			if (p[12] < posY + height) {
				p[12] = (short) (posY + height);
			}
			// Hands back the text's end point, the last line's width and the line step for the
			// next element.
			p[0] = originX4;
			p[1] = originY4;
			p[2] = boxWidth;
			p[3] = lineStep;
			break;
		case -7:
			if (visible) {
				if (scrolling || kind4 == 1) {
					// Trace with an 8-character name and fitChars 6: the prefix grows to 6, then a
					// 6-character window slides (1-7, 2-8). After that the start advances while
					// the end stays at 8, until the line is empty and the cycle restarts at 5.
					if (revealPhase == 0) {
						revealCount++;
						if (revealCount <= fitChars) {
							lines[0] = name.substring(0, revealCount);
						}
						else {
							revealPhase = 1;
							lines[0] = name.substring(1, revealCount);
						}
						if (revealCount == name.length()) {
							revealPhase = 1;
						}
					}
					else {
						revealPhase++;
						revealCount++;
						if (name.length() >= revealCount) {
							lines[0] = name.substring(revealPhase, revealCount);
						}
						else {
							revealCount--;
							lines[0] = name.substring(revealPhase, revealCount);
						}
					}
					if (revealPhase == name.length()) {
						revealPhase = 0;
						revealCount = (short) (fitChars - 1);
					}
				}
				if (kind4 == 2) {
					// Color frames cycle; after the last one, frame 0 is used and the index is set
					// to 1.
					if (frameIndex >= frameCount) {
						color = frames[0];
						frameIndex = 1;
					}
					else {
						color = frames[frameIndex++];
					}
				}
				widget.requestRedraw();
			}
			break;
		case -13:
			// Shifts every line sideways by target and moves the screen y by param.
			for (i = 0; i < lineCount; i++) {
				lineLefts[i] += target;
			}
			screenY += param;
			break;
		case -14:
			super.handleMessage(target, param, msgType, action, ref);
			break;
		case -3:
			widget.requestRedraw();
			break;
		default:
			widget.handleMessage(target, param, msgType, action, ref);
		}
	}

	protected final byte measureFrame(int frameIndex, int x, int y, int handleState) {
		return -1;
	}

	protected final byte update() {
		return 0;
	}

	protected final int resolveOffset(int dependentValue, short separatorB) {
		// Runs the dataTwo script with the given value, or returns 0 when there is none.
		return dataTwo != null ? GameScene2.sceneBuilder.runScript(this, dataTwo, dependentValue, separatorB) : 0;
	}

	protected final int resolveFlags(int dependentValue, short separatorB) {
		return 0;
	}

	protected final int resolveSize(int dependentValue, short separatorB) {
		return 0;
	}

	protected final int resolveIndex(int index, short separatorB) {
		return 0;
	}

	public final boolean draw(Canvas canvas, Paint paint, int y) {
		if (lineCount != 0) {
			paint.setColor(color);
			for (int i = 0; i < lineCount; i++) {
				canvas.drawText(lines[i], lineLefts[i], lineTops[i] + screenY - GameView.fontAscent, paint);
			}
			return true;
		}
		return false;
	}

	protected final void pause() {
		if (dataFive != null) {
			GameScene2.sceneBuilder.runScript(this, dataFive, 0, triggerId);
		}
	}
}
