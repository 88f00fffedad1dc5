/*
 * The key and pointer callbacks the canvas hands to the current handler, one for each event it
 * dispatches (pointer press = setSize, drag = setOffset, release = onSelect with the release point;
 * onReset = right soft key released), and draw for the handler's own layer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface KeyHandler {

   void setLeft(int keyCode);

   void setPosition(int x, int y);

   void setSize(int x, int y);

   void setOffset(int x, int y);

   void onSelect(int x, int y);

   void onStar();

   void onHash();

   void onKey1();

   void onKey3();

   void onKey7();

   void onKey9();

   void onKey0();

   void onSoftLeft();

   void onSoftRight();

   void onUp();

   void onDown();

   void onLeft();

   void onRight();

   void onFire();

   void onUpReleased();

   void onDownReleased();

   void onLeftReleased();

   void onRightReleased();

   void onReset();

   void draw(Graphics g);
}
