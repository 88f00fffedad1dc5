package unnamed;

/**
 * A position with a collision box on a wrapping tile map,
 * moved one step at a time in one of eight directions.
 */
public class MapWalker {
    /** Current X position on the map. */
    public int posX;
    /** Current Y position on the map. */
    public int posY;
    /** Set to zero on creation and by setPosition. */
    public int steps;
    /** Collision box extent along Y. */
    public int sizeW;
    /** Collision box extent along X. */
    public int sizeH;
    /** Offset from posX to the collision box's left edge. */
    public int originX;
    /** Offset from posY to the collision box's top edge. */
    public int originY;

    /** Step {dx, dy} per direction index; indices 8 and 9 do not move. */
    public static final int[][] directions = {
        {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, 
        {0, 0}, {0, 0}
    };
    public static int[] scratch = new int[2];

    public MapWalker(int startX, int startY, int height, int width, int tileX, int tileY) {
        this.posX = startX;
        this.posY = startY;
        this.steps = 0;
        this.sizeW = height;
        this.sizeH = width;
        this.originX = tileX;
        this.originY = tileY;
    }

    /** Sets position directly. */
    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
        steps = 0;
    }

    /** Moves position in the specified direction, checking tile cells. */
    public final void move(int dir, Board layer, Tile[] tiles, Decoration[] doors, int traversal) {
        if (directions[dir][0] == -1) {
            // Probes the column one pixel left of the box, wrapped onto the map; both the top and
            // the bottom corner rows must be free to move.
            int tx = posX - originX - 1;
            if (tx < 0) tx += layer.width;
            int ty = posY - originY;
            if (ty < 0) ty += layer.height;
            // The bottom row is the top row plus sizeW, wrapped again; for a map 100 high, ty 95
            // and sizeW 10 give ty2 5.
            int ty2 = ty + sizeW;
            if (ty2 >= layer.height) ty2 -= layer.height;
            if (!layer.isBlocked(tx / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)
                    && !layer.isBlocked(tx / Tile.tileWidth, ty2 / Tile.tileHeight, tiles, doors, traversal)) {
                posX--;
                while (posX < 0) {
                    posX += layer.width;
                }
            }
        } else if (directions[dir][0] == 1) {
            // Probes one column past the right edge, at originX offset plus sizeH plus 1, checking
            // both the bottom and the top corner rows.
            int tx = posX - originX + sizeH + 1;
            if (tx >= layer.width) tx -= layer.width;
            int ty = posY - originY + sizeW;
            if (ty >= layer.height) ty -= layer.height;
            int ty2 = ty - sizeW;
            if (ty2 < 0) ty2 += layer.height;
            if (!layer.isBlocked(tx / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)
                    && !layer.isBlocked(tx / Tile.tileWidth, ty2 / Tile.tileHeight, tiles, doors, traversal)) {
                posX++;
                while (posX >= layer.width) {
                    posX -= layer.width;
                }
            }
        }
        // The Y step is checked after any X move, so a diagonal uses the already updated posX and
        // can slide along a wall on one axis.
        if (directions[dir][1] == -1) {
            int tx = posX - originX;
            if (tx < 0) tx += layer.width;
            int ty = posY - originY - 1;
            if (ty < 0) ty += layer.height;
            int tx2 = tx + sizeH;
            if (tx2 >= layer.width) tx2 -= layer.width;
            if (!layer.isBlocked(tx / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)
                    && !layer.isBlocked(tx2 / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)) {
                posY--;
                while (posY < 0) {
                    posY += layer.height;
                }
            }
        } else if (directions[dir][1] == 1) {
            int tx = posX - originX;
            if (tx < 0) tx += layer.width;
            int ty = posY - originY + sizeW + 1;
            if (ty >= layer.height) ty -= layer.height;
            int tx2 = tx + sizeH;
            if (tx2 >= layer.width) tx2 -= layer.width;
            if (!layer.isBlocked(tx / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)
                    && !layer.isBlocked(tx2 / Tile.tileWidth, ty / Tile.tileHeight, tiles, doors, traversal)) {
                posY++;
                while (posY >= layer.height) {
                    posY -= layer.height;
                }
            }
        }
    }

    /** Returns the direction toward a target within the layer. */
    public final int getDirection(Board layer, int targetX, int targetY) {
        // scratch is a shared static buffer, so this method is not reentrant across threads.
        layer.getOffset(posX, posY, targetX, targetY, layer.width, layer.height, scratch);
        int direction = 8;
        if (scratch[0] > 0) {
            direction = 1;
        } else if (scratch[0] < 0) {
            direction = 5;
        }
        if (scratch[1] > 0) {
            // Combines the signs into the directions table: right and down gives 2, left and up
            // gives 6, and no offset keeps 8 (no move).
            direction = direction == 1 ? 2 : (direction == 5 ? 4 : 3);
        } else if (scratch[1] < 0) {
            direction = direction == 1 ? 0 : (direction == 5 ? 6 : 7);
        }
        return direction;
    }

    /** Centres a bounds on the walker's position and clamps to map edges. */
    public final void clampToBounds(Bounds view, Board layer) {
        // height spans X and width spans Y here, matching the swapped naming of sizeW and sizeH.
        view.x = posX - view.height / 2;
        view.y = posY - view.width / 2;
        if (view.x < 0) {
            view.x = 0;
        } else if (view.x > layer.width - view.height) {
            view.x = layer.width - view.height;
        }
        if (view.y < 0) {
            view.y = 0;
        } else if (view.y > layer.height - view.width) {
            view.y = layer.height - view.width;
        }
    }
}
