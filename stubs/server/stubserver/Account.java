// Stand-in for the game's server, which is not rebuilt: speaks the client's own protocol on loopback, worked out from what the client writes and reads.
package stubserver;

/**
 * One player: login data and the hero state the replies are computed from.
 */
final class Account {
    final int id;
    final String name;
    String password;
    int character;
    int level = 1;
    int hp = 100;
    int[] skills = new int[GameData.SKILLS.length];
    int kills;
    int gold = 100;
    int experience;
    /** Sent by the map poll (payload 2): the hero record has no crystal count of its own. */
    int crystals = 50;
    /** Hero position in map pixels. */
    int x = GameData.START_X;
    int y = GameData.START_Y;

    Account(int id, String name, String password) {
        this.id = id;
        this.name = name;
        this.password = password;
    }
}
