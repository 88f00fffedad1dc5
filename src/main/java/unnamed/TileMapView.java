/*
 * Keeps a scrolling, wrap-around tile map drawn into two off-screen images that take turns as
 * source and target. setViewport sizes the buffers and the per-cell flag arrays from the viewport,
 * and it must run before any drawing or marking. updateView turns each new viewport into a tile
 * rectangle. It then either copies the still-visible part of the last frame, shifted, into the
 * other image and paints only the newly exposed strips, or it repaints everything through
 * drawTiles and drawVisible. Tile coordinates outside the map are wrapped by adding or subtracting
 * the map width or height. Per-cell dirty flags decide which tiles and edge images get painted,
 * and the markTiles methods set them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapView {

    /**
     * When true, activeGraphics draws into imageOne and activeImage is imageTwo; when false the
     * roles swap. drawTiles paints through the graphics of activeImage, so activeImage holds the
     * most recent full frame.
     */
    public boolean flipped;

    /**
     * Frame that updateView copies from, shifted, into the other buffer before the two are
     * swapped.
     */
    public Image activeImage;

    /**
     * Graphics of the buffer that is not activeImage: the target of the next scroll copy.
     */
    public Graphics activeGraphics;

    /**
     * Both images are tilesWide by tilesHigh cells in pixels; they stay null while
     * GameClient.inBattle is set.
     */
    public Image imageOne;

    public Graphics graphicsOne;

    public Image imageTwo;

    public Graphics graphicsTwo;

    /**
     * Viewport width in cells plus two, so a viewport that starts partway into a cell is still
     * fully covered.
     */
    public int tilesWide;

    public int tilesHigh;

    /**
     * Together with the other three bounds this forms the inclusive tile rectangle painted in
     * activeImage, in map coordinates that may run below zero or past the map size. Flag column 1
     * matches minTileX and flag row 1 matches minTileY.
     */
    public int minTileX;

    public int minTileY;

    public int maxTileX;

    public int maxTileY;

    /**
     * Per-cell flags for tile and decoration painting. They have one extra slot on each side, so
     * markDirty can touch the left and upper neighbours of column or row 1 without going out of
     * range.
     */
    public boolean[][] tileDirty;

    /**
     * Per-cell flags for the link images drawn between cells. Column and row 0 stand for the line
     * just left of and just above the view, where drawCellLayer and drawRowLayer begin.
     */
    public boolean[][] edgeDirty;


    /**
     * With the bounds at 10000..11000, a new view such as tiles 0..12 fails the overlap test in
     * updateView and takes the full-redraw path. Every flag is set, so that redraw paints each
     * cell.
     */
    public final void resetBounds() {
        minTileX = 10000;
        minTileY = 10000;
        maxTileX = 11000;
        maxTileY = 11000;
        markAllDirty(true);
    }

    /**
     * Sizes the buffers and flag arrays for the viewport and marks everything dirty. updateView,
     * drawTiles and the mark methods index the arrays created here, so this call comes first.
     */
    public final void setViewport(Rect viewport) {
        // Example: a 176 by 208 viewport with 16-pixel cells gives 11 + 2 = 13 columns and 13 + 2
        // = 15 rows.
        tilesWide = (viewport.width / Widget.cellWidth) + 2;
        tilesHigh = (viewport.height / Widget.cellHeight) + 2;

        imageOne = null;
        imageTwo = null;

        // In battle no images are made; drawTiles and updateView test the same flag and return
        // before touching them.
        if (!GameClient.inBattle) {
            try {
                imageOne = Image.createImage(tilesWide * Widget.cellWidth,
                        tilesHigh * Widget.cellHeight);
                imageTwo = Image.createImage(tilesWide * Widget.cellWidth,
                        tilesHigh * Widget.cellHeight);
            } catch (Exception e) {
            }

            // This starting state matches flipped being true: scroll copies go through
            // graphicsOne, while drawTiles fills imageTwo through graphicsTwo.
            graphicsOne = imageOne.getGraphics();
            graphicsTwo = imageTwo.getGraphics();
            activeGraphics = graphicsOne;
            activeImage = imageTwo;
            flipped = true;
        }

        // Two extra slots per axis give the line on each side used by the edge flags and by
        // markDirty's neighbours.
        tileDirty = new boolean[tilesWide + 2][tilesHigh + 2];
        edgeDirty = new boolean[tilesWide + 2][tilesHigh + 2];
        markAllDirty(true);

        // Java division truncates toward zero, so a negative pixel coordinate is moved one tile
        // lower; for example, x = -5 with 16-pixel cells gives 0, then -1.
        minTileX = viewport.x / Widget.cellWidth;
        if (viewport.x < 0) {
            minTileX -= 1;
        }

        minTileY = viewport.y / Widget.cellHeight;
        if (viewport.y < 0) {
            minTileY -= 1;
        }

        maxTileX = minTileX + tilesWide - 1;
        maxTileY = minTileY + tilesHigh - 1;

        // The bounds computed above are replaced by 10000..11000. The first updateView after this
        // therefore sees no overlap and repaints the whole buffer from its own viewport.
        minTileX = 10000;
        minTileY = 10000;
        maxTileX = 11000;
        maxTileY = 11000;
    }

    /**
     * Repaints the dirty cells of the current bounds into the buffer held by activeImage
     * (graphicsTwo when flipped, graphicsOne otherwise). It neither moves nor swaps the buffers.
     */
    public final void drawTiles(SpriteMap mapData, Widget[] tileAtlas) {
        if (GameClient.inBattle) {
            return;
        }

        Graphics activeGfx;
        if (flipped) {
            activeGfx = graphicsTwo;
        } else {
            activeGfx = graphicsOne;
        }

        drawVisible(activeGfx, mapData, tileAtlas,
                minTileX, minTileY, maxTileX, maxTileY);
    }

    /**
     * Moves the bounds to the new viewport's tile rectangle, using the same floor-style division
     * as updateView, but draws nothing and leaves the buffers alone. The next drawTiles then
     * paints at the new position.
     */
    public final void shiftView(Rect newViewport, SpriteMap mapData) {
        int newTileX = newViewport.x / Widget.cellWidth;
        if (newViewport.x < 0) {
            newTileX--;
        }
        int newTileY = newViewport.y / Widget.cellHeight;
        if (newViewport.y < 0) {
            newTileY--;
        }
        // Tile reached by the viewport's far edge (x plus width); with 16-pixel cells, x = 0 and
        // width 176 give tile 11.
        int newMaxX = (newViewport.x + newViewport.width) / Widget.cellWidth;
        if (newViewport.x + newViewport.width < 0) {
            newMaxX--;
        }
        int newMaxY = (newViewport.y + newViewport.height) / Widget.cellHeight;
        if (newViewport.y + newViewport.height < 0) {
            newMaxY--;
        }

        if (newTileX < 0 && maxTileX >= mapData.mapWidth) {
            minTileX -= mapData.mapWidth;
            maxTileX -= mapData.mapWidth;
        }
        if (minTileX < 0 && newMaxX >= mapData.mapWidth) {
            minTileX += mapData.mapWidth;
            maxTileX += mapData.mapWidth;
        }
        if (newTileY < 0 && maxTileY >= mapData.mapHeight) {
            minTileY -= mapData.mapHeight;
            maxTileY -= mapData.mapHeight;
        }
        if (minTileY < 0 && newMaxY >= mapData.mapHeight) {
            minTileY += mapData.mapHeight;
            maxTileY += mapData.mapHeight;
        }

        minTileX = newTileX;
        minTileY = newTileY;
        maxTileX = minTileX + tilesWide - 1;
        maxTileY = minTileY + tilesHigh - 1;
    }

    /**
     * Scrolls to a new viewport in one of three ways. If the new tile rectangle stays inside the
     * current bounds, nothing is drawn. If it leaves them but still overlaps, the old frame is
     * copied shifted, only the exposed strips are drawn, and the buffers swap. Otherwise the
     * bounds jump to the new position and drawTiles repaints.
     */
    public final void updateView(Rect newViewport, SpriteMap mapData, Widget[] tileAtlas) {
        if (GameClient.inBattle) {
            return;
        }

        int newTileX = newViewport.x / Widget.cellWidth;
        if (newViewport.x < 0) {
            newTileX--;
        }
        int newTileY = newViewport.y / Widget.cellHeight;
        if (newViewport.y < 0) {
            newTileY--;
        }
        int newMaxX = (newViewport.x + newViewport.width) / Widget.cellWidth;
        if (newViewport.x + newViewport.width < 0) {
            newMaxX--;
        }
        int newMaxY = (newViewport.y + newViewport.height) / Widget.cellHeight;
        if (newViewport.y + newViewport.height < 0) {
            newMaxY--;
        }

        // Brings the old bounds into the same wrapped frame as the new view before comparing.
        // Example: with map width 50, old bounds 45..54 and a new view starting at tile -3, the
        // old bounds become -5..4 and overlap the new ones instead of lying 50 tiles away. The
        // second test handles the mirror case: old bounds below zero and a new view past the right
        // edge.
        if (newTileX < 0 && maxTileX >= mapData.mapWidth) {
            minTileX -= mapData.mapWidth;
            maxTileX -= mapData.mapWidth;
        }
        if (minTileX < 0 && newMaxX >= mapData.mapWidth) {
            minTileX += mapData.mapWidth;
            maxTileX += mapData.mapWidth;
        }
        if (newTileY < 0 && maxTileY >= mapData.mapHeight) {
            minTileY -= mapData.mapHeight;
            maxTileY -= mapData.mapHeight;
        }
        if (minTileY < 0 && newMaxY >= mapData.mapHeight) {
            minTileY += mapData.mapHeight;
            maxTileY += mapData.mapHeight;
        }

        // A redraw starts only when the new rectangle reaches past the current bounds on some
        // side. Moves that stay within the two spare cells reuse the frame as it is.
        if (newTileX < minTileX || newMaxX > maxTileX
                || newTileY < minTileY || newMaxY > maxTileY) {
            // When the new view still overlaps the old one, scroll the buffer
            // and redraw only the newly exposed strips.
            if (newMaxX >= minTileX && newMaxY >= minTileY
                    && newTileX <= maxTileX && newTileY <= maxTileY) {
                // The defaults describe an axis that did not move. Start 1 and end -1 leave the
                // strip loops in drawEdges empty, and the copy covers the whole buffer at offset
                // zero.
                int newMinX = minTileX;
                int newMinY = minTileY;
                int newMaxTX = maxTileX;
                int newMaxTY = maxTileY;
                int dirtyStartCol = 1;
                int dirtyEndCol = -1;
                int dirtyOffsetX = 0;
                int dirtyStartRow = 1;
                int dirtyEndRow = -1;
                int dirtyOffsetY = 0;
                int dirtyStartLeft = 0;
                int dirtyEndLeft = 0;
                int dirtyStartRight = 0;
                int dirtyEndRight = 0;
                int srcX = 0;
                int srcY = 0;
                int dstX = 0;
                int dstY = 0;
                int drawW = tilesWide * Widget.cellWidth;
                int drawH = tilesHigh * Widget.cellHeight;

                // Scrolling left by k columns keeps the window tilesWide wide: the old frame is
                // copied k cells to the right, and columns newTileX..minTileX-1 are painted from
                // pixel 0. Example with 10 columns of 16 pixels, old bounds 5..14 and newTileX 3:
                // new bounds 3..12, dstX 32, drawW (10-5+3)*16 = 128, and columns 3 and 4 form the
                // strip.
                if (newTileX < minTileX) {
                    newMinX = newTileX;
                    newMaxTX += newTileX - minTileX;
                    dirtyOffsetX = 0;
                    dirtyStartCol = newTileX;
                    dirtyEndCol = minTileX - 1;
                    dirtyEndLeft = 1;
                    dirtyStartLeft = 0;
                    dstX = (minTileX - newTileX) * Widget.cellWidth;
                    srcX = 0;
                    drawW = (tilesWide - minTileX + newTileX) * Widget.cellWidth;
                } else if (newMaxX > maxTileX) {
                    newMinX += newMaxX - maxTileX;
                    newMaxTX = newMaxX;
                    dirtyOffsetX = (tilesWide - newMaxX + maxTileX) * Widget.cellWidth;
                    dirtyStartCol = maxTileX + 1;
                    dirtyEndCol = newMaxX;
                    dirtyStartLeft = -1;
                    dirtyEndLeft = 0;
                    srcX = (newMaxX - maxTileX) * Widget.cellWidth;
                    dstX = 0;
                    drawW = (tilesWide - newMaxX + maxTileX) * Widget.cellWidth;
                }

                // Rows follow the same rules as columns and are handled independently. A diagonal
                // move therefore makes one copy with both offsets and paints one strip per axis.
                if (newTileY < minTileY) {
                    newMinY = newTileY;
                    newMaxTY += newTileY - minTileY;
                    dirtyOffsetY = 0;
                    dirtyStartRow = newTileY;
                    dirtyEndRow = minTileY - 1;
                    dirtyEndRight = 1;
                    dirtyStartRight = 0;
                    srcY = 0;
                    dstY = (minTileY - newTileY) * Widget.cellHeight;
                    drawH = (tilesHigh - minTileY + newTileY) * Widget.cellHeight;
                } else if (newMaxY > maxTileY) {
                    newMinY += newMaxY - maxTileY;
                    newMaxTY = newMaxY;
                    dirtyOffsetY = (tilesHigh - newMaxY + maxTileY) * Widget.cellHeight;
                    dirtyStartRow = maxTileY + 1;
                    dirtyEndRow = newMaxY;
                    dirtyStartRight = -1;
                    dirtyEndRight = 0;
                    srcY = (newMaxY - maxTileY) * Widget.cellHeight;
                    dstY = 0;
                    drawH = (tilesHigh - newMaxY + maxTileY) * Widget.cellHeight;
                }

                // Copies the overlapping part of the last frame into the other buffer,
                // untransformed and with anchor 0, which MIDP treats as top-left. drawEdges runs
                // afterwards, so strips and link images are painted over the copied pixels.
                activeGraphics.drawRegion(activeImage, srcX, srcY, drawW, drawH,
                        0, dstX, dstY, 0);

                // Strip descriptors for drawEdges: indexes 0 and 1 are the first and last tile to
                // paint, 2 is the strip's pixel offset in the buffer, and 3 and 4 are the new
                // bounds on that axis.
                int[] dirtyPartial = new int[]{
                    dirtyStartCol, dirtyEndCol, dirtyOffsetX,
                    newMinX, newMaxTX,
                    dirtyStartLeft, dirtyEndLeft
                };
                int[] dirtyFullEnabled = new int[]{
                    dirtyStartRow, dirtyEndRow, dirtyOffsetY,
                    newMinY, newMaxTY,
                    dirtyStartRight, dirtyEndRight
                };

                drawEdges(activeGraphics, mapData, tileAtlas, dirtyPartial, dirtyFullEnabled);

                // The buffer just painted becomes activeImage, and the previous frame's buffer
                // becomes the next copy target.
                flipped = !flipped;
                if (flipped) {
                    activeGraphics = graphicsOne;
                    activeImage = imageTwo;
                } else {
                    activeGraphics = graphicsTwo;
                    activeImage = imageOne;
                }

                minTileX = newMinX;
                minTileY = newMinY;
                maxTileX = newMaxTX;
                maxTileY = newMaxTY;
                return;
            }

            // No overlap, as after resetBounds or a jump across the map: the new rectangle is
            // taken whole and its dirty cells are repainted without swapping buffers.
            minTileX = newTileX;
            minTileY = newTileY;
            maxTileX = minTileX + tilesWide - 1;
            maxTileY = minTileY + tilesHigh - 1;
            drawTiles(mapData, tileAtlas);
        }
    }

    /**
     * Sets both flag arrays, extra slots included, to one value. It reads tilesWide and tilesHigh,
     * so it needs the arrays that setViewport allocates.
     */
    public final void markAllDirty(boolean dirty) {
        for (int col = 0; col <= tilesWide + 1; col++) {
            for (int row = 0; row <= tilesHigh + 1; row++) {
                tileDirty[col][row] = dirty;
                edgeDirty[col][row] = dirty;
            }
        }
    }

    /**
     * Marks the cell's tile and the edge flags of the cell itself, the cell to its left and the
     * cell above. col and row must be at least 1, which the callers keep by counting from 1.
     */
    private void markDirty(int col, int row) {
        tileDirty[col][row] = true;
        edgeDirty[col - 1][row] = true;
        edgeDirty[col][row] = true;
        edgeDirty[col][row - 1] = true;
    }

    /**
     * Index 0 of column is the wrapped map x, and 3..6 split the rows. Rows in 3..4 lie above the
     * map and are read at y + mapHeight, rows in 4..5 lie inside it, and rows in 5..6 lie below
     * and are read at y - mapHeight. Only cells whose tile value equals type are marked; rowIndex
     * counts from 1 to match the flag arrays.
     */
    private void markColumn(int type, SpriteMap mapData, int[] column, int colIndex) {
        int rowIndex = 1;
        for (int i = column[3]; i < column[4]; i++) {
            if (mapData.tileGrid[column[0]][i + mapData.mapHeight] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
        for (int i = column[4]; i < column[5]; i++) {
            if (mapData.tileGrid[column[0]][i] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
        for (int i = column[5]; i < column[6]; i++) {
            if (mapData.tileGrid[column[0]][i - mapData.mapHeight] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
    }

    /**
     * Marks every cell of the current bounds whose base tile equals type, or nothing at all when
     * condition is false. Columns left of zero are read at x + mapWidth, and columns at or past
     * the width at x - mapWidth. Example: map width 20 and bounds -2..9 give map columns 18 and
     * 19, then 0..9.
     */
    public final void markTilesOfType(int type, boolean condition, SpriteMap mapData) {
        int startX = minTileX;
        int startY = minTileY;
        int endX = maxTileX + 1;
        int endY = maxTileY + 1;

        int wrapStartLeft;
        int wrapEndLeft;
        int wrapStartRight;
        int wrapEndRight;

        // 100000 / -100000 leave a wrap range empty
        if (startX < 0) {
            wrapStartLeft = startX;
            wrapEndLeft = 0;
        } else {
            wrapStartLeft = 100000;
            wrapEndLeft = startX;
        }
        // Example on the right side: map width 20 and bounds 15..26 give endX 27, so columns
        // 15..19 are read directly and 20..26 are read as 0..6.
        if (endX < mapData.mapWidth) {
            wrapStartRight = endX;
            wrapEndRight = -100000;
        } else {
            wrapStartRight = mapData.mapWidth;
            wrapEndRight = endX;
        }

        int[] column = new int[7];
        column[2] = startY;

        if (startY < 0) {
            column[3] = startY;
            column[4] = 0;
        } else {
            column[3] = 100000;
            column[4] = startY;
        }

        if (endY < mapData.mapHeight) {
            column[5] = endY;
            column[6] = -100000;
        } else {
            column[5] = mapData.mapHeight;
            column[6] = endY;
        }

        column[1] = 0;
        int colIndex = 1;

        if (condition) {
            // colIndex keeps counting across all three ranges, so flag columns follow screen order
            // even where the map wraps.
            for (int i = wrapStartLeft; i < wrapEndLeft; i++) {
                column[0] = i + mapData.mapWidth;
                markColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
            for (int i = wrapEndLeft; i < wrapStartRight; i++) {
                column[0] = i;
                markColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
            for (int i = wrapStartRight; i < wrapEndRight; i++) {
                column[0] = i - mapData.mapWidth;
                markColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
        }
    }

    /**
     * Same walk as markColumn, but it compares the item layer, so cells holding a given decoration
     * index are marked.
     */
    private void markOverlayColumn(int type, SpriteMap mapData, int[] column, int colIndex) {
        int rowIndex = 1;
        for (int i = column[3]; i < column[4]; i++) {
            if (mapData.itemGrid[column[0]][i + mapData.mapHeight] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
        for (int i = column[4]; i < column[5]; i++) {
            if (mapData.itemGrid[column[0]][i] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
        for (int i = column[5]; i < column[6]; i++) {
            if (mapData.itemGrid[column[0]][i - mapData.mapHeight] == type) {
                markDirty(colIndex, rowIndex);
            }
            rowIndex++;
        }
    }

    /**
     * Counterpart of markTilesOfType for the item layer: same split of the bounds into wrapped
     * ranges, testing itemGrid instead of tileGrid.
     */
    public final void markOverlayTilesOfType(int type, boolean condition, SpriteMap mapData) {
        int startX = minTileX;
        int startY = minTileY;
        int endX = maxTileX + 1;
        int endY = maxTileY + 1;

        int wrapStartLeft;
        int wrapEndLeft;
        int wrapStartRight;
        int wrapEndRight;

        if (startX < 0) {
            wrapStartLeft = startX;
            wrapEndLeft = 0;
        } else {
            wrapStartLeft = 100000;
            wrapEndLeft = startX;
        }
        if (endX < mapData.mapWidth) {
            wrapStartRight = endX;
            wrapEndRight = -100000;
        } else {
            wrapStartRight = mapData.mapWidth;
            wrapEndRight = endX;
        }

        int[] column = new int[7];
        column[2] = startY;

        if (startY < 0) {
            column[3] = startY;
            column[4] = 0;
        } else {
            column[3] = 100000;
            column[4] = startY;
        }

        if (endY < mapData.mapHeight) {
            column[5] = endY;
            column[6] = -100000;
        } else {
            column[5] = mapData.mapHeight;
            column[6] = endY;
        }

        column[1] = 0;
        int colIndex = 1;

        if (condition) {
            for (int i = wrapStartLeft; i < wrapEndLeft; i++) {
                column[0] = i + mapData.mapWidth;
                markOverlayColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
            for (int i = wrapEndLeft; i < wrapStartRight; i++) {
                column[0] = i;
                markOverlayColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
            for (int i = wrapStartRight; i < wrapEndRight; i++) {
                column[0] = i - mapData.mapWidth;
                markOverlayColumn(type, mapData, column, colIndex);
                column[1] += Widget.cellWidth;
                colIndex++;
            }
        }
    }

    /**
     * Paints one column from top to bottom. Each dirty cell gets its base tile sprite at
     * (column[1], yPos). If its item entry is not negative, that decoration is drawn too, shifted
     * by Widget.halfWidth minus its halfWidth across and by Widget.halfHeight minus its width
     * down. column[7] and column[8] add one to the start of whichever range begins the walk, so
     * the row above the view is skipped.
     */
    private void drawColumn(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                            int[] column, int colIndex) {
        int rowIndex = 1;
        int yPos = 0;

        for (int i = column[3] + column[7]; i < column[4] + column[8]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[column[0]][i + mapData.mapHeight]]
                        .sprite.draw(gfx, column[1], yPos);
                if (mapData.itemGrid[column[0]][i + mapData.mapHeight] > -1) {
                    int itemIndex = mapData.itemGrid[column[0]][i + mapData.mapHeight];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            column[1] - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            yPos - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            // yPos and rowIndex advance for every row, dirty or not, so each cell keeps its pixel
            // slot and flag slot.
            yPos += Widget.cellHeight;
            rowIndex++;
        }
        for (int i = column[4] + column[8]; i < column[5]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[column[0]][i]].sprite.draw(gfx, column[1], yPos);
                if (mapData.itemGrid[column[0]][i] > -1) {
                    int itemIndex = mapData.itemGrid[column[0]][i];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            column[1] - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            yPos - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            yPos += Widget.cellHeight;
            rowIndex++;
        }
        for (int i = column[5]; i < column[6]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[column[0]][i - mapData.mapHeight]]
                        .sprite.draw(gfx, column[1], yPos);
                if (mapData.itemGrid[column[0]][i - mapData.mapHeight] > -1) {
                    int itemIndex = mapData.itemGrid[column[0]][i - mapData.mapHeight];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            column[1] - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            yPos - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            yPos += Widget.cellHeight;
            rowIndex++;
        }
    }

    /**
     * Draws the link images for one column, starting at the row above the view. Vertical links go
     * to (column[1], yOffsetA) and horizontal links to (yPos, yOffsetB). The parameter yPos serves
     * as an x coordinate, which drawVisible advances by a cell width per column. A negative first
     * entry draws nothing, and the second entry picks the image within that atlas widget.
     */
    private void drawCellLayer(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                               int[] column, int yPos, int colIndex) {
        int yOffsetA = -Widget.cellHeight - Widget.imageOffsetX;
        int yOffsetB = -Widget.imageHalfHeight;
        int xPos = column[0];
        int rowIndex = 0;

        for (int i = column[3]; i < column[4]; i++) {
            int rowIdx = i + mapData.mapHeight;
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[xPos][rowIdx][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[xPos][rowIdx][0]]
                            .images[mapData.verticalLinks[xPos][rowIdx][1]], column[1], yOffsetA, 0);
                }
                if (mapData.horizontalLinks[xPos][rowIdx][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[xPos][rowIdx][0]]
                            .images[mapData.horizontalLinks[xPos][rowIdx][1]], yPos, yOffsetB, 0);
                }
            }
            yOffsetA += Widget.cellHeight;
            yOffsetB += Widget.cellHeight;
            rowIndex++;
        }
        for (int i = column[4]; i < column[5]; i++) {
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[xPos][i][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[xPos][i][0]]
                            .images[mapData.verticalLinks[xPos][i][1]], column[1], yOffsetA, 0);
                }
                if (mapData.horizontalLinks[xPos][i][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[xPos][i][0]]
                            .images[mapData.horizontalLinks[xPos][i][1]], yPos, yOffsetB, 0);
                }
            }
            yOffsetA += Widget.cellHeight;
            yOffsetB += Widget.cellHeight;
            rowIndex++;
        }
        for (int i = column[5]; i < column[6]; i++) {
            int rowIdx = i - mapData.mapHeight;
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[xPos][rowIdx][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[xPos][rowIdx][0]]
                            .images[mapData.verticalLinks[xPos][rowIdx][1]], column[1], yOffsetA, 0);
                }
                if (mapData.horizontalLinks[xPos][rowIdx][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[xPos][rowIdx][0]]
                            .images[mapData.horizontalLinks[xPos][rowIdx][1]], yPos, yOffsetB, 0);
                }
            }
            yOffsetA += Widget.cellHeight;
            yOffsetB += Widget.cellHeight;
            rowIndex++;
        }
    }

    /**
     * Row counterpart of drawColumn, used by drawEdges. row[0] is the wrapped map y, row[1] the
     * pixel y, 3..6 the x ranges and 7..8 the skip of the column left of the view. Cells are
     * placed left to right from pixel 0, starting at flag column 1.
     */
    private void drawRowSegment(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                                int[] row, int rowIndex) {
        int xPos = 0;
        int colIndex = 1;

        for (int i = row[3] + row[7]; i < row[4] + row[8]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[i + mapData.mapWidth][row[0]]]
                        .sprite.draw(gfx, xPos, row[1]);
                if (mapData.itemGrid[i + mapData.mapWidth][row[0]] > -1) {
                    int itemIndex = mapData.itemGrid[i + mapData.mapWidth][row[0]];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            xPos - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            row[1] - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            xPos += Widget.cellWidth;
            colIndex++;
        }
        for (int i = row[4] + row[8]; i < row[5]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[i][row[0]]].sprite.draw(gfx, xPos, row[1]);
                if (mapData.itemGrid[i][row[0]] > -1) {
                    int itemIndex = mapData.itemGrid[i][row[0]];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            xPos - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            row[1] - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            xPos += Widget.cellWidth;
            colIndex++;
        }
        for (int i = row[5]; i < row[6]; i++) {
            if (tileDirty[colIndex][rowIndex]) {
                tileAtlas[mapData.tileGrid[i - mapData.mapWidth][row[0]]]
                        .sprite.draw(gfx, xPos, row[1]);
                if (mapData.itemGrid[i - mapData.mapWidth][row[0]] > -1) {
                    int itemIndex = mapData.itemGrid[i - mapData.mapWidth][row[0]];
                    GameClient.decorations[itemIndex].map.draw(gfx,
                            xPos - GameClient.decorations[itemIndex].halfWidth + Widget.halfWidth,
                            row[1] - GameClient.decorations[itemIndex].width + Widget.halfHeight);
                }
            }
            xPos += Widget.cellWidth;
            colIndex++;
        }
    }

    /**
     * Link images for one row, starting at the column left of the view. Vertical links go to
     * (xOffsetA, row[1]) and horizontal links to (xOffsetB, yPos), with both x offsets advancing a
     * cell width per tile.
     */
    private void drawRowLayer(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                              int[] row, int yPos, int rowIndex) {
        int xOffsetA = -Widget.imageHalfHeight;
        int xOffsetB = -Widget.cellWidth - Widget.imageOffsetX;
        int row2 = row[0];
        int colIndex = 0;

        for (int i = row[3]; i < row[4]; i++) {
            int col = i + mapData.mapWidth;
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[col][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[col][row2][0]]
                            .images[mapData.verticalLinks[col][row2][1]], xOffsetA, row[1], 0);
                }
                if (mapData.horizontalLinks[col][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[col][row2][0]]
                            .images[mapData.horizontalLinks[col][row2][1]], xOffsetB, yPos, 0);
                }
            }
            xOffsetA += Widget.cellWidth;
            xOffsetB += Widget.cellWidth;
            colIndex++;
        }
        for (int i = row[4]; i < row[5]; i++) {
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[i][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[i][row2][0]]
                            .images[mapData.verticalLinks[i][row2][1]], xOffsetA, row[1], 0);
                }
                if (mapData.horizontalLinks[i][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[i][row2][0]]
                            .images[mapData.horizontalLinks[i][row2][1]], xOffsetB, yPos, 0);
                }
            }
            xOffsetA += Widget.cellWidth;
            xOffsetB += Widget.cellWidth;
            colIndex++;
        }
        for (int i = row[5]; i < row[6]; i++) {
            int col = i - mapData.mapWidth;
            if (edgeDirty[colIndex][rowIndex]) {
                if (mapData.verticalLinks[col][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.verticalLinks[col][row2][0]]
                            .images[mapData.verticalLinks[col][row2][1]], xOffsetA, row[1], 0);
                }
                if (mapData.horizontalLinks[col][row2][0] > -1) {
                    gfx.drawImage(tileAtlas[mapData.horizontalLinks[col][row2][0]]
                            .images[mapData.horizontalLinks[col][row2][1]], xOffsetB, yPos, 0);
                }
            }
            xOffsetA += Widget.cellWidth;
            xOffsetB += Widget.cellWidth;
            colIndex++;
        }
    }

    /**
     * Full repaint of startX..endX by startY..endY into gfx. The bounds are widened by one on each
     * side. Tiles are drawn for the original rectangle only, while link images are also drawn for
     * the column to its left and the row above it.
     */
    public final void drawVisible(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                                  int startX, int startY, int endX, int endY) {
        startX--;
        startY--;
        endX++;
        endY++;

        int wrapStartLeft;
        int wrapEndLeft;
        int wrapStartRight;
        int wrapEndRight;
        int wrapStartTop;
        int wrapEndTop;

        // If startX is negative, the first tile loop runs startX+1..-1 (wrapped) and the middle
        // loop starts at 0. Otherwise the first loop is empty and the middle one starts at
        // startX+1. Either way the tile loops skip the extra left column, while the link loops
        // below begin at startX itself. Example: startX -3 draws map columns mapWidth-2 and
        // mapWidth-1 first.
        if (startX < 0) {
            wrapStartLeft = startX;
            wrapEndLeft = 0;
            wrapStartRight = 1;
            wrapEndRight = 0;
        } else {
            wrapStartLeft = 100000;
            wrapEndLeft = startX;
            wrapStartRight = 0;
            wrapEndRight = 1;
        }

        // wrapStartTop and wrapEndTop bound the part of the x range at or past mapWidth; when endX
        // is below the width, -100000 empties it.
        if (endX < mapData.mapWidth) {
            wrapStartTop = endX;
            wrapEndTop = -100000;
        } else {
            wrapStartTop = mapData.mapWidth;
            wrapEndTop = endX;
        }

        // Layout shared with drawColumn and drawCellLayer: index 0 is the wrapped map x, 1 the
        // pixel x, 3..6 the y ranges above, inside and below the map, and 7..8 the one-row skip
        // for the tile pass.
        int[] column = new int[9];
        column[2] = startY;

        if (startY < 0) {
            column[3] = startY;
            column[4] = 0;
            column[7] = 1;
            column[8] = 0;
        } else {
            column[3] = 100000;
            column[4] = startY;
            column[7] = 0;
            column[8] = 1;
        }

        if (endY < mapData.mapHeight) {
            column[5] = endY;
            column[6] = -100000;
        } else {
            column[5] = mapData.mapHeight;
            column[6] = endY;
        }

        column[1] = 0;
        int colIndex = 1;

        for (int i = wrapStartLeft + wrapStartRight; i < wrapEndLeft + wrapEndRight; i++) {
            column[0] = i + mapData.mapWidth;
            drawColumn(gfx, mapData, tileAtlas, column, colIndex);
            column[1] += Widget.cellWidth;
            colIndex++;
        }
        for (int i = wrapEndLeft + wrapEndRight; i < wrapStartTop; i++) {
            column[0] = i;
            drawColumn(gfx, mapData, tileAtlas, column, colIndex);
            column[1] += Widget.cellWidth;
            colIndex++;
        }
        for (int i = wrapStartTop; i < wrapEndTop; i++) {
            column[0] = i - mapData.mapWidth;
            drawColumn(gfx, mapData, tileAtlas, column, colIndex);
            column[1] += Widget.cellWidth;
            colIndex++;
        }

        // Both starting x values are negative because the link pass begins with the column left of
        // pixel 0; rowIndex starts at 0 to address that column's flag slot.
        column[1] = -Widget.imageHalfHeight;
        int yPos = -Widget.cellWidth - Widget.imageOffsetX;
        int rowIndex = 0;

        for (int i = wrapStartLeft; i < wrapEndLeft; i++) {
            column[0] = i + mapData.mapWidth;
            drawCellLayer(gfx, mapData, tileAtlas, column, yPos, rowIndex);
            column[1] += Widget.cellWidth;
            yPos += Widget.cellWidth;
            rowIndex++;
        }
        for (int i = wrapEndLeft; i < wrapStartTop; i++) {
            column[0] = i;
            drawCellLayer(gfx, mapData, tileAtlas, column, yPos, rowIndex);
            column[1] += Widget.cellWidth;
            yPos += Widget.cellWidth;
            rowIndex++;
        }
        for (int i = wrapStartTop; i < wrapEndTop; i++) {
            column[0] = i - mapData.mapWidth;
            drawCellLayer(gfx, mapData, tileAtlas, column, yPos, rowIndex);
            column[1] += Widget.cellWidth;
            yPos += Widget.cellWidth;
            rowIndex++;
        }
    }

    /**
     * Paints the strips a scroll exposed. Each column in partial's range is drawn down the full
     * new height, using y ranges built from fullEnabled's bounds, then its links are drawn
     * starting one column further left. Each row in fullEnabled's range is drawn across the full
     * new width, using x ranges from partial's bounds, followed by its links starting one row
     * higher.
     */
    private void drawEdges(Graphics gfx, SpriteMap mapData, Widget[] tileAtlas,
                           int[] partial, int[] fullEnabled) {
        int startX = partial[3] - 1;
        int startY = fullEnabled[3] - 1;
        int endX = partial[4] + 1;
        int endY = fullEnabled[4] + 1;

        int[] columnFlipped = new int[9];
        int[] rowFullFlipped = new int[9];

        if (startX < 0) {
            columnFlipped[3] = startX;
            columnFlipped[4] = 0;
            columnFlipped[7] = 1;
            columnFlipped[8] = 0;
        } else {
            columnFlipped[3] = 100000;
            columnFlipped[4] = startX;
            columnFlipped[7] = 0;
            columnFlipped[8] = 1;
        }
        if (endX < mapData.mapWidth) {
            columnFlipped[5] = endX;
            columnFlipped[6] = -100000;
        } else {
            columnFlipped[5] = mapData.mapWidth;
            columnFlipped[6] = endX;
        }

        if (startY < 0) {
            rowFullFlipped[3] = startY;
            rowFullFlipped[4] = 0;
            rowFullFlipped[7] = 1;
            rowFullFlipped[8] = 0;
        } else {
            rowFullFlipped[3] = 100000;
            rowFullFlipped[4] = startY;
            rowFullFlipped[7] = 0;
            rowFullFlipped[8] = 1;
        }
        if (endY < mapData.mapHeight) {
            rowFullFlipped[5] = endY;
            rowFullFlipped[6] = -100000;
        } else {
            rowFullFlipped[5] = mapData.mapHeight;
            rowFullFlipped[6] = endY;
        }

        rowFullFlipped[1] = partial[2];
        // The flag column is the strip's pixel offset divided by the cell width, plus one.
        // Example: offset 128 with 16-pixel cells starts at flag column 9, which is tile 15 when
        // the new bounds are 7..16.
        int row = partial[2] / Widget.cellWidth + 1;
        for (int i = partial[0]; i <= partial[1]; i++) {
            rowFullFlipped[0] = i;
            // Strip columns are wrapped into the map by a single add or subtract of mapWidth
            // before drawColumn reads the grids.
            if (rowFullFlipped[0] < 0) {
                rowFullFlipped[0] += mapData.mapWidth;
            } else if (rowFullFlipped[0] >= mapData.mapWidth) {
                rowFullFlipped[0] -= mapData.mapWidth;
            }
            drawColumn(gfx, mapData, tileAtlas, rowFullFlipped, row);
            rowFullFlipped[1] += Widget.cellWidth;
            row++;
        }

        // Link pass over the strip plus the column to its left, so its flag index omits the +1
        // used for the tiles.
        rowFullFlipped[1] = partial[2] - Widget.imageHalfHeight;
        int yPos = partial[2] - Widget.cellWidth - Widget.imageOffsetX;
        int rowIndex = partial[2] / Widget.cellWidth;
        for (int i = partial[0] - 1; i <= partial[1]; i++) {
            rowFullFlipped[0] = i;
            if (rowFullFlipped[0] < 0) {
                rowFullFlipped[0] += mapData.mapWidth;
            } else if (rowFullFlipped[0] >= mapData.mapWidth) {
                rowFullFlipped[0] -= mapData.mapWidth;
            }
            drawCellLayer(gfx, mapData, tileAtlas, rowFullFlipped, yPos, rowIndex);
            rowFullFlipped[1] += Widget.cellWidth;
            yPos += Widget.cellWidth;
            rowIndex++;
        }

        // Row strip: the same steps with rows, each drawn across the new width by drawRowSegment.
        // Its flag row is the pixel offset divided by the cell height, plus one.
        columnFlipped[1] = fullEnabled[2];
        int colIndex2 = fullEnabled[2] / Widget.cellHeight + 1;
        for (int i = fullEnabled[0]; i <= fullEnabled[1]; i++) {
            columnFlipped[0] = i;
            if (columnFlipped[0] < 0) {
                columnFlipped[0] += mapData.mapHeight;
            } else if (columnFlipped[0] >= mapData.mapHeight) {
                columnFlipped[0] -= mapData.mapHeight;
            }
            drawRowSegment(gfx, mapData, tileAtlas, columnFlipped, colIndex2);
            columnFlipped[1] += Widget.cellHeight;
            colIndex2++;
        }

        // Link pass over the row strip and the row above it. columnFlipped[1] is the y for
        // vertical links and yPos2 the y for horizontal ones, matching drawRowLayer.
        columnFlipped[1] = fullEnabled[2] - Widget.cellHeight - Widget.imageOffsetX;
        int yPos2 = fullEnabled[2] - Widget.imageHalfHeight;
        int rowIndex2 = fullEnabled[2] / Widget.cellHeight;
        for (int i = fullEnabled[0] - 1; i <= fullEnabled[1]; i++) {
            columnFlipped[0] = i;
            if (columnFlipped[0] < 0) {
                columnFlipped[0] += mapData.mapHeight;
            } else if (columnFlipped[0] >= mapData.mapHeight) {
                columnFlipped[0] -= mapData.mapHeight;
            }
            drawRowLayer(gfx, mapData, tileAtlas, columnFlipped, yPos2, rowIndex2);
            columnFlipped[1] += Widget.cellHeight;
            yPos2 += Widget.cellHeight;
            rowIndex2++;
        }
    }
}
