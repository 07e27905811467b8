/*
 * Static helpers that run open-file, save-file and open-directory pickers through
 * PhoenixNativeFileBridge, but only when not disabled by a system property and the JVM looks like
 * Android. Each picker call first resolves and creates a default import or export directory and
 * passes it, with a trimmed title and MIME type, to the native bridge. Open calls turn cancel,
 * invalid results and thrown errors into null, while save falls back to a unique path in the
 * export directory. Resolved directories are cached in volatile fields, and name sanitizing and
 * collision-free naming are shared by save and the createUnique helpers.
 */
package cl.mc3d.file.android;

import java.io.File;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * FileChooser Android unificado.
 *
 * Esta clase es public/estatica.
 * No importa android.*; depende de PhoenixNativeFileBridge.
 */
public final class PhoenixFileChooserBridge {
    private static final Logger LOG = Logger.getLogger(PhoenixFileChooserBridge.class.getName());

    public static final int MODE_OPEN_FILE = 1;
    public static final int MODE_SAVE_FILE = 2;
    public static final int MODE_OPEN_DIRECTORY = 3;

    /**
     * Seeded with the current time in milliseconds; incrementAndGet gives each generated
     * "phoenix-file-<n>" name a distinct number within the process.
     */
    private static final AtomicLong COUNTER = new AtomicLong(System.currentTimeMillis());
    /**
     * Null means not yet resolved; the getters fill these lazily and the setters replace them.
     */
    private static volatile File importDirectory;
    private static volatile File exportDirectory;

    private PhoenixFileChooserBridge() {
    }

    /**
     * Android if any of four JVM properties contains "android" in any case, or the
     * phoenix.filechooser.android flag equals "true" in any case; String.valueOf over a defaulted
     * getProperty never yields null here.
     */
    public static boolean isAndroid() {
        String osName = String.valueOf(System.getProperty("os.name", "")).toLowerCase();
        String osVersion = String.valueOf(System.getProperty("os.version", "")).toLowerCase();
        String runtimeName = String.valueOf(System.getProperty("java.runtime.name", "")).toLowerCase();
        String vmName = String.valueOf(System.getProperty("java.vm.name", "")).toLowerCase();
        String phoenixFlag = String.valueOf(System.getProperty("phoenix.filechooser.android", "")).toLowerCase();
        return osName.contains("android")
                || osVersion.contains("android")
                || runtimeName.contains("android")
                || vmName.contains("android")
                || "true".equals(phoenixFlag);
    }

    /**
     * Only the value "true", ignoring case, disables the chooser; unset or any other value leaves
     * it enabled.
     */
    public static boolean isEnabled() {
        return !"true".equalsIgnoreCase(System.getProperty("phoenix.filechooser.disabled", "false"));
    }

    /**
     * The property gates run first so the native bridge is only touched when enabled and on
     * Android; catching Throwable also turns Errors raised by that call into false.
     */
    public static boolean isAvailable() {
        if (!isEnabled()) return false;
        if (!isAndroid()) return false;
        try {
            return PhoenixNativeFileBridge.isAvailable();
        } catch (Throwable t) {
            LOG.log(Level.INFO, "PhoenixNativeFileBridge not available: " + t.toString());
            return false;
        }
    }

    public static File openFile(String title) {
        return openFile(title, "*/*");
    }

    public static File openFile(String title, String mimeTypes) {
        if (!isAvailable()) return null;
        File dir = getImportDirectory();
        ensureDirectory(dir);
        try {
            File selected = PhoenixNativeFileBridge.openFile(titleOrDefault(title, "Seleccionar archivo"), isBlank(mimeTypes) ? "*/*" : mimeTypes.trim(), dir.getAbsolutePath());
            if (selected == null) return null;
            if (selected.exists() && selected.isFile()) return selected;
            LOG.log(Level.INFO, "Selected path is not an existing file: " + selected.getAbsolutePath());
            return null;
        } catch (Throwable t) {
            LOG.log(Level.INFO, "openFile failed: " + t.toString());
            return null;
        }
    }

