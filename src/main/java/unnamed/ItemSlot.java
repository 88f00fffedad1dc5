/*
 * Holds one menu option's label, hint and value range, plus its selection state, which starts
 * unselected with index -1 and no text.
 */
package unnamed;

public final class ItemSlot {
	
	public ItemSlot(MenuScreen menu, String label, String hint, int minValue, int maxValue) {
		this.label = label;
		this.hint = hint;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}
	
	public String label, hint;
	public int minValue, maxValue;
	
	public boolean selected = false;
	public int selectedIndex = -1;
	public String selectedText;
	
}
