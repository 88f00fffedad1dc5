package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
  public Image sheet;
  public int[][] glyphRects;
  public SpriteAnimation[] animations;
  public int cellWidth = 8;
  public int cellHeight = 8;
  public static final Hashtable colorCodes = new Hashtable();

  /**
   * Counts characters, then subtracts 11 for each char code 1038 (the explicit-colour marker in
   * drawText) and 4 for each code 1037 (the named-colour marker). The result is a character count,
   * not pixels; PatrolEnemy multiplies it by a digit width. A negative total is clamped to 0: for
   * example, a 3-char string holding one 1037 gives 3 - 4 = -1, which returns 0.
   */
  public static int measureWidth(String text) {
    int length = text.length();
    int index = -1;
    while ((index = text.indexOf(1038, index + 1)) > -1) length -= 11;
    index = -1;
    while ((index = text.indexOf(1037, index + 1)) > -1) length -= 4;
    if (length < 0) return 0; else return length;
  }

  /**
   * Cells are square, with cellSize used for both sides. A failed image load is swallowed and
   * leaves sheet null, which the grid path further down needs to be set.
   */
  public BitmapFont(String imagePath, String animPrefix, int cellSize, boolean digitsOnly, int frameDelay) {
    this.cellWidth = cellSize;
    this.cellHeight = cellSize;
    try { this.sheet = Image.createImage(imagePath); } catch (Exception exception) { }
    int count = 0;
    if (animPrefix != null) {
      InputStream probe;
      // Counts consecutive resources animPrefix0.png, animPrefix1.png and so on, stopping at the
      // first one missing. Each stream is opened only to test that it exists and is closed
      // straight away.
      while ((probe = this.getClass().getResourceAsStream(new StringBuffer().append(animPrefix).append(count).append(".png").toString())) != null) {
        try { probe.close(); } catch (IOException exception) { }
        count++;
      }
    }
    this.animations = new SpriteAnimation[count];
    for (int i = 0; i < this.animations.length; i++)
      this.animations[i] = new SpriteAnimation(cellSize, frameDelay, new StringBuffer().append(animPrefix).append(i).append(".png").toString());
    // Digit layout: indices 16..25, which drawText produces for '0'..'9' (48 - 32 = 16), map to
    // sheet columns 0..9. Index 11 ('+') maps to column 10, and index 13 ('-' and the en dash) to
    // column 11. Every other row stays all zeros, so it draws as a 1-pixel-wide slice at the sheet
    // origin.
    if (digitsOnly) {
      this.glyphRects = new int[200][3];
      for (int i = 16; i <= 25; i++) {
        this.glyphRects[i][0] = (i - 16) * this.cellWidth;
        this.glyphRects[i][1] = (i - 16) * this.cellWidth + this.cellWidth - 1;
        this.glyphRects[i][2] = 0;
      }
      this.glyphRects[11][0] = 10 * this.cellWidth;
      this.glyphRects[11][1] = 10 * this.cellWidth + this.cellWidth - 1;
      this.glyphRects[11][2] = 0;
      this.glyphRects[13][0] = 11 * this.cellWidth;
      this.glyphRects[13][1] = 11 * this.cellWidth + this.cellWidth - 1;
      this.glyphRects[13][2] = 0;
      return;
    }
    // Row-major grid, so index = row * columns + column. For example, a 128x16 sheet with 8-pixel
    // cells gives 16 columns and 2 rows, and glyph 17 sits at x=8, y=8.
    int columns = this.sheet.getWidth() / this.cellWidth;
    int rows = this.sheet.getHeight() / this.cellHeight;
    this.glyphRects = new int[rows * columns][3];
    int index = -1;
    for (int row = 0; row < rows; row++)
      for (int column = 0; column < columns; column++) {
        index++;
        this.glyphRects[index][0] = column * this.cellWidth;
        this.glyphRects[index][1] = column * this.cellWidth + this.cellWidth - 1;
        this.glyphRects[index][2] = row * this.cellHeight;
      }
  }

  /**
   * The stream holds an int byte count followed by the encoded image. Glyphs sit in one row at
   * y=0, in consecutive columns: indices 33..58 ('A'..'Z' after drawText subtracts 32) take
   * columns 0..25, and 65..90 ('a'..'z') take 26..51. Indices 95..158 (the U+0410 block) take
   * 52..115, and 159..299 take 116..256. For example, index 65 starts at x = 26 * cellWidth.
   * Unlisted rows stay zero.
   */
  public BitmapFont(DataInputStream stream, int cellSize) throws Exception {
    this.cellWidth = cellSize;
    this.cellHeight = this.cellWidth;
    byte[] data = new byte[stream.readInt()];
    stream.readFully(data);
    this.sheet = Image.createImage(data, 0, data.length);
    this.animations = new SpriteAnimation[0];
    this.glyphRects = new int[300][3];
    int g;
    for (g = 33; g <= 58; g++) {
      this.glyphRects[g][0] = (g - 33) * this.cellWidth;
      this.glyphRects[g][1] = this.cellWidth - 1 + (g - 33) * this.cellWidth;
      this.glyphRects[g][2] = 0;
    }
    for (g = 65; g <= 90; g++) {
      this.glyphRects[g][0] = (g - 65 + 26) * this.cellWidth;
      this.glyphRects[g][1] = this.cellWidth - 1 + (g - 65 + 26) * this.cellWidth;
      this.glyphRects[g][2] = 0;
    }
    for (g = 95; g <= 158; g++) {
      this.glyphRects[g][0] = (g - 95 + 52) * this.cellWidth;
      this.glyphRects[g][1] = this.cellWidth - 1 + (g - 95 + 52) * this.cellWidth;
      this.glyphRects[g][2] = 0;
    }
    for (g = 159; g < this.glyphRects.length; g++) {
      this.glyphRects[g][0] = (g - 159 + 116) * this.cellWidth;
      this.glyphRects[g][1] = this.cellWidth - 1 + (g - 159 + 116) * this.cellWidth;
      this.glyphRects[g][2] = 0;
    }
  }

  /**
   * Advances each animation one step; drawText then draws whichever frame each animation is
   * currently on.
   */
  public final void updateAnimations() {
    for (int i = 0; i < this.animations.length; i++) this.animations[i].update();
  }

  /**
   * The pen starts at (x, y), and '\r' moves it down by cellHeight + 1 and back to x. highlight
   * holds the red component of the active marker colour, or -1 when none is active. Each marker
   * must be followed by all its argument characters, otherwise charAt throws.
   */
  public final void drawText(Graphics g, String text, int x, int y) {
    int length = text.length();
    int drawX = x;
    int drawY = y;
    int lineHeight = 1 + this.cellHeight;
    int highlight = -1;
    int glyphCount = -1;
    for (int i = 0; i < length; i++) {
      char ch = text.charAt(i);
      // Ё is drawn with the Е glyph
      if (ch == '\u0401') ch = '\u0415';
      // The looked-up array is read as red, green, blue, so the two-character key must be present
      // in colorCodes. Skipping 2 here plus the loop's increment passes over the marker and its
      // key.
      if (ch == '\u040d') {
        // named colour: two-character key into colorCodes
        int[] rgb = (int[]) colorCodes.get(new StringBuffer().append(String.valueOf(text.charAt(i + 1))).append(text.charAt(i + 2)).toString());
        highlight = rgb[0];
        i += 2;
        g.setColor(highlight, rgb[1], rgb[2]);
      } else if (ch == '\u040e') {
        // explicit colour: three 3-digit components
        highlight = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 1))).append(text.charAt(i + 2)).append(text.charAt(i + 3)).toString());
        int green = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 4))).append(text.charAt(i + 5)).append(text.charAt(i + 6)).toString());
        int blue = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 7))).append(text.charAt(i + 8)).append(text.charAt(i + 9)).toString());
        i += 9;
        g.setColor(highlight, green, blue);
      } else if (ch == '\u040f') {
        // Clearing highlight stops the background boxes, and the colour returns to black.
        highlight = -1;
        g.setColor(0);
      } else {
        // Counts every non-marker character, including '\r'. Only the very first one (count 0)
        // gets the extra left pixel on its highlight box.
        glyphCount++;
        if (ch == '\r') {
          drawY += lineHeight;
          drawX = x;
        } else {
          // ASCII ' '..'~' maps to code - 32, so 'A' gives 33. U+0410..U+044F maps to code - 945,
          // so U+0410 gives 95. U+0259..U+0383 maps to code - 442, so U+0259 gives 159.
          // U+0384..U+040C keep their code (900..1036), which selects animations[code - 900].
          // U+0451 gives 132 and U+2013 gives 13. Any other character maps to 0, the index that '
          // ' also gets.
          int glyph = ch >= ' ' && ch <= '~' ? ch - 32
              : ch >= '\u0410' && ch <= '\u044f' ? ch - 945
              : ch >= '\u0259' && ch <= '\u0383' ? ch - 442
              : ch >= '\u0384' && ch <= '\u040c' ? (int) ch : ch == '\u0451' ? 132 : ch == '\u2013' ? 13 : 0;
          // indices from 900 up are animated glyphs
          if (glyph >= 900 ? glyph - 900 > this.animations.length - 1 : glyph > this.glyphRects.length - 1) {
            continue;
          }
          // A sheet glyph's width comes from its own left and right columns, which gives
          // proportional spacing; an all-zero row yields width 1.
          int width = glyph >= 900 ? this.cellWidth : this.glyphRects[glyph][1] - this.glyphRects[glyph][0] + 1;
          if (highlight > -1) {
            // The box is one pixel wider than the glyph, and the first glyph's box also extends
            // one pixel to the left.
            int pad = glyphCount == 0 ? 1 : 0;
            g.fillRect(drawX - pad, drawY, width + 1 + pad, this.cellHeight);
          } else if (i <= length - 2) {
            char next = text.charAt(i + 1);
            if (next == '\u040d') {
              int[] rgb = (int[]) colorCodes.get(new StringBuffer().append(String.valueOf(text.charAt(i + 2))).append(text.charAt(i + 3)).toString());
              g.setColor(rgb[0], rgb[1], rgb[2]);
              g.fillRect(drawX + width - 1, drawY, 1, this.cellHeight);
            } else if (next == '\u040e') {
              int red = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 2))).append(text.charAt(i + 3)).append(text.charAt(i + 4)).toString());
              int green = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 5))).append(text.charAt(i + 6)).append(text.charAt(i + 7)).toString());
              int blue = Integer.parseInt(new StringBuffer().append(String.valueOf(text.charAt(i + 8))).append(text.charAt(i + 9)).append(text.charAt(i + 10)).toString());
              g.setColor(red, green, blue);
              g.fillRect(drawX + width - 1, drawY, 1, this.cellHeight);
            }
          }
          if (glyph >= 900) {
            this.animations[glyph - 900].drawFrame(g, drawX, drawY);
          } else {
            g.drawRegion(this.sheet, this.glyphRects[glyph][0], this.glyphRects[glyph][2], width, this.cellHeight, 0, drawX, drawY, 0);
          }
          // The pen advances by the glyph's own width; for animated glyphs this is cellWidth.
          drawX += width;
        }
      }
    }
  }
}
