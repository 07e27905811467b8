/*
 * Loads the native audio library once and declares the native entry points for clip playback,
 * output streaming and capture. load tries sources in a fixed order: an explicit file named by
 * phoenix.audio.lib, the file inside phoenix.native.lib.dir, a readable file found by scanning
 * java.library.path, and finally System.loadLibrary. The first success sets the loaded flag, and
 * later calls return at once. The native methods can only be called after load returns true,
 * because until then the JVM has no binding for them and throws UnsatisfiedLinkError.
 */
package cl.mc3d.audio.android;

/**
 * Bridge JNI minimo para cl.mc3d.audio.android.PhoenixNativeAudio.
 *
 * El codigo nativo se carga como libphoenix_audio.so.
 */
public final class PhoenixNativeAudio {
    /**
     * Volatile so that isLoaded, which is not synchronized, sees the value written inside load.
     */
    private static volatile boolean loaded = false;

    private PhoenixNativeAudio() {
    }

    /**
     * Synchronized so concurrent callers cannot run the search twice.
     */
    public static synchronized boolean load() {
        if (loaded) {
            return true;
        }

        // Configuration is logged on every attempt until a load succeeds.
        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] VERSION LOAD ABSOLUTE + SEARCH");
        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] java.library.path = {0}", System.getProperty("java.library.path"));
        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] phoenix.native.lib.dir = {0}", System.getProperty("phoenix.native.lib.dir"));
        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] phoenix.audio.lib = {0}", System.getProperty("phoenix.audio.lib"));

        try {
            String explicitLib = System.getProperty("phoenix.audio.lib");
            // An explicit path is tried alone: if System.load fails here, the error goes to the
            // outer catch and no other source is tried. A value of only whitespace counts as
            // unset.
            if (explicitLib != null && explicitLib.trim().length() > 0) {
                java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] Trying System.load explicit: {0}", explicitLib);
                System.load(explicitLib);
                loaded = true;
                java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] libphoenix_audio.so loaded by explicit path");
                return true;
            }

            String nativeLibDir = System.getProperty("phoenix.native.lib.dir");
            // A failure in this directory falls through to the library-path search and
            // loadLibrary.
            if (nativeLibDir != null && nativeLibDir.trim().length() > 0) {
                // The directory is joined with "/", e.g. a value of lib gives
                // lib/libphoenix_audio.so.
                String fullPath = nativeLibDir + "/libphoenix_audio.so";
                java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] Trying System.load nativeLibDir: {0}", fullPath);
                try {
                    System.load(fullPath);
                    loaded = true;
                    java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] libphoenix_audio.so loaded by nativeLibDir");
                    return true;
                } catch (UnsatisfiedLinkError e) {
                    java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.WARNING, "[PhoenixNativeAudio] System.load nativeLibDir failed, trying next source", e);
                }
            }

            String javaLibraryPath = System.getProperty("java.library.path");
            if (javaLibraryPath != null && javaLibraryPath.trim().length() > 0) {
                // Entries are split on the platform path separator, and empty entries are skipped.
                String[] paths = javaLibraryPath.split(java.io.File.pathSeparator);
                for (int i = 0; i < paths.length; i++) {
                    String path = paths[i];
                    if (path == null || path.trim().length() == 0) {
                        continue;
                    }
                    java.io.File candidate = new java.io.File(path, "libphoenix_audio.so");
                    java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] Checking: {0} exists={1} file={2} read={3}",
                            new Object[] { candidate.getAbsolutePath(), Boolean.valueOf(candidate.exists()), Boolean.valueOf(candidate.isFile()), Boolean.valueOf(candidate.canRead()) });
                    // Only an existing, readable regular file is tried. If loading a found file
                    // fails, the search ends in the outer catch instead of moving on to later
                    // entries or loadLibrary.
                    if (candidate.exists() && candidate.isFile() && candidate.canRead()) {
                        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] Trying System.load found: {0}", candidate.getAbsolutePath());
                        System.load(candidate.getAbsolutePath());
                        loaded = true;
                        java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] libphoenix_audio.so loaded from java.library.path candidate");
                        return true;
                    }
                }
            }

            java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] Trying System.loadLibrary: phoenix_audio");
            // loadLibrary maps the bare name to the platform file name, e.g. libphoenix_audio.so
            // on Linux.
            System.loadLibrary("phoenix_audio");
            loaded = true;
            java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.INFO, "[PhoenixNativeAudio] libphoenix_audio.so loaded by loadLibrary");
            return true;
        } catch (Throwable t) {
            // An error whose message mentions "already loaded" means another class loader holds
            // the library, so this class's natives are not bound and it counts as failure.
            // String.valueOf turns a null message into "null" so the check cannot throw.
            String msg = String.valueOf(t.getMessage());
            if (msg.toLowerCase().contains("already loaded")) {
                java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.SEVERE, "[PhoenixNativeAudio] libphoenix_audio.so already loaded by another class loader", t);
                return false;
            }
            // Any failure returns false and leaves loaded false, so a later call repeats the whole
            // search.
            java.util.logging.Logger.getLogger(PhoenixNativeAudio.class.getName()).log(java.util.logging.Level.SEVERE, "[PhoenixNativeAudio] Could not load libphoenix_audio.so", t);
            return false;
        }
    }

    /**
     * Reports state only and never tries to load.
     */
    public static boolean isLoaded() {
        return loaded;
    }

    public static native String nativePing();

    /**
     * nativeLoadWav and nativeLoadWavBytes return a long id, which nativePlay, nativeStop and
     * nativeRelease take.
     */
    public static native long nativeLoadWav(String path, boolean loop);

    public static native long nativeLoadWavBytes(byte[] wavBytes, boolean loop);

    public static native void nativePlay(long id);

    public static native void nativeStop(long id);

    public static native void nativeRelease(long id);

    /**
     * nativeStreamOpen and nativeCaptureOpen take the format as separate fields (rate, channels,
     * bits, signedness and byte order) and return a long id. The matching start, write or read,
     * stop and release calls take that id, and write and read work on the caller's array at the
     * given offset and length.
     */
    public static native long nativeStreamOpen(int sampleRate, int channelCount, int sampleSizeInBits, boolean signed, boolean bigEndian);

    public static native void nativeStreamStart(long id);

    public static native int nativeStreamWrite(long id, byte[] data, int offset, int length);

    public static native void nativeStreamStop(long id);

    public static native void nativeStreamRelease(long id);

    public static native long nativeCaptureOpen(int sampleRate, int channelCount, int sampleSizeInBits, boolean signed, boolean bigEndian);

    public static native void nativeCaptureStart(long id);

    public static native int nativeCaptureRead(long id, byte[] data, int offset, int length);

    public static native void nativeCaptureStop(long id);

    public static native void nativeCaptureRelease(long id);
}
