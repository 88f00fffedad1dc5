/*
 * Draws a framed box whose edges and corners are tiled from five shared border images, around an
 * off-screen content buffer. loadBorderImages must run first, because it fills the static image
 * array and sets the tile size that computeWidth, layout and drawBox all use. layout picks a
 * column count from the screen width, places the box by alignment and offsets, and keeps the
 * buffer sized to the content area. Callers draw content through bufferGraphics after layout, and
 * drawBox then paints the frame and copies the buffer's content area to the screen.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BorderedPanel {
   public int boxX;
   public int boxY;
   public int columns;
   public int rows;
   public int contentX;
   public int contentY;
   public int contentWidth;
   public int contentHeight;
   public Image buffer = null;
   public Graphics bufferGraphics;
   public static Image[] borderImages;
   public static int tileWidth = 8;
   public static int tileHeight = 16;

   public BorderedPanel() {
      this.contentWidth = 0;
      this.contentHeight = 0;
   }

   /**
    * Array order is left, top, right and bottom edge, then corner, and drawBox relies on these
    * slots. The tile size is read from the left edge image and replaces the default values.
    */
   public static void loadBorderImages() {
      borderImages = new Image[5];

      try {
         borderImages[0] = Image.createImage("/Data/All/r_left.png");
         borderImages[1] = Image.createImage("/Data/All/r_up.png");
         borderImages[2] = Image.createImage("/Data/All/r_right.png");
         borderImages[3] = Image.createImage("/Data/All/r_down.png");
         borderImages[4] = Image.createImage("/Data/All/r_corner.png");
      } catch (Exception e) {
      }

      tileWidth = borderImages[0].getWidth();
      tileHeight = borderImages[0].getHeight();
   }

   /**
    * Returns the full box width for a screen, using the same width thresholds as layout. With the
    * default tile sizes, a width of 160 gives 8 columns and 8 * 16 + 2 * 8 = 144 pixels.
    */
   public static int computeWidth(Bounds bounds) {
      int columnCount;
      if (bounds.width < 144) {
         columnCount = 7;
      } else if (bounds.width < 176) {
         columnCount = 8;
      } else if (bounds.width < 200) {
         columnCount = 9;
      } else {
         columnCount = 11;
      }

      return columnCount * tileHeight + 2 * tileWidth;
   }

   /**
    * Columns and content width use tileHeight per cell, and the frame inset is tileWidth on every
    * side, vertically too. Horizontal align 1 pins the box at offsetX, 0 centres it and 2
    * right-aligns it. Vertical align 3 pins it at offsetY, 0 centres it and 4 bottom-aligns it
    * with a further 11-pixel lift. Any other code leaves that coordinate at 0.
    */
   public final void layout(Bounds bounds, byte verticalAlign, byte horizontalAlign, int offsetY, int offsetX, int rowCount) {
      this.columns = 11;
      if (bounds.width < 144) {
         this.columns = 7;
      } else if (bounds.width < 176) {
         this.columns = 8;
      } else if (bounds.width < 200) {
         this.columns = 9;
      } else {
         this.columns = 11;
      }

      this.rows = rowCount;
      int boxWidth = this.columns * tileHeight + 2 * tileWidth;
      // With the default tiles, 3 rows give a box height of 3 * 16 + 16 = 64 pixels and a content
      // height of 48.
      int boxHeight = this.rows * tileHeight + 2 * tileWidth;
      this.boxX = 0;
      this.boxY = 0;
      if (horizontalAlign == 1) {
         this.boxX = offsetX;
      } else if (horizontalAlign == 0) {
         this.boxX = bounds.width / 2 - boxWidth / 2 + offsetX;
      } else if (horizontalAlign == 2) {
         this.boxX = bounds.width - boxWidth + offsetX;
      }

      if (verticalAlign == 3) {
         this.boxY = offsetY;
      } else if (verticalAlign == 0) {
         this.boxY = bounds.height / 2 - boxHeight / 2 + offsetY;
      } else if (verticalAlign == 4) {
         this.boxY = bounds.height - boxHeight + offsetY - 9 - 2;
      }

      int oldWidth = this.contentWidth;
      this.contentX = this.boxX + tileWidth;
      this.contentY = this.boxY + tileWidth;
      this.contentHeight = boxHeight - tileWidth * 2;
      this.contentWidth = this.columns * tileHeight;
      // The buffer is rebuilt and filled when the content width changes or the content height no
      // longer fits. Its height is at least 7 tile rows, and old content stays across layouts of
      // the same width.
      if (this.buffer == null || oldWidth != this.contentWidth || this.buffer.getHeight() < this.contentHeight) {
         this.buffer = Image.createImage(this.contentWidth, Math.max(7 * tileHeight, this.contentHeight));
         this.bufferGraphics = this.buffer.getGraphics();
         this.bufferGraphics.setColor(1708545);
         this.bufferGraphics.fillRect(0, 0, this.contentWidth, this.contentHeight);
      }

      // The clip keeps drawing into the buffer inside the current content area, which can be
      // shorter than the buffer itself.
      this.bufferGraphics.setClip(0, 0, this.contentWidth, this.contentHeight);
   }

   public final void drawBox(Graphics g) {
      for(int i = 0; i < this.columns; ++i) {
         g.drawImage(borderImages[1], this.contentX + i * tileHeight, this.boxY, 0);
         g.drawImage(borderImages[3], this.contentX + i * tileHeight, this.contentY + this.contentHeight, 0);
      }

      for(int i = 0; i < this.rows; ++i) {
         g.drawImage(borderImages[0], this.boxX, this.contentY + i * tileHeight, 0);
         g.drawImage(borderImages[2], this.contentX + this.contentWidth, this.contentY + i * tileHeight, 0);
      }

      g.drawImage(borderImages[4], this.boxX, this.boxY, 0);
      g.drawImage(borderImages[4], this.contentX + this.contentWidth, this.boxY, 0);
      g.drawImage(borderImages[4], this.contentX + this.contentWidth, this.contentY + this.contentHeight, 0);
      g.drawImage(borderImages[4], this.boxX, this.contentY + this.contentHeight, 0);
      // Only the top contentHeight rows of the buffer are copied, untransformed, to the content
      // origin.
      g.drawRegion(this.buffer, 0, 0, this.contentWidth, this.contentHeight, 0, this.contentX, this.contentY, 0);
   }
}
