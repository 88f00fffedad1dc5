/*
 * Draws a rectangular frame of tiled border images around an off-screen buffer that other code
 * draws panel contents into. loadImages sets the shared border images and takes the tile and
 * corner sizes from the left edge image. layout then fixes the column count from the viewport
 * width, places the panel by its alignment codes and prepares the buffer. draw paints the edges,
 * the corners and the buffer's inner area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PanelFrame {
    public int x;
    public int drawX;
    public int y;
    public int drawY;

    public int columns;
    public int rows;

    public int bufferWidth;
    public int innerHeight;

    public Image buffer = null;
    public Graphics bufferGraphics;

    public static Image[] borderImages;
    public static int cornerSize = 9;
    public static int tileSize = 18;

    /**
     * Must run before layout or computeSize for any sizes other than the defaults of 9 and 18.
     * cornerSize is the left image's width and tileSize its height.
     */
    public static void loadImages() {
        borderImages = new Image[5];

        try {
            borderImages[0] = Image.createImage("/Data/All/r_left.png");
            borderImages[1] = Image.createImage("/Data/All/r_up.png");
            borderImages[2] = Image.createImage("/Data/All/r_right.png");
            borderImages[3] = Image.createImage("/Data/All/r_down.png");
            borderImages[4] = Image.createImage("/Data/All/r_corner.png");
        } catch (Exception ignored) {
        }

        cornerSize = borderImages[0].getWidth();
        tileSize = borderImages[0].getHeight();
    }

    /**
     * Returns the full panel width in pixels, borders included, using the same width thresholds as
     * layout. For example, a 176-pixel viewport gives 9 columns and, with default sizes, 9 * 18 +
     * 2 * 9 = 180.
     */
    public static int computeSize(final Rect vp) {
        int columnsForWidth = 0;

        if (vp.width < 144) {
            columnsForWidth = 7;
        } else if (vp.width < 176) {
            columnsForWidth = 8;
        } else if (vp.width < 200) {
            columnsForWidth = 9;
        } else {
            columnsForWidth = 11;
        }

        int columnCount = columnsForWidth;

        return columnCount * tileSize + 2 * cornerSize;
    }

    public PanelFrame() {
        this.bufferWidth = 0;
        this.innerHeight = 0;
    }

    /**
     * xAlign 1 and yAlign 3 take x and y as absolute positions, 0 centres on that axis and adds
     * the offset, xAlign 2 right-aligns, and yAlign 4 bottom-aligns 12 pixels higher; any other
     * code leaves that coordinate at 0. For example, a 240x320 viewport with 5 rows, default
     * sizes, xAlign 0, yAlign 4 and zero offsets gives an 11-column panel of 216x108 at (12, 200),
     * with an inner area of 198x90 at (21, 209).
     */
    public final void layout(final Rect vp, final byte yAlign, final byte xAlign,
                             final int y, final int x, final int rows) {
        this.columns = 11;
        if (vp.width < 144) {
            this.columns = 7;
        } else if (vp.width < 176) {
            this.columns = 8;
        } else if (vp.width < 200) {
            this.columns = 9;
        }

        this.rows = rows;

        int width = this.columns * tileSize + 2 * cornerSize;
        int height = this.rows * tileSize + 2 * cornerSize;

        this.x = 0;
        this.y = 0;
        if (xAlign == 1) {
            this.x = x;
        } else if (xAlign == 0) {
            this.x = vp.width / 2 - width / 2 + x;
        } else if (xAlign == 2) {
            this.x = vp.width - width + x;
        }

        if (yAlign == 3) {
            this.y = y;
        } else if (yAlign == 0) {
            this.y = vp.height / 2 - height / 2 + y;
        } else if (yAlign == 4) {
            this.y = vp.height - height + y - 10 - 2;
        }
        int prevWidth = this.bufferWidth;
        this.drawX = this.x + cornerSize;
        this.drawY = this.y + cornerSize;
        this.innerHeight = height - cornerSize * 2;
        this.bufferWidth = this.columns * tileSize;
        if (!GameClient.debugMode && (this.buffer == null || prevWidth != this.bufferWidth
                || this.buffer.getHeight() < this.innerHeight)) {
            // The buffer is at least 7 tiles high and is recreated when the width changes or the
            // inner height no longer fits.
            this.buffer = Image.createImage(this.bufferWidth, Math.max(7 * tileSize, this.innerHeight));
            this.bufferGraphics = this.buffer.getGraphics();
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.innerHeight);
        }
        if (!GameClient.debugMode) {
            // The clip is reset on every layout, so drawing into the buffer stays inside the
            // current inner area even when the buffer is taller.
            this.bufferGraphics.setClip(0, 0, this.bufferWidth, this.innerHeight);
        }
    }

    /**
     * Edges are tiled one image per column or row, then the four corners are drawn over the ends,
     * and the buffer's inner area is copied untransformed to (drawX, drawY).
     */
    public final void draw(final Graphics gfx) {
        for (int i = 0; i < this.columns; ++i) {
            gfx.drawImage(borderImages[1], this.drawX + i * tileSize, this.y, 0);
            gfx.drawImage(borderImages[3], this.drawX + i * tileSize, this.drawY + this.innerHeight, 0);
        }

        for (int i = 0; i < this.rows; ++i) {
            gfx.drawImage(borderImages[0], this.x, this.drawY + i * tileSize, 0);
            gfx.drawImage(borderImages[2], this.drawX + this.bufferWidth, this.drawY + i * tileSize, 0);
        }

        gfx.drawImage(borderImages[4], this.x, this.y, 0);
        gfx.drawImage(borderImages[4], this.drawX + this.bufferWidth, this.y, 0);
        gfx.drawImage(borderImages[4], this.drawX + this.bufferWidth, this.drawY + this.innerHeight, 0);
        gfx.drawImage(borderImages[4], this.x, this.drawY + this.innerHeight, 0);
        if (!GameClient.debugMode) {
            gfx.drawRegion(this.buffer, 0, 0, this.bufferWidth, this.innerHeight, 0, this.drawX, this.drawY, 0);
        }
    }
}
