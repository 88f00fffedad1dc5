package unnamed;

/**
 * One wall of a battle snapshot: the map cell and the tile id that Balance writes there.
 */
public final class TileRecord {
  public int x;
  public int y;
  public int tileId;

  public TileRecord(int x, int y, int tileId) {
    this.x = x;
    this.y = y;
    this.tileId = tileId;
  }
}
