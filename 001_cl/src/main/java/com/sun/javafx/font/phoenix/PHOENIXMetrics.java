/*
 * Computes every font-wide metric once in the constructor, from AWT line metrics for the sample
 * "Hg" and from the glyph bounds of 'x' and 'H', and then returns them from getters. All fields
 * are final, so an instance does not change after construction. Ascent is stored negated so it
 * points above a downward-growing baseline, while descent, line gap and line height stay positive.
 * The typographic values copy the line values, and the x and cap heights fall back to
 * approximations when AWT gives no usable bounds.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.Metrics;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PHOENIX JavaFX font metrics implementation.
 *
 * <p>
 * Metrics describes global geometric characteristics of a font at
 * a particular size and render context.
 * </p>
 *
 * <p>
 * Line measurements come from AWT LineMetrics; x-height and cap height
 * come from GlyphVector bounds, with approximations when those are
 * unavailable.
 * </p>
 */
public final class PHOENIXMetrics implements Metrics {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXMetrics.class.getName());

    private final Font awtFont;
    private final FontRenderContext fontRenderContext;

    private final float ascent;
    private final float descent;
    private final float lineGap;
    private final float lineHeight;

    private final float typoAscent;
    private final float typoDescent;
    private final float typoLineGap;

    private final float xHeight;
    private final float capHeight;

    private final float strikethroughOffset;
    private final float strikethroughThickness;

    private final float underlineOffset;
    private final float underlineThickness;

    public PHOENIXMetrics(
            Font awtFont,
            FontRenderContext fontRenderContext
    ) {
        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }

        if (fontRenderContext == null) {
            throw new NullPointerException("fontRenderContext");
        }

        this.awtFont = awtFont;
        this.fontRenderContext = fontRenderContext;

        // Measured over a sample with a tall capital and a descender.
        LineMetrics lineMetrics =
                awtFont.getLineMetrics("Hg", fontRenderContext);

        // JavaFX measures ascent upward from the baseline, so it is negative; AWT's is positive.
        ascent = -lineMetrics.getAscent();
        descent = lineMetrics.getDescent();

        lineGap = lineMetrics.getLeading();
        // Example: ascent -9.5, descent 2.5 and leading 1 give a line height of 13.
        lineHeight = -ascent + descent + lineGap;

        // No separate typographic table is read; these repeat the line values.
        typoAscent = ascent;
        typoDescent = descent;
        typoLineGap = lineGap;

        // Must stay after the ascent assignment, because the fallback for 'H' reads ascent.
        xHeight = calculateCharacterHeight('x');
        capHeight = calculateCharacterHeight('H');

        // The strikethrough and underline values pass through unchanged in AWT's sign convention,
        // relative to the baseline.
        strikethroughOffset =
                lineMetrics.getStrikethroughOffset();

        strikethroughThickness =
                lineMetrics.getStrikethroughThickness();

        underlineOffset =
                lineMetrics.getUnderlineOffset();

        underlineThickness =
                lineMetrics.getUnderlineThickness();

        LOGGER.fine(
                "PHOENIXMetrics created: "
                        + awtFont.getFontName()
                        + ", size=" + awtFont.getSize2D()
                        + ", ascent=" + ascent
                        + ", descent=" + descent
                        + ", height=" + lineHeight
        );
    }

    @Override
    public float getAscent() {
        return ascent;
    }

    @Override
    public float getDescent() {
        return descent;
    }

    @Override
    public float getLineGap() {
        return lineGap;
    }

    @Override
    public float getLineHeight() {
        return lineHeight;
    }

    @Override
    public float getTypoAscent() {
        return typoAscent;
    }

    @Override
    public float getTypoDescent() {
        return typoDescent;
    }

    @Override
    public float getTypoLineGap() {
        return typoLineGap;
    }

    @Override
    public float getXHeight() {
        return xHeight;
    }

    @Override
    public float getCapHeight() {
        return capHeight;
    }

    @Override
    public float getStrikethroughOffset() {
        return strikethroughOffset;
    }

    @Override
    public float getStrikethroughThickness() {
        return strikethroughThickness;
    }

    @Override
    public float getUnderLineOffset() {
        return underlineOffset;
    }

    @Override
    public float getUnderLineThickness() {
        return underlineThickness;
    }

    /**
     * Calculates typographic character height using actual glyph bounds.
     */
    private float calculateCharacterHeight(
            char character
    ) {
        // Uses the full vertical extent of the visual bounds, including any part below the
        // baseline; bounds from -5.2 to 0.1 give a height of 5.3.
        try {
            GlyphVector vector =
                    awtFont.createGlyphVector(
                            fontRenderContext,
                            new char[] { character }
                    );

            if (vector == null || vector.getNumGlyphs() <= 0) {
                return fallbackCharacterHeight(character);
            }

            Rectangle2D bounds =
                    vector.getGlyphVisualBounds(0).getBounds2D();

            float height = (float) bounds.getHeight();

            // A zero, NaN or infinite height, as from an empty glyph, takes the fallback.
            if (height <= 0.0f
                    || Float.isNaN(height)
                    || Float.isInfinite(height)) {
                return fallbackCharacterHeight(character);
            }

            return height;

        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.FINE,
                    "Phoenix could not calculate character height for '"
                            + character
                            + "' using " + awtFont.getFontName(),
                    throwable
            );

            return fallbackCharacterHeight(character);
        }
    }

    /**
     * Fallback typographic values calculated from known approximations.
     */
    private float fallbackCharacterHeight(
            char character
    ) {
        // Example: at size 16 the x-height becomes 8. Any other character, here only 'H', falls
        // back to the ascent's height.
        if (character == 'x') {
            return awtFont.getSize2D() * 0.5f;
        }

        return -ascent;
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    @Override
    public String toString() {
        return "PHOENIXMetrics["
                + "font=" + awtFont.getFontName()
                + ", size=" + awtFont.getSize2D()
                + ", ascent=" + ascent
                + ", descent=" + descent
                + ", lineGap=" + lineGap
                + ", lineHeight=" + lineHeight
                + ", xHeight=" + xHeight
                + ", capHeight=" + capHeight
                + "]";
    }
}
