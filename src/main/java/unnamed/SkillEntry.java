/*
 * Holds one skill's display data. The constructor stores level as priority, maxLevel as slot and
 * canUpgrade as visible, along with the name, icon key, enabled flag and cost.
 */
package unnamed;

public final class SkillEntry {
	
	public SkillEntry(MenuScreen menu, String iconKey, String label, boolean enabled, int level, int maxLevel, boolean canUpgrade, int cost) {
		this.name = label;
		this.key = iconKey;
		this.enabled = enabled;
		this.priority = level;
		this.slot = maxLevel;
		this.visible = canUpgrade;
		this.cost = cost;
	}
	
	public String name, key;
	public boolean enabled;
	public int priority, slot;
	public boolean visible;
	public int cost;
	
}
