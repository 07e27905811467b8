/*
 * Plays a half-second WAV file, written to a temporary folder, through MediaPlayer and AudioClip
 * on the Phoenix platform. The first test records status changes and waits on a latch for end of
 * media, then checks the order of states, the duration and the final position. The second test
 * polls the current time in a tight loop during playback and checks that a marker halfway through
 * fires exactly once.
 */
package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import javafx.scene.media.AudioClip;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoenixJavaFxMediaTest {

    @BeforeAll
    static void startPhoenixPlatform() throws Exception {
        PhoenixFxScreen.start(320, 240);
    }

    /** Half a second of 8 kHz mono silence. */
    private static File wav(Path dir) throws Exception {
        File file = dir.resolve("clip.wav").toFile();
        // 8000 zero bytes at 16-bit mono are 4000 frames, which is the length given. At 8000
        // frames per second that lasts 500 ms.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000]), new AudioFormat(8000.0f, 16, 1, true, false), 4000),
                AudioFileFormat.Type.WAVE, file);
        return file;
    }

    @Test
    void aMediaPlayerOnALocalFilePlaysToTheEndThroughTheDeviceSession(@TempDir Path dir) throws Exception {
        String uri = wav(dir).toURI().toString();
        List<MediaPlayer.Status> states = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);
        MediaPlayer player = PhoenixFxScreen.onFx(() -> {
            MediaPlayer p = new MediaPlayer(new Media(uri));
            // Each new status is appended, so the list shows the order in which READY and PLAYING
            // were reached.
            p.statusProperty().addListener((o, before, now) -> states.add(now));
            p.setOnEndOfMedia(ended::countDown);
            p.play();
            return p;
        });
        assertTrue(ended.await(10, TimeUnit.SECONDS), "end of media, states " + states);
        assertTrue(states.indexOf(MediaPlayer.Status.READY) >= 0
                && states.indexOf(MediaPlayer.Status.PLAYING) > states.indexOf(MediaPlayer.Status.READY), "states " + states);
        assertEquals(500.0, PhoenixFxScreen.onFx(() -> player.getMedia().getDuration()).toMillis(), 1.0);
        // At end of media the position must equal the full 500 ms, not an earlier polled value.
        assertEquals(Duration.millis(500.0), PhoenixFxScreen.onFx(player::getCurrentTime));

        AudioClip clip = new AudioClip(uri);
        clip.play();
        assertTrue(clip.isPlaying());
    }

    @Test
    void aMarkerFiresWhileTheCurrentTimeIsReadBetweenTicks(@TempDir Path dir) throws Exception {
        String uri = wav(dir).toURI().toString();
        List<String> markers = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);
        MediaPlayer player = PhoenixFxScreen.onFx(() -> {
            Media media = new Media(uri);
            media.getMarkers().put("half", Duration.millis(250.0));
            MediaPlayer p = new MediaPlayer(media);
            p.setOnMarker(event -> markers.add(event.getMarker().getKey()));
            p.setOnEndOfMedia(ended::countDown);
            p.play();
            return p;
        });
        // A progress display reads the position far more often than the backend's 100 ms poll.
        while (!ended.await(1, TimeUnit.MILLISECONDS)) {
            player.getCurrentTime();
        }
        // The pause after end of media gives any late or repeated marker event time to arrive
        // before the list is checked.
        Thread.sleep(200L);
        // Exactly one entry is expected: the marker at 250 ms, half of the clip, must fire once
        // even though getCurrentTime is called between backend ticks.
        assertEquals(List.of("half"), markers);
    }
}
