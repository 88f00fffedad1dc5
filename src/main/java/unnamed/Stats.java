/*
 * Reads an item kind (ItemEntry.stats): an effect int (version, a row of Balance.framePairs), five
 * ints that are read and dropped, then eight booleans of which the fourth, fifth, sixth and eighth
 * are kept. Despite their names, BattleScreen reads those four as the item's targets: area
 * (musicEnabled), allies (soundEnabled), self (vibrationEnabled) and enemies (fullscreen); that
 * pairing is not provable from the code. The dropped reads must stay so the kept fields line up,
 * and any read error propagates out of the constructor.
 */
package unnamed;

import java.io.DataInputStream;

public final class Stats {

   public int version;
   public boolean musicEnabled;
   public boolean soundEnabled;
   public boolean vibrationEnabled;
   public boolean fullscreen;


   public Stats(DataInputStream stream) throws Exception {
      this.read(stream);
   }

   private void read(DataInputStream stream) throws Exception {
      this.version = stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readBoolean();
      stream.readBoolean();
      stream.readBoolean();
      this.musicEnabled = stream.readBoolean();
      this.soundEnabled = stream.readBoolean();
      this.vibrationEnabled = stream.readBoolean();
      stream.readBoolean();
      this.fullscreen = stream.readBoolean();
   }
}
