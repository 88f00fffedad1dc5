/*
 * Keeps a running Adler-32 checksum: update folds bytes into two sums packed in one int, and
 * getChecksum returns it unsigned.
 */
package unnamed;

/**
 * Computes Adler32 checksums.
 */
public final class Adler32 {

    private int   checksum;

    public Adler32() {
        reset();
    }

    /** Resets the checksum to its initial value */
    private void reset() {
        checksum  = 1;
    }

    public final void update(byte[] buffer) {
        update(buffer, 0, buffer.length);
    }

    public final void update(byte[] buffer, int offset, int length) {
        int bufferPosition = offset;
        // Unpacks the state: low 16 bits hold the byte sum, high 16 bits the sum of sums.
        int b              = checksum  & 0xffff;
        int c              = checksum >>> 16;

        while (length > 0) {

            // Reducing modulo 65521 only once per 3800 bytes keeps c from overflowing an int.
            int n = 3800;
            if (n > length)
                n = length;
            length -= n;

            while (--n >= 0) {
                b += buffer[bufferPosition++] & 0xff;
                c += b;
            }

            b %= 65521;
            c %= 65521;
        }

        checksum = (c << 16) | b;
    }

    public final long getChecksum() {
        return checksum & 0xFFFFFFFFL;
    }
}
