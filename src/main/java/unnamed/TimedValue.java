/*
 * Pairs a string with a time in milliseconds, which the one-argument constructor takes from
 * System.currentTimeMillis().
 */
package unnamed;

/**
 * Stores a string with a timestamp.
 */

public final class TimedValue {

    public String value;
    public long timeMillis;

    public TimedValue(String value) {

        this.value = "";
        timeMillis = 0L;
        this.value = value;
        timeMillis = System.currentTimeMillis();
    }

    public TimedValue(String value, long timeMillis) {

        this.value = "";
        this.timeMillis = 0L;
        this.value = value;
        this.timeMillis = timeMillis;
    }
}
