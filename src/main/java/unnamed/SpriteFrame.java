/*
 * Reads one animation frame from a stream: a skipped UTF string, a length-prefixed encoded image,
 * then delay and flags. Read errors are rethrown as `RuntimeException`.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteFrame {

   public Image image;
   public int delay;
   public int flags;
   public int offsetX;
   public int offsetY;


   public SpriteFrame(DataInputStream stream, int index) {
      try {
         stream.readUTF();
         byte[] data = new byte[stream.readInt()];
         stream.readFully(data);
         this.image = Image.createImage(data, 0, data.length);
         this.delay = stream.readInt();
         this.flags = stream.readInt();
         // The offsets place the frame's bottom-center at the draw point; a 20x30 image gets -10
         // and -30.
         this.offsetX = -this.image.getWidth() / 2;
         this.offsetY = -this.image.getHeight();
      } catch (IOException e) {
         throw new RuntimeException(e.toString());
      }

   }

}
