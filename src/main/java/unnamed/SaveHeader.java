/*
 * Fills the public fields from a stream of eight big-endian ints and two UTF strings, in a fixed
 * order that differs from the field order. An `IOException` is dropped, leaving the fields read so
 * far filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SaveHeader {

   public int id;
   public int kind;
   public int count;
   public int flags;
   public int cost;
   public String label;
   public int level;
   public long timestamp;
   public int value;

   public final void read(DataInputStream stream) {
      try {
         this.id = stream.readInt();
         this.kind = stream.readInt();
         this.count = stream.readInt();
         this.flags = stream.readInt();
         this.value = stream.readInt();
         // Reads past the sixth int without storing it, and the first string below is skipped the
         // same way.
         stream.readInt();
         this.level = stream.readInt();
         this.cost = stream.readInt();
         stream.readUTF();
         this.label = stream.readUTF();
      } catch (IOException e) {
         ;
      }
   }

}
