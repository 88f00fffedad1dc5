/*
 * Runs the game loop on a canvas. run repeatedly calls updateFrame, which installs the active
 * screens and key handler, dispatches queued input, updates the screens and paints them into
 * OffscreenBuffer, then asks for a repaint. Input callbacks on the event thread only record flags
 * and coordinates, and updateFrame later turns these into key-handler calls. paint copies the
 * off-screen buffer to the display, and both paths that touch the buffer hold LOCK, so it is never
 * copied while it is being drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MainCanvas extends GameLoopCanvas {
    /**
     * When set, every frame installs nextScreen1, nextScreen2 and keyHandlerNext, copies them into
     * the pending fields and sets paused.
     */
    public boolean switchPending = false;
   /**
    * While false, each frame copies pendingScreen, pendingScreenSetKey and setKeyHandler into the
    * live fields.
    */
   public boolean paused = false;
   /**
    * When it survives the frame's copy step, screen rendering, input dispatch and screen updates
    * are skipped; the battle overlay and key handler still draw.
    */
   public boolean restartPending = false;
   /**
    * curKeyHandler receives dispatched input and setKeyHandler is the one staged to replace it;
    * key events are ignored while the two differ.
    */
   public KeyHandler curKeyHandler;
   public KeyHandler setKeyHandler;
   public Screen pendingScreen;
   public Screen pendingScreenSetKey;
   public Screen screen1;
   public Screen screen2;
   public Screen nextScreen1;
   public Screen nextScreen2;
   public KeyHandler keyHandlerNext;
   public boolean selectPending = false;
   public int releaseX = 0;
   public int releaseY = 0;
   public boolean dragPending = false;
   public int dragX = 0;
   public int dragY = 0;
   public boolean pressPending = false;
   public int pressX = 0;
   public int pressY = 0;
   public boolean setLeftPending = false;
   public int setLeftValue = 0;
   public boolean setPositionPending = false;
   public int positionX = 0;
   public int positionY = 0;
   public boolean starPressed = false;
   public boolean hashPressed = false;
   public boolean key1Pressed = false;
   public boolean key3Pressed = false;
   public boolean key7Pressed = false;
   public boolean key9Pressed = false;
   public boolean key0Pressed = false;
   public boolean softLeftPressed = false;
   public boolean softRightPressed = false;
   public boolean softLeftReleased = false;
   public boolean softRightReleased = false;
   public boolean upPressed = false;
   public boolean downPressed = false;
   public boolean leftPressed = false;
   public boolean rightPressed = false;
   public boolean firePressed = false;
   public boolean upReleased = false;
   public boolean downReleased = false;
   public boolean leftReleased = false;
   public boolean rightReleased = false;
   public boolean fireReleased = false;
   /**
    * Guards the shared off-screen buffer between the loop thread drawing into it and paint copying
    * it out.
    */
   public static final Object LOCK = new Object();
   /**
    * Skips input dispatch, screen and battle updates and all screen drawing; the buffer tick and
    * the loading indicator are unaffected.
    */
   public boolean skipPaint = false;
   /**
    * While set, run's loop does no update or repaint until it is cleared.
    */
   public boolean skipRun = false;
   /**
    * Stops deferred painting, repaint requests and key handling; clearState resets it.
    */
   public boolean repaintBlocked = false;
   /**
    * Drawn at the top-left corner by paint whenever it is not empty.
    */
   public static String debugText = "";


    /**
     * Full-screen mode is set first, and clearState empties the staged screens and handler, so the
     * first frame installs nothing.
     */
    public MainCanvas() {
        this.setFullScreenMode(true);
        this.screen1 = null;
        this.screen2 = null;
        this.curKeyHandler = null;
        this.clearState();
   }

   /**
    * Release flags are set to true so the next frame sends every direction release, which stops
    * held keys from carrying over to a new handler; no pointer release is queued, as none ends a
    * press here.
    */
   public final void resetInputFlags() {
      this.selectPending = false;
      this.pressPending = false;
      this.dragPending = false;
      this.setLeftPending = false;
      this.setPositionPending = false;
      this.starPressed = false;
      this.hashPressed = false;
      this.key1Pressed = false;
      this.key3Pressed = false;
      this.key7Pressed = false;
      this.key9Pressed = false;
      this.key0Pressed = false;
      this.softLeftPressed = false;
      this.softRightPressed = false;
      this.softLeftReleased = false;
      this.softRightReleased = false;
      this.upPressed = false;
      this.downPressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      this.firePressed = false;
      this.upReleased = true;
      this.downReleased = true;
      this.leftReleased = true;
      this.rightReleased = true;
      this.fireReleased = true;
   }

   /**
    * Sets restartPending, not paused. It only takes effect while paused is true, because otherwise
    * the next frame clears it.
    */
   public final void setPaused() {
      this.restartPending = true;
   }

   /**
    * The switch is applied at the start of the next updateFrame, which reads nextScreen1,
    * nextScreen2 and keyHandlerNext then, so they need to be set beforehand.
    */
   public final void requestSwitch() {
      this.switchPending = true;
   }

   /**
    * Clears the staged screens and handler. On an unpaused frame the live screens and handler then
    * become null as well.
    */
   public final void clearState() {
      this.pendingScreen = null;
      this.pendingScreenSetKey = null;
      this.setKeyHandler = null;
      this.repaintBlocked = false;
      this.restartPending = false;
   }

   /**
    * Draws one frame into OffscreenBuffer in layers: the loading indicator if drawLoading, then,
    * when drawScreens is true and skipPaint is false, screen1 and screen2 (unless restartPending
    * is set), the battle overlay and finally the key handler on top. step records how far drawing
    * got, so a logged exception shows which stage failed.
    */
   private void paintAll(boolean drawLoading, boolean drawScreens) {
      int step = 0;

      try {
         step = 1;
         // Undoes any translation left on the shared buffer graphics so every frame draws from the
         // origin; a translate of (5, -3), for example, is reversed by (-5, 3).
         OffscreenBuffer.bufferGraphics
            .translate(
               -OffscreenBuffer.bufferGraphics.getTranslateX(), -OffscreenBuffer.bufferGraphics.getTranslateY()
            );
         step = 2;
         if (drawLoading) {
            GameClient.loadingIndicator.draw(OffscreenBuffer.bufferGraphics);
         }

         step = 3;
         if (drawScreens) {
            step = 4;
            if (!this.skipPaint) {
               step = 5;
               if (!this.restartPending) {
                  step = 5;
                  if (this.screen1 != null) {
                     this.screen1.render(OffscreenBuffer.bufferGraphics);
                     step = 6;
                  }

                  step = 6;
                  if (this.screen2 != null) {
                     this.screen2.render(OffscreenBuffer.bufferGraphics);
                  }

                  step = 7;
               }

               step = 8;
               if (GameClient.battleScreen != null) {
                  GameClient.battleScreen.drawOverlay(OffscreenBuffer.bufferGraphics);
               }

               step = 9;
               if (this.curKeyHandler != null) {
                  this.curKeyHandler.draw(OffscreenBuffer.bufferGraphics);
               }

               step = 10;
            }
         }
      } catch (Exception e) {
         // Errors are logged rather than thrown, so one bad frame does not stop the loop.
         GameClient.logError(
            "Error in MainTh paintAll2 is "
               + step
               + ""
               + drawLoading
               + " "
               + drawScreens
               + " "
               + e.toString()
               + this.describeState(),
            true,
            true,
            null
         );
      }
   }

   /**
    * Draws only the loading indicator, under LOCK so it cannot interleave with paint or the loop's
    * own drawing.
    */
   public final void paintNow() {
      synchronized(LOCK) {
         this.paintAll(true, false);
      }
   }

   /**
    * Called at the end of each frame. When repaintBlocked is set, the buffer keeps its previous
    * contents.
    */
   private void paintDeferred() {
      if (!this.repaintBlocked) {
         synchronized(LOCK) {
            this.paintAll(false, true);
         }
      }
   }

   public final void paint(Graphics graphics) {
      synchronized(LOCK) {
         // The buffer is drawn first so debugText lies over the frame.
         OffscreenBuffer.drawBuffer(graphics);
         if (!debugText.equals("")) {
            // 16777215 is 0xFFFFFF, which is white.
            graphics.setColor(16777215);
            graphics.drawString(debugText, 0, 0, 0);
         }
      }
   }

   /**
    * Runs one frame: install the staged or switched screens and handler, advance OffscreenBuffer,
    * dispatch queued input to the handler, update both screens and the battle screen, then paint.
    * An exception is logged with the last step reached, and paintDeferred still runs afterwards.
    */
   private void updateFrame() {
      int step = 0;

      try {
         step = 1;
         if (!this.paused) {
            this.screen1 = this.pendingScreen;
            this.screen2 = this.pendingScreenSetKey;
            // The outgoing handler receives direction releases before it is replaced, so it is not
            // left believing a key is still held.
            if (this.curKeyHandler != this.setKeyHandler) {
               this.releaseKeyHandler();
            }

            this.curKeyHandler = this.setKeyHandler;
            // Because it is cleared here, restartPending only survives a frame while paused is
            // true.
            this.restartPending = false;
         }

         step = 2;
         // Runs after the copy step so the switch overrides it. The pending fields are set to the
         // same screens and paused is set, so later frames stop copying staged values.
         if (this.switchPending) {
            this.screen1 = this.nextScreen1;
            this.screen2 = this.nextScreen2;
            if (this.curKeyHandler != this.keyHandlerNext) {
               this.releaseKeyHandler();
            }

            this.setKeyHandler = this.curKeyHandler = this.keyHandlerNext;
            this.pendingScreen = this.nextScreen1;
            this.pendingScreenSetKey = this.nextScreen2;
            this.paused = true;
            this.restartPending = false;
         }

         step = 3;
         OffscreenBuffer.tick();
         step = 4;
         if (!this.skipPaint) {
            step = 5;
            if (!this.restartPending) {
               step = 6;
               // Input events are queued as flags by the event callbacks and dispatched here
               if (this.curKeyHandler != null) {
                  // Each flag is cleared before its handler call, so if a call throws, the flags
                  // after it stay set and are dispatched on the next frame. Pointer and position
                  // events go first, then symbol and digit keys, soft keys, direction and fire
                  // presses, and releases last, so a press and a release queued in the same frame
                  // reach the handler in that order.
                  if (this.setLeftPending) {
                     this.setLeftPending = false;
                     this.curKeyHandler.setLeft(this.setLeftValue);
                  }

                  if (this.setPositionPending) {
                     this.setPositionPending = false;
                     this.curKeyHandler.setPosition(this.positionX, this.positionY);
                  }

                  if (this.pressPending) {
                     this.pressPending = false;
                     // A pointer press is passed to setSize, a drag to setOffset and a release to
                     // onSelect.
                     this.curKeyHandler.setSize(this.pressX, this.pressY);
                  }

                  if (this.dragPending) {
                     this.dragPending = false;
                     this.curKeyHandler.setOffset(this.dragX, this.dragY);
                  }

                  if (this.selectPending) {
                     this.selectPending = false;
                     this.curKeyHandler.onSelect(this.releaseX, this.releaseY);
                  }

                  if (this.starPressed) {
                     this.starPressed = false;
                     this.curKeyHandler.onStar();
                  }

                  if (this.hashPressed) {
                     this.hashPressed = false;
                     this.curKeyHandler.onHash();
                  }

                  if (this.key1Pressed) {
                     this.key1Pressed = false;
                     this.curKeyHandler.onKey1();
                  }

                  if (this.key3Pressed) {
                     this.key3Pressed = false;
                     this.curKeyHandler.onKey3();
                  }

                  if (this.key7Pressed) {
                     this.key7Pressed = false;
                     this.curKeyHandler.onKey7();
                  }

                  if (this.key9Pressed) {
                     this.key9Pressed = false;
                     this.curKeyHandler.onKey9();
                  }

                  if (this.key0Pressed) {
                     this.key0Pressed = false;
                     this.curKeyHandler.onKey0();
                  }

                  step = 7;
                  if (this.softLeftPressed) {
                     this.softLeftPressed = false;
                     this.curKeyHandler.onSoftLeft();
                  }

                  step = 8;
                  if (this.softRightPressed) {
                     this.softRightPressed = false;
                     this.curKeyHandler.onSoftRight();
                  }

                  step = 9;
                  if (this.upPressed) {
                     this.upPressed = false;
                     this.curKeyHandler.onUp();
                  }

                  step = 10;
                  if (this.downPressed) {
                     this.downPressed = false;
                     this.curKeyHandler.onDown();
                  }

                  step = 11;
                  if (this.leftPressed) {
                     this.leftPressed = false;
                     this.curKeyHandler.onLeft();
                  }

                  step = 12;
                  if (this.rightPressed) {
                     this.rightPressed = false;
                     this.curKeyHandler.onRight();
                  }

                  step = 13;
                  if (this.firePressed) {
                     this.firePressed = false;
                     this.curKeyHandler.onFire();
                  }

                  step = 14;
                  if (this.upReleased) {
                     this.upReleased = false;
                     this.curKeyHandler.onUpReleased();
                  }

                  step = 15;
                  if (this.downReleased) {
                     this.downReleased = false;
                     this.curKeyHandler.onDownReleased();
                  }

                  step = 16;
                  if (this.leftReleased) {
                     this.leftReleased = false;
                     this.curKeyHandler.onLeftReleased();
                  }

                  step = 17;
                  if (this.rightReleased) {
                     this.rightReleased = false;
                     this.curKeyHandler.onRightReleased();
                  }

                  step = 16;
                  if (this.softRightReleased) {
                     this.softRightReleased = false;
                     // Releasing the right soft key calls onReset. Left soft-key and fire releases
                     // are only cleared and reach no handler.
                     this.curKeyHandler.onReset();
                  }

                  step = 17;
                  if (this.softLeftReleased) {
                     this.softLeftReleased = false;
                  }

                  step = 18;
                  if (this.fireReleased) {
                     this.fireReleased = false;
                  }
               }

               step = 19;
               // Screens update only when restartPending is false, even when no key handler is
               // installed.
               if (this.screen1 != null) {
                  this.screen1.update();
               }

               step = 20;
               if (this.screen2 != null) {
                  this.screen2.update();
               }

               step = 21;
            }

            step = 22;
            // The battle screen ticks whenever skipPaint is false, even while restartPending is
            // set.
            if (GameClient.battleScreen != null) {
               GameClient.battleScreen.tick();
            }
         }
      } catch (Exception e) {
         GameClient.logError(
            "Error in Functional " + step + " " + e.toString() + this.describeState(), true, true, null
         );
      }

      this.paintDeferred();
   }

   /**
    * Sends the four direction releases, without fire, to the current handler. Does nothing when
    * there is no handler.
    */
   private void releaseKeyHandler() {
      if (this.curKeyHandler != null) {
         this.curKeyHandler.onUpReleased();
         this.curKeyHandler.onDownReleased();
         this.curKeyHandler.onLeftReleased();
         this.curKeyHandler.onRightReleased();
      }
   }

   /**
    * Builds a diagnostic string of the live and staged screens and handlers, skipping nulls; it is
    * appended to logged errors.
    */
   private String describeState() {
      String state = "";
      if (this.screen1 != null) {
         state = state + "PFter1C=" + this.screen1.toString() + " ";
      }

      if (this.pendingScreen != null) {
         state = state + "PFter1S=" + this.pendingScreen.toString() + " ";
      }

      if (this.screen2 != null) {
         state = state + "PFter2C=" + this.screen2.toString() + " ";
      }

      if (this.pendingScreenSetKey != null) {
         state = state + "PFter2S=" + this.pendingScreenSetKey.toString() + " ";
      }

      if (this.curKeyHandler != null) {
         state = state + "curKeyHandler=" + this.curKeyHandler.toString() + " ";
      }

      if (this.setKeyHandler != null) {
         state = state + "setKeyHandler=" + this.setKeyHandler.toString() + " ";
      }

      return state;
   }

   /**
    * Each pass updates a frame, requests a repaint of the whole viewport unless repaints are
    * blocked, then sleeps about 10 ms and yields so the event thread can deliver input and paint.
    * An exception that escapes the loop is logged and ends run.
    */
   public final void run() {
      OffscreenBuffer.tick();

      try {
         while(super.running) {
            if (!this.skipRun) {
               this.updateFrame();
               if (!this.repaintBlocked) {
                  this.repaint(0, 0, GameClient.viewport.width, GameClient.viewport.height);
               }

               try {
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
               }

               Thread.yield();
            }
         }
      } catch (Exception e) {
         GameClient.logError("Error in MainTh is " + e.toString(), true, true, null);
      }
   }


   /**
    * Pointer callbacks keep only the latest coordinates, so several events before the next frame
    * collapse into one call with the last position.
    */
   public final void pointerPressed(int x, int y) {
      this.pressX = x;
      this.pressY = y;
      this.pressPending = true;
   }

   public final void pointerDragged(int x, int y) {
      this.dragX = x;
      this.dragY = y;
      this.dragPending = true;
   }

   public final void pointerReleased(int x, int y) {
      this.releaseX = x;
      this.releaseY = y;
      this.selectPending = true;
   }

   /**
    * Key presses are dropped while repaints are blocked, while a new handler is staged but not yet
    * installed, or when there is no handler. A key whose game action is up, left, right, down or
    * fire sets only that flag and returns. Any other key may set a soft-key flag and, for '#',
    * '*', '0', '1', '3', '7' or '9' (their ASCII codes), a symbol or digit flag.
    */
   public final void keyPressed(int keyCode) {
      if (this.repaintBlocked) {
         return;
      }

      if (curKeyHandler != this.setKeyHandler) {
         return;
      }
      if(this.curKeyHandler == null) {
         return;
      }
      // 1, 2, 5, 6 and 8 are the Canvas constants UP, LEFT, RIGHT, DOWN and FIRE.
      switch(this.getGameAction(keyCode)) {
         case 1:
            this.upPressed = true;
            return;
         case 2:
            this.leftPressed = true;
            return;
         case 5:
            this.rightPressed = true;
            return;
         case 6:
            this.downPressed = true;
            return;
         case 8:
            this.firePressed = true;
            return;
         default:
            if (keyCode == -6 || keyCode == -21 || keyCode == -1) {
               this.softLeftPressed = true;
            }

            if (keyCode == -7 || keyCode == -22 || keyCode == -4) {
               this.softRightPressed = true;
            }

            switch(keyCode) {
               case 35:
                  this.hashPressed = true;
                  break;
               case 42:
                  this.starPressed = true;
                  break;
               case 48:
                  this.key0Pressed = true;
                  break;
               case 49:
                  this.key1Pressed = true;
                  break;
               case 51:
                  this.key3Pressed = true;
                  break;
               case 55:
                  this.key7Pressed = true;
                  break;
               case 57:
                  this.key9Pressed = true;
            }
      }
   }

   /**
    * Applies the same guards and mapping as keyPressed, but only direction, fire and soft keys
    * have release flags; releases of digit and symbol keys are ignored.
    */
   public final void keyReleased(int keyCode) {
      if (this.repaintBlocked) {
         return;
      }

      if (this.curKeyHandler != this.setKeyHandler) {
         return;
      }
      if(this.curKeyHandler == null) {
         return;
      }
      switch(this.getGameAction(keyCode)) {
         case 1:
            this.upReleased = true;
            return;
         case 2:
            this.leftReleased = true;
            return;
         case 5:
            this.rightReleased = true;
            return;
         case 6:
            this.downReleased = true;
            return;
         case 8:
            this.fireReleased = true;
            return;
         default:
            if (keyCode == -6 || keyCode == -21 || keyCode == -1) {
               this.softLeftReleased = true;
            }

            if (keyCode == -7 || keyCode == -22 || keyCode == -4) {
               this.softRightReleased = true;
            }
      }
   }
}
