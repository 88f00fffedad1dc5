/*
 * Callbacks a screen receives from the input layer: index selection; pointer press, drag and
 * release; directional and fire keys with their releases; start and stop; number keys; entering
 * and leaving; and painting.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface InputListener {
   void onIndexSelect(int index);

   void onPointAt(int x, int y);

   void onPointDrag(int x, int y);

   void onPointRelease(int x, int y);

   void onFireReleased();

   void onUp();

   void onLeft();

   void onDown();

   void onRight();

   void onFire();

   void onUpReleased();

   void onLeftReleased();

   void onDownReleased();

   void onRightReleased();

   void onStartPressed();

   void onStopPressed();

   void onKey1();

   void onKey3();

   void onKey7();

   void onKey9();

   void onKey0();

   void onEnter();

   void onLeave();

   void paintHandler(Graphics g);
}
