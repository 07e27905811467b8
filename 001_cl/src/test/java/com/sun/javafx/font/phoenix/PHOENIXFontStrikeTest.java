/*
 * Tests the Phoenix font strike for 20 pt "System Regular". Its metrics must use JavaFX's sign
 * convention and add up to the line height. The outline of a glyph list must place each glyph at
 * its position relative to the baseline and then apply the given transform. Both tests share one
 * static strike made with the identity transform.
 */
package com.sun.javafx.font.phoenix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.Metrics;
import com.sun.javafx.geom.RectBounds;
import com.sun.javafx.geom.Shape;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.scene.text.GlyphList;
import com.sun.javafx.scene.text.TextSpan;

import org.junit.jupiter.api.Test;

class PHOENIXFontStrikeTest {

    private static final FontStrike STRIKE =
            PHOENIXFontFactory.getInstance().createFont("System Regular", 20f).getStrike(BaseTransform.IDENTITY_TRANSFORM);

    /** Two glyphs of one code, the second 30 px right of the first, on a baseline at y = 0. */
    private static GlyphList twice(int glyphCode) {
        // Only the count, codes and positions vary. The other members return fixed sizes, empty
        // bounds, offsets equal to the index, or null.
        return new GlyphList() {
            @Override public int getGlyphCount() { return 2; }
            @Override public int getGlyphCode(int i) { return glyphCode; }
            @Override public float getPosX(int i) { return 30f * i; }
            @Override public float getPosY(int i) { return 0f; }
            @Override public float getWidth() { return 60f; }
            @Override public float getHeight() { return 20f; }
            @Override public RectBounds getLineBounds() { return new RectBounds(); }
            @Override public com.sun.javafx.geom.Point2D getLocation() { return new com.sun.javafx.geom.Point2D(); }
            @Override public int getCharOffset(int i) { return i; }
            @Override public boolean isComplex() { return false; }
            @Override public TextSpan getTextSpan() { return null; }
        };
    }

    @Test
    void ascentIsNegativeAsJavaFxMeasuresItAndTheLineHeightSpansAscentDescentAndGap() {
        Metrics metrics = STRIKE.getMetrics();
        // JavaFX measures upward as negative, so a 20 pt font needs an ascent below -10.
        assertTrue(metrics.getAscent() < -10f, "ascent " + metrics.getAscent());
        assertTrue(metrics.getDescent() > 0f);
        // Line height must equal the ascent's magnitude plus descent plus line gap, within 1e-4.
        assertEquals(-metrics.getAscent() + metrics.getDescent() + metrics.getLineGap(), metrics.getLineHeight(), 1e-4f);
        // Cap height lies between zero and the ascent's magnitude.
        assertTrue(metrics.getCapHeight() > 0f && metrics.getCapHeight() < -metrics.getAscent());
    }

    @Test
    void theOutlineHoldsEveryGlyphAtItsPositionAboveTheBaselineThenTheTransform() {
        // The cast to the Phoenix strike is what gives access to the glyph mapper, which turns 'H'
        // into the glyph code used in the list.
        int h = ((PHOENIXFontStrike) STRIKE).getPhoenixFontResource().getGlyphMapper().charToGlyph('H');
        // The translation (100, 50) puts the first H's origin at x 100, the second at x 130, and
        // the baseline at y 50.
        Shape outline = STRIKE.getOutline(twice(h), BaseTransform.getTranslateInstance(100, 50));
        assertNotNull(outline);
        RectBounds bounds = outline.getBounds();
        // Two H's: from the first's left stem to the second's right stem, 30 px apart.
        assertTrue(bounds.getMinX() >= 100f && bounds.getMinX() < 104f, "minX " + bounds.getMinX());
        // The second H starts at 130, so its right stem must end between 140 and 160.
        assertTrue(bounds.getMaxX() > 140f && bounds.getMaxX() < 160f, "maxX " + bounds.getMaxX());
        // Capital letters stand on the baseline (y = 50 after the transform) and rise above it.
        assertEquals(50f, bounds.getMaxY(), 0.5f);
        assertEquals(50f - STRIKE.getMetrics().getCapHeight(), bounds.getMinY(), 1f);
    }
}
