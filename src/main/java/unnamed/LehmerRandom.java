/*
 * Pseudo-random generator using the Lehmer multiplier 48271 with Schrage's decomposition, which
 * keeps products inside long range.
 */
package unnamed;

public final class LehmerRandom {
    
    public long seed;
    public static long quotient;
    public static long remainder;
    
    public LehmerRandom(final long seed) {
        this.seed = seed;
        quotient = 44488;
        remainder = 3399;
    }
    
    public final long next(final long upperBound) {
        final long hi = seed / quotient;
        final long lo = seed % quotient;
        final long test = 48271 * lo - remainder * hi;
        seed = test > 0?
                test :
                test + 0x7FFFFFFF;
        // Scales the new seed into the range from 0 up to upperBound.
        return seed * upperBound / 0x7FFFFFFF;
    }
}
