package unnamed;

/**
 * The player's rights in his clan and the treasury gold, as ClanMenu (55, 99) reads them.
 * ClanSubMenu fills them from ClanScreen's flags (reply 4410000) when the member list opens; the
 * tree holds no source for canAppoint, canViewTransitions and canViewBattles, so they stay false
 * and only a general (hasGeneral) is offered those options.
 */
public final class ClanInfo {
   public static int gold;
   public static boolean hasGeneral;
   public static boolean canDonate;
   public static boolean canKick;
   public static boolean canAppoint;
   public static boolean canViewTransitions;
   public static boolean canViewBattles;
}
