/*
 * Loads the libphoenix_video.so native library, declares the native playback entry points, and
 * passes playback events back to an optional backend class through reflection. load() must succeed
 * before any native method is called, since until the library links each such call throws
 * UnsatisfiedLinkError. The native methods come in two forms: one without a session id, and one
 * that takes a long sessionId of the type nativeCreateSession returns. Each notify method looks up
 * cl.mc3d.phoenix.javafx.PhoenixJavaFxMediaBackend again and calls its public static notifyNative*
 * method of the same event. An absent class is logged at FINE and the event dropped; any other
 * failure is logged at SEVERE and swallowed.
 */
package cl.mc3d.video.android;

import java.io.File;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static members, and the private constructor blocks instances, so the loaded flag is
 * shared by every caller using this class's loader.
 */
public final class PhoenixVideoNativeBridge {
    /**
     * Written only inside the synchronized load(). It becomes true after any successful load step.
     */
    private static volatile boolean loaded = false;
    private PhoenixVideoNativeBridge() {
    }

    /**
     * Tries the sources in this order: the phoenix.video.lib file path, then
     * phoenix.native.lib.dir, then a scan of java.library.path, then System.loadLibrary. If a
     * chosen step other than phoenix.native.lib.dir fails, it goes straight to the catch and
     * later steps are not tried. Returns false on failure and leaves loaded unset, so a later
     * call tries again.
     */
    public static synchronized boolean load() {
        // Fast path: after a success, later calls return true without logging or reading any
        // system property.
        if (loaded) {
            return true;
        }
        // Each call that gets past the fast path logs these inputs again, so every retry after a
        // failure records the settings it used.
        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] VERSION LOAD ABSOLUTE + SEARCH");
        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] java.library.path = {0}", System.getProperty("java.library.path"));
        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] phoenix.native.lib.dir = {0}", System.getProperty("phoenix.native.lib.dir"));
        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] phoenix.video.lib = {0}", System.getProperty("phoenix.video.lib"));
        try {
            String explicitPath = System.getProperty("phoenix.video.lib");
            // Blank or whitespace-only values count as unset, but a non-blank value is passed to
            // System.load untrimmed. System.load needs an absolute path name; a relative one
            // raises UnsatisfiedLinkError, which the outer catch handles, so no other source is
            // tried.
            if (explicitPath != null && explicitPath.trim().length() > 0) {
                Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] Trying System.load explicit: {0}", explicitPath);
                System.load(explicitPath);
                loaded = true;
                Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] libphoenix_video.so loaded by explicit path");
                return true;
            }
            String nativeDir = System.getProperty("phoenix.native.lib.dir");
            if (nativeDir != null && nativeDir.trim().length() > 0) {
                // Joined with "/", not File.separator; for example "/opt/native" gives
                // "/opt/native/libphoenix_video.so".
                String dirLib = nativeDir + "/libphoenix_video.so";
                Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] Trying System.load nativeLibDir: {0}", dirLib);
                // This is the only step with its own catch, so a missing or unloadable file here
                // falls through to the java.library.path scan. The catch covers only
                // UnsatisfiedLinkError; anything else still reaches the outer catch.
                try {
                    System.load(dirLib);
                    loaded = true;
                    Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] libphoenix_video.so loaded by nativeLibDir");
                    return true;
                } catch (UnsatisfiedLinkError e) {
                    Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.WARNING, "[PhoenixVideoNativeBridge] System.load nativeLibDir failed, trying next source", e);
                }
            }
            String path = System.getProperty("java.library.path");
            if (path != null && path.trim().length() > 0) {
                // Splits on the platform path separator, ":" on Unix-like systems. For example
                // "/a::/b" yields "/a", "" and "/b", and the empty entry is skipped by the check
                // below.
                String[] dirs = path.split(File.pathSeparator);
                for (String dir : dirs) {
                    if (dir != null && dir.trim().length() != 0) {
                        File candidate = new File(dir, "libphoenix_video.so");
                        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] Checking: {0} exists={1} file={2} read={3}", new Object[]{candidate.getAbsolutePath(), Boolean.valueOf(candidate.exists()), Boolean.valueOf(candidate.isFile()), Boolean.valueOf(candidate.canRead())});
                        // The first directory holding an existing, regular, readable file wins,
                        // and later directories are not checked. If System.load then fails on that
                        // file, the outer catch ends the search and loadLibrary is not tried.
                        if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] Trying System.load found: {0}", candidate.getAbsolutePath());
                            System.load(candidate.getAbsolutePath());
                            loaded = true;
                            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] libphoenix_video.so loaded from java.library.path candidate");
                            return true;
                        }
                    }
                }
            }
            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] Trying System.loadLibrary: phoenix_video");
            // Reached only when neither property applied and the scan found no candidate.
            // System.loadLibrary maps "phoenix_video" to the platform file name,
            // libphoenix_video.so on Linux, and searches the VM's library path itself.
            System.loadLibrary("phoenix_video");
            loaded = true;
            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.INFO, "[PhoenixVideoNativeBridge] libphoenix_video.so loaded by loadLibrary");
            return true;
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text "null", so the toLowerCase call
            // below never sees null.
            String msg = String.valueOf(t.getMessage());
            // Catching Throwable also catches UnsatisfiedLinkError. A message containing "already
            // loaded", in any case, means another class loader holds the library, so this class
            // stays unlinked and the load fails.
            if (!msg.toLowerCase().contains("already loaded")) {
                Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.SEVERE, "[PhoenixVideoNativeBridge] Could not load libphoenix_video.so", t);
                return false;
            }
            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.SEVERE, "[PhoenixVideoNativeBridge] libphoenix_video.so already loaded by another class loader", t);
            return false;
        }
    }

    /**
     * Reads the volatile flag without taking the load lock, so it can return false while another
     * thread is still inside load().
     */
    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * Like every native method below, this needs load() to have returned true first; before that,
     * a call throws UnsatisfiedLinkError.
     */
    public static native String nativePing();

    public static native void nativeRelease();

    public static native long nativeCreateSession();

    public static native void nativePlay(String absolutePath);

    public static native void nativePlay(String absolutePath, int x, int y, int width, int height);

    public static native void nativePlay(long sessionId, String absolutePath);

    public static native void nativePlayAudioClip(long sessionId, String absolutePath);

    public static native void nativePlay(long sessionId, String absolutePath, int x, int y, int width, int height);

    public static native void nativeStop();

    public static native void nativePause();

    public static native void nativeResume();

    public static native void nativeStop(long sessionId);

    public static native void nativePause(long sessionId);

    public static native void nativeResume(long sessionId);

    public static native void nativeSeek(double seconds);

    public static native void nativeSeek(long sessionId, double seconds);

    public static native double nativeGetCurrentSeconds();

    public static native double nativeGetDurationSeconds();

    public static native double nativeGetCurrentSeconds(long sessionId);

    public static native double nativeGetDurationSeconds(long sessionId);

    public static native void nativeSetVolume(long sessionId, double value);

    public static native void nativeSetMute(long sessionId, boolean muted);

    public static native void nativeSetRate(long sessionId, double value);

    public static native void nativeRelease(long sessionId);

    public static native byte[] nativeGrabCurrentFrame(long sessionId);

    public static native void nativeSetVideoOverlayVisible(long sessionId, boolean visible);

    public static native void nativeSetVideoOverlayVisible(boolean visible);

    /**
     * The Class array must match the backend method's parameters exactly: (long, double, boolean,
     * int, int) as primitives. Method.invoke unboxes the wrapper objects. Catching Throwable means
     * no failure, including one thrown by the backend method, leaves this method.
     */
    public static void notifyReadyFromAndroid(long sessionId, double durationSeconds, boolean hasVideo, int videoWidth, int videoHeight) {
        try {
            invokeBackendCallback("notifyNativeReady", new Class[]{Long.TYPE, Double.TYPE, Boolean.TYPE, Integer.TYPE, Integer.TYPE}, new Object[]{Long.valueOf(sessionId), Double.valueOf(durationSeconds), Boolean.valueOf(hasVideo), Integer.valueOf(videoWidth), Integer.valueOf(videoHeight)});
        } catch (Throwable t) {
            logCallbackError("notifyReadyFromAndroid", t);
        }
    }

    /**
     * The playing, paused, stopped and end-of-media notifications follow the same pattern with
     * only the session id. Each one does a fresh class lookup, because that lookup is not cached.
     */
    public static void notifyPlayingFromAndroid(long sessionId) {
        try {
            invokeBackendCallback("notifyNativePlaying", new Class[]{Long.TYPE}, new Object[]{Long.valueOf(sessionId)});
        } catch (Throwable t) {
            logCallbackError("notifyPlayingFromAndroid", t);
        }
    }

    public static void notifyPausedFromAndroid(long sessionId) {
        try {
            invokeBackendCallback("notifyNativePaused", new Class[]{Long.TYPE}, new Object[]{Long.valueOf(sessionId)});
        } catch (Throwable t) {
            logCallbackError("notifyPausedFromAndroid", t);
        }
    }

    public static void notifyStoppedFromAndroid(long sessionId) {
        try {
            invokeBackendCallback("notifyNativeStopped", new Class[]{Long.TYPE}, new Object[]{Long.valueOf(sessionId)});
        } catch (Throwable t) {
            logCallbackError("notifyStoppedFromAndroid", t);
        }
    }

    public static void notifyEndOfMediaFromAndroid(long sessionId) {
        try {
            invokeBackendCallback("notifyNativeEndOfMedia", new Class[]{Long.TYPE}, new Object[]{Long.valueOf(sessionId)});
        } catch (Throwable t) {
            logCallbackError("notifyEndOfMediaFromAndroid", t);
        }
    }

    /**
     * A null error string is passed through unchanged, since a String parameter accepts null.
     */
    public static void notifyErrorFromAndroid(long sessionId, String error) {
        try {
            invokeBackendCallback("notifyNativeError", new Class[]{Long.TYPE, String.class}, new Object[]{Long.valueOf(sessionId), error});
        } catch (Throwable t) {
            logCallbackError("notifyErrorFromAndroid", t);
        }
    }

    /**
     * getMethod finds only public methods. invoke with a null receiver needs a static method; an
     * instance method gives NullPointerException. An exception thrown by the backend method
     * arrives wrapped in InvocationTargetException. Every one of these failures reaches the
     * calling notify method's catch.
     */
    private static void invokeBackendCallback(String methodName, Class<?>[] parameterTypes, Object[] arguments) throws Exception {
        Class<?> backendClass = findOptionalBackendClass();
        if (backendClass == null) {
            Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.FINE, "[PhoenixVideoNativeBridge] Optional FMJ backend not installed; callback ignored: {0}", methodName);
        } else {
            Method method = backendClass.getMethod(methodName, parameterTypes);
            method.invoke(null, arguments);
        }
    }

    /**
     * Tries the thread context class loader, then this class's own loader, then
     * Class.forName(name). The last form uses the caller's defining loader, so it matters mainly
     * when this class's loader is null, the bootstrap case skipped by the second step. Loading
     * with initialize=true runs the backend's static initializer. A failure there is swallowed
     * like a missing class, and the next loader is tried.
     */
    private static Class<?> findOptionalBackendClass() {
        String className = "cl.mc3d.phoenix.javafx.PhoenixJavaFxMediaBackend";
        ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
        if (contextClassLoader != null) {
            try {
                return Class.forName(className, true, contextClassLoader);
            } catch (Throwable ignored) {
            }
        }
        ClassLoader moduleClassLoader = PhoenixVideoNativeBridge.class.getClassLoader();
        if (moduleClassLoader != null) {
            try {
                return Class.forName(className, true, moduleClassLoader);
            } catch (Throwable ignored) {
            }
        }
        try {
            return Class.forName(className);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The caller's name is joined into the message text, and the Throwable goes to the logger for
     * its stack trace.
     */
    private static void logCallbackError(String caller, Throwable t) {
        Logger.getLogger(PhoenixVideoNativeBridge.class.getName()).log(Level.SEVERE, "[PhoenixVideoNativeBridge] Callback failed: " + caller, t);
    }
}
