/*
 * Loads the phoenix_motion native library at most once per class and wraps its sensor support,
 * permission, last-known motion and tracking calls as static methods. Class initialization runs
 * ensureLibraryLoaded. It searches an explicit file property, a directory property, each
 * java.library.path entry and finally System.loadLibrary, recording success in libraryLoaded and
 * the latest failure in loadError. Every public wrapper re-checks that state, then calls its
 * native method inside a catch-all that logs and returns false or null. After the first search has
 * run, a failed load is never retried.
 */
package cl.mc3d.motion.android;

import java.io.File;

public final class PhoenixMotionNativeBridge {

    private static final String TAG = "[PhoenixMotionNativeBridge]";

    private static volatile boolean libraryLoaded = false;
    /**
     * Marks that the single permitted search has run, so a failed search is not repeated for the
     * life of the class.
     */
    private static volatile boolean loadAttempted = false;
    /**
     * Last throwable seen while loading; a later successful source resets it to null, so after any
     * success it is null.
     */
    private static volatile Throwable loadError = null;

    static {
        // Runs the search during class initialization, so the wrappers find the outcome already
        // decided.
        ensureLibraryLoaded();
    }

    private PhoenixMotionNativeBridge() {
    }

    public static boolean isNativeLibraryLoaded() {
        ensureLibraryLoaded();
        return libraryLoaded;
    }

    /**
     * String.valueOf gives the throwable's toString, its class name and message; null means no
     * failure is recorded.
     */
    public static String getNativeLoadError() {
        if (loadError == null) {
            return null;
        }
        return String.valueOf(loadError);
    }

