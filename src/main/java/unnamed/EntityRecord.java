package unnamed;

/**
 * One map entity of a battle snapshot, in the four-short layout SpriteMap keeps per entity.
 */
public final class EntityRecord {
  public short x;
  public short y;
  public short width;
  public short height;

  public EntityRecord(short x, short y, short width, short height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }
}
