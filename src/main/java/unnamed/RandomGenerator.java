/*
 * next steps the seed and scales it into 0 up to l1.
 */
package unnamed;

// Linear congruential generator (multiplier 48271, modulus 2^31 - 1) computed without overflow
public final class RandomGenerator
{
  public RandomGenerator(long l1)
  {
    seed = l1;
    // 2147483647 = 48271 × 44488 + 3399, so these are quotient and remainder.
    modulus = 44488L;
    multiplier = 3399L;
  }

  public final long next(long l1)
  {
    long l2 = 48271L * (seed % modulus) - multiplier * (seed / modulus);
    seed = l2 <= 0L ? l2 + 0x7fffffffL : l2;
    return (seed * l1) / 0x7fffffffL;
  }

  public long seed;
  public static long modulus;
  public static long multiplier;
}
