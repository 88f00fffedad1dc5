/*
 * Lays out and draws a rectangular border of edge pieces around an off-screen buffer. The static
 * loadImages fills the shared image tables and cell measures that computePanelSize and layout use,
 * so it should run before them. layout picks the column count from the screen width, places the
 * panel from alignment codes and offsets, rebuilds the inner buffer when needed and looks for a
 * prebuilt whole-frame image that matches. draw then paints either that image or the tiled edges,
 * followed by the buffer's inner area.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameBorder
{

  public int left;
  public int top;
  public int columns;
  public int rows;
  public int innerLeft;
  public int innerTop;
  public int innerWidth;
  public int innerHeight;
  public Image buffer;
  public Graphics bufferGraphics;
  /**
   * Index into frameImages of a whole-frame image matching the current columns and rows, or -1 to
   * tile the edge pieces instead.
   */
  public int cachedIndex;
  public static Image edgeImages[];
  public static Image frameImages[];
  /**
   * Edge pieces are cellWidth thick, while each inner column and row spans cellHeight pixels.
   */
  public static int cellWidth;
  public static int cellHeight;

  static
  {
    frameImages = new Image[6];
    edgeImages = null;
    cellWidth = 8;
    cellHeight = 16;
  }

  public FrameBorder()
  {
    buffer = null;
    innerWidth = 0;
    innerHeight = 0;
  }

  public static void loadImages()
  {
    try
    {
      frameImages[0] = Image.createImage("/Data/All/FullRamka(7x1).png");
      frameImages[1] = Image.createImage("/Data/All/FullRamka(7x2).png");
      frameImages[2] = Image.createImage("/Data/All/FullRamka(8x1).png");
      frameImages[3] = Image.createImage("/Data/All/FullRamka(8x2).png");
      frameImages[4] = Image.createImage("/Data/All/FullRamka(9x1).png");
      frameImages[5] = Image.createImage("/Data/All/FullRamka(9x2).png");
    }
    catch(Exception exception) { }
    edgeImages = new Image[5];
    try
    {
      edgeImages[0] = Image.createImage("/Data/All/r_left.png");
      edgeImages[1] = Image.createImage("/Data/All/r_up.png");
      edgeImages[2] = Image.createImage("/Data/All/r_right.png");
      edgeImages[3] = Image.createImage("/Data/All/r_down.png");
      edgeImages[4] = Image.createImage("/Data/All/r_corner.png");
    }
    catch(Exception exception) { }
    // The cell measures are taken from the left edge image and replace the static defaults of 8
    // and 16.
    cellWidth = edgeImages[0].getWidth();
    cellHeight = edgeImages[0].getHeight();
  }

  public static int computePanelSize(ScreenInfo screenInfo)
  {
    int sideMargin = 0;
    // Screens narrower than 144 get 7 columns, narrower than 176 get 8, and all others get 9; with
    // the default 8 by 16 cells, 7 columns give 7*16 + 2*8 = 128 pixels.
    int panelColumns = screenInfo.width < 144 ? 7 : screenInfo.width < 176 ? 8 : 9;
    int panelWidth = panelColumns * cellHeight + 2 * cellWidth;
    return panelWidth;
  }

  public final void layout(ScreenInfo screenInfo, byte vertical, byte horizontal, int offsetY, int offsetX, int rowCount)
  {
    columns = 9;
    columns = screenInfo.width < 144 ? 7 : screenInfo.width < 176 ? 8 : 9;
    rows = rowCount;
    int panelWidth = columns * cellHeight + 2 * cellWidth;
    int panelHeight = rows * cellHeight + 2 * cellWidth;
    int previousWidth;
    previousWidth = left = top = 0;
    // Horizontal code 1 aligns left, 0 centres and 2 aligns right; any other code leaves left at 0
    // and ignores offsetX.
    if(horizontal == 1)
      left = 0 + offsetX;
    else
    if(horizontal == 0)
      left = screenInfo.width / 2 - panelWidth / 2 + offsetX;
    else
    if(horizontal == 2)
      left = screenInfo.width - panelWidth + offsetX;
    // Vertical code 3 aligns top, 0 centres and 4 aligns to the bottom with 11 extra pixels of
    // clearance; any other code leaves top at 0.
    if(vertical == 3)
      top = 0 + offsetY;
    else
    if(vertical == 0)
      top = screenInfo.height / 2 - panelHeight / 2 + offsetY;
    else
    if(vertical == 4)
      top = screenInfo.height - panelHeight + offsetY - 9 - 2;
    previousWidth = innerWidth;
    innerLeft = left + cellWidth;
    innerTop = top + cellWidth;
    innerHeight = panelHeight - cellWidth * 2;
    innerWidth = columns * cellHeight;
    // The buffer is rebuilt only on first use, when the inner width changes or when the inner
    // height no longer fits. It is at least 4 cells tall, and the fill covers only the current rows.
    if(buffer == null || previousWidth != innerWidth || buffer.getHeight() < innerHeight)
    {
      buffer = Image.createImage(innerWidth, Math.max(4 * cellHeight, innerHeight));
      bufferGraphics = buffer.getGraphics();
      bufferGraphics.setColor(1708545);
      bufferGraphics.fillRect(0, 0, innerWidth, innerHeight);
    }
    // Drawing through bufferGraphics is clipped to the current inner area, even when the kept
    // buffer is taller.
    bufferGraphics.setClip(0, 0, innerWidth, innerHeight);
    // Frame images are ordered by columns, then rows: 8 columns and 2 rows give (8-7)*2 + (2-1) =
    // 3. Counts outside 7 to 9 columns or 1 to 2 rows are forced to 100, so no index is found.
    previousWidth = (columns - 7) * 2 + (rows - 1);
    cachedIndex = -1;
    if(columns < 7 || columns > 9 || rows < 1 || rows > 2)
      previousWidth = 100;
    if(previousWidth < frameImages.length && previousWidth >= 0)
      cachedIndex = previousWidth;
  }

  public final void draw(Graphics graphics)
  {
    if(cachedIndex > -1)
    {
      graphics.drawImage(frameImages[cachedIndex], left, top, 0);
    }
    else
    {
      // Top and bottom edges are tiled once per column and the sides once per row, then the four
      // corners reuse a single corner image.
      for(int colIndex = 0; colIndex < columns; colIndex++)
      {
        graphics.drawImage(edgeImages[1], innerLeft + colIndex * cellHeight, top, 0);
        graphics.drawImage(edgeImages[3], innerLeft + colIndex * cellHeight, innerTop + innerHeight, 0);
      }

      for(int rowIndex = 0; rowIndex < rows; rowIndex++)
      {
        graphics.drawImage(edgeImages[0], left, innerTop + rowIndex * cellHeight, 0);
        graphics.drawImage(edgeImages[2], innerLeft + innerWidth, innerTop + rowIndex * cellHeight, 0);
      }

      graphics.drawImage(edgeImages[4], left, top, 0);
      graphics.drawImage(edgeImages[4], innerLeft + innerWidth, top, 0);
      graphics.drawImage(edgeImages[4], innerLeft + innerWidth, innerTop + innerHeight, 0);
      graphics.drawImage(edgeImages[4], left, innerTop + innerHeight, 0);
    }
    graphics.drawRegion(buffer, 0, 0, innerWidth, innerHeight, 0, innerLeft, innerTop, 0);
  }
}
