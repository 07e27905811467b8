package cl.mc3d.browser.android;

import java.io.File;

/**
 * Puente JNI hacia libphoenix_browser.so: abre una URI (http, https, file, mailto) en Android.
 */
public final class PhoenixNativeBrowserBridge {

    private static boolean loaded = false;

    private PhoenixNativeBrowserBridge() {
    }

    /**
     * Same source order as the other bridges: phoenix.browser.lib, then phoenix.native.lib.dir,
     * then java.library.path, then System.loadLibrary. A failure is not cached.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }
        try {
            String explicitLib = System.getProperty("phoenix.browser.lib");
            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                System.load(explicitLib);
            } else if (nativeLibDir != null && nativeLibDir.trim().length() > 0 && new File(nativeLibDir + "/libphoenix_browser.so").isFile()) {
                System.load(nativeLibDir + "/libphoenix_browser.so");
            } else {
                File found = null;
                String javaLibraryPath = System.getProperty("java.library.path", "");
                for (String path : javaLibraryPath.split(File.pathSeparator)) {
                    File candidate = new File(path, "libphoenix_browser.so");
                    if (found == null && path.trim().length() > 0 && candidate.isFile() && candidate.canRead()) {
                        found = candidate;
                    }
                }
                if (found != null) {
                    System.load(found.getAbsolutePath());
                } else {
                    System.loadLibrary("phoenix_browser");
                }
            }
            loaded = true;
        } catch (Throwable t) {
            // "already loaded" too: another class loader holds the library and this class stays unbound.
            System.out.println("[PhoenixNativeBrowserBridge] Could not load libphoenix_browser: " + t);
        }
        return loaded;
    }

    /**
     * True when the library is loaded and the device side can open URIs. Never throws.
     */
    public static boolean isAvailable() {
        try {
            return load() && nativeIsAvailable();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Hands the URI to Android. False when the library is missing or Android could not open it.
     */
    public static boolean openUrl(String url) {
        if (url == null || !load()) {
            return false;
        }
        return nativeOpenUrl(url);
    }

    private static native boolean nativeIsAvailable();

    private static native boolean nativeOpenUrl(String url);
}
