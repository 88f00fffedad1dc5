/*
 * Holds one item record read from a stream: shorts for position, size, level and count, a skipped
 * int, shorts for type and rank, a skipped string, and the name.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemInfo {

  public int x, y, width, height;
  public short level;
  public int type;
  public int rank;
  public String name;
  public int count;
  public long lastUpdate;

  public ItemInfo() {
    level = 0;
  }

  /**
   * An IOException is swallowed, so a record that is cut short keeps the fields already read and
   * leaves the rest unchanged.
   */
  public final void read(DataInputStream stream) {
    try {
      x = stream.readShort();
      y = stream.readShort();
      width = stream.readShort();
      height = stream.readShort();
      level = stream.readShort();
      count = stream.readShort();
      stream.readInt();
      type = stream.readShort();
      rank = stream.readShort();
      stream.readUTF();
      name = stream.readUTF();
    }
    catch (IOException ex) {
    }
  }
}
