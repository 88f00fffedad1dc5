/*
 * A screen with an update step and a render step that draws onto a Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Screen {

  public abstract void update();

  public abstract void render(Graphics g);
}
