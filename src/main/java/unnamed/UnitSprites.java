/*
 * Holds unit definitions read from the game data stream, together with the shared sprites used to
 * draw units. loadUnits fills the static units table in stream order and grows it as needed, and
 * loadImages loads the shadow, body and status icons. drawUnit combines a unit's shadow, optional
 * item frame and body image at a screen position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class UnitSprites
{

  public String name;
  public String description;
  public int power;

  public boolean[] flags = new boolean[4];
  /**
   * Each record in the stream holds the name, description and power, then these 18 ints, then the
   * 4 booleans in flags.
   */
  public int[] stats = new int[18];

  public static Image bodyImage;
  public static Image grayUnitImage;
  
  public static Image poisonImage; // Иконка отравления
  public static Image horrorImage; // Иконка ужаса
  public static Image paralyzeImage; // Иконка паралича

  public static UnitSprites[] units;
  public static Image shadowImage;
  public static int unitCount;

  static
  {
    // Default count, used until loadUnits replaces it with the value read from the stream.
    unitCount = 12;
  }

  public static void loadUnits()
  {
    try
    {
      unitCount = Game.inputStream.readInt();
      // The table starts with at most 16 slots and grows inside the loop only when index i reaches
      // its length.
      units = new UnitSprites[Math.min(unitCount, 16)];
      for(int i = 0; i < unitCount; i++)
      {
        Game.loadingScreen.setStatus((new StringBuffer()).append("Юнит\r").append(i).append("/").append(unitCount).toString());
        if(i == units.length)
          units = growUnits(units, unitCount);
        units[i] = new UnitSprites();
        units[i].name = Game.inputStream.readUTF();
        units[i].description = Game.inputStream.readUTF();
        units[i].power = Game.inputStream.readInt();
        for(int j = 0; j < units[i].stats.length; j++)
          units[i].stats[j] = Game.inputStream.readInt();

        for(int j = 0; j < units[i].flags.length; j++)
          units[i].flags[j] = Game.inputStream.readBoolean();
      }

    }
    catch(Exception exception)
    {
      // On any read failure, unitCount is lowered to the table's length, so loops bounded by it
      // stay inside the array.
      if(units != null && unitCount > units.length)
        unitCount = units.length;
    }
  }

  private static UnitSprites[] growUnits(UnitSprites[] current, int count)
  {
    // The table grows by the smaller of its current length and the remaining count, but by at
    // least 16, and is capped at count: 16 slots for 40 units become 32, then 32 become 40.
    int length = current.length + Math.max(16, Math.min(current.length, count - current.length));
    UnitSprites[] larger = new UnitSprites[Math.min(length, count)];
    System.arraycopy(current, 0, larger, 0, current.length);
    return larger;
  }

  public static void loadImages()
  {
    try
    { 
    	shadowImage = Image.createImage("/Data/All/Shadow.png");
      bodyImage = Image.createImage("/Data/All/DBody.png");
      grayUnitImage = Image.createImage("/Data/All/GrayUnit.png");
      poisonImage = Image.createImage("/Data/All/Poison.png");
      paralyzeImage = Image.createImage("/Data/All/Paralize.png");
      horrorImage = Image.createImage("/Data/All/Horror.png");
    }
    catch(Exception ex) { }
  }

  public static void drawUnit(Graphics g, int x, int y, int itemId, int unitId, boolean flag, int movement, int bodyOffset)
  {
  	// The shadow is drawn first, 8 pixels left and 3 up, so the body is painted over it.
  	g.drawImage(shadowImage, x-8, y-3, 0);
    // With an item, the item frame is drawn at its own origin and the body is placed at the item's
    // frameX and frameY anchor. flag selects the mirrored image and offsets, movement shifts both
    // images, and bodyOffset shifts only the body.
    if(itemId > -1)
    {
      g.drawImage(Game.itemFrames[itemId].image, x + Game.itemFrames[itemId].originX, (y + Game.itemFrames[itemId].originY) + movement, 0);
      if(flag)
        g.drawImage(Game.unitFrames[unitId].mirroredImage, (x + Game.itemFrames[itemId].frameX) + Game.unitFrames[unitId].mirroredOffsetX, y + Game.itemFrames[itemId].frameY + Game.unitFrames[unitId].mirroredOffsetY + bodyOffset + movement, 0);
      else
        g.drawImage(Game.unitFrames[unitId].normalImage, (x + Game.itemFrames[itemId].frameX) + Game.unitFrames[unitId].normalOffsetX, y + Game.itemFrames[itemId].frameY + Game.unitFrames[unitId].normalOffsetY + bodyOffset + movement, 0);
    }
    else
    if(flag)
      g.drawImage(Game.unitFrames[unitId].mirroredImage, x + Game.unitFrames[unitId].mirroredOffsetX, y + Game.unitFrames[unitId].mirroredOffsetY + bodyOffset + movement, 0);
    else
      g.drawImage(Game.unitFrames[unitId].normalImage, x + Game.unitFrames[unitId].normalOffsetX, y + Game.unitFrames[unitId].normalOffsetY + bodyOffset + movement, 0);
  }
}
