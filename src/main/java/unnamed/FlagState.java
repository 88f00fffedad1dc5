package unnamed;

public final class FlagState {
   public int hits = 0;
   public int misses = 0;
   public int limit;
   public boolean active;
   public boolean dirty;

   /**
    * Starts with zero counts and both flags false; the limit is stored as given, with no range
    * check.
    */
   public FlagState(int limit) {
      this.limit = limit;
      this.active = false;
      this.dirty = false;
   }

   /**
    * Clears counts and flags back to their starting values but leaves limit unchanged.
    */
   public final void reset() {
      this.hits = 0;
      this.misses = 0;
      this.active = false;
      this.dirty = false;
   }
}
