/*
 * Holds one menu entry: two texts, enabled and selected flags, a position and an index, all
 * public.
 */
package unnamed;

public final class MenuEntry {
  /**
   * The ActionPanel argument is not kept, and the second string becomes label while the first
   * becomes value.
   */
  public MenuEntry(ActionPanel paramProgressPanel, String paramString1, String paramString2, boolean paramBoolean, int paramInt1, int paramInt2, boolean paramBoolean1, int paramInt3) {
    this.label = paramString2;
    this.value = paramString1;
    this.enabled = paramBoolean;
    this.x = paramInt1;
    this.y = paramInt2;
    this.selected = paramBoolean1;
    this.index = paramInt3;
  }
  
  public String label;
  
  public String value;
  
  public boolean enabled;
  
  public int x;
  
  public int y;
  
  public boolean selected;
  
  public int index;
}
