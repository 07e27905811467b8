/*
 * Loads a native keyboard library and exposes three native calls to show, hide or toggle an
 * on-screen keyboard. load() follows the same source chain as the file bridge, but it reports
 * progress on standard output instead of through a Logger and keeps no record of the last error.
 * Nothing in this class calls load() before the native methods, and isLoaded() only reads the
 * flag. Callers must therefore call load() and check its result before using nativeShowKeyboard,
 * nativeHideKeyboard or nativeToggleKeyboard.
 */
package cl.mc3d.input.android;

import java.io.File;

/**
 * Puente JNI hacia libphoenix_keyboard.so.
 */
public final class PhoenixNativeKeyboard {

    /**
     * The field is volatile so that isLoaded(), which is not synchronized, sees a write made
     * inside load() by another thread.
     */
    private static volatile boolean loaded = false;

    private PhoenixNativeKeyboard() {
    }

    /**
     * Same source order as the file bridge. A failing explicit path ends the search, a failing
     * native lib dir falls through, and a failure is not cached, so later calls try again.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }

        System.out.println("[PhoenixNativeKeyboard] VERSION LOAD ABSOLUTE + SEARCH");
        System.out.println("[PhoenixNativeKeyboard] java.library.path = " + System.getProperty("java.library.path"));
        System.out.println("[PhoenixNativeKeyboard] phoenix.native.lib.dir = " + System.getProperty("phoenix.native.lib.dir"));
        System.out.println("[PhoenixNativeKeyboard] phoenix.keyboard.lib = " + System.getProperty("phoenix.keyboard.lib"));

        try {
            String explicitLib = System.getProperty("phoenix.keyboard.lib");
            // The blank test trims the value, but System.load receives the property exactly as
            // set, surrounding spaces included.
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                System.out.println("[PhoenixNativeKeyboard] Trying System.load explicit: " + explicitLib);
                System.load(explicitLib);
                loaded = true;
                System.out.println("[PhoenixNativeKeyboard] libphoenix_keyboard loaded by explicit path.");
                return true;
            }

            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");
            if (nativeLibDir != null && nativeLibDir.trim().length() > 0) {
                // The untrimmed directory value is joined with "/libphoenix_keyboard.so". For
                // example, "/data/app/lib/arm64" becomes
                // "/data/app/lib/arm64/libphoenix_keyboard.so".
                String fullPath = nativeLibDir + "/libphoenix_keyboard.so";
                System.out.println("[PhoenixNativeKeyboard] Trying System.load nativeLibDir: " + fullPath);
                try {
                    System.load(fullPath);
                    loaded = true;
                    System.out.println("[PhoenixNativeKeyboard] libphoenix_keyboard loaded by nativeLibDir.");
                    return true;
                } catch (UnsatisfiedLinkError e) {
                    System.out.println("[PhoenixNativeKeyboard] System.load nativeLibDir failed, trying next source: " + e);
                }
            }

            String javaLibraryPath = System.getProperty("java.library.path");
            if (javaLibraryPath != null && javaLibraryPath.trim().length() > 0) {
                String[] paths = javaLibraryPath.split(File.pathSeparator);

                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    if (path == null || path.trim().length() == 0) {
                        continue;
                    }

                    File candidate = new File(path, "libphoenix_keyboard.so");
                    System.out.println("[PhoenixNativeKeyboard] Checking: " + candidate.getAbsolutePath()
                            + " exists=" + candidate.exists()
                            + " file=" + candidate.isFile()
                            + " read=" + candidate.canRead());

                    // The first readable regular file in path order is loaded. If that load
                    // throws, the outer catch ends the search instead of trying the next entry.
                    if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                        System.out.println("[PhoenixNativeKeyboard] Trying System.load found: " + candidate.getAbsolutePath());
                        System.load(candidate.getAbsolutePath());
                        loaded = true;
                        System.out.println("[PhoenixNativeKeyboard] libphoenix_keyboard loaded from java.library.path candidate.");
                        return true;
                    }
                }
            }

            System.out.println("[PhoenixNativeKeyboard] Trying System.loadLibrary: phoenix_keyboard");
            // The runtime maps "phoenix_keyboard" to its platform file name and searches its own
            // library paths.
            System.loadLibrary("phoenix_keyboard");
            loaded = true;
            System.out.println("[PhoenixNativeKeyboard] libphoenix_keyboard loaded by loadLibrary.");
            return true;

        } catch (Throwable t) {
            // String.valueOf turns a null message into "null", so the toLowerCase call below
            // cannot throw.
            String msg = String.valueOf(t.getMessage());
            // An "already loaded" error means another class loader holds the library, so the
            // native methods of this class are not bound and it counts as failure.
            if (msg.toLowerCase().contains("already loaded")) {
                System.out.println("[PhoenixNativeKeyboard] libphoenix_keyboard already loaded by another class loader.");
                return false;
            }

            System.out.println("[PhoenixNativeKeyboard] Could not load libphoenix_keyboard.");
            System.out.println("[PhoenixNativeKeyboard] Error class = " + t.getClass().getName());
            System.out.println("[PhoenixNativeKeyboard] Error message = " + t.getMessage());
            t.printStackTrace();
            return false;
        }
    }

    public static boolean isLoaded() {
        // This only reads the flag, so it returns false before the first successful load without
        // trying one.
        return loaded;
    }

    /**
     * None of these native methods is wrapped. Each throws UnsatisfiedLinkError straight to the
     * caller if load() has not succeeded.
     */
    public static native void nativeShowKeyboard();

    public static native void nativeHideKeyboard();

    public static native void nativeToggleKeyboard();
}
