package unnamed;

public class PathFinder {

  /** The creator's X location, in pixels */
  public int startX;
  /** The creator's Y location, in pixels */
  public int startY;

  public static int height;
  public static int width;
  public static int hitLeft = 27;
  public static int hitTop = 20;
  public static int hitRight = -10;
  public static int hitBottom = -23;

  public static int offsetX;
  public static int offsetY;

  public static int[] scratch;
  public static int[][] scratchGrid;

  /** Whether there is a path from the creator to the goal */
  public boolean hasPath;
  /** The index of the next destination in the path */
  public int cursor;
  /** Used internally to track the path position. May differ from Cursor */
  public int pathPos;
  /** The X,Y locations of each step on the path */
  public int[][] path;

  /** Used internally to calculate { blocked/not-blocked } for each (x,y) location */
  public static int[][] costGrid;
  /** Used internally to calculate distances from a target destination from each (x,y) location */
  public static int[][] distGrid;

  /** Tracks blocks that form the breadth-first search frontier */
  public static int[][] frontier;
  public static int frontHead;
  public static int frontTail;

  /** Temporary workspace for converting X inPixels to X inBlocks */
  public int[] scratchCell = new int[2];
  /** Temporary workspace for a dest block */
  public static int[] cell = new int[2];


  /**
   * Creates a new path for a mobile item
   *
   * @param inX X location of creator in pixels
   * @param inY Y location of creator in pixels
   */
  public PathFinder(int inX, int inY) {

    startX = inX;
    startY = inY;
    cursor = 0;
    hasPath = false;
    path = new int[0][2];

    scratchCell[0] = 0;
    scratchCell[1] = 0;
  }


  /**
   * Builds the cost/distance grid for the board
   */
  public static void initGrids() {

    distGrid = new int[Settings.mapSize[0]][Settings.mapSize[1]];
    costGrid = new int[Settings.mapSize[0]][Settings.mapSize[1]];

    for (int x = 0; x < Settings.mapSize[0]; x++)
      for (int y = 0; y < Settings.mapSize[1]; y++) {

        GameState.board.locate(x + Settings.originX, y + Settings.originY, cell);

        if (GameState.board.isBlocked(cell[0], cell[1],
              GameState.tiles, GameState.decorations)) {
          costGrid[x][y] = 9999;
          distGrid[x][y] = 9999;
        }
        else {
          costGrid[x][y] = 0;
          distGrid[x][y] = 0;
        }
      }

    frontier = new int[(Settings.mapSize[0] * Settings.mapSize[1]) + 2][2];
  }


  /**
   * Expands the flood fill frontier by a single node
   *
   * @param botX X block location
   * @param botY Y block location
   * @param botVal current bot value
   * @param baseIdx position in the frontier array
   * @return number of open cells added to the frontier
   */
  public static int expandFrontier(int botX, int botY, int botVal, int baseIdx) {

    int count = 0;

    // West
    if (botX - 1 >= 0)
      if (distGrid[botX - 1][botY] == 0) {
        count++;
        distGrid[botX - 1][botY] = botVal;
        frontier[baseIdx + 1][0] = botX - 1;
        frontier[baseIdx + 1][1] = botY;
      }
    // East
    if (botX + 1 < distGrid.length)
      if (distGrid[botX + 1][botY] == 0) {
        count++;
        distGrid[botX + 1][botY] = botVal;
        frontier[baseIdx + count][0] = botX + 1;
        frontier[baseIdx + count][1] = botY;
      }
    // North
    if (botY - 1 >= 0)
      if (distGrid[botX][botY - 1] == 0) {
        count++;
        distGrid[botX][botY - 1] = botVal;
        frontier[baseIdx + count][0] = botX;
        frontier[baseIdx + count][1] = botY - 1;
      }
    // South
    if (botY + 1 < distGrid[0].length)
      if (distGrid[botX][botY + 1] == 0) {
        count++;
        distGrid[botX][botY + 1] = botVal;
        frontier[baseIdx + count][0] = botX;
        frontier[baseIdx + count][1] = botY + 1;
      }

    return count;
  }


