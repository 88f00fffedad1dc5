package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ArmyInfo {

  public boolean locked;
  public boolean hidden;
  public ObjectInfo entries[];
  public String name;
  public String title;
  public String footer;

  public ArmyInfo() {
    hidden = false;
  }

  /**
   * Reads fields in wire order; the unused strings and int are read only to skip them. A record
   * that is cut short or holds a negative count throws, and the caller drops the reply.
   */
  public final void read(DataInputStream stream) throws IOException {
    stream.readUTF();
    stream.readUTF();
    name = stream.readUTF();
    title = stream.readUTF();
    stream.readInt();
    locked = stream.readBoolean();
    hidden = stream.readBoolean();
    // The count is a signed byte, so at most 127, and negatives are rejected.
    byte count = stream.readByte();
    if (count < 0) {
      throw new IOException("Invalid entry count " + count);
    }
    entries = new ObjectInfo[count];
    for(int i = 0; i < count; i++) {
      entries[i] = new ObjectInfo();
      entries[i].read (stream);
    }

    footer = stream.readUTF();
  }
}
