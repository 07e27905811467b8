/*
 * Shapes a text run without complex shaping: each character is mapped to one glyph, and the glyphs
 * are placed along a single baseline at y 0, each advancing x by its width. For right-to-left runs
 * the glyph order is reversed, so positions stay in visual order while the character indices point
 * back to logical positions. A missing input, an out-of-range start, a missing resource or mapper,
 * or any exception produces an empty shaped run instead of an error. Each advance comes first from
 * the font resource at the strike's size, then from the strike's glyph, and is otherwise zero.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.CharToGlyphMapper;
import com.sun.javafx.font.FontResource;
import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.Glyph;
import com.sun.javafx.font.PGFont;
import com.sun.javafx.text.GlyphLayout;
import com.sun.javafx.text.TextRun;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * PHOENIX JavaFX glyph layout.
 *
 * <p>
 * GlyphLayout is responsible for calculating glyph indices, cluster
 * indices and positions for a JavaFX text run.
 * </p>
 *
 * <p>
 * This implementation maps characters to glyphs and places them on a
 * single baseline using each glyph's advance, in visual order.
 * </p>
 */
public final class PHOENIXGlyphLayout extends GlyphLayout {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXGlyphLayout.class.getName());

    public PHOENIXGlyphLayout() {
        LOGGER.info("PHOENIXGlyphLayout initialized");
    }

    @Override
    public void layout(
            TextRun run,
            PGFont font,
            FontStrike strike,
            char[] text
    ) {
        // Without a run there is nothing to shape, not even an empty result.
        if (run == null) {
            return;
        }

        try {
            if (font == null || strike == null || text == null) {
                shapeEmpty(run);
                return;
            }

            int start = run.getStart();
            int requestedLength = run.getLength();

            // A negative start is clamped to 0 while the requested length stays unchanged.
            if (start < 0) {
                start = 0;
            }

            if (start >= text.length || requestedLength <= 0) {
                shapeEmpty(run);
                return;
            }

            // For example with 10 characters, start 7 and length 5, only 3 glyphs are shaped, and
            // the run receives 3 as its glyph count.
            int safeLength =
                    Math.min(
                            requestedLength,
                            text.length - start
                    );

            FontResource fontResource =
                    font.getFontResource();

            // The strike's resource is used when the font has none.
            if (fontResource == null) {
                fontResource =
                        strike.getFontResource();
            }

            if (fontResource == null) {
                shapeEmpty(run);
                return;
            }

            CharToGlyphMapper glyphMapper =
                    fontResource.getGlyphMapper();

            if (glyphMapper == null) {
                shapeEmpty(run);
                return;
            }

            int[] logicalGlyphs =
                    new int[safeLength];

            // Fills the array in logical character order, one glyph code per character.
            glyphMapper.charsToGlyphs(
                    start,
                    safeLength,
                    text,
                    logicalGlyphs
            );

            int[] glyphs =
                    new int[safeLength];

            int[] charIndices =
                    new int[safeLength];

            // Holds an x, y pair for each glyph plus a final pair for the end of the run; 3 glyphs
            // need 8 floats.
            float[] positions =
                    new float[(safeLength + 1) << 1];

            boolean rtl =
                    !run.isLeftToRight();

            float x = 0.0f;

            for (int i = 0; i < safeLength; i++) {
                // For 3 characters right to left, visual slot 0 takes logical character 2 and slot
                // 2 takes character 0.
                int logicalIndex =
                        rtl
                                ? (safeLength - 1 - i)
                                : i;

                int glyphCode =
                        logicalGlyphs[logicalIndex];

                glyphs[i] = glyphCode;
                charIndices[i] = logicalIndex;

                positions[i << 1] = x;
                positions[(i << 1) + 1] = 0.0f;

                // 65535 marks an invisible glyph, which takes no advance.
                if (glyphCode != CharToGlyphMapper.INVISIBLE_GLYPH_ID) {
                    float advance =
                            safeAdvance(
                                    fontResource,
                                    strike,
                                    glyphCode
                            );

                    // Zero, negative, NaN and infinite advances leave x unchanged.
                    if (advance > 0.0f
                            && !Float.isNaN(advance)
                            && !Float.isInfinite(advance)) {
                        x += advance;
                    }
                }
            }

            // The final pair holds the run's total advance.
            positions[safeLength << 1] = x;
            positions[(safeLength << 1) + 1] = 0.0f;

            run.shape(
                    safeLength,
                    glyphs,
                    positions,
                    charIndices
            );
        } catch (Throwable throwable) {
            LOGGER.log(
                    Level.WARNING,
                    "PHOENIXGlyphLayout.layout() fallback failed; using empty shaped run",
                    throwable
            );

            shapeEmpty(run);
        }
    }

    /**
     * Returns an advance that is finite and not negative, or 0 when both sources fail or give an
     * invalid value.
     */
    private static float safeAdvance(
            FontResource fontResource,
            FontStrike strike,
            int glyphCode
    ) {
        try {
            float advance =
                    fontResource.getAdvance(
                            glyphCode,
                            strike.getSize()
                    );

            if (advance >= 0.0f
                    && !Float.isNaN(advance)
                    && !Float.isInfinite(advance)) {
                return advance;
            }
        } catch (Throwable ignored) {
            // Falls back to the strike's glyph advance below.
        }

        try {
            Glyph glyph = strike.getGlyph(glyphCode);

            if (glyph == null) {
                return 0.0f;
            }

            float advance = glyph.getAdvance();

            if (advance >= 0.0f
                    && !Float.isNaN(advance)
                    && !Float.isInfinite(advance)) {
                return advance;
            }
        } catch (Throwable ignored) {
            // Falls back to a zero advance.
        }

        return 0.0f;
    }

    private static void shapeEmpty(
            TextRun run
    ) {
        if (run == null) {
            return;
        }

        // An empty run still carries one position pair, the end point at (0, 0), matching the
        // one-more-pair layout used for n glyphs.
        run.shape(
                0,
                new int[0],
                new float[] {
                        0.0f,
                        0.0f
                },
                new int[0]
        );
    }
}
