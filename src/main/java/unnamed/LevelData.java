/*
 * Parses one level record into fields and a ten-slot animation table. Six animations are decoded
 * from the stream, and each goes into its slot along with that slot's parameter. The other four
 * slots then reuse existing entries, so every slot is filled once construction succeeds. Any read
 * or decode failure is rethrown as an unchecked exception.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Level record in stream order: name, five ints, ten animation parameters, six length-prefixed
 * animation blobs, an id list, then a description.
 */
public final class LevelData {
   public int version;
   public int rows;
   public int cols;
   public String name;
   public int flags;
   public int speed;
   public FrameAnimation[] levels;
   public int[] extraIds;
   public String description;
   /**
    * Target slots for the six blobs, in read order. For example, the third blob goes to slot 3 and
    * uses animationParams[3].
    */
   public static final int[] SOURCE_INDEXES = new int[]{0, 1, 3, 5, 8, 9};

   public LevelData(DataInputStream stream) {
      this.levels = new FrameAnimation[10];

      try {
         this.name = stream.readUTF();
         this.version = stream.readInt();
         this.rows = stream.readInt();
         this.cols = stream.readInt();
         this.flags = stream.readInt();
         this.speed = stream.readInt();
         int[] animationParams = new int[10];

         for(int i = 0; i < 10; ++i) {
            animationParams[i] = stream.readInt();
         }

         byte[] data;
         for(int i = 0; i < 6; ++i) {
            data = new byte[stream.readInt()];
            stream.readFully(data);
            this.levels[SOURCE_INDEXES[i]] = new FrameAnimation(this.version, data, animationParams[SOURCE_INDEXES[i]]);
         }

         this.extraIds = new int[stream.readInt()];

         for(int i = 0; i < this.extraIds.length; ++i) {
            this.extraIds[i] = stream.readInt();
         }

         // Slots 6 and 7 share the object in slot 0, and slots 2 and 4 share the object in slot 3.
         this.levels[6] = this.levels[0];
         this.levels[7] = this.levels[0];
         this.levels[2] = this.levels[3];
         this.levels[4] = this.levels[3];
         this.description = stream.readUTF();
      } catch (Exception e) {
         throw new RuntimeException(e.toString());
      }

   }
}
