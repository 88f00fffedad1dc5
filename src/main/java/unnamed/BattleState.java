/*
 * Holds one battle's setup, read from a stream in a fixed order: the player's team id and side,
 * item ids, twenty stats, item uses, keyed entries, energy, income timer, energy freeze and routes.
 * A null stream leaves every field at its default.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class BattleState {

	public int teamId;
	public int teamSide;
	public Vector itemIds = new Vector();
	public int[] stats = new int[20];
	public int itemUses;
	public int maxType = 0;

	public Hashtable entries = new Hashtable();
	public int energy;
	public int incomeTimer = 0;
	public int energyFreezeMs;

	public Vector routes = new Vector();

	public BattleState(Balance balance, DataInputStream stream) throws Exception {
		if(stream != null) {
			this.load(stream);
		}

	}

	private void load(DataInputStream stream) throws Exception {
		// maxType starts at 2 before any entries arrive, so it never falls below 2 however small
		// the entry kinds are.
		this.maxType = 2;
		this.entries.clear();
		// The leading int is read and dropped to stay aligned with the stream.
		stream.readInt();
		this.teamId = stream.readInt();
		this.teamSide = stream.readInt();
		int count = stream.readInt();

		int i;
		for(i = 0; i < count; ++i) {
			this.itemIds.addElement(new Integer(stream.readInt()));
		}

		// Exactly stats.length ints (twenty) follow, with no count in the stream.
		for(i = 0; i < this.stats.length; ++i) {
			this.stats[i] = stream.readInt();
		}

		this.itemUses = stream.readInt();
		count = stream.readInt();

		for(i = 0; i < count; ++i) {
			this.loadEntry(stream);
		}

		stream.readBoolean();
		this.energy = stream.readInt();
		this.incomeTimer = stream.readInt();
		this.energyFreezeMs = stream.readInt();
		// Each route is a short length followed by that many ints.
		short routeCount = stream.readShort();

		for(int r = 0; r < routeCount; ++r) {
			int[] route = new int[stream.readShort()];

			for(int p = 0; p < route.length; ++p) {
				route[p] = stream.readInt();
			}

			this.routes.addElement(route);
		}

	}

	private void loadEntry(DataInputStream stream) throws Exception {
		ItemEntry entry = new ItemEntry(stream);
		this.addEntry(entry);
	}

	/**
	 * Entries are keyed by kind, so a later entry of the same kind replaces the earlier one, while
	 * maxType still keeps the largest kind seen.
	 */
	public final void addEntry(ItemEntry entry) {
		this.maxType = Math.max(this.maxType, entry.kind);
		this.entries.put(new Byte(entry.kind), entry);
	}
}
