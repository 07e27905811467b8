/*
 * Adapts the jfxmedia MediaPlayer and AudioClip contracts to a native bridge that runs numbered
 * playback sessions. createPlayer and loadAudioClip load the bridge and prepare the source. The
 * player and each clip playback open a native session and register in SESSION_TARGETS, so the
 * static notifyNative* entry points can route callbacks by session id to whoever owns that
 * session. Jar and resource sources are first copied into temporary files, so the bridge is handed
 * a file URI string. Every player and clip playback polls its native position on a shared daemon
 * scheduler to fire markers, detect the end or stop time, and restart loops. dispose or release
 * cancels that poll, frees the native session and removes the registry entry.
 */
package cl.mc3d.phoenix.javafx;

import cl.mc3d.video.android.PhoenixVideoNativeBridge;

import com.sun.media.jfxmedia.AudioClip;
import com.sun.media.jfxmedia.Media;
import com.sun.media.jfxmedia.MediaError;
import com.sun.media.jfxmedia.MediaException;
import com.sun.media.jfxmedia.MediaPlayer;
import com.sun.media.jfxmedia.control.MediaPlayerOverlay;
import com.sun.media.jfxmedia.control.VideoRenderControl;
import com.sun.media.jfxmedia.effects.AudioEqualizer;
import com.sun.media.jfxmedia.effects.AudioSpectrum;
import com.sun.media.jfxmedia.effects.EqualizerBand;
import com.sun.media.jfxmedia.events.AudioSpectrumListener;
import com.sun.media.jfxmedia.events.BufferListener;
import com.sun.media.jfxmedia.events.MarkerEvent;
import com.sun.media.jfxmedia.events.MarkerListener;
import com.sun.media.jfxmedia.events.MediaErrorListener;
import com.sun.media.jfxmedia.events.PlayerStateEvent;
import com.sun.media.jfxmedia.events.PlayerStateEvent.PlayerState;
import com.sun.media.jfxmedia.events.PlayerStateListener;
import com.sun.media.jfxmedia.events.PlayerTimeListener;
import com.sun.media.jfxmedia.events.VideoFrameRateListener;
import com.sun.media.jfxmedia.events.VideoRendererListener;
import com.sun.media.jfxmedia.events.VideoTrackSizeListener;
import com.sun.media.jfxmedia.locator.Locator;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static state and static entry points; the private constructor keeps it from being
 * instantiated.
 */
