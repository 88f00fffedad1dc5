/*
 * Contract for objects that draw onto an LCDUI Graphics context and can be updated.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable {
    public void paint(Graphics graphics);

    public void update();
}
