package unnamed;

public class PathWalker {
    /**
     * Indices 0 to 7 step through the eight neighbours starting at (1,-1). Indices 8 and 9 mean no
     * movement.
     */
    public static final int[][] DIRECTIONS = {{1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {0, 0},
            {0, 0}};
    /**
     * Shared buffer for directionTo, so calls must not overlap.
     */
    public static int[] scratch = new int[2];
    public int posX;
    public int posY;
    public int frame;
    public int hitHeight;
    public int hitWidth;
    public int hitLeft;
    public int hitTop;

    public PathWalker(int x, int y, int hitHeight, int hitWidth, int hitLeft, int hitTop) {
        this.posX = x;
        this.posY = y;
        this.frame = 0;
        this.hitHeight = hitHeight;
        this.hitWidth = hitWidth;
        this.hitLeft = hitLeft;
        this.hitTop = hitTop;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
        this.frame = 0;
    }

    // Steps one pixel per axis in the given direction unless the leading edge hits a blocked tile; wraps around the map.
    public final void moveAlongEdge(int direction, TileMap map, HudLayout[] layouts, LevelData2[] levels, int mode) {
        // The x and y steps are tested separately, so a diagonal move blocked on one axis still
        // slides along the other.
        if (DIRECTIONS[direction][0] == -1) {
            // This probes one pixel past the hit box's left edge, at its top and bottom rows. Each
            // wrap is a single add, so the offsets must stay below the map size.
            int edgeX = (this.posX - this.hitLeft) - 1;
            if (edgeX < 0) {
                edgeX += map.mapWidth;
            }
            int topY = this.posY - this.hitTop;
            if (topY < 0) {
                topY += map.mapHeight;
            }
            int bottomY = topY + this.hitHeight;
            if (bottomY >= map.mapHeight) {
                bottomY -= map.mapHeight;
            }
            // isBlocked takes tile coordinates, hence pixel positions are divided by the tile
            // size.
            if (!map.isBlocked(edgeX / HudLayout.tileWidth, topY / HudLayout.tileHeight, layouts, levels, mode) && !map.isBlocked(edgeX / HudLayout.tileWidth, bottomY / HudLayout.tileHeight, layouts, levels, mode)) {
                this.posX--;
                while (this.posX < 0) {
                    this.posX += map.mapWidth;
                }
            }
        } else if (DIRECTIONS[direction][0] == 1) {
            // The box spans hitWidth + 1 pixels, so the probe one past its right edge is at left +
            // hitWidth + 1.
            int edgeX = ((this.posX - this.hitLeft) + this.hitWidth) + 1;
            if (edgeX >= map.mapWidth) {
                edgeX -= map.mapWidth;
            }
            int bottomY = (this.posY - this.hitTop) + this.hitHeight;
            if (bottomY >= map.mapHeight) {
                bottomY -= map.mapHeight;
            }
            int topY = bottomY - this.hitHeight;
            if (topY < 0) {
                topY += map.mapHeight;
            }
            if (!map.isBlocked(edgeX / HudLayout.tileWidth, bottomY / HudLayout.tileHeight, layouts, levels, mode) && !map.isBlocked(edgeX / HudLayout.tileWidth, topY / HudLayout.tileHeight, layouts, levels, mode)) {
                this.posX++;
                while (this.posX >= map.mapWidth) {
                    this.posX -= map.mapWidth;
                }
            }
        }
        if (DIRECTIONS[direction][1] == -1) {
            int leftX = this.posX - this.hitLeft;
            if (leftX < 0) {
                leftX += map.mapWidth;
            }
            int edgeY = (this.posY - this.hitTop) - 1;
            if (edgeY < 0) {
                edgeY += map.mapHeight;
            }
            int rightX = leftX + this.hitWidth;
            if (rightX >= map.mapWidth) {
                rightX -= map.mapWidth;
            }
            if (!map.isBlocked(leftX / HudLayout.tileWidth, edgeY / HudLayout.tileHeight, layouts, levels, mode) && !map.isBlocked(rightX / HudLayout.tileWidth, edgeY / HudLayout.tileHeight, layouts, levels, mode)) {
                this.posY--;
                while (this.posY < 0) {
                    this.posY += map.mapHeight;
                }
                return;
            }
            return;
        }
        if (DIRECTIONS[direction][1] == 1) {
            int leftX = this.posX - this.hitLeft;
            if (leftX < 0) {
                leftX += map.mapWidth;
            }
            int edgeY = (this.posY - this.hitTop) + this.hitHeight + 1;
            if (edgeY >= map.mapHeight) {
                edgeY -= map.mapHeight;
            }
            int rightX = leftX + this.hitWidth;
            if (rightX >= map.mapWidth) {
                rightX -= map.mapWidth;
            }
            if (!map.isBlocked(leftX / HudLayout.tileWidth, edgeY / HudLayout.tileHeight, layouts, levels, mode) && !map.isBlocked(rightX / HudLayout.tileWidth, edgeY / HudLayout.tileHeight, layouts, levels, mode)) {
                this.posY++;
                while (this.posY >= map.mapHeight) {
                    this.posY -= map.mapHeight;
                }
            }
        }
    }

    public final int directionTo(TileMap map, int targetX, int targetY) {
        map.wrapDelta(this.posX, this.posY, targetX, targetY, map.mapWidth, map.mapHeight, scratch);
        // 8 is the no-movement index, returned when both deltas are zero. Only the signs count,
        // e.g. a delta of (3, -2) gives 0.
        int direction = 8;
        if (scratch[0] > 0) {
            direction = 1;
        } else if (scratch[0] < 0) {
            direction = 5;
        }
        if (scratch[1] > 0) {
            direction = direction == 1 ? 2 : direction == 5 ? 4 : 3;
        } else if (scratch[1] < 0) {
            direction = direction == 1 ? 0 : direction == 5 ? 6 : 7;
        }
        return direction;
    }

    /**
     * Clamps without wrapping, so the view stops at the map edge. If the map is smaller than the
     * view, the later clamp wins and x or y goes negative.
     */
    public final void centerInBounds(ScreenInfo view, TileMap map) {
        view.x = this.posX - (view.width / 2);
        view.y = this.posY - (view.height / 2);
        if (view.x < 0) {
            view.x = 0;
        }
        if (view.y < 0) {
            view.y = 0;
        }
        if (view.x > map.mapWidth - view.width) {
            view.x = map.mapWidth - view.width;
        }
        if (view.y > map.mapHeight - view.height) {
            view.y = map.mapHeight - view.height;
        }
    }
}
