/*
 * Draws signed integers from per-digit PNG images. The images are named by a prefix plus "0" to
 * "9", with "-" for the minus sign. Glyphs are drawn left to right, each advanced by its own image
 * width, so proportional digits line up.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class NumberRenderer {

    public NumberRenderer(String s) {
        img = new Image[11];
        imgSizes = new int[11][2];
        for (int i = 0; i < 10; i++) {
            try {
                img[i] = Image.createImage((new StringBuffer()).append(s).append(Integer.toString(i)).append(".png").toString());
            } catch (Exception exception) {
            }
            // Sizes are read right after loading. If an image failed to load, img[i] is null and
            // this line throws NullPointerException.
            imgSizes[i][0] = img[i].getWidth();
            imgSizes[i][1] = img[i].getHeight();
        }

        try {
            img[10] = Image.createImage((new StringBuffer()).append(s).append("-.png").toString());
        } catch (Exception exception) {
        }
        imgSizes[10][0] = img[10].getWidth();
        imgSizes[10][1] = img[10].getHeight();
    }

    /**
     * i and j are the left/top of the first glyph. Zero is drawn directly, because the digit loop
     * below yields no digits for 0.
     */
    public final void drawNumber(long l, int i, int j, Graphics graphics) {
        int k = i;
        int top = -1;
        if (l == 0L) {
            graphics.drawImage(img[0], k, j, 0);
            return;
        }
        if (l < 0L) {
            graphics.drawImage(img[10], k, j, 0);
            k += imgSizes[10][0];
            l = -l;
        }
        // collect digits, least significant first
        do {
            if (l <= 0L) {
                break;
            }
            int digit = (int) (l % 10L);
            l /= 10L;
            top++;
            digits[top] = digit;
        } while (true);
        for (; top >= 0; top--) {
            graphics.drawImage(img[digits[top]], k, j, 0);
            k += imgSizes[digits[top]][0];
        }
    }

    public Image img[];
    public int imgSizes[][];
    /**
     * Shared by all instances. Nineteen slots cover the digit count of any positive long.
     */
    public static int digits[] = new int[19];
}
