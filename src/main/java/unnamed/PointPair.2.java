package unnamed;

public final class PointPair {
    public int x;
    public int y;
}
