/*
 * Plain holder for a motion's type, two x values, a value and a duration, each with its own fresh
 * AnimationState(0).
 */
package unnamed;

public final class TimedMotion {
    public int type;
    public int x1;
    public int x2;
    public int value;
    public int duration;
    public AnimationState state;
    
    public TimedMotion(int i, final int n, final int n2, final int n3, final int n4) {
        this.state = new AnimationState(0);
        this.type = i;
        this.x1 = n;
        this.x2 = n2;
        this.value = n3;
        i = n4;
        this.duration = i;
    }
}
