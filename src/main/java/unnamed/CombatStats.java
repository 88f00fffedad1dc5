package unnamed;

import java.io.DataInputStream;

/**
 * A battle unit's base stats (Creature.stats): attack and defense, reach (how far it attacks, in
 * pixels along x) and speeds (move speed in 1/100000 px per ms, [0] straight, [1] diagonal).
 *
 * Stream layout: a fixed block of 18 ints, as the other version's BattleUnit reads at the same
 * place; which index is which is not known from the tree. Chosen: [0] attack, [1] defense,
 * [2] reach, [3] speeds[0], [4] speeds[1]; the other 13 are read and dropped.
 */
public final class CombatStats {

  public int attack;
  public int defense;
  public int reach;
  public int[] speeds = new int[2];

  public CombatStats() {
  }

  public final void read(DataInputStream stream) throws Exception {
    attack = stream.readInt();
    defense = stream.readInt();
    reach = stream.readInt();
    speeds[0] = stream.readInt();
    speeds[1] = stream.readInt();
    for (int i = 5; i < 18; i++) {
      stream.readInt();
    }
  }
}
