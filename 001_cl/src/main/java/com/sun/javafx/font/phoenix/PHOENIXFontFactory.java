/*
 * Produces PGFont objects backed by AWT fonts and keeps one process-wide registry of embedded
 * fonts. Creation first looks the name up among aliases, then among registered names; both use
 * trimmed lowercase keys. If neither matches, it builds an AWT font by name and derives it to the
 * requested size, or to 12 when the size is invalid. Enumeration merges the GraphicsEnvironment
 * lists with registered fonts and drops case-insensitive duplicates. Loading parses a stream or
 * file, can register each font in both maps and with the GraphicsEnvironment, and wraps each one
 * as an embedded PHOENIXPGFont.
 */
package com.sun.javafx.font.phoenix;

import com.sun.javafx.font.FontFactory;
import com.sun.javafx.font.PGFont;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PHOENIXFontFactory implements FontFactory {

    private static final Logger LOGGER =
            Logger.getLogger(PHOENIXFontFactory.class.getName());

    /**
     * Fallback size that normalizeSize returns for NaN, infinite, zero or negative sizes.
     */
    private static final float DEFAULT_SIZE = 12.0f;

    /**
     * Eagerly built singleton, reached only through getInstance because the constructor is
     * private.
     */
    private static final PHOENIXFontFactory INSTANCE =
            new PHOENIXFontFactory();

    /**
     * Keyed by the trimmed lowercase logical name, face name and family of each registered font. A
     * later font with the same key replaces the earlier one, so a family key points to the last
     * face registered for it. Iterating this synchronized map requires holding its lock, which is
     * why the enumeration methods synchronize on it.
     */
    private final Map<String, Font> registeredFonts =
            Collections.synchronizedMap(new LinkedHashMap<String, Font>());

    /**
     * Keyed by the caller's requested name; findRegisteredFont checks this map first, so an alias
     * wins over a registered font whose own name has the same key.
     */
    private final Map<String, Font> registeredAliases =
            Collections.synchronizedMap(new LinkedHashMap<String, Font>());

    private PHOENIXFontFactory() {
        LOGGER.info("PHOENIXFontFactory initialized");
    }

    public static PHOENIXFontFactory getInstance() {
        return INSTANCE;
    }

    /**
     * The fallback font is built at size 1 and then derived, so only deriveFont sets the size. For
     * example, "System Regular" with size 0 becomes SansSerif plain at 12. A registered base keeps
     * its own style.
     */
    @Override
    public PGFont createFont(String name, float size) {
        float appSize = normalizeSize(size);
        Font base = findRegisteredFont(name);

        if (base == null) {
            String awtName = normalizeFontName(name);
            base = new Font(awtName, Font.PLAIN, 1);
        }

        Font awtFont = base.deriveFont(appSize);
        return createPhoenixFont(awtFont, false, null);
    }

    @Override
    public PGFont createFont(String family,
                             boolean bold,
                             boolean italic,
                             float size) {
        float appSize = normalizeSize(size);
        // Style bits combine with OR, so bold plus italic gives Font.BOLD|Font.ITALIC; when a
        // registered base is found, this style replaces the base's own style.
        int style = Font.PLAIN;

        if (bold) {
            style |= Font.BOLD;
        }

        if (italic) {
            style |= Font.ITALIC;
        }

        Font base = findRegisteredFont(family);
        Font awtFont;

        if (base != null) {
            awtFont = base.deriveFont(style, appSize);
        } else {
            awtFont = new Font(normalizeFontName(family), style, 1)
                    .deriveFont(appSize);
        }

        return createPhoenixFont(awtFont, false, null);
    }

    @Override
    public PGFont deriveFont(PGFont font,
                             boolean bold,
                             boolean italic,
                             float size) {
        // A null source font falls back to the default family, with the requested style and size.
        if (font == null) {
            return createFont("System Regular", bold, italic, size);
        }

        float appSize = normalizeSize(size);

        int style = Font.PLAIN;
        if (bold) {
            style |= Font.BOLD;
        }
        if (italic) {
            style |= Font.ITALIC;
        }

        // Deriving from a PHOENIXPGFont keeps its embedded flag and source path. Any other PGFont
        // is rebuilt by family name and comes back as non-embedded.
        if (font instanceof PHOENIXPGFont) {
            PHOENIXPGFont source = (PHOENIXPGFont) font;
            Font awtFont = source.getAwtFont().deriveFont(style, appSize);
            return createPhoenixFont(
                    awtFont,
                    source.isEmbedded(),
                    source.getSourcePath());
        }

        return createFont(font.getFamilyName(), bold, italic, appSize);
    }

    @Override
    public String[] getFontFamilyNames() {
        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

            String[] values = ge.getAvailableFontFamilyNames();

            // With nothing registered, the AWT array is returned as is, with no copy or dedup
            // pass.
            if (registeredFonts.isEmpty()) {
                return values;
            }

            List<String> result = new ArrayList<>();
            Collections.addAll(result, values);

            synchronized (registeredFonts) {
                for (Font font : registeredFonts.values()) {
                    String family = font.getFamily();
                    // containsIgnoreCase scans the whole list, so the first spelling seen is kept
                    // and later case variants are dropped.
                    if (!containsIgnoreCase(result, family)) {
                        result.add(family);
                    }
                }
            }

            return result.toArray(new String[result.size()]);
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING,
                    "Phoenix could not enumerate AWT font families", ex);
            // If enumeration throws, the caller still gets the three logical family names instead
            // of an empty array.
            return new String[] { "SansSerif", "Serif", "Monospaced" };
        }
    }

    @Override
    public String[] getFontFullNames() {
        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

            Font[] values = ge.getAllFonts();
            List<String> result = new ArrayList<>();

            if (values != null) {
                for (Font font : values) {
                    if (font == null) {
                        continue;
                    }

                    String name = font.getFontName();
                    if (!containsIgnoreCase(result, name)) {
                        result.add(name);
                    }
                }
            }

            // Registered fonts are appended after the system faces, so on a case-insensitive name
            // clash the system spelling is kept.
            synchronized (registeredFonts) {
                for (Font font : registeredFonts.values()) {
                    String name = font.getFontName();
                    if (!containsIgnoreCase(result, name)) {
                        result.add(name);
                    }
                }
            }

            return result.toArray(new String[result.size()]);
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING,
                    "Phoenix could not enumerate AWT fonts", ex);
            return new String[] { "System Regular" };
        }
    }

    @Override
    public String[] getFontFullNames(String family) {
        // A null or blank family returns an empty array rather than every font.
        if (family == null || family.trim().isEmpty()) {
            return new String[0];
        }

        List<String> result = new ArrayList<>();
        String requestedFamily = family.trim();

        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

            Font[] fonts = ge.getAllFonts();
            if (fonts != null) {
                for (Font font : fonts) {
                    if (font == null) {
                        continue;
                    }

                    if (!requestedFamily.equalsIgnoreCase(font.getFamily())) {
                        continue;
                    }

                    String fullName = font.getFontName();
                    if (!containsIgnoreCase(result, fullName)) {
                        result.add(fullName);
                    }
                }
            }

            synchronized (registeredFonts) {
                for (Font font : registeredFonts.values()) {
                    if (!requestedFamily.equalsIgnoreCase(font.getFamily())) {
                        continue;
                    }

                    String fullName = font.getFontName();
                    if (!containsIgnoreCase(result, fullName)) {
                        result.add(fullName);
                    }
                }
            }
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING,
                    "Phoenix could not enumerate family: " + requestedFamily, ex);
        }

        return result.toArray(new String[result.size()]);
    }

    @Override
    public boolean hasPermission() {
        // Always grants permission; no check is made.
        return true;
    }

    @Override
    public PGFont[] loadEmbeddedFont(String name,
                                     InputStream stream,
                                     float size,
                                     boolean register,
                                     boolean all) {
        if (stream == null) {
            return null;
        }

        float appSize = normalizeSize(size);

        try {
            // The stream is read fully into memory so that the bytes can be parsed a second time
            // if the first parse fails.
            byte[] data = stream.readAllBytes();
            Font awtFonts[];

            try {
                // Font.createFonts can return several faces, for example from a font collection;
                // the retry treats the data as one TrueType face. If the retry also throws, the
                // outer catch logs it and returns null.
                awtFonts = Font.createFonts(new ByteArrayInputStream(data));
            } catch (Throwable ex) {
                // The stream is buffered, so this TrueType retry reads the bytes from the start.
                Font single = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
                awtFonts = new Font[] { single };
            }

            return convertEmbeddedFonts(name, awtFonts, appSize, register, all, null);
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING,
                    "Phoenix could not load embedded font from stream", ex);
            return null;
        }
    }

    @Override
    public PGFont[] loadEmbeddedFont(String name,
                                     String path,
                                     float size,
                                     boolean register,
                                     boolean all) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }

        float appSize = normalizeSize(size);

        try {
            File file = new File(path);

            // A missing path or a directory is rejected here with a warning, and null is returned.
            if (!file.isFile()) {
                LOGGER.warning("Phoenix embedded font does not exist: " + path);
                return null;
            }

            Font awtFonts[];

            try {
                awtFonts = Font.createFonts(file);
            } catch (Throwable ex) {
                // The retry reopens the file, so it reads from the start.
                Font single = Font.createFont(Font.TRUETYPE_FONT, file);
                awtFonts = new Font[] { single };
            }

            // The absolute path is passed on and becomes each font's source path.
            return convertEmbeddedFonts(
                    name,
                    awtFonts,
                    appSize,
                    register,
                    all,
                    file.getAbsolutePath());
        } catch (Throwable ex) {
            LOGGER.log(Level.WARNING,
                    "Phoenix could not load embedded font: " + path, ex);
            return null;
        }
    }

    @Override
    public boolean isPlatformFont(String name) {
        if (name == null || name.trim().isEmpty()) {
            return false;
        }

        // A name that is registered as an embedded font reports false, even if a system font with
        // the same name exists.
        if (findRegisteredFont(name) != null) {
            return false;
        }

        String requested = name.trim();

        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();

            // Family names are checked first, then each installed face by face name or logical
            // name, all case-insensitively. Any error yields false.
            for (String family : ge.getAvailableFontFamilyNames()) {
                if (requested.equalsIgnoreCase(family)) {
                    return true;
                }
            }

            Font[] all = ge.getAllFonts();
            if (all != null) {
                for (Font font : all) {
                    if (font == null) {
                        continue;
                    }

                    if (requested.equalsIgnoreCase(font.getFontName())
                            || requested.equalsIgnoreCase(font.getName())) {
                        return true;
                    }
                }
            }

            return false;
        } catch (Throwable ex) {
            LOGGER.log(Level.FINE,
                    "Phoenix could not determine platform font: " + requested, ex);
            return false;
        }
    }

    private PGFont[] convertEmbeddedFonts(String requestedName,
                                          Font[] awtFonts,
                                          float size,
                                          boolean register,
                                          boolean all,
                                          String sourcePath) {
        if (awtFonts == null || awtFonts.length == 0) {
            return null;
        }

        // Result slots: every font when all is true, otherwise one. Null entries are skipped
        // without using a slot. For example, [null, A, B] with all=true fills 2 of 3 slots and is
        // compacted to length 2; with all=false only A is converted and registered.
        int count = all ? awtFonts.length : 1;
        PGFont[] result = new PGFont[count];
        int index = 0;

        for (int i = 0; i < awtFonts.length && index < count; i++) {
            Font awtFont = awtFonts[i];

            if (awtFont == null) {
                continue;
            }

            if (register) {
                // Registration happens only for fonts that are actually converted, so when all is
                // false only the first non-null font is registered.
                registerAwtFont(requestedName, awtFont);
            }

            // The registry keeps the original font as created; only the returned wrapper gets the
            // sized copy.
            Font sized = awtFont.deriveFont(size);
            result[index++] = createPhoenixFont(sized, true, sourcePath);
        }

        // Returns null rather than an empty array when every entry was null.
        if (index == 0) {
            return null;
        }

        if (index == result.length) {
            return result;
        }

        PGFont[] compact = new PGFont[index];
        System.arraycopy(result, 0, compact, 0, index);
        return compact;
    }

    /**
     * Registers the font with the GraphicsEnvironment when possible, then records it locally under
     * its three names plus the caller's alias. A GraphicsEnvironment failure is logged only at
     * FINE and does not stop the local registration.
     */
    private void registerAwtFont(String requestedName, Font awtFont) {
        if (awtFont == null) {
            return;
        }

        try {
            GraphicsEnvironment ge =
                    GraphicsEnvironment.getLocalGraphicsEnvironment();
            ge.registerFont(awtFont);
        } catch (Throwable ex) {
            LOGGER.log(Level.FINE,
                    "AWT font registration was not available for "
                            + awtFont.getFontName(),
                    ex);
        }

        // Logical name, face name and family often share the same text, so several of these puts
        // can write the same key; the font is the same, so the result does not change.
        registerName(awtFont.getName(), awtFont);
        registerName(awtFont.getFontName(), awtFont);
        registerName(awtFont.getFamily(), awtFont);

        if (requestedName != null && !requestedName.trim().isEmpty()) {
            // The alias is stored whenever the requested name is non-blank, so loading again under
            // the same name makes the alias point to the newer font.
            registeredAliases.put(normalizeKey(requestedName), awtFont);
        }

        LOGGER.info("Phoenix embedded font registered: "
                + awtFont.getFontName()
                + ", family="
                + awtFont.getFamily()
                + ", alias="
                + requestedName);
    }

    private void registerName(String name, Font font) {
        if (name == null || name.trim().isEmpty() || font == null) {
            return;
        }

        registeredFonts.put(normalizeKey(name), font);
    }

    /**
     * Blank or null names never match. Aliases take priority over names in registeredFonts.
     */
    private Font findRegisteredFont(String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }

        String key = normalizeKey(name);

        Font alias = registeredAliases.get(key);
        if (alias != null) {
            return alias;
        }

        return registeredFonts.get(key);
    }

    private PGFont createPhoenixFont(Font awtFont,
                                     boolean embedded,
                                     String sourcePath) {
        // A null AWT font gives a null PGFont instead of an exception.
        if (awtFont == null) {
            return null;
        }

        return new PHOENIXPGFont(awtFont, embedded, sourcePath);
    }

    private static float normalizeSize(float size) {
        // Valid positive sizes pass through unchanged (0.5 stays 0.5); NaN, ±infinity, 0 and -5
        // all become 12.
        if (Float.isNaN(size) || Float.isInfinite(size) || size <= 0.0f) {
            return DEFAULT_SIZE;
        }

        return size;
    }

    private static String normalizeFontName(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "SansSerif";
        }

        String normalized = name.trim();

        // The JavaFX default name "System Regular" and blank names both map to the AWT logical
        // font SansSerif.
        if ("System Regular".equalsIgnoreCase(normalized)) {
            return "SansSerif";
        }

        return normalized;
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, for example Turkish dotless
     * i. The value must not be null; callers check this first.
     */
    private static String normalizeKey(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean containsIgnoreCase(List<String> values,
                                              String value) {
        // A null list or a null value counts as not contained.
        if (values == null || value == null) {
            return false;
        }

        for (String current : values) {
            if (value.equalsIgnoreCase(current)) {
                return true;
            }
        }

        return false;
    }
}
