/*
 * Splash screen that paints the viewport black and centres the cover image when one is loaded.
 * Activation clears the canvas state, registers this screen as pending and then pauses the canvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScreen implements Screen
{
    public final void activate()
    {
        GameClient.gameCanvas.clearState();

        GameClient.gameCanvas.pendingScreen = this;
        GameClient.gameCanvas.setPaused();
    }

    public final void render(Graphics g)
    {
        g.setClip(0, 0, GameClient.viewport.width, GameClient.viewport.height);

        g.setColor(0);
        g.fillRect(0, 0, GameClient.viewport.width, GameClient.viewport.height);

        if (GameClient.effects.coverImage != null)
        {
            // Centres the image, for example a 240-wide viewport and a 100-wide image give x = 70.
            g.drawImage(GameClient.effects.coverImage, GameClient.viewport.width/2-GameClient.effects.coverImage.getWidth()/2, GameClient.viewport.height/2-GameClient.effects.coverImage.getHeight()/2, 0);
        }
    }

    public final void update()
    {
        GameClient.font.update();
    }
}
