/*
 * Renders text from a glyph image, where regions[code] holds {start x, end x, y} for each glyph
 * cell, plus optional animated sprites for codes 900 and above. drawString maps each character to
 * such a code. Inline colour markers change the colour: 040d plus a two-character key looked up in
 * colors, 040e plus nine digits giving RGB, and 040f resetting to black. measure and truncate
 * count only visible characters around these markers.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteFont {
    public int cellHeight = 8;
    public int cellWidth = 8;
    public Image image;
    public AnimSprite[] sprites;
    public int[][] regions;
    /**
     * Palette for 040d markers: two-character key to {r, g, b}; a key used in text must be present
     * or drawString fails.
     */
    public static final Hashtable colors = new Hashtable();

    public final void update() {
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i].update();
        }
    }


    /**
     * Counts characters, taking 11 off per RGB marker and 4 per palette marker and clamping at 0;
     * a 20-character text with one RGB marker measures 9.
     */
    public static int measure(String text) {
        int length;
        int i = -1;
        int j = text.length();
        while ((i = text.indexOf('\u040e', i+1)) > -1)
            j -= 11;  // explicit RGB color
        i = -1;
        while ((i = text.indexOf('\u040d', i+1)) > -1)
            j -= 4;  // palette color
        if (j < 0) {
            length = 0;
        } else {
            length = j;
        }
        return length;
    }

    /**
     * Copies characters while counting only visible ones, skipping the 9 digits after an RGB
     * marker and 2 after a palette marker; at maxlen it appends the reset marker and stops, so
     * "abcdef" with maxlen 3 gives abc plus reset.
     */
    public static String truncate(int maxlen, String t) {
        final StringBuffer buf = new StringBuffer();
        final char[] chars = t.toCharArray();
        int l = 0;
        int color = 0;
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            buf.append(c);
            if (color > 0) {
                --color;
            } else if (c == '\u040e') {  // color
                color = 9;
            } else if (c == '\u040d') {
                color = 2;
            } else if (c != '\u040f') {
                l++;
                if (l >= maxlen) {
                    buf.append('\u040f');
                    break;
                }
            }
        }
        return buf.toString();
    }

    /**
     * Reads a length-prefixed image, then lays glyph cells in one row; indices are drawString
     * codes, so 'A' (65-32=33) takes cell 0, 'a' (97-32=65) cell 26 and 0410 (1040-945=95) cell
     * 52. Codes outside the filled ranges keep {0,0,0}, a 1 px glyph.
     */
    public SpriteFont(DataInputStream dis, int size) throws Exception {
        this.cellWidth = size;
        this.cellHeight = size;
        byte[] bytes = new byte[dis.readInt()];
        dis.readFully(bytes);
        this.image = Image.createImage(bytes, 0, bytes.length);
        this.sprites = new AnimSprite[0];
        this.regions = new int[300][3]; // start x, end x, y
        for (int i = 33; i <= 58; i++) { // uppercase
            this.regions[i][0] = (i - 33) * size;
            this.regions[i][1] = size - 1 + (i - 33) * size;
            this.regions[i][2] = 0;
        }
        for (int i = 65; i <= 90; i++) { // lowercase
            this.regions[i][0] = (i - 65 + 26) * size;
            this.regions[i][1] = size - 1 + (i - 65 + 26) * size;
            this.regions[i][2] = 0;
        }
        for (int i = 95; i <= 158; i++) {  // Cyrillic
            this.regions[i][0] = (i - 95 + 2 * 26) * size;
            this.regions[i][1] = size - 1 + (i - 95 + 2 * 26) * size;
            this.regions[i][2] = 0;
        }
        for (int i = 159; i < this.regions.length; i++) {
            this.regions[i][0] = (i - 159 + 116) * size;
            this.regions[i][1] = size - 1 + (i - 159 + 116) * size;
            this.regions[i][2] = 0;
        }
    }

    /**
     * A failed image load is swallowed. Sprites are loaded from spritefilename+i+".png" only when
     * a name is given.
     */
    public SpriteFont(String filename, String spritefilename, int size, boolean line, int interval, int spritecount) {
        this.cellWidth = size;
        this.cellHeight = size;
        try {
            this.image = Image.createImage(filename);
        } catch (Exception e) {
        }
        this.sprites = new AnimSprite[spritefilename == null ? 0 : spritecount];
        for (int i = 0; i < this.sprites.length; i++) {
            this.sprites[i] = new AnimSprite(size, interval, spritefilename + i + ".png");
        }
        // Digit strip: codes 16..25 are '0'..'9' (48-32=16) in cells 0..9, code 11 ('+') is cell
        // 10 and code 13 ('-' or 2013) is cell 11.
        if (line) {
            this.regions = new int[200][3]; // start x, end x, y
            for (int i = 16; i <= 25; i++) {
                this.regions[i][0] = (i - 16) * size;
                this.regions[i][1] = (i - 16) * size + size - 1;
                this.regions[i][2] = 0;
            }
            this.regions[0x0b][0] = 10 * size;
            this.regions[0x0b][1] = 10 * size + size - 1;
            this.regions[0x0b][2] = 0;
            this.regions[0x0d][0] = 11 * size;
            this.regions[0x0d][1] = 11 * size + size - 1;
            this.regions[0x0d][2] = 0;
        } else {
            // Otherwise glyphs fill the image row by row, so index = row × perRow + column.
            int w = this.image.getWidth();
            int h = this.image.getHeight();
            int numperrow = w / size;
            int numrows = h / this.cellHeight;
            this.regions = new int[numperrow * numrows][3];
            int idx = -1;
            for (int j = 0; j < numrows; j++) {
                for (int i = 0; i < numperrow; i++) {
                    this.regions[++idx][0] = i * size;
                    this.regions[idx][1] = i * size + size - 1;
                    this.regions[idx][2] = j * this.cellHeight;
                }
            }
        }
    }

    /**
     * Draws left to right from (x, y), pl being the pen x and xl the pen y; '\r' returns to x and
     * moves down cellHeight + 1. The Graphics colour set by markers is left as is afterwards.
     */
    public final void drawString(Graphics g, String text, int x, int y) {
        int len = text.length();
        int pl = x;
        int xl = y;
        boolean outline = false;
        int ol = 1 + this.cellHeight;
        int ol_height = this.cellHeight;
        int color = -1;
        int gray = 0;
        boolean grayborder = false;
        int drawcount = -1;
        for (int i = 0; i < len; i++) {
            char ch = text.charAt(i);
            if (ch == '\u0401') ch = '\u0415';
            if (ch == '\u040d') {  // color
                final int[] rgb = (int[]) colors.get("" + text.charAt(i + 1) + text.charAt(i + 2));
                color = rgb[0];
                int green = rgb[1];
                int blue = rgb[2];
                i += +2;
                g.setColor(color, green, blue);
            } else if (ch == '\u040e') {
                color = Integer.parseInt("" + text.charAt(i + 1) + text.charAt(i + 2) + text.charAt(i + 3));
                int green = Integer.parseInt("" + text.charAt(i + 4) + text.charAt(i + 5) + text.charAt(i + 6));
                int blue = Integer.parseInt("" + text.charAt(i + 7) + text.charAt(i + 8) + text.charAt(i + 9));
                i += +9;
                g.setColor(color, green, blue);
            } else if (ch == '\u040f') {
                color = -1;
                g.setColor(0x000000);
            } else {
                ++drawcount;
                if (ch == '\r') {
                    pl = x;
                    xl += ol;
                    continue;
                }

                // Printable ASCII minus 32; 0410..044f minus 945 (95..158); 0259..0383 minus 442;
                // 0384..040c kept as is (900+, sprites); 0451 to 132; 2013 to 13; anything else to
                // 0, the space.
                int chp = (ch >= ' ' && ch <= '~') ? (ch - ' ') : (ch >= '\u0410' && ch <= '\u044f') ? (ch - 945) : (ch >= '\u0259' && ch <= '\u0383') ? (ch - 442) : ch >= '\u0384' && ch <= '\u040c' ? ch : ch == '\u0451' ? 0x84 : ch == '\u2013' ? 13 : 0;
                if (chp >= 900) {
                    // Codes with no region or sprite are skipped without moving the pen.
                    if (chp - 900 > this.sprites.length - 1) continue;
                } else if (chp > this.regions.length - 1) continue;
                int w = chp >= 900 ? this.cellWidth : this.regions[chp][1] - this.regions[chp][0] + 1;
                // Inside a coloured run the glyph cell is filled first, widened 1 px left for the
                // first glyph, so the text appears highlighted.
                if (color > -1) {  // if drawing highlighted text
                    g.fillRect(pl - (drawcount == 0 ? 1 : 0), xl, w + 1 + (drawcount == 0 ? 1 : 0), ol_height);
                } else if (i <= len - 2) { // if not last character
                    // Before a marker, a 1 px column in the new colour is drawn at the glyph's
                    // right edge so the coming highlight starts flush.
                    char ch2 = text.charAt(i + 1);
                    if (ch2 == '\u040d') {
                        final int[] rgb = (int[]) colors.get("" + text.charAt(i + 2) + text.charAt(i + 3));
                        g.setColor(rgb[0], rgb[1], rgb[2]);
                        g.fillRect(pl + w - 1, xl, 1, ol_height);
                    } else if (ch2 == '\u040e') {
                        g.setColor(Integer.parseInt("" + text.charAt(i + 2) + text.charAt(i + 3) + text.charAt(i + 4)), Integer.parseInt("" + text.charAt(i + 5) + text.charAt(i + 6) + text.charAt(i + 7)), Integer.parseInt("" + text.charAt(i + 8) + text.charAt(i + 9) + text.charAt(i + 10)));
                        g.fillRect(pl + w - 1, xl, 1, ol_height);
                    }
                }
                if (chp >= 900) {
                    this.sprites[chp - 900].draw(g, pl, xl);
                } else {
                    g.drawRegion(this.image, this.regions[chp][0], this.regions[chp][2], w, ol_height, 0, pl, xl, Graphics.LEFT | Graphics.TOP);
                }
                pl += w;
            }
        }
    }
}
