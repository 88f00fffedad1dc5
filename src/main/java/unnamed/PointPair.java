/*
 * Reads a discarded string and then two SpriteData records. The first two frameIndices entries of
 * each record become the start and end coordinates. A read failure is rethrown as a
 * RuntimeException carrying the exception's text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class PointPair {
  public SpriteData start;
  public SpriteData end;
  public int startX;
  public int startY;
  public int endX;
  public int endY;
  public int x;
  public int y;

  public PointPair(DataInputStream stream) {
    try {
      stream.readUTF();
      this.start = new SpriteData(stream);
      this.end = new SpriteData(stream);
      this.startX = this.start.frameIndices[0]; this.startY = this.start.frameIndices[1];
      this.endX = this.end.frameIndices[0]; this.endY = this.end.frameIndices[1];
    } catch (IOException e) {
      throw new RuntimeException(e.toString());
    }
  }
}
