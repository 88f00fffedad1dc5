/*
 * Decodes one effect record: a type byte and a time int, then a type-specific payload into the
 * matching subset of fields. Fields for other types keep their defaults: null, frame -1, or zero.
 * Nested records are parsed in place by the Beam, Creature and ItemEntry constructors from
 * the same stream, so each consumes its own bytes before the next read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EffectData {

   public byte type;
   public int time;
   public int left;
   public int top;
   public int right;
   public int bottom;
   public boolean flipped;
   public int[] offset = new int[2];
   public Beam beam = null;
   public int frame = -1;
   public int sourceX;
   public int sourceY;
   public long timeA;
   public long timeB;
   public long timeC;
   public int speed;
   public int duration;
   public int[] range = new int[2];
   public int delay;
   public int[] scale = new int[2];
   public int repeat;
   public byte easing;
   public int startX;
   public int startY;
   public int damageUid;
   public int damageMs;
   public int healUid;
   public int healMs;
   public int pause;
   public int soundId;
   public long delayA;
   public long delayB;
   public long delayC;
   public int[] path = null;
   public Creature shape = null;
   public int hitX;
   public int hitY;
   public int itemOwnerId;
   public ItemEntry item = null;
   public int formUid;
   public Creature form;


   /**
    * A null stream leaves an empty record with only the field defaults.
    */
   public EffectData(DataInputStream stream) throws Exception {
      if(stream != null) {
         this.read(stream);
      }

   }

   // The fields that follow the header depend on the type byte.
   private void read(DataInputStream stream) throws Exception {
      this.type = stream.readByte();
      this.time = stream.readInt();
      // Types outside 0 to 13 read nothing past the time, so any payload they carry stays unread
      // in the stream.
      switch(this.type) {
      // Reads 25 bytes: four edge ints, one flag byte and two offset ints.
      case 0:
         this.left = stream.readInt();
         this.top = stream.readInt();
         this.right = stream.readInt();
         this.bottom = stream.readInt();
         this.flipped = stream.readBoolean();
         this.offset[0] = stream.readInt();
         this.offset[1] = stream.readInt();
         return;
      case 1:
         this.beam = new Beam(stream);
         this.frame = stream.readInt();
         return;
      case 2:
         // Reads 65 bytes: two ints, three longs, seven ints and one easing byte.
         this.sourceX = stream.readInt();
         this.sourceY = stream.readInt();
         this.timeA = stream.readLong();
         this.timeB = stream.readLong();
         this.timeC = stream.readLong();
         this.speed = stream.readInt();
         this.duration = stream.readInt();
         this.range[0] = stream.readInt();
         this.range[1] = stream.readInt();
         this.delay = stream.readInt();
         this.scale[0] = stream.readInt();
         this.scale[1] = stream.readInt();
         this.repeat = stream.readInt();
         this.easing = stream.readByte();
         return;
      case 3:
         this.startX = stream.readInt();
         this.startY = stream.readInt();
         return;
      case 4:
         this.pause = stream.readInt();
         return;
      case 5:
         // The first int is dropped; the second is the count of path ints that follow.
         stream.readInt();
         this.path = readInts(stream, stream.readInt());
         return;
      case 6:
         stream.readInt();
         return;
      case 7:
         this.shape = new Creature(stream);
         return;
      case 8:
         this.hitX = stream.readInt();
         this.hitY = stream.readInt();
         return;
      case 9:
         this.soundId = stream.readInt();
         this.delayA = stream.readLong();
         this.delayB = stream.readLong();
         this.delayC = stream.readLong();
         return;
      case 10:
         this.damageUid = stream.readInt();
         this.damageMs = stream.readInt();
         return;
      case 11:
         this.healUid = stream.readInt();
         this.healMs = stream.readInt();
         return;
      // Falls through into the default's break, so parsing ends after the ItemEntry; case 13,
      // written after default, is still matched by value.
      case 12:
         this.itemOwnerId = stream.readInt();
         this.item = new ItemEntry(stream);
      default:
         break;
      case 13:
         this.formUid = stream.readInt();
         this.form = new Creature(stream);
      }

   }

   /**
    * Grows by doubling from at most 1024, e.g. count 5000 goes 1024, 2048, 4096, then 5000; a
    * negative count throws out of the constructor.
    */
   private static int[] readInts(DataInputStream stream, int count) throws IOException {
      if(count < 0) {
         throw new IOException("Negative count: " + count);
      }

      int[] values = new int[Math.min(count, 1024)];

      for(int i = 0; i < count; ++i) {
         if(i == values.length) {
            int[] grown = new int[(int)Math.min((long)count, (long)values.length * 2L)];
            System.arraycopy(values, 0, grown, 0, values.length);
            values = grown;
         }

         values[i] = stream.readInt();
      }

      return values;
   }
}
