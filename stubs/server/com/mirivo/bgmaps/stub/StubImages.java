/*
 * Plain placeholder images for the map service stand-in (stubs/server, test use only); a map
 * renderer is not rebuilt. A tile shows its scale, x/y and centre on a light background with a
 * border (tinted inside a city); a category logo and a weather icon are one solid shape each.
 */
package com.mirivo.bgmaps.stub;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Locale;

import javax.imageio.ImageIO;

final class StubImages {
    private StubImages() {}

    /** Tile (x, y), 1-based from the west and the south, of a scale spanning the country bound. */
    static byte[] tile(StubData.Scale s, int x, int y, boolean inCity) {
        double w = (StubData.RIGHT - StubData.LEFT) / s.tilesX(), h = (StubData.TOP - StubData.BOTTOM) / s.tilesY();
        double lon = StubData.LEFT + (x - 0.5) * w, lat = StubData.BOTTOM + (y - 0.5) * h;
        BufferedImage img = new BufferedImage(StubData.TILE, StubData.TILE, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setColor(inCity ? new Color(0xFFF4D6) : new Color(0xEEF2E6));
        g.fillRect(0, 0, StubData.TILE, StubData.TILE);
        g.setColor(new Color(0x9AA0A6));
        g.setStroke(new BasicStroke(2));
        g.drawRect(1, 1, StubData.TILE - 3, StubData.TILE - 3);
        g.setColor(new Color(0x303030));
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(s.alias(), 16, 40);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 18));
        g.drawString("x=" + x + "  y=" + y, 16, 120);
        g.drawString(String.format(Locale.ENGLISH, "%.4f  %.4f", lon, lat), 16, 150);
        g.dispose();
        return png(img);
    }

    /** A VIP category logo: a filled circle whose colour follows the category id. */
    static byte[] logo(int categoryId, boolean big) {
        int size = big ? 48 : 24;
        return shape(size, Color.getHSBColor((categoryId * 0.17f) % 1f, 0.8f, 0.8f));
    }

    /** A weather icon: yellow for sunny, blue for rain, grey otherwise. */
    static byte[] weatherIcon(String sky) {
        Color c = sky.startsWith("sunny") ? new Color(0xF5B800) : sky.startsWith("rain") ? new Color(0x2F6FD0) : new Color(0x8A8F98);
        return shape(64, c);
    }

    private static byte[] shape(int size, Color c) {
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(c);
        g.fillOval(1, 1, size - 2, size - 2);
        g.dispose();
        return png(img);
    }

    private static byte[] png(BufferedImage img) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
