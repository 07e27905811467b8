package cl.mc3d.file.android;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Puente JNI hacia libphoenix_file.so.
 *
 * Decisiones del bridge:
 * - Devuelve File ya resuelto por la librería nativa.
 * - Nunca devuelve content://; si llega una Uri, la considera error
 *   porque solo se aceptan paths locales.
 */
public final class PhoenixNativeFileBridge {

    private static final Logger LOG = Logger.getLogger(PhoenixNativeFileBridge.class.getName());

    /**
     * Becomes true only after a System.load or System.loadLibrary call returns. Once it is true,
     * load() returns at once and never searches again.
     */
    private static boolean loaded = false;
    /**
     * Holds the Throwable from the most recent failed load and is reset to null on each success.
     * getLoadError exposes it, and the entry methods include it in their log lines.
     */
    private static Throwable loadError = null;

    private PhoenixNativeFileBridge() {
    }

    /**
     * Carga libphoenix_file.so con varios fallbacks.
     *
     * Prioridad:
     * 1. phoenix.file.lib explícito.
     * 2. phoenix.native.lib.dir/libphoenix_file.so.
     * 3. java.library.path búsqueda manual con getAbsolutePath().
     * 4. System.loadLibrary("phoenix_file").
     */
    public static synchronized boolean load() {
        // The method is synchronized, so two threads cannot run the search chain at the same time,
        // and a thread that was waiting sees the flag set by the first one.
        if (loaded) {
            return true;
        }

        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] VERSION LOAD ABSOLUTE + SEARCH");
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] java.library.path = {0}", System.getProperty("java.library.path"));
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] phoenix.native.lib.dir = {0}", System.getProperty("phoenix.native.lib.dir"));
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] phoenix.file.lib = {0}", System.getProperty("phoenix.file.lib"));
        // This property and the import and export directory properties are only logged in this
        // class. Directories reach the native side through the method arguments instead.
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] phoenix.filechooser.android = {0}", System.getProperty("phoenix.filechooser.android"));
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] phoenix.import.dir = {0}", System.getProperty("phoenix.import.dir"));
        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] phoenix.export.dir = {0}", System.getProperty("phoenix.export.dir"));

        // A failed phoenix.native.lib.dir load falls through to the later sources. Any other
        // System.load that throws makes the catch return false without falling through, so a
        // wrong phoenix.file.lib also hides a good phoenix.native.lib.dir.
        try {
            String explicitLib = System.getProperty("phoenix.file.lib");

            // A blank or whitespace-only property counts as unset, and the trimmed value is what
            // gets loaded.
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                LOG.log(Level.INFO, "[PhoenixNativeFileBridge] Trying System.load explicit: {0}", explicitLib);
                System.load(explicitLib.trim());
                loaded = true;
                loadError = null;
                LOG.log(Level.INFO, "[PhoenixNativeFileBridge] libphoenix_file.so loaded by explicit path");
                return true;
            }

            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");

            if (nativeLibDir != null && nativeLibDir.trim().length() > 0) {
                // The name is joined with "/". For example, a value of "/data/app/lib/arm64 "
                // becomes "/data/app/lib/arm64/libphoenix_file.so".
                String fullPath = nativeLibDir.trim() + "/libphoenix_file.so";
                LOG.log(Level.INFO, "[PhoenixNativeFileBridge] Trying System.load nativeLibDir: {0}", fullPath);
                try {
                    System.load(fullPath);
                    loaded = true;
                    loadError = null;
                    LOG.log(Level.INFO, "[PhoenixNativeFileBridge] libphoenix_file.so loaded by nativeLibDir");
                    return true;
                } catch (UnsatisfiedLinkError e) {
                    LOG.log(Level.WARNING, "[PhoenixNativeFileBridge] System.load nativeLibDir failed, trying next source", e);
                }
            }

            String javaLibraryPath = System.getProperty("java.library.path");

            if (javaLibraryPath != null && javaLibraryPath.trim().length() > 0) {
                // An entry list such as "a::b" produces an empty entry, which the loop skips.
                String[] paths = javaLibraryPath.split(File.pathSeparator);

                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];

                    if (path == null || path.trim().length() == 0) {
                        continue;
                    }

                    File candidate = new File(path, "libphoenix_file.so");

                    LOG.log(Level.INFO, "[PhoenixNativeFileBridge] Checking: {0} exists={1} file={2} read={3}", new Object[] {
                        candidate.getAbsolutePath(),
                        candidate.exists(),
                        candidate.isFile(),
                        candidate.canRead()
                    });

                    // The first entry in path order that is an existing, readable regular file
                    // wins. If System.load then fails on it, the outer catch ends the search
                    // rather than moving on to the next entry.
                    if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] Trying System.load found: {0}", candidate.getAbsolutePath());
                        System.load(candidate.getAbsolutePath());
                        loaded = true;
                        loadError = null;
                        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] libphoenix_file.so loaded from java.library.path candidate");
                        return true;
                    }
                }
            }

            // As a last resort, the runtime maps "phoenix_file" to its platform file name and
            // searches its own library paths.
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] Trying System.loadLibrary: phoenix_file");
            System.loadLibrary("phoenix_file");
            loaded = true;
            loadError = null;
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] libphoenix_file.so loaded by loadLibrary");
            return true;

        } catch (Throwable t) {
            // The error is recorded for the "already loaded" case too, so getLoadError reports it.
            loadError = t;

            // String.valueOf turns a null message into the text "null", so msg is never null at
            // this point.
            String msg = String.valueOf(t.getMessage());

            // An "already loaded" error means another class loader owns the library, so this
            // class's natives are not linked and it counts as failure.
            if (msg != null && msg.toLowerCase().contains("already loaded")) {
                loaded = false;
                LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] libphoenix_file.so already loaded by another class loader", t);
                return false;
            }

            loaded = false;
            LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] Could not load libphoenix_file.so", t);
            return false;
        }
    }

    public static boolean isLoaded() {
        // When the flag is false, this runs the whole search, including all of its logging, rather
        // than only reading the state.
        return loaded || load();
    }

    public static Throwable getLoadError() {
        return loadError;
    }

    /**
     * Reports true only when the library is loaded and the native side's own check agrees. A
     * Throwable from that check, such as an UnsatisfiedLinkError for a missing symbol, becomes
     * false.
     */
    public static boolean isAvailable() {
        if (!load()) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] isAvailable=false because native library is not loaded. error={0}", String.valueOf(loadError));
            return false;
        }

        try {
            boolean available = PhoenixNativeFileBridge.nativeIsAvailable();
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeIsAvailable={0}", available);
            return available;
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] nativeIsAvailable failed", t);
            return false;
        }
    }

    public static File openFile(String title, String mimeTypes, String importDir) {
        if (!load()) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] openFile cancelled: native library not loaded. error={0}", String.valueOf(loadError));
            return null;
        }

        try {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeOpenFile title={0}, mimeTypes={1}, importDir={2}", new Object[] {
                title,
                mimeTypes,
                importDir
            });

            String path = PhoenixNativeFileBridge.nativeOpenFile(
                    safe(title, "Seleccionar archivo"),
                    safe(mimeTypes, "*/*"),
                    safe(importDir, "")
            );

            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeOpenFile returned path={0}", path);

            // Passing true requires the result to exist and be a regular file, because a file
            // chosen for opening has to be there. Readability is only logged, not enforced.
            return toFile(path, true);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] nativeOpenFile failed", t);
            return null;
        }
    }

    public static File saveFile(String title, String suggestedName, String mimeType, String exportDir) {
        if (!load()) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] saveFile cancelled: native library not loaded. error={0}", String.valueOf(loadError));
            return null;
        }

        try {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeSaveFile title={0}, suggestedName={1}, mimeType={2}, exportDir={3}", new Object[] {
                title,
                suggestedName,
                mimeType,
                exportDir
            });

            String path = PhoenixNativeFileBridge.nativeSaveFile(
                    safe(title, "Guardar archivo"),
                    safe(suggestedName, "phoenix-file"),
                    safe(mimeType, "*/*"),
                    safe(exportDir, "")
            );

            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeSaveFile returned path={0}", path);

            // Passing false accepts a path that does not exist yet, because the file being saved
            // may be new.
            return toFile(path, false);
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] nativeSaveFile failed", t);
            return null;
        }
    }

    public static File openDirectory(String title, String importDir) {
        if (!load()) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] openDirectory cancelled: native library not loaded. error={0}", String.valueOf(loadError));
            return null;
        }

        try {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeOpenDirectory title={0}, importDir={1}", new Object[] {
                title,
                importDir
            });

            String path = PhoenixNativeFileBridge.nativeOpenDirectory(
                    safe(title, "Seleccionar carpeta"),
                    safe(importDir, "")
            );

            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] nativeOpenDirectory returned path={0}", path);

            // This passes false because a directory would fail toFile's isFile test. The directory
            // check follows here instead.
            File file = toFile(path, false);

            if (file == null) {
                return null;
            }

            if (!file.exists() || !file.isDirectory()) {
                LOG.log(Level.INFO, "[PhoenixNativeFileBridge] openDirectory path is not an existing directory: {0}", file.getAbsolutePath());
                return null;
            }

            return file;
        } catch (Throwable t) {
            LOG.log(Level.SEVERE, "[PhoenixNativeFileBridge] nativeOpenDirectory failed", t);
            return null;
        }
    }

    private static File toFile(String path, boolean mustExistFile) {
        if (path == null) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] returned path is null");
            return null;
        }

        path = path.trim();

        // The case-insensitive match catches a native side that hands back the text form of a null
        // value.
        if (path.length() == 0 || "null".equalsIgnoreCase(path)) {
            LOG.log(Level.INFO, "[PhoenixNativeFileBridge] returned path is empty/null");
            return null;
        }

        if (path.startsWith("content://")) {
            LOG.log(Level.WARNING, "[PhoenixNativeFileBridge] Android bridge returned content Uri instead of local path: {0}", path);
            return null;
        }

        File file = new File(path);

        LOG.log(Level.INFO, "[PhoenixNativeFileBridge] toFile path={0}, exists={1}, file={2}, read={3}", new Object[] {
            file.getAbsolutePath(),
            file.exists(),
            file.isFile(),
            file.canRead()
        });

        if (mustExistFile && (!file.exists() || !file.isFile())) {
            return null;
        }

        return file;
    }

    /**
     * For example, safe("  Abrir ", "x") gives "Abrir", while safe("   ", "x") and safe(null, "x")
     * both give "x".
     */
    private static String safe(String value, String fallback) {
        if (value == null || value.trim().length() == 0) {
            return fallback;
        }

        return value.trim();
    }

    /**
     * These native methods are bound through JNI to the loaded library. Calling one before load()
     * succeeds throws UnsatisfiedLinkError, which the public wrappers catch.
     */
    public static native boolean nativeIsAvailable();

    public static native String nativeOpenFile(String title, String mimeTypes, String importDir);

    public static native String nativeSaveFile(String title, String suggestedName, String mimeType, String exportDir);

    public static native String nativeOpenDirectory(String title, String importDir);
}
