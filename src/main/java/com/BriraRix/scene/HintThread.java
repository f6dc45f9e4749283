/*
 * Turns raw touch input into a queue of events for the current input target, and draws the cursor
 * sprite, a map marker and a text bubble. onTouch and onMove run on the caller's thread: they
 * classify the gesture in slice as idle, pressed or dragging and append typed events under this
 * object's lock. run, on its own thread, swaps the queue out under the same lock and replays each
 * event as a message or evaluate call on target. Between events, run also fires long presses,
 * decays the fling velocity left by a drag, renders pending bubble text into a bitmap and places
 * it, and advances the cursor and marker animation frames. setMessage and the bubble hand-off in
 * run share the text and bitmap fields under the lock.
 */
package com.BriraRix.scene;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class HintThread extends Thread {
   /**
    * Cursor position in screen coordinates. It is also the reference point for drag deltas and for
    * automatic bubble placement.
    */
   short touchX;
   short touchY;
   /**
    * Gesture state. kind is 0 when idle, 1 when pressed and 2 when dragging. x and y hold the last
    * move delta. width and height hold the press point until a drag's release turns them into a
    * fling velocity.
    */
   TimeSlice slice;
   byte state;
   byte pendingStep;
   /**
    * FIFO of pending events, appended by addEvent and drained whole by run.
    */
   ListNode queueHead;
   ListNode queueTail;
   SpriteLayer layer;
   byte baseTile;
   /**
    * Receives all queued events. It starts as the engine and falls back to the engine when
    * evaluate rejects a press.
    */
   public Action target;
   byte markerTile;
   byte markerFrame;
   /**
    * Marker position in world coordinates; draw subtracts the camera offset.
    */
   short markerX;
   short markerY;
   byte frameIndex;
   short frameDelay;
   long lastFrameTime;
   String text;
   boolean textPending;
   Bitmap bubbleBitmap;
   short bubbleX;
   short bubbleY;
   short bubbleWidth;
   short bubbleHeight;
   boolean bubbleReady;
   GameView registry;
   DetailedInfo skillSlot;
   /**
    * The point that the first move threshold is measured from.
    */
   short anchorX;
   short anchorY;
   /**
    * Pixels a press must move on either axis before it becomes a drag.
    */
   public static byte moveThreshold = 8;
   public static final byte[] frameDelays = new byte[]{15, 8, 4};
   byte phase;
   static boolean suppressed;
   static byte repeatLimit = 3;
   /** Input byte 65 of d/0.d, read at start. */
   static byte inputMode;

   public HintThread(GameView registry) {
      this.registry = registry;
      this.target = null;
      this.touchX = 50;
      this.touchY = 50;
      this.bubbleReady = false;
      this.slice = new TimeSlice();
      this.state = 0;
      this.pendingStep = 0;
      this.target = GameView.engine;
      this.markerTile = -1;
      this.baseTile = 3;
      this.phase = 0;
   }

   /**
    * Appends at the tail under the lock that run holds while swapping, so an event added during
    * dispatch lands in the next pass.
    */
   private synchronized void addEvent(byte type, short x, short y) {
      ListNode node = new ListNode();
      node.type = type;
      node.x = x;
      node.y = y;
      if (this.queueTail == null) {
         this.queueHead = node;
         this.queueTail = node;
      } else {
         this.queueTail.next = node;
         this.queueTail = node;
      }
   }

   public final void advance() {
      // In phase 1 a tap moves to phase 2; in phase 2 it drops the skill selection as cancel does;
      // other phases ignore it.
      switch(this.phase) {
      case 1:
         this.phase = 2;
         break;
      case 2:
         this.setBaseTile((byte)0);
         this.skillSlot = null;
         break;
      default:
         break;
      }
   }

   /** Drops the pending skill selection and restores the normal cursor tile. */
   public final void cancel() {
      this.setBaseTile((byte)0);
      this.skillSlot = null;
   }

   public final void setBaseTile(byte tile) {
      // Resets the frame so the new tile starts its animation at frame 0.
      this.frameIndex = 0;
      this.baseTile = tile;
   }

   public final void setMarker(byte tile, short x, short y) {
      this.markerFrame = 0;
      this.markerTile = tile;
      // Only positive tiles move the marker. -1 hides it in draw and keeps it out of the frame
      // animation in run.
      if (tile > 0) {
         this.markerX = x;
         this.markerY = y;
      }

   }

   public final void setTouch(int x, int y) {
      this.touchX = (short)x;
      this.touchY = (short)y;
      this.registry.frameReady = true;
   }

   public final void onTouch(int x, int y, boolean pressed) {
      if (pressed) {
         // A fling still decaying from the last drag is ended first, with its last delta sent as a
         // type 1 event.
         if (this.slice.done) {
            this.addEvent((byte)1, this.slice.x, this.slice.y);
            this.slice.done = false;
         }

         // A press starts in state 1 and stores its point both as the drag anchor and in
         // slice.width/height, for the tap test on release.
         this.slice.kind = 1;
         this.touchX = (short)x;
         this.touchY = (short)y;
         this.anchorX = this.touchX;
         this.anchorY = this.touchY;
         this.slice.width = (short)x;
         this.slice.height = (short)y;
         // endTime is set only here, so the tap test on release measures time from the press.
         this.slice.startTime = System.currentTimeMillis();
         this.slice.endTime = this.slice.startTime;
         // If the target rejects the press with -1, focus returns to the engine and the press is
         // replayed to it through a type 2 event.
         if (this.target.evaluate(x, y, (byte)1) == -1) {
            this.target = GameView.engine;
            this.addEvent((byte)2, this.touchX, this.touchY);
         }
      } else {
         switch(this.slice.kind) {
         // A release without movement is a tap (type 3). A long press has already reset the state
         // to 0, so its release queues nothing.
         case 1:
            this.addEvent((byte)3, (short)0, (short)0);
            break;
         case 2: {
            this.touchX = (short)x;
            this.touchY = (short)y;
            if (suppressed) {
               this.addEvent((byte)1, this.slice.x, this.slice.y);
               // a short release close to the press point counts as a tap
               if (Math.abs(x - this.slice.width) < 25 && Math.abs(y - this.slice.height) < 25 && System.currentTimeMillis() - this.slice.endTime < 300L) {
                  this.addEvent((byte)3, (short)0, (short)0);
               }
               break;
            }

            // elapsed counts from the last move, because onMove resets startTime while dragging.
            // Zero is raised to 1 so the division cannot fail.
            int elapsed = (int)(System.currentTimeMillis() - this.slice.startTime);
            if (elapsed == 0) {
               elapsed = 1;
            }

            // fling speed from the last move
            this.slice.width = (short)(this.slice.x * 50 / elapsed);
            this.slice.height = (short)(this.slice.y * 50 / elapsed);
            // Velocity is delta * 50 / elapsed: a last move of 12 px over 20 ms gives 30. Setting
            // done hands the velocity to run for decay.
            this.slice.done = true;
            break;
         }
         default:
            break;
         }

         // Every release returns the gesture to idle.
         this.slice.kind = 0;
      }

      this.registry.frameReady = true;
   }

   public final void onMove(int x, int y) {
      switch(this.slice.kind) {
      case 1:
         // While pressed, deltas are measured from the press point. A move of (5, 3) stays a
         // press; (9, 0) crosses the threshold of 8.
         this.slice.x = (short)(x - this.anchorX);
         this.slice.y = (short)(y - this.anchorY);
         if (Math.abs(this.slice.x) < moveThreshold && Math.abs(this.slice.y) < moveThreshold) {
            break;
         }

         // On the switch to dragging, type 4 and the first type 5 event carry the same delta. The
         // anchor then moves to the previous cursor point.
         this.slice.kind = 2;
         this.addEvent((byte)4, this.slice.x, this.slice.y);
         this.addEvent((byte)5, this.slice.x, this.slice.y);
         this.anchorX = this.touchX;
         this.anchorY = this.touchY;
         break;
      case 2:
         suppressed = false;
         // While dragging, each move is a delta from the previous point and restarts the timer
         // used for the fling speed.
         this.slice.startTime = System.currentTimeMillis();
         this.slice.x = (short)(x - this.touchX);
         this.slice.y = (short)(y - this.touchY);
         this.addEvent((byte)5, this.slice.x, this.slice.y);
         break;
      default:
         break;
      }

      // The cursor follows every move, whatever the gesture state.
      this.touchX = (short)x;
      this.touchY = (short)y;
      this.registry.frameReady = true;
   }

   public final void draw(Canvas canvas) {
      if (this.layer != null) {
         // The cursor tile is drawn at the touch point in screen space; the marker is shifted by
         // the camera.
         this.layer.drawBlock(this.touchX, this.touchY, this.baseTile, (byte)0, this.frameIndex, canvas);
         if (this.markerTile != -1) {
            this.layer.drawBlock(this.markerX - this.registry.cameraX, this.markerY - this.registry.cameraY, this.markerTile, (byte)0, this.markerFrame, canvas);
         }
      }

      // The bubble appears only after run has built it and marked it ready.
      if (this.bubbleReady) {
         canvas.drawBitmap(this.bubbleBitmap, this.bubbleX, this.bubbleY, null);
      }

   }

   public final synchronized void setMessage(String message) {
      // A null message clears the bubble. Otherwise the text is marked pending, and bubbleY -1
      // asks run to place the bubble near the cursor.
      if (message == null) {
         this.bubbleReady = false;
         this.text = null;
         this.bubbleBitmap = null;
         this.textPending = false;
         this.bubbleY = -1;
      } else {
         this.bubbleReady = false;
         this.text = message;
         this.bubbleBitmap = null;
         this.textPending = true;
         this.bubbleY = -1;
      }

   }

   /**
    * Works like the one-argument form but with a fixed position, which run only pulls back onto
    * the screen. Passing y as -1 still selects automatic placement.
    */
   public final synchronized void setMessage(String message, short x, short y) {
      if (message == null) {
         this.bubbleReady = false;
         this.text = null;
         this.bubbleBitmap = null;
         this.textPending = false;
         this.bubbleY = -1;
      } else {
         this.bubbleReady = false;
         this.text = message;
         this.bubbleBitmap = null;
         this.textPending = true;
         this.bubbleX = x;
         this.bubbleY = y;
      }

   }

   @Override
   public final void run() {
      GameScene2 engine = GameView.engine;
      byte tick = 0;

      while(GameView.running) {
         try {
            long now = System.currentTimeMillis();
            ListNode node;
            // Taking the whole list and emptying the queue under the lock lets input threads keep
            // appending while this pass dispatches the nodes it took.
            synchronized (this) {
               node = this.queueHead;
               this.queueTail = null;
               this.queueHead = null;
            }
            for (; node != null; node = node.next) {
               // Type 1 sends -12, type 4 sends -10 and type 5 sends -11, each with the carried
               // point. Type 2 replays a press through evaluate. Type 3 is a tap: it triggers
               // engine action 126 only when the target's count for 126 returns Integer.MAX_VALUE,
               // then calls advance.
               switch(node.type) {
               case 1:
                  this.target.handleMessage(node.x, node.y, -12, 0, null);
                  break;
               case 2:
                  this.target.evaluate(node.x, node.y, (byte)1);
                  break;
               case 3:
                  if (this.target.count(126) == Integer.MAX_VALUE) {
                     GameView.engine.onAction(126);
                  }

                  this.advance();
                  break;
               case 4:
                  this.target.handleMessage(node.x, node.y, -10, 0, null);
                  break;
               case 5:
                  this.target.handleMessage(node.x, node.y, -11, 0, null);
                  break;
               default:
                  break;
               }
            }

            // A press held over 1000 ms without moving fires the Integer.MAX_VALUE action under
            // the same count check, then returns to idle so the later release queues no tap.
            if (this.slice.kind == 1) {
               // long press
               if (System.currentTimeMillis() - this.slice.startTime > 1000L) {
                  if (this.target.count(Integer.MAX_VALUE) == Integer.MAX_VALUE) {
                     engine.onAction(Integer.MAX_VALUE);
                  }

                  this.slice.kind = 0;
               }
            } else if (this.queueHead == null && this.slice.done) {
               if (suppressed) {
                  this.target.handleMessage(0, 0, -12, 0, null);
                  this.slice.done = false;
                  suppressed = false;
               } else {
                  // Each pass keeps 90% of the velocity with integer division: 30 becomes 27, then
                  // 24, and so on down to 0. At 0, -12 ends the fling; until then each step is
                  // sent as a -11 move.
                  this.slice.width = (short)(this.slice.width * 90 / 100);
                  this.slice.height = (short)(this.slice.height * 90 / 100);
                  if (this.slice.height == 0 && this.slice.width == 0) {
                     this.target.handleMessage(0, 0, -12, 0, null);
                     this.slice.done = false;
                     suppressed = false;
                  } else {
                     this.target.handleMessage(this.slice.width, this.slice.height, -11, 0, null);
                  }
               }
            } else {
               // Bubble text is rendered only when no press or fling is active. textPending is
               // cleared first, so a setMessage call during rendering sets it again.
               if (this.textPending) {
                  this.textPending = false;
                  if (this.text != null && this.text.length() != 0 && this.bubbleBitmap == null) {
                     String source = this.text;
                     String remaining = source;
                     // Lines are split on newline characters, and maxWidth keeps the widest line
                     // measured so far.
                     String[] lines = new String[15];
                     int maxWidth = 0;
                     int count = 0;

                     while(true) {
                        int newline = remaining.indexOf("\n");
                        int lineWidth;
                        if (newline >= 0) {
                           lines[count] = remaining.substring(0, newline);
                           newline++;
                           remaining = remaining.substring(newline);
                           // a line starting with 'C' carries a six-digit hex color before its text
                           if (lines[count].length() > 0 && lines[count].charAt(0) == 'C') {
                              lineWidth = (int)GameView.paint.measureText(lines[count].substring(7));
                           } else {
                              lineWidth = (int)GameView.paint.measureText(lines[count]);
                           }
                        } else {
                           lines[count] = remaining;
                           remaining = "";
                           lineWidth = (int)GameView.paint.measureText(lines[count]);
                        }

                        // Widths of 40 then 70 leave 70 as the running maximum.
                        if (lineWidth <= maxWidth) {
                           lineWidth = maxWidth;
                        }

                        count++;
                        if (remaining.length() <= 0) {
                           // Adds 3 px of padding on each side, matching the text x of 3. Widths
                           // 40 and 70 with a 16 px line height give a 76 by 36 bubble.
                           lineWidth += 6;
                           this.bubbleWidth = (short)lineWidth;
                           this.bubbleHeight = (short)(GameView.fontLineHeightRaw * count + 4);
                           Bitmap bitmap = Bitmap.createBitmap(this.bubbleWidth, this.bubbleHeight, Bitmap.Config.ARGB_8888);
                           Canvas canvas = new Canvas(bitmap);
                           Paint paint = new Paint();
                           paint.setColor(-1862271072);
                           paint.setStyle(Paint.Style.FILL);
                           canvas.drawRect(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight(), paint);
                           paint.setColor(-8158333);
                           paint.setStyle(Paint.Style.STROKE);
                           canvas.drawRect(0.0F, 0.0F, bitmap.getWidth() - 1, bitmap.getHeight() - 1, paint);
                           paint.setTypeface(Typeface.DEFAULT);
                           paint.setTextSize(GameView.fontSize);
                           paint.setAntiAlias(true);
                           paint.setColor(-11842741);
                           for (int line = 0; line < count; line++) {
                              if (lines[line].length() > 0 && lines[line].charAt(0) == 'C') {
                                 paint.setColor(Integer.parseInt(lines[line].substring(1, 7), 16));
                                 // Color lines draw the text after the seven-character prefix. The
                                 // default color is then restored for the next line.
                                 canvas.drawText(lines[line].substring(7), 3.0F, GameView.fontLineHeightRaw * line + 3 - GameView.fontAscent, paint);
                                 paint.setColor(-11842741);
                              } else {
                                 canvas.drawText(lines[line], 3.0F, GameView.fontLineHeightRaw * line + 3 - GameView.fontAscent, paint);
                              }
                           }

                           synchronized (this) {
                              // The bitmap is published only if the text was not replaced while
                              // drawing. Otherwise it is dropped, and the pending flag causes a
                              // rebuild.
                              if (this.text == source) {
                                 this.bubbleBitmap = bitmap;
                              }
                           }
                           break;
                        }

                        maxWidth = lineWidth;
                     }
                  }
               }

               // tick counts only passes through this branch; every tenth one checks for a
               // finished bubble to show.
               tick++;
               if (tick >= 10) {
                  tick = 0;
                  if (!this.bubbleReady && this.bubbleBitmap != null) {
                     this.bubbleReady = true;
                     // Automatic placement puts the bubble below the cursor if it fits, else above
                     // it, else flush with the bottom edge, and likewise for x. With screen height
                     // 480, bubble height 100 and touchY 400, only 80 px remain below, so bubbleY
                     // becomes 300.
                     if (this.bubbleY == -1) {
                        if (GameView.screenHeight - this.touchY > this.bubbleHeight) {
                           this.bubbleY = this.touchY;
                        } else if (this.touchY > this.bubbleHeight) {
                           this.bubbleY = (short)(this.touchY - this.bubbleHeight);
                        } else {
                           this.bubbleY = (short)(GameView.screenHeight - this.bubbleHeight);
                        }

                        if (GameView.screenWidth - this.touchX > this.bubbleWidth) {
                           this.bubbleX = this.touchX;
                        } else if (this.touchX > this.bubbleWidth) {
                           this.bubbleX = (short)(this.touchX - this.bubbleWidth);
                        } else {
                           this.bubbleX = (short)(GameView.screenWidth - this.bubbleWidth);
                        }
                     } else {
                        // A fixed position is only pulled back so that the bubble ends at the
                        // screen edge.
                        if (GameView.screenHeight - this.bubbleY < this.bubbleHeight) {
                           this.bubbleY = (short)(GameView.screenHeight - this.bubbleHeight);
                        }

                        if (GameView.screenWidth - this.bubbleX < this.bubbleWidth) {
                           this.bubbleX = (short)(GameView.screenWidth - this.bubbleWidth);
                        }
                     }
                  }
               }
            }

            // Frames advance once frameDelay ms have passed. layer.attributes gives a tile's frame
            // count, and the index wraps to 0 when it reaches that count.
            if (this.layer != null && now - this.lastFrameTime >= this.frameDelay) {
               this.lastFrameTime = now;
               if (this.frameIndex + 1 == this.layer.attributes[this.baseTile]) {
                  this.frameIndex = 0;
               } else {
                  this.frameIndex++;
               }

               if (this.markerTile >= 0) {
                  if (this.markerFrame + 1 == this.layer.attributes[this.markerTile]) {
                     this.markerFrame = 0;
                  } else {
                     this.markerFrame++;
                  }
               }

               this.registry.frameReady = true;
            }

            // Sleeps 50 ms only when no new event arrived during this pass.
            if (this.queueHead == null) {
               GameView.sleepQuietly(50);
            }
         } catch (Exception ex) {
            // An exception ends only the current pass. With debug logging on, the trace goes to
            // the chat panel and to standard error.
            if (GameView.debugLog) {
               StackTraceElement[] trace = ex.getStackTrace();
               String message = "Cursor-Run:" + ex.toString() + ":==>";

               for (int i = 0; i < trace.length; i++) {
                  message = String.valueOf(message) + trace[i].getClassName() + "." + trace[i].getMethodName() + "()[" + trace[i].getLineNumber() + "].";
               }

               GameScene2.mapView.messagePanel.sendChatMessage(message, 0);
               System.err.println(message);
            }
         }
      }

   }
}
