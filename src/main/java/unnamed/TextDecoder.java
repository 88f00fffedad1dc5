/*
 * Turns a string into parallel arrays of glyph codes and packed RGB colors for a BitmapFont,
 * handling line breaks, backslash escapes and inline color markers. Each index pairs a glyph with
 * the color active when it was read, and getLength reports how many glyphs were kept.
 */
package unnamed;

public final class TextDecoder {
    public int[] codes;
    public int[] colors;

    public final void decode(String text, boolean allowSpecial, BitmapFont font) {
        release();
        int length = text.length();
        int originalLength = 0;
        int colorCode = -1;
        int[] buffer = new int[length];
        int[] colorBuffer = new int[length];
        for (int i = 0; i < length; i++) {
            char currentChar = text.charAt(i);
            if (currentChar == '\u0401') {
                currentChar = '\u0415';
            }
            int ch = currentChar;
            if (allowSpecial) {
                // A CRLF pair is consumed as one break. A lone CR or LF also becomes break code
                // 600, which skips the glyph mapping below.
                if (ch == '\r' || ch == '\n') {
                    char nextChar;
                    i += (ch == '\r' && i + 1 < length && (nextChar = text.charAt(i + 1)) == '\n') ? 1 : 0;
                    ch = '\u0258';
                }
                if (ch == '\\' && i + 1 < length) {
                    char nextChar = text.charAt(i + 1);
                    if (nextChar >= '0' && nextChar <= 'C') {
                        i++;
                        // For example, a backslash followed by '0' gives 600 + 48 - 47 = 601,
                        // which the mapping below turns into glyph 159.
                        ch = '\u0258' + nextChar - 47;
                    }
                }
            }
            if (ch == '\u040d') {
                // The next two chars name a colorTable entry, packed as 0xRRGGBB for the glyphs
                // that follow.
                int[] rgb = (int[]) BitmapFont.colorTable.get(String.valueOf(text.charAt(i + 1)) + text.charAt(i + 2));
                colorCode = (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255;
                i += 2;
                continue;
            }
            if (ch == '\u040e') {
                // The nine following decimal digits give red, green and blue, three digits each.
                colorCode = (Integer.parseInt(String.valueOf(text.charAt(i + 1)) + text.charAt(i + 2) + text.charAt(i + 3)) & 255) << 16 | (Integer.parseInt(String.valueOf(text.charAt(i + 4)) + text.charAt(i + 5) + text.charAt(i + 6)) & 255) << 8 | Integer.parseInt(String.valueOf(text.charAt(i + 7)) + text.charAt(i + 8) + text.charAt(i + 9)) & 255;
                i += 9;
                continue;
            }
            if (ch == '\u040f') {
                colorCode = -1;
                continue;
            }
            if (ch != '\u0258') {
                // For example, 'A' (65) maps to 33.
                ch = ch >= ' ' && ch <= '~' ? ch - 32 : (ch >= '\u0410' && ch <= '\u044f' ? ch - 945 : ch >= '\u0259' && ch <= '\u0383' ? ch - 442 : ch >= '\u0384' && ch <= '\u040d' ? ch : (ch == '\u0451' ? 132 : (ch == '\u2013' ? 13 : 0)));
                // Codes of 900 and up index cyrillicWidths after subtracting 900, and lower codes
                // index latinWidths. Codes beyond the font's tables are dropped.
                if (!(ch >= '\u0384' ? ch - 900 <= font.cyrillicWidths.length - 1 : ch <= font.latinWidths.length - 1)) {
                    continue;
                }
            }
            buffer[originalLength++] = ch;
            colorBuffer[originalLength - 1] = colorCode;
        }
        // Trims the worst-case buffers to the kept count.
        codes = new int[originalLength];
        colors = new int[originalLength];
        for (int j = 0; j < originalLength; j++) {
            codes[j] = buffer[j];
            colors[j] = colorBuffer[j];
        }
    }

    private void release() {
        codes = null;
        System.gc();
    }

    public final int getLength() {
        return codes.length;
    }
}
