/*
 * Reads one animation entry from a stream. A length-prefixed image blob, together with its mode
 * and parameter, becomes a FrameAnimation, and playback settings follow it. The frame width of
 * that animation sets size and halfSize.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ImageEntry {
   public boolean mirror;
   public boolean loop;
   public int loopStart;
   public int frameCount;
   public int duration;
   public int size;
   public int delay;
   public int halfSize;
   public boolean reversed;
   public FrameAnimation data;

   public ImageEntry(DataInputStream stream, int index) {
      try {
         byte[] bytes = new byte[stream.readInt()];
         stream.readFully(bytes);
         int mode = stream.readInt();
         int param = stream.readInt();
         this.data = new FrameAnimation(bytes, mode, param);
         this.reversed = mode != 1;
         this.frameCount = stream.readInt();
         this.delay = stream.readInt();
         // One int in the record is read and discarded, which keeps the later fields aligned with
         // the stream.
         stream.readInt();
         this.loopStart = stream.readInt();
         this.loop = stream.readBoolean();
         this.mirror = stream.readBoolean();
         this.duration = stream.readInt();
      } catch (IOException e) {
         // Once the animation exists, a later read failure leaves the remaining fields at their
         // defaults instead of failing.
         if (this.data == null) throw new RuntimeException(e.toString());
      }

      this.size = this.data.frameWidth;
      this.halfSize = this.size / 2;
   }
}
