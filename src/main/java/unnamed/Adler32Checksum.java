/*
 * Computes a running Adler-32 checksum: the value starts at 1, each updateRange call folds more
 * bytes into two 16-bit sums kept packed in one int, and getValue returns that int as an unsigned
 * number.
 */
package unnamed;

public final class Adler32Checksum {
    private int checksum;

    public Adler32Checksum() {
        reset();
    }

    private void reset() {
        checksum = 1;
    }

    public final void update(byte[] src) {
        updateRange(src, 0, src.length);
    }

    public final void updateRange(byte buffer[], int offset, int length) {
        int s1 = checksum & 0xffff;
        int s2 = checksum >>> 16;
        while (length > 0) {
            // work in chunks so the sums are reduced before they can overflow
            int chunk = 3800;
            if (chunk > length) {
                chunk = length;
            }
            length -= chunk;
            while (--chunk >= 0) {
                s1 += buffer[offset++] & 0xff;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // Packs s2 into the high half and s1 into the low half, so the next call can split them
        // out again.
        checksum = (s2 << 16) | s1;
    }

    public final long getValue() {
        return checksum & 0xffffffffL;
    }
}
