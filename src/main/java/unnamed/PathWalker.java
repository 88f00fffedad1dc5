/*
 * Moves a point carrying an offset hit box over a wrapping tile map, one pixel per axis per call,
 * and derives facing directions and camera placement from it. DIRECTIONS maps indices to x,y steps
 * that moveInDirection reads and directionTo returns. moveInDirection tests the pixels just past
 * the hit box's leading edge with SpriteMap.isBlocked, turning pixels into cells through
 * Widget.cellWidth and Widget.cellHeight.
 */
package unnamed;

public class PathWalker {
    /**
     * Index 0 is (1,-1); each next index turns one eighth through (1,0), (1,1), (0,1) and on to
     * (0,-1) at 7; 8 and 9 mean no step.
     */
    public static final int[][] DIRECTIONS = {{1, -1}, {1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {0, 0},
            {0, 0}};
    /**
     * Shared by all instances; directionTo overwrites it on every call.
     */
    public static int[] scratch = new int[2];
    public int posX;
    public int posY;
    public int frame;
    public int hitHeight;
    public int hitWidth;
    /**
     * The hit box spans from posX - hitLeft to that plus hitWidth, and from posY - hitTop to that
     * plus hitHeight.
     */
    public int hitLeft;
    public int hitTop;

    /**
     * hitHeight comes before hitWidth in the parameters.
     */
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
    public final void moveInDirection(int direction, SpriteMap map) {
        // The axes are tested and moved independently, so a diagonal blocked on one axis still
        // slides along the other; moving left probes the column one pixel left of the box at its
        // top and bottom rows.
        if (DIRECTIONS[direction][0] == -1) {
            int edgeX = (this.posX - this.hitLeft) - 1;
            // One wrap correction suffices only while the hit box offsets are smaller than the
            // map's pixel size.
            if (edgeX < 0) {
                edgeX += map.pixelWidth;
            }
            int topY = this.posY - this.hitTop;
            if (topY < 0) {
                topY += map.pixelHeight;
            }
            int bottomY = topY + this.hitHeight;
            if (bottomY >= map.pixelHeight) {
                bottomY -= map.pixelHeight;
            }
            if (!map.isBlocked(edgeX / Widget.cellWidth, topY / Widget.cellHeight) && !map.isBlocked(edgeX / Widget.cellWidth, bottomY / Widget.cellHeight)) {
                this.posX--;
                while (this.posX < 0) {
                    this.posX += map.pixelWidth;
                }
            }
        } else if (DIRECTIONS[direction][0] == 1) {
            int edgeX = ((this.posX - this.hitLeft) + this.hitWidth) + 1;
            if (edgeX >= map.pixelWidth) {
                edgeX -= map.pixelWidth;
            }
            int bottomY = (this.posY - this.hitTop) + this.hitHeight;
            if (bottomY >= map.pixelHeight) {
                bottomY -= map.pixelHeight;
            }
            int topY = bottomY - this.hitHeight;
            if (topY < 0) {
                topY += map.pixelHeight;
            }
            if (!map.isBlocked(edgeX / Widget.cellWidth, bottomY / Widget.cellHeight) && !map.isBlocked(edgeX / Widget.cellWidth, topY / Widget.cellHeight)) {
                this.posX++;
                while (this.posX >= map.pixelWidth) {
                    this.posX -= map.pixelWidth;
                }
            }
        }
        if (DIRECTIONS[direction][1] == -1) {
            int leftX = this.posX - this.hitLeft;
            if (leftX < 0) {
                leftX += map.pixelWidth;
            }
            // Moving up probes the row one pixel above the box at its left and right columns; the
            // returns only skip the downward branch.
            int edgeY = (this.posY - this.hitTop) - 1;
            if (edgeY < 0) {
                edgeY += map.pixelHeight;
            }
            int rightX = leftX + this.hitWidth;
            if (rightX >= map.pixelWidth) {
                rightX -= map.pixelWidth;
            }
            if (!map.isBlocked(leftX / Widget.cellWidth, edgeY / Widget.cellHeight) && !map.isBlocked(rightX / Widget.cellWidth, edgeY / Widget.cellHeight)) {
                this.posY--;
                while (this.posY < 0) {
                    this.posY += map.pixelHeight;
                }
                return;
            }
            return;
        }
        if (DIRECTIONS[direction][1] == 1) {
            int leftX = this.posX - this.hitLeft;
            if (leftX < 0) {
                leftX += map.pixelWidth;
            }
            int edgeY = (this.posY - this.hitTop) + this.hitHeight + 1;
            if (edgeY >= map.pixelHeight) {
                edgeY -= map.pixelHeight;
            }
            int rightX = leftX + this.hitWidth;
            if (rightX >= map.pixelWidth) {
                rightX -= map.pixelWidth;
            }
            if (!map.isBlocked(leftX / Widget.cellWidth, edgeY / Widget.cellHeight) && !map.isBlocked(rightX / Widget.cellWidth, edgeY / Widget.cellHeight)) {
                this.posY++;
                while (this.posY >= map.pixelHeight) {
                    this.posY -= map.pixelHeight;
                }
            }
        }
    }

    public final int directionTo(SpriteMap map, int targetX, int targetY) {
        // The direction depends only on the signs of the x and y values left in scratch: x 3, y -2
        // picks 1, then 0, which is (1,-1); both zero keeps 8, a no-step entry.
        SpriteMap.computeDelta(this.posX, this.posY, targetX, targetY, scratch);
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

    public final void centerInBounds(Rect view, SpriteMap map) {
        // Example: map 200 wide, view 80, posX 190 gives x 150, clamped to 120 so the view ends at
        // the map's right edge.
        view.x = this.posX - (view.width / 2);
        view.y = this.posY - (view.height / 2);
        // The clamp to 0 runs before the clamp to map size minus view size, so a view wider or
        // taller than the map ends with a negative coordinate.
        if (view.x < 0) {
            view.x = 0;
        }
        if (view.y < 0) {
            view.y = 0;
        }
        if (view.x > map.pixelWidth - view.width) {
            view.x = map.pixelWidth - view.width;
        }
        if (view.y > map.pixelHeight - view.height) {
            view.y = map.pixelHeight - view.height;
        }
    }
}
