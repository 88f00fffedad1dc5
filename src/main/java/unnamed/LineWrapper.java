/*
 * Breaks a TextPanel's glyph-index array into lines that fit a pixel width and draws them with a
 * BitmapFont. wrap or reset must run before draw, which reads the lineTiles and lineWidths arrays
 * they fill. A glyph's width comes from its inclusive first and last columns in font.glyphRegions,
 * and draw cuts each glyph out of font.image by those same columns.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LineWrapper {
    public int[][] lineTiles;
    public int[] lineWidths;
    public int lineHeight;

    /**
     * Empty arrays rather than null let draw run with zero lines.
     */
    public final void reset() {
        this.lineHeight = 1;
        this.lineWidths = null;
        this.lineTiles = (int[][]) null;
        this.lineWidths = new int[0];
        this.lineTiles = new int[0][0];
    }

    // Splits the glyph indices into lines no wider than maxWidth; 0 and 13 are break points, 600 forces a new line.
    public final void wrap(TextPanel text, int maxWidth, int lineSpacing, BitmapFont font) {
        int sinceBreak = 0;
        int breakOffset = 0;
        int breakPos = 0;
        boolean canBreak = false;
        this.lineTiles = (int[][]) null;
        this.lineWidths = null;
        Vector starts = new Vector();
        Vector ends = new Vector();
        int lineStart = 0;
        int width = 0;
        for (int pos = 0; pos < text.tiles.length; pos++) {
            // A 0 tile ends the line just before itself (offset -1), while a 13 tile stays as the
            // line's last glyph; in both cases the next line begins at breakPos + 1.
            if (text.tiles[pos] == 0 || text.tiles[pos] == 13) {
                breakPos = pos;
                breakOffset = 0;
                if (text.tiles[pos] == 0) {
                    breakOffset = -1;
                }
                sinceBreak = 0;
                canBreak = true;
            }
            if (text.tiles[pos] != 600) {
                int glyphWidth = (font.glyphRegions[text.tiles[pos]][1] - font.glyphRegions[text.tiles[pos]][0]) + 1;
                width += glyphWidth;
                sinceBreak += glyphWidth;
                // Example with maxWidth 10 and 4-pixel glyphs: tiles A B 0 C reach width 12 at the
                // 0 at index 2, so A B become a line ending at index 1, the next starts at index
                // 3, and width restarts from sinceBreak, which already counts the 0's width.
                if (width > maxWidth && canBreak) {
                    starts.addElement(new Integer(lineStart));
                    ends.addElement(new Integer(breakPos + breakOffset));
                    lineStart = breakPos + 1;
                    width = sinceBreak;
                    canBreak = false;
                } else if (width > maxWidth) {
                    starts.addElement(new Integer(lineStart));
                    ends.addElement(new Integer(pos - 1));
                    lineStart = pos;
                    sinceBreak = 0;
                    width = glyphWidth;
                    canBreak = false;
                }
            } else {
                // A 600 tile ends the line and belongs to neither line, so it is never looked up
                // in glyphRegions.
                starts.addElement(new Integer(lineStart));
                ends.addElement(new Integer(pos - 1));
                lineStart = pos + 1;
                width = 0;
                sinceBreak = 0;
                breakPos = pos;
                breakOffset = 0;
                canBreak = false;
            }
        }
        // The remainder always forms a final line; empty input or a trailing 600 gives a line with
        // no tiles and width 0.
        starts.addElement(new Integer(lineStart));
        ends.addElement(new Integer(text.tiles.length - 1));
        this.lineTiles = new int[starts.size()][];
        this.lineWidths = new int[starts.size()];
        for (int line = 0; line < starts.size(); line++) {
            int first = ((Integer) starts.elementAt(line)).intValue();
            int last = ((Integer) ends.elementAt(line)).intValue();
            this.lineTiles[line] = new int[(last - first) + 1];
            int lineWidth = 0;
            for (int pos = first; pos <= last; pos++) {
                this.lineTiles[line][pos - first] = text.tiles[pos];
                // Widths are recomputed from the tiles kept, so glyphs dropped at breaks don't
                // count.
                lineWidth += (font.glyphRegions[this.lineTiles[line][pos - first]][1] - font.glyphRegions[this.lineTiles[line][pos - first]][0]) + 1;
            }
            this.lineWidths[line] = lineWidth;
        }
        starts.removeAllElements();
        ends.removeAllElements();
        this.lineHeight = font.image.getHeight() + lineSpacing;
    }

    // align: 0 centered, 1 left, 2 right
    public final void draw(Graphics g, int left, int top, int boxWidth, int boxHeight, int scrollY, int align, BitmapFont font) {
        int y = top + scrollY;
        int lineCount = this.lineWidths.length;
        int glyphHeight = font.image.getHeight();
        for (int line = 0; line < lineCount; line++) {
            // Once a line starts at or below the box bottom, every later line is lower still, so
            // drawing stops.
            if (y >= top + boxHeight) {
                return;
            }
            // Lines entirely above the box are skipped but still advance y; partly visible lines
            // are drawn whole, with no clipping here.
            if (y + glyphHeight >= top) {
                int x = left;
                if (align == 0) {
                    // Example: left 0, boxWidth 100, lineWidth 30 gives x = 50 - 15 = 35; align
                    // values other than 0 to 2 keep x at left.
                    x = (left + (boxWidth / 2)) - (this.lineWidths[line] / 2);
                } else if (align == 1) {
                    x = left;
                } else if (align == 2) {
                    x = (left + boxWidth) - this.lineWidths[line];
                }
                int tileCount = this.lineTiles[line].length;
                for (int index = 0; index < tileCount; index++) {
                    int glyph = this.lineTiles[line][index];
                    int glyphWidth = (font.glyphRegions[glyph][1] - font.glyphRegions[glyph][0]) + 1;
                    g.drawRegion(font.image, font.glyphRegions[glyph][0], 0, glyphWidth, glyphHeight, 0, x, y, 0);
                    x += glyphWidth;
                }
            }
            y += this.lineHeight;
        }
    }
}
