package unnamed;

/**
 * One tile change recorded by SpriteMap.setTileRecorded: the cell and the tile it held before,
 * which undoAll writes back.
 */
public final class UndoRecord {
  public int x;
  public int y;
  public int previous;

  public UndoRecord(SpriteMap map, int x, int y, int previous) {
    this.x = x;
    this.y = y;
    this.previous = previous;
  }
}
