package unnamed;

/**
 * A hero name used to log in on this phone, with the time of its last login. The list is kept in
 * the settings record and sent with every login and registration.
 */
public final class SavedLogin
{
    public String name;
    public long time;

    public SavedLogin(String name)
    {
        this(name, System.currentTimeMillis());
    }

    public SavedLogin(String name, long time)
    {
        this.name = name;
        this.time = time;
    }
}