    public static File saveFile(String title, String suggestedName) {
        return saveFile(title, suggestedName, "*/*");
    }

    public static File saveFile(String title, String suggestedName, String mimeType) {
        if (!isAvailable()) return null;
        File dir = getExportDirectory();
        ensureDirectory(dir);
        // A blank suggestion gets a counter name before sanitizing, so the bridge always receives
        // a non-empty name.
        String safeName = sanitizeFileName(isBlank(suggestedName) ? ("phoenix-file-" + COUNTER.incrementAndGet()) : suggestedName);
        if (isBlank(safeName)) safeName = "phoenix-file-" + COUNTER.incrementAndGet();
        try {
            File selected = PhoenixNativeFileBridge.saveFile(titleOrDefault(title, "Guardar archivo"), safeName, isBlank(mimeType) ? "*/*" : mimeType.trim(), dir.getAbsolutePath());
            // Unlike the open calls, a null from the bridge still gives the caller a path: a free
            // name under the export directory based on safeName.
            if (selected == null) {
                return createUniqueFile(dir, safeName);
            }
            // Creates the parent folder of the chosen path so the caller can write the file
            // straight away.
            ensureDirectory(selected.getParentFile());
            return selected;
        } catch (Throwable t) {
            LOG.log(Level.INFO, "saveFile failed, using local fallback: " + t.toString());
            return createUniqueFile(dir, safeName);
        }
    }

    /**
     * Starts browsing in the import directory and accepts only an existing directory; anything
     * else returns null.
     */
    public static File openDirectory(String title) {
        if (!isAvailable()) return null;
        File dir = getImportDirectory();
        ensureDirectory(dir);
        try {
            File selected = PhoenixNativeFileBridge.openDirectory(titleOrDefault(title, "Seleccionar carpeta"), dir.getAbsolutePath());
            if (selected == null) return null;
            if (selected.exists() && selected.isDirectory()) return selected;
            LOG.log(Level.INFO, "Selected path is not an existing directory: " + selected.getAbsolutePath());
            return null;
        } catch (Throwable t) {
            LOG.log(Level.INFO, "openDirectory failed: " + t.toString());
            return null;
        }
    }

    /**
     * The first call picks phoenix.import.dir or "phoenix-imports" under the files home and caches
     * it, so later changes to the property are ignored unless setImportDirectory is called; each
     * call recreates the folder if it was removed.
     */
    public static File getImportDirectory() {
        File current = importDirectory;
        if (current != null) {
            ensureDirectory(current);
            return current;
        }
        String configured = System.getProperty("phoenix.import.dir", "");
        if (!isBlank(configured)) {
            current = new File(configured);
        } else {
            current = new File(getPhoenixFilesHome(), "phoenix-imports");
        }
        importDirectory = current;
        ensureDirectory(current);
        return current;
    }

    /**
     * Same lazy, cached resolution as the import directory, using phoenix.export.dir or
     * "phoenix-exports".
     */
    public static File getExportDirectory() {
        File current = exportDirectory;
        if (current != null) {
            ensureDirectory(current);
            return current;
        }
        String configured = System.getProperty("phoenix.export.dir", "");
        if (!isBlank(configured)) {
            current = new File(configured);
        } else {
            current = new File(getPhoenixFilesHome(), "phoenix-exports");
        }
        exportDirectory = current;
        ensureDirectory(current);
        return current;
    }

    /**
     * Null is ignored, so the cache cannot be reset to lazy resolution this way.
     */
    public static void setImportDirectory(File dir) {
        if (dir == null) return;
        importDirectory = dir;
        ensureDirectory(dir);
    }

    public static void setExportDirectory(File dir) {
        if (dir == null) return;
        exportDirectory = dir;
        ensureDirectory(dir);
    }

