package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameEntry {
	public String  name;
	public String  title;
	public boolean active;
	public ObjectInfo[]  items;

	/**
	 * Fields must be read in this order; two strings and an int are read only to skip them.
	 */
	public final void read(DataInputStream p_inputStream) {
		try {
			p_inputStream.readUTF();
			p_inputStream.readUTF();
			this.name = p_inputStream.readUTF();
			this.title = p_inputStream.readUTF();
			p_inputStream.readInt();
			this.active = p_inputStream.readBoolean();
			// A signed byte, so at most 127, and negatives are rejected.
			byte count = p_inputStream.readByte();
			if (count < 0) {
				throw new IOException("Invalid entry count " + count);
			}
			this.items = new ObjectInfo[count];
			for (int i = 0; i < count; ++i) {
				this.items[i] = new ObjectInfo();
				this.items[i].read(p_inputStream);
			}
		} catch (IOException exception) {
			;
		}
	}
}
