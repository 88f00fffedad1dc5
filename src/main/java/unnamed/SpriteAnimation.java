/*
 * Animates a horizontal strip of equal-width frames in one image by turning accumulated
 * Timer.deltaTime into frame steps. update and drawFrame use this object's own elapsed and
 * frameIndex. updateState and updateOnce instead advance an external Animator against this strip's
 * frameTime and frameCount, so one strip can drive several Animators, which drawState then draws.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimation
{
  public SpriteAnimation(int i1, int i2, String s)
  {
    try
    {
      image = Image.createImage(s);
    }
    catch(Exception exception) { throw new RuntimeException(exception.toString()); }
    frameWidth = i1;
    frameHeight = image.getHeight();
    // Example: a 120-px-wide image with 30-px frames gives 4 frames, and any leftover width is
    // dropped.
    frameCount = image.getWidth() / frameWidth;
    frameTime = i2;
    elapsed = 0;
    frameIndex = 0;
    wrapped = false;
    x = 0;
    y = 0;
    totalWidth = image.getWidth();
    totalHeight = image.getHeight();
  }

  /**
   * The strip region starts at offsetX, offsetY in the shared image, and the rows value is used as
   * the frame time.
   */
  public SpriteAnimation(SpriteData spriteData)
  {
    image = spriteData.image;
    x = spriteData.offsetX;
    y = spriteData.offsetY;
    totalWidth = spriteData.sheetWidth;
    totalHeight = spriteData.sheetHeight;
    frameWidth = totalWidth / spriteData.columns;
    frameHeight = totalHeight;
    frameCount = spriteData.columns;
    frameTime = spriteData.rows;
    elapsed = 0;
    frameIndex = 0;
    wrapped = false;
  }

  public final void update()
  {
    SpriteAnimation spriteAnimation = this;
    int i1;
    // Each pass takes off one frameTime, so a large delta advances several frames and the rest
    // carries over. Example: frameTime 100, elapsed 80, delta 150 gives 230, two steps, and
    // elapsed 30. wrapped becomes true on any step and is never cleared here.
    for(i1 = (int)(spriteAnimation.elapsed + Timer.deltaTime); (spriteAnimation.elapsed = i1) >= frameTime; i1 -= frameTime)
    {
      frameIndex++;
      wrapped = true;
      if(frameIndex >= frameCount)
        frameIndex -= frameCount;
      spriteAnimation = this;
    }

  }

  public final void updateState(Animator animation)
  {
    Animator animation2 = animation;
    int i1;
    // Same stepping as update, but passing the last frame also sets the Animator's ended flag
    // before wrapping back.
    for(i1 = (int)(animation2.elapsed + Timer.deltaTime); (animation2.elapsed = i1) >= frameTime; i1 -= frameTime)
    {
      animation2.frameIndex++;
      animation2.wrapped = true;
      if(animation2.frameIndex >= frameCount)
      {
        animation2.ended = true;
        animation2.frameIndex -= frameCount;
      }
      animation2 = animation;
    }

  }

  public final void updateOnce(Animator animation)
  {
    // elapsed grows even after the end, but frames then stop. Once the end is reached, frameIndex
    // is held on the last frame while the loop drains elapsed below frameTime.
    animation.elapsed += Timer.deltaTime;
    if(animation.ended)
      return;
    for(; animation.elapsed >= frameTime; animation.elapsed -= frameTime)
    {
      animation.frameIndex++;
      animation.wrapped = true;
      if(animation.frameIndex >= frameCount)
      {
        animation.ended = true;
        animation.frameIndex = frameCount - 1;
      }
    }

  }

  public final void drawFrame(Graphics graphics, int i1, int i2)
  {
    // Math.min keeps the index on the last frame, and the source x is x + index × frameWidth.
    graphics.drawRegion(image, x + Math.min(frameCount - 1, frameIndex) * frameWidth, y, frameWidth, frameHeight, 0, i1, i2, 0);
  }

  /**
   * Draws the frame given by i1 rather than a stored index, clamped the same way.
   */
  public final void drawFrameAt(Graphics graphics, int i1, int i2, int i3)
  {
    graphics.drawRegion(image, x + Math.min(frameCount - 1, i1) * frameWidth, y, frameWidth, frameHeight, 0, i2, i3, 0);
  }

  public final void drawState(Graphics graphics, Animator animation, int i1, int i2)
  {
    graphics.drawRegion(image, x + Math.min(frameCount - 1, animation.frameIndex) * frameWidth, y, frameWidth, frameHeight, 0, i1, i2, 0);
  }

  public int frameWidth;
  public int frameHeight;
  public int frameCount;
  public int frameTime;
  public int elapsed;
  public int frameIndex;
  public boolean wrapped;
  public int x;
  public int y;
  public int totalWidth;
  public int totalHeight;
  public Image image;
}
