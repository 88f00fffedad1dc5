/*
 * Plain static holders with no logic: each value is shared program-wide, the ints starting at zero
 * and the arrays at null until something assigns them.
 */
package unnamed;

/**
 * Clan values from the server constants (GameClient.loadConstants).
 */
public final class ClanConfig
{
    public static int createCost;
    public static int renameCost;
    /**
     * Null until assigned; nothing here fixes its length.
     */
    public static int[] levelCosts;
    public static int[] levelLimits;
    public static int minLevel;
    public static int maxMembers;
    public static int taxRate;
    public static int warCost;
    public static int baseIncome;
    public static int towerCost;
    public static int wallCost;
    public static int gateCost;
    public static int guardCost;
    public static int maxTowns;
    public static int[] rewards;
}
