/*
 * Wraps one glyph of a one-glyph AWT GlyphVector and lazily derives its metrics and an 8-bit
 * grayscale coverage mask. Advance and visual bounds, and separately the raster, are each computed
 * on first request behind a double-checked lock on the instance, then read without locking through
 * volatile fields. A null or empty vector, or any failure, yields zero advance, zero bounds and an
 * empty 0 by 0 raster rather than an exception. The raster draws the glyph outline white on black
 * into a TYPE_BYTE_GRAY image sized to the glyph's pixel bounds, so the mask holds one coverage
 * byte per pixel, row by row.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.FontResource;
import com.sun.javafx.font.Glyph;
import com.sun.javafx.geom.RectBounds;
import com.sun.javafx.geom.Shape;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphMetrics;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PHOENIX JavaFX glyph.
 *
 * <p>
 * A Glyph represents one rasterized font symbol and contains metrics,
 * bounds and pixel data required by the JavaFX rendering pipeline.
 * </p>
 *
 * <p>
 * This implementation generates grayscale coverage masks from Java2D
 * glyph outlines, read from a DataBufferByte-backed image.
 * </p>
 */
public final class PHOENIXGlyph implements Glyph {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXGlyph.class.getName());

    private final Font awtFont;
    private final FontRenderContext fontRenderContext;
    /**
     * May be null when the strike could not build any vector; only glyph 0 is ever read from it.
     */
    private final GlyphVector glyphVector;
    private final int glyphCode;
    /**
     * Kept as given after normalizing, though the raster is grayscale in every mode.
     */
    private final int aaMode;

    /**
     * Written last inside the lock, after advance and bounds, so a thread that reads true through
     * this volatile flag also sees both values.
     */
    private volatile boolean metricsInitialized;
    private volatile float advance;
    private volatile RectBounds bounds;

    /**
     * Set only after rasterize returns, so a reader that sees true also sees the mask and its size
     * and origin.
     */
    private volatile boolean rasterized;
    private volatile byte[] pixelData;
    private volatile int width;
    private volatile int height;
    private volatile int originX;
    private volatile int originY;

    public PHOENIXGlyph(
            Font awtFont,
            FontRenderContext fontRenderContext,
            GlyphVector glyphVector,
            int glyphCode,
            int aaMode
    ) {
        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }

        if (fontRenderContext == null) {
            throw new NullPointerException("fontRenderContext");
        }

        this.awtFont = awtFont;
        this.fontRenderContext = fontRenderContext;
        this.glyphVector = glyphVector;
        this.glyphCode = glyphCode;
        this.aaMode = normalizeAAMode(aaMode);
    }

    @Override
    public int getGlyphCode() {
        return glyphCode;
    }

    @Override
    public RectBounds getBBox() {
        ensureMetrics();
        return bounds;
    }

    @Override
    public float getAdvance() {
        ensureMetrics();
        return advance;
    }

    @Override
    public Shape getShape() {
        return null;
    }

    @Override
    public byte[] getPixelData() {
        ensureRasterized();
        // The stored array itself is returned, so every caller shares one buffer.
        return pixelData;
    }

    @Override
    public byte[] getPixelData(int subPixelType) {
        // Grayscale coverage is returned for every subpixel type.
        ensureRasterized();
        return pixelData;
    }

    @Override
    public float getPixelXAdvance() {
        // Uses the unrounded metric advance as the pixel advance.
        return getAdvance();
    }

    @Override
    public float getPixelYAdvance() {
        // Glyphs advance horizontally only.
        return 0.0f;
    }

    @Override
    public boolean isLCDGlyph() {
        // Reports false even when the mode is AA_LCD, matching the grayscale mask.
        return false;
    }

    @Override
    public int getWidth() {
        ensureRasterized();
        return width;
    }

    @Override
    public int getHeight() {
        ensureRasterized();
        return height;
    }

    @Override
    public int getOriginX() {
        ensureRasterized();
        return originX;
    }

    @Override
    public int getOriginY() {
        ensureRasterized();
        return originY;
    }

    private void ensureMetrics() {
        if (metricsInitialized) {
            return;
        }

        synchronized (this) {
            if (metricsInitialized) {
                return;
            }

            // Also reached for the no-vector glyph built by the strike's last fallback.
            if (glyphVector == null || glyphVector.getNumGlyphs() <= 0) {
                advance = 0.0f;
                bounds = new RectBounds(0.0f, 0.0f, 0.0f, 0.0f);
                metricsInitialized = true;
                return;
            }

            try {
                GlyphMetrics glyphMetrics =
                        glyphVector.getGlyphMetrics(0);

                advance = glyphMetrics.getAdvance();

                // AWT bounds use y growing downward with the baseline at 0; a glyph reaching 9
                // above the baseline and 2 below gives minY -9 and maxY 2.
                Rectangle2D visualBounds =
                        glyphVector
                                .getGlyphVisualBounds(0)
                                .getBounds2D();

                bounds =
                        new RectBounds(
                                (float) visualBounds.getMinX(),
                                (float) visualBounds.getMinY(),
                                (float) visualBounds.getMaxX(),
                                (float) visualBounds.getMaxY()
                        );
            } catch (Throwable throwable) {
                LOGGER.log(
                        Level.FINE,
                        "Phoenix could not obtain glyph metrics. glyphCode="
                                + glyphCode,
                        throwable
                );

                // Failures leave zero values rather than partial ones, and the flag is still set
                // so the lookup is not retried.
                advance = 0.0f;
                bounds = new RectBounds(0.0f, 0.0f, 0.0f, 0.0f);
            }

            metricsInitialized = true;
        }
    }

    private void ensureRasterized() {
        if (rasterized) {
            return;
        }

        synchronized (this) {
            if (rasterized) {
                return;
            }

            // rasterize catches its own failures, so the flag is always set once this point is
            // reached.
            rasterize();
            rasterized = true;
        }
    }

    private void rasterize() {
        if (glyphVector == null || glyphVector.getNumGlyphs() <= 0) {
            setEmptyRaster();
            return;
        }

        try {
            // Integer pixel bounds of the glyph drawn with its origin at (0, 0), relative to that
            // origin.
            Rectangle pixelBounds =
                    glyphVector.getGlyphPixelBounds(
                            0,
                            fontRenderContext,
                            0.0f,
                            0.0f
                    );

            // Blank glyphs such as spaces take the empty raster.
            if (pixelBounds == null
                    || pixelBounds.width <= 0
                    || pixelBounds.height <= 0) {
                setEmptyRaster();
                return;
            }

            // For example bounds at x 1, y -9, width 6 and height 11 give a 6 by 11 mask of 66
            // bytes whose top-left lies 1 right of and 9 above the glyph origin.
            width = pixelBounds.width;
            height = pixelBounds.height;
            originX = pixelBounds.x;
            originY = pixelBounds.y;

            BufferedImage image =
                    new BufferedImage(
                            width,
                            height,
                            BufferedImage.TYPE_BYTE_GRAY
                    );

            Graphics2D graphics = image.createGraphics();

            try {
                graphics.setColor(Color.BLACK);
                // Uncovered pixels hold zero coverage.
                graphics.fillRect(0, 0, width, height);

                // White paint gives full coverage the top byte value, with antialiased edges in
                // between.
                graphics.setColor(Color.WHITE);
                configureRenderingHints(graphics);

                // Moves the bounds' top-left corner to pixel (0, 0), so the whole glyph lands
                // inside the image.
                graphics.translate(
                        -pixelBounds.x,
                        -pixelBounds.y
                );

                java.awt.Shape shape =
                        glyphVector.getGlyphOutline(0);

                graphics.fill(shape);
            } finally {
                graphics.dispose();
            }

            DataBufferByte dataBuffer =
                    (DataBufferByte) image
                            .getRaster()
                            .getDataBuffer();

            byte[] source = dataBuffer.getData();
            // The copy detaches the mask from the image's buffer.
            pixelData = Arrays.copyOf(source, source.length);

        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.WARNING,
                    "Phoenix could not rasterize glyph "
                            + glyphCode
                            + " from "
                            + awtFont.getFontName(),
                    throwable
            );

            // Also resets the size and origin written above, so a failure midway leaves no stale
            // dimensions.
            setEmptyRaster();
        }
    }

    /**
     * Antialiasing and quality rendering give partial coverage along edges; fractional metrics
     * keep outlines at unrounded positions.
     */
    private void configureRenderingHints(
            Graphics2D graphics
    ) {
        graphics.setRenderingHint(
                RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON
        );

        graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
        );

        graphics.setRenderingHint(
                RenderingHints.KEY_FRACTIONALMETRICS,
                RenderingHints.VALUE_FRACTIONALMETRICS_ON
        );

        graphics.setRenderingHint(
                RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY
        );
    }

    private void setEmptyRaster() {
        width = 0;
        height = 0;
        originX = 0;
        originY = 0;
        // A zero-length array rather than null, so callers always receive an array.
        pixelData = new byte[0];
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    public GlyphVector getGlyphVector() {
        return glyphVector;
    }

    public int getAAMode() {
        return aaMode;
    }

    // Only AA_LCD is kept; every other value maps to AA_GREYSCALE.
    private static int normalizeAAMode(int aaMode) {
        if (aaMode == FontResource.AA_LCD) {
            return FontResource.AA_LCD;
        }

        return FontResource.AA_GREYSCALE;
    }

    @Override
    public String toString() {
        // Calls getAdvance, so printing a glyph computes its metrics if they are not yet known.
        return "PHOENIXGlyph["
                + "code=" + glyphCode
                + ", font=" + awtFont.getFontName()
                + ", size=" + awtFont.getSize2D()
                + ", advance=" + getAdvance()
                + "]";
    }
}
