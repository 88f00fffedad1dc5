/*
 * Reads one entry from a data stream in a fixed order. Two UTF strings and an int are read and
 * discarded, name, title and the active flag are kept, and then a byte count is read followed by
 * that many ObjectInfo records, each parsing itself from the same stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameEntry {
	public String  name;
	public String  title;
	public boolean active;
	public ObjectInfo[]  items;

	public final void read(DataInputStream stream) throws IOException {
		stream.readUTF();
		stream.readUTF();
		this.name = stream.readUTF();
		this.title = stream.readUTF();
		stream.readInt();
		this.active = stream.readBoolean();
		// A signed byte, so at most 127, and negatives are rejected.
		byte count = stream.readByte();
		if (count < 0) {
			throw new IOException("Invalid entry count " + count);
		}
		this.items = new ObjectInfo[count];
		for (int i = 0; i < count; ++i) {
			this.items[i] = new ObjectInfo();
			this.items[i].read(stream);
		}
	}
}
