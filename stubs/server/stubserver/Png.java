// Stand-in for the game's server, which is not rebuilt: speaks the client's own protocol on loopback, worked out from what the client writes and reads.
package stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Placeholder images made at run time: flat colours, frame outlines, blank font cells.
 */
final class Png {

    private Png() {
    }

    /** A flat colour; argb with alpha 0 gives a fully transparent image. */
    static byte[] flat(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return encode(image);
    }

    /**
     * A horizontal strip of frames of frameWidth x height: each frame a filled box of the colour,
     * one pixel inside a dark outline, a little lighter in each frame so animation is visible.
     */
    static byte[] strip(int frameWidth, int height, int frames, int rows, int rgb) {
        BufferedImage image = new BufferedImage(frameWidth * frames, height * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int r = 0; r < rows; r++) {
            for (int f = 0; f < frames; f++) {
                Color base = new Color(rgb);
                int shade = f * 24;
                Color c = new Color(Math.min(255, base.getRed() + shade), Math.min(255, base.getGreen() + shade), Math.min(255, base.getBlue() + shade));
                int x = f * frameWidth;
                int y = r * height;
                g.setColor(Color.BLACK);
                g.drawRect(x + 1, y + 1, frameWidth - 3, height - 3);
                g.setColor(c);
                g.fillRect(x + 2, y + 2, frameWidth - 4, height - 4);
            }
        }
        g.dispose();
        return encode(image);
    }

    /** Font glyphs in one row of cells; cell 0 stays blank, the others get a small box. */
    static byte[] fontRow(int cells, int size, int rgb) {
        BufferedImage image = new BufferedImage(cells * size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        for (int i = 1; i < cells; i++) {
            g.fillRect(i * size + 1, 1, size - 3, size - 2);
        }
        g.dispose();
        return encode(image);
    }

    /** A world map: cols x rows tiles of width x height inside a pad, each a box a little lighter. */
    static byte[] tiles(int width, int height, int cols, int rows, int pad, int rgb) {
        BufferedImage image = new BufferedImage(cols * width + 2 * pad, rows * height + 2 * pad, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x20405C));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        Color base = new Color(rgb);
        for (int i = 0; i < cols * rows; i++) {
            g.setColor(new Color(base.getRed() + i * 16, base.getGreen() + i * 8, base.getBlue()));
            g.fillRect(pad + i % cols * width + 1, pad + i / cols * height + 1, width - 2, height - 2);
        }
        g.dispose();
        return encode(image);
    }

    private static byte[] encode(BufferedImage image) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ImageIO.write(image, "png", bytes);
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
