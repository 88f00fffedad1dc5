/*
 * A map object, either empty or read from a stream; its bounds and draw offsets are copied from
 * the ImageInfo it reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapObject2
{
  /**
   * An empty object starts visible with zero size.
   */
  public MapObject2()
  {
    height = 0;
    width = 0;
    visible = true;
  }
  /**
   * frameIndices holds left, top, width and height. A frameCount of 40 and totalHeight of 30 give
   * offsets of -20 and -30.
   */
  public MapObject2(DataInputStream datainputstream)
  {
    height = 0;
    width = 0;
    visible = true;
    try
    {
      // The leading string is read only to skip it.
      datainputstream.readUTF();
      visible = datainputstream.readBoolean();
      shape = new ImageInfo(datainputstream);
      left = shape.frameIndices[0];
      top = shape.frameIndices[1];
      width = shape.frameIndices[2];
      height = shape.frameIndices[3];
      offsetX = -shape.frameCount / 2;
      offsetY = -shape.totalHeight;
    }
    catch(IOException ioexception) {
      // Read errors become an unchecked exception, so callers need not declare IOException.
      throw new RuntimeException(ioexception.toString());
    }
  }
  public ImageInfo shape;
  public boolean visible;
  public int left;
  public int top;
  public int height;
  public int width;
  public int offsetX;
  public int offsetY;
}
