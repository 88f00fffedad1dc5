/*
 * Loads eleven glyph images, the digits 0 to 9 plus a minus sign, from a path prefix and draws
 * integers with them as images. The constructor fills the image array and their width/height pairs
 * once; drawNumber then lays glyphs out left to right from a start point, advancing by each
 * glyph's own width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DigitFont {
    
    /**
     * Index i holds the image for digit i; index 10 holds the minus sign.
     */
    public Image[] digits = new Image[11];
    public int[][] digitSizes = new int[11][2];
    
    public DigitFont(String prefix) {
        for(int i = 0; i < 10; ++i) {
            try {
                digits[i] = Image.createImage(prefix + Integer.toString(i) + ".png");
            } catch(final Exception ex) {}
            // Sizes are read right after loading, so each entry pairs width at [0] with height at
            // [1].
            digitSizes[i][0] = digits[i].getWidth();
            digitSizes[i][1] = digits[i].getHeight();
        } // for
        
        try {
            digits[10] = Image.createImage(prefix + "-.png");
        } catch(final Exception ex) {}
        digitSizes[10][0] = digits[10].getWidth();
        digitSizes[10][1] = digits[10].getHeight();
    }
    
    /**
     * Ten slots fit every digit of a positive int, since the largest has ten digits.
     */
    public static int[] digitBuffer = new int[10];
    
    public final void drawNumber(final int n, final int x, final int y, final Graphics g) {
        int curX = x;
        int temp = n;
        int digitIndex = -1;
        if(n == 0) {
            g.drawImage(digits[0], curX, y, 0);
            return;
        }
        if(n < 0) {
            g.drawImage(digits[10], curX, y, 0);
            curX += digitSizes[10][0];
            temp = -temp;
        }
        
        // Digits come out least significant first, e.g. n = -42 stores 2 then 4 with digitIndex
        // ending at 1.
        while(temp > 0) {
            final int digit = temp % 10;
            temp /= 10;
            digitBuffer[++digitIndex] = digit;
        }
        
        // Reading the buffer backwards restores normal order, so -42 draws minus, 4, then 2.
        while(digitIndex >= 0) {
            g.drawImage(digits[digitBuffer[digitIndex]], curX, y, 0);
            curX += digitSizes[digitBuffer[digitIndex]][0];
            --digitIndex;
        }
    }
}
