package unnamed;

/**
 * Characters of the new-password check (GameMenu, text 6): a password must hold at least one of
 * these and at least one other character, as its prompt asks for "буквы и цифры".
 */
public final class CharTable {
   public static final char[] symbols = "0123456789".toCharArray();
}
