/*
 * Declares lifecycle, layout and drawing callbacks with no return values. Cursor, position, size
 * and offset each arrive as a pair of ints, and drawing goes through paint with a MIDP Graphics
 * context. Nothing declared here fixes an order of calls.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface KeyHandler {

   void setMode(int mode);

   void moveCursor(int x, int y);

   void setPosition(int x, int y);

   void setSize(int width, int height);

   void setOffset(int x, int y);

   void reset();

   void start();

   void stop();

   void pause();

   void resume();

   void clear();

   void refresh();

   void update();

   void tick();

   void flush();

   void hide();

   void show();

   void enable();

   void disable();

   void open();

   void close();

   void load();

   void save();

   void init();

   void paint(Graphics g);
}
