/*
 * Decodes one fixed-layout record from a DataInputStream as soon as it is constructed: big-endian
 * ints and two longs read in strict stream order, then a count-prefixed int array. The stream must
 * sit at the start of a record and is left just past the last route entry. Read errors propagate
 * out of the constructor, so no half-filled header is handed back.
 */
package unnamed;

import java.io.DataInputStream;

public final class AnimHeader {

    public int affectedUid;
    public long damageMs = 0;
    public long healMs = 0;
    public int shots = 0;
    public int poisonStacks = 0;
    public int burnStacks = 0;
    public int regenAdded = 0;
    /**
     * Filled from the two ints read just before knockLengthA; knockVectorB is likewise read just
     * before knockLengthB.
     */
    public int knockVectorA[] = new int[2];
    public int knockLengthA = 0;
    public int knockVectorB[] = new int[2];
    public int knockLengthB = 0;
    public int frameDelay = 0;
    public int frozenStacks = 0;
    public int energyChange = 0;
    public int energyFreezeMs = 0;
    public int stunCount = 0;
    public int damageBonus = 0;
    public int maxHealthBonus = 0;
    public int attackBonus = 0;
    public int defenseBonus = 0;
    public int atkWidth = 0;
    public int moveSpeedBonus = 0;
    public int reachBonus = 0;
    public int acidAdded = 0;
    public int poisonAdded = 0;
    public int shotsRemoved = 0;
    public int acidRemoved = 0;
    public int paralyzeRemoved = 0;
    public int slideMs = 0;
    public int slideEndX = 0;
    public int anchor = 0;
    /**
     * Empty until read replaces it with an array sized by the count in the stream.
     */
    public int route[] = new int[0];

    /**
     * All reading happens here, so each instance corresponds to exactly one record consumed from
     * the stream.
     */
    public AnimHeader(DataInputStream in) throws Exception {
        read(in);
    }

    private void read(DataInputStream in) throws Exception {
        affectedUid = in.readInt();
        // Only damageMs and healMs are 8 bytes; every other fixed field is a 4-byte int, so the
        // fixed part is 140 bytes.
        damageMs = in.readLong();
        healMs = in.readLong();
        shots = in.readInt();
        poisonStacks = in.readInt();
        burnStacks = in.readInt();
        regenAdded = in.readInt();
        knockVectorA[0] = in.readInt();
        knockVectorA[1] = in.readInt();
        knockLengthA = in.readInt();
        knockVectorB[0] = in.readInt();
        knockVectorB[1] = in.readInt();
        knockLengthB = in.readInt();
        frameDelay = in.readInt();
        frozenStacks = in.readInt();
        damageBonus = in.readInt();
        maxHealthBonus = in.readInt();
        attackBonus = in.readInt();
        defenseBonus = in.readInt();
        atkWidth = in.readInt();
        moveSpeedBonus = in.readInt();
        reachBonus = in.readInt();
        acidAdded = in.readInt();
        poisonAdded = in.readInt();
        shotsRemoved = in.readInt();
        acidRemoved = in.readInt();
        paralyzeRemoved = in.readInt();
        slideMs = in.readInt();
        slideEndX = in.readInt();
        anchor = in.readInt();
        // energyChange, energyFreezeMs and stunCount come last in the stream even though they are
        // declared earlier.
        energyChange = in.readInt();
        energyFreezeMs = in.readInt();
        stunCount = in.readInt();
        // route array, count-prefixed as a 16-bit length
        short extraCount = in.readShort();
        route = new int[extraCount];
        for (int i = 0; i < route.length; i++) {
            route[i] = in.readInt();
        }
    }
}
