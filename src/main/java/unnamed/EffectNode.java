/*
 * A doubly linked list node carrying ordering fields. precedes ranks higher cost first and breaks
 * ties by higher order; e.g. cost 5 precedes cost 3, equal costs with orders 2 and 1 give true,
 * and identical values give false.
 */
package unnamed;

public final class EffectNode {

   public EffectNode next = null;
   public EffectNode prev = null;
   public short order;
   public short row;
   public short column;
   public short depth;
   public short cost;


   public EffectNode() {
   }

   public EffectNode(short order, short row, short column, short depth, short cost) {
      this.order = order;
      this.row = row;
      this.column = column;
      this.depth = depth;
      this.cost = cost;
   }

   public final boolean precedes(EffectNode other) {
      return this.cost > other.cost?true:this.cost == other.cost && this.order > other.order;
   }
}
