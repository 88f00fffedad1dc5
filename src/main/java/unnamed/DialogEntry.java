/*
 * Holds the title, text, description and numeric value of one dialog entry, all set by the
 * constructor.
 */
package unnamed;

public final class DialogEntry {
	
	public DialogEntry(MenuScreen menu, String title, String text, String description, int value) {
		this.title = title;
		this.text = text;
		this.description = description;
		this.value = value;
	}
	
	public String title, text, description;
	public int value;
	
}
