/*
 * Shows each loaded logo image centered on black, then a cover image with a random help text laid
 * out at the bottom. It moves on when the time in logoDelays for the current index runs out, or
 * when fire or onSelect is pressed. loadLogos fills logoImages and must run before start, which
 * reads its length, installs this object as the canvas's key handler and pending screen, and
 * restarts the timer. Once past the cover, the phase given to start decides the ending: 0 frees
 * the logos and calls GameClient.startMidlet, 2 may request downloadUrl and then quits, and 3
 * quits.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class SplashScreen2 implements Screen, KeyHandler {
   public Image coverImage;
   public Image[] logoImages;
   public Overlay tileMap;
   public int phase;
   public int logoIndex = 0;
   public long phaseStartMillis;
   public boolean timing;
   public int barHeight;
   /**
    * Display time in ms for each logoIndex, where index logoImages.length is the cover. With two
    * logos, logo 0 stays 5000 ms, logo 1 stays 2000 ms and the cover 2000 ms before the phase
    * ending runs.
    */
   public static final int[] logoDelays = new int[]{5000, 2000, 2000, 2000, 2000, 2000, 2000, 2000, 2000};

   public final void start(int phase) {
      this.phase = phase;
      this.tileMap = new Overlay();
      int textIndex = OffscreenBuffer.nextRandom(GameTextData.helpTexts.length);
      TextLayout layout = new TextLayout();
      layout.layout(GameTextData.helpTexts[textIndex], true, GameClient.font);
      this.tileMap.layout(layout, GameClient.viewport.width, 1, GameClient.font);
      // barHeight is the laid-out text's height, its line count times lineSpacing; 3 lines at
      // spacing 12 give 36, so render draws the text from 36 px above the bottom.
      this.barHeight = this.tileMap.lineWidths.length * this.tileMap.lineSpacing;
      this.phaseStartMillis = System.currentTimeMillis();
      this.timing = true;
      // Phase 3 skips the logos and starts on the cover. A later start with the logos already
      // passed sets the start time to 0, so the first update finds the delay over and runs the
      // ending at once. Any other start begins at logo 0.
      if (this.phase == 3) {
         this.logoIndex = this.logoImages.length;
      } else if (this.logoIndex >= this.logoImages.length) {
         this.phaseStartMillis = 0L;
      } else {
         this.logoIndex = 0;
      }

      GameClient.gameCanvas.clearState();
      GameClient.gameCanvas.setKeyHandler = this;
      GameClient.gameCanvas.pendingScreen = this;
      GameClient.gameCanvas.setPaused();
   }

   public final void loadLogos() {
      try {
         // The cover is loaded only when GameClient.musicOn is true; otherwise it stays null and
         // render draws just the text over black.
         this.coverImage = !GameClient.musicOn ? null : Image.createImage("/Data/All/Cover.png");
         int count = 0;

         try {
            // counts the logo resources until one is missing
            while(true) {
               InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/Data/All/logo").append(count).append("").append(".png").toString());
               // getResourceAsStream returns null for a missing file, so read throws and the catch
               // below loads logo0 up to logo(count-1). With only logo0 and logo1 present, count
               // ends at 2.
               stream.read();
               stream.close();
               ++count;
            }
         } catch (Exception e) {
            this.logoImages = new Image[count];

            for(int i = 0; i < count; ++i) {
               this.logoImages[i] = Image.createImage(new StringBuffer().append("/Data/All/logo").append(i).append("").append(".png").toString());
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Restarts the timer and steps the index. Reaching logoImages.length shows the cover. Stepping
    * past it sets the index back to the cover, stops timing and runs the ending for the phase.
    * Phases other than 0, 2 and 3 just stay on the cover.
    */
   private void nextLogo() {
      this.phaseStartMillis = System.currentTimeMillis();
      ++this.logoIndex;
      if (this.logoIndex > this.logoImages.length) {
         this.logoIndex = this.logoImages.length;
         this.timing = false;
         switch(this.phase) {
         case 0:
            // The logo images are dropped before startMidlet, and the key handler is cleared so
            // this screen no longer receives input.
            for(int i = 0; i < this.logoImages.length; ++i) {
               this.logoImages[i] = null;
            }

            GameClient.gameCanvas.setKeyHandler = null;
            GameClient.startMidlet();
            break;
         case 2:
            // downloadUrl is requested only when GameClient.outdated is set and the URL is not
            // empty; a failing request is ignored and the quit still happens.
            if (GameClient.outdated && !GameClient.downloadUrl.equals("")) {
               try {
                  ((MIDlet)GameClient.midlet).platformRequest(GameClient.downloadUrl);
               } catch (Exception e) {
               }
            }

            GameClient.midlet.quit();
            break;
         case 3:
            GameClient.midlet.quit();
         }
      }

   }

   /**
    * This and the other empty callbacks leave those keys and pointer events without effect on this
    * screen.
    */
   public final void onSoftLeft() {
   }

   public final void onStar() {
   }

   public final void onHash() {
   }

   public final void onSoftRight() {
   }

   public final void update() {
      GameClient.font.update();
      // timing is false once the ending has run, so update stops stepping from then on.
      if (this.timing && System.currentTimeMillis() - this.phaseStartMillis >= logoDelays[this.logoIndex]) {
         this.nextLogo();
      }

   }

   public final void render(Graphics g) {
      // Indexes below logoImages.length draw that logo, and the index equal to the length draws
      // the cover screen. A 100-px-wide logo on a 240-px viewport is drawn at x = 120 - 50 = 70.
      if (this.logoIndex < this.logoImages.length) {
         g.setColor(0);
         g.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);
         g.drawImage(this.logoImages[this.logoIndex], GameClient.viewport.width / 2 - this.logoImages[this.logoIndex].getWidth() / 2, GameClient.viewport.height / 2 - this.logoImages[this.logoIndex].getHeight() / 2, 0);
      } else {
         g.setColor(0);
         g.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);
         if (this.coverImage != null) {
            g.drawImage(this.coverImage, GameClient.viewport.width / 2 - this.coverImage.getWidth() / 2, GameClient.viewport.height / 2 - this.coverImage.getHeight() / 2, 0);
         }

         // The help text fills the bottom barHeight pixels of the viewport.
         this.tileMap.draw(g, 0, GameClient.viewport.height - this.barHeight, GameClient.viewport.width, GameClient.viewport.height, 0, 0, GameClient.font);
         g.setColor(16777215);
      }

   }

   public final void onFire() {
      this.nextLogo();
   }

   public final void onUp() {
   }

   public final void onLeft() {
   }

   public final void onRight() {
   }

   public final void onDown() {
   }

   public final void setLeft(int keyCode) {
   }

   public final void setSize(int x, int y) {
   }

   /**
    * A pointer select skips ahead the same way fire does.
    */
   public final void onSelect(int x, int y) {
      this.onFire();
   }

   public final void setOffset(int x, int y) {
   }

   public final void setPosition(int x, int y) {
   }

   public final void onKey0() {
   }

   public final void onKey1() {
   }

   public final void onKey3() {
   }

   public final void onDigit4() {
   }

   public final void onDigit5() {
   }

   public final void onDigit6() {
   }

   public final void onKey7() {
   }

   public final void onDigit8() {
   }

   public final void onKey9() {
   }

   public final void onDigit2() {
   }

   public final void onUpReleased() {
   }

   public final void onDownReleased() {
   }

   public final void onLeftReleased() {
   }

   public final void onRightReleased() {
   }

   public final void onReset() {
   }

   public final void draw(Graphics g) {
   }
}
