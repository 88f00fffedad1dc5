/*
 * Lays out coded text into lines and draws it with a sprite font. layout must run before draw: it
 * measures each code as the width of its font glyph range, or the fixed icon width, and records
 * start and end indices for each line. It then copies codes and colours into per-line arrays and
 * stores each line's pixel width and the line step. draw walks those arrays, skipping lines
 * outside the vertical band, aligns each line, paints colour backgrounds, and blits glyphs or
 * icons. reset leaves empty arrays, so draw then paints nothing.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Overlay {

   private int[][] lineGlyphs;
   private int[][] lineColors;
   public int[] lineWidths;
   public int lineSpacing;


   // Splits the text into lines no wider than maxWidth.
   public final void layout(TextLayout text, int maxWidth, int lineGap, SpriteFont font) {
      // Glyph width is the inclusive span of its range, e.g. range 10 to 14 gives 5 pixels.
      // widthSinceBreak measures from the last break point, so it can become the next line's width
      // after a wrap.
      int lineStart = 0;
      int lineWidth = 0;
      int widthSinceBreak = 0;
      int breakPos = 0;
      boolean skipBreakChar = true;
      this.lineGlyphs = null;
      this.lineWidths = null;
      this.lineColors = null;
      Vector starts = new Vector();
      Vector ends = new Vector();
      int[] codes = text.codes;
      int line = 0;
      boolean hasBreak = false;

      for(int i = 0; i < text.getCodeCount(); ++i) {
         // code 0 marks a place where the line may be broken
         if(codes[i] == 0) {
            breakPos = i;
            skipBreakChar = false;
            // Reached only for code 0, so skipBreakChar always ends true here, and the break glyph
            // is dropped from the end of the line it closes.
            if(codes[i] == 0) {
               skipBreakChar = true;
            }

            widthSinceBreak = 0;
            hasBreak = true;
         }

         boolean nextHasBreak = hasBreak;
         // code 600 forces a new line
         if(codes[i] == 600) {
            starts.addElement(new Integer(lineStart));
            ends.addElement(new Integer(i - 1));
            lineStart = i + 1;
            lineWidth = 0;
            widthSinceBreak = 0;
            breakPos = i;
            skipBreakChar = false;
            nextHasBreak = false;
         } else {
            // codes from 900 on are icons
            if(codes[i] >= 900) {
               lineWidth += font.cellWidth;
               widthSinceBreak += font.cellWidth;
            } else {
               lineWidth += font.regions[codes[i]][1] - font.regions[codes[i]][0] + 1;
               widthSinceBreak += font.regions[codes[i]][1] - font.regions[codes[i]][0] + 1;
            }

            if(lineWidth > maxWidth && hasBreak) {
               starts.addElement(new Integer(lineStart));
               ends.addElement(new Integer(breakPos + (skipBreakChar?-1:0)));
               lineStart = breakPos + 1;
               lineWidth = widthSinceBreak;
            } else {
               // Without a break point the line is cut just before glyph i, which starts the next
               // line; the width count restarts at the width of glyph i.
               if(lineWidth <= maxWidth) {
                  continue;
               }

               starts.addElement(new Integer(lineStart));
               ends.addElement(new Integer(i - 1));
               lineStart = i;
               lineWidth = codes[i] >= 900 ? font.cellWidth : font.regions[codes[i]][1] - font.regions[codes[i]][0] + 1;
               widthSinceBreak = lineWidth;
            }

            // Any wrap uses up the break point, so another code 0 is needed before the next word
            // wrap.
            nextHasBreak = false;
         }

         hasBreak = nextHasBreak;
      }

      // The last line always runs to the final entry of codes, so at least one line exists; for
      // empty text it has no glyphs.
      starts.addElement(new Integer(lineStart));
      ends.addElement(new Integer(text.codes.length - 1));
      this.lineGlyphs = new int[starts.size()][];
      this.lineColors = new int[starts.size()][];
      this.lineWidths = new int[starts.size()];

      // Widths are recomputed from the copied glyphs, so they include any break glyphs kept inside
      // a line.
      for(int lineCount = starts.size(); line < lineCount; ++line) {
         int start = ((Integer)starts.elementAt(line)).intValue();
         int end = ((Integer)ends.elementAt(line)).intValue();
         this.lineGlyphs[line] = new int[end - start + 1];
         this.lineColors[line] = new int[end - start + 1];
         int width = 0;

         for(int i = start; i <= end; ++i) {
            this.lineGlyphs[line][i - start] = text.codes[i];
            this.lineColors[line][i - start] = text.colors[i];
            if(this.lineGlyphs[line][i - start] >= 900) {
               width += font.cellWidth;
            } else {
               width += font.regions[this.lineGlyphs[line][i - start]][1] - font.regions[this.lineGlyphs[line][i - start]][0] + 1;
            }
         }

         this.lineWidths[line] = width;
      }

      starts.removeAllElements();
      ends.removeAllElements();
      // The step between line tops is the font height plus the requested gap.
      this.lineSpacing = font.cellHeight + lineGap;
   }

   public final void draw(Graphics g, int x, int y, int width, int height, int scrollY, int align, SpriteFont font) {
      try {
         // scrollY shifts every line, so a negative value moves text up past y. Any exception,
         // including draw running before layout, ends drawing silently.
         int lineY = y + scrollY;
         int lineCount = this.lineWidths.length;
         boolean extendLeft = false;
         int lineHeight = font.cellHeight;

         for(int line = 0; line < lineCount; ++line) {
            // Lines only move downward, so once one starts at or below the bottom edge, all
            // remaining lines would too.
            if(lineY >= y + height) {
               return;
            }

            // lines above the visible area are not drawn
            if(lineY + lineHeight >= y) {
               int glyphX = x;
               // 0 centres, 1 and any other value left-align, 2 right-aligns; e.g. width 100 and a
               // 40-pixel line start at x+30 when centred and x+60 when right-aligned.
               if(align == 0) {
                  glyphX = x + width / 2 - this.lineWidths[line] / 2;
               } else if(align == 1) {
                  glyphX = x;
               } else if(align == 2) {
                  glyphX = x + width - this.lineWidths[line];
               }

               int glyphCount = this.lineGlyphs[line].length;

               for(int i = 0; i < glyphCount; ++i) {
                  extendLeft = false;
                  int glyphWidth;
                  if(this.lineGlyphs[line][i] >= 900) {
                     glyphWidth = font.cellWidth;
                  } else {
                     glyphWidth = font.regions[this.lineGlyphs[line][i]][1] - font.regions[this.lineGlyphs[line][i]][0] + 1;
                  }

                  // A colour of -1 or less means no background. Coloured glyphs get a rectangle
                  // one pixel wider than the glyph, and the first glyph of a line extends one more
                  // pixel to the left.
                  if(this.lineColors[line][i] > -1) {
                     if(i == 0) {
                        extendLeft = true;
                     }

                     g.setColor(this.lineColors[line][i]);
                     g.fillRect(glyphX - (extendLeft?1:0), lineY, glyphWidth + 1 + (extendLeft?1:0), lineHeight);
                  } else if(i <= glyphCount - 2 && this.lineColors[line][i + 1] > -1) {
                     g.setColor(this.lineColors[line][i + 1]);
                     g.fillRect(glyphX + glyphWidth - 1, lineY, 1, lineHeight);
                  }

                  if(this.lineGlyphs[line][i] >= 900) {
                     // Icons are indexed from code 900, e.g. code 903 draws icons[3].
                     font.sprites[this.lineGlyphs[line][i] - 900].draw(g, glyphX, lineY);
                  } else {
                     // Source x comes from the range's first entry and source y from its third,
                     // with no transform; in MIDP an anchor of 0 is treated as top-left.
                     g.drawRegion(font.image, font.regions[this.lineGlyphs[line][i]][0], font.regions[this.lineGlyphs[line][i]][2], glyphWidth, lineHeight, 0, glyphX, lineY, 0);
                  }

                  glyphX += glyphWidth;
               }
            }

            // lineY advances for skipped lines too, so scrolling keeps every line in place.
            lineY += this.lineSpacing;
         }

      } catch (Exception e) {
      }
   }

   public final void reset() {
      this.lineSpacing = 1;
      this.lineWidths = null;
      this.lineGlyphs = null;
      this.lineColors = null;
      this.lineWidths = new int[0];
      this.lineGlyphs = new int[0][0];
      this.lineColors = new int[0][0];
   }
}