  /**
   * Spreads in waves out from the given cell
   *
   * @param startX Start of flood fill (X)
   * @param startY Start of flood fill (Y)
   */
  public static void floodFill(int startX, int startY) {

    int openSpaces = 1;
    int botVal = 1;

    frontHead = 1;
    frontTail = 1;
    frontier[frontHead - 1][0] = startX;
    frontier[frontHead - 1][1] = startY;
    distGrid[startX][startY] = botVal;

    while (openSpaces > 0) {
      openSpaces = 0;
      botVal++;

      for (int i = frontHead; i < frontTail + 1; i++) {
        openSpaces += expandFrontier(frontier[i - 1][0],
                frontier[i - 1][1], botVal, frontTail + openSpaces - 1);

        if (frontTail + openSpaces >= frontier.length)
          return;
      }

      frontHead = frontTail + 1;
      frontTail = frontHead + openSpaces - 1;
    }
  }


  /**
   * Scans for the neighbor with the lowest distance
   *
   * @param nextX Location of current bot (X)
   * @param nextY Location of current bot (Y)
   * @param scratch Workspace to return the neighbor's location
   * @param isVert True if track is vertical
   * @return Lowest known neighbor val
   */
  public static int findLowestNeighbor(int nextX, int nextY, int[] scratch, boolean isVert) {

    // Start with the blocked value
    int lowestVal = 9999;

    // Ties are broken by the track direction: horizontal neighbors win on
    // horizontal tracks, vertical neighbors win on vertical tracks

    // West
    if (nextX - 1 >= 0) {
      if ((distGrid[nextX - 1][nextY] < lowestVal) ||
           (distGrid[nextX - 1][nextY] == lowestVal && !isVert)) {

        scratch[0] = nextX - 1;
        scratch[1] = nextY;
        lowestVal = distGrid[nextX - 1][nextY];
      }
    }
    // East
    if (nextX + 1 < distGrid.length) {
        if ((distGrid[nextX + 1][nextY] < lowestVal) ||
             (distGrid[nextX + 1][nextY] == lowestVal && !isVert)) {

          scratch[0] = nextX + 1;
          scratch[1] = nextY;
          lowestVal = distGrid[nextX + 1][nextY];
        }
      }
    // North
    if (nextY - 1 >= 0) {
      if ((distGrid[nextX][nextY - 1] < lowestVal) ||
           (distGrid[nextX][nextY - 1] == lowestVal && isVert)) {

        scratch[0] = nextX;
        scratch[1] = nextY - 1;
        lowestVal = distGrid[nextX][nextY - 1];
      }
    }
    // South
    if (nextY + 1 < distGrid[0].length) {
      if ((distGrid[nextX][nextY + 1] < lowestVal) ||
           (distGrid[nextX][nextY + 1] == lowestVal && isVert)) {

        scratch[0] = nextX;
        scratch[1] = nextY + 1;
        lowestVal = distGrid[nextX][nextY + 1];
      }
    }

    return lowestVal;
  }