public final class PhoenixJavaFxMediaBackend {
    private static final Logger LOGGER = Logger.getLogger(PhoenixJavaFxMediaBackend.class.getName());
    /**
     * Players and clip playbacks all poll at this fixed delay, so markers and end detection lag
     * real playback by up to about one period plus the time the native queries take.
     */
    private static final long MONITOR_PERIOD_MS = 100L;
    /**
     * Tolerance used for end detection: with a duration of 10.0 s, a position of 9.93 gives 9.93 +
     * 0.08 = 10.01 >= 10.0, so the end fires. AudioClipPlayback.start also uses it to decide
     * whether a start offset needs the seek-based route.
     */
    private static final double END_EPSILON_SECONDS = 0.080D;
    /**
     * Routes native callbacks by session id. It is concurrent because entries are added on caller
     * threads, read by the notify methods, and removed from dispose or release, which can also run
     * on the monitor threads.
     */
    private static final Map<Long, NativeSessionTarget> SESSION_TARGETS = new ConcurrentHashMap<Long, NativeSessionTarget>();
    /**
     * Weak keys let a clip that nothing else references drop out on its own. The synchronized
     * wrapper is needed because WeakHashMap itself is not thread-safe and clips are added from any
     * thread.
     */
    private static final Set<PhoenixAudioClip> AUDIO_CLIPS = Collections.newSetFromMap(
            Collections.synchronizedMap(new WeakHashMap<PhoenixAudioClip, Boolean>()));
    /**
     * Two daemon threads shared by every player and clip playback, so the scheduler never keeps
     * the JVM alive. A slow native query in one poll can delay the polls of the others.
     */
    private static final ScheduledExecutorService MONITOR = Executors.newScheduledThreadPool(2,
            new ThreadFactory() {
                private int sequence;
                // Synchronized so concurrent thread creation still yields distinct numbered names
                // such as Phoenix-JavaFX-Media-1 and -2.
                @Override public synchronized Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "Phoenix-JavaFX-Media-" + (++sequence));
                    thread.setDaemon(true);
                    return thread;
                }
            });

    private PhoenixJavaFxMediaBackend() {
    }

    /**
     * Loads the bridge, then creates a session, then builds the player; playback does not start
     * until play(). If the constructor throws, for example a MediaException from source
     * preparation, the session is released so it is not left open, and the same exception is
     * rethrown to the caller.
     */
    public static MediaPlayer createPlayer(Locator locator) {
        if (locator == null) {
            throw new IllegalArgumentException("locator == null");
        }
        ensureNativeBridgeLoaded();
        long sessionId = createNativeSession();
        PhoenixMediaPlayer player;
        try {
            player = new PhoenixMediaPlayer(locator, sessionId);
        } catch (RuntimeException ex) {
            // Release failures are swallowed so the constructor's exception is the one that
            // propagates.
            try { PhoenixVideoNativeBridge.nativeRelease(sessionId); } catch (Throwable ignored) { }
            throw ex;
        }
        // Registration happens only after construction succeeds, so a callback that arrives for
        // this id before this point finds no target and is dropped.
        SESSION_TARGETS.put(Long.valueOf(sessionId), player);
        LOGGER.info("Phoenix JavaFX MediaPlayer created sessionId=" + sessionId + " source=" + player.source);
        return player;
    }

    /**
     * Loads the bridge and prepares the source now, but opens no native session; each play() call
     * creates its own session. An IOException from copying a jar or resource source propagates
     * unchanged.
     */
    public static AudioClip loadAudioClip(URI source) throws IOException {
        if (source == null) {
            throw new IllegalArgumentException("source == null");
        }
        ensureNativeBridgeLoaded();
        PhoenixAudioClip clip = new PhoenixAudioClip(source);
        AUDIO_CLIPS.add(clip);
        LOGGER.info("Phoenix JavaFX AudioClip created source=" + source);
        return clip;
    }

    /**
     * Works on a snapshot array, so clips can be added or collected while it runs. A failure
     * stopping one clip is logged at FINE and the loop goes on with the rest.
     */
    public static void stopAllAudioClips() {
        PhoenixAudioClip[] clips = AUDIO_CLIPS.toArray(new PhoenixAudioClip[AUDIO_CLIPS.size()]);
        for (int i = 0; i < clips.length; i++) {
            try {
                clips[i].stop();
            } catch (Throwable ignored) {
                LOGGER.log(Level.FINE, "AudioClip stopAll ignored", ignored);
            }
        }
    }

    /**
     * This and the following notify methods are the entry points for native callbacks. An id with
     * no registered target, such as a disposed player or released clip playback, is ignored
     * without error.
     */
    public static void notifyNativeReady(long sessionId, double durationSeconds, boolean hasVideo, int videoWidth, int videoHeight) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            target.onNativeReady(durationSeconds, hasVideo, videoWidth, videoHeight);
        }
    }

    public static void notifyNativePlaying(long sessionId) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            target.onNativePlaying();
        }
    }

    public static void notifyNativePaused(long sessionId) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            target.onNativePaused();
        }
    }

    public static void notifyNativeStopped(long sessionId) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            target.onNativeStopped();
        }
    }

    public static void notifyNativeEndOfMedia(long sessionId) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            target.onNativeEndOfMedia();
        }
    }

    public static void notifyNativeError(long sessionId, String message) {
        NativeSessionTarget target = findTarget(sessionId);
        if (target != null) {
            // A null message is replaced, so handlers and error listeners always receive text.
            target.onNativeError(message == null ? "Unknown Android media error" : message);
        }
    }

    private static NativeSessionTarget findTarget(long sessionId) {
        return SESSION_TARGETS.get(Long.valueOf(sessionId));
    }

    private static void unregisterSession(long sessionId) {
        SESSION_TARGETS.remove(Long.valueOf(sessionId));
    }

    /**
     * Turns a false return from load() or any throwable, including linkage errors, into a
     * MediaException with ERROR_JNI_UNEXPECTED. The first catch rethrows the MediaException built
     * in the try, so it is not wrapped a second time by the generic branch.
     */
    private static void ensureNativeBridgeLoaded() {
        try {
            if (!PhoenixVideoNativeBridge.load()) {
                throw new MediaException("PhoenixVideoNativeBridge could not load libphoenix_video.so", null,
                        MediaError.ERROR_JNI_UNEXPECTED);
            }
        } catch (MediaException ex) {
            throw ex;
        } catch (Throwable t) {
            throw new MediaException("PhoenixVideoNativeBridge initialization failed", t,
                    MediaError.ERROR_JNI_UNEXPECTED);
        }
    }

    /**
     * A negative id counts as failure and zero is accepted. The IllegalStateException is thrown
     * inside the try and caught by the same catch, so callers only ever see a MediaException.
     */
    private static long createNativeSession() {
        try {
            long sessionId = PhoenixVideoNativeBridge.nativeCreateSession();
            if (sessionId < 0L) {
                throw new IllegalStateException("nativeCreateSession returned " + sessionId);
            }
            return sessionId;
        } catch (Throwable t) {
            throw new MediaException("Phoenix could not create Android media session", t,
                    MediaError.ERROR_JNI_UNEXPECTED);
        }
    }

    /**
     * Returns the string handed to the native side. Scheme-less URIs, file, http, https and any
     * unknown scheme pass through unchanged. Jar and resource URIs are copied to a temp file and
     * its file URI is returned. The scheme is lower-cased first, so "JAR:" and "jar:" are treated
     * alike. PhoenixMediaPlayer.dispose relies on this: a result that differs from the locator's
     * URI string marks a copy it may delete.
     */
    private static String prepareNativeSource(URI uri) throws IOException {
        if (uri == null) {
            throw new IllegalArgumentException("uri == null");
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            return uri.toString();
        }
        String normalized = scheme.toLowerCase();
        if ("file".equals(normalized) || "http".equals(normalized) || "https".equals(normalized)) {
            return uri.toString();
        }
        if ("jar".equals(normalized)) {
            InputStream input = null;
            try {
                // The stream comes from the URL's own handler; the finally closes it whether or
                // not copying succeeds.
                input = uri.toURL().openStream();
                return materializeStream(input, suffixFromUri(uri), "phoenix-jfx-media-").toURI().toString();
            } finally {
                closeQuietly(input);
            }
        }
        if ("resource".equals(normalized)) {
            // Example: "resource:/media/intro.mp4" gives the scheme-specific part
            // "/media/intro.mp4", which the loop below turns into "media/intro.mp4".
            String resource = uri.getSchemeSpecificPart();
            if (resource == null || resource.trim().isEmpty()) {
                throw new IOException("Invalid resource URI: " + uri);
            }
            // ClassLoader.getResourceAsStream takes names without a leading slash, so every
            // leading slash is removed.
            while (resource.startsWith("/")) {
                resource = resource.substring(1);
            }
            // The context class loader is tried first; this class's own loader is the fallback,
            // and either may be null.
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            InputStream input = loader == null ? null : loader.getResourceAsStream(resource);
            if (input == null) {
                ClassLoader own = PhoenixJavaFxMediaBackend.class.getClassLoader();
                input = own == null ? null : own.getResourceAsStream(resource);
            }
            if (input == null) {
                throw new IOException("Resource not found: " + uri);
            }
            try {
                return materializeStream(input, suffixFromName(resource), "phoenix-jfx-resource-").toURI().toString();
            } finally {
                closeQuietly(input);
            }
        }
        return uri.toString();
    }

    /**
     * Copies the stream into a new temp file under java.io.tmpdir/phoenix-jfx-media and returns
     * it. The stream stays open; the caller closes it. deleteOnExit removes the copy at normal JVM
     * exit unless something deletes it earlier.
     */
    private static File materializeStream(InputStream input, String suffix, String prefix) throws IOException {
        File directory = new File(System.getProperty("java.io.tmpdir", "."), "phoenix-jfx-media");
        // Fails only when the directory is missing, mkdirs reports false and it still does not
        // exist; the second exists check accepts a directory created concurrently by another
        // thread.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {
            throw new IOException("Could not create Phoenix media cache: " + directory.getAbsolutePath());
        }
        // Both prefixes used here meet createTempFile's three-character minimum; a null suffix
        // falls back to ".media".
        File file = File.createTempFile(prefix, suffix == null ? ".media" : suffix, directory);
        file.deleteOnExit();
        FileOutputStream output = null;
        boolean complete = false;
        try {
            output = new FileOutputStream(file);
            byte[] buffer = new byte[32 * 1024];
            int read;
            // read returns -1 only at end of stream; a zero-byte read is skipped and the loop
            // keeps reading.
            while ((read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
            output.flush();
            // Set only after the last byte is flushed, so the finally below deletes a partial file
            // on any failure but keeps a complete one.
            complete = true;
            return file;
        } finally {
            if (output != null) {
                try { output.close(); } catch (Throwable ignored) {
                }
            }
            if (!complete) {
                file.delete();
            }
        }
    }

    private static String suffixFromUri(URI uri) {
        String path = uri == null ? null : uri.getPath();
        return suffixFromName(path);
    }

    /**
     * Returns the extension including its dot, or ".media". Examples: "a/b/clip.ogg" gives ".ogg";
     * "dir.v2/file" gives ".media" because the dot comes before the last slash; "name." gives
     * ".media" because the dot is the last character; an extension longer than 12 characters with
     * its dot also gives ".media".
     */
    private static String suffixFromName(String name) {
        if (name == null) {
            return ".media";
        }
        // Both separators are checked so Windows-style names work too. With no separator, slash is
        // -1 and any dot lies after it.
        int slash = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot > slash && dot >= 0 && dot < name.length() - 1) {
            String suffix = name.substring(dot);
            if (suffix.length() <= 12) {
                return suffix;
            }
        }
        return ".media";
    }

    private static void closeQuietly(InputStream input) {
        if (input == null) {
            return;
        }
        try { input.close(); } catch (Throwable ignored) {
        }
    }

    /**
     * NaN and both infinities map to min, not to the nearer bound: clamp(+Infinity, 0, 1) returns
     * 0. The float overload below follows the same rule.
     */
    private static double clamp(double value, double min, double max) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return min;
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static float clamp(float value, float min, float max) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return min;
        }
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    private static boolean isFinite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    /**
     * Callback contract shared by PhoenixMediaPlayer and AudioClipPlayback, so one registry and
     * one set of notify methods serve both.
     */
    private interface NativeSessionTarget {
        void onNativeReady(double durationSeconds, boolean hasVideo, int videoWidth, int videoHeight);
        void onNativePlaying();
        void onNativePaused();
        void onNativeStopped();
        void onNativeEndOfMedia();
        void onNativeError(String message);
    }

    /**
     * Single-session player. It starts in READY, opens the native source lazily on the first
     * play(), and keeps cached copies of position, duration and settings so getters answer before
     * the source opens and when native queries fail. Its poll task fires markers and FINISHED;
     * dispose() is terminal.
     */
    private static final class PhoenixMediaPlayer implements MediaPlayer, NativeSessionTarget {
        private final long sessionId;
        private final Locator locator;
        private final PhoenixMedia media;
        private final String source;
        private final CopyOnWriteArrayList<MediaErrorListener> errorListeners = new CopyOnWriteArrayList<MediaErrorListener>();
        private final CopyOnWriteArrayList<PlayerStateListener> stateListeners = new CopyOnWriteArrayList<PlayerStateListener>();
        private final CopyOnWriteArrayList<PlayerTimeListener> timeListeners = new CopyOnWriteArrayList<PlayerTimeListener>();
        private final CopyOnWriteArrayList<VideoTrackSizeListener> sizeListeners = new CopyOnWriteArrayList<VideoTrackSizeListener>();
        private final CopyOnWriteArrayList<MarkerListener> markerListeners = new CopyOnWriteArrayList<MarkerListener>();
        private final CopyOnWriteArrayList<BufferListener> bufferListeners = new CopyOnWriteArrayList<BufferListener>();
        private final CopyOnWriteArrayList<AudioSpectrumListener> spectrumListeners = new CopyOnWriteArrayList<AudioSpectrumListener>();
        private final PhoenixVideoRenderControl videoRenderControl = new PhoenixVideoRenderControl();
        private final PhoenixMediaPlayerOverlay overlay;
        private final PhoenixAudioSpectrum audioSpectrum = new PhoenixAudioSpectrum();
        private final PhoenixAudioEqualizer equalizer = new PhoenixAudioEqualizer();

        /**
         * Starts at READY, so a state listener added right after creation is told READY before any
         * native readiness callback arrives.
         */
        private volatile PlayerState state = PlayerState.READY;
        private volatile boolean disposed;
        /**
         * False until the first nativePlay succeeds. Until then setters only store values, which
         * applyNativeProperties pushes on open, and position and duration come from the cached
         * fields.
         */
        private volatile boolean sourceOpened;
        private volatile boolean errorCached;
        /**
         * Together with errorCached and cachedErrorMessage, this holds the last error so a
         * listener added later is told about it at once.
         */
        private volatile int cachedErrorCode = MediaError.ERROR_JNI_UNEXPECTED.code();
        private volatile String cachedErrorMessage;
        /**
         * Remains -1 until the native side reports a positive duration. lastDurationNotified keeps
         * time listeners from hearing the same value twice.
         */
        private volatile double duration = -1.0D;
        private volatile double lastDurationNotified = -1.0D;
        /**
         * The last valid native position, or the position set by seek, stop or a restart;
         * getPresentationTime returns it when the source is not open or the query fails.
         */
        private volatile double lastPresentationTime;
        private volatile double lastMarkerTime;
        private volatile double startTime;
        /**
         * Positive infinity means no stop point; a finite value makes the monitor report FINISHED
         * when playback reaches it.
         */
        private volatile double stopTime = Double.POSITIVE_INFINITY;
        private volatile float rate = 1.0F;
        private volatile float volume = 1.0F;
        private volatile boolean mute;
        private volatile float balance;
        private volatile long audioSyncDelay;
        private volatile boolean hasVideo;
        private volatile int videoWidth;
        private volatile int videoHeight;
        /**
         * Set once FINISHED has been sent, and cleared by play, stop and seek so the next pass can
         * finish again.
         */
        private volatile boolean finishFired;
        /**
         * Names of markers already fired or already passed since the last reset, so each marker
         * fires at most once per pass.
         */
        private final Set<String> firedMarkers = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());
        private final ScheduledFuture<?> monitorFuture;

        /**
         * If source preparation throws, the MediaException escapes before the poll is scheduled,
         * so no task is left running for a player that never existed. The overlay gets the session
         * id so setOverlayVisible can reach the native side.
         */
        private PhoenixMediaPlayer(Locator locator, long sessionId) {
            this.locator = locator;
            this.sessionId = sessionId;
            this.media = new PhoenixMedia(locator);
            this.overlay = new PhoenixMediaPlayerOverlay(sessionId);
            try {
                this.source = prepareNativeSource(locator.getURI());
            } catch (IOException ex) {
                throw new MediaException("Phoenix could not prepare media source: " + locator.getStringLocation(), ex,
                        MediaError.ERROR_LOCATOR_CONNECTION_LOST);
            }
            // Fixed delay, not fixed rate: the next run starts 100 ms after the previous one ends,
            // so runs for this player never overlap.
            this.monitorFuture = MONITOR.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    monitor();
                }
            }, MONITOR_PERIOD_MS, MONITOR_PERIOD_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * addIfAbsent ignores duplicates. A cached error is replayed to the listener right away,
         * even if it was already registered; exceptions from the listener are swallowed.
         */
        @Override public void addMediaErrorListener(MediaErrorListener listener) {
            requireListener(listener);
            errorListeners.addIfAbsent(listener);
            if (errorCached) {
                try { listener.onError(this, cachedErrorCode, cachedErrorMessage); } catch (Throwable ignored) {
                }
            }
        }

        @Override public void removeMediaErrorListener(MediaErrorListener listener) {
            requireListener(listener);
            errorListeners.remove(listener);
        }

        @Override public void addMediaPlayerListener(PlayerStateListener listener) {
            requireListener(listener);
            stateListeners.addIfAbsent(listener);
            // The new listener is immediately told the current state with the current time;
            // fireStateTo sends nothing for states it does not map.
            fireStateTo(listener, state, safePresentationTime(), null);
        }

        @Override public void removeMediaPlayerListener(PlayerStateListener listener) {
            requireListener(listener);
            stateListeners.remove(listener);
        }

        @Override public void addMediaTimeListener(PlayerTimeListener listener) {
            requireListener(listener);
            timeListeners.addIfAbsent(listener);
            // Duration is replayed only once it is known and positive.
            if (duration > 0.0D) {
                try { listener.onDurationChanged(duration); } catch (Throwable ignored) {
                }
            }
        }

        @Override public void removeMediaTimeListener(PlayerTimeListener listener) {
            requireListener(listener);
            timeListeners.remove(listener);
        }

        @Override public void addVideoTrackSizeListener(VideoTrackSizeListener listener) {
            requireListener(listener);
            sizeListeners.addIfAbsent(listener);
            // Size is replayed only when both dimensions are known.
            if (videoWidth > 0 && videoHeight > 0) {
                try { listener.onSizeChanged(videoWidth, videoHeight); } catch (Throwable ignored) {
                }
            }
        }

        @Override public void removeVideoTrackSizeListener(VideoTrackSizeListener listener) {
            requireListener(listener);
            sizeListeners.remove(listener);
        }

        @Override public void addMarkerListener(MarkerListener listener) {
            requireListener(listener);
            markerListeners.addIfAbsent(listener);
        }

        @Override public void removeMarkerListener(MarkerListener listener) {
            requireListener(listener);
            markerListeners.remove(listener);
        }

        @Override public void addBufferListener(BufferListener listener) {
            requireListener(listener);
            bufferListeners.addIfAbsent(listener);
        }

        @Override public void removeBufferListener(BufferListener listener) {
            requireListener(listener);
            bufferListeners.remove(listener);
        }

        @Override public void addAudioSpectrumListener(AudioSpectrumListener listener) {
            requireListener(listener);
            spectrumListeners.addIfAbsent(listener);
        }

        @Override public void removeAudioSpectrumListener(AudioSpectrumListener listener) {
            requireListener(listener);
            spectrumListeners.remove(listener);
        }

        @Override public VideoRenderControl getVideoRenderControl() {
            return videoRenderControl;
        }

        @Override public MediaPlayerOverlay getMediaPlayerOverlay() {
            return overlay;
        }

        @Override public Media getMedia() {
            return media;
        }

        @Override public void setAudioSyncDelay(long delay) {
            this.audioSyncDelay = delay;
        }

        @Override public long getAudioSyncDelay() {
            return audioSyncDelay;
        }

        /**
         * Synchronized with stop, pause and dispose so open, resume and stop sequences do not
         * interleave. The first call opens the source, with overlay bounds when width and height
         * are positive, then pushes stored settings, seeks to a positive start time and sends
         * overlay visibility. Later calls resume, rewinding first from STOPPED or FINISHED. Any
         * throwable halts the player and is reported to error listeners rather than thrown; only a
         * disposed player throws.
         */
        @Override public synchronized void play() {
            checkNotDisposed();
            try {
                if (!sourceOpened) {
                    if (overlay.hasUsableBounds()) {
                        PhoenixVideoNativeBridge.nativePlay(sessionId, source,
                                overlay.getNativeX(), overlay.getNativeY(),
                                overlay.getNativeWidth(), overlay.getNativeHeight());
                    } else {
                        PhoenixVideoNativeBridge.nativePlay(sessionId, source);
                    }
                    // Marked open before the settings are pushed: if one of those calls throws,
                    // the player halts, but a later play() takes the resume path instead of
                    // reopening the source.
                    sourceOpened = true;
                    applyNativeProperties();
                    if (startTime > 0.0D) {
                        PhoenixVideoNativeBridge.nativeSeek(sessionId, startTime);
                    }
                    PhoenixVideoNativeBridge.nativeSetVideoOverlayVisible(sessionId, overlay.isVisible());
                } else {
                    // Example: with startTime 5.0 and the player FINISHED at 60.0, it seeks to
                    // 5.0, caches 5.0 as position and marker time, and clears fired markers so
                    // those after 5.0 fire again; markers at or before 5.0 stay silent because
                    // fireMarkers needs a time above the previous position.
                    if (state == PlayerState.FINISHED || state == PlayerState.STOPPED) {
                        double restart = Math.max(0.0D, startTime);
                        PhoenixVideoNativeBridge.nativeSeek(sessionId, restart);
                        lastPresentationTime = restart;
                        lastMarkerTime = restart;
                        firedMarkers.clear();
                    }
                    PhoenixVideoNativeBridge.nativeResume(sessionId);
                }
                finishFired = false;
                // If the native side also reports playing, transitionState drops the repeat
                // because the state is already PLAYING.
                transitionState(PlayerState.PLAYING, null);
            } catch (Throwable t) {
                handleNativeFailure("play", t);
            }
        }

        /**
         * Unlike play, calling this after dispose returns silently. Before the source is opened it
         * skips the native call but still resets positions to startTime and sends STOPPED.
         */
        @Override public synchronized void stop() {
            if (disposed) {
                return;
            }
            try {
                if (sourceOpened) {
                    PhoenixVideoNativeBridge.nativeStop(sessionId);
                }
                lastPresentationTime = startTime;
                lastMarkerTime = startTime;
                finishFired = false;
                firedMarkers.clear();
                transitionState(PlayerState.STOPPED, null);
            } catch (Throwable t) {
                handleNativeFailure("stop", t);
            }
        }

        /**
         * Ignored before the source is opened and after dispose, so no PAUSED event is sent in
         * those cases.
         */
        @Override public synchronized void pause() {
            if (disposed || !sourceOpened) {
                return;
            }
            try {
                PhoenixVideoNativeBridge.nativePause(sessionId);
                transitionState(PlayerState.PAUSED, null);
            } catch (Throwable t) {
                handleNativeFailure("pause", t);
            }
        }

        @Override public float getRate() {
            return rate;
        }

        /**
         * NaN, infinite and zero rates become 1.0, so setRate(0) stores 1.0; negative rates are
         * stored and passed on unchanged. Before the source opens the rate is only stored.
         */
        @Override public void setRate(float newRate) {
            checkNotDisposed();
            float safeRate = newRate;
            if (Float.isNaN(safeRate) || Float.isInfinite(safeRate) || safeRate == 0.0F) {
                safeRate = 1.0F;
            }
            this.rate = safeRate;
            if (sourceOpened) {
                try { PhoenixVideoNativeBridge.nativeSetRate(sessionId, safeRate); }
                catch (Throwable t) { handleNativeFailure("setRate", t); }
            }
        }

        /**
         * Not synchronized; the monitor thread calls it too. A native value is kept only if finite
         * and non-negative; anything else, or a thrown error, leaves the cached position in place.
         */
        @Override public double getPresentationTime() {
            if (!disposed && sourceOpened) {
                try {
                    double value = PhoenixVideoNativeBridge.nativeGetCurrentSeconds(sessionId);
                    if (isFinite(value) && value >= 0.0D) {
                        lastPresentationTime = value;
                    }
                } catch (Throwable ignored) {
                }
            }
            return Math.max(0.0D, lastPresentationTime);
        }

        @Override public float getVolume() {
            return volume;
        }

        /**
         * Example: 1.5 is stored as 1.0, -0.2 as 0.0 and NaN as 0.0; the clamped field, not the
         * argument, is what reaches the native side.
         */
        @Override public void setVolume(float newVolume) {
            checkNotDisposed();
            this.volume = clamp(newVolume, 0.0F, 1.0F);
            if (sourceOpened) {
                try { PhoenixVideoNativeBridge.nativeSetVolume(sessionId, volume); }
                catch (Throwable t) { handleNativeFailure("setVolume", t); }
            }
        }

        @Override public boolean getMute() {
            return mute;
        }

        @Override public void setMute(boolean enable) {
            checkNotDisposed();
            this.mute = enable;
            if (sourceOpened) {
                try { PhoenixVideoNativeBridge.nativeSetMute(sessionId, enable); }
                catch (Throwable t) { handleNativeFailure("setMute", t); }
            }
        }

        @Override public float getBalance() {
            return balance;
        }

        /**
         * Only clamps and stores the value, for example 2.0 becomes 1.0; unlike the other setters
         * it does not check for disposal.
         */
        @Override public void setBalance(float newBalance) {
            this.balance = clamp(newBalance, -1.0F, 1.0F);
        }

        @Override public AudioEqualizer getEqualizer() {
            return equalizer;
        }

        @Override public AudioSpectrum getAudioSpectrum() {
            return audioSpectrum;
        }

        /**
         * Refreshes from the native side when the source is open, and returns -1 until a positive
         * duration has been seen.
         */
        @Override public double getDuration() {
            refreshDuration();
            return duration;
        }

        @Override public double getStartTime() {
            return startTime;
        }

        /**
         * Invalid or negative input becomes 0. If stopTime is now below the start it is raised to
         * match: stopTime 3.0 then setStartTime(5.0) leaves both at 5.0. The value is used when
         * play() opens or restarts; it does not seek.
         */
        @Override public void setStartTime(double streamTime) {
            checkNotDisposed();
            startTime = isFinite(streamTime) && streamTime >= 0.0D ? streamTime : 0.0D;
            if (stopTime < startTime) {
                stopTime = startTime;
            }
        }

        @Override public double getStopTime() {
            return stopTime;
        }

        /**
         * Positive infinity, NaN, negative infinity and negative numbers all mean no stop point. A
         * finite value is raised to at least startTime: with startTime 5.0, setStopTime(2.0)
         * stores 5.0.
         */
        @Override public void setStopTime(double streamTime) {
            checkNotDisposed();
            if (Double.isInfinite(streamTime) && streamTime > 0.0D) {
                stopTime = Double.POSITIVE_INFINITY;
            } else if (isFinite(streamTime) && streamTime >= 0.0D) {
                stopTime = Math.max(startTime, streamTime);
            } else {
                stopTime = Double.POSITIVE_INFINITY;
            }
        }

        /**
         * Negative or non-finite targets become 0, and a known duration caps the target: duration
         * 30.0 and seek(45.0) give 30.0. Cached positions are updated before the native call, so
         * getPresentationTime reports the target even before the source opens; the first play()
         * does not use that cached target, though. Markers at or before the target are counted as
         * passed.
         */
        @Override public void seek(double streamTime) {
            checkNotDisposed();
            double safe = streamTime;
            if (!isFinite(safe) || safe < 0.0D) {
                safe = 0.0D;
            }
            double knownDuration = getDuration();
            if (knownDuration > 0.0D && safe > knownDuration) {
                safe = knownDuration;
            }
            lastPresentationTime = safe;
            lastMarkerTime = safe;
            finishFired = false;
            resetMarkersForSeek(safe);
            if (!sourceOpened) {
                return;
            }
            try { PhoenixVideoNativeBridge.nativeSeek(sessionId, safe); }
            catch (Throwable t) { handleNativeFailure("seek", t); }
        }

        @Override public PlayerState getState() {
            return state;
        }

        /**
         * Marked disposed first, so the poll, the native callbacks and transitionState all stop
         * acting. cancel(false) lets a poll already running finish; it then sees the flag.
         * Listeners are cleared and the session unregistered in the finally even when release
         * fails, and no state event is sent.
         */
        @Override public synchronized void dispose() {
            if (disposed) {
                return;
            }
            disposed = true;
            if (monitorFuture != null) {
                monitorFuture.cancel(false);
            }
            try { PhoenixVideoNativeBridge.nativeSetVideoOverlayVisible(sessionId, false); }
            catch (Throwable ignored) { }
            try { PhoenixVideoNativeBridge.nativeRelease(sessionId); }
            catch (Throwable t) { LOGGER.log(Level.FINE, "Phoenix JavaFX nativeRelease failed sessionId=" + sessionId, t); }
            finally {
                unregisterSession(sessionId);
                videoRenderControl.releaseListeners();
                errorListeners.clear();
                stateListeners.clear();
                timeListeners.clear();
                sizeListeners.clear();
                markerListeners.clear();
                bufferListeners.clear();
                spectrumListeners.clear();
                // The two strings differ only for jar and resource sources, which
                // prepareNativeSource replaced with a temp file URI, so only that copy is deleted.
                if (!source.equals(locator.getURI().toString())) {
                    new File(URI.create(source)).delete();
                }
            }
        }

        @Override public boolean isErrorEventCached() {
            return errorCached;
        }

        /**
         * Records duration and video size. The READY transition runs only when the state is
         * UNKNOWN.
         */
        @Override public void onNativeReady(double newDuration, boolean nativeHasVideo, int width, int height) {
            if (disposed) {
                return;
            }
            updateDuration(newDuration);
            updateVideoSize(nativeHasVideo, width, height);
            if (state == PlayerState.UNKNOWN) {
                transitionState(PlayerState.READY, null);
            }
        }

        @Override public void onNativePlaying() {
            if (!disposed) {
                transitionState(PlayerState.PLAYING, null);
            }
        }

        @Override public void onNativePaused() {
            if (!disposed) {
                transitionState(PlayerState.PAUSED, null);
            }
        }

        /**
         * Does the same position and marker bookkeeping as stop() but makes no native call, since
         * the native side already stopped.
         */
        @Override public void onNativeStopped() {
            if (!disposed) {
                lastPresentationTime = startTime;
                lastMarkerTime = startTime;
                finishFired = false;
                firedMarkers.clear();
                transitionState(PlayerState.STOPPED, null);
            }
        }

        /**
         * Native end-of-media and the monitor's own end check both go through fireFinishOnce, so
         * only one FINISHED is sent per pass.
         */
        @Override public void onNativeEndOfMedia() {
            if (!disposed) {
                fireFinishOnce();
            }
        }

        /**
         * Caches the error for late listeners before halting, so a listener added in response to
         * HALTED still receives it.
         */
        @Override public void onNativeError(String message) {
            if (!disposed) {
                cacheAndFireError(MediaError.ERROR_JNI_UNEXPECTED.code(), message);
                transitionState(PlayerState.HALTED, message);
            }
        }

        /**
         * Each tick refreshes duration, reads the position, fires markers crossed since the last
         * tick, then checks for the end while PLAYING. A finite stop time takes priority over the
         * duration: stopTime 12.0 and position 11.95 give 12.03 >= 12.0, so FINISHED fires.
         * Throwables are logged instead of escaping, because a task that throws is not run again
         * by the scheduler.
         */
        private void monitor() {
            if (disposed || !sourceOpened) {
                return;
            }
            try {
                refreshDuration();
                // previous is the position of the last marker check, kept apart from
                // lastPresentationTime, which every getPresentationTime() call overwrites with the
                // native position.
                double previous = lastMarkerTime;
                double current = getPresentationTime();
                fireMarkers(previous, current);
                lastMarkerTime = current;
                // Markers are processed in every state, but the end check runs only while PLAYING,
                // so a paused or already finished player does not report FINISHED.
                if (state != PlayerState.PLAYING) {
                    return;
                }
                if (isFinite(stopTime) && stopTime >= 0.0D && current + END_EPSILON_SECONDS >= stopTime) {
                    fireFinishOnce();
                } else if (duration > 0.0D && current + END_EPSILON_SECONDS >= duration) {
                    fireFinishOnce();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.FINEST, "Phoenix JavaFX monitor ignored", t);
            }
        }

        private void refreshDuration() {
            if (disposed || !sourceOpened) {
                return;
            }
            try {
                double value = PhoenixVideoNativeBridge.nativeGetDurationSeconds(sessionId);
                updateDuration(value);
            } catch (Throwable ignored) {
            }
        }

        /**
         * Non-positive and non-finite values are ignored. Listeners hear about the first value and
         * then only changes above 1 ms: 120.0 followed by 120.0004 sends nothing, while 121.0
         * sends an event.
         */
        private void updateDuration(double value) {
            if (!isFinite(value) || value <= 0.0D) {
                return;
            }
            duration = value;
            if (lastDurationNotified <= 0.0D || Math.abs(lastDurationNotified - value) > 0.001D) {
                lastDurationNotified = value;
                for (PlayerTimeListener listener : timeListeners) {
                    try { listener.onDurationChanged(value); } catch (Throwable ignored) { }
                }
            }
        }

        /**
         * hasVideo always takes the reported value; size is recorded only when both dimensions are
         * positive. The render control is updated on every such report, while size listeners hear
         * only real changes.
         */
        private void updateVideoSize(boolean nativeHasVideo, int width, int height) {
            hasVideo = nativeHasVideo;
            if (width <= 0 || height <= 0) {
                return;
            }
            boolean changed = videoWidth != width || videoHeight != height;
            videoWidth = width;
            videoHeight = height;
            videoRenderControl.setFrameSize(width, height);
            if (changed) {
                for (VideoTrackSizeListener listener : sizeListeners) {
                    try { listener.onSizeChanged(width, height); } catch (Throwable ignored) { }
                }
            }
        }

        /**
         * Called only from play() right after the source opens; a throw here reaches play's catch
         * and halts the player.
         */
        private void applyNativeProperties() {
            PhoenixVideoNativeBridge.nativeSetVolume(sessionId, volume);
            PhoenixVideoNativeBridge.nativeSetMute(sessionId, mute);
            PhoenixVideoNativeBridge.nativeSetRate(sessionId, rate);
        }

        /**
         * Ignores null, repeats of the current state and calls after dispose. The state is written
         * before listeners run, so getState() inside a listener already returns the new value.
         */
        private void transitionState(PlayerState newState, String message) {
            if (newState == null || disposed) {
                return;
            }
            PlayerState oldState = state;
            if (oldState == newState) {
                return;
            }
            state = newState;
            double time = safePresentationTime();
            for (PlayerStateListener listener : stateListeners) {
                fireStateTo(listener, newState, time, message);
            }
        }

        /**
         * Guarded by finishFired instead of the state comparison in transitionState, so FINISHED
         * is sent at most once until play, stop or seek clear the flag.
         */
        private void fireFinishOnce() {
            if (finishFired || disposed) {
                return;
            }
            finishFired = true;
            state = PlayerState.FINISHED;
            double time = safePresentationTime();
            for (PlayerStateListener listener : stateListeners) {
                fireStateTo(listener, PlayerState.FINISHED, time, null);
            }
        }

        /**
         * Maps the state to the matching listener method; UNKNOWN and any other unmapped state
         * send nothing. A listener's exception is logged at FINE so it cannot keep the others from
         * being notified.
         */
        private void fireStateTo(PlayerStateListener listener, PlayerState eventState, double time, String message) {
            if (listener == null || eventState == null) {
                return;
            }
            double safeTime = isFinite(time) && time >= 0.0D ? time : 0.0D;
            PlayerStateEvent event = message == null ? new PlayerStateEvent(eventState, safeTime)
                    : new PlayerStateEvent(eventState, safeTime, message);
            try {
                switch (eventState) {
                    case READY: listener.onReady(event); break;
                    case PLAYING: listener.onPlaying(event); break;
                    case PAUSED: listener.onPause(event); break;
                    case STOPPED: listener.onStop(event); break;
                    case STALLED: listener.onStall(event); break;
                    case FINISHED: listener.onFinish(event); break;
                    case HALTED: listener.onHalt(event); break;
                    default: break;
                }
            } catch (Throwable t) {
                LOGGER.log(Level.FINE, "JavaFX state listener failed", t);
            }
        }

        /**
         * The cache is written before listeners run, so a listener added during notification also
         * receives this error through the replay in addMediaErrorListener.
         */
        private void cacheAndFireError(int errorCode, String message) {
            errorCached = true;
            cachedErrorCode = errorCode;
            cachedErrorMessage = message == null ? "Phoenix Android media error" : message;
            for (MediaErrorListener listener : errorListeners) {
                try { listener.onError(this, cachedErrorCode, cachedErrorMessage); }
                catch (Throwable ignored) { }
            }
        }

        /**
         * Logs at SEVERE with the throwable's text in the message, reports it as
         * ERROR_JNI_UNEXPECTED and halts the player; the throwable is not rethrown.
         */
        private void handleNativeFailure(String operation, Throwable throwable) {
            String message = "Phoenix JavaFX MediaPlayer " + operation + " failed: " + throwable;
            LOGGER.log(Level.SEVERE, message, throwable);
            cacheAndFireError(MediaError.ERROR_JNI_UNEXPECTED.code(), message);
            transitionState(PlayerState.HALTED, message);
        }

        /**
         * Math.max in getPresentationTime passes NaN through, so this check keeps event times
         * finite and non-negative.
         */
        private double safePresentationTime() {
            double time = getPresentationTime();
            return isFinite(time) && time >= 0.0D ? time : 0.0D;
        }

        /**
         * Fires markers in the half-open range (previous, current]. Example with a=2.0 and b=5.0:
         * a tick from 1.9 to 2.0 fires a, and the next tick from 2.0 to 2.1 fires nothing. If the
         * position went backwards, markers up to the new position are counted as passed and
         * nothing fires. getMarkers returns null when there are none.
         */
        private void fireMarkers(double previous, double current) {
            if (current < previous) {
                resetMarkersForSeek(current);
                return;
            }
            Map<String, Double> markers = media.getMarkers();
            if (markers == null || markers.isEmpty()) {
                return;
            }
            for (Map.Entry<String, Double> entry : markers.entrySet()) {
                String name = entry.getKey();
                Double markerTime = entry.getValue();
                if (name == null || markerTime == null) {
                    continue;
                }
                double value = markerTime.doubleValue();
                // firedMarkers.add returns false for a name already fired, which stops a second
                // event.
                if (value > previous && value <= current && firedMarkers.add(name)) {
                    MarkerEvent event = new MarkerEvent(name, value);
                    for (MarkerListener listener : markerListeners) {
                        try { listener.onMarker(event); } catch (Throwable ignored) { }
                    }
                }
            }
        }

        /**
         * Example with a=2.0 and b=5.0: a seek to 4.0 marks a as passed and leaves b to fire when
         * playback crosses 5.0.
         */
        private void resetMarkersForSeek(double position) {
            firedMarkers.clear();
            Map<String, Double> markers = media.getMarkers();
            if (markers == null) {
                return;
            }
            for (Map.Entry<String, Double> entry : markers.entrySet()) {
                if (entry.getValue() != null && entry.getValue().doubleValue() <= position) {
                    firedMarkers.add(entry.getKey());
                }
            }
        }

        private void checkNotDisposed() {
            if (disposed) {
                throw new IllegalStateException("Phoenix JavaFX MediaPlayer is disposed");
            }
        }

        private static void requireListener(Object listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
        }
    }

    /**
     * Marker store for the player. The map is concurrent because the monitor thread reads it while
     * the caller may add or remove markers.
     */
    private static final class PhoenixMedia extends Media {
        private final Map<String, Double> markers = new ConcurrentHashMap<String, Double>();

        private PhoenixMedia(Locator locator) {
            super(locator);
        }

        /**
         * A repeated name replaces the earlier time; negative or non-finite times are rejected.
         */
        @Override public void addMarker(String markerName, double presentationTime) {
            if (markerName == null) {
                throw new IllegalArgumentException("markerName == null");
            }
            if (!isFinite(presentationTime) || presentationTime < 0.0D) {
                throw new IllegalArgumentException("presentationTime < 0");
            }
            markers.put(markerName, presentationTime);
        }

        /**
         * Returns -1 when no marker had that name.
         */
        @Override public double removeMarker(String markerName) {
            if (markerName == null) {
                throw new IllegalArgumentException("markerName == null");
            }
            Double removed = markers.remove(markerName);
            return removed == null ? -1.0D : removed.doubleValue();
        }

        @Override public void removeAllMarkers() {
            markers.clear();
        }

        /**
         * Returns null when there are no markers, otherwise a read-only copy, so a monitor tick
         * works on a fixed snapshot while markers change.
         */
        @Override public Map<String, Double> getMarkers() {
            if (markers.isEmpty()) {
                return null;
            }
            return Collections.unmodifiableMap(new HashMap<String, Double>(markers));
        }
    }

    /**
     * A clip holds a prepared source plus an optional segment range. Each play() starts an
     * independent AudioClipPlayback with its own native session, so one clip can sound several
     * times at once; segments share the same source string.
     */
    private static final class PhoenixAudioClip extends AudioClip {
        private final URI sourceUri;
        private final String source;
        private final Map<Long, AudioClipPlayback> playbacks = new ConcurrentHashMap<Long, AudioClipPlayback>();
        private final double segmentStart;
        private final double segmentStop;

        /**
         * A stop of -1 means the segment runs to the end of the media.
         */
        private PhoenixAudioClip(URI sourceUri) throws IOException {
            this(sourceUri, prepareNativeSource(sourceUri), 0.0D, -1.0D);
        }

        private PhoenixAudioClip(URI sourceUri, String source, double segmentStart, double segmentStop) {
            this.sourceUri = sourceUri;
            this.source = source;
            this.segmentStart = segmentStart;
            this.segmentStop = segmentStop;
        }

        /**
         * Start must be finite and non-negative; a negative stop means to the end, and a stop
         * below the start is rejected. Examples: (1.0, 0.5) throws, and (1.0, -1.0) plays from 1 s
         * to the end. The segment inherits this clip's defaults and is registered so
         * stopAllAudioClips reaches it.
         */
        @Override public AudioClip createSegment(double startTime, double stopTime) throws IllegalArgumentException {
            if (!isFinite(startTime) || startTime < 0.0D) {
                throw new IllegalArgumentException("startTime < 0");
            }
            if (stopTime >= 0.0D && stopTime < startTime) {
                throw new IllegalArgumentException("stopTime < startTime");
            }
            PhoenixAudioClip segment = new PhoenixAudioClip(sourceUri, source, startTime, stopTime);
            copyDefaultsTo(segment);
            AUDIO_CLIPS.add(segment);
            return segment;
        }

        @Override public AudioClip createSegment(int startSample, int endSample) throws IllegalArgumentException {
            throw new UnsupportedOperationException("Phoenix AudioClip sample-based segments require native sample metadata");
        }

        @Override public AudioClip resample(int startSample, int endSample, int newSampleRate)
                throws IllegalArgumentException, IOException {
            throw new UnsupportedOperationException("Phoenix AudioClip resample is not exposed by PhoenixVideoNativeBridge");
        }

        @Override public AudioClip append(AudioClip clip) throws IOException {
            throw new UnsupportedOperationException("Phoenix AudioClip append is not exposed by PhoenixVideoNativeBridge");
        }

        /**
         * Returns this clip, since it keeps no sample data to merge.
         */
        @Override public AudioClip flatten() {
            return this;
        }

        /**
         * True while at least one playback of this clip has not been released.
         */
        @Override public boolean isPlaying() {
            return !playbacks.isEmpty();
        }

        /**
         * Uses the playback defaults inherited from AudioClip, which copyDefaultsTo also copies
         * into segments.
         */
        @Override public void play() {
            play(clipVolume, clipBalance, clipRate, clipPan, clipLoopCount(), clipPriority);
        }

        @Override public void play(double volume) {
            play(volume, clipBalance, clipRate, clipPan, clipLoopCount(), clipPriority);
        }

        /**
         * Of the arguments only volume, rate and loop count reach the playback; volume is clamped
         * to [0, 1], and a non-positive or non-finite rate becomes 1.0. The playback is registered
         * in both maps before start(), so callbacks during start are routed. If start fails,
         * release() removes both entries, cancels the poll and frees the session before the
         * MediaException is thrown.
         */
        @Override public void play(double volume, double balance, double rate, double pan, int loopCount, int priority) {
            ensureNativeBridgeLoaded();
            long sessionId = createNativeSession();
            AudioClipPlayback playback = new AudioClipPlayback(this, sessionId, source,
                    clamp(volume, 0.0D, 1.0D), rate <= 0.0D || !isFinite(rate) ? 1.0D : rate,
                    loopCount, segmentStart, segmentStop);
            playbacks.put(Long.valueOf(sessionId), playback);
            SESSION_TARGETS.put(Long.valueOf(sessionId), playback);
            try {
                playback.start();
            } catch (Throwable t) {
                playback.release();
                throw new MediaException("Phoenix AudioClip play failed: " + sourceUri, t,
                        MediaError.ERROR_JNI_UNEXPECTED);
            }
        }

        /**
         * Uses a snapshot, because each release() removes its own entry from playbacks while the
         * loop runs.
         */
        @Override public void stop() {
            AudioClipPlayback[] current = playbacks.values().toArray(new AudioClipPlayback[playbacks.size()]);
            for (int i = 0; i < current.length; i++) {
                current[i].release();
            }
        }

        /**
         * Reads the loopCount field inherited from AudioClip.
         */
        private int clipLoopCount() {
            return loopCount;
        }

        private void removePlayback(long sessionId) {
            playbacks.remove(Long.valueOf(sessionId));
        }

        /**
         * Copies the inherited playback defaults so a new segment plays like its parent until
         * changed.
         */
        private void copyDefaultsTo(PhoenixAudioClip target) {
            target.clipPriority = this.clipPriority;
            target.loopCount = this.loopCount;
            target.clipVolume = this.clipVolume;
            target.clipBalance = this.clipBalance;
            target.clipRate = this.clipRate;
            target.clipPan = this.clipPan;
        }
    }

    /**
     * One playback per play() call. It polls for the end of its range, loops by seeking back and
     * resuming, and releases itself at the final end, on a native error, or when the owner clip is
     * stopped.
     */
    private static final class AudioClipPlayback implements NativeSessionTarget {
        private final PhoenixAudioClip owner;
        private final long sessionId;
        private final String source;
        private final double volume;
        private final double rate;
        private final double startTime;
        private final double stopTime;
        /**
         * -1 repeats without limit, 0 plays once, and n plays n more times: loopCount 2 gives
         * three passes, with the count going 2 to 1 to 0 and the third end releasing.
         */
        private volatile int remainingLoops;
        private volatile double duration = -1.0D;
        private volatile boolean released;
        /**
         * Set while one end is being handled, so the monitor and the native end callback, which
         * can both report the same end, trigger only one loop step.
         */
        private volatile boolean finishHandled;
        private final ScheduledFuture<?> monitorFuture;

        private AudioClipPlayback(PhoenixAudioClip owner, long sessionId, String source,
                double volume, double rate, int loopCount, double startTime, double stopTime) {
            this.owner = owner;
            this.sessionId = sessionId;
            this.source = source;
            this.volume = volume;
            this.rate = rate;
            this.remainingLoops = loopCount;
            // Start is clamped to at least 0; stop is kept as given, and a negative stop means the
            // media duration is used.
            this.startTime = Math.max(0.0D, startTime);
            this.stopTime = stopTime;
            // The poll is scheduled at construction, before start(); play() releases the playback,
            // cancelling it, if start fails.
            this.monitorFuture = MONITOR.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    monitor();
                }
            }, MONITOR_PERIOD_MS, MONITOR_PERIOD_MS, TimeUnit.MILLISECONDS);
        }

        /**
         * Settings are pushed and the video overlay hidden before playback begins. A start beyond
         * 80 ms takes nativePlay and then a seek; otherwise nativePlayAudioClip is tried, falling
         * back to nativePlay when the library lacks that method. Examples: startTime 0.05 takes
         * the clip route and then seeks to 0.05; startTime 1.5 takes nativePlay and seeks to 1.5.
         */
        private void start() {
            PhoenixVideoNativeBridge.nativeSetVolume(sessionId, volume);
            PhoenixVideoNativeBridge.nativeSetMute(sessionId, false);
            PhoenixVideoNativeBridge.nativeSetRate(sessionId, rate);
            PhoenixVideoNativeBridge.nativeSetVideoOverlayVisible(sessionId, false);
            boolean requiresSeekAtStart = startTime > END_EPSILON_SECONDS;
            if (requiresSeekAtStart) {
                PhoenixVideoNativeBridge.nativePlay(sessionId, source);
            } else {
                try {
                    PhoenixVideoNativeBridge.nativePlayAudioClip(sessionId, source);
                } catch (UnsatisfiedLinkError oldNativeLibrary) {
                    LOGGER.log(Level.WARNING,
                            "Phoenix AudioClip SoundPool JNI unavailable; using legacy MediaPlayer route sessionId="
                                    + sessionId, oldNativeLibrary);
                    PhoenixVideoNativeBridge.nativePlay(sessionId, source);
                }
            }
            if (startTime > 0.0D) {
                PhoenixVideoNativeBridge.nativeSeek(sessionId, startTime);
            }
        }

        /**
         * The end is the segment stop when it is non-negative, otherwise the latest known
         * duration. If neither is positive, only the native end callback can finish the playback.
         * Throwables are logged so the scheduler keeps running the task.
         */
        private void monitor() {
            if (released) {
                return;
            }
            try {
                double nativeDuration = PhoenixVideoNativeBridge.nativeGetDurationSeconds(sessionId);
                if (isFinite(nativeDuration) && nativeDuration > 0.0D) {
                    duration = nativeDuration;
                }
                double current = PhoenixVideoNativeBridge.nativeGetCurrentSeconds(sessionId);
                if (!isFinite(current) || current < 0.0D) {
                    return;
                }
                double effectiveStop = stopTime >= 0.0D ? stopTime : duration;
                if (effectiveStop > 0.0D && current + END_EPSILON_SECONDS >= effectiveStop) {
                    handleEnd();
                }
            } catch (Throwable t) {
                LOGGER.log(Level.FINEST, "AudioClip monitor ignored", t);
            }
        }

        /**
         * Synchronized with release() so looping and releasing cannot interleave. A loop seeks
         * back to the start, resumes and clears finishHandled for the next pass; if seek or resume
         * throws, it falls through to release.
         */
        private synchronized void handleEnd() {
            if (released || finishHandled) {
                return;
            }
            finishHandled = true;
            if (remainingLoops == -1 || remainingLoops > 0) {
                if (remainingLoops > 0) {
                    remainingLoops--;
                }
                try {
                    PhoenixVideoNativeBridge.nativeSeek(sessionId, startTime);
                    PhoenixVideoNativeBridge.nativeResume(sessionId);
                    finishHandled = false;
                    return;
                } catch (Throwable t) {
                    LOGGER.log(Level.FINE, "AudioClip loop failed", t);
                }
            }
            release();
        }

        /**
         * Safe to call more than once; only the first call acts. Native stop and release failures
         * are ignored, so unregistering and leaving the owner's map always happen and isPlaying()
         * can turn false.
         */
        private synchronized void release() {
            if (released) {
                return;
            }
            released = true;
            if (monitorFuture != null) {
                monitorFuture.cancel(false);
            }
            try { PhoenixVideoNativeBridge.nativeStop(sessionId); }
            catch (Throwable ignored) { }
            try { PhoenixVideoNativeBridge.nativeRelease(sessionId); }
            catch (Throwable ignored) { }
            unregisterSession(sessionId);
            owner.removePlayback(sessionId);
        }

        /**
         * Only the duration matters to a clip playback; the video details are ignored.
         */
        @Override public void onNativeReady(double durationSeconds, boolean hasVideo, int videoWidth, int videoHeight) {
            if (isFinite(durationSeconds) && durationSeconds > 0.0D) {
                duration = durationSeconds;
            }
        }

        /**
         * Clip playbacks have no state listeners, so these notifications need no handling.
         */
        @Override public void onNativePlaying() { }
        @Override public void onNativePaused() { }
        @Override public void onNativeStopped() { }
        @Override public void onNativeEndOfMedia() { handleEnd(); }

        /**
         * A native error ends just this playback; nothing is thrown back to whoever started the
         * clip.
         */
        @Override public void onNativeError(String message) {
            LOGGER.warning("Phoenix AudioClip native error sessionId=" + sessionId + " message=" + message);
            release();
        }
    }

    /**
     * Reports the frame size the player last recorded. Renderer and frame-rate listeners are held
     * only so dispose can release and clear them.
     */
    private static final class PhoenixVideoRenderControl implements VideoRenderControl {
        private final CopyOnWriteArrayList<VideoRendererListener> rendererListeners =
                new CopyOnWriteArrayList<VideoRendererListener>();
        private final CopyOnWriteArrayList<VideoFrameRateListener> frameRateListeners =
                new CopyOnWriteArrayList<VideoFrameRateListener>();
        private volatile int frameWidth;
        private volatile int frameHeight;

        @Override public void addVideoRendererListener(VideoRendererListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            rendererListeners.addIfAbsent(listener);
        }

        @Override public void removeVideoRendererListener(VideoRendererListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            rendererListeners.remove(listener);
        }

        @Override public void addVideoFrameRateListener(VideoFrameRateListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            frameRateListeners.addIfAbsent(listener);
        }

        @Override public void removeVideoFrameRateListener(VideoFrameRateListener listener) {
            if (listener == null) {
                throw new IllegalArgumentException("listener == null");
            }
            frameRateListeners.remove(listener);
        }

        @Override public int getFrameWidth() {
            return frameWidth;
        }

        @Override public int getFrameHeight() {
            return frameHeight;
        }

        /**
         * Negative values are stored as 0; the player calls this only with positive sizes.
         */
        private void setFrameSize(int width, int height) {
            frameWidth = Math.max(0, width);
            frameHeight = Math.max(0, height);
        }

        /**
         * Each renderer listener is asked to drop its frames, with failures ignored, before both
         * lists are cleared.
         */
        private void releaseListeners() {
            for (VideoRendererListener listener : rendererListeners) {
                try { listener.releaseVideoFrames(); } catch (Throwable ignored) { }
            }
            rendererListeners.clear();
            frameRateListeners.clear();
        }
    }

    /**
     * Holds overlay bounds that play() reads when it first opens the source. Visibility is also
     * forwarded at once; the remaining settings are only stored.
     */
    private static final class PhoenixMediaPlayerOverlay implements MediaPlayerOverlay {
        private final long sessionId;
        private volatile double x;
        private volatile double y;
        private volatile double width;
        private volatile double height;
        private volatile boolean visible = true;
        private volatile boolean preserveRatio = true;
        private volatile double opacity = 1.0D;

        private PhoenixMediaPlayerOverlay(long sessionId) {
            this.sessionId = sessionId;
        }

        @Override public void setOverlayX(double value) { x = value; }
        @Override public void setOverlayY(double value) { y = value; }
        /**
         * Forwarded at once even before the source opens, with failures ignored; play() sends the
         * stored value again after opening.
         */
        @Override public void setOverlayVisible(boolean value) {
            visible = value;
            try { PhoenixVideoNativeBridge.nativeSetVideoOverlayVisible(sessionId, value); }
            catch (Throwable ignored) { }
        }
        /**
         * Negative sizes become 0, which leaves hasUsableBounds false, so play() opens the source
         * without bounds.
         */
        @Override public void setOverlayWidth(double value) { width = Math.max(0.0D, value); }
        @Override public void setOverlayHeight(double value) { height = Math.max(0.0D, value); }
        @Override public void setOverlayPreserveRatio(boolean value) { preserveRatio = value; }
        @Override public void setOverlayOpacity(double value) { opacity = clamp(value, 0.0D, 1.0D); }
        @Override public void setOverlayTransform(double mxx, double mxy, double mxz, double mxt,
                double myx, double myy, double myz, double myt,
                double mzx, double mzy, double mzz, double mzt) {
            // Transforms are accepted as a no-op.
        }

        private boolean hasUsableBounds() {
            return width > 0.0D && height > 0.0D;
        }

        /**
         * Positions round to the nearest integer, so 10.5 becomes 11. Sizes round too but never
         * drop below 1, so a width of 0.3, which passes hasUsableBounds, is sent as 1.
         */
        private int getNativeX() { return (int) Math.round(x); }
        private int getNativeY() { return (int) Math.round(y); }
        private int getNativeWidth() { return Math.max(1, (int) Math.round(width)); }
        private int getNativeHeight() { return Math.max(1, (int) Math.round(height)); }
        private boolean isVisible() { return visible; }
        private boolean isPreserveRatio() { return preserveRatio; }
        private double getOpacity() { return opacity; }
    }

    /**
     * Configuration holder for the spectrum settings. Only setBandCount and
     * setSensitivityThreshold write the arrays, so every magnitude equals the threshold and every
     * phase is zero.
     */
    private static final class PhoenixAudioSpectrum implements AudioSpectrum {
        private volatile boolean enabled;
        private volatile int bandCount = 128;
        private volatile double interval = 0.1D;
        private volatile int threshold = -60;
        private volatile float[] magnitudes = createMagnitudeArray(128, -60);
        private volatile float[] phases = new float[128];

        @Override public boolean getEnabled() { return enabled; }
        @Override public void setEnabled(boolean value) { enabled = value; }
        @Override public int getBandCount() { return bandCount; }

        /**
         * Synchronized with the threshold setter so a new array is always filled with the current
         * threshold. Arrays are replaced rather than resized, and the getters read each reference
         * once, so a copy never mixes two sizes.
         */
        @Override public synchronized void setBandCount(int bands) {
            if (bands < 2) {
                throw new IllegalArgumentException("bands < 2");
            }
            bandCount = bands;
            magnitudes = createMagnitudeArray(bands, threshold);
            phases = new float[bands];
        }

        @Override public double getInterval() { return interval; }
        @Override public void setInterval(double value) {
            if (!isFinite(value) || value <= 0.0D) {
                throw new IllegalArgumentException("interval <= 0");
            }
            interval = value;
        }

        @Override public int getSensitivityThreshold() { return threshold; }
        /**
         * Thresholds must be 0 or below; the current array is refilled with the new value.
         */
        @Override public synchronized void setSensitivityThreshold(int value) {
            if (value > 0) {
                throw new IllegalArgumentException("threshold > 0");
            }
            threshold = value;
            java.util.Arrays.fill(magnitudes, value);
        }

        /**
         * A buffer at least as long as the band count is reused and only its leading part
         * overwritten: with 128 bands and a 256-slot buffer, slots 128 and up keep their old
         * values. getPhases below behaves the same way.
         */
        @Override public float[] getMagnitudes(float[] buffer) {
            float[] source = magnitudes;
            if (buffer == null || buffer.length < source.length) {
                buffer = new float[source.length];
            }
            System.arraycopy(source, 0, buffer, 0, source.length);
            return buffer;
        }

        @Override public float[] getPhases(float[] buffer) {
            float[] source = phases;
            if (buffer == null || buffer.length < source.length) {
                buffer = new float[source.length];
            }
            System.arraycopy(source, 0, buffer, 0, source.length);
            return buffer;
        }

        private static float[] createMagnitudeArray(int bands, int threshold) {
            float[] values = new float[bands];
            java.util.Arrays.fill(values, threshold);
            return values;
        }
    }

    /**
     * Bands are keyed by their exact center frequency; the enabled flag is only stored.
     */
    private static final class PhoenixAudioEqualizer implements AudioEqualizer {
        private volatile boolean enabled;
        private final Map<Double, PhoenixEqualizerBand> bands = new ConcurrentHashMap<Double, PhoenixEqualizerBand>();

        @Override public boolean getEnabled() { return enabled; }
        @Override public void setEnabled(boolean value) { enabled = value; }

        /**
         * Frequency and bandwidth must be finite and non-negative. A full set of 64 bands or an
         * already used frequency returns null. The band is built before the duplicate check, so an
         * out-of-range gain throws even when the frequency is already taken.
         */
        @Override public EqualizerBand addBand(double centerFrequency, double bandwidth, double gain) {
            if (!isFinite(centerFrequency) || centerFrequency < 0.0D) {
                throw new IllegalArgumentException("centerFrequency < 0");
            }
            if (!isFinite(bandwidth) || bandwidth < 0.0D) {
                throw new IllegalArgumentException("bandwidth < 0");
            }
            int maxBands = 64;
            if (bands.size() >= maxBands) {
                return null;
            }
            Double key = Double.valueOf(centerFrequency);
            PhoenixEqualizerBand band = new PhoenixEqualizerBand(centerFrequency, bandwidth, gain);
            PhoenixEqualizerBand previous = bands.putIfAbsent(key, band);
            return previous == null ? band : null;
        }

        @Override public boolean removeBand(double centerFrequency) {
            if (!isFinite(centerFrequency) || centerFrequency < 0.0D) {
                throw new IllegalArgumentException("centerFrequency < 0");
            }
            return bands.remove(Double.valueOf(centerFrequency)) != null;
        }
    }

    private static final class PhoenixEqualizerBand implements EqualizerBand {
        private volatile double centerFrequency;
        private volatile double bandwidth;
        private volatile double gain;

        private PhoenixEqualizerBand(double centerFrequency, double bandwidth, double gain) {
            this.centerFrequency = centerFrequency;
            this.bandwidth = bandwidth;
            // Routed through setGain so the constructor applies the same gain range check.
            setGain(gain);
        }

        @Override public double getCenterFrequency() { return centerFrequency; }
        @Override public void setCenterFrequency(double value) {
            if (!isFinite(value) || value < 0.0D) {
                throw new IllegalArgumentException("centerFrequency < 0");
            }
            centerFrequency = value;
        }

        @Override public double getBandwidth() { return bandwidth; }
        @Override public void setBandwidth(double value) {
            if (!isFinite(value) || value < 0.0D) {
                throw new IllegalArgumentException("bandwidth < 0");
            }
            bandwidth = value;
        }

        @Override public double getGain() { return gain; }
        /**
         * The accepted range is -24.0 to 12.0 inclusive: 12.0 is accepted, while 12.5 and NaN are
         * rejected.
         */
        @Override public void setGain(double value) {
            if (!isFinite(value) || value < -24.0D || value > 12.0D) {
                throw new IllegalArgumentException("gain outside [-24.0,12.0]");
            }
            gain = value;
        }
    }
}
