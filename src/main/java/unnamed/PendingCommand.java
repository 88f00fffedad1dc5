/*
 * Holds a rectangle given by its left, top, right and bottom edges, a layer number, and a Slot
 * built with 0 for each instance; the constructor takes left, top, right, bottom, layer in that
 * order.
 */
package unnamed;

public final class PendingCommand {
   public int layer;
   public int right;
   public int top;
   public int left;
   public int bottom;
   public Slot anchor = new Slot(0);


   public PendingCommand(int left, int top, int right, int bottom, int layer) {
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.layer = layer;
   }
}
