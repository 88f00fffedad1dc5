/*
 * Keeps a pre-rendered picture of a block of map tiles, a few tiles larger than the view, in one
 * of two off-screen MIDP images, on a map whose edges wrap both ways. initBuffers must run first;
 * it sizes the images and three flag grids. scrollTo turns pixel bounds into a tile range and
 * returns if that range is already cached. When the new range is disjoint from the cached one, it
 * repaints everything; otherwise it copies the overlapping part, shifted, into the other image,
 * draws only the newly exposed columns and rows, and swaps the images. Each cell is drawn in three
 * passes (ground tile with prop, edge images, decorations), each gated by a flag grid that
 * refreshRegion or setAllFlags sets. Wrapping is handled by splitting every range into segments
 * before 0, inside the map, and past its size, read at plus or minus the map size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMapBuffer {
    // 双缓冲绘制地图图块
    public boolean flipped;

    /**
     * Image holding the up-to-date picture of tiles originX..maxX by originY..maxY, with tile
     * (originX, originY) at pixel (0, 0); scrollTo copies from it.
     */
    public Image currentImage;
    /**
     * Draws into the image that is not currentImage, so a shifted copy and new strips can be built
     * there before the swap.
     */
    public Graphics currentGraphics;

    public Image imageA;
    public Graphics graphicsA;

    public Image imageB;
    public Graphics graphicsB;

    /**
     * View size in tiles plus 2; scrollTo keeps maxX - originX + 1 equal to columnCount and maxY -
     * originY + 1 equal to rowCount.
     */
    public int columnCount;
    public int rowCount;
    /**
     * Inclusive tile range of the cached block; it may be negative or reach past the map size
     * because the map wraps, and 10000/11000 act as a range that no real view overlaps.
     */
    public int originX;
    public int originY;
    public int maxX;
    public int maxY;
    /**
     * Grids indexed [column][row], sized count + 2, where index k stands for tile originX - 1 + k
     * (likewise for rows); index 0 is a margin only the edge pass uses. visibleFlags gates ground
     * tiles and props, horizontalEdgeFlags gates edge images, neighborFlags gates decorations.
     */
    public boolean[][] visibleFlags;
    public boolean[][] horizontalEdgeFlags;
    public boolean[][] neighborFlags;

    /**
     * Seven (dx, dy) pairs read by markTileDirty: the cell itself, its four orthogonal neighbours,
     * and the up-right and down-left diagonals.
     */
    public static final int[][] NEIGHBOR_OFFSETS = {
            {0, 0},
            {1, 0},
            {0, -1},
            {-1, 0},
            {0, 1},
            {1, -1},
            {-1, 1}
    };

    /**
     * Forces the next scrollTo to find the new range disjoint and repaint the whole block, for
     * example a new range 0..12 gives newMaxX 12 < originX 10000; it must follow initBuffers
     * because setAllFlags reads the arrays created there.
     */
    public final void reset() {
        originX = 10000;
        originY = 10000;
        maxX = 11000;
        maxY = 11000;
        setAllFlags(true);
    }

    /**
     * Must run before any other call, since it creates the images, graphics and flag arrays the
     * other methods read; Tile.width and Tile.height must be non-zero.
     */
    public final void initBuffers(Bounds initialBounds) {
        // Example: a 176-pixel-wide view with 16-pixel tiles gives 11 + 2 = 13 columns, so the
        // images are 208 pixels wide.
        columnCount = (initialBounds.width / Tile.width) + 2;
        rowCount = (initialBounds.height / Tile.height) + 2;
        this.imageA = null;
        this.imageB = null;
        try {
            this.imageA = Image.createImage(this.columnCount * Tile.width, this.rowCount * Tile.height);
            this.imageB = Image.createImage(this.columnCount * Tile.width, this.rowCount * Tile.height);
        } catch (Exception e) {
        }
        this.graphicsA = this.imageA.getGraphics();
        this.graphicsB = this.imageB.getGraphics();
        // Starting state matches flipped = true: paint draws into imageB, which is currentImage,
        // and the first partial scroll builds in imageA.
        this.currentGraphics = this.graphicsA;
        this.currentImage = this.imageB;
        this.flipped = true;
        // Two extra cells per axis give the margin index 0 and the neighbour index count + 1 used
        // by markTileDirty.
        this.visibleFlags = new boolean[this.columnCount + 2][this.rowCount + 2];
        this.horizontalEdgeFlags = new boolean[this.columnCount + 2][this.rowCount + 2];
        this.neighborFlags = new boolean[this.columnCount + 2][this.rowCount + 2];
        setAllFlags(true);
        originX = initialBounds.x / Tile.width;
        if (initialBounds.x < 0) {
            originX--;
        }
        originY = initialBounds.y / Tile.height;
        if (initialBounds.y < 0) {
            originY--;
        }
        maxX = originX + columnCount - 1;
        maxY = originY + rowCount - 1;
        // 强制下次滚动时整体重画
        originX = 10000;
        originY = 10000;
        maxX = 11000;
        maxY = 11000;
    }

    /**
     * Redraws the whole cached block into the image currentImage names, gated by the flags,
     * without swapping; scrollTo uses it for jumps to a disjoint range.
     */
    public final void paint(Map gameMap, Tile[] objects, Decoration[] effects) {
        Graphics targetGraphics;
        if (flipped) {
            targetGraphics = graphicsB;
        } else {
            targetGraphics = graphicsA;
        }
        drawArea(targetGraphics, gameMap, objects, effects, originX, originY, maxX, maxY);
    }

    /**
     * Moves the cached block so it covers newBounds, reusing overlapping pixels when it can;
     * gameMap.width and gameMap.height must be positive.
     */
    public final void scrollTo(Bounds newBounds, Map gameMap, Tile[] tiles, Decoration[] links) {
        // Integer division truncates toward zero, so a negative pixel coordinate is moved one tile
        // further toward negative.
        int newOriginX = newBounds.x / Tile.width;
        if (newBounds.x < 0) {
            newOriginX--;
        }

        int newOriginY = newBounds.y / Tile.height;
        if (newBounds.y < 0) {
            newOriginY--;
        }

        // Tile holding the pixel just past the right edge, giving one spare column beyond the
        // visible area.
        int newMaxX = (newBounds.x + newBounds.width) / Tile.width;
        if (newBounds.x + newBounds.width < 0) {
            newMaxX--;
        }

        int newMaxY = (newBounds.y + newBounds.height) / Tile.height;
        if (newBounds.y + newBounds.height < 0) {
            newMaxY--;
        }

        // Re-expresses the cached range in the same wrap frame as the new one. Example: map width
        // 64, cached 60..72, newOriginX -3: the cache becomes -4..8, so the overlap is found
        // instead of a full repaint.
        if (newOriginX < 0 && maxX >= gameMap.width) {
            originX -= gameMap.width;
            maxX -= gameMap.width;
        }
        if (originX < 0 && newMaxX >= gameMap.width) {
            originX += gameMap.width;
            maxX += gameMap.width;
        }
        if (newOriginY < 0 && maxY >= gameMap.height) {
            originY -= gameMap.height;
            maxY -= gameMap.height;
        }
        if (originY < 0 && newMaxY >= gameMap.height) {
            originY += gameMap.height;
            maxY += gameMap.height;
        }

        // New range already inside the cached block: nothing needs drawing.
        if (newOriginX >= originX && newMaxX <= maxX && newOriginY >= originY && newMaxY <= maxY) {
            return;
        }

        // No overlap on at least one axis: adopt the new origin, keep the block size, and repaint
        // everything into currentImage without swapping.
        if (newMaxX < originX || newMaxY < originY || newOriginX > maxX || newOriginY > maxY) {
            originX = newOriginX;
            originY = newOriginY;
            maxX = originX + columnCount - 1;
            maxY = originY + rowCount - 1;
            paint(gameMap, tiles, links);
            return;
        }

        // These four become the block's new range; each branch below shifts them by the scroll
        // amount while keeping the width.
        int oldOriginX = originX;
        int oldOriginY = originY;
        int oldMaxX = maxX;
        int oldMaxY = maxY;

        // 起点大于终点时该方向不重画
        int columnScrollDir = 0;
        int columnEndScrollDir = 0;
        int columnDrawX = 0;
        int columnDrawY = 0;
        int columnRedrawStart = 1;
        int columnRedrawEnd = -1;
        int rowScrollDir = 0;
        int rowEndScrollDir = 0;
        int rowDrawX = 0;
        int rowDrawY = 0;
        int rowRedrawStart = 1;
        int rowRedrawEnd = -1;

        // Full image size is the copy size on any axis that does not scroll.
        int imgWidth = columnCount * Tile.width;
        int imgHeight = rowCount * Tile.height;
        int cpx = 0;
        int cpy = 0;

        // Scrolling left. Example: count 13, origin 10..22, newOriginX 8: the range becomes 8..20,
        // 11 tiles are copied from x 0 to x 2 tiles, columns 8..9 are redrawn at pixel 0, and
        // decorations for 8..10 are redrawn.
        if (newOriginX < originX) {
            oldOriginX = newOriginX;
            oldMaxX += newOriginX - originX;
            cpx = 0;
            columnRedrawStart = newOriginX;
            columnRedrawEnd = originX - 1;
            columnScrollDir = 0;
            columnEndScrollDir = 1;
            columnDrawY = 0;
            columnDrawX = (originX - newOriginX) * Tile.width;
            imgWidth = newOriginX + (columnCount - originX);
            imgWidth *= Tile.width;
        } else if (newMaxX > maxX) {
            oldOriginX += newMaxX - maxX;
            oldMaxX = newMaxX;
            cpx = (columnCount - newMaxX + maxX) * Tile.width;
            columnRedrawStart = maxX + 1;
            columnRedrawEnd = newMaxX;
            columnScrollDir = -1;
            columnEndScrollDir = 0;
            columnDrawY = (newMaxX - maxX) * Tile.width;
            columnDrawX = 0;
            imgWidth = maxX + (columnCount - newMaxX);
            imgWidth *= Tile.width;
        }

        // Vertical counterpart of the left branch, moving the kept rows down and redrawing the
        // exposed rows from pixel 0.
        if (newOriginY < originY) {
            oldOriginY = newOriginY;
            oldMaxY += newOriginY - originY;
            cpy = 0;
            rowRedrawStart = newOriginY;
            rowRedrawEnd = originY - 1;
            rowScrollDir = 0;
            rowEndScrollDir = 1;
            rowDrawY = 0;
            rowDrawX = (originY - newOriginY) * Tile.height;
            imgHeight = newOriginY + (rowCount - originY);
            imgHeight *= Tile.height;
        } else if (newMaxY > maxY) {
            oldOriginY += newMaxY - maxY;
            oldMaxY = newMaxY;
            cpy = (rowCount - newMaxY + maxY) * Tile.height;
            rowRedrawStart = maxY + 1;
            rowRedrawEnd = newMaxY;
            rowScrollDir = -1;
            rowEndScrollDir = 0;
            rowDrawY = (newMaxY - maxY) * Tile.height;
            rowDrawX = 0;
            imgHeight = maxY + (rowCount - newMaxY);
            imgHeight *= Tile.height;
        }

        // Arguments are source x, source y, size, TRANS_NONE, destination x and y, and anchor 0
        // (top-left). The copy goes into the other buffer because MIDP's drawRegion rejects an
        // image drawn onto itself.
        currentGraphics.drawRegion(currentImage, columnDrawY, rowDrawY, imgWidth, imgHeight, 0, columnDrawX, rowDrawX, 0);
        // Layout: first and last tile to redraw, pixel offset of the first one, new block origin
        // and max, then how far before and after the redrawn strip decorations are also drawn.
        int[] updateColumnParams = {columnRedrawStart, columnRedrawEnd, cpx, oldOriginX, oldMaxX, columnScrollDir, columnEndScrollDir};
        int[] updateRowParams = {rowRedrawStart, rowRedrawEnd, cpy, oldOriginY, oldMaxY, rowScrollDir, rowEndScrollDir};
        drawSegments(currentGraphics, gameMap, tiles, links, updateColumnParams, updateRowParams);

        // After the swap, currentImage names the buffer just built, keeping paint and the next
        // copy pointed at the current picture.
        flipped = !flipped;
        if (flipped) {
            currentGraphics = graphicsA;
            currentImage = imageB;
        } else {
            currentGraphics = graphicsB;
            currentImage = imageA;
        }

        // Committed only after drawing, because drawSegments needed the old origin and max values
        // in its calculations.
        originX = oldOriginX;
        originY = oldOriginY;
        maxX = oldMaxX;
        maxY = oldMaxY;
    }

    /**
     * Covers indices 0..count + 1 inclusive, margins included; true makes the next paint draw
     * every cell.
     */
    public final void setAllFlags(boolean value) {
        for (int x = 0; x <= columnCount + 1; x++) {
            for (int y = 0; y <= rowCount + 1; y++) {
                visibleFlags[x][y] = value;
                neighborFlags[x][y] = value;
                horizontalEdgeFlags[x][y] = value;
            }
        }
    }

    /**
     * x and y must be 1..count so that every neighbour index stays within the count + 2 arrays.
     * Besides the cell, it marks the edge images of the cell, its left neighbour and the cell
     * above, and the decorations of the cell and the six other cells in NEIGHBOR_OFFSETS.
     */
    private void markTileDirty(int x, int y) {
        visibleFlags[x][y] = true;
        horizontalEdgeFlags[x - 1][y] = true;
        horizontalEdgeFlags[x][y] = true;
        horizontalEdgeFlags[x][y - 1] = true;
        for (int i = 0; i < NEIGHBOR_OFFSETS.length; i++) {
            neighborFlags[x + NEIGHBOR_OFFSETS[i][0]][y + NEIGHBOR_OFFSETS[i][1]] = true;
        }
    }

    private void markNeighborDirty(int x, int y) {
        neighborFlags[x][y] = true;
    }

    /**
     * Walks one map column over the cached rows in the three wrap segments; yOffset is the flag
     * column and y the flag row, starting at 1 for originY.
     */
    private void markRowTiles(int tileId, Map gameMap, int[] drawInfo, int yOffset) {
        int y = 1;
        for (int i = drawInfo[3]; i < drawInfo[4]; i++) {
            if (gameMap.tileIds[drawInfo[0]][i + gameMap.height] == tileId) {
                markTileDirty(yOffset, y);
            }
            y++;
        }

        for (int i = drawInfo[4]; i < drawInfo[5]; i++) {
            if (gameMap.tileIds[drawInfo[0]][i] == tileId) {
                markTileDirty(yOffset, y);
            }
            y++;
        }

        for (int i = drawInfo[5]; i < drawInfo[6]; i++) {
            if (gameMap.tileIds[drawInfo[0]][i - gameMap.height] == tileId) {
                markTileDirty(yOffset, y);
            }
            y++;
        }
    }

    /**
     * Same walk as markRowTiles, comparing decoration ids; markTileDirty already sets the cell's
     * own neighbour flag.
     */
    private void markRowDecor(int decorId, Map gameMap, int[] drawInfo, int yOffset) {
        int y = 1;
        for (int i = drawInfo[3]; i < drawInfo[4]; i++) {
            if (gameMap.decorIds[drawInfo[0]][i + gameMap.height] == decorId) {
                markNeighborDirty(yOffset, y);
                markTileDirty(yOffset, y);
            }
            y++;
        }

        for (int i = drawInfo[4]; i < drawInfo[5]; i++) {
            if (gameMap.decorIds[drawInfo[0]][i] == decorId) {
                markNeighborDirty(yOffset, y);
                markTileDirty(yOffset, y);
            }
            y++;
        }

        for (int i = drawInfo[5]; i < drawInfo[6]; i++) {
            if (gameMap.decorIds[drawInfo[0]][i - gameMap.height] == decorId) {
                markNeighborDirty(yOffset, y);
                markTileDirty(yOffset, y);
            }
            y++;
        }
    }

    /**
     * Marks flag cells in the cached block that hold tileId or decorId, scanning columns
     * originX..maxX and rows originY..maxY with wrapped indexing. Only flags change; drawing
     * happens when paint or scrollTo next reads them, so callers usually clear the flags first.
     */
    public final void refreshRegion(int tileId, int decorId, boolean isTileRegion, boolean isDecorRegion, Map gameMap) {
        int startX = originX;
        int startY = originY;
        int endX = maxX + 1;
        int endY = maxY + 1;
        int leftBound;
        int leftMid;
        // Columns left of 0 are read at +width; 100000 makes that loop empty when the block does
        // not cross the left edge.
        if (startX < 0) {
            leftBound = startX;
            leftMid = 0;
        } else {
            leftBound = 100000;
            leftMid = startX;
        }

        int rightBound;
        int rightStart;
        // Columns at or past the map width are read at -width; -100000 empties that loop when the
        // block ends inside the map.
        if (endX < gameMap.width) {
            rightBound = endX;
            rightStart = -100000;
        } else {
            rightBound = gameMap.width;
            rightStart = endX;
        }
        int rightEnd = rightStart;
        int[] drawInfo = new int[7];
        drawInfo[2] = startY;
        int upperY;
        int upperEnd;
        // Row segments [3]..[4], [4]..[5] and [5]..[6]. Example: originY -2, maxY 9, height 64
        // gives -2, 0, 10, -100000, so rows 62 and 63 are read first, then 0..9.
        if (startY < 0) {
            drawInfo[3] = startY;
            upperY = 4;
            upperEnd = 0;
        } else {
            drawInfo[3] = 100000;
            upperY = 4;
            upperEnd = startY;
        }
        drawInfo[upperY] = upperEnd;

        int lowerY;
        int lowerEnd;
        if (endY < gameMap.height) {
            drawInfo[5] = endY;
            lowerY = 6;
            lowerEnd = -100000;
        } else {
            drawInfo[5] = gameMap.height;
            lowerY = 6;
            lowerEnd = endY;
        }
        drawInfo[lowerY] = lowerEnd;
        drawInfo[1] = 0;
        // Flag column index, starting at 1 for column originX.
        int yIndex = 1;

        if(isTileRegion){
            int xOffset;
            for (xOffset = leftBound; xOffset < leftMid; xOffset++) {
                drawInfo[0] = xOffset + gameMap.width;
                markRowTiles(tileId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
            for (xOffset = leftMid; xOffset < rightBound; xOffset++) {
                drawInfo[0] = xOffset;
                markRowTiles(tileId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
            for (xOffset = rightBound; xOffset < rightEnd; xOffset++) {
                drawInfo[0] = xOffset - gameMap.width;
                markRowTiles(tileId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
        }
        if(isDecorRegion){
            // Restarts at flag column 1 so decoration marks line up with the same cells as tile
            // marks.
            yIndex = 1;
            int xOffset;
            for (xOffset = leftBound; xOffset < leftMid; xOffset++) {
                drawInfo[0] = xOffset + gameMap.width;
                markRowDecor(decorId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
            for (xOffset = leftMid; xOffset < rightBound; xOffset++) {
                drawInfo[0] = xOffset;
                markRowDecor(decorId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
            for (xOffset = rightBound; xOffset < rightEnd; xOffset++) {
                drawInfo[0] = xOffset - gameMap.width;
                markRowDecor(decorId,gameMap,drawInfo,yIndex);
                drawInfo[1] += Tile.width;
                yIndex++;
            }
        }
    }

    /**
     * Draws ground tiles and props for map column drawInfo[0] at pixel x drawInfo[1]. [7] or [8]
     * adds one to whichever segment starts first, skipping the margin row. Example: origin 5 gives
     * a margin start of 4, [8] = 1, so drawing starts at row 5 at y 0.
     */
    private void drawTileRow(Graphics gfx, Map gameMap, Tile[] tiles, int[] drawInfo, int targetX) {
        int drawY = 0;
        int startY = 1;

        for (int yIndex = drawInfo[3] + drawInfo[7]; yIndex < drawInfo[4] + drawInfo[8]; yIndex++) {
            if (visibleFlags[targetX][startY]) {
                tiles[gameMap.tileIds[drawInfo[0]][yIndex + gameMap.height]].sprite.draw(gfx, drawInfo[1], drawY);
                // A prop index of -1 or below means no prop; props are drawn over the tile, moved
                // by their own offset and the shared Tile prop offset.
                if (gameMap.propIds[drawInfo[0]][yIndex + gameMap.height] > -1) {
                    int propIndex = gameMap.propIds[drawInfo[0]][yIndex + gameMap.height];
                    Prop.all[propIndex].sprite.draw(gfx, drawInfo[1] - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawY - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawY += Tile.height;
            startY++;
        }

        for (int yIndex = drawInfo[4] + drawInfo[8]; yIndex < drawInfo[5]; yIndex++) {
            if (visibleFlags[targetX][startY]) {
                tiles[gameMap.tileIds[drawInfo[0]][yIndex]].sprite.draw(gfx, drawInfo[1], drawY);
                if (gameMap.propIds[drawInfo[0]][yIndex] > -1) {
                    int propIndex = gameMap.propIds[drawInfo[0]][yIndex];
                    Prop.all[propIndex].sprite.draw(gfx, drawInfo[1] - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawY - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawY += Tile.height;
            startY++;
        }

        for (int yIndex = drawInfo[5]; yIndex < drawInfo[6]; yIndex++) {
            if (visibleFlags[targetX][startY]) {
                tiles[gameMap.tileIds[drawInfo[0]][yIndex - gameMap.height]].sprite.draw(gfx, drawInfo[1], drawY);
                if (gameMap.propIds[drawInfo[0]][yIndex - gameMap.height] > -1) {
                    int propIndex = gameMap.propIds[drawInfo[0]][yIndex - gameMap.height];
                    Prop.all[propIndex].sprite.draw(gfx, drawInfo[1] - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawY - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawY += Tile.height;
            startY++;
        }
    }

    /**
     * Decorations are placed from the tile centre, starting at half a tile height, minus each
     * decoration's own offset; the caller's x is already a column centre.
     */
    private void drawDecorRow(Graphics gfx, Map gameMap, Decoration[] decorations, int[] drawInfo, int targetX) {
        int drawY = Tile.height / 2;
        int decorX = drawInfo[0];
        int startY = 1;

        for (int yIndex = drawInfo[3] + drawInfo[7]; yIndex < drawInfo[4] + drawInfo[8]; yIndex++) {
            if (neighborFlags[targetX][startY]) {
                if (gameMap.decorIds[decorX][yIndex + gameMap.height] > -1) {
                    int decorIndex = gameMap.decorIds[decorX][yIndex + gameMap.height];
                    decorations[decorIndex].sprite.draw(gfx, drawInfo[1] - decorations[decorIndex].offsetX, drawY - decorations[decorIndex].offsetY);
                }
            }
            drawY += Tile.height;
            startY++;
        }

        for (int yIndex = drawInfo[4] + drawInfo[8]; yIndex < drawInfo[5]; yIndex++) {
            if (neighborFlags[targetX][startY] && gameMap.decorIds[decorX][yIndex] > -1) {
                int decorIndex = gameMap.decorIds[decorX][yIndex];
                decorations[decorIndex].sprite.draw(gfx, drawInfo[1] - decorations[decorIndex].offsetX, drawY - decorations[decorIndex].offsetY);
            }
            drawY += Tile.height;
            startY++;
        }

        for (int yIndex = drawInfo[5]; yIndex < drawInfo[6]; yIndex++) {
            if (neighborFlags[targetX][startY] && gameMap.decorIds[decorX][yIndex - gameMap.height] > -1) {
                int decorIndex = gameMap.decorIds[decorX][yIndex - gameMap.height];
                decorations[decorIndex].sprite.draw(gfx, drawInfo[1] - decorations[decorIndex].offsetX, drawY - decorations[decorIndex].offsetY);
            }
            drawY += Tile.height;
            startY++;
        }
    }

    /**
     * Same as drawTileRow with axes swapped: draws one map row drawInfo[0] at pixel y drawInfo[1]
     * across the wrapped column segments.
     */
    private void drawTileColumn(Graphics gfx, Map gameMap, Tile[] tiles, int[] drawInfo, int targetY) {
        int drawX = 0;
        int startX = 1;

        for (int xIndex = drawInfo[3] + drawInfo[7]; xIndex < drawInfo[4] + drawInfo[8]; xIndex++) {
            if (visibleFlags[startX][targetY]) {
                tiles[gameMap.tileIds[xIndex + gameMap.width][drawInfo[0]]].sprite.draw(gfx, drawX, drawInfo[1]);
                if (gameMap.propIds[xIndex + gameMap.width][drawInfo[0]] > -1) {
                    int propIndex = gameMap.propIds[xIndex + gameMap.width][drawInfo[0]];
                    Prop.all[propIndex].sprite.draw(gfx, drawX - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawInfo[1] - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[4] + drawInfo[8]; xIndex < drawInfo[5]; xIndex++) {
            if (visibleFlags[startX][targetY]) {
                tiles[gameMap.tileIds[xIndex][drawInfo[0]]].sprite.draw(gfx, drawX, drawInfo[1]);
                if (gameMap.propIds[xIndex][drawInfo[0]] > -1) {
                    int propIndex = gameMap.propIds[xIndex][drawInfo[0]];
                    Prop.all[propIndex].sprite.draw(gfx, drawX - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawInfo[1] - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[5]; xIndex < drawInfo[6]; xIndex++) {
            if (visibleFlags[startX][targetY]) {
                tiles[gameMap.tileIds[xIndex - gameMap.width][drawInfo[0]]].sprite.draw(gfx, drawX, drawInfo[1]);
                if (gameMap.propIds[xIndex - gameMap.width][drawInfo[0]] > -1) {
                    int propIndex = gameMap.propIds[xIndex - gameMap.width][drawInfo[0]];
                    Prop.all[propIndex].sprite.draw(gfx, drawX - Prop.all[propIndex].offsetX + Tile.propOffsetX, drawInfo[1] - Prop.all[propIndex].offsetY + Tile.propOffsetY);
                }
            }
            drawX += Tile.width;
            startX++;
        }
    }

    /**
     * Column-wise counterpart of drawDecorRow, starting half a tile in from the left.
     */
    private void drawDecorColumn(Graphics gfx, Map gameMap, Decoration[] decorations, int[] drawInfo, int targetY) {
        int drawX = Tile.width / 2;
        int decorY = drawInfo[0];
        int startX = 1;

        for (int xIndex = drawInfo[3] + drawInfo[7]; xIndex < drawInfo[4] + drawInfo[8]; xIndex++) {
            if (neighborFlags[startX][targetY]) {
                if (gameMap.decorIds[xIndex + gameMap.width][decorY] > -1) {
                    int decorIndex = gameMap.decorIds[xIndex + gameMap.width][decorY];
                    decorations[decorIndex].sprite.draw(gfx, drawX - decorations[decorIndex].offsetX, drawInfo[1] - decorations[decorIndex].offsetY);
                }
            }
            drawX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[4] + drawInfo[8]; xIndex < drawInfo[5]; xIndex++) {
            if (neighborFlags[startX][targetY] && gameMap.decorIds[xIndex][decorY] > -1) {
                int decorIndex = gameMap.decorIds[xIndex][decorY];
                decorations[decorIndex].sprite.draw(gfx, drawX - decorations[decorIndex].offsetX, drawInfo[1] - decorations[decorIndex].offsetY);
            }
            drawX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[5]; xIndex < drawInfo[6]; xIndex++) {
            if (neighborFlags[startX][targetY] && gameMap.decorIds[xIndex - gameMap.width][decorY] > -1) {
                int decorIndex = gameMap.decorIds[xIndex - gameMap.width][decorY];
                decorations[decorIndex].sprite.draw(gfx, drawX - decorations[decorIndex].offsetX, drawInfo[1] - decorations[decorIndex].offsetY);
            }
            drawX += Tile.width;
            startX++;
        }
    }

    /**
     * Draws top and left edge images for map column drawInfo[0], including the margin row, so flag
     * rows start at 0 and y starts one tile up. Top edges use x drawInfo[1]; left edges use x
     * startY and y decorY. Each entry holds a tile index, where -1 or below means none, and an
     * edgeImages index.
     */
    private void drawOverlayRow(Graphics gfx, Map gameMap, Tile[] tiles, int[] drawInfo, int startY, int offsetX) {
        int drawY = -Tile.height - Tile.edgeShift;
        int decorY = -Tile.edgeOffset;
        int overX = drawInfo[0];
        int startX = 0;

        for (int yIndex = drawInfo[3]; yIndex < drawInfo[4]; yIndex++) {
            if (horizontalEdgeFlags[offsetX][startX]) {
                if (gameMap.topEdges[overX][yIndex + gameMap.height][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[drawInfo[0]][yIndex + gameMap.height][0]].edgeImages[gameMap.topEdges[drawInfo[0]][yIndex + gameMap.height][1]], drawInfo[1], drawY, 0);
                }
                if (gameMap.leftEdges[drawInfo[0]][yIndex + gameMap.height][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[drawInfo[0]][yIndex + gameMap.height][0]].edgeImages[gameMap.leftEdges[drawInfo[0]][yIndex + gameMap.height][1]], startY, decorY, 0);
                }
            }
            drawY += Tile.height;
            decorY += Tile.height;
            startX++;
        }

        for (int yIndex = drawInfo[4]; yIndex < drawInfo[5]; yIndex++) {
            if (horizontalEdgeFlags[offsetX][startX]) {
                if (gameMap.topEdges[drawInfo[0]][yIndex][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[drawInfo[0]][yIndex][0]].edgeImages[gameMap.topEdges[drawInfo[0]][yIndex][1]], drawInfo[1], drawY, 0);
                }
                if (gameMap.leftEdges[drawInfo[0]][yIndex][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[drawInfo[0]][yIndex][0]].edgeImages[gameMap.leftEdges[drawInfo[0]][yIndex][1]], startY, decorY, 0);
                }
            }
            drawY += Tile.height;
            decorY += Tile.height;
            startX++;
        }

        for (int yIndex = drawInfo[5]; yIndex < drawInfo[6]; yIndex++) {
            if (horizontalEdgeFlags[offsetX][startX]) {
                if (gameMap.topEdges[drawInfo[0]][yIndex - gameMap.height][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[drawInfo[0]][yIndex - gameMap.height][0]].edgeImages[gameMap.topEdges[drawInfo[0]][yIndex - gameMap.height][1]], drawInfo[1], drawY, 0);
                }
                if (gameMap.leftEdges[drawInfo[0]][yIndex - gameMap.height][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[drawInfo[0]][yIndex - gameMap.height][0]].edgeImages[gameMap.leftEdges[drawInfo[0]][yIndex - gameMap.height][1]], startY, decorY, 0);
                }
            }
            drawY += Tile.height;
            decorY += Tile.height;
            startX++;
        }
    }

    /**
     * Row-wise counterpart of drawOverlayRow: the margin column is included, top edges use y
     * drawInfo[1], and left edges use x decorX and y startY.
     */
    private void drawOverlayColumn(Graphics gfx, Map gameMap, Tile[] tiles, int[] drawInfo, int startY, int offsetY) {
        int drawX = -Tile.edgeOffset;
        int decorX = -Tile.width - Tile.edgeShift;
        int overY = drawInfo[0];
        int startX = 0;

        for (int xIndex = drawInfo[3]; xIndex < drawInfo[4]; xIndex++) {
            if (horizontalEdgeFlags[startX][offsetY]) {
                if (gameMap.topEdges[xIndex + gameMap.width][overY][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[xIndex + gameMap.width][drawInfo[0]][0]].edgeImages[gameMap.topEdges[xIndex + gameMap.width][drawInfo[0]][1]], drawX, drawInfo[1], 0);
                }
                if (gameMap.leftEdges[xIndex + gameMap.width][drawInfo[0]][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[xIndex + gameMap.width][drawInfo[0]][0]].edgeImages[gameMap.leftEdges[xIndex + gameMap.width][drawInfo[0]][1]], decorX, startY, 0);
                }
            }
            drawX += Tile.width;
            decorX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[4]; xIndex < drawInfo[5]; xIndex++) {
            if (horizontalEdgeFlags[startX][offsetY]) {
                if (gameMap.topEdges[xIndex][drawInfo[0]][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[xIndex][drawInfo[0]][0]].edgeImages[gameMap.topEdges[xIndex][drawInfo[0]][1]], drawX, drawInfo[1], 0);
                }
                if (gameMap.leftEdges[xIndex][drawInfo[0]][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[xIndex][drawInfo[0]][0]].edgeImages[gameMap.leftEdges[xIndex][drawInfo[0]][1]], decorX, startY, 0);
                }
            }
            drawX += Tile.width;
            decorX += Tile.width;
            startX++;
        }

        for (int xIndex = drawInfo[5]; xIndex < drawInfo[6]; xIndex++) {
            if (horizontalEdgeFlags[startX][offsetY]) {
                if (gameMap.topEdges[xIndex - gameMap.width][drawInfo[0]][0] > -1) {
                    gfx.drawImage(tiles[gameMap.topEdges[xIndex - gameMap.width][drawInfo[0]][0]].edgeImages[gameMap.topEdges[xIndex - gameMap.width][drawInfo[0]][1]], drawX, drawInfo[1], 0);
                }
                if (gameMap.leftEdges[xIndex - gameMap.width][drawInfo[0]][0] > -1) {
                    gfx.drawImage(tiles[gameMap.leftEdges[xIndex - gameMap.width][drawInfo[0]][0]].edgeImages[gameMap.leftEdges[xIndex - gameMap.width][drawInfo[0]][1]], decorX, startY, 0);
                }
            }
            drawX += Tile.width;
            decorX += Tile.width;
            startX++;
        }
    }

    /**
     * Draws the whole block in three passes: ground and props, then edges, then decorations, so
     * each layer covers the one before. Start values drop by one to add a margin column and row
     * for edges; end values rise by one to become exclusive bounds.
     */
    private void drawArea(Graphics gfx, Map gameMap, Tile[] tiles, Decoration[] links, int startX, int startY, int endX, int endY) {
        startX--;
        startY--;
        endX++;
        endY++;
        int leftBound;
        int leftMid;
        int leftEnd;
        int leftCount;
        // Example: margin start -2 with width 64 gives tile and decoration loops over -1 (column
        // 63) and then 0 onward, and an edge loop over -2..-1. A margin start of 4 empties the
        // left loop; tiles start at 5 and edges at 4.
        if (startX < 0) {
            leftBound = startX;
            leftMid = 0;
            leftEnd = 1;
            leftCount = 0;
        } else {
            leftBound = 100000;
            leftMid = startX;
            leftEnd = 0;
            leftCount = 1;
        }
        int leftFinal = leftCount;

        int rightBound;
        int rightStart;
        // Columns at or past the map width wrap by -width; -100000 empties the right loop when the
        // block ends inside the map.
        if (endX < gameMap.width) {
            rightBound = endX;
            rightStart = -100000;
        } else {
            rightBound = gameMap.width;
            rightStart = endX;
        }
        int rightEnd = rightStart;

        // [0] 当前列索引, [1] 绘制坐标, [3]-[8] 跨越地图边界的纵向分段
        int[] drawInfo = new int[9];
        int xIndex;
        drawInfo[2] = startY;
        // [7] and [8] are each 0 or 1 and add one to whichever segment holds the margin row, so
        // tile and decoration passes skip it.
        if (startY < 0) {
            drawInfo[3] = startY;
            drawInfo[4] = 0;
            drawInfo[7] = 1;
            drawInfo[8] = 0;
        } else {
            drawInfo[3] = 100000;
            drawInfo[4] = startY;
            drawInfo[7] = 0;
            drawInfo[8] = 1;
        }

        if (endY < gameMap.height) {
            drawInfo[5] = endY;
            drawInfo[6] = -100000;
        } else {
            drawInfo[5] = gameMap.height;
            drawInfo[6] = endY;
        }
        drawInfo[1] = 0;
        int columnIndex = 1;
        for (xIndex = leftBound + leftEnd; xIndex < leftMid + leftFinal; xIndex++) {
            drawInfo[0] = xIndex + gameMap.width;
            drawTileRow(gfx, gameMap, tiles, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }
        for (xIndex = leftMid + leftFinal; xIndex < rightBound; xIndex++) {
            drawInfo[0] = xIndex;
            drawTileRow(gfx, gameMap, tiles, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }
        for (xIndex = rightBound; xIndex < rightEnd; xIndex++) {
            drawInfo[0] = xIndex - gameMap.width;
            drawTileRow(gfx, gameMap, tiles, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }

        // Edge pass starts at the margin column: flag index 0, with top-edge x and left-edge x
        // offset by the Tile edge values.
        drawInfo[1] = -Tile.edgeOffset;
        int overlayStartX = -Tile.width - Tile.edgeShift;
        columnIndex = 0;
        for (xIndex = leftBound; xIndex < leftMid; xIndex++) {
            drawInfo[0] = xIndex + gameMap.width;
            drawOverlayRow(gfx, gameMap, tiles, drawInfo, overlayStartX, columnIndex);
            drawInfo[1] += Tile.width;
            overlayStartX += Tile.width;
            columnIndex++;
        }
        for (xIndex = leftMid; xIndex < rightBound; xIndex++) {
            drawInfo[0] = xIndex;
            drawOverlayRow(gfx, gameMap, tiles, drawInfo, overlayStartX, columnIndex);
            drawInfo[1] += Tile.width;
            overlayStartX += Tile.width;
            columnIndex++;
        }
        for (xIndex = rightBound; xIndex < rightEnd; xIndex++) {
            drawInfo[0] = xIndex - gameMap.width;
            drawOverlayRow(gfx, gameMap, tiles, drawInfo, overlayStartX, columnIndex);
            drawInfo[1] += Tile.width;
            overlayStartX += Tile.width;
            columnIndex++;
        }

        // Decoration pass uses column centres, starting at half a tile width, from flag column 1.
        drawInfo[1] = Tile.width / 2;
        columnIndex = 1;

        for (xIndex = leftBound + leftEnd; xIndex < leftMid + leftFinal; xIndex++) {
            drawInfo[0] = xIndex + gameMap.width;
            drawDecorRow(gfx, gameMap, links, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }
        for (xIndex = leftMid + leftFinal; xIndex < rightBound; xIndex++) {
            drawInfo[0] = xIndex;
            drawDecorRow(gfx, gameMap, links, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }
        for (xIndex = rightBound; xIndex < rightEnd; xIndex++) {
            drawInfo[0] = xIndex - gameMap.width;
            drawDecorRow(gfx, gameMap, links, drawInfo, columnIndex);
            drawInfo[1] += Tile.width;
            columnIndex++;
        }
    }

    /**
     * Draws the strips newly exposed by scrollTo into gfx, which already holds the shifted copy.
     * Columns colSegment[0]..[1] span the full new height, and rows rowSegment[0]..[1] span the
     * full new width. Each strip gets tiles, then edges starting one strip earlier, then
     * decorations extended by the direction fields, all gated by the flags.
     */
    private void drawSegments(Graphics gfx, Map gameMap, Tile[] tiles, Decoration[] links, int[] colSegment, int[] rowSegment) {
        // The margin start is one tile before the new origin, and the right and bottom values are
        // exclusive ends just past the new max, built the same way drawArea builds them.
        int buffLeft = colSegment[3] - 1;
        int buffUp = rowSegment[3] - 1;
        int buffRight = colSegment[4] + 1;
        int buffDown = rowSegment[4] + 1;
        // 行更新使用横向分段，列更新使用纵向分段
        int[] rowBuffer = new int[9];
        if (buffLeft < 0) {
            rowBuffer[3] = buffLeft;
            rowBuffer[4] = 0;
            rowBuffer[7] = 1;
            rowBuffer[8] = 0;
        } else {
            rowBuffer[3] = 100000;
            rowBuffer[4] = buffLeft;
            rowBuffer[7] = 0;
            rowBuffer[8] = 1;
        }

        if (buffRight < gameMap.width) {
            rowBuffer[5] = buffRight;
            rowBuffer[6] = -100000;
        } else {
            rowBuffer[5] = gameMap.width;
            rowBuffer[6] = buffRight;
        }

        int[] colBuffer = new int[9];
        if (buffUp < 0) {
            colBuffer[3] = buffUp;
            colBuffer[4] = 0;
            colBuffer[7] = 1;
            colBuffer[8] = 0;
        } else {
            colBuffer[3] = 100000;
            colBuffer[4] = buffUp;
            colBuffer[7] = 0;
            colBuffer[8] = 1;
        }

        if (buffDown < gameMap.height) {
            colBuffer[5] = buffDown;
            colBuffer[6] = -100000;
        } else {
            colBuffer[5] = gameMap.height;
            colBuffer[6] = buffDown;
        }

        // Example: a right scroll by 1 with count 13 and 16-pixel tiles gives cpx 192, so the new
        // column lands at flag column 192 / 16 + 1 = 13.
        colBuffer[1] = colSegment[2];
        int startY = colSegment[2] / Tile.width + 1;

        int xIndex = colSegment[0];
        while (xIndex <= colSegment[1]) {
            colBuffer[0] = xIndex;
            // One step of wrapping is enough only while the index lies within one map width
            // outside the map.
            if (colBuffer[0] < 0) {
                colBuffer[0] += gameMap.width;
            } else if (colBuffer[0] >= gameMap.width) {
                colBuffer[0] -= gameMap.width;
            }

            drawTileRow(gfx, gameMap, tiles, colBuffer, startY);
            xIndex++;
            colBuffer[1] += Tile.width;
            startY++;
        }

        // Edges start one column before the strip, at flag index cpx / width, because edges of the
        // cell to the left reach into it.
        colBuffer[1] = colSegment[2] - Tile.edgeOffset;
        int overlayY = colSegment[2] - Tile.width - Tile.edgeShift;
        startY = colSegment[2] / Tile.width;
        xIndex = colSegment[0] - 1;

        while (xIndex <= colSegment[1]) {
            colBuffer[0] = xIndex;
            if (colBuffer[0] < 0) {
                colBuffer[0] += gameMap.width;
            } else if (colBuffer[0] >= gameMap.width) {
                colBuffer[0] -= gameMap.width;
            }

            drawOverlayRow(gfx, gameMap, tiles, colBuffer, overlayY, startY);
            xIndex++;
            colBuffer[1] += Tile.width;
            overlayY += Tile.width;
            startY++;
        }

        // Decorations run from start + colSegment[5] to end + colSegment[6], adding one
        // already-copied column on the side facing the old picture; the pixel x and flag index
        // shift to match.
        colBuffer[1] = colSegment[2] + colSegment[5] * Tile.width + Tile.width / 2;
        startY = colSegment[2] / Tile.width + colSegment[5] + 1;
        xIndex = colSegment[0] + colSegment[5];
        while (xIndex <= colSegment[1] + colSegment[6]) {
            colBuffer[0] = xIndex;
            if (colBuffer[0] < 0) {
                colBuffer[0] += gameMap.width;
            } else if (colBuffer[0] >= gameMap.width) {
                colBuffer[0] -= gameMap.width;
            }

            drawDecorRow(gfx, gameMap, links, colBuffer, startY);
            xIndex++;
            colBuffer[1] += Tile.width;
            startY++;
        }

        // Row strips: rowBuffer carries the horizontal wrap segments, and the flag row index comes
        // from cpy the same way columns use cpx.
        rowBuffer[1] = rowSegment[2];
        xIndex = rowSegment[2] / Tile.height + 1;
        startY = rowSegment[0];
        while (startY <= rowSegment[1]) {
            rowBuffer[0] = startY;
            if (rowBuffer[0] < 0) {
                rowBuffer[0] += gameMap.height;
            } else if (rowBuffer[0] >= gameMap.height) {
                rowBuffer[0] -= gameMap.height;
            }

            drawTileColumn(gfx, gameMap, tiles, rowBuffer, xIndex);
            startY++;
            rowBuffer[1] += Tile.height;
            xIndex++;
        }

        // Top edges use y one tile up and shifted by edgeShift, and left edges use y shifted by
        // edgeOffset, matching the edge layout drawArea uses.
        rowBuffer[1] = rowSegment[2] - Tile.height - Tile.edgeShift;
        overlayY = rowSegment[2] - Tile.edgeOffset;
        xIndex = rowSegment[2] / Tile.height;
        startY = rowSegment[0] - 1;


        while (startY <= rowSegment[1]) {
            rowBuffer[0] = startY;
            if (rowBuffer[0] < 0) {
                rowBuffer[0] += gameMap.height;
            } else if (rowBuffer[0] >= gameMap.height) {
                rowBuffer[0] -= gameMap.height;
            }

            drawOverlayColumn(gfx, gameMap, tiles, rowBuffer, overlayY, xIndex);
            startY++;
            rowBuffer[1] += Tile.height;
            overlayY += Tile.height;
            xIndex++;
        }

        // As with columns, decoration rows are extended by rowSegment[5] before the strip and
        // rowSegment[6] after it, and are placed at row centres.
        rowBuffer[1] = rowSegment[2] + rowSegment[5] * Tile.height + Tile.height / 2;
        xIndex = rowSegment[2] / Tile.height + rowSegment[5] + 1;
        startY = rowSegment[0] + rowSegment[5];
        while (startY <= rowSegment[1] + rowSegment[6]) {
            rowBuffer[0] = startY;
            if (rowBuffer[0] < 0) {
                rowBuffer[0] += gameMap.height;
            } else if (rowBuffer[0] >= gameMap.height) {
                rowBuffer[0] -= gameMap.height;
            }

            drawDecorColumn(gfx, gameMap, links, rowBuffer, xIndex);
            startY++;
            rowBuffer[1] += Tile.height;
            xIndex++;
        }
    }
}
