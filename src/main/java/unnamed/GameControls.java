/*
 * Declares the handlers an input-driven screen must supply: raw key and pointer callbacks that
 * take a key code or an x and y position, a set of navigation, menu, view and save actions with no
 * arguments, and a render method that draws into a supplied Graphics.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface GameControls
{
    public abstract void onKeyDown(int key);
    public abstract void onPointerDown(int x, int y);
    public abstract void onPointerDrag(int x, int y);
    public abstract void onPointerUp(int x, int y);
    public abstract void onFire();
    public abstract void moveUp();
    public abstract void moveDown();
    public abstract void moveLeft();
    public abstract void moveRight();
    public abstract void selectNext();
    public abstract void selectPrevious();
    public abstract void confirm();
    public abstract void cancel();
    public abstract void pause();
    public abstract void useItem();
    public abstract void openMenu();
    public abstract void closeMenu();
    public abstract void previousScreen();
    public abstract void nextScreen();
    public abstract void zoomIn();
    public abstract void zoomOut();
    public abstract void resetView();
    public abstract void save();
    public abstract void render(Graphics graphics);
}
