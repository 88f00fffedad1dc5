/*
 * Keeps a moving object with a list of target points, plus static grids and a collision box shared
 * by every instance. buildGrids reads the map cell under each tile of the view window and marks
 * blocked cells with 9999 in both costGrid and blockedGrid. isPathClear tests the four corners of
 * the box around a point with the same blocked check. An instance starts with an empty path, and
 * setTarget replaces it with one target point.
 */
package unnamed;

public class Bullet {
    public static int offsetXMin;
    public static int offsetXMax;
    public static int offsetYMin;
    public static int offsetYMax;
    public static int boxWidth = 30;
    public static int boxHeight = 24;
    public static int boxLeft = -28;
    public static int boxTop = -12;
    public static int[] tileCounts = null;
    public static int[][] tileGridCounts;
    public int[][] path;
    public int[] cursor = new int[2];
    public int originX;
    public int originY;
    public boolean hasTarget;
    public int state;
    public int frame;

    public Bullet(int originX, int originY) {
        this.originX = originX;
        this.originY = originY;
        state = 0;
        hasTarget = false;
        path = new int[0][2];
        cursor[0] = 0;
        cursor[1] = 0;
    }

    public static int[][] costGrid = null;
    public static int[][] blockedGrid = null;
    public static int[] scratchCell = new int[2];

    /**
     * Player.mapSize, Player.viewX/viewY and GameMain.currentMap must be set before this runs.
     * Grid indices are relative to the view, so grid[0][0] is the cell at the view origin; every
     * cell that is not blocked is reset to 0.
     */
    public static void buildGrids() {
        costGrid = new int[Player.mapSize[0]][Player.mapSize[1]];
        blockedGrid = new int[Player.mapSize[0]][Player.mapSize[1]];
        for (int gx = 0; gx < Player.mapSize[0]; gx++) {
            for (int gy = 0; gy < Player.mapSize[1]; gy++) {
                GameMain.currentMap.fetchCell(Player.viewX + gx, Player.viewY + gy, scratchCell);
                if (GameMain.currentMap.isBlocked(scratchCell[0], scratchCell[1], GameMain.spriteSets, GameMain.itemData, true)) {
                    blockedGrid[gx][gy] = 9999;
                    costGrid[gx][gy] = 9999;
                } else {
                    blockedGrid[gx][gy] = 0;
                    costGrid[gx][gy] = 0;
                }
            }
        }
    }

    /**
     * The target keeps originY, so the path is a single point level with the origin.
     */
    public final void setTarget(int targetX) {
        path = new int[1][2];
        path[0][0] = targetX;
        path[0][1] = originY;
        hasTarget = true;
    }

    /**
     * Corner 0 comes from the point shifted by offsetXMax + offsetXMin and offsetYMax +
     * offsetYMin, and corner 2 from the shift by offsetXMax and offsetYMax. Corners 1 and 3 mix
     * their x and y values to close the rectangle. Each corner is divided by the cell size before
     * lookup, and the method returns false at the first blocked corner.
     */
    public static boolean isPathClear(int x, int y, MapData map, SpriteSet[] entities, ItemData[] items) {
        int[][] corners = new int[4][2];
        map.toCell(x + offsetXMax + offsetXMin, y + offsetYMax + offsetYMin, corners[0]);
        map.toCell(x + offsetXMax, y + offsetYMax, corners[2]);
        corners[1][0] = corners[2][0];
        corners[1][1] = corners[0][1];
        corners[3][0] = corners[0][0];
        corners[3][1] = corners[2][1];
        for (int i = 0; i < 4; i++) {
            map.fetchCell(corners[i][0] / SpriteSet.cellWidth, corners[i][1] / SpriteSet.cellHeight, scratchCell);
            if (map.isBlocked(scratchCell[0], scratchCell[1], entities, items, true)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses only the sign of item[0]: positive gives 1, negative gives 5 and zero gives 0; item[1]
     * is ignored.
     */
    public static int directionOf(int[] item) {
        int d = 0;
        if (item[0] > 0) {
            d = 1;
        } else if (item[0] < 0) {
            d = 5;
        }
        return d;
    }

}
