/*
 * Intercepts selected JavaFX Media calls to MediaManager and AudioClip through AspectJ around
 * advice, each bound by its pointcut to one calling method. Every advice first calls
 * isPhoenixAndroidRuntime and, if that returns false, proceeds with the intercepted call
 * unchanged. Otherwise the advice behaves differently per call. The protocol and content-type
 * checks are answered from local rules. The metadata parser lookup yields null, and the
 * error-listener and disposer registrations are skipped. Player and clip creation are routed to
 * PhoenixJavaFxMediaBackend. No state is shared between calls apart from the logger, and the
 * runtime check re-reads system properties on every interception.
 */
package cl.mc3d.phoenix.javafx;

import com.sun.media.jfxmedia.AudioClip;
import com.sun.media.jfxmedia.MediaPlayer;
import com.sun.media.jfxmedia.MetadataParser;
import com.sun.media.jfxmedia.events.MediaErrorListener;
import com.sun.media.jfxmedia.locator.Locator;

import java.net.URI;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Phoenix JavaFX Media AOP intercepts.
 *
 * <p>Each advice is limited to a single call site inside JavaFX Media and only changes behavior when
 * running under the Phoenix runtime. Everywhere else the original call proceeds unchanged.</p>
 */
@Aspect
public final class PhoenixJavaFxMediaAspect {
    /**
     * Interceptions are logged at INFO, skipped registrations at FINE, and backend failures at
     * SEVERE with the throwable attached.
     */
    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxMediaAspect.class.getName());

    /**
     * The private constructor keeps other code from creating instances.
     */
    private PhoenixJavaFxMediaAspect() {
    }

    /**
     * Replaces the protocol check made by the Locator constructor with Phoenix's own list of
     * supported protocols.
     */
    @Around("call(public static boolean com.sun.media.jfxmedia.MediaManager.canPlayProtocol(java.lang.String)) && args(protocol) && withincode(public com.sun.media.jfxmedia.locator.Locator.new(java.net.URI))")
    public boolean aroundCanPlayProtocol(ProceedingJoinPoint joinPoint, String protocol) throws Throwable {
        // The Boolean from proceed() is unboxed here, so the original MediaManager answer is
        // returned as is.
        if (!isPhoenixAndroidRuntime()) {
            return (Boolean) joinPoint.proceed();
        }

        // The protocol is normalised before matching. For example, " HTTPS " becomes "https" and
        // gives true, while "rtsp" gives false and is logged as unsupported.
        boolean supported = isPhoenixSupportedProtocol(protocol);
        LOGGER.info("Phoenix intercepted JavaFX Media protocol check: " + protocol + " supported=" + supported);
        return supported;
    }

    /**
     * Replaces the content type check made by Locator.init(). Unknown or missing content types are
     * accepted; only explicit non-media types are rejected.
     */
    @Around("call(public static boolean com.sun.media.jfxmedia.MediaManager.canPlayContentType(java.lang.String)) && args(contentType) && withincode(public void com.sun.media.jfxmedia.locator.Locator.init())")
    public boolean aroundCanPlayContentType(ProceedingJoinPoint joinPoint, String contentType) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (Boolean) joinPoint.proceed();
        }

        // Under Phoenix, for example, "Audio/MPEG" gives true, null gives true, and "text/html"
        // gives false.
        boolean supported = isPhoenixSupportedContentType(contentType);
        LOGGER.info("Phoenix intercepted JavaFX Media content type check: " + contentType + " supported=" + supported);
        return supported;
    }

    /**
     * Skips metadata parsing started by Media.runMetadataParser() by returning no parser.
     */
    @Around("call(public static com.sun.media.jfxmedia.MetadataParser com.sun.media.jfxmedia.MediaManager.getMetadataParser(com.sun.media.jfxmedia.locator.Locator)) && args(locator) && withincode(private void javafx.scene.media.Media.runMetadataParser())")
    public MetadataParser aroundMetadataParser(ProceedingJoinPoint joinPoint, Locator locator) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (MetadataParser) joinPoint.proceed();
        }

        // The locator URL is resolved only for the log line, and no MediaManager parser is looked
        // up.
        LOGGER.info("Phoenix intercepted JavaFX Media metadata parser: " + getLocatorUrl(locator));
        return null;
    }

    /**
     * Suppresses the global media error listener registration done by the MediaPlayer constructor.
     */
    @Around("call(public static void com.sun.media.jfxmedia.MediaManager.addMediaErrorListener(com.sun.media.jfxmedia.events.MediaErrorListener)) && args(listener) && withincode(public javafx.scene.media.MediaPlayer.new(javafx.scene.media.Media))")
    public void aroundAddGlobalMediaErrorListener(ProceedingJoinPoint joinPoint, MediaErrorListener listener) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // proceed() is not called, so the listener passed in is never handed to MediaManager.
        LOGGER.fine("Phoenix suppressed JavaFX NativeMediaManager global error listener registration");
    }

    /**
     * Instead of MediaManager.getPlayer(Locator), creates the player through the Phoenix media
     * backend without calling the original method.
     */
    @Around("call(public static com.sun.media.jfxmedia.MediaPlayer com.sun.media.jfxmedia.MediaManager.getPlayer(com.sun.media.jfxmedia.locator.Locator)) && args(locator) && withincode(private void javafx.scene.media.MediaPlayer.init())")
    public MediaPlayer aroundCreateMediaPlayer(ProceedingJoinPoint joinPoint, Locator locator) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (MediaPlayer) joinPoint.proceed();
        }

        // The URL is resolved before the try block so the catch block can name it in the SEVERE
        // log.
        String url = getLocatorUrl(locator);
        LOGGER.info("Phoenix intercepted JavaFX MediaPlayer creation: " + url);
        try {
            MediaPlayer player = PhoenixJavaFxMediaBackend.createPlayer(locator);
            // A null player is turned into an IllegalStateException, so it passes through the same
            // log-and-rethrow path as any backend failure.
            if (player == null) {
                throw new IllegalStateException("PhoenixJavaFxMediaBackend returned null MediaPlayer");
            }
            LOGGER.info("Phoenix JavaFX MediaPlayer created successfully: " + player.getClass().getName());
            return player;
        } catch (Throwable t) {
            // The same throwable is rethrown after logging, so MediaPlayer.init receives the
            // backend's original exception rather than a wrapper.
            LOGGER.log(Level.SEVERE, "Phoenix could not create JavaFX MediaPlayer for " + url, t);
            throw t;
        }
    }

    /**
     * Suppresses the NativeMediaManager disposer registration for players.
     */
    @Around("call(public static void com.sun.media.jfxmedia.MediaManager.registerMediaPlayerForDispose(java.lang.Object,com.sun.media.jfxmedia.MediaPlayer)) && args(owner,player) && withincode(void javafx.scene.media.MediaPlayer.registerListeners())")
    public void aroundRegisterPlayerForDispose(ProceedingJoinPoint joinPoint, Object owner, MediaPlayer player) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            joinPoint.proceed();
            return;
        }

        // The owner and player arguments are ignored, and nothing is registered for disposal.
        LOGGER.fine("Phoenix suppressed NativeMediaManager player disposer");
    }

    /**
     * Loads the clip requested by the AudioClip(String) constructor through the Phoenix media
     * backend instead of AudioClip.load(URI).
     */
    @Around("call(public static com.sun.media.jfxmedia.AudioClip com.sun.media.jfxmedia.AudioClip.load(java.net.URI)) && args(source) && withincode(public javafx.scene.media.AudioClip.new(java.lang.String))")
    public AudioClip aroundLoadAudioClip(ProceedingJoinPoint joinPoint, URI source) throws Throwable {
        if (!isPhoenixAndroidRuntime()) {
            return (AudioClip) joinPoint.proceed();
        }

        // Unlike the player path, the source URI is logged directly, because no Locator needs
        // resolving.
        LOGGER.info("Phoenix intercepted JavaFX AudioClip load: " + source);
        try {
            AudioClip audioClip = PhoenixJavaFxMediaBackend.loadAudioClip(source);
            // A null clip becomes an IllegalStateException so that it is logged and rethrown by
            // the catch below.
            if (audioClip == null) {
                throw new IllegalStateException("PhoenixJavaFxMediaBackend returned null AudioClip");
            }
            LOGGER.info("Phoenix JavaFX AudioClip created successfully: " + audioClip.getClass().getName());
            return audioClip;
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Phoenix could not create JavaFX AudioClip for " + source, t);
            throw t;
        }
    }

    /**
     * This is an allow-list matched after trimming and lower-casing with Locale.ROOT. Null gives
     * false, and any scheme outside the six names gives false.
     */
    private static boolean isPhoenixSupportedProtocol(String protocol) {
        if (protocol == null) {
            return false;
        }
        String value = protocol.trim().toLowerCase(Locale.ROOT);
        return "file".equals(value)
                || "http".equals(value)
                || "https".equals(value)
                || "jar".equals(value)
                || "resource".equals(value)
                || "jrt".equals(value);
    }

    /**
     * This is permissive by design of its rules. A missing, blank or octet-stream type passes, and
     * any audio/ or video/ type passes. Otherwise only HLS-style names pass. For example,
     * "application/x-mpegURL" lower-cases to contain "mpegurl" and gives true, while
     * "application/json" matches no rule and gives false.
     */
    private static boolean isPhoenixSupportedContentType(String contentType) {
        if (contentType == null) {
            // No content type known: accept.
            return true;
        }

        String value = contentType.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty() || "application/octet-stream".equals(value)) {
            return true;
        }

        if (value.startsWith("audio/") || value.startsWith("video/")) {
            return true;
        }

        // HLS playlist types.
        return value.contains("mpegurl")
                || value.contains("mpeg-url")
                || value.contains("m3u")
                || value.contains("application/vnd.apple");
    }

    /**
     * The result is used only in log messages. It tries the URI first, then the string location,
     * then String.valueOf(locator). Exceptions from either getter are swallowed so that logging
     * never throws.
     */
    private static String getLocatorUrl(Locator locator) {
        if (locator == null) {
            return "";
        }
        try {
            URI uri = locator.getURI();
            if (uri != null) {
                return uri.toString();
            }
        } catch (Throwable ignored) {
        }
        try {
            return locator.getStringLocation();
        } catch (Throwable ignored) {
            return String.valueOf(locator);
        }
    }

    /**
     * Any single signal is enough, and the checks run in order. A native library directory
     * containing "/lib" counts, as does any non-blank browser or video library property. Failing
     * those, "android" or "dalvik" anywhere in the combined OS and VM names counts. For example,
     * phoenix.native.lib.dir "/data/app/x/lib/arm64" gives true. Any exception, such as one from
     * getProperty, gives false, so the advice falls back to proceed().
     */
    private static boolean isPhoenixAndroidRuntime() {
        try {
            String nativeDirectory = System.getProperty("phoenix.native.lib.dir", "");
            if (nativeDirectory != null
                    && !nativeDirectory.trim().isEmpty()
                    && nativeDirectory.contains("/lib")) {
                return true;
            }

            String browserLibrary = System.getProperty("phoenix.browser.lib", "");
            if (browserLibrary != null
                    && !browserLibrary.trim().isEmpty()) {
                return true;
            }

            String videoLibrary = System.getProperty("phoenix.video.lib", "");
            if (videoLibrary != null
                    && !videoLibrary.trim().isEmpty()) {
                return true;
            }

            String osName = System.getProperty("os.name", "");
            String osVersion = System.getProperty("os.version", "");
            String runtimeName = System.getProperty("java.runtime.name", "");
            String vmName = System.getProperty("java.vm.name", "");
            // The four properties are joined with spaces and lower-cased, so a java.vm.name of
            // "Dalvik" matches "dalvik".
            String runtime = (osName + " " + osVersion + " " + runtimeName + " " + vmName)
                    .toLowerCase(Locale.ROOT);
            return runtime.contains("android")
                    || runtime.contains("dalvik");
        } catch (Throwable ignored) {
            return false;
        }
    }
}
