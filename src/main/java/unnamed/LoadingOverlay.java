/*
 * Draws a loading box in the middle of the viewport: a 124 by 18 bar filled by progress percent, a
 * bone image, up to three cycling dots and an optional message box 36 px lower. initOverlay resets
 * the fields and marks the canvas as loading, starting ProgressThread only on the first show;
 * resetState stops that thread and clears the flag. setProgress and setMessage lock on the
 * instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingOverlay {
    public int progress;
    /**
     * Set on each show and cleared by the first paint, so the black background and frame are drawn
     * once per show, while the bar is repainted every time.
     */
    public boolean needsFullRedraw;
    public boolean fillBackground;
    public int dotFrame;
    public boolean hasMessage = false;
    public String message = "";

    public final void setProgress(int value) {
        synchronized (this) {
            this.progress = value;
        }
    }

    public final void setMessage(String text) {
        synchronized (this) {
            this.hasMessage = true;
            this.message = text;
        }
    }

    public static void resetState() {
        ProgressThread.stopLoop();
        GameMain.mainCanvas.loading = false;
        Engine.tick();
        Engine.clampDelta();
        GameMain.mainCanvas.resetInputFlags();
    }

    private void initOverlay(boolean fillBackground, boolean startThread, boolean repeating, int durationMs, boolean hasMessage, String message) {
        this.hasMessage = hasMessage;
        this.message = message;
        this.progress = 0;
        this.dotFrame = 0;
        this.needsFullRedraw = true;
        this.fillBackground = fillBackground;
        // A show while already loading resets the fields but starts no second thread.
        if (!GameMain.mainCanvas.loading) {
            GameMain.mainCanvas.loading = true;
            if (startThread) {
                ProgressThread.start(repeating, durationMs);
            }
        }
    }

    public final void show(boolean fillBackground, boolean startThread, boolean repeating, int durationMs) {
        initOverlay(fillBackground, startThread, repeating, durationMs, false, "");
    }

    public final void showSimple(boolean fillBackground, boolean startThread) {
        initOverlay(fillBackground, startThread, false, 0, false, "");
    }

    public final void paint(Graphics graphics) {
        if (this.needsFullRedraw) {
            this.needsFullRedraw = false;
            if (this.fillBackground) {
                graphics.setColor(0x000000);
                graphics.fillRect(0, 0, GameMain.viewport.width, GameMain.viewport.height);
            }
            graphics.drawImage(GameMain.ramkaImage, GameMain.viewport.width / 2 - 62 - 8, GameMain.viewport.height / 2 - 9 - 8, 0);
        }

        this.dotFrame++;
        // Cycles 1, 2, 3, 0 over successive paints; that many dots are drawn 7 px apart.
        if (this.dotFrame > 3) {
            this.dotFrame = 0;
        }

        // The bar area is cleared to black first, so a lower progress value shrinks the fill.
        graphics.setColor(0x000000);
        graphics.fillRect(GameMain.viewport.width / 2 - 62, GameMain.viewport.height / 2 - 9, 124, 18);

        graphics.setColor(0x303030);
        // Fill width is progress * 124 / 100 in integer math, e.g. 37 gives 45 px.
        graphics.fillRect(GameMain.viewport.width / 2 - 62, GameMain.viewport.height / 2 - 9, (this.progress * 124) / 100, 18);

        graphics.drawImage(GameMain.bonesImage, GameMain.viewport.width / 2 - GameMain.bonesImage.getWidth() / 2, GameMain.viewport.height / 2 - 9 + 1, 0);

        for (int i = 1; i <= this.dotFrame; i++) {
            graphics.drawImage(GameMain.dotImage, GameMain.viewport.width / 2 + 30 + 7 * (i - 1), GameMain.viewport.height / 2 + 1, 0);
        }

        if (this.hasMessage) {
            graphics.drawImage(GameMain.ramkaImage, GameMain.viewport.width / 2 - 62 - 8, GameMain.viewport.height / 2 - 9 - 8 + 36, 0);
            graphics.setColor(0x000000);
            graphics.fillRect(GameMain.viewport.width / 2 - 62, GameMain.viewport.height / 2 - 9 + 36, 124, 18);
            GameMain.fontSmall.drawString(graphics, this.message, GameMain.viewport.width / 2 - 62, GameMain.viewport.height / 2 - 9 + 36 + 1);
        }
    }
}
