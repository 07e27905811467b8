/*
 * Binds one AWT font and render context to a JavaFX font strike, turning glyph codes into cached
 * glyph objects and glyph lists into outlines. A character lookup goes through the resource's
 * glyph mapper to a glyph code. getGlyph(int) then returns the cached glyph, or builds one from a
 * one-glyph AWT GlyphVector, with fallbacks to the font's missing glyph when building fails. The
 * glyph cache is a concurrent map shared by every caller and emptied only by clearDesc, while the
 * metrics object is built once in the constructor. Outlines come from a positioned AWT glyph
 * vector whose path segments are copied into a JavaFX Path2D.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.FontResource;
import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.Glyph;
import com.sun.javafx.font.Metrics;
import com.sun.javafx.geom.Path2D;
import com.sun.javafx.geom.Point2D;
import com.sun.javafx.geom.Shape;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.scene.text.GlyphList;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PHOENIX JavaFX font strike.
 *
 * <p>
 * A FontStrike represents a font implementation bound to a specific size,
 * transform, antialiasing mode and font render context.
 * </p>
 *
 * <p>
 * Glyphs are created from an AWT font and cached per glyph code.
 * </p>
 */
public final class PHOENIXFontStrike implements FontStrike {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXFontStrike.class.getName());

    private final PHOENIXFontResource fontResource;
    private final Font awtFont;
    private final float size;
    /**
     * Never null; a null constructor argument is replaced by the identity transform.
     */
    private final BaseTransform transform;
    private final int aaMode;
    /**
     * Used for every glyph vector this strike creates and for its metrics, so all of them share
     * one set of rendering assumptions.
     */
    private final FontRenderContext fontRenderContext;
    private final PHOENIXMetrics metrics;
    /**
     * Keyed by the requested glyph code; when creation fails, the stored glyph may carry the
     * missing glyph's code instead, so a value's code can differ from its key.
     */
    private final Map<Integer, PHOENIXGlyph> glyphCache = new ConcurrentHashMap<>();

    public PHOENIXFontStrike(
            PHOENIXFontResource fontResource,
            Font awtFont,
            float size,
            BaseTransform transform,
            int aaMode,
            FontRenderContext fontRenderContext
    ) {
        // All three checks run before any field is set, so a strike is never left half built; the
        // transform alone may be null.
        if (fontResource == null) {
            throw new NullPointerException("fontResource");
        }

        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }

        if (fontRenderContext == null) {
            throw new NullPointerException("fontRenderContext");
        }

        this.fontResource = fontResource;
        this.awtFont = awtFont;
        // A size of 12 replaces NaN, infinite, zero and negative sizes; the stored size is
        // reported by getSize but is not passed to the AWT font.
        this.size = normalizeSize(size);
        this.transform = transform != null ? transform : BaseTransform.IDENTITY_TRANSFORM;
        this.aaMode = normalizeAAMode(aaMode);
        this.fontRenderContext = fontRenderContext;
        // Metrics follow the AWT font's own size and the render context, not the normalized size
        // field.
        this.metrics = new PHOENIXMetrics(awtFont, fontRenderContext);

        LOGGER.fine(
                "PHOENIXFontStrike created: "
                        + awtFont.getFontName()
                        + ", size=" + this.size
                        + ", aaMode=" + this.aaMode
        );
    }

    @Override
    public FontResource getFontResource() {
        return fontResource;
    }

    @Override
    public float getSize() {
        return size;
    }

    @Override
    public BaseTransform getTransform() {
        return transform;
    }

    @Override
    public boolean drawAsShapes() {
        return true;
    }

    /**
     * Every point maps to position 0, so no subpixel glyph variants are kept.
     */
    @Override
    public int getQuantizedPosition(Point2D point) {
        return 0;
    }

    @Override
    public Metrics getMetrics() {
        return metrics;
    }

    @Override
    public Glyph getGlyph(char symbol) {
        // Any exception from mapping the character or building its glyph is logged at FINE and
        // answered with the mapper's missing glyph instead.
        try {
            int glyphCode =
                    fontResource.getGlyphMapper().charToGlyph(symbol);

            return getGlyph(glyphCode);
        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.FINE,
                    "Phoenix could not obtain glyph for character: "
                            + (int) symbol,
                    throwable
            );

            // This fallback call is not guarded, so if the mapper fails again here the exception
            // reaches the caller.
            return getGlyph(
                    fontResource.getGlyphMapper().getMissingGlyphCode()
            );
        }
    }

    @Override
    public Glyph getGlyph(int glyphCode) {
        // The check and putIfAbsent are separate steps, so two threads may both build a glyph for
        // one code; putIfAbsent keeps the first one stored and every caller gets that same
        // instance, while the other is dropped.
        PHOENIXGlyph cachedGlyph = glyphCache.get(glyphCode);

        if (cachedGlyph != null) {
            return cachedGlyph;
        }

        PHOENIXGlyph newGlyph = createGlyph(glyphCode);

        PHOENIXGlyph existingGlyph =
                glyphCache.putIfAbsent(glyphCode, newGlyph);

        return existingGlyph != null ? existingGlyph : newGlyph;
    }

    /**
     * Tries three steps in order: the requested glyph, then the AWT font's missing glyph, then a
     * glyph with no vector, whose metrics are zero and whose raster is empty. It always returns a
     * glyph and never throws.
     */
    private PHOENIXGlyph createGlyph(int glyphCode) {
        try {
            GlyphVector glyphVector =
                    awtFont.createGlyphVector(
                            fontRenderContext,
                            new int[] {glyphCode}
                    );

            return new PHOENIXGlyph(
                    awtFont,
                    fontRenderContext,
                    glyphVector,
                    glyphCode,
                    aaMode
            );
        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.FINE,
                    "Phoenix could not create glyph code "
                            + glyphCode
                            + " for "
                            + awtFont.getFontName(),
                    throwable
            );

            int missingGlyphCode;

            try {
                missingGlyphCode = awtFont.getMissingGlyphCode();
            } catch (Throwable ignored) {
                // If even the missing glyph code cannot be read, code 0 is used.
                missingGlyphCode = 0;
            }

            // Skipped when the failed code is already the missing glyph, since building that same
            // vector just failed.
            if (glyphCode != missingGlyphCode) {
                try {
                    GlyphVector missingGlyphVector =
                            awtFont.createGlyphVector(
                                    fontRenderContext,
                                    new int[] {missingGlyphCode}
                            );

                    return new PHOENIXGlyph(
                            awtFont,
                            fontRenderContext,
                            missingGlyphVector,
                            missingGlyphCode,
                            aaMode
                    );
                } catch (Throwable ignored) {
                    // Falls back to a glyph without a vector below.
                }
            }

            return new PHOENIXGlyph(
                    awtFont,
                    fontRenderContext,
                    null,
                    missingGlyphCode,
                    aaMode
            );
        }
    }

    @Override
    public void clearDesc() {
        // Empties the glyph cache so later lookups rebuild each glyph; the metrics stay as they
        // are.
        glyphCache.clear();
    }

    @Override
    public int getAAMode() {
        return aaMode;
    }

    @Override
    public float getCharAdvance(char ch) {
        // The first path uses the cached glyph's advance; the direct AWT path below is reached
        // only when mapping or glyph lookup throws.
        try {
            int glyphCode =
                    fontResource.getGlyphMapper().charToGlyph(ch);

            Glyph glyph = getGlyph(glyphCode);

            if (glyph != null) {
                return glyph.getAdvance();
            }
        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.FINE,
                    "Phoenix could not calculate character advance: "
                            + (int) ch,
                    throwable
            );
        }

        try {
            // Lets AWT map the character itself; an empty vector or any failure gives an advance
            // of 0.
            GlyphVector glyphVector =
                    awtFont.createGlyphVector(
                            fontRenderContext,
                            new char[] {ch}
                    );

            if (glyphVector.getNumGlyphs() <= 0) {
                return 0.0f;
            }

            return glyphVector
                    .getGlyphMetrics(0)
                    .getAdvance();
        } catch (Throwable throwable) {
            return 0.0f;
        }
    }

    @Override
    public Shape getOutline(GlyphList glyphList, BaseTransform transform) {
        // A null list gives no outline rather than an empty path.
        if (glyphList == null) {
            return null;
        }

        // The glyphs' AWT outlines at their positions in the list, then the caller's transform.
        java.awt.geom.PathIterator iterator = createGlyphVector(glyphList, 0f, 0f).getOutline().getPathIterator(null);
        // The AWT winding rule is carried over so overlapping contours fill the same way.
        Path2D outline = new Path2D(iterator.getWindingRule());
        // Six floats hold up to three points, enough for a cubic segment.
        float[] coords = new float[6];
        for (; !iterator.isDone(); iterator.next()) {
            switch (iterator.currentSegment(coords)) {
                case java.awt.geom.PathIterator.SEG_MOVETO:
                    outline.moveTo(coords[0], coords[1]);
                    break;
                case java.awt.geom.PathIterator.SEG_LINETO:
                    outline.lineTo(coords[0], coords[1]);
                    break;
                case java.awt.geom.PathIterator.SEG_QUADTO:
                    outline.quadTo(coords[0], coords[1], coords[2], coords[3]);
                    break;
                case java.awt.geom.PathIterator.SEG_CUBICTO:
                    outline.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
                    break;
                default:
                    // Only SEG_CLOSE is left for this branch.
                    outline.closePath();
                    break;
            }
        }
        // The parameter shadows the field, so only the caller's transform is applied here, not the
        // strike's own; a null one leaves the path in glyph-space coordinates.
        if (transform != null) {
            outline.transform(transform);
        }
        return outline;
    }

    /**
     * An AWT glyph vector of the list's glyphs, each at its position in the list moved by x, y.
     */
    public GlyphVector createGlyphVector(GlyphList glyphList, float x, float y) {
        // The list must not be null; a list with no glyphs gives an empty vector.
        int count = glyphList.getGlyphCount();
        int[] glyphCodes = new int[count];
        for (int i = 0; i < count; i++) {
            glyphCodes[i] = glyphList.getGlyphCode(i);
        }
        GlyphVector glyphVector = awtFont.createGlyphVector(fontRenderContext, glyphCodes);
        for (int i = 0; i < count; i++) {
            // Replaces AWT's default layout with the list's positions; for example a glyph at (10,
            // 0) in the list, with x 5 and y 20, is placed at (15, 20).
            glyphVector.setGlyphPosition(i, new java.awt.geom.Point2D.Float(x + glyphList.getPosX(i), y + glyphList.getPosY(i)));
        }
        return glyphVector;
    }

    public PHOENIXFontResource getPhoenixFontResource() {
        return fontResource;
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    public PHOENIXMetrics getPhoenixMetrics() {
        return metrics;
    }

    /**
     * Counts distinct requested codes, including those stored with a fallback glyph.
     */
    public int getCachedGlyphCount() {
        return glyphCache.size();
    }

    /**
     * For example -3 and NaN become 12, while 10.5 is kept as it is.
     */
    private static float normalizeSize(float size) {
        if (Float.isNaN(size) || Float.isInfinite(size) || size <= 0.0f) {
            return 12.0f;
        }

        return size;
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
        // Includes the cache size at the moment of the call, so the text changes as glyphs are
        // cached or cleared.
        return "PHOENIXFontStrike["
                + "font=" + awtFont.getFontName()
                + ", size=" + size
                + ", aaMode=" + aaMode
                + ", glyphs=" + glyphCache.size()
                + "]";
    }
}