    public static boolean isMotionSupported() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        // The catch covers an UnsatisfiedLinkError for a symbol the loaded library lacks, as well
        // as anything thrown from the native side; the caller gets false instead.
        try {
            return nativeIsMotionSupported();
        } catch (Throwable t) {
            logError("isMotionSupported failed", t);
            return false;
        }
    }

    public static boolean isAccelerometerSupported() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeIsAccelerometerSupported();
        } catch (Throwable t) {
            logError("isAccelerometerSupported failed", t);
            return false;
        }
    }

    public static boolean isGyroscopeSupported() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeIsGyroscopeSupported();
        } catch (Throwable t) {
            logError("isGyroscopeSupported failed", t);
            return false;
        }
    }

    public static boolean isCompassSupported() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeIsCompassSupported();
        } catch (Throwable t) {
            logError("isCompassSupported failed", t);
            return false;
        }
    }

    public static boolean isRotationVectorSupported() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeIsRotationVectorSupported();
        } catch (Throwable t) {
            logError("isRotationVectorSupported failed", t);
            return false;
        }
    }

    public static boolean hasMotionPermission() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeHasMotionPermission();
        } catch (Throwable t) {
            logError("hasMotionPermission failed", t);
            return false;
        }
    }

    public static boolean requestMotionPermission() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeRequestMotionPermission();
        } catch (Throwable t) {
            logError("requestMotionPermission failed", t);
            return false;
        }
    }

    public static String getLastKnownMotionJson() {
        if (!ensureLibraryLoaded()) {
            return null;
        }

        try {
            return nativeGetLastKnownMotionJson();
        } catch (Throwable t) {
            logError("getLastKnownMotionJson failed", t);
            return null;
        }
    }

    public static boolean requestSingleMotionUpdate() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeRequestSingleMotionUpdate();
        } catch (Throwable t) {
            logError("requestSingleMotionUpdate failed", t);
            return false;
        }
    }

    public static boolean startMotionTracking(long intervalMillis) {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        // Intervals below 10 ms are raised to 10, so 0 or -5 become 10 while 50 stays 50.
        long safeIntervalMillis = Math.max(10L, intervalMillis);

        try {
            return nativeStartMotionTracking(safeIntervalMillis);
        } catch (Throwable t) {
            logError("startMotionTracking failed", t);
            return false;
        }
    }

    public static void stopMotionTracking() {
        if (!ensureLibraryLoaded()) {
            return;
        }

        try {
            nativeStopMotionTracking();
        } catch (Throwable t) {
            logError("stopMotionTracking failed", t);
        }
    }

    public static boolean isMotionTracking() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeIsMotionTracking();
        } catch (Throwable t) {
            logError("isMotionTracking failed", t);
            return false;
        }
    }

    /**
     * Delegates to nativeNativePing under the same load guard and catch-all as the other wrappers.
     */
    public static boolean nativePing() {
        if (!ensureLibraryLoaded()) {
            return false;
        }

        try {
            return nativeNativePing();
        } catch (Throwable t) {
            logError("nativePing failed", t);
            return false;
        }
    }

    /**
     * Synchronized on the class, which the static initializer also goes through, so only one
     * search ever runs. Returns true if any source loads, and false if every source fails or an
     * earlier attempt already failed.
     */
    private static synchronized boolean ensureLibraryLoaded() {
        if (libraryLoaded) {
            return true;
        }

        if (loadAttempted) {
            return false;
        }

        loadAttempted = true;

        String explicitLib = getProperty("phoenix.motion.lib");
        // A blank, missing or failing explicit file does not stop the search; control falls
        // through to the next source.
        if (tryLoadExplicitFile(explicitLib, "phoenix.motion.lib")) {
            return true;
        }

        String nativeDir = getProperty("phoenix.native.lib.dir");
        if (nativeDir != null && nativeDir.trim().length() > 0) {
            // The directory is trimmed and joined with the platform library file name, for example
            // "libphoenix_motion.so" on Linux or Android.
            File candidate = new File(nativeDir.trim(), getMappedLibraryName());
            if (tryLoadFile(candidate, "phoenix.native.lib.dir")) {
                return true;
            }
        }

        if (tryLoadFromJavaLibraryPath()) {
            return true;
        }

        try {
            System.loadLibrary("phoenix_motion");
            libraryLoaded = true;
            // Clearing here drops failures recorded for earlier candidates, so a loaded library
            // reports no error.
            loadError = null;
            log("libphoenix_motion.so loaded using System.loadLibrary");
            return true;
        } catch (Throwable t) {
            loadError = t;
            logError("System.loadLibrary(\"phoenix_motion\") failed", t);
            return false;
        }
    }

    private static boolean tryLoadExplicitFile(String path, String source) {
        if (path == null || path.trim().length() == 0) {
            return false;
        }

        File file = new File(path.trim());
        return tryLoadFile(file, source);
    }

    private static boolean tryLoadFromJavaLibraryPath() {
        String javaLibraryPath = getProperty("java.library.path");
        if (javaLibraryPath == null || javaLibraryPath.trim().length() == 0) {
            return false;
        }

        // With ":" as separator, "/a::/b" gives "/a", "" and "/b"; blank entries are skipped and
        // the first directory whose file loads wins.
        String[] parts = javaLibraryPath.split(File.pathSeparator);

        for (int i = 0; i < parts.length; i++) {
            String dir = parts[i];
            if (dir == null || dir.trim().length() == 0) {
                continue;
            }

            File candidate = new File(dir.trim(), getMappedLibraryName());
            if (tryLoadFile(candidate, "java.library.path candidate")) {
                return true;
            }
        }

        return false;
    }

    /**
     * A missing path or a non-regular file returns false quietly and leaves loadError alone. Only
     * a System.load failure is logged and stored, after which the caller moves on to its next
     * candidate.
     */
    private static boolean tryLoadFile(File file, String source) {
        if (file == null) {
            return false;
        }

        try {
            if (!file.exists()) {
                return false;
            }

            if (!file.isFile()) {
                return false;
            }

            System.load(file.getAbsolutePath());
            libraryLoaded = true;
            loadError = null;
            log("libphoenix_motion.so loaded from " + source + ": " + file.getAbsolutePath());
            return true;
        } catch (Throwable t) {
            loadError = t;
            logError("Failed loading libphoenix_motion.so from " + source + ": " + file.getAbsolutePath(), t);
            return false;
        }
    }

    private static String getMappedLibraryName() {
        try {
            // Maps the base name to the platform file name; if this throws, the fixed .so name
            // below is used instead.
            return System.mapLibraryName("phoenix_motion");
        } catch (Throwable t) {
            return "libphoenix_motion.so";
        }
    }

    private static String getProperty(String name) {
        try {
            // Any throwable from the lookup, such as a security check, is treated as the property
            // being unset.
            return System.getProperty(name);
        } catch (Throwable t) {
            return null;
        }
    }

    private static void log(String message) {
        System.out.println(TAG + " " + message);
    }

    /**
     * Writes the message to standard error, then the stack trace; a failure while printing the
     * trace is swallowed so logging cannot escape the callers' catch blocks.
     */
    private static void logError(String message, Throwable t) {
        System.err.println(TAG + " " + message + ": " + t);

        try {
            t.printStackTrace();
        } catch (Throwable ignored) {
        }
    }

    private static native boolean nativeIsMotionSupported();

    private static native boolean nativeIsAccelerometerSupported();

    private static native boolean nativeIsGyroscopeSupported();

    private static native boolean nativeIsCompassSupported();

    private static native boolean nativeIsRotationVectorSupported();

    private static native boolean nativeHasMotionPermission();

    private static native boolean nativeRequestMotionPermission();

    private static native String nativeGetLastKnownMotionJson();

    private static native boolean nativeRequestSingleMotionUpdate();

    private static native boolean nativeStartMotionTracking(long intervalMillis);

    private static native void nativeStopMotionTracking();

    private static native boolean nativeIsMotionTracking();

    private static native boolean nativeNativePing();
}
