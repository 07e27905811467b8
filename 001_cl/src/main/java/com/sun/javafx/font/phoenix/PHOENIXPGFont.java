/*
 * Adapts an AWT Font to the JavaFX PGFont interface: names, style and size are read from the
 * wrapped font, while strikes, features and the font resource come from one PHOENIXFontResource
 * built in the constructor from the same font, embedded flag and source path. A null transform is
 * replaced by the identity before any strike request reaches that resource. Equality and hashing
 * use all three constructor arguments, so two wrappers of equal fonts differ when their embedded
 * flag or source path differ.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.FontResource;
import com.sun.javafx.font.FontStrike;
import com.sun.javafx.font.PGFont;
import com.sun.javafx.geom.transform.BaseTransform;

import java.awt.Font;
import java.util.logging.Logger;

/**
 * Phoenix PGFont implementation backed by an AWT Font.
 *
 * Strikes and features are provided by the PHOENIXFontResource created for the font.
 */
public final class PHOENIXPGFont implements PGFont {

    private static final Logger LOGGER = Logger.getLogger(PHOENIXPGFont.class.getName());

    /**
     * Never null, as the constructor checks; every name, style and the point size are read from it
     * on each call.
     */
    private final Font awtFont;
    private final boolean embedded;
    private final String sourcePath;
    /**
     * Built once per instance, so getFontResource and getPhoenixFontResource always return the
     * same object.
     */
    private final PHOENIXFontResource fontResource;

    public PHOENIXPGFont(Font awtFont, boolean embedded, String sourcePath) {
        if (awtFont == null) {
            throw new NullPointerException("awtFont");
        }

        this.awtFont = awtFont;
        this.embedded = embedded;
        this.sourcePath = sourcePath;
        this.fontResource = new PHOENIXFontResource(awtFont, embedded, sourcePath);

        LOGGER.fine("PHOENIXPGFont created: " + awtFont.getFontName()
                + ", family=" + awtFont.getFamily()
                + ", style=" + awtFont.getStyle()
                + ", size=" + awtFont.getSize2D()
                + ", embedded=" + embedded);
    }

    @Override
    public String getFullName() {
        // A null, empty or blank face name such as "  " falls back to the logical name from
        // getName.
        String value = awtFont.getFontName();
        if (value == null || value.trim().isEmpty()) {
            value = awtFont.getName();
        }
        return value;
    }

    @Override
    public String getFamilyName() {
        String value = awtFont.getFamily();
        if (value == null || value.trim().isEmpty()) {
            value = awtFont.getName();
        }
        return value;
    }

    @Override
    public String getStyleName() {
        // The style comes only from the AWT bold and italic bits, so any other face weight not
        // flagged as bold reports "Regular".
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
    public String getName() {
        // Falls back to getFullName, which reads the AWT face name and then the AWT logical name,
        // so there is no recursion back into this method.
        String value = awtFont.getName();
        if (value == null || value.trim().isEmpty()) {
            value = getFullName();
        }
        return value;
    }

    @Override
    public float getSize() {
        return awtFont.getSize2D();
    }

    @Override
    public FontResource getFontResource() {
        return fontResource;
    }

    @Override
    public FontStrike getStrike(BaseTransform transform) {
        // The size passed is the fractional point size from getSize2D, not the rounded integer
        // size.
        return fontResource.getStrike(getSize(), normalizeTransform(transform));
    }

    @Override
    public FontStrike getStrike(BaseTransform transform, int smoothingType) {
        return fontResource.getStrike(getSize(), normalizeTransform(transform), smoothingType);
    }

    @Override
    public int getFeatures() {
        return fontResource.getFeatures();
    }

    public Font getAwtFont() {
        return awtFont;
    }

    public boolean isEmbedded() {
        return embedded;
    }

    public String getSourcePath() {
        return sourcePath;
    }

    public PHOENIXFontResource getPhoenixFontResource() {
        return fontResource;
    }

    /**
     * Lets callers pass null to mean no transformation.
     */
    private static BaseTransform normalizeTransform(BaseTransform transform) {
        if (transform != null) {
            return transform;
        }
        return BaseTransform.IDENTITY_TRANSFORM;
    }

    @Override
    public int hashCode() {
        // Uses the same three fields as equals, so equal objects hash alike; a null source path
        // contributes 0.
        int result = awtFont.hashCode();
        result = 31 * result + (embedded ? 1 : 0);
        result = 31 * result + (sourcePath != null ? sourcePath.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }

        if (!(object instanceof PHOENIXPGFont)) {
            return false;
        }

        PHOENIXPGFont other = (PHOENIXPGFont) object;
        if (!awtFont.equals(other.awtFont)) {
            return false;
        }
        if (embedded != other.embedded) {
            return false;
        }
        // Two null source paths count as equal; a null and a non-null path do not.
        if (sourcePath == null) {
            return other.sourcePath == null;
        }
        return sourcePath.equals(other.sourcePath);
    }

    @Override
    public String toString() {
        return "PHOENIXPGFont[name=" + getName()
                + ", family=" + getFamilyName()
                + ", style=" + getStyleName()
                + ", size=" + getSize()
                + ", embedded=" + embedded + "]";
    }
}
