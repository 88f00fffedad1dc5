package unnamed;

/**
 * The client ships no sound resource, so there is nothing to load or play.
 */
public final class Sounds
{
    public static void init()
    {
    }

    public static void play(int slot)
    {
    }

    public static void stop()
    {
    }
}
