/*
 * Fills one item's fields from a binary stream by a fixed sequence of reads, so the order here
 * must match the order the stream was written in.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ItemRecord
{
  public int itemId;
  public int price;
  public int level;
  public int count;
  public int durationDays;
  public String name;
  public int slot;
  public long timeLimit;
  public int category;

  public final void readFrom(DataInputStream paramDataInputStream)
  {
    // An IOException is swallowed, so fields read before the failure keep their new values and the
    // rest keep their old ones.
    try {
      this.itemId = paramDataInputStream.readInt();
      this.price = paramDataInputStream.readInt();
      this.level = paramDataInputStream.readInt();
      this.count = paramDataInputStream.readInt();
      this.category = paramDataInputStream.readInt();
      // The sixth int and the first UTF string are read only to move the stream past them.
      paramDataInputStream.readInt();
      this.slot = paramDataInputStream.readInt();
      this.durationDays = paramDataInputStream.readInt();
      paramDataInputStream.readUTF();
      this.name = paramDataInputStream.readUTF();
    } catch (IOException localIOException) {
    }
  }
}
