/*
 * Reads one sprite record from a binary stream in a fixed order: an image name (UTF, resolved by
 * ImageLoader), six ints, then an int array prefixed by its count. The order must match how the
 * stream was written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteData
{
  public SpriteData(DataInputStream dataInputStream) throws IOException
  {
    image = ImageLoader.getImage(dataInputStream.readUTF());
    offsetX = dataInputStream.readInt();
    offsetY = dataInputStream.readInt();
    sheetWidth = dataInputStream.readInt();
    sheetHeight = dataInputStream.readInt();
    columns = dataInputStream.readInt();
    rows = dataInputStream.readInt();
    // This is the width of one frame, and a columns value of 0 would throw ArithmeticException.
    frameSize = sheetWidth / columns;
    // The count comes first, then that many ints.
    frameIndices = new int[dataInputStream.readInt()];
    for(int i2 = 0; i2 < frameIndices.length; i2++)
      frameIndices[i2] = dataInputStream.readInt();

  }

  public Image image;
  public int offsetX;
  public int offsetY;
  public int sheetWidth;
  public int sheetHeight;
  public int columns;
  public int rows;
  public int frameSize;
  public int frameIndices[];
}
