/*
 * Maps Unicode code points to glyph codes of one AWT font by laying the character out as a
 * GlyphVector and reading its first glyph. The missing-glyph value is fixed once in the
 * constructor, and every failing case returns it: an invalid code point, a character the font
 * cannot display, an empty layout, the font's own missing code, or any throwable. Failures are
 * logged only at FINE.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.CharToGlyphMapper;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Unicode to Java2D glyph-code mapper.
 *
 * <p>Every successful character mapping is produced by the same AWT/Java2D
 * font instance that this mapper was created with.</p>
 */
public final class PHOENIXCharToGlyphMapper extends CharToGlyphMapper {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXCharToGlyphMapper.class.getName());

    private final Font awtFont;
    private final FontRenderContext fontRenderContext;

    public PHOENIXCharToGlyphMapper(Font awtFont,
                                    FontRenderContext fontRenderContext) {
        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }
        if (fontRenderContext == null) {
            throw new NullPointerException("fontRenderContext");
        }

        this.awtFont = awtFont;
        this.fontRenderContext = fontRenderContext;

        int missing;
        // getMissingGlyphCode is guarded so that constructing a mapper never fails here; on any
        // throwable the missing glyph becomes MISSING_GLYPH.
        try {
            missing = awtFont.getMissingGlyphCode();
        } catch (Throwable ignored) {
            missing = MISSING_GLYPH;
        }

        // missingGlyph is inherited rather than declared here, and it is assigned only in this
        // constructor.
        this.missingGlyph = missing;
    }

    @Override
    public int getGlyphCode(int charCode) {
        // Code points outside 0..0x10FFFF (for example -1 or 0x110000) stop here, before
        // Character.toChars can throw for them.
        if (!Character.isValidCodePoint(charCode)) {
            return missingGlyph;
        }

        try {
            // A supplementary code point such as U+1F600 becomes a two-char surrogate pair, so the
            // string can have length 2 while still laying out to one glyph.
            String value = new String(Character.toChars(charCode));

            if (!awtFont.canDisplay(charCode)) {
                return missingGlyph;
            }

            GlyphVector glyphVector =
                    awtFont.createGlyphVector(fontRenderContext, value);

            if (glyphVector == null || glyphVector.getNumGlyphs() <= 0) {
                return missingGlyph;
            }

            int glyphCode = glyphVector.getGlyphCode(0);

            // Compared against a freshly queried missing code rather than the stored field, so a
            // missing glyph is caught even when the constructor fell back to MISSING_GLYPH;
            // callers still receive the stored value.
            if (glyphCode == awtFont.getMissingGlyphCode()) {
                return missingGlyph;
            }

            return glyphCode;

        } catch (Throwable ex) {
            LOGGER.log(Level.FINE,
                    "Phoenix could not map Unicode code point "
                    + charCode
                    + " using font "
                    + awtFont.getFontName(),
                    ex);
            return missingGlyph;
        }
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public FontRenderContext getFontRenderContext() {
        return fontRenderContext;
    }

    @Override
    public String toString() {
        return "PHOENIXCharToGlyphMapper["
                + "font=" + awtFont.getFontName()
                + ", missingGlyph=" + missingGlyph
                + "]";
    }
}
