/*
 * A position with a two-component velocity starting at zero. directionCode gives 1 for a positive
 * first component, 5 for a negative one and 0 for zero, ignoring the second component.
 */
package unnamed;

public class Placeable {

   public int[] velocity = new int[2];
   public int posX;
   public int posY;


   public Placeable(int x, int y) {
      this.posX = x;
      this.posY = y;
      this.velocity[0] = 0;
      this.velocity[1] = 0;
   }

   public static int directionCode(int[] vector) {
      byte direction = 0;
      if(vector[0] > 0) {
         direction = 1;
      } else if(vector[0] < 0) {
         direction = 5;
      }

      return direction;
   }
}
