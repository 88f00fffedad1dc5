/*
 * Turns a string into glyph codes and a parallel per-glyph color array for a SpriteFont. Codes
 * below 900 index font.regions and codes from 900 index font.sprites. A line break is stored as
 * 600 (0x258). Three control characters change the color applied to following glyphs, with -1
 * meaning the default. Glyphs the font lacks are dropped.
 */
package unnamed;

public final class TextLayout {

    public final void layout(String s, boolean parseEscapes, SpriteFont font) {
        clear();
        int color = -1;
        char chars[];
        int length = (chars = s.toCharArray()).length;
        int count = 0;
        int codeBuffer[] = new int[length];
        int colorBuffer[] = new int[length];
        for (int pos = 0; pos < length; pos++) {
            char c;
            // Ё is drawn as Е.
            if ((c = chars[pos]) == '\u0401') {
                c = '\u0415';
            }
            int code = c;
            if (parseEscapes) {
                // \u0258 marks a line break, codes above it are escaped glyphs
                if (code == 13 || (char) code == '\n') {
                    char next;
                    // When escapes are parsed, CR, LF and CRLF each become a single break code.
                    if (code == 13 && pos + 1 < length && (next = chars[pos + 1]) == '\n') {
                        pos++;
                    }
                    code = '\u0258';
                }
                // A backslash followed by '0' through 'C' becomes code 601 to 620. These later map
                // to glyphs 159 to 178.
                if (code == '\\' && (pos + 1) < length && (c = chars[pos + 1]) >= '0' && c <= 'C') {
                    pos++;
                    code = ('\u0258' + c) - 47;
                }
            }
            if (code == '\u040D') {
                // named color from the font's color table
                int rgb[];
                // The two characters after 0x40D name a color in SpriteFont.colors. An unknown
                // name yields white. Both characters must be present or indexing throws.
                if ((rgb = (int[]) SpriteFont.colors.get((new StringBuffer()).append(String.valueOf(chars[pos + 1])).append(chars[pos + 2]).toString())) == null) {
                    rgb = (new int[]{
                                255, 255, 255
                            });
                }
                color = (rgb[0] & 255) << 16 | (rgb[1] & 255) << 8 | rgb[2] & 255;
                pos += 2;
            } else if (code == '\u040E') {
                // color given as three 3-digit decimal components
                color = ((Integer.parseInt((new StringBuffer()).append(String.valueOf(chars[pos + 1])).append(chars[pos + 2]).append(chars[pos + 3]).toString()) & 255) << 16 | (Integer.parseInt((new StringBuffer()).append(String.valueOf(chars[pos + 4])).append(chars[pos + 5]).append(chars[pos + 6]).toString()) & 255) << 8 | Integer.parseInt((new StringBuffer()).append(String.valueOf(chars[pos + 7])).append(chars[pos + 8]).append(chars[pos + 9]).toString()) & 255);
                // The nine digits after 0x40E are three decimal components. For example,
                // "255000128" gives 0xFF0080.
                pos += 9;
            } else if (code == '\u040F') {
                // reset to the default color
                color = -1;
            } else {
                // Breaks skip the font range check, so they are always kept.
                if (code == '\u0258') {
                    count++;
                    codeBuffer[count - 1] = code;
                    colorBuffer[count - 1] = color;
                    continue;
                }
                // ASCII 32–126 maps to 0–94 and А–я to 95–158. ё maps to 132, the same as е, and
                // the en dash to 13, the same as '-'. Codes 900–1036 pass through unchanged.
                // Anything else becomes 0, the space glyph.
                if (code >= '\u0020' && code <= '~') {
                    code -= 32;
                } else if (code >= '\u0410' && code <= '\u044F') {
                    code -= 945;
                } else if (code >= 601 && code <= 899) {
                    code -= 442;
                } else if (code < 900 || code > 1036) {
                    code = code != 1105 ? code != 8211 ? 0 : 13 : 132;
                }
                // Example: with a font of 95 regions, Cyrillic codes 95–158 are dropped.
                if (code >= 900 ? code - 900 > font.sprites.length - 1 : code > font.regions.length - 1) {
                    continue;
                }
                count++;
                codeBuffer[count - 1] = code;
                colorBuffer[count - 1] = color;
            }
        }

        // Both arrays are trimmed to the glyphs kept, so codes and colors stay the same length.
        codes = new int[count];
        colors = new int[count];
        System.arraycopy(codeBuffer, 0, codes, 0, count);
        System.arraycopy(colorBuffer, 0, colors, 0, count);
    }

    private void clear() {
        codes = null;
    }

    /**
     * Needs a prior layout call, since codes is null before one.
     */
    public final int getCodeCount() {
        return codes.length;
    }

    public TextLayout() {
    }

    public int codes[];
    public int colors[];
}
