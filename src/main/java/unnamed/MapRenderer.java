/*
 * Draws a wrapping tile map into two off-screen images that take turns as the finished frame and
 * the frame being built, so a scroll can reuse the last frame instead of redrawing every cell.
 * setViewport sizes the buffers and the mark grids from the viewport and the cell size. paint and
 * drawMap fill a whole frame. scrollAndDraw copies the previous frame, shifted, into the other
 * buffer and draws only the strips the move uncovered through drawBorder. Each strip gets three
 * passes: ground tiles with decor, then edge sprites, then overlays, so later layers cover earlier
 * ones. Three boolean grids gate which cells each pass draws, and coordinates outside the map wrap
 * by one map width or height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer
{
    /**
     * Says which buffer holds the last finished frame: true means bufferB is finished and
     * graphicsA is the drawing target, false the reverse. paint and scrollAndDraw both choose
     * their target from it.
     */
    public boolean bufferFlip;
    /**
     * The last finished frame, which scrollAndDraw uses as the copy source when it scrolls.
     */
    public Image currentImage;
    /**
     * Drawing target for scrollAndDraw; setViewport and each flip pair it with the buffer that is
     * not currentImage.
     */
    public Graphics currentGraphics;
    public Image bufferA;
    public Graphics graphicsA;
    public Image bufferB;
    public Graphics graphicsB;
    /**
     * Viewport size in cells plus two spare cells, so a view that straddles cell boundaries still
     * fits. For example, 176 pixels with 16-pixel cells gives 11 + 2 = 13.
     */
    public int viewCols;
    public int viewRows;
    /**
     * Inclusive tile range held by the finished frame, in map coordinates that may be negative or
     * past the map size when the view wraps. The 10000..11000 values set by reset and setViewport
     * never overlap a view whose tiles stay below 10000, so the next scrollAndDraw takes its
     * full-repaint branch.
     */
    public int minTileX;
    public int minTileY;
    public int maxTileX;
    public int maxTileY;
    /**
     * Flags for the tile pass, indexed [column][row] with slot 1 for the first visible cell; sized
     * viewCols+2 by viewRows+2.
     */
    public boolean[][] visibleTiles;
    /**
     * Flags for the sprite passes, which start one column and one row before the view and so use
     * slot 0 for that leading cell; the same indices name the same map cell as in visibleTiles.
     */
    public boolean[][] edgeMarks;
    /**
     * Flags for the overlay passes, with the same 1-based indexing as visibleTiles.
     */
    public boolean[][] overlayMarks;
    /**
     * Offsets that markTile flags in overlayMarks: the cell itself and six neighbours, which is
     * every neighbour except the (1,1) and (-1,-1) diagonals.
     */
    public static final int[][] NEIGHBOR_OFFSETS = { { 0, 0 }, { 1, 0 }, { 0, -1 }, { -1, 0 }, { 0, 1 }, { 1, -1 }, { -1, 1 } };

    /**
     * Moves the cached range far from any view so the next scrollAndDraw finds no overlap and
     * repaints fully, and turns every mark on so no cell is filtered out.
     */
    public final void reset()
    {
	minTileX = 10000;
	minTileY = 10000;
	maxTileX = 11000;
	maxTileY = 11000;
	fillMarks(true);
    }

    /**
     * Creates the buffers and the mark grids that the draw and mark methods index, so it must run
     * before them and again whenever the viewport size changes.
     */
    public final void setViewport(Rect viewport)
    {
	viewCols = viewport.width / SpriteSet.cellWidth + 2;
	viewRows = viewport.height / SpriteSet.cellHeight + 2;
	bufferA = null;
	bufferB = null;
	// In debug mode no buffers are created; paint and scrollAndDraw return at once in that mode.
	if (!GameMain.debugMode) {
		try
		{
			// Both buffers are a whole number of cells in size, so a scroll copy moves by exact
			// cell multiples.
			bufferA = Image.createImage(viewCols * SpriteSet.cellWidth, viewRows * SpriteSet.cellHeight);
			bufferB = Image.createImage(viewCols * SpriteSet.cellWidth, viewRows * SpriteSet.cellHeight);
		}
		catch (final Exception ignored) {
		}

		graphicsA = bufferA.getGraphics();
		graphicsB = bufferB.getGraphics();
		// Starts with graphicsA as the drawing target and bufferB as the finished frame, the
		// pairing that bufferFlip true stands for.
		currentGraphics = graphicsA;
		currentImage = bufferB;
		bufferFlip = true;
	}
	// The two extra slots per axis hold the sprite pass's leading column and row, plus the overlay
	// neighbours that markTile sets one cell beyond the view.
	visibleTiles = new boolean[viewCols + 2][viewRows + 2];
	edgeMarks = new boolean[viewCols + 2][viewRows + 2];
	overlayMarks = new boolean[viewCols + 2][viewRows + 2];
	fillMarks(true);
	// Integer division truncates toward zero, so a negative pixel position is stepped one tile
	// lower. For example, x = -5 with 16-pixel cells gives 0, then -1.
	minTileX = viewport.x / SpriteSet.cellWidth;
	if (viewport.x < 0) {
		--minTileX;
	}
	minTileY = viewport.y / SpriteSet.cellHeight;
	if (viewport.y < 0) {
		--minTileY;
	}
	maxTileX = minTileX + viewCols - 1;
	maxTileY = minTileY + viewRows - 1;
    // The sentinel range replaces the computed one, so after a viewport change the next
    // scrollAndDraw repaints fully.
    minTileX = 10000;
    minTileY = 10000;
    maxTileX = 11000;
    maxTileY = 11000;
    }

    /**
     * Repaints every cell of the cached range into the finished-frame buffer. With bufferFlip true
     * it picks graphicsB, which draws into bufferB, the current currentImage, so the next scroll
     * copies from a complete frame.
     */
    public final void paint(MapData map, SpriteSet[] tileTypes, ItemData[] decorTypes)
    {
	if (GameMain.debugMode) {
		return;
	}
	Graphics g;
	if (bufferFlip) {
		g = graphicsB;
	}
	else {
		g = graphicsA;
	}
	drawMap(g, map, tileTypes, decorTypes, minTileX, minTileY, maxTileX, maxTileY);
    }

    /**
     * Moves the cached range without drawing anything, so the pixels in the buffers are left as
     * they were.
     */
    public final void recenter(Rect viewport, MapData map)
    {
        int minX = viewport.x / SpriteSet.cellWidth;
        if (viewport.x < 0) {
            --minX;
        }
        int minY = viewport.y / SpriteSet.cellHeight;
        if (viewport.y < 0) {
            --minY;
        }
        int maxX = (viewport.x + viewport.width) / SpriteSet.cellWidth;
        if (viewport.x + viewport.width < 0) {
            --maxX;
        }
        int maxY = (viewport.y + viewport.height) / SpriteSet.cellHeight;
        if (viewport.y + viewport.height < 0) {
            --maxY;
        }
        final int t = minX;

        if ((t < 0 && maxTileX >= map.width)) {
            minTileX -= map.width;
            maxTileX -= map.width;
        }
        if (minTileX < 0 && maxX >= map.width) {
            minTileX += map.width;
            maxTileX += map.width;
        }
        if (minY < 0 && maxTileY >= map.height) {
            minTileY -= map.height;
            maxTileY -= map.height;
        }
        if (minTileY < 0 && maxY >= map.height) {
            minTileY += map.height;
            maxTileY += map.height;
        }

        // The final range starts at the viewport's top-left tile and spans viewCols by viewRows,
        // whatever the adjustments above produced.
        minTileX = minX;
        minTileY = minY;
        maxTileX = minTileX + viewCols - 1;
        maxTileY = minTileY + viewRows - 1;

    }

    /**
     * Brings the frame up to date for a new viewport. It returns if the cached range already
     * covers the view, scrolls and patches the edges if the two ranges overlap, and otherwise
     * repaints everything.
     */
    public final void scrollAndDraw(Rect viewport, MapData map, SpriteSet[] tileTypes, ItemData[] decorTypes)
    {
        if (GameMain.debugMode) {
            return;
        }
        int minX = viewport.x / SpriteSet.cellWidth;
        if (viewport.x < 0) {
            minX -= 1;
        }
        int minY = viewport.y / SpriteSet.cellHeight;
        if (viewport.y < 0) {
            minY -= 1;
        }
        int maxX = (viewport.x + viewport.width) / SpriteSet.cellWidth;
        if (viewport.x + viewport.width < 0) {
            maxX -= 1;
        }
        int maxY = (viewport.y + viewport.height) / SpriteSet.cellHeight;
        if (viewport.y + viewport.height < 0) {
            maxY -= 1;
        }
        final int t = minX;
        // Puts the cache and the view in the same wrapped frame. For example, with map width 64, a
        // cache of 60..71 and a view starting at -3, the cache becomes -4..7, so the overlap tests
        // below compare like with like.
        if ((t < 0 && maxTileX >= map.width)) {
            this.minTileX -= map.width;
            this.maxTileX -= map.width;
        }
        // The reverse case: the cache starts left of the map while the view reaches past its right
        // edge, so the cache moves one map width right.
        if (this.minTileX < 0 && maxX >= map.width) {
            this.minTileX += map.width;
            this.maxTileX += map.width;
        }
        if (minY < 0 && maxTileY >= map.height) {
            minTileY -= map.height;
            maxTileY -= map.height;
        }
        if (minTileY < 0 && maxY >= map.height) {
            minTileY += map.height;
            maxTileY += map.height;
        }
        // The view lies inside the cached range, so the finished frame already holds every cell it
        // needs.
        if (minX >= minTileX && maxX <= maxTileX && minY >= minTileY && maxY <= maxTileY) {
            return;
        }
        // The ranges overlap, so the shared part of the old frame is reused and only the uncovered
        // strips are drawn.
        if (maxX >= minTileX && maxY >= minTileY && minX <= maxTileX && minY <= maxTileY) {
            // The r* values become the new cached range; it keeps viewCols by viewRows cells and
            // moves by the same delta as the view.
            int rMinTileX = minTileX;
            int rMinTileY = minTileY;
            int rMaxTileX = maxTileX;
            int rMaxTileY = maxTileY;
            // With col1 > col2, drawBorder draws no new columns when the view moved only
            // vertically, and the full width is copied without a horizontal shift.
            int col1 = 1;
            int col2 = -1;
            int offsetX = 0;
            int lowerTile = 0;
            int upperTile = 0;
            int srcX = 0;
            int dstX = 0;
            int srcY = 0;
            int dstY = 0;
            int width = viewCols * SpriteSet.cellWidth;
            int height = viewRows * SpriteSet.cellHeight;
            // The same empty default for rows when the view moved only horizontally.
            int row1 = 1;
            int row2 = -1;
            int offsetY = 0;
            int lowerInside = 0;
            int upperInside = 0;

            // Scrolled left: the new columns minX..minTileX-1 go at pixel 0 and the old image
            // moves right. For example, with 12 columns of 16 pixels, minTileX 5 and minX 3, old
            // pixels 0..159 are copied to x 32 and columns 3 and 4 are drawn at x 0 and 16.
            if (minX < minTileX) {
                rMinTileX = minX;
                rMaxTileX += minX - minTileX;
                offsetX = 0;
                col1 = minX;
                col2 = minTileX - 1;
                // Widens the overlay redraw by one column on the side facing the old image, here
                // one to the right of the new columns, so overlays of the old column at the seam
                // are painted again over the freshly drawn tiles.
                lowerTile = 0;
                upperTile = 1;
                srcX = 0;
                dstX = (minTileX - minX) * SpriteSet.cellWidth;
                width = (viewCols - minTileX + minX) * SpriteSet.cellWidth;
            }
            else if (maxX > maxTileX) {
                rMinTileX += maxX - maxTileX;
                rMaxTileX = maxX;
                offsetX = (viewCols - maxX + maxTileX) * SpriteSet.cellWidth;
                col1 = maxTileX + 1;
                col2 = maxX;
                // Here the extra overlay column is the old one just left of the new columns.
                lowerTile = -1;
                upperTile = 0;
                srcX = (maxX - maxTileX) * SpriteSet.cellWidth;
                dstX = 0;
                width = (viewCols - maxX + maxTileX) * SpriteSet.cellWidth;
            }
            // Vertical counterpart of the column cases, using rows and cell heights; a diagonal
            // move sets both, so the copy shifts in both axes.
            if (minY < minTileY) {
                rMinTileY = minY;
                rMaxTileY += minY - minTileY;
                offsetY = 0;
                row1 = minY;
                row2 = minTileY - 1;
                lowerInside = 0;
                upperInside = 1;
                srcY = 0;
                dstY = (minTileY - minY) * SpriteSet.cellHeight;
                height = (viewRows - minTileY + minY) * SpriteSet.cellHeight;
            }
            else if (maxY > maxTileY) {
                rMinTileY += maxY - maxTileY;
                rMaxTileY = maxY;
                offsetY = (viewRows - maxY + maxTileY) * SpriteSet.cellHeight;
                row1 = maxTileY + 1;
                row2 = maxY;
                lowerInside = -1;
                upperInside = 0;
                srcY = (maxY - maxTileY) * SpriteSet.cellHeight;
                dstY = 0;
                height = (viewRows - maxY + maxTileY) * SpriteSet.cellHeight;
            }
            // Copies the reused part of the finished frame into the other buffer with no
            // transform, before the new strips are drawn over the uncovered area.
            currentGraphics.drawRegion(currentImage, srcX, srcY, width, height, 0, dstX, dstY, 0);
            // Packed as first and last new column or row, its pixel offset, new range min and max,
            // and the overlay start and end adjustments; drawBorder reads exactly this layout.
            final int[] map2 = { col1, col2, offsetX, rMinTileX, rMaxTileX, lowerTile, upperTile };
            final int[] map3 = { row1, row2, offsetY, rMinTileY, rMaxTileY, lowerInside, upperInside };
            drawBorder(currentGraphics, map, tileTypes, decorTypes, map2, map3);
            // Flips the buffers so the buffer just drawn becomes currentImage and the old frame
            // becomes the next drawing target.
            bufferFlip = !bufferFlip;
            if (bufferFlip) {
                currentGraphics = graphicsA;
                currentImage = bufferB;
            }
            else {
                currentGraphics = graphicsB;
                currentImage = bufferA;
            }
            minTileX = rMinTileX;
            minTileY = rMinTileY;
            maxTileX = rMaxTileX;
            maxTileY = rMaxTileY;
        }
        else {
            // No overlap, so the cache is anchored at the view's top-left tile and repainted in
            // full.
            minTileX = minX;
            minTileY = minY - minY + minY;
            maxTileX = minTileX + viewCols - 1;
            maxTileY = minTileY + viewRows - 1;
            paint(map, tileTypes, decorTypes);
        }
    }

    /**
     * Sets every slot of all three grids, spare border slots included. After fillMarks(false),
     * only cells marked later by computeMarks pass the checks in the draw passes.
     */
    public final void fillMarks(final boolean mark) {
        for (int x=0; x <= viewCols+1; x++) {
            for (int y=0; y <= viewRows+1; y++) {
                visibleTiles[x][y] = mark;
                overlayMarks[x][y] = mark;
                edgeMarks[x][y] = mark;
            }
        }
    }

    /**
     * Marks a cell for the tile pass; in the sprite grid it marks the cell, its left neighbour and
     * the cell above; it also flags the overlays of the cell and its NEIGHBOR_OFFSETS neighbours.
     * x must be 1..viewCols and y 1..viewRows, or the neighbour writes leave the grids.
     */
    private void markTile(final int x, final int y) {
        visibleTiles[x][y] = true;
        edgeMarks[x - 1][y] = true;
        edgeMarks[x][y] = true;
        edgeMarks[x][y - 1] = true;

        for (int k = 0; k < NEIGHBOR_OFFSETS.length; k++) {
          overlayMarks[x + NEIGHBOR_OFFSETS[k][0]][y + NEIGHBOR_OFFSETS[k][1]] = true;
        }
        
    }

    private void markOverlay(final int x, final int y) {
      overlayMarks[x][y] = true;
    }

    /**
     * Scans one map column, map2[0], over the row ranges that computeMarks set, reading rows above
     * or below the map one map height away. It marks slot (index, mapPos) where the ground tile
     * equals tile, with mapPos counting down the view from 1.
     */
    private void markTilesOfType(final int tile, final MapData map, final int[] map2, final int index) {
        int mapPos = 1;
        for (int x = map2[3]; x < map2[4]; ++x) {
            if (map.tiles[map2[0]][x + map.height] == tile) {
                markTile(index, mapPos);
            }
            ++mapPos;
        }
        for (int x = map2[4]; x < map2[5]; ++x) {
            if (map.tiles[map2[0]][x] == tile) {
                markTile(index, mapPos);
            }
            ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; ++x) {
            if (map.tiles[map2[0]][x - map.height] == tile) {
                markTile(index, mapPos);
            }
            ++mapPos;
        }
    }

     /**
      * Same scan over the overlay layer; a match also marks the tile and its neighbours through
      * markTile.
      */
     private void markDecorOfType(final int decorTile, final MapData map, final int[] map2, final int index) {
        int mapPos = 1;
        for (int x = map2[3]; x < map2[4]; x++) {
            if (map.overlays[map2[0]][x + map.height] == decorTile) {
              markOverlay(index, mapPos);
              markTile(index, mapPos);
            }
            ++mapPos;
        }
        for (int x = map2[4]; x < map2[5]; x++) {
            if (map.overlays[map2[0]][x] == decorTile) {
              markOverlay(index, mapPos);
              markTile(index, mapPos);
            }
            ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; x++) {
            if (map.overlays[map2[0]][x - map.height] == decorTile) {
              markOverlay(index, mapPos);
              markTile(index, mapPos);
            }
            ++mapPos;
        }
    }

    /**
     * Adds marks but never clears them: cells of the cached range whose ground tile equals tile,
     * when tileFlag is set, and cells whose overlay equals decor, when decorFlag is set.
     */
    public final void computeMarks(final int tile, final int decor, final boolean tileFlag, final boolean decorFlag, final MapData map) {
      final int minX = minTileX;
      final int minY = minTileY;
      // The scans below use exclusive ends, so adding 1 keeps maxTileX and maxTileY inside them.
      final int maxX = maxTileX + 1;
      final int maxY = maxTileY + 1;
      int tileX1 = 0;
      int tileX3 = 0;
      int tileX2;
      int tileX4;
      // Splits the columns into those left of the map, inside it and right of it; a start of
      // 100000 or an end of -100000 makes a part empty. For example, with width 64 and range
      // -2..9, columns -2 and -1 are read as 62 and 63, then 0..9, with no right part.
      if (minX < 0) {
            tileX1 = minX;
            tileX2 = 0;
      }
      else {
            tileX1 = 100000;
            tileX2 = minX;
      }
      if (maxX < map.width) {
            tileX3 = maxX;
            tileX4 = -100000;
      }
      else {
            tileX3 = map.width;
            tileX4 = maxX;
      }

      // The same three-part split for rows, stored in map2[3..6] where markTilesOfType and
      // markDecorOfType read it.
      final int[] map2 = new int[7];
      map2[2] = minY;
      if (minY < 0) {
            map2[3] = minY;
            map2[4] = 0;
      }
      else {
            map2[3] = 100000;
            map2[4] = minY;
      }
      if (maxY < map.height) {
            map2[5] = maxY;
            map2[6] = -100000;
      }
      else {
            map2[5] = map.height;
            map2[6] = maxY;
      }

      map2[1] = 0;
      int mapCol = 1;

      if (tileFlag) {
        // mark the cells holding the given tile
        for (int x = tileX1; x < tileX2; x++) {
          // Translates the column into the map before the scan; mapCol numbers the view columns
          // from 1 to stay inside markTile's bounds.
          map2[0] = x + map.width;
          markTilesOfType(tile, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
        for (int x = tileX2; x < tileX3; x++) {
          map2[0] = x;
          markTilesOfType(tile, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
        for (int x = tileX3; x < tileX4; x++) {
          map2[0] = x - map.width;
          markTilesOfType(tile, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
      }

      if (decorFlag) {
        // repeat to mark the cells holding the given overlay
        mapCol = 1;
        for (int x = tileX1; x < tileX2; x++) {
          map2[0] = x + map.width;
          markDecorOfType(decor, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
        for (int x = tileX2; x < tileX3; x++) {
          map2[0] = x;
          markDecorOfType(decor, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
        for (int x = tileX3; x < tileX4; x++) {
          map2[0] = x - map.width;
          markDecorOfType(decor, map, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
        }
      }


    }

    /**
     * Draws the ground tiles of map column map2[0] at pixel x map2[1], top to bottom from y 0,
     * plus any decor on them. Rows come from map2[3..6], with map2[7] or map2[8] skipping the
     * extra top row, and visibleTiles[index] gates each cell.
     */
    private void drawTileRow(final Graphics g, final MapData map, final SpriteSet[] tiles, final int[] map2, final int index) {
        int y = 0;
        int mapPos = 1;
        for (int x = map2[3]+map2[7]; x < map2[4]+map2[8]; x++) {
          if (visibleTiles[index][mapPos]) {
            // Rows above the map are read one map height further on, so row -1 comes from the
            // bottom row.
            tiles[map.tiles[map2[0]][x + map.height]].sprite.draw(g, map2[1], y);
            if (map.decor[map2[0]][x + map.height] > -1) {
              final int decor = map.decor[map2[0]][x + map.height];
              // Decor is placed by its anchor relative to the cell centre. With halfCellWidth and
              // halfCellHeight of 8 and an anchor of (8, 12), the image starts at (x, y - 4).
              GameMain.decorTypes[decor].sprite.draw(g, (map2[1] - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (y - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          // y advances for every row, marked or not, so cells after a skipped one keep their
          // place.
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[4]+map2[8]; x < map2[5]; x++) {
          if (visibleTiles[index][mapPos]) {
            tiles[map.tiles[map2[0]][x]].sprite.draw(g, map2[1], y);
            if (map.decor[map2[0]][x] > -1) {
              final int decor = map.decor[map2[0]][x];
              GameMain.decorTypes[decor].sprite.draw(g, (map2[1] - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (y - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; x++) {
          if (visibleTiles[index][mapPos]) {
            tiles[map.tiles[map2[0]][x - map.height]].sprite.draw(g, map2[1], y);
            if (map.decor[map2[0]][x - map.height] > -1) {
              final int decor = map.decor[map2[0]][x - map.height];
              GameMain.decorTypes[decor].sprite.draw(g, (map2[1] - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (y - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
    }

    /**
     * Overlay pass for one map column. The caller passes map2[1] already half a cell in and y
     * starts half a cell down, so each anchor is measured from the cell centre. Only cells flagged
     * in overlayMarks with an overlay index above -1 are drawn.
     */
    private void drawOverlayRow(final Graphics g, final MapData map, final ItemData[] decor, final int[] map2, final int index) {
        int y = SpriteSet.cellHeight / 2;
        int mapPos = 1;
        for (int x = map2[3]+map2[7]; x < map2[4]+map2[8]; x++) {
          final int cell = x + map.height;
          if (overlayMarks[index][mapPos] && (map.overlays[map2[0]][cell] > -1)) {
            final int ov = map.overlays[map2[0]][cell];
            decor[ov].sprite.draw(g, map2[1] - decor[ov].anchorX, y  - decor[ov].anchorY);
          }
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[4]+map2[8]; x < map2[5]; x++) {
          if (overlayMarks[index][mapPos] && (map.overlays[map2[0]][x] > -1)) {
            final int ov = map.overlays[map2[0]][x];
            decor[ov].sprite.draw(g, map2[1] - decor[ov].anchorX, y  - decor[ov].anchorY);
          }
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; x++) {
          final int cell = x - map.height;

          if (overlayMarks[index][mapPos] && (map.overlays[map2[0]][cell] > -1)) {
            final int ov = map.overlays[map2[0]][cell];
            decor[ov].sprite.draw(g, map2[1] - decor[ov].anchorX, y - decor[ov].anchorY);
          }
          y += SpriteSet.cellHeight;
          ++mapPos;
        }
    }

    /**
     * Transposed drawTileRow for map row map2[0] at pixel y map2[1]; it walks the columns left to
     * right, wraps them by the map width and reads visibleTiles with the column slot first.
     */
    private void drawTileColumn(final Graphics g, final MapData map, final SpriteSet[] tiles, final int[] map2, final int index) {
        int x = 0;
        int mapPos = 1;
        for (int y = map2[3]+map2[7]; y < map2[4]+map2[8]; y++) {
          if (visibleTiles[mapPos][index]) {
            tiles[map.tiles[y+map.width][map2[0]]].sprite.draw(g, x, map2[1]);
            if (map.decor[y+map.width][map2[0]] > -1) {
              final int decor = map.decor[y+map.width][map2[0]];
              GameMain.decorTypes[decor].sprite.draw(g, (x - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (map2[1] - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          x += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int y = map2[4]+map2[8]; y < map2[5]; y++) {
          if (visibleTiles[mapPos][index]) {
            tiles[map.tiles[y][map2[0]]].sprite.draw(g, x, map2[1]);
            if (map.decor[y][map2[0]] > -1) {
              final int decor = map.decor[y][map2[0]];
              GameMain.decorTypes[decor].sprite.draw(g, (x - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (map2[1] - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          x += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int y = map2[5]; y < map2[6]; y++) {
          if (visibleTiles[mapPos][index]) {
            tiles[map.tiles[y - map.width][map2[0]]].sprite.draw(g, x, map2[1]);
            if (map.decor[y - map.width][map2[0]] > -1) {
              final int decor = map.decor[y - map.width][map2[0]];
              GameMain.decorTypes[decor].sprite.draw(g, (x - GameMain.decorTypes[decor].anchorX) + (SpriteSet.halfCellWidth), (map2[1] - GameMain.decorTypes[decor].anchorY) + (SpriteSet.halfCellHeight));
            }
          }
          x += SpriteSet.cellWidth;
          ++mapPos;
        }
    }

    /**
     * Transposed drawOverlayRow: draws one map row at pixel y map2[1], with columns wrapped by the
     * map width and x starting half a cell in.
     */
    private void drawOverlayColumn(final Graphics g, final MapData map, final ItemData[] decor, final int[] map2, final int index) {
        int x = SpriteSet.cellWidth / 2;
        int mapPos = 1;
        for (int y = map2[3]+map2[7]; y < map2[4]+map2[8]; y++) {
          final int cell = y + map.width;
          if (overlayMarks[mapPos][index] && (map.overlays[cell][map2[0]] > -1)) {
            final int ov = map.overlays[cell][map2[0]];
            decor[ov].sprite.draw(g, x - decor[ov].anchorX, map2[1] - decor[ov].anchorY);
          }
          x += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int y = map2[4]+map2[8]; y < map2[5]; y++) {

          if (overlayMarks[mapPos][index] && (map.overlays[y][map2[0]] > -1)) {
            final int ov = map.overlays[y][map2[0]];
            decor[ov].sprite.draw(g, (x - decor[ov].anchorX), (map2[1] - decor[ov].anchorY));
          }

          x += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int y = map2[5]; y < map2[6]; y++) {
          final int cell = y - map.width;

          if (overlayMarks[mapPos][index] && (map.overlays[cell][map2[0]] > -1)) {
            final int ov = map.overlays[cell][map2[0]];
            decor[ov].sprite.draw(g, (x - decor[ov].anchorX), (map2[1] - decor[ov].anchorY));
          }

          x += SpriteSet.cellWidth;
          ++mapPos;
        }
    }

    /**
     * Draws both edge-sprite layers of one map column; each cell holds a SpriteSet index in [0],
     * negative for none, and an image index in [1]. Rows run over map2[3..6] without the
     * map2[7]/map2[8] skip, so the first row drawn is the one above the view, matching edgeMarks
     * slot 0.
     */
    private void drawSpriteRow(final Graphics g, final MapData map, final SpriteSet[] tiles, final int[] map2, final int lowerX, final int index) {
        // For that leading row, whose top is at -cellHeight, upper sprites start at y =
        // -cellHeight - offsetX and lower sprites at y = -centerY; both then step one cell per
        // row.
        int y2 = -SpriteSet.cellHeight - SpriteSet.offsetX;
        int lowerY = -SpriteSet.centerY;
        final int row = map2[0];
        int mapPos = 0;
        for (int x = map2[3]; x < map2[4]; x++) {
          final int cell = x + map.height;
          if (edgeMarks[index][mapPos]) {

            if (map.upperSprites[row][cell][0] > -1) {
              g.drawImage(tiles[map.upperSprites[row][cell][0]].images[map.upperSprites[row][cell][1]], map2[1], y2, 0);
            }
            if (map.lowerSprites[row][cell][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[row][cell][0]].images[map.lowerSprites[row][cell][1]], lowerX, lowerY, 0);
            }
          }
          y2 += SpriteSet.cellHeight;
          lowerY += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[4]; x < map2[5]; x++) {
          if (edgeMarks[index][mapPos]) {

            if (map.upperSprites[row][x][0] > -1) {
              g.drawImage(tiles[map.upperSprites[row][x][0]].images[map.upperSprites[row][x][1]], map2[1], y2, 0);
            }
            if (map.lowerSprites[row][x][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[row][x][0]].images[map.lowerSprites[row][x][1]], lowerX, lowerY, 0);
            }
          }
          y2 += SpriteSet.cellHeight;
          lowerY += SpriteSet.cellHeight;
          ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; x++) {
          final int cell = x - map.height;

          if (edgeMarks[index][mapPos]) {

            if (map.upperSprites[row][cell][0] > -1) {
              g.drawImage(tiles[map.upperSprites[row][cell][0]].images[map.upperSprites[row][cell][1]], map2[1], y2, 0);
            }
            if (map.lowerSprites[row][cell][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[row][cell][0]].images[map.lowerSprites[row][cell][1]], lowerX, lowerY, 0);
            }
          }
          y2 += SpriteSet.cellHeight;
          lowerY += SpriteSet.cellHeight;
          ++mapPos;
        }
    }

    /**
     * Transposed drawSpriteRow for one map row. map2[1] is the upper-sprite y and lowerY the
     * lower-sprite y, while x2 and x3 hold the horizontal starts that drawSpriteRow takes from its
     * caller. Columns start one before the view, matching mapPos 0.
     */
    private void drawSpriteColumn(final Graphics g, final MapData map, final SpriteSet[] tiles, final int[] map2, final int lowerY, final int index) {
        int x2 = -SpriteSet.centerY;
        int x3 = -SpriteSet.cellWidth - SpriteSet.offsetX;
        final int bank = map2[0];
        int mapPos = 0;
        for (int x = map2[3]; x < map2[4]; x++) {

          final int cell = x + map.width;
          if (edgeMarks[mapPos][index]) {
            if (map.upperSprites[cell][bank][0] > -1) {

              g.drawImage(tiles[map.upperSprites[cell][bank][0]].images[map.upperSprites[cell][bank][1]], x2, map2[1], 0);
            }
            if (map.lowerSprites[cell][bank][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[cell][bank][0]].images[map.lowerSprites[cell][bank][1]], x3, lowerY, 0);
            }
          }

          x2 += SpriteSet.cellWidth;
          x3 += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int x = map2[4]; x < map2[5]; x++) {

          if (edgeMarks[mapPos][index]) {

            if (map.upperSprites[x][bank][0] > -1) {
              g.drawImage(tiles[map.upperSprites[x][bank][0]].images[map.upperSprites[x][bank][1]], x2, map2[1], 0);
            }
            if (map.lowerSprites[x][bank][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[x][bank][0]].images[map.lowerSprites[x][bank][1]], x3, lowerY, 0);
            }
          }
          x2 += SpriteSet.cellWidth;
          x3 += SpriteSet.cellWidth;
          ++mapPos;
        }
        for (int x = map2[5]; x < map2[6]; x++) {
          final int cell = x - map.width;

          if (edgeMarks[mapPos][index]) {

            if (map.upperSprites[cell][bank][0] > -1) {
              g.drawImage(tiles[map.upperSprites[cell][bank][0]].images[map.upperSprites[cell][bank][1]], x2, map2[1], 0);
            }
            if (map.lowerSprites[cell][bank][0] > -1) {
              g.drawImage(tiles[map.lowerSprites[cell][bank][0]].images[map.lowerSprites[cell][bank][1]], x3, lowerY, 0);
            }
          }
          x2 += SpriteSet.cellWidth;
          x3 += SpriteSet.cellWidth;
          ++mapPos;
        }
    }

    /**
     * Draws the whole frame for the inclusive tile range minX..maxY into g in three column sweeps:
     * tiles with decor, then edge sprites, then overlays. Sprites therefore cover tiles, and
     * overlays cover both.
     */
    public final void drawMap(final Graphics g, final MapData map, final SpriteSet[] tiles, final ItemData[] overlays, int minX, int minY, int maxX, int maxY) {
        // widen the range by one tile on each side so a border of tiles surrounds the viewport
        minX--;
        minY--;
        maxX++;
        maxY++;
        // After widening, the max bounds act as exclusive ends, so tiles and overlays still end at
        // the original maxX and maxY. Only the sprite pass uses the new leading column and row;
        // the tile and overlay passes skip them through map2_7/map2_8 and map2[7]/map2[8].
        int minA = 0;
        int minB = 0;
        int maxA = 0;
        int maxB = 0;

        int map2_8 = 0;
        int map2_7 = 0;

        // Sets up three column ranges, as in computeMarks, with 100000 and -100000 emptying the
        // unused ones. Exactly one of map2_7 and map2_8 is 1, so whichever range holds the leading
        // column drops it.
        if (minX < 0) {
              minA = minX;
              minB = 0;

              map2_7 = 1;
              map2_8 = 0;
        }
        else {
              minA = 100000;
              minB = minX;

              map2_7 = 0;
              map2_8 = 1;
        }
        // For example, with width 64 and a range of 60..71 widened to 59..72, the tiles cover
        // columns 60..63 and then 64..71 read as 0..7.
        if (maxX < map.width) {
              maxA = maxX;
              maxB = -100000;

        }
        else {
              maxA = map.width;
              maxB = maxX;

        }
        // [0] map column, [1] pixel x, [2] first row,
        // [3]..[4] rows above the map (wrapped), [4]..[5] rows inside, [5]..[6] rows below (wrapped),
        // [7]/[8] start adjustments that skip the extra border row for tiles and overlays
        final int[] map2 = new int[9];
        map2[2] = minY;

        if (minY < 0) {
              map2[3] = minY;
              map2[4] = 0;
              map2[7] = 1;
              map2[8] = 0;

        }
        else {
              map2[3] = 100000;
              map2[4] = minY;
              map2[7] = 0;
              map2[8] = 1;


        }
        if (maxY < map.height) {
              map2[5] = maxY;
              map2[6] = -100000;

        }
        else {
              map2[5] = map.height;
              map2[6] = maxY;

        }
        map2[1] = 0;
        // mapCol starts at 1 because slot 0 belongs to the leading column that the tile pass
        // skips.
        int mapCol = 1;
        // draw tiles
        for (int x = minA + map2_7; x < minB + map2_8; ++x) {
          map2[0] = x + map.width;
	        drawTileRow(g, map, tiles, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
	}
        for (int x = minB + map2_8; x < maxA; ++x) {
          map2[0] = x;
	        drawTileRow(g, map, tiles, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;

	}
        for (int x = maxA; x < maxB; ++x) {
        	map2[0] = x - map.width;

	        drawTileRow(g, map, tiles, map2, mapCol++);
          map2[1] += SpriteSet.cellWidth;
	}

        // draw sprites
        map2[1] = -SpriteSet.centerY;
        int lowerX = -SpriteSet.cellWidth - SpriteSet.offsetX;
        // The sprite sweep includes the leading column, so mapLine starts at 0 and lowerX starts a
        // full cell plus offsetX left of the frame.
        int mapLine = 0;
        for (int x = minA; x < minB; ++x) {
              map2[0] = x + map.width;
            drawSpriteRow(g, map, tiles, map2, lowerX, mapLine);
              map2[1] += SpriteSet.cellWidth;
              lowerX += SpriteSet.cellWidth;
          mapLine++;
        }
        for (int x = minB; x < maxA; ++x) {
              map2[0] = x;
            drawSpriteRow(g, map, tiles, map2, lowerX, mapLine);
              map2[1] += SpriteSet.cellWidth;
              lowerX += SpriteSet.cellWidth;
          mapLine++;
        }
        for (int x = maxA; x < maxB; ++x) {
              map2[0] = x - map.width;
            drawSpriteRow(g, map, tiles, map2, lowerX, mapLine);
              map2[1] += SpriteSet.cellWidth;
              lowerX += SpriteSet.cellWidth;
          mapLine++;
        }

        //draw overlay
        map2[1] = SpriteSet.cellWidth / 2;
        // Overlays start half a cell in so anchors are measured from cell centres, and they skip
        // the leading column like the tile pass.
        mapLine = 1;
        for (int x = minA + map2_7; x < minB + map2_8; ++x) {
              map2[0] = x + map.width;
  	        drawOverlayRow(g, map, overlays, map2, mapLine++);
              map2[1] += SpriteSet.cellWidth;
  	}
        for (int x = minB + map2_8; x < maxA; ++x) {
              map2[0] = x;
  	        drawOverlayRow(g, map, overlays, map2, mapLine++);
              map2[1] += SpriteSet.cellWidth;

  	}
        for (int x = maxA; x < maxB; ++x) {
        	map2[0] = x - map.width;

  	        drawOverlayRow(g, map, overlays, map2, mapLine++);
              map2[1] += SpriteSet.cellWidth;
  	}

    }
    /**
     * Draws only the strips that a scroll uncovered: map2 describes new columns and map3 new rows,
     * in the layout built by scrollAndDraw. Each strip gets drawMap's three passes; new columns
     * span every row of the new range and new rows span every column.
     */
    private void drawBorder(final Graphics g, final MapData map, final SpriteSet[] tiles, final ItemData[] overlays, final int[] map2, final int[] map3) {
        // draw the columns (map2) and rows (map3) uncovered by scrolling
        final int clipX = map2[3] - 1;
        final int clipY = map3[3] - 1;
        final int clipX2 = map2[4] + 1;
        final int clipY2 = map3[4] + 1;

        // column ranges, used when drawing new rows
        final int[] map4 = new int[9];
        // map4 and map5 use drawMap's nine-slot layout with the same sentinels and skip flags;
        // only slots 0 and 1 change in the loops below.
        if (clipX < 0) {
              map4[3] = clipX;
              map4[4] = 0;
              map4[7] = 1;
              map4[8] = 0;
        }
        else {
              map4[3] = 100000;
              map4[4] = clipX;
              map4[7] = 0;
              map4[8] = 1;
        }
        if (clipX2 < map.width) {
              map4[5] = clipX2;
              map4[6] = -100000;
        }
        else {
              map4[5] = map.width;
              map4[6] = clipX2;
        }

        // row ranges, used when drawing new columns
        final int[] map5 = new int[9];
        if (clipY < 0) {
              map5[3] = clipY;
              map5[4] = 0;
              map5[7] = 1;
              map5[8] = 0;
        }
        else {
              map5[3] = 100000;
              map5[4] = clipY;
              map5[7] = 0;
              map5[8] = 1;
        }
        if (clipY2 < map.height) {
              map5[5] = clipY2;
              map5[6] = -100000;
        }
        else {
              map5[5] = map.height;
              map5[6] = clipY2;
        }

        // new columns: tiles
        map5[1] = map2[2];
        // Gives the mark slot of the first new column from its pixel offset. For example, an
        // offset of 160 with 16-pixel cells gives slot 11, the 1-based position drawTileRow
        // expects.
        int mapLine = (map2[2] / SpriteSet.cellWidth) + 1;
        int x = map2[0];
        while (x <= map2[1]) {
        	map5[0] = x;
          // A single add or subtract of the map width folds columns from -width up to 2*width-1
          // back into the map.
          if (map5[0] < 0) {
                map5[0] += map.width;
          }
          else if (map5[0] >= map.width) {
                map5[0] -= map.width;
          }
        	drawTileRow(g, map, tiles, map5, mapLine);
            map5[1] += SpriteSet.cellWidth;
            ++x;
            ++mapLine;
        }

        // new columns: sprites
        map5[1] = map2[2] - SpriteSet.centerY;
        int lowerX = map2[2] - SpriteSet.cellWidth - SpriteSet.offsetX;
        mapLine = map2[2] / SpriteSet.cellWidth;
        x = map2[0] - 1;
        while (x <= map2[1]) {
        	map5[0] = x;
        	if (map5[0] < 0) {
        	    map5[0] += map.width;
        	}
        	else if (map5[0] >= map.width) {
        	    map5[0] -= map.width;
            }

            drawSpriteRow(g, map, tiles, map5, lowerX, mapLine);
            map5[1] += SpriteSet.cellWidth;
            lowerX += SpriteSet.cellWidth;
            ++x;
            ++mapLine;
        }

        // new columns: overlays
        map5[1] = map2[2] + map2[5] * SpriteSet.cellWidth + SpriteSet.cellWidth / 2;
        mapLine = map2[2] / SpriteSet.cellWidth + map2[5] + 1;
        x = map2[0] + map2[5];
        while (x <= map2[1] + map2[6]) {
        	map5[0] = x;
        	if (map5[0] < 0) {
        	    map5[0] += map.width;
        	}
        	else if (map5[0] >= map.width) {
        	    map5[0] -= map.width;
        	}
            drawOverlayRow(g, map, overlays, map5, mapLine);
            map5[1] += SpriteSet.cellWidth;
            ++x;
            ++mapLine;
        }

        // new rows: tiles
        map4[1] = map3[2];
        mapLine = (map3[2] / SpriteSet.cellHeight) + 1;
        int y = map3[0];
        while (y <= map3[1]) {
              map4[0] = y;
        	if (map4[0] < 0) {
        	    map4[0] += map.height;
        	}
        	else if (map4[0] >= map.height) {
        	    map4[0] -= map.height;
        	}
            drawTileColumn(g, map, tiles, map4, mapLine);
              map4[1] += SpriteSet.cellHeight;
            ++y;
            ++mapLine;
        }

        // new rows: sprites
        map4[1] = map3[2] - SpriteSet.cellHeight - SpriteSet.offsetX;
        int spriteOffset = map3[2] - SpriteSet.centerY;
        mapLine = map3[2] / SpriteSet.cellHeight;
        y = map3[0] - 1;
        while (y <= map3[1]) {
        	map4[0] = y;
        	if (map4[0] < 0) {
        	    map4[0] += map.height;
        	}
        	else if (map4[0] >= map.height) {
        	    map4[0] -= map.height;
        	}
        	drawSpriteColumn(g, map, tiles, map4, spriteOffset, mapLine);
            map4[1] += SpriteSet.cellHeight;
            spriteOffset += SpriteSet.cellHeight;
            ++y;
            ++mapLine;
        }

        // new rows: overlays
        map4[1] = map3[2] + map3[5] * SpriteSet.cellHeight + SpriteSet.cellHeight / 2;
        mapLine = map3[2] / SpriteSet.cellHeight + map3[5] + 1;
        y = map3[0] + map3[5];
        while (y <= map3[1] + map3[6]) {
        	map4[0] = y;
        	if (map4[0] < 0) {
        	    map4[0] += map.height;
        	}
        	else if (map4[0] >= map.height) {
        	    map4[0] -= map.height;
        	}
        	drawOverlayColumn(g, map, overlays, map4, mapLine);
            map4[1] += SpriteSet.cellHeight;
            ++y;
            ++mapLine;
        }

    }
}
