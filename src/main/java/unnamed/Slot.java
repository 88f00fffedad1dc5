/*
 * Holds one user's playback position in a shared animated sprite: frame index, elapsed time and a
 * finished flag; the constructor argument is unused.
 */
package unnamed;

public final class Slot {
    public int frameIndex;
    public int elapsed;
    public boolean finished;

    public Slot(int i) {
        this.frameIndex = 0;
        this.elapsed = 0;
        this.finished = false;
    }

    public final void reset() {
        this.frameIndex = 0;
        this.elapsed = 0;
        this.finished = false;
    }
}
