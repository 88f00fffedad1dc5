/*
 * Reads a header SpriteData, four more SpriteData, then a boolean and an int, and builds a
 * SpriteAnimation from the header. It also overwrites the static cell sizes shared by every
 * SpriteSet with this sprite's frame size.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSet
{
  public SpriteSet(DataInputStream dataInputStream)
  {
    frames = new SpriteData[4];
    images = new Image[4];
    try
    {
      header = new SpriteData(dataInputStream);
      for(int i2 = 0; i2 < frames.length; i2++)
      {
        frames[i2] = new SpriteData(dataInputStream);
        images[i2] = frames[i2].image;
      }

      sprite = new SpriteAnimation(header);
      enabled = dataInputStream.readBoolean();
      value = dataInputStream.readInt();
    }
    catch(IOException ioexception)
    {
      // Before the SpriteAnimation exists, the failure is rethrown. After it, only the last two
      // reads can fail, and enabled and value then keep their defaults.
      if(sprite == null) throw new RuntimeException(ioexception.toString());
    }
    cellWidth = sprite.frameWidth;
    cellHeight = sprite.frameHeight;
    halfCellWidth = cellWidth / 2;
    halfCellHeight = cellHeight / 2;
    centerY = images[0].getHeight() / 2;
    // This centers one cell horizontally in the first image. Example: width 72 and cellWidth 36
    // give 18.
    offsetX = images[0].getWidth() / 2 - cellWidth / 2;
  }

  /**
   * Leaves sprite and images null, and header and the frames entries unset.
   */
  public SpriteSet()
  {
    frames = new SpriteData[4];
    images = new Image[4];
    sprite = null;
    images = null;
  }

  public SpriteData header;
  public SpriteData frames[];
  public SpriteAnimation sprite;
  public Image images[];
  public static int cellWidth = 36;
  public static int cellHeight = 36;
  public static int halfCellWidth = 18;
  public static int halfCellHeight = 18;
  public static int centerY;
  public static int offsetX;
  public int value;
  public boolean enabled;

}
