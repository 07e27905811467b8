/*
 * Wraps one AWT font as a FontResource. Names and style come from the font, with fallbacks for
 * blank values. Per-glyph advances and bounds are measured by building a one-glyph GlyphVector at
 * a derived size. Every call to getStrike builds a new PHOENIXFontStrike; the strike map is
 * exposed for callers to cache strikes in, but getStrike neither reads nor writes it. The glyph
 * mapper, the measurements and the strikes all share one FontRenderContext.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.CharToGlyphMapper;
import com.sun.javafx.font.FontResource;
import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.FontStrikeDesc;
import com.sun.javafx.geom.transform.BaseTransform;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

/**
 * Font resource backed by a single AWT {@link Font}.
 *
 * <p>Names, metrics, glyph mapping and strikes are all derived from the same
 * AWT/Java2D font instance.</p>
 */
public final class PHOENIXFontResource implements FontResource {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXFontResource.class.getName());

    /**
     * Null transform means identity; both flags turn on antialiasing and fractional metrics, so
     * advances can be non-integer.
     */
    private static final FontRenderContext DEFAULT_FRC =
            new FontRenderContext(null, true, true);

    private final Font awtFont;
    private final boolean embedded;
    private final String sourcePath;
    private final PHOENIXCharToGlyphMapper glyphMapper;

    /**
     * Volatile so that a peer set on one thread is seen by others; while it is null, getPeer
     * returns the AWT font itself.
     */
    private volatile Object peer;

    /**
     * Concurrent map with weakly held strikes, filled only by callers of getStrikeMap.
     */
    private final Map<FontStrikeDesc, WeakReference<FontStrike>> strikeMap =
            new ConcurrentHashMap<FontStrikeDesc, WeakReference<FontStrike>>();

    public PHOENIXFontResource(Font awtFont, boolean embedded, String sourcePath) {
        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }

        this.awtFont = awtFont;
        this.embedded = embedded;
        this.sourcePath = sourcePath;
        this.glyphMapper = new PHOENIXCharToGlyphMapper(awtFont, DEFAULT_FRC);

        LOGGER.fine("PHOENIXFontResource created: "
                + awtFont.getFontName()
                + ", family=" + awtFont.getFamily()
                + ", style=" + awtFont.getStyle()
                + ", embedded=" + embedded);
    }

    @Override
    public String getFullName() {
        String name = awtFont.getFontName();
        // Falls back to the logical name when the face name is blank.
        return name == null || name.trim().isEmpty() ? awtFont.getName() : name;
    }

    @Override
    public String getPSName() {
        String name = awtFont.getPSName();
        // Falls back to getFullName, which can itself fall back to the logical name.
        return name == null || name.trim().isEmpty() ? getFullName() : name;
    }

    @Override
    public String getFamilyName() {
        String family = awtFont.getFamily();
        return family == null || family.trim().isEmpty() ? awtFont.getName() : family;
    }

    @Override
    public String getFileName() {
        return sourcePath;
    }

    @Override
    public String getStyleName() {
        // Built from the style bits alone, so a font with both BOLD and ITALIC reports "Bold
        // Italic" whatever its own style name is.
        boolean bold = awtFont.isBold();
        boolean italic = awtFont.isItalic();

        if (bold && italic) {
            return "Bold Italic";
        }
        if (bold) {
            return "Bold";
        }
        if (italic) {
            return "Italic";
        }
        return "Regular";
    }

    @Override
    public String getLocaleFullName() {
        return awtFont.getFontName();
    }

    @Override
    public String getLocaleFamilyName() {
        return awtFont.getFamily();
    }

    @Override
    public String getLocaleStyleName() {
        return getStyleName();
    }

    @Override
    public int getFeatures() {
        // Kerning and ligatures are always reported; nothing is read from the font.
        return KERN | LIGA;
    }

    @Override
    public boolean isBold() {
        return awtFont.isBold();
    }

    @Override
    public boolean isItalic() {
        return awtFont.isItalic();
    }

    @Override
    public float getAdvance(int gc, float size) {
        // gc is a glyph code, not a character. The size goes through normalizeSize, and an empty
        // vector or any error gives an advance of 0.
        try {
            Font sized = deriveFont(size);
            GlyphVector gv = sized.createGlyphVector(DEFAULT_FRC, new int[] { gc });

            if (gv.getNumGlyphs() == 0) {
                return 0.0f;
            }

            return gv.getGlyphMetrics(0).getAdvance();
        } catch (Throwable ignored) {
            return 0.0f;
        }
    }

    @Override
    public float[] getGlyphBoundingBox(int gc, float size, float ret[]) {
        // The caller's array is reused when it has at least four slots; otherwise a new one is
        // made. Slots hold minX, minY, maxX, maxY.
        if (ret == null || ret.length < 4) {
            ret = new float[4];
        }

        try {
            Font sized = deriveFont(size);
            GlyphVector gv = sized.createGlyphVector(DEFAULT_FRC, new int[] { gc });

            if (gv.getNumGlyphs() == 0) {
                ret[0] = 0.0f;
                ret[1] = 0.0f;
                ret[2] = 0.0f;
                ret[3] = 0.0f;
                return ret;
            }

            // Bounds are in AWT's y-down space relative to the glyph origin, so parts above the
            // baseline have negative y.
            Rectangle2D bounds = gv.getGlyphVisualBounds(0).getBounds2D();

            ret[0] = (float) bounds.getMinX();
            ret[1] = (float) bounds.getMinY();
            ret[2] = (float) bounds.getMaxX();
            ret[3] = (float) bounds.getMaxY();
            return ret;
        } catch (Throwable ignored) {
            ret[0] = 0.0f;
            ret[1] = 0.0f;
            ret[2] = 0.0f;
            ret[3] = 0.0f;
            return ret;
        }
    }

    @Override
    public int getDefaultAAMode() {
        return AA_GREYSCALE;
    }

    @Override
    public CharToGlyphMapper getGlyphMapper() {
        return glyphMapper;
    }

    @Override
    public Map<FontStrikeDesc, WeakReference<FontStrike>> getStrikeMap() {
        return strikeMap;
    }

    @Override
    public FontStrike getStrike(float size, BaseTransform transform) {
        return getStrike(size, transform, getDefaultAAMode());
    }

    @Override
    public FontStrike getStrike(float size, BaseTransform transform, int aaMode) {
        // The size is normalized before it is both stored in the strike and used to derive the
        // font, so the two always agree; a null transform becomes identity.
        float appSize = normalizeSize(size);
        BaseTransform tx = transform == null
                ? BaseTransform.IDENTITY_TRANSFORM
                : transform;

        return new PHOENIXFontStrike(
                this,
                deriveFont(appSize),
                appSize,
                tx,
                aaMode,
                DEFAULT_FRC);
    }

    @Override
    public Object getPeer() {
        Object p = peer;
        return p == null ? awtFont : p;
    }

    @Override
    public void setPeer(Object newPeer) {
        peer = newPeer;
    }

    @Override
    public boolean isEmbeddedFont() {
        return embedded;
    }

    @Override
    public boolean isColorGlyph(int gc) {
        return false;
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public FontRenderContext getFontRenderContext() {
        return DEFAULT_FRC;
    }

    /**
     * Public sizing helper used by the measurement and strike methods; invalid sizes become 12.
     */
    public Font deriveFont(float size) {
        return awtFont.deriveFont(normalizeSize(size));
    }

    private static float normalizeSize(float size) {
        if (Float.isNaN(size) || Float.isInfinite(size) || size <= 0.0f) {
            return 12.0f;
        }
        return size;
    }

    @Override
    public String toString() {
        return "PHOENIXFontResource["
                + "fullName=" + getFullName()
                + ", family=" + getFamilyName()
                + ", style=" + getStyleName()
                + ", embedded=" + embedded
                + "]";
    }
}
