/*
 * Loads the phoenix_location native library and exposes location support checks, permission
 * requests, last-known location and tracking control as static calls into it. load() is the single
 * gate. It tries an explicit file property, then a directory property, then each java.library.path
 * entry, then System.loadLibrary, and sets the shared loaded flag on the first success. Every
 * public wrapper except nativePing calls load() first and returns false, null or nothing when
 * loading fails. A failed attempt is not remembered, so each later wrapper call repeats the whole
 * search.
 */
package cl.mc3d.location.android;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class PhoenixLocationNativeBridge {

    /**
     * Volatile so isLoaded can read it without the class lock that load() holds; it only ever
     * changes from false to true.
     */
    private static volatile boolean loaded = false;

    private PhoenixLocationNativeBridge() {
    }

    /**
     * Synchronized on the class, so two first callers cannot both run System.load; the second
     * waits and then returns through the loaded check. Any Throwable is logged and turned into
     * false rather than rethrown.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }
        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] VERSION LOAD ABSOLUTE + SEARCH");
        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] java.library.path = {0}", System.getProperty("java.library.path"));
        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] phoenix.native.lib.dir = {0}", System.getProperty("phoenix.native.lib.dir"));
        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] phoenix.location.lib = {0}", System.getProperty("phoenix.location.lib"));
        try {
            String explicitLib = System.getProperty("phoenix.location.lib");
            // A blank or whitespace-only value counts as unset. When the value is set, this
            // System.load has no inner catch, so a failure goes straight to the outer catch and
            // returns false without trying the later sources.
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] Trying System.load explicit: {0}", explicitLib);
                System.load(explicitLib);
                loaded = true;
                Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] libphoenix_location.so loaded by explicit path");
                return true;
            }
            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");
            if (nativeLibDir != null && nativeLibDir.trim().length() > 0) {
                // The directory is used untrimmed and joined with a slash and the fixed .so name,
                // so "/data/lib" gives "/data/lib/libphoenix_location.so".
                String fullPath = nativeLibDir + "/libphoenix_location.so";
                Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] Trying System.load nativeLibDir: {0}", fullPath);
                try {
                    System.load(fullPath);
                    loaded = true;
                    Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] libphoenix_location.so loaded by nativeLibDir");
                    return true;
                } catch (UnsatisfiedLinkError e) {
                    Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.WARNING, "[PhoenixLocationNativeBridge] System.load nativeLibDir failed, trying next source", e);
                }
            }
            String javaLibraryPath = System.getProperty("java.library.path");
            if (javaLibraryPath != null && javaLibraryPath.trim().length() > 0) {
                // Splits on the platform separator; with ":" the value "/a::/b" yields "/a", ""
                // and "/b", and the empty entry is skipped below.
                String[] paths = javaLibraryPath.split(File.pathSeparator);
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    if (path == null || path.trim().length() == 0) {
                        continue;
                    }
                    File candidate = new File(path, "libphoenix_location.so");
                    Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] Checking: {0} exists={1} file={2} read={3}", new Object[]{candidate.getAbsolutePath(), candidate.exists(), candidate.isFile(), candidate.canRead()});
                    // Only an existing, readable regular file is tried; others are logged and
                    // passed over. A System.load error on a candidate that passes ends the search
                    // through the outer catch.
                    if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] Trying System.load found: {0}", candidate.getAbsolutePath());
                        System.load(candidate.getAbsolutePath());
                        loaded = true;
                        Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] libphoenix_location.so loaded from java.library.path candidate");
                        return true;
                    }
                }
            }
            Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] Trying System.loadLibrary: phoenix_location");
            System.loadLibrary("phoenix_location");
            loaded = true;
            Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.INFO, "[PhoenixLocationNativeBridge] libphoenix_location.so loaded by loadLibrary");
            return true;
        } catch (Throwable t) {
            String msg = String.valueOf(t.getMessage());
            // The message is lower-cased and checked for "already loaded", so a library bound by
            // another class loader is reported as unavailable, since its natives are not bound to
            // this class. A null message becomes "null" through valueOf.
            if (msg.toLowerCase().contains("already loaded")) {
                Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.SEVERE, "[PhoenixLocationNativeBridge] libphoenix_location.so already loaded by another class loader", t);
                return false;
            }
            Logger.getLogger(PhoenixLocationNativeBridge.class.getName()).log(Level.SEVERE, "[PhoenixLocationNativeBridge] Could not load libphoenix_location.so", t);
            return false;
        }
    }

    /**
     * Does not trigger a load, so it stays false until load() or a wrapper has succeeded.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    public static boolean isLocationSupported() {
        // A failed load yields a neutral default here instead of the UnsatisfiedLinkError the
        // unbound native call would throw.
        if (!load()) {
            return false;
        }
        return nativeIsLocationSupported();
    }

    public static boolean hasLocationPermission() {
        if (!load()) {
            return false;
        }
        return nativeHasLocationPermission();
    }

    public static boolean requestLocationPermission() {
        if (!load()) {
            return false;
        }
        return nativeRequestLocationPermission();
    }

    public static String getLastKnownLocationJson() {
        if (!load()) {
            // Null here means the library could not load; otherwise the native result is returned
            // unchanged.
            return null;
        }
        return nativeGetLastKnownLocationJson();
    }

    public static boolean requestSingleLocationUpdate() {
        if (!load()) {
            return false;
        }
        return nativeRequestSingleLocationUpdate();
    }

    public static boolean startLocationTracking(long minTimeMillis, float minDistanceMeters) {
        if (!load()) {
            return false;
        }
        // Both arguments are forwarded as given, with no range check.
        return nativeStartLocationTracking(minTimeMillis, minDistanceMeters);
    }

    public static void stopLocationTracking() {
        if (!load()) {
            return;
        }
        nativeStopLocationTracking();
    }

    public static boolean isTracking() {
        if (!load()) {
            return false;
        }
        return nativeIsTracking();
    }

    private static native boolean nativeIsLocationSupported();

    private static native boolean nativeHasLocationPermission();

    private static native boolean nativeRequestLocationPermission();

    private static native String nativeGetLastKnownLocationJson();

    private static native boolean nativeRequestSingleLocationUpdate();

    private static native boolean nativeStartLocationTracking(long minTimeMillis, float minDistanceMeters);

    private static native void nativeStopLocationTracking();

    private static native boolean nativeIsTracking();

    /**
     * Unlike the other natives, this one is public and has no load() guard, so calling it before
     * the library is bound throws UnsatisfiedLinkError.
     */
    public static native String nativePing();
}
