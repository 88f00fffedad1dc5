/*
 * Plain holder for one list row, with every field public and set by the constructor. The owner
 * argument is not stored.
 */
package unnamed;

public final class Entry {

    public Entry(GameCanvas2 owner, String label, String name, boolean enabled, int value, int count, boolean selected, int index) {
        this.name = name;
        this.label = label;
        this.enabled = enabled;
        this.value = value;
        this.count = count;
        this.selected = selected;
        this.index = index;
    }

    public String name;
    public String label;
    public boolean enabled;
    public int value;
    public int count;
    public boolean selected;
    public int index;
}
