/*
 * Appends timing lines such as "load 42 ms" to a static log. Each logElapsed measures from the
 * previous restart or logElapsed, then resets the clock.
 */
package unnamed;

import java.util.Vector;

public final class Profiler {

    public Profiler() {
    }

    public static void restart() {
        lastTime = System.currentTimeMillis();
    }

    /**
     * Call restart first; otherwise lastTime is 0 and the first reading is the full epoch time.
     */
    public static void logElapsed(String s) {
        long l = System.currentTimeMillis();
        log.addElement((new StringBuffer()).append(s).append(" ").append(l - lastTime).append(" ms").toString());
        restart();
    }

    public static Vector log = new Vector();
    public static long lastTime;
}
