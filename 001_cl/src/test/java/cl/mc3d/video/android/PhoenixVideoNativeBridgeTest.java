/*
 * Tests the native video bridge in two ways. The first test drives one session straight through
 * the static native calls: play a generated WAV, read its duration, pause, seek, set volume, mute
 * and rate, resume, then release. It checks the session clock and the text log the device writes
 * for each process and session. The second test goes through the JavaFX media backend's player and
 * checks that state, duration and error callbacks arrive. Both tests share `wav`, which writes a
 * half-second clip into the test's temp dir, and `await`, a polling wait that gives up after 5 s.
 */
package cl.mc3d.video.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import cl.mc3d.phoenix.javafx.PhoenixJavaFxMediaBackend;
import com.sun.media.jfxmedia.MediaPlayer;
import com.sun.media.jfxmedia.events.MediaErrorListener;
import com.sun.media.jfxmedia.events.PlayerStateEvent;
import com.sun.media.jfxmedia.events.PlayerStateListener;
import com.sun.media.jfxmedia.locator.Locator;

class PhoenixVideoNativeBridgeTest {

    /**
     * The test reads the session log from this directory, so the native side must write to the
     * same place: `PHOENIX_DEVICE_DIR` if it is set, otherwise `phoenix-device` under
     * `java.io.tmpdir`.
     */
    private static final Path DEVICE = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"));

    /** Half a second of 8 kHz mono silence. */
    private static File wav(Path dir) throws Exception {
        File file = dir.resolve("clip.wav").toFile();
        // 16-bit mono is 2 bytes a frame, so 4000 frames fill exactly the 8000-byte array, and
        // 4000 frames at 8000 frames/s is the 0.5 s the duration assertions expect.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000.0f, 16, 1, true, false), 4000),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for up to 5 s. The final assert evaluates the condition once more, so
        // a condition met right at the deadline still passes, and a timeout fails the test instead
        // of hanging it.
        long until = System.currentTimeMillis() + 5000L;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(10L);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void aSessionRunsAClockOverTheMediaLength(@TempDir Path dir) throws Exception {
        // If the library does not load, the test stops here before any native method is called.
        assertTrue(PhoenixVideoNativeBridge.load());
        long session = PhoenixVideoNativeBridge.nativeCreateSession();
        PhoenixVideoNativeBridge.nativePlay(session, wav(dir).toURI().toString());
        assertEquals(0.5, PhoenixVideoNativeBridge.nativeGetDurationSeconds(session), 1e-9);
        PhoenixVideoNativeBridge.nativePause(session);
        // While paused the clock must not move: two reads taken 30 ms apart must be exactly equal,
        // with no tolerance.
        double paused = PhoenixVideoNativeBridge.nativeGetCurrentSeconds(session);
        Thread.sleep(30L);
        assertEquals(paused, PhoenixVideoNativeBridge.nativeGetCurrentSeconds(session));
        PhoenixVideoNativeBridge.nativeSeek(session, 0.25);
        // A seek while paused must set the clock to the exact value.
        assertEquals(0.25, PhoenixVideoNativeBridge.nativeGetCurrentSeconds(session));
        PhoenixVideoNativeBridge.nativeSetVolume(session, 0.3);
        PhoenixVideoNativeBridge.nativeSetMute(session, true);
        PhoenixVideoNativeBridge.nativeSetRate(session, 2.0);
        // The start time is taken before the resume call, so the measured time includes all of the
        // playback.
        long resumed = System.nanoTime();
        PhoenixVideoNativeBridge.nativeResume(session);
        // The last quarter second at twice the rate takes an eighth of a second.
        await(() -> PhoenixVideoNativeBridge.nativeGetCurrentSeconds(session) >= 0.5);
        // Here 0.25 s is left at rate 2.0, which takes 125 ms; the 120 ms floor leaves 5 ms of
        // slack for clock granularity while still catching playback at normal speed or faster.
        assertTrue(System.nanoTime() - resumed >= 120_000_000L);
        // The log is named `video-<pid>-<session>.txt`. Volume and rate are written with three
        // decimals and mute as 1.
        List<String> shown = Files.readAllLines(DEVICE.resolve("video-" + ProcessHandle.current().pid() + "-" + session + ".txt"));
        assertTrue(shown.containsAll(List.of("volume=0.300", "mute=1", "rate=2.000")), shown.toString());
        PhoenixVideoNativeBridge.nativeRelease(session);
    }

    @Test
    void callbacksReachTheJavaFxMediaBackend(@TempDir Path dir) throws Exception {
        File clip = wav(dir);
        // These are copy-on-write lists so the callbacks can append to them while the test thread
        // polls and reads them.
        List<String> states = new CopyOnWriteArrayList<>();
        List<Double> durations = new CopyOnWriteArrayList<>();
        MediaPlayer player = PhoenixJavaFxMediaBackend.createPlayer(new Locator(clip.toURI()));
        player.addMediaPlayerListener(listener(states));
        player.addMediaTimeListener(durations::add);
        player.play();
        await(() -> states.contains("FINISHED"));
        // The duration listener must fire exactly once, with the clip's 0.5 s.
        assertEquals(List.of(0.5), durations);
        player.dispose();

        // Only the device finds out that the file is missing, and reports an error.
        List<String> errors = new CopyOnWriteArrayList<>();
        // `gone.wav` is never written. Creating the player still succeeds; the error only arrives
        // after play.
        MediaPlayer broken = PhoenixJavaFxMediaBackend.createPlayer(new Locator(dir.resolve("gone.wav").toUri()));
        broken.addMediaErrorListener((MediaErrorListener) (source, code, message) -> errors.add(message));
        broken.play();
        await(() -> !errors.isEmpty());
        assertTrue(errors.get(0).startsWith("Media file not found: "), errors.toString());
        broken.dispose();
    }

    /**
     * Maps each state callback to a fixed label. The test waits only for `FINISHED`; the other
     * labels just record the order of events.
     */
    private static PlayerStateListener listener(List<String> states) {
        return new PlayerStateListener() {
            @Override public void onReady(PlayerStateEvent event) { states.add("READY"); }
            @Override public void onPlaying(PlayerStateEvent event) { states.add("PLAYING"); }
            @Override public void onPause(PlayerStateEvent event) { states.add("PAUSED"); }
            @Override public void onStop(PlayerStateEvent event) { states.add("STOPPED"); }
            @Override public void onStall(PlayerStateEvent event) { states.add("STALLED"); }
            @Override public void onFinish(PlayerStateEvent event) { states.add("FINISHED"); }
            @Override public void onHalt(PlayerStateEvent event) { states.add("HALTED"); }
        };
    }
}
