/*
 * Turns a string into an array of small integer codes held in the public codes field, optionally
 * folding line breaks and backslash escapes into control codes first. encode must run before
 * getLength, which reads that field.
 */
package unnamed;

public final class TextEncoder {

    public int[] codes;

    public final void encode(String text, boolean parseControls) {
        clear();
        int length = text.length();
        int count = 0;
        // Each character yields at most one code, so the text length bounds the buffer, which is
        // trimmed into codes afterwards.
        int[] buffer = new int[length];
        for (int index = 0; index < length; ++index) {
            char ch = text.charAt(index);
            int code = ch;
            if (parseControls) {
                // "\r", "\n" and "\r\n" all become a single line break code (600)
                if (ch == '\r' || ch == '\n') {
                    if (ch == '\r' && index + 1 < length) {
                        char next = text.charAt(index + 1);
                        if (next == '\n') {
                            ++index;
                        }
                    }

                    code = 600;
                }

                // a backslash followed by '0'..'C' becomes a control code from 601 upwards
                if (code == '\\' && index + 1 < length) {
                    char next = text.charAt(index + 1);
                    if (next >= '0' && next <= 'C') {
                        // For example, a backslash then '0' (48) gives 600 + 48 - 47 = 601, and
                        // 'C' (67) gives 620.
                        code = 600 + next - 47;
                        ++index;
                    }
                }
            }

            final int source = code;

            int mapped = code;
            // The line break code 600 passes through unmapped.
            if (source != 600) {
                if (source >= ' ' && source <= '~') {
                    // Printable ASCII maps onto 0..94, so a space becomes 0.
                    mapped = source - 32;
                } else if (source >= 1040 && source <= 1103) {
                    mapped = source - 945;
                } else if (source >= 601 && source < 743) {
                    // Control codes 601..620 land on 159..178, just after the 95..158 block above.
                    mapped = source - 442;
                } else if (source == 1105) {
                    mapped = 132;
                } else if (source == 8211) {
                    mapped = 13;
                } else {
                    // Any other character also becomes 0, the same code as a space.
                    mapped = 0;
                }
            }

            ++count;
            buffer[count - 1] = mapped;
        }

        codes = new int[count];

        for (int i = 0; i < count; ++i) {
            codes[i] = buffer[i];
        }
    }

    private void clear() {
        codes = null;
        System.gc();
    }

    public final int getLength() {
        // Throws NullPointerException if encode has not run yet.
        return codes.length;
    }
}