    /**
     * Checked in order on every call, not cached: phoenix.files.home, then "phoenix-files" under
     * user.home, then under user.dir, then a relative "phoenix-files" resolved against the working
     * directory.
     */
    public static File getPhoenixFilesHome() {
        String configured = System.getProperty("phoenix.files.home", "");
        if (!isBlank(configured)) {
            File dir = new File(configured);
            ensureDirectory(dir);
            return dir;
        }
        String userHome = System.getProperty("user.home", "");
        if (!isBlank(userHome)) {
            File dir = new File(userHome, "phoenix-files");
            ensureDirectory(dir);
            return dir;
        }
        String userDir = System.getProperty("user.dir", "");
        if (!isBlank(userDir)) {
            File dir = new File(userDir, "phoenix-files");
            ensureDirectory(dir);
            return dir;
        }
        File dir = new File("phoenix-files");
        ensureDirectory(dir);
        return dir;
    }

    public static File createUniqueImportedFile(String originalName) {
        return createUniqueFile(getImportDirectory(), originalName);
    }

    public static File createUniqueExportFile(String originalName) {
        return createUniqueFile(getExportDirectory(), originalName);
    }

    /**
     * Returns a path only and creates no file, so the name is free only at the moment of the
     * check; a sanitized name that is blank gets a counter name.
     */
    public static File createUniqueFile(File dir, String originalName) {
        ensureDirectory(dir);
        String safeName = sanitizeFileName(originalName);
        if (isBlank(safeName)) safeName = "phoenix-file-" + COUNTER.incrementAndGet();

        File candidate = new File(dir, safeName);
        if (!candidate.exists()) return candidate;

        String base = safeName;
        String ext = "";
        // The dot must be neither first nor last to count as an extension, so ".bashrc" becomes
        // ".bashrc-1" and "a." becomes "a.-1", while "report.pdf" becomes "report-1.pdf".
        int dot = safeName.lastIndexOf('.');
        if (dot > 0 && dot < safeName.length() - 1) {
            base = safeName.substring(0, dot);
            ext = safeName.substring(dot);
        }
        // Tries suffixes 1 to 9999; if all exist, a counter suffix is used without checking for
        // existence.
        for (int i = 1; i < 10000; i++) {
            candidate = new File(dir, base + "-" + i + ext);
            if (!candidate.exists()) return candidate;
        }
        return new File(dir, base + "-" + COUNTER.incrementAndGet() + ext);
    }

    /**
     * Null or blank input gives ""; otherwise only the last path segment is kept, so
     * "C:\docs\a.txt" becomes "a.txt", while "dir/" keeps its trailing slash, which later turns
     * into "dir_".
     */
    public static String sanitizeFileName(String name) {
        if (name == null) return "";
        String out = name.trim();
        if (out.length() == 0) return "";
        out = out.replace('\\', '/');
        int slash = out.lastIndexOf('/');
        if (slash >= 0 && slash < out.length() - 1) out = out.substring(slash + 1);
        // Strips control characters, then replaces characters reserved in common file systems with
        // underscores.
        out = out.replaceAll("[\\x00-\\x1F]", "");
        out = out.replaceAll("[/:*?\"<>|]", "_");
        // A name over 180 characters that has an extension keeps at most 150 characters before the
        // dot plus the extension, so a 200-character name ending ".txt" becomes 154 characters;
        // otherwise it is cut to 180.
        if (out.length() > 180) {
            String ext = "";
            int dot = out.lastIndexOf('.');
            if (dot > 0 && dot < out.length() - 1) {
                ext = out.substring(dot);
                out = out.substring(0, Math.min(dot, 150)) + ext;
            } else {
                out = out.substring(0, 180);
            }
        }
        return out;
    }

    /**
     * The mkdirs result is not checked, so a directory may still be missing afterwards; only
     * thrown exceptions are logged.
     */
    private static void ensureDirectory(File dir) {
        if (dir == null) return;
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
        } catch (Throwable t) {
            LOG.log(Level.INFO, "Could not create directory " + dir + ": " + t.toString());
        }
    }

    /**
     * Blank titles fall back to the caller's Spanish default label, and others are trimmed.
     */
    private static String titleOrDefault(String title, String fallback) {
        if (isBlank(title)) return fallback;
        return title.trim();
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().length() == 0;
    }
}
