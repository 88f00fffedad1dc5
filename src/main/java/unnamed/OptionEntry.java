/*
 * Plain holder for one menu option: its label and hint text, enabled and selected flags, screen
 * position, and position index.
 */
package unnamed;

public final class OptionEntry {
    
    public String label;
    public String hint;
    public boolean enabled;
    public int x;
    public int y;
    public boolean selected;
    public int index;
    
    /**
     * The hint comes before the label in the parameter list, unlike the field order.
     */
    public OptionEntry(final String hint, final String label, final boolean enabled, final int x, final int y, final boolean selected, final int index) {
        this.label = label;
        this.hint = hint;
        this.enabled = enabled;
        this.x = x;
        this.y = y;
        this.selected = selected;
        this.index = index;
    }
        
}
