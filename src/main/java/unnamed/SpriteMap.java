/*
 * Holds a cell map loaded stage by stage through readChunk: a land tile per cell, a decoration per
 * cell, link data between neighbouring cells, text sprites, map objects and placed entities. Each
 * entity is a short[4] of pixel x, pixel y, decoration type and vertical offset. Every entity is
 * indexed twice: in cellItems by the cell under its foot (y plus offset) and in tileItems by the
 * cell of its position. Adds and removals keep both grids and the blockedCells flags in step. Tile
 * edits go through setTile, which recomputes the links the cell shares with its neighbours; entity
 * moves made with tracking are logged so flushPending can reverse them.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteMap {
    /**
     * Entities taken with takeEntitiesAt since the last flushPending; flushPending puts them back.
     */
    private Vector removedEntries;
    /**
     * Entities added through addEntityTracked with tracking on; flushPending removes them again.
     */
    private Vector addedEntries;
    /**
     * UndoRecord entries holding each recorded cell's tile from before a setTileRecorded call;
     * undoAll replays them newest first.
     */
    public Vector undoStack;
    /**
     * Sprite index per cell, -1 for none; rebuilt after stage 6 from spritePositions.
     */
    public int[][] spriteGrid;
    public Overlay[] sprites;
    /**
     * Row 0 holds sprite cell x values and row 1 cell y values, indexed like sprites; both rows
     * stay null until readSprites.
     */
    public int[][] spritePositions;
    /**
     * Integer sprite indexes filled by collectVisibleSprites and consumed by drawSprites.
     */
    public Vector visibleSprites;
    /**
     * Index into GameClient.lands for each cell, addressed [x][y].
     */
    public int[][] tileGrid;
    /**
     * For each cell, [0] is the tile chosen for the edge shared with the right neighbour, or -1
     * when both sides tie, and [1] is the corner it came from; horizontalLinks does the same for
     * the lower neighbour.
     */
    public int[][][] verticalLinks;
    public int[][][] horizontalLinks;
    /**
     * Index into GameClient.decorations per cell, negative for none; loadItemTiles reads it to
     * override corner tiles.
     */
    public int[][] itemGrid;
    /**
     * Index into mapObjects per cell, -1 for none; findObjectAt reads it.
     */
    public int[][] objectGrid;
    /**
     * Static, so every instance shares it, and each stage 4 read replaces it.
     */
    public static ItemInfo[] mapObjects;
    /**
     * Entities grouped by the cell under their foot, x / cellWidth and (y + offset) / cellHeight;
     * blockedCells is derived from this grid.
     */
    public short[][][][] cellItems;
    /**
     * Entities grouped by the cell holding their position, x / cellWidth and y / cellHeight;
     * buildMapImage and collectRenderables read this grid.
     */
    public short[][][][] tileItems;
    /**
     * Cached isCellBlocked result per cell, refreshed whenever that cell's cellItems list changes.
     */
    public boolean[][] blockedCells;
    public int mapWidth;
    public int mapHeight;
    /**
     * Map size in pixels, set in stage 2 as cells times the Widget cell size; the wrap helpers
     * shift positions by these amounts.
     */
    public int pixelWidth;
    public int pixelHeight;
    public int currentLevel;
    public int timeLimit;
    public int timeStep;
    public int bonusCount;
    /**
     * Four flags read in stage 1.
     */
    public boolean[] sectionFlags;
    public boolean completed;
    public boolean loaded;
    public boolean dirty;
    /**
     * Overview image with one filled square per cell, rebuilt by buildMapImage.
     */
    public Image mapImage;
    /**
     * Two-int output buffer shared by wrapCoords, computeDelta and distanceSquared; each call
     * overwrites it, so callers read it right away.
     */
    public static int[] scratchPoint;
    /**
     * The cell itself first, then right, down, left and up offsets; findObjectAt scans them in
     * this order.
     */
    public static final int[][] DIRECTIONS;
    /**
     * Spawns read in stage 6 as cell x, cell y and type; passed to placeObjects and then cleared.
     */
    public int[][] pendingSpawns;
    /**
     * Entities read in stage 6 with their offset forced to 0; passed to addEntries.
     */
    public short[][] pendingPlacements;

    public SpriteMap() {
        this.removedEntries = new Vector();
        this.addedEntries = new Vector();
        this.undoStack = new Vector();
        // Two rows whose arrays are created later by readSprites.
        this.spritePositions = new int[2][];
        this.visibleSprites = new Vector();
        // Defaults that hold until stage 1 of readChunk overwrites them.
        this.currentLevel = 1;
        this.timeLimit = 30000;
        this.timeStep = 3000;
        this.sectionFlags = new boolean[4];
    }
    
    // Returns the index of the map object near the given pixel position, or -1.
    public final int findObjectAt(final int px, final int py) {
        // The touched pixel becomes a wrapped cell, copied into locals because wrapCoords and
        // computeDelta both overwrite scratchPoint inside the loop.
        wrapCoords(px / Widget.cellWidth, py / Widget.cellHeight, SpriteMap.scratchPoint);
        final int cellX = SpriteMap.scratchPoint[0];
        final int cellY = SpriteMap.scratchPoint[1];
        // The first rank 0 object whose centre lies within count pixels on both axes wins, so an
        // object in the touched cell beats one in a neighbour.
        for (int k = 0; k < SpriteMap.DIRECTIONS.length; ++k) {
            wrapCoords(cellX + SpriteMap.DIRECTIONS[k][0], cellY + SpriteMap.DIRECTIONS[k][1], SpriteMap.scratchPoint);
            if (this.objectGrid[SpriteMap.scratchPoint[0]][SpriteMap.scratchPoint[1]] > -1) {
                final int index = this.objectGrid[SpriteMap.scratchPoint[0]][SpriteMap.scratchPoint[1]];
                if (SpriteMap.mapObjects[index].rank == 0) {
                    // Delta from the touch point to the object's cell centre. Example with
                    // 16-pixel cells and halfWidth and halfHeight of 8: an object at cell (2,3)
                    // centres at (40,56), and a touch at (35,50) gives (5,6), a hit when count
                    // exceeds 6.
                    computeDelta(px, py, SpriteMap.mapObjects[index].x * Widget.cellWidth + Widget.halfWidth, SpriteMap.mapObjects[index].y * Widget.cellHeight + Widget.halfHeight, SpriteMap.scratchPoint);
                    if (Math.abs(SpriteMap.scratchPoint[0]) < SpriteMap.mapObjects[index].count && Math.abs(SpriteMap.scratchPoint[1]) < SpriteMap.mapObjects[index].count) {
                        return index;
                    }
                }
            }
        }
        return -1;
    }
    
    /**
     * Removes the first entry equal to entry in all four values, comparing values rather than
     * references, and returns a new array one shorter; with no match it returns the input array
     * itself. Example: a match at index 1 of three entries copies row 0, then row 2 into slot 1.
     */
    private static short[][] removeEntry(final short[][] entries, final short[] entry) {
        int found = -1;
        short[][] result = null;
        short[] current = null;
        short[] candidate = null;
        final int length = entries.length;
        for (int i = 0; i < length; ++i) {
            current = (candidate = entries[i]);
            // The loop stops at the first full match, so one call removes only one of several
            // equal entries.
            if (candidate[0] == entry[0] && current[1] == entry[1]) {
                current = candidate;
                if (current[2] == entry[2]) {
                    current = candidate;
                    if (current[3] == entry[3]) {
                        found = i;
                        break;
                    }
                }
            }
        }
        if (found >= 0) {
            result = new short[entries.length - 1][4];
            if (found > 0) {
                System.arraycopy(entries, 0, result, 0, found);
            }
            // Shifts the rows after the match down by one; when the match was the last row there
            // is nothing left to copy.
            if (result.length - found > 0) {
                System.arraycopy(entries, found + 1, result, found, result.length - found);
            }
        }
        else {
            result = entries;
        }
        return result;
    }
    
    /**
     * A cell is blocked when any decoration in its foot-cell entities is locked, or when its land
     * tile is looped and none of those decorations is marked night; entities with a negative type
     * are skipped. Needs both tileGrid and cellItems loaded for the cell.
     */
    private boolean isCellBlocked(final int x, final int y) {
        boolean locked = false;
        boolean night = false;
        for (final short[] entry : this.cellItems[x][y]) {
            if (entry[2] >= 0) {
                if (GameClient.decorations[entry[2]].isLocked) {
                    locked = true;
                }
                if (GameClient.decorations[entry[2]].isNight) {
                    night = true;
                }
            }
        }
        if ((GameClient.lands[this.tileGrid[x][y]].looped && !night) || locked) {
            return true;
        }
        return false;
    }
    
    /**
     * Each spawn {x, y, type} empties foot cell (x, y), drops a new entity at that cell's pixel
     * centre with offset 0, and clears objectGrid there so findObjectAt stops reporting the cell.
     * The clearing is untracked, so flushPending cannot restore what it removes.
     */
    public final void placeObjects(final int[][] spawns) {
        for (int i = 0; i < spawns.length; ++i) {
            final int x = spawns[i][0];
            final int y = spawns[i][1];
            this.removeEntitiesAt(x, y);
            // With offset 0 the new entity's foot cell works out to (x, y), the same cell that was
            // just emptied.
            this.addEntity(new short[] { (short)(x * Widget.cellWidth + Widget.cellWidth / 2), (short)(y * Widget.cellHeight + Widget.cellHeight / 2), (short)spawns[i][2], 0 });
            this.objectGrid[x][y] = -1;
        }
        // Flags the change for BattleScreen2 and redraws the overview once, after all spawns are
        // applied.
        BattleScreen2.mapChanged = true;
        this.buildMapImage();
    }
    
    /**
     * Appends each entity untracked, without clearing its cell first, then flags and redraws the
     * same way placeObjects does.
     */
    private void addEntries(final short[][] entries) {
        for (int i = 0; i < entries.length; ++i) {
            this.addEntity(entries[i]);
        }
        BattleScreen2.mapChanged = true;
        this.buildMapImage();
    }
    
    /**
     * Recomputes the two links stored on cell (x, y): the one shared with the right cell, skipped
     * on the last column, and the one shared with the lower cell, skipped on the last row. Each
     * side starts with its land tile on all four corners, loadItemTiles applies any decoration,
     * and the corner whose land has the smaller originX wins; a tie stores -1 and leaves [1]
     * unchanged.
     */
    private void updateLinks(final int x, final int y) {
        if (x < this.mapWidth - 1) {
            final int tile = this.tileGrid[x][y];
            final int rightTile = this.tileGrid[x + 1][y];
            final int[] corners = { tile, tile, tile, tile };
            final int[] rightCorners = { rightTile, rightTile, rightTile, rightTile };
            this.loadItemTiles(x, y, corners);
            this.loadItemTiles(x + 1, y, rightCorners);
            // Corner 1 of this cell meets corner 3 of the right cell. Example: originX 2 against 5
            // stores this cell's tile with corner 1, and 5 against 2 stores the right cell's tile
            // with corner 3.
            if (GameClient.lands[corners[1]].originX < GameClient.lands[rightCorners[3]].originX) {
                this.verticalLinks[x][y][0] = corners[1];
                this.verticalLinks[x][y][1] = 1;
            }
            else if (GameClient.lands[corners[1]].originX > GameClient.lands[rightCorners[3]].originX) {
                this.verticalLinks[x][y][0] = rightCorners[3];
                this.verticalLinks[x][y][1] = 3;
            }
            else {
                this.verticalLinks[x][y][0] = -1;
            }
        }
        if (y < this.mapHeight - 1) {
            final int tile = this.tileGrid[x][y];
            final int lowerTile = this.tileGrid[x][y + 1];
            final int[] corners = { tile, tile, tile, tile };
            final int[] lowerCorners = { lowerTile, lowerTile, lowerTile, lowerTile };
            this.loadItemTiles(x, y, corners);
            this.loadItemTiles(x, y + 1, lowerCorners);
            // On the lower edge, corner 2 of this cell meets corner 0 of the cell below.
            if (GameClient.lands[corners[2]].originX < GameClient.lands[lowerCorners[0]].originX) {
                this.horizontalLinks[x][y][0] = corners[2];
                this.horizontalLinks[x][y][1] = 2;
            }
            else if (GameClient.lands[corners[2]].originX > GameClient.lands[lowerCorners[0]].originX) {
                this.horizontalLinks[x][y][0] = lowerCorners[0];
                this.horizontalLinks[x][y][1] = 0;
            }
            else {
                this.horizontalLinks[x][y][0] = -1;
            }
        }
    }
    
    // Overrides two neighbouring corners with the tile of the decoration on this cell.
    private void loadItemTiles(final int x, final int y, final int[] corners) {
        // Cells without a decoration keep the plain tile on all four corners.
        if (this.itemGrid[x][y] < 0) {
            return;
        }
        final MapState decoration = GameClient.decorations[this.itemGrid[x][y]];
        int corner = 0;
        // The id packs a tile as id / 10 and a starting corner as id % 10; that corner and the
        // next one round, with 3 wrapping to 0, receive the tile. Example: id 53 sets corners 3
        // and 0 to tile 5. Negative ids, and remainders from 4 to 9, change nothing.
        if (decoration.id >= 0) {
            switch (decoration.id % 10) {
                case 0: {
                    corner = 0;
                    corners[corner] = (short)(decoration.id / 10);
                    corners[1] = (short)(decoration.id / 10);
                    break;
                }
                case 1: {
                    corner = 1;
                    corners[corner] = (short)(decoration.id / 10);
                    corners[2] = (short)(decoration.id / 10);
                    break;
                }
                case 2: {
                    corner = 2;
                    corners[corner] = (short)(decoration.id / 10);
                    corners[3] = (short)(decoration.id / 10);
                    break;
                }
                case 3: {
                    corner = 3;
                    corners[corner] = (short)(decoration.id / 10);
                    corners[0] = (short)(decoration.id / 10);
                    break;
                }
            }
        }
    }
    
    /**
     * An unchanged tile returns at once, so no links are recomputed.
     */
    private void setTile(final int x, final int y, final int tile) {
        if (this.tileGrid[x][y] != tile) {
            this.tileGrid[x][y] = tile;
            this.updateLinks(x, y);
            // Links live on the left or upper cell of each pair, so the wrapped upper cell (x, y -
            // 1) and left cell (x - 1, y) are recomputed as well. scratchPoint has to survive the
            // first of those calls, which holds because updateLinks never writes it. On row 0 the
            // upper cell wraps to the last row, whose lower link updateLinks skips.
            wrapCoords(x - 1, y - 1, SpriteMap.scratchPoint);
            this.updateLinks(x, SpriteMap.scratchPoint[1]);
            this.updateLinks(SpriteMap.scratchPoint[0], y);
        }
    }
    
    public final void undoAll() {
        UndoRecord record = null;
        // Records are replayed newest first, so a cell changed several times ends on its earliest
        // recorded tile. Example: 1 to 2 to 3 records 1, then 2, and the replay sets 2, then 1.
        // setTile is called directly so the replay adds no records; the stack is emptied
        // afterwards.
        final int last = this.undoStack.size() - 1;
        for (int i = last; i >= 0; --i) {
            record = (UndoRecord)this.undoStack.elementAt(i);
            this.setTile(record.x, record.y, record.previous);
        }
        this.undoStack.removeAllElements();
    }
    
    public final void setTileRecorded(final int x, final int y, final int tile) {
        // A record is pushed even when the tile is unchanged; undoAll then replays it as a no-op.
        this.undoStack.addElement(new UndoRecord(this, x, y, this.tileGrid[x][y]));
        this.setTile(x, y, tile);
    }
    
    /**
     * Reverses tracked entity changes since the last flush: entities added with tracking are
     * removed, and cells emptied by takeEntitiesAt get their taken entities back. Both logs are
     * cleared at the end.
     */
    public final void flushPending() {
        PendingEntity pendingEntity = null;
        final int size = this.addedEntries.size();
        for (int i = 0; i < size; ++i) {
            pendingEntity = (PendingEntity)this.addedEntries.elementAt(i);
            // Removal matches all four values, not the array reference.
            this.removeEntity(pendingEntity.entity);
        }
        // Every foot cell of a taken entity is cleared before any entity is re-added; clearing and
        // adding per entity would let a later clear of a shared cell remove entities already
        // restored there.
        for (int j = this.removedEntries.size() - 1; j >= 0; --j) {
            pendingEntity = (PendingEntity)this.removedEntries.elementAt(j);
            // The foot cell is recomputed as x / cellWidth and (y + offset) / cellHeight, the cell
            // the entity was taken from.
            this.removeEntitiesAt(pendingEntity.entity[0] / Widget.cellWidth, (pendingEntity.entity[1] + pendingEntity.entity[3]) / Widget.cellHeight);
        }
        for (int k = this.removedEntries.size() - 1; k >= 0; --k) {
            this.addEntity(((PendingEntity)this.removedEntries.elementAt(k)).entity);
        }
        this.removedEntries.removeAllElements();
        this.addedEntries.removeAllElements();
    }
    
    private void removeEntitiesAt(final int x, final int y) {
        this.extractEntities(x, y, false);
    }
    
    public final void takeEntitiesAt(final int x, final int y) {
        this.extractEntities(x, y, true);
    }
    
    /**
     * Empties foot cell (x, y) in cellItems, removes each of its entities from tileItems under
     * that entity's own position cell, which differs from (x, y) when the offset moves the foot
     * into another row, and returns the removed array. With track set, each entity is logged for
     * flushPending. An already empty cell returns at once without recomputing blockedCells.
     */
    private short[][] extractEntities(final int x, final int y, final boolean track) {
        final short[][] entries = this.cellItems[x][y];
        if (entries.length <= 0) {
            return entries;
        }
        this.cellItems[x][y] = new short[0][4];
        for (final short[] entry : entries) {
            if (track) {
                this.removedEntries.addElement(new PendingEntity(entry));
            }
            final short tileX = (short)(entry[0] / Widget.cellWidth);
            final short tileY = (short)(entry[1] / Widget.cellHeight);
            this.tileItems[tileX][tileY] = removeEntry(this.tileItems[tileX][tileY], entry);
        }
        // With the cell now empty, the land tile alone decides whether it is blocked.
        this.blockedCells[x][y] = this.isCellBlocked(x, y);
        return entries;
    }
    
    private void addEntity(final short[] entity) {
        this.addEntityTracked(entity, false);
    }
    
    /**
     * Appends the same array reference to its foot cell in cellItems and to its position cell in
     * tileItems, copying each list into one a slot longer. Both cells must lie inside the map.
     * Example with 16-pixel cells: entity (40, 56, t, 20) goes to cellItems[2][4], since 76 / 16 =
     * 4, and to tileItems[2][3].
     */
    public final void addEntityTracked(final short[] entity, final boolean track) {
        final int cellX = entity[0] / Widget.cellWidth;
        final int cellY = (entity[1] + entity[3]) / Widget.cellHeight;
        final short[][] cellEntries = this.cellItems[cellX][cellY];
        final short[][] newCellEntries = new short[cellEntries.length + 1][4];
        System.arraycopy(cellEntries, 0, newCellEntries, 0, cellEntries.length);
        newCellEntries[newCellEntries.length - 1] = entity;
        this.cellItems[cellX][cellY] = newCellEntries;
        // Only the foot cell's blocking can change, because isCellBlocked reads cellItems.
        this.blockedCells[cellX][cellY] = this.isCellBlocked(cellX, cellY);
        final int tileX = entity[0] / Widget.cellWidth;
        final int tileY = entity[1] / Widget.cellHeight;
        final short[][] tileEntries = this.tileItems[tileX][tileY];
        final short[][] newTileEntries = new short[tileEntries.length + 1][4];
        System.arraycopy(tileEntries, 0, newTileEntries, 0, tileEntries.length);
        newTileEntries[newTileEntries.length - 1] = entity;
        this.tileItems[tileX][tileY] = newTileEntries;
        // Additions made with tracking on are undone by flushPending.
        if (track) {
            this.addedEntries.addElement(new PendingEntity(entity));
        }
    }
    
    /**
     * Mirror of addEntityTracked: removes one value-equal entry from the entity's foot cell and
     * from its position cell and refreshes blocking for the foot cell; an absent entry leaves both
     * lists as they were.
     */
    private void removeEntity(final short[] entity) {
        final int cellX = entity[0] / Widget.cellWidth;
        final int cellY = (entity[1] + entity[3]) / Widget.cellHeight;
        this.cellItems[cellX][cellY] = removeEntry(this.cellItems[cellX][cellY], entity);
        this.blockedCells[cellX][cellY] = this.isCellBlocked(cellX, cellY);
        final int tileX = entity[0] / Widget.cellWidth;
        final int tileY = entity[1] / Widget.cellHeight;
        this.tileItems[tileX][tileY] = removeEntry(this.tileItems[tileX][tileY], entity);
    }
    
    /**
     * Clears, untracked, the foot cell the new entity will occupy, then adds an entity at the
     * centre of cell (x, y) with the given offset. Example with 16-pixel cells: y 3 and offset 20
     * give pixel y 56 and foot cell (56 + 20) / 16 = 4, so cell (x, 4) is emptied.
     */
    public final void placeEntity(final int x, final int y, final int type, final short offset) {
        this.removeEntitiesAt(x, (y * Widget.cellHeight + Widget.cellHeight / 2 + offset) / Widget.cellHeight);
        this.addEntity(new short[] { (short)(x * Widget.cellWidth + Widget.cellWidth / 2), (short)(y * Widget.cellHeight + Widget.cellHeight / 2), (short)type, offset });
    }
    
    /**
     * Registers every map object in objectGrid, with later objects on one cell overwriting earlier
     * ones, then acts by rank. Rank 0 with a width of 0 or more places an entity typed by width,
     * rank 1 places one typed by height, and rank 2 clears the object's foot cell and unregisters
     * it. Each placement uses the object's level as its offset.
     */
    private void linkObjects() {
        for (int i = 0; i < SpriteMap.mapObjects.length; ++i) {
            this.objectGrid[SpriteMap.mapObjects[i].x][SpriteMap.mapObjects[i].y] = i;
            if (SpriteMap.mapObjects[i].rank == 0 && SpriteMap.mapObjects[i].width > -1) {
                this.placeEntity(SpriteMap.mapObjects[i].x, SpriteMap.mapObjects[i].y, SpriteMap.mapObjects[i].width, SpriteMap.mapObjects[i].level);
            }
            if (SpriteMap.mapObjects[i].rank == 1) {
                this.placeEntity(SpriteMap.mapObjects[i].x, SpriteMap.mapObjects[i].y, SpriteMap.mapObjects[i].height, SpriteMap.mapObjects[i].level);
            }
            if (SpriteMap.mapObjects[i].rank == 2) {
                this.removeEntitiesAt(SpriteMap.mapObjects[i].x, (SpriteMap.mapObjects[i].y * Widget.cellHeight + Widget.cellHeight / 2 + SpriteMap.mapObjects[i].level) / Widget.cellHeight);
                this.objectGrid[SpriteMap.mapObjects[i].x][SpriteMap.mapObjects[i].y] = -1;
            }
        }
    }
    
    /**
     * Marks each sprite's cell with its index; when two sprites share a cell the later index wins.
     * readSprites ensures there are at least as many positions as sprites.
     */
    private void indexSprites() {
        for (int i = 0; i < this.sprites.length; ++i) {
            this.spriteGrid[this.spritePositions[0][i]][this.spritePositions[1][i]] = i;
        }
    }
    
    /**
     * Reads a count, then one UTF string per sprite, laid out with GameClient.font and passed to
     * Overlay.layout with the same 72 that drawSprites uses. It then reads a position count of at
     * least the sprite count and that many x, y int pairs. readSprites does not check the
     * positions against the map; stage 6 does.
     */
    private void readSprites(final DataInputStream dataInputStream, final SpriteFont spriteFont) throws IOException {
        this.sprites = null;
        final int count = readCount(dataInputStream);
        final TextLayout textLayout = new TextLayout();
        this.sprites = new Overlay[count];
        for (int i = 0; i < count; ++i) {
            this.sprites[i] = new Overlay();
            textLayout.layout(dataInputStream.readUTF(), true, GameClient.font);
            this.sprites[i].layout(textLayout, 72, 1, spriteFont);
        }
        final int positionCount = readCount(dataInputStream);
        // Fewer positions than sprites would make indexSprites and drawSprites index past the
        // position arrays, so the count is rejected.
        if (positionCount < count) {
            throw new IOException();
        }
        this.spritePositions[0] = new int[positionCount];
        this.spritePositions[1] = new int[positionCount];
        for (int j = 0; j < positionCount; ++j) {
            this.spritePositions[0][j] = dataInputStream.readInt();
            this.spritePositions[1][j] = dataInputStream.readInt();
        }
    }
    
    /**
     * Reads an int that sizes an array; a negative value raises IOException, which readChunk
     * reports as a stage error instead of hitting a NegativeArraySizeException it does not catch.
     */
    private static int readCount(final DataInputStream in) throws IOException {
        final int count = in.readInt();
        if (count < 0) {
            throw new IOException();
        }
        return count;
    }
    
    /**
     * Rejects indexes outside 0 to limit - 1 with IOException, so bad file data becomes a stage
     * error before it indexes a grid.
     */
    private static void checkIndex(final int index, final int limit) throws IOException {
        if (index < 0 || index >= limit) {
            throw new IOException();
        }
    }
    
    /**
     * Lists the sprites whose cell falls in the rect's cell range, inclusive at both ends,
     * wrapping each cell by the given map's size while reading this instance's spriteGrid. Example
     * with 16-pixel cells on a map 20 cells wide: rect x -20 and width 40 cover cells -1 to 1, and
     * -1 wraps to 19.
     */
    public final void collectVisibleSprites(final Rect rect, final SpriteMap spriteMap) {
        final int minX = rect.x / Widget.cellWidth;
        final int minY = rect.y / Widget.cellHeight;
        final int maxX = (rect.x + rect.width) / Widget.cellWidth;
        final int maxY = (rect.y + rect.height) / Widget.cellHeight;
        this.visibleSprites.removeAllElements();
        for (int i = minX; i <= maxX; ++i) {
            for (int j = minY; j <= maxY; ++j) {
                int cellX;
                // Adding and subtracting in loops wraps negative cells to the far side; Java's %
                // would keep the negative sign.
                for (cellX = i; cellX < 0; cellX += spriteMap.mapWidth) {}
                while (cellX >= spriteMap.mapWidth) {
                    cellX -= spriteMap.mapWidth;
                }
                int cellY;
                for (cellY = j; cellY < 0; cellY += spriteMap.mapHeight) {}
                while (cellY >= spriteMap.mapHeight) {
                    cellY -= spriteMap.mapHeight;
                }
                if (this.spriteGrid[cellX][cellY] > -1) {
                    this.visibleSprites.addElement(new Integer(this.spriteGrid[cellX][cellY]));
                }
            }
        }
    }
    
    /**
     * Draws the sprites gathered by the last collectVisibleSprites call at their stored cell
     * positions. The offsets centre a 72-pixel span on the cell horizontally and put its top 12
     * pixels above the cell centre.
     */
    public final void drawSprites(final Graphics graphics, final SpriteFont spriteFont) {
        final int size = this.visibleSprites.size();
        final int offsetX = Widget.cellWidth / 2 - 36;
        final int offsetY = Widget.cellHeight / 2 - 12;
        for (int i = 0; i < size; ++i) {
            final int intValue = (Integer)this.visibleSprites.elementAt(i);
            this.sprites[intValue].draw(graphics, this.spritePositions[0][intValue] * Widget.cellWidth + offsetX, this.spritePositions[1][intValue] * Widget.cellHeight + offsetY, 72, 100, 0, 0, spriteFont);
        }
    }
    
    public final boolean isBlocked(final int x, final int y) {
        return this.isBlockedFor(x, y, null);
    }
    
    /**
     * With a Balance, only the area from its origin spanning Balance.size[0] by Balance.size[1] is
     * open, and everything else counts as blocked without looking at the map. Without one, cells
     * outside the map and cells flagged in blockedCells are blocked.
     */
    public final boolean isBlockedFor(final int x, final int y, final Balance balance) {
        if (balance != null) {
            if (x >= balance.originX && y >= balance.originY && x < balance.originX + Balance.size[0] && y < balance.originY + Balance.size[1]) {
                return false;
            }
            return true;
        }
        else {
            if (x < 0 || y < 0 || x >= this.mapWidth || y >= this.mapHeight || blockedCells[x][y]) {
                return true;
            }
            return false;
        }
    }
    
    // Tests overlap with the rect, also against copies shifted by one map size (wrapping map).
    public final boolean overlapsRect(final Rect rect, final int x, final int y, final int marginX, final int marginY) {
        // Each axis is tested separately against the rect widened by its margin, for the position
        // and for copies one map size to either side; one hit per axis is enough. Example: on a
        // 320-pixel-wide map with margin 0, x 5 falls in a rect from 300 to 340 through its copy
        // at 325.
        boolean insideX = x >= rect.x - marginX && x <= rect.x + rect.width + marginX;
        boolean insideY = y >= rect.y - marginY && y <= rect.y + rect.height + marginY;
        if (x - this.pixelWidth >= rect.x - marginX && x - this.pixelWidth <= rect.x + rect.width + marginX) {
            insideX = true;
        }
        if (y - this.pixelHeight >= rect.y - marginY && y - this.pixelHeight <= rect.y + rect.height + marginY) {
            insideY = true;
        }
        if (x + this.pixelWidth >= rect.x - marginX && x + this.pixelWidth <= rect.x + rect.width + marginX) {
            insideX = true;
        }
        if (y + this.pixelHeight >= rect.y - marginY && y + this.pixelHeight <= rect.y + rect.height + marginY) {
            insideY = true;
        }
        if (insideX && insideY) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes the plain difference from the first point to the second, without wrapping around the
     * map.
     */
    public static void computeDelta(final int x1, final int y1, final int x2, final int y2, final int[] out) {
        out[0] = x2 - x1;
        out[1] = y2 - y1;
    }
    
    /**
     * Overwrites scratchPoint. The square of a delta above 46340 exceeds the int range.
     */
    public final int distanceSquared(final int x1, final int y1, final int x2, final int y2) {
        computeDelta(x1, y1, x2, y2, SpriteMap.scratchPoint);
        return SpriteMap.scratchPoint[0] * SpriteMap.scratchPoint[0] + SpriteMap.scratchPoint[1] * SpriteMap.scratchPoint[1];
    }
    
    /**
     * Writes (x, y) into out and shifts it by one map width or height for each shift test that
     * passes; it returns true when both axes were marked inside. Each shift test checks one bound
     * of the rect widened by the margin: the left or top bound for the backward copy, and the
     * right or bottom bound for the forward one.
     */
    public final boolean clipToRect(final Rect rect, final int x, final int y, final int marginX, final int marginY, final int[] out) {
        boolean insideX = false;
        boolean insideY = false;
        out[0] = x;
        out[1] = y;
        if (x >= rect.x - marginX && x <= rect.x + rect.width + marginX) {
            insideX = true;
        }
        if (y >= rect.y - marginY && y <= rect.y + rect.height + marginY) {
            insideY = true;
        }
        if (x - this.pixelWidth >= rect.x - marginX) {
            out[0] -= this.pixelWidth;
            insideX = true;
        }
        if (x + this.pixelWidth <= rect.x + rect.width + marginX) {
            out[0] += this.pixelWidth;
            insideX = true;
        }
        if (y - this.pixelHeight >= rect.y - marginY) {
            out[1] -= this.pixelHeight;
            insideY = true;
        }
        if (y + this.pixelHeight <= rect.y + rect.height + marginY) {
            out[1] += this.pixelHeight;
            insideY = true;
        }
        if (insideX && insideY) {
            return true;
        }
        return false;
    }
    
    // Wraps cell coordinates around the map edges.
    private void wrapCoords(final int x, final int y, final int[] out) {
        // Example: on a map 20 cells wide, x -1 becomes 19 and x 41 becomes 1; repeated steps
        // handle values more than one map size outside the map.
        out[0] = x;
        out[1] = y;
        while (out[0] < 0) {
            out[0] += this.mapWidth;
        }
        while (out[0] >= this.mapWidth) {
            out[0] -= this.mapWidth;
        }
        while (out[1] < 0) {
            out[1] += this.mapHeight;
        }
        while (out[1] >= this.mapHeight) {
            out[1] -= this.mapHeight;
        }
    }
    
    /**
     * Clamps pixel coordinates into 0 to pixelWidth - 1 and 0 to pixelHeight - 1 instead of
     * wrapping them.
     */
    public final void clampCoords(final int x, final int y, final int[] out) {
        out[0] = x;
        out[1] = y;
        if (out[0] < 0) {
            out[0] = 0;
        }
        if (out[0] >= this.pixelWidth) {
            out[0] = this.pixelWidth - 1;
        }
        if (out[1] < 0) {
            out[1] = 0;
        }
        if (out[1] >= this.pixelHeight) {
            out[1] = this.pixelHeight - 1;
        }
    }
    
    /**
     * Paints one filled square of GameClient.getMaxTier() pixels per cell, coloured by the land's
     * originY value. Any entity in the cell's tileItems whose decoration has flags of 0 or more
     * overrides that colour, and the last such entity wins. Every call creates a new image.
     */
    private void buildMapImage() {
        this.mapImage = Image.createImage(this.mapWidth * GameClient.getMaxTier(), this.mapHeight * GameClient.getMaxTier());
        final Graphics graphics = this.mapImage.getGraphics();
        for (int i = 0; i < this.mapWidth; ++i) {
            for (int j = 0; j < this.mapHeight; ++j) {
                int color = GameClient.lands[this.tileGrid[i][j]].originY;
                for (final short[] entry : this.tileItems[i][j]) {
                    if (entry[2] >= 0) {
                        if (GameClient.decorations[entry[2]].flags >= 0) {
                            color = GameClient.decorations[entry[2]].flags;
                        }
                    }
                }
                graphics.setColor(color);
                graphics.fillRect(i * GameClient.getMaxTier(), j * GameClient.getMaxTier(), GameClient.getMaxTier(), GameClient.getMaxTier());
            }
        }
    }
    
    // Reads one stage of the map data; stage 6 also rebuilds the lookup grids afterwards.
    public final void readChunk(final Packet packet, final DataInputStream dataInputStream, final SpriteFont spriteFont, final int stage) {
        // An IOException from any stage is caught below, reported with the stage number, and ends
        // the call before the stage 6 rebuild.
        try {
            if (stage == 1) {
                // Stage 1 starts a new map, so the entity logs, undo records and visible sprite
                // list are dropped.
                this.removedEntries.removeAllElements();
                this.addedEntries.removeAllElements();
                this.undoStack.removeAllElements();
                this.visibleSprites.removeAllElements();
                this.currentLevel = dataInputStream.readInt();
                this.timeLimit = dataInputStream.readInt();
                this.timeStep = dataInputStream.readInt();
                this.bonusCount = dataInputStream.readInt();
                // value not used
                dataInputStream.readInt();
                this.readSprites(dataInputStream, spriteFont);
                for (int i = 0; i < this.sectionFlags.length; ++i) {
                    this.sectionFlags[i] = dataInputStream.readBoolean();
                }
            }
            if (stage == 2) {
                // Stage 2 must come before stages 4 and 6, which size grids and check indexes
                // against mapWidth and mapHeight.
                this.mapWidth = readCount(dataInputStream);
                this.mapHeight = readCount(dataInputStream);
                this.pixelWidth = this.mapWidth * Widget.cellWidth;
                this.pixelHeight = this.mapHeight * Widget.cellHeight;
                this.tileGrid = null;
                // The tile and decoration grids carry their own lengths in the stream, x first and
                // then y, and each value is stored as a short.
                this.tileGrid = new int[readCount(dataInputStream)][];
                for (int i = 0; i < this.tileGrid.length; ++i) {
                    this.tileGrid[i] = new int[readCount(dataInputStream)];
                    for (int j = 0; j < this.tileGrid[i].length; ++j) {
                        this.tileGrid[i][j] = dataInputStream.readShort();
                    }
                }
                this.itemGrid = null;
                this.itemGrid = new int[readCount(dataInputStream)][];
                for (int i = 0; i < this.itemGrid.length; ++i) {
                    this.itemGrid[i] = new int[readCount(dataInputStream)];
                    for (int j = 0; j < this.itemGrid[i].length; ++j) {
                        this.itemGrid[i][j] = dataInputStream.readShort();
                    }
                }
            }
            if (stage == 3) {
                this.verticalLinks = null;
                // Stage 3 reads both link arrays as stored, three levels deep, with each level
                // preceded by its length.
                this.verticalLinks = new int[readCount(dataInputStream)][][];
                for (int i = 0; i < this.verticalLinks.length; ++i) {
                    this.verticalLinks[i] = new int[readCount(dataInputStream)][];
                    for (int j = 0; j < this.verticalLinks[i].length; ++j) {
                        this.verticalLinks[i][j] = new int[readCount(dataInputStream)];
                        for (int k = 0; k < this.verticalLinks[i][j].length; ++k) {
                            this.verticalLinks[i][j][k] = dataInputStream.readShort();
                        }
                    }
                }
                this.horizontalLinks = null;
                this.horizontalLinks = new int[readCount(dataInputStream)][][];
                for (int i = 0; i < this.horizontalLinks.length; ++i) {
                    this.horizontalLinks[i] = new int[readCount(dataInputStream)][];
                    for (int j = 0; j < this.horizontalLinks[i].length; ++j) {
                        this.horizontalLinks[i][j] = new int[readCount(dataInputStream)];
                        for (int k = 0; k < this.horizontalLinks[i][j].length; ++k) {
                            this.horizontalLinks[i][j][k] = dataInputStream.readShort();
                        }
                    }
                }
            }
            if (stage == 4) {
                // Stage 4 reads entity counts and entities cell by cell, x outer and y inner, into
                // cellItems. Each entity also goes into a bucket for its position cell, and the
                // buckets become tileItems once all cells are read, so both grids share the same
                // entity arrays.
                this.cellItems = new short[this.mapWidth][this.mapHeight][][];
                this.tileItems = new short[this.mapWidth][this.mapHeight][][];
                this.blockedCells = new boolean[this.mapWidth][this.mapHeight];
                final Vector[][] buckets = new Vector[this.mapWidth][this.mapHeight];
                for (int i = 0; i < this.mapWidth; ++i) {
                    for (int j = 0; j < this.mapHeight; ++j) {
                        buckets[i][j] = new Vector();
                    }
                }
                for (int i = 0; i < this.mapWidth; ++i) {
                    for (int j = 0; j < this.mapHeight; ++j) {
                        final short count = dataInputStream.readShort();
                        if (count < 0) {
                            throw new IOException();
                        }
                        this.cellItems[i][j] = new short[count][4];
                        for (int k = 0; k < count; ++k) {
                            for (int m = 0; m < 4; ++m) {
                                this.cellItems[i][j][k][m] = dataInputStream.readShort();
                            }
                            final short[] entry = this.cellItems[i][j][k];
                            // The position cell is checked before it indexes a bucket.
                            checkIndex(entry[0] / Widget.cellWidth, this.mapWidth);
                            checkIndex(entry[1] / Widget.cellHeight, this.mapHeight);
                            buckets[entry[0] / Widget.cellWidth][entry[1] / Widget.cellHeight].addElement(entry);
                        }
                        // Uses tileGrid from stage 2.
                        this.blockedCells[i][j] = this.isCellBlocked(i, j);
                    }
                }
                for (int i = 0; i < this.mapWidth; ++i) {
                    for (int j = 0; j < this.mapHeight; ++j) {
                        this.tileItems[i][j] = new short[buckets[i][j].size()][];
                        for (int length = this.tileItems[i][j].length, k = 0; k < length; ++k) {
                            this.tileItems[i][j][k] = (short[])buckets[i][j].elementAt(k);
                        }
                    }
                }
                SpriteMap.mapObjects = null;
                // Map objects follow the entities, and each object's cell is checked against the
                // map.
                SpriteMap.mapObjects = new ItemInfo[readCount(dataInputStream)];
                for (int i = 0; i < SpriteMap.mapObjects.length; ++i) {
                    SpriteMap.mapObjects[i] = new ItemInfo();
                    SpriteMap.mapObjects[i].read(dataInputStream);
                    checkIndex(SpriteMap.mapObjects[i].x, this.mapWidth);
                    checkIndex(SpriteMap.mapObjects[i].y, this.mapHeight);
                }
            }
            if (stage == 16) {
                // Stage 16 sets the ranks of the first count objects, so it must follow stage 4; a
                // count above the object count is an error, and a negative count reads nothing.
                final int count = dataInputStream.readInt();
                if (count > SpriteMap.mapObjects.length) {
                    throw new IOException();
                }
                for (int i = 0; i < count; ++i) {
                    SpriteMap.mapObjects[i].rank = dataInputStream.readInt();
                }
            }
            if (stage == 5) {
                // Stage 5 replaces the shared unit list, and each unit loads itself from the
                // stream.
                GameClient.unitList.units = null;
                GameClient.unitList.units = new Enemy[readCount(dataInputStream)];
                for (int i = 0; i < GameClient.unitList.units.length; ++i) {
                    GameClient.unitList.units[i] = new Enemy();
                    GameClient.unitList.units[i].load(dataInputStream, true, true);
                }
            }
            if (stage == 6) {
                // Stage 6 checks the sprite cells that readSprites left unchecked.
                for (int i = 0; i < this.sprites.length; ++i) {
                    checkIndex(this.spritePositions[0][i], this.mapWidth);
                    checkIndex(this.spritePositions[1][i], this.mapHeight);
                }
                // Spawns and placements are read from packet.input, not from dataInputStream.
                final int spawnCount = packet.input.readInt();
                if (spawnCount < 0) {
                    throw new IOException();
                }
                this.pendingSpawns = new int[spawnCount][3];
                for (int i = 0; i < this.pendingSpawns.length; ++i) {
                    this.pendingSpawns[i][0] = packet.input.readInt();
                    this.pendingSpawns[i][1] = packet.input.readInt();
                    this.pendingSpawns[i][2] = packet.input.readInt();
                    checkIndex(this.pendingSpawns[i][0], this.mapWidth);
                    checkIndex(this.pendingSpawns[i][1], this.mapHeight);
                }
                final short placementCount = packet.input.readShort();
                if (placementCount < 0) {
                    throw new IOException();
                }
                this.pendingPlacements = new short[placementCount][4];
                for (int i = 0; i < this.pendingPlacements.length; ++i) {
                    this.pendingPlacements[i][0] = packet.input.readShort();
                    this.pendingPlacements[i][1] = packet.input.readShort();
                    this.pendingPlacements[i][2] = packet.input.readShort();
                    // Placements carry no offset in the stream; 0 makes their foot cell equal to
                    // their position cell.
                    this.pendingPlacements[i][3] = 0;
                    checkIndex(this.pendingPlacements[i][0] / Widget.cellWidth, this.mapWidth);
                    checkIndex(this.pendingPlacements[i][1] / Widget.cellHeight, this.mapHeight);
                }
                this.loaded = packet.input.readBoolean();
                this.completed = packet.input.readBoolean();
                this.dirty = packet.input.readBoolean();
            }
            if (stage == 7) {
                // Stage 7 needs the units from stage 5. A count mismatch is only reported, and one
                // record is still read for each loaded unit.
                if (dataInputStream.readInt() != GameClient.unitList.units.length) {
                    GameClient.showError("Ошибка на этапе 7.2");
                }
                for (int i = 0; i < GameClient.unitList.units.length; ++i) {
                    GameClient.unitList.units[i].id = dataInputStream.readInt();
                    GameClient.unitList.units[i].passive = dataInputStream.readBoolean();
                    GameClient.unitList.units[i].bounty = dataInputStream.readInt();
                    GameClient.unitList.units[i].flipped = dataInputStream.readBoolean();
                    GameClient.unitList.units[i].steps[0].pos[0] = dataInputStream.readInt();
                    GameClient.unitList.units[i].steps[0].pos[1] = dataInputStream.readInt();
                }
            }
        }
        catch (IOException ex) {
            GameClient.showError("Ошибка на этапе " + stage);
            return;
        }
        // Runs only after stage 6 reads without error. Both lookup grids are reset to -1, the unit
        // grid is rebuilt, and sprites and map objects are registered. The spawns and placements
        // are then applied to GameClient.worldMap, and the overview image is rebuilt.
        if (stage == 6) {
            this.objectGrid = null;
            this.spriteGrid = null;
            this.objectGrid = new int[this.mapWidth][this.mapHeight];
            this.spriteGrid = new int[this.mapWidth][this.mapHeight];
            for (int i = 0; i < this.mapHeight; ++i) {
                for (int j = 0; j < this.mapWidth; ++j) {
                    this.objectGrid[j][i] = -1;
                    this.spriteGrid[j][i] = -1;
                }
            }
            GameClient.unitList.initGrid(this);
            GameClient.unitList.rebuildCells();
            this.indexSprites();
            this.linkObjects();
            GameClient.worldMap.placeObjects(this.pendingSpawns);
            GameClient.worldMap.addEntries(this.pendingPlacements);
            // Only pendingSpawns is released; pendingPlacements keeps its array.
            this.pendingSpawns = null;
            this.buildMapImage();
        }
    }
    
    /**
     * Gathers entities with a decoration type as EffectNodes through list.insertSorted. The cell
     * range is widened left, up, right and down by GameClient's maxDecoration values so that
     * entities anchored outside the rect are included, then clamped to the map without wrapping.
     */
    public final void collectRenderables(final Rect rect, final NodeList list) {
        int minX = (rect.x - GameClient.maxDecorationRemainder) / Widget.cellWidth;
        int minY = (rect.y - GameClient.maxDecorationSpan) / Widget.cellHeight;
        int maxX = (rect.x + rect.width + GameClient.maxDecorationOffset) / Widget.cellWidth;
        int maxY = (rect.y + rect.height + GameClient.maxDecorationHeight) / Widget.cellHeight;
        if (minX < 0) {
            minX = 0;
        }
        if (minX > this.mapWidth - 1) {
            minX = this.mapWidth - 1;
        }
        if (minY < 0) {
            minY = 0;
        }
        if (minY > this.mapHeight - 1) {
            minY = this.mapHeight - 1;
        }
        if (maxX < 0) {
            maxX = 0;
        }
        if (maxX > this.mapWidth - 1) {
            maxX = this.mapWidth - 1;
        }
        if (maxY < 0) {
            maxY = 0;
        }
        if (maxY > this.mapHeight - 1) {
            maxY = this.mapHeight - 1;
        }
        for (int i = minY; i <= maxY; ++i) {
            for (int j = minX; j <= maxX; ++j) {
                for (final short[] entry : this.tileItems[j][i]) {
                    if (entry[2] >= 0) {
                        // Entities with a negative type are skipped. The fifth value is y plus
                        // offset plus the decoration's height; for example, 56 + 20 + 10 gives 86.
                        list.insertSorted(new EffectNode(entry[0], entry[1], entry[2], entry[3], (short)(entry[1] + entry[3] + GameClient.decorations[entry[2]].height)));
                    }
                }
            }
        }
    }
    
    static {
        // Created once for the class, so all instances share one scratchPoint.
        SpriteMap.scratchPoint = new int[2];
        DIRECTIONS = new int[][] { { 0, 0 }, { 1, 0 }, { 0, 1 }, { -1, 0 }, { 0, -1 } };
    }
    
    /**
     * Keeps a reference to a logged entity array for addedEntries and removedEntries; the
     * constructor stores the array itself, not a copy.
     */
    private static final class PendingEntity
    {
        public short[] entity;
        
        PendingEntity(final short[] entity) {
            this.entity = entity;
        }
    }
}
