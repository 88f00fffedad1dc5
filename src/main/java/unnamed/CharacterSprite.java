/*
 * Reads a character record from a stream: a name, twelve image entries each wrapped in an
 * animation object, one discarded int, a score, a difficulty byte, a length-prefixed int array and
 * a title. All parsing happens in the constructor. A failure part-way is thrown on as a
 * RuntimeException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class CharacterSprite {

   /**
    * Twelve identical rows of nine values each.
    */
   public static final int[][] layerOrders = new int[][]{{-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}, {-1, 1, 7, 3, 5, 2, 4, 6, 0}};
   public static final int[] groupA = new int[]{0, 1, 2, 2, 2, 3, 0, 0};
   public static final int[] groupB = new int[]{4, 5, 6, 6, 6, 7, 4, 4};
   public static final int[] groupC = new int[]{8, 9, 10, 10, 10, 11, 8, 8};
   /**
    * Parallel to items: slots[i] is always built from items[i], so both arrays are filled in the
    * same pass.
    */
   public AnimSprite[] slots = new AnimSprite[12];
   public ImageInfo[] items = new ImageInfo[12];
   public String name;
   public String title;
   public int score;
   public int difficulty = 1;
   public int[] flags;


   public CharacterSprite(DataInputStream data) {
      try {
         this.name = data.readUTF();

         int i;
         for(i = 0; i < this.items.length; ++i) {
            this.items[i] = new ImageInfo(data);
            this.slots[i] = new AnimSprite(this.items[i]);
         }

         data.readInt();
         this.score = data.readInt();
         // readByte is signed, so difficulty can be anything from -128 to 127.
         this.difficulty = data.readByte();
         // The count int is read before the values, so the stream must hold the length ahead of
         // the ints.
         this.flags = readInts(data, data.readInt());
         this.title = data.readUTF();
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }
   }

   private static int[] readInts(DataInputStream data, int count) throws IOException {
      if(count < 0) {
         throw new IOException("Negative count: " + count);
      }

      // Capacity starts at no more than 1024 and doubles as needed, so a large claimed count
      // allocates only as values actually arrive; e.g. count 3000 grows 1024, 2048, then 3000. A
      // negative count throws.
      int[] values = new int[Math.min(count, 1024)];

      for(int i = 0; i < count; ++i) {
         if(i == values.length) {
            int[] grown = new int[(int)Math.min((long)count, (long)values.length * 2L)];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
         }

         values[i] = data.readInt();
      }

      return values;
   }
}
