/*
 * Plain mutable pair of ints, both starting at zero.
 */
package unnamed;

public final class ScoreSlot {
	public ScoreSlot() { }
	public int first;
	public int second;
}
