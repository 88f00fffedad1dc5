/*
 * A loading indicator. show resets its state and may start RepaintThread; draw paints a frame, a
 * bar filled in proportion to progress, cycling dots and an optional message; resetAll stops the
 * repaint loop and unblocks repaint. setProgress and setMessage update their fields while holding
 * the instance lock.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar {
  public boolean hasMessage;
  public String message;
  public int progress;
  public int animFrame;
  public boolean clearBackground;
  public boolean redrawPending;
  public ProgressBar() {
    hasMessage = false;
    message = "";
  }
  public final void setProgress (int percent) {
    synchronized (this) {
      progress = percent;
    }
  }
  public final void setMessage(String s) {
    synchronized (this) {
      hasMessage = true;
      message = s;
    }
  }
  /**
   * Undoes show: stops the repaint loop and clears repaintBlocked, then resets offscreen timing
   * and input flags.
   */
  public static void resetAll() {
    RepaintThread.stopLoop();
    GameClient.gameCanvas.repaintBlocked = false;
  		OffscreenBuffer.tick();
  		OffscreenBuffer.clampDelta();
    GameClient.gameCanvas.resetInputFlags();
  }
  private void show(boolean clearScreen, boolean startRepaint, boolean showProgress, int ms, boolean withMessage, String s) {
    hasMessage = withMessage;
    message = s;
    progress = 0;
    animFrame = 0;
    redrawPending = true;
    clearBackground = clearScreen;
    // Only the first show after resetAll starts RepaintThread; later calls just reset the fields
    // until the flag is cleared again.
    if(!GameClient.gameCanvas.repaintBlocked) {
      GameClient.gameCanvas.repaintBlocked = true;
      if(startRepaint) RepaintThread.start(showProgress, ms);
    }
  }
  public final void show(boolean clearScreen, boolean startRepaint, boolean showProgress, int ms) {
    show(clearScreen, startRepaint, showProgress, ms, false, "");
  }
  public final void show(boolean clearScreen, boolean startRepaint) {
    show(clearScreen, startRepaint, false, 0, false, "");
  }
  public final void draw(Graphics g) {
    // The frame, and the black clear if requested, are drawn only on the first draw after show.
    if (redrawPending) {
      redrawPending = false;
      if (clearBackground) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);
      }
      g.drawImage(Resources.ramkaFrame, GameClient.viewport.width / 2 - (Resources.ramkaFrame.getWidth() / 2), GameClient.viewport.height / 2 - (Resources.ramkaFrame.getHeight() / 2), 0);
    }
    animFrame++;
    // animFrame cycles 1, 2, 3, 0 on each draw.
    if(animFrame > 3) animFrame = 0;

    g.setColor(0x000000);
    g.fillRect(GameClient.viewport.width / 2 - 64, GameClient.viewport.height / 2 - 10, 128, 20); // ProgressBar bg
    g.setColor(0x303030);
    // The filled width is progress times 128 over 100, so 50 fills 64 of the 128 pixels.
    g.fillRect(GameClient.viewport.width / 2 - 64, GameClient.viewport.height / 2 - 10, (progress * 128 / 100), 20); // ProgressBar value
    g.drawImage(Resources.grindBones, GameClient.viewport.width / 2 - Resources.grindBones.getWidth() / 2, GameClient.viewport.height / 2 - 10 + 1, 0);
    for(int i = 1; i <= animFrame; i++) {
      // Draws 0 to 3 dots, spaced 7 px apart, starting 30 px right of centre.
      g.drawImage(Resources.dot, GameClient.viewport.width / 2 + 30 + 7 * (i-1), GameClient.viewport.height / 2 + 1, 0);
    }
    if(hasMessage) {
      // The message box repeats the frame and bar background 36 px lower.
      g.drawImage(Resources.ramkaFrame, GameClient.viewport.width / 2 - (Resources.ramkaFrame.getWidth() / 2), GameClient.viewport.height / 2 - (Resources.ramkaFrame.getHeight() / 2) + 36, 0);
      g.setColor(0x000000);
      g.fillRect(GameClient.viewport.width / 2 - 64, GameClient.viewport.height / 2 - 10 + 36, 128, 20); // ProgressBar bg
      GameClient.font.drawString(g, message, GameClient.viewport.width / 2 - 64, GameClient.viewport.height / 2 - 10 + 36 + 1);
    }
  }
}
