/*
 * Value object built by PlayerStats.load from each five-integer spawn record.
 */
package unnamed;

public final class PlayerStats$Spawn {
    public PlayerStats$Spawn(int typeId, int positionX, int positionY, int jitterId, int delay) {}
}
