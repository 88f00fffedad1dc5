/*
 * Reads an item kind (ItemEntry.stats): an effect int (a row of Balance.framePairs), five ints
 * that are read and dropped, then eight booleans of which the fourth, fifth, sixth and eighth are
 * kept: the item's targets as BattleScreen uses them (area, allies, self and enemies). The dropped
 * reads must stay so the kept fields line up, and any read error propagates out of the
 * constructor.
 */
package unnamed;

import java.io.DataInputStream;

public final class Stats {

   public int effect;
   public boolean targetsArea;
   public boolean targetsAllies;
   public boolean targetsSelf;
   public boolean targetsEnemies;


   public Stats(DataInputStream stream) throws Exception {
      this.read(stream);
   }

   private void read(DataInputStream stream) throws Exception {
      this.effect = stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readInt();
      stream.readBoolean();
      stream.readBoolean();
      stream.readBoolean();
      this.targetsArea = stream.readBoolean();
      this.targetsAllies = stream.readBoolean();
      this.targetsSelf = stream.readBoolean();
      stream.readBoolean();
      this.targetsEnemies = stream.readBoolean();
   }
}