  /**
   * Pathfind from the creator's X,Y location to (inX, inY)
   *
   * @param inX X location of the goal
   * @param inY Y location of the goal
   */
  public final void computePath(int inX, int inY) {

    int lowLoc;
    pathPos = 0;

    boolean mainlyVert = (Math.abs(inY - startY) > Math.abs(inX - startX));

    int[] start = new int[2];
    int[] dest = new int[2];
    GameState.board.locate(startX / Tile.pixelWidth, startY / Tile.pixelHeight, cell);
    GameState.board.findNearestFree(Settings.originX, Settings.originY, cell[0], cell[1],
       GameState.board.tiles, GameState.board.decorations, start);
    GameState.board.locate(inX / Tile.pixelWidth, inY / Tile.pixelHeight, cell);
    GameState.board.findNearestFree(Settings.originX, Settings.originY, cell[0], cell[1],
       GameState.board.tiles, GameState.board.decorations, dest);

    if (start[0] == dest[0] && start[1] == dest[1]) {
      path = new int[1][2];
      path[0][0] = dest[0];
      path[0][1] = dest[1];
      hasPath = false;
      return;
    }

    // Use flood fill to find a path (by no means efficient!)

    // Fill in a wave of increasing val from the destination
    if (dest[0] >= 0 && dest[0] < distGrid.length && dest[1] >= 0 && dest[1] < distGrid[0].length)
      floodFill(dest[0], dest[1]);

    // Descend down the wave until the start of the flood fill is reached
    lowLoc = 0;
    if (start[0] >= 0 && start[0] < distGrid.length && start[1] >= 0 && start[1] < distGrid[0].length)
      lowLoc = findLowestNeighbor(start[0], start[1], cell, mainlyVert);

    // Copy the distance grid to an output path array
    int[] lastLoc = new int[2];
    hasPath = (lowLoc > 0 && lowLoc < 9999);
    if (lowLoc >= 9999)
      path = new int[0][2];
    else {
      path = new int[lowLoc][2];
      if (lowLoc > 0) {
        GameState.board.toPixel(((Settings.originX + cell[0]) * Tile.pixelWidth) + Tile.centerX, ((Settings.originY + cell[1]) * Tile.pixelHeight) + Tile.centerY, dest);
        path[0][0] = dest[0];
        path[0][1] = dest[1];
        lastLoc[0] = dest[0];  // Keep track of the previous point, may be needed multiple times to fill out path
        lastLoc[1] = dest[1];
      }
      for (int i=1; i<lowLoc; i++) {
        int nextVal = findLowestNeighbor(cell[0], cell[1], cell, mainlyVert);
        if (nextVal >= 9999) {
          path[i][0] = lastLoc[0];
          path[i][1] = lastLoc[1];
        }
        else {
          GameState.board.toPixel(((Settings.originX + cell[0]) * Tile.pixelWidth) + Tile.centerX, ((Settings.originY + cell[1]) * Tile.pixelHeight) + Tile.centerY, dest);
          path[i][0] = dest[0];
          path[i][1] = dest[1];
          lastLoc[0] = dest[0];
          lastLoc[1] = dest[1];
        }
      }
    }

    // Reset the distance grid for the next iteration
    for (int i = 0; i < distGrid.length; i++)
      for (int j = 0; j < distGrid[i].length; j++)
        distGrid[i][j] = costGrid[i][j];
  }


  /**
   * Check whether position (inX, inY) is blocked for the creator
   *
   * @param inX X location of the creator
   * @param inY Y location of the creator
   * @param board Holds geometry info
   * @param blockList Map blocks
   * @param decs Map decorations
   * @return True/false for free/blocked
   */
  public static boolean isAreaFree(int inX, int inY, Board board, Tile[] blockList, Decoration[] decs) {

    boolean blocked = false;
    int[][] corners = new int[4][2];

    board.toPixel(inX + offsetX + width, inY + offsetY + height, corners[0]);
    board.toPixel(inX + offsetX, inY + offsetY, corners[2]);
    corners[1][0] = corners[2][0];
    corners[1][1] = corners[0][1];
    corners[3][0] = corners[0][0];
    corners[3][1] = corners[2][1];

    for (int i = 0; i < 4; i++) {

      board.locate(corners[i][0] / Tile.pixelWidth, corners[i][1] / Tile.pixelHeight, cell);

      if (board.isBlocked(cell[0], cell[1], blockList, decs)) {
        blocked = true;
        break;
      }
    }

    return !blocked;
  }


  /**
   * Shortcut to see if an entity should never be tested against map blocks
   *
   * @return True if it should not be tested against map blocks
   */
  public static boolean isNeverBlocked() {
    return false;
  }


  /**
   * Finds the compass direction the entity should face based on the previous dest
   *
   * @param prevLoc XY location previously navigated to
   * @return The compass direction
   */
  public static int directionOf(int[] prevLoc) {
    int dir = 0;
    if (prevLoc[0] > 0) {
      dir = 1;
    }
    else if (prevLoc[0] < 0) {
      dir = 5;
    }
    if (prevLoc[1] > 0) {
      if (dir == 1)
        dir = 2;
      else if (dir == 5)
        dir = 4;
      else
        dir = 3;
    }
    else if (prevLoc[1] < 0) {
      if (dir == 1)
        dir = 8;
      else if (dir == 5)
        dir = 6;
      else
        dir = 7;
    }
    return dir;
  }
}
