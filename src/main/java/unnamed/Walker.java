package unnamed;

/**
 * Entity-like actor that moves on the tile map, handles collisions, and faces directions.
 */
public class Walker {

    /** The x. */
    public int x;

    /** The y. */
    public int y;

    /**
     * Instantiates a new walker.
     *
     * @param x the x
     * @param y the y
     * @param collisionHeight the collision height
     * @param collisionWidth the collision width
     * @param offsetX the offset x
     * @param offsetY the offset y
     */
    public Walker(int x, int y, int collisionHeight, int collisionWidth, int offsetX, int offsetY) {
        this.x = x;
        this.y = y;
        this.steps = 0;
        height = collisionHeight;
        width = collisionWidth;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }
    public int steps;

    /** The height used for collision testing. */
    public int height;

    /** The width used for collision testing. */
    public int width;

    /** The offset of the collision box along the x axis. */
    public int offsetX;

    /** The offset of the collision box along the y axis. */
    public int offsetY;

    /** Steps along x and y for each direction. */
    public static final int[][] DIRECTIONS = {
            {1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1},
            {-1, 0}, {-1, -1}, {0, -1}, {0, 0}, {0, 0}
    };

    /** Scratch used for delta calculations. */
    public static int[] pos3 = new int[2];
    
    /**
     * Sets the position.
     *
     * @param posX the pos x
     * @param posY the pos y
     */
    public final void setPosition(int posX, int posY) {
        x = posX;
        y = posY;
        steps = 0;
    }

    /**
     * Moves one pixel in the given direction on each axis where the map is not blocked.
     *
     * @param direction the direction
     * @param grid the grid
     * @param tiles the tiles
     * @param firstItem the items
     * @param mapId the map id
     */
    public final void moveAlong(int direction, Grid grid, Tile[] tiles, ItemData[] firstItem, int mapId) {
        int offX;
        int offY;
        int farOff;

        // Probe coordinates wrap around the map edges, but the position itself is clamped, so a
        // move only wraps for the blocking test.
        if (DIRECTIONS[direction][0] == -1) {
            if ((offX = x - offsetX - 1) < 0) offX += grid.width;
            if ((offY = y - offsetY) < 0) offY += grid.height;
            if ((farOff = offY + height) >= grid.height) farOff -= grid.height;
            // Both corners on the leading edge must be free, or the actor does not move on that
            // axis.
            if (!grid.isBlocked(offX / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)
                && !grid.isBlocked(offX / Tile.tileWidth, farOff / Tile.tileHeight, tiles, firstItem, mapId)) {
                x--;
                if (x < 0) x = 0;
            }
        } else if (DIRECTIONS[direction][0] == 1) {
            if ((offX = x - offsetX + width + 1) >= grid.width) offX -= grid.width;
            if ((offY = y - offsetY + height) >= grid.height) offY -= grid.height;
            if ((farOff = offY - height) < 0) farOff += grid.height;
            if (!grid.isBlocked(offX / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)
                && !grid.isBlocked(offX / Tile.tileWidth, farOff / Tile.tileHeight, tiles, firstItem, mapId)) {
                x++;
                if (x >= grid.width) x = grid.width - 1;
            }
        }

        // The vertical step is tested after the horizontal one, from the possibly updated x, so a
        // diagonal move can slide along a wall.
        if (DIRECTIONS[direction][1] == -1) {
            if ((offX = x - offsetX) < 0) offX += grid.width;
            if ((offY = y - offsetY - 1) < 0) offY += grid.height;
            if ((farOff = offX + width) >= grid.width) farOff -= grid.width;
            if (!grid.isBlocked(offX / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)
                && !grid.isBlocked(farOff / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)) {
                y--;
                if (y < 0) y = 0;
            }
        } else if (DIRECTIONS[direction][1] == 1) {
            if ((offX = x - offsetX) < 0) offX += grid.width;
            if ((offY = y - offsetY + height + 1) >= grid.height) offY -= grid.height;
            if ((farOff = offX + width) >= grid.width) farOff -= grid.width;
            if (!grid.isBlocked(offX / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)
                && !grid.isBlocked(farOff / Tile.tileWidth, offY / Tile.tileHeight, tiles, firstItem, mapId)) {
                y++;
                if (y >= grid.height) y = grid.height - 1;
            }
        }
    }

    /**
     * Returns the direction from this position towards the target.
     *
     * @param grid the grid
     * @param targetX the target x
     * @param targetY the target y
     * @return the direction
     */
    public final int getDirection(Grid grid, int targetX, int targetY) {
        // pos3 is a shared static scratch array, so this is not safe to call from two threads at
        // once.
        Grid.computeDelta(x, y, targetX, targetY, pos3);
        // Result 8 means the target is at the same position.
        int direction = 8;
        if (pos3[0] > 0) direction = 1;
        else if (pos3[0] < 0) direction = 5;
        if (pos3[1] > 0) {
            direction = (direction == 1) ? 2 : (direction == 5) ? 4 : 3;
        } else if (pos3[1] < 0) {
            direction = (direction == 1) ? 0 : (direction == 5) ? 6 : 7;
        }
        return direction;
    }

    /**
     * Centers the rectangle on this position, kept inside the map.
     *
     * @param out the out
     * @param grid the grid
     */
    public final void clampToMap(Rect out, Grid grid) {
        out.x = x - out.width / 2;
        out.y = y - out.height / 2;

        if (out.x < 0) {
            out.x = 0;
        } else if (out.x > grid.width - out.width) {
            out.x = grid.width - out.width;
        }

        if (out.y < 0) {
            out.y = 0;
        } else if (out.y > grid.height - out.height) {
            out.y = grid.height - out.height;
        }
    }
}
