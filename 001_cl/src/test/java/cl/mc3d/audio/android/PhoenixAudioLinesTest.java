/*
 * Exercises Java Sound lines with the process marked as running on Android. AudioSystem must hand
 * back this package's source and target lines. Playback must land in a WAV file, and capture must
 * read a WAV placed in the device directory. Unsupported formats must be refused, and stop, close
 * and a listener that reopens the line must behave across threads. Device files live under the
 * PHOENIX_DEVICE_DIR environment variable, or a phoenix-device folder in the temp directory if it
 * is unset.
 */
package cl.mc3d.audio.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Java Sound on the Android runtime, through the stand-in device's speaker and microphone.
 */
class PhoenixAudioLinesTest {

    private static final Path DEVICE = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"));

    @BeforeAll
    static void androidRuntime() {
        // Appends "-android" to os.version for the whole JVM before any test here runs, so lines
        // are picked for the Android runtime.
        System.setProperty("os.version", System.getProperty("os.version") + "-android");
    }

    @Test
    void playbackLandsInAWavWithTheLineFormat() throws Exception {
        // 16-bit stereo gives 4-byte frames, so the 4000-byte buffer holds 1000 frames.
        AudioFormat format = new AudioFormat(22050.0f, 16, 2, true, true);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        assertInstanceOf(PhoenixSourceDataLine.class, line);
        byte[] pcm = new byte[4 * 1000];
        for (int i = 0; i < pcm.length; i++) {
            // The i * 7 pattern makes neighbouring bytes differ, so a byte swap inside a sample
            // shows up.
            pcm[i] = (byte) (i * 7);
        }
        line.open(format);
        line.start();
        assertEquals(pcm.length, line.write(pcm, 0, pcm.length));
        // drain comes before close so every written frame reaches the file.
        line.drain();
        line.close();

        // Playback files are named with this process id. The newest one in the directory returned
        // by nativePing is taken, so files from other runs are ignored.
        String mine = "playback-" + ProcessHandle.current().pid() + "-";
        File wav = Arrays.stream(new File(PhoenixNativeAudio.nativePing()).listFiles((d, n) -> n.startsWith(mine)))
                .max(Comparator.comparingLong(File::lastModified)).orElseThrow();
        AudioFileFormat written = AudioSystem.getAudioFileFormat(wav);
        assertEquals(1000, written.getFrameLength());
        assertEquals(22050.0f, written.getFormat().getSampleRate());
        assertEquals(2, written.getFormat().getChannels());
        assertFalse(written.getFormat().isBigEndian());
        try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
            byte[] data = in.readAllBytes();
            assertEquals(pcm.length, data.length);
            // The WAV is little-endian while the line was big-endian, so each sample's two bytes
            // come back swapped: data[1] is pcm[0] and data[0] is pcm[1].
            assertEquals(pcm[0], data[1]);
            assertEquals(pcm[1], data[0]);
        }
    }

    @Test
    void captureReadsWhatTheMicrophoneHears() throws Exception {
        // The microphone hears an 8 kHz mono ramp: sample i is i * 10.
        byte[] ramp = new byte[2 * 800];
        for (int i = 0; i < 800; i++) {
            // Little-endian, low byte first. For example i = 30 gives 300, stored as 0x2C then
            // 0x01.
            ramp[2 * i] = (byte) (i * 10);
            ramp[2 * i + 1] = (byte) ((i * 10) >> 8);
        }
        AudioFormat mono8k = new AudioFormat(8000.0f, 16, 1, true, false);
        Files.createDirectories(DEVICE);
        // Writes the 800-frame ramp as the WAV the device's microphone will play back.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(ramp), mono8k, 800), AudioFileFormat.Type.WAVE,
                DEVICE.resolve("capture.wav").toFile());
        try {
            // Twice the source rate, with two channels, big-endian. Each source sample becomes two
            // 4-byte frames, so 400 bytes are 100 frames covering source samples 0 to 49.
            AudioFormat format = new AudioFormat(16000.0f, 16, 2, true, true);
            TargetDataLine line = AudioSystem.getTargetDataLine(format);
            assertInstanceOf(PhoenixTargetDataLine.class, line);
            line.open(format);
            byte[] buffer = new byte[400];
            assertEquals(0, line.read(buffer, 0, buffer.length), "a line reads nothing before start()");
            line.start();
            assertEquals(400, line.read(buffer, 0, buffer.length));
            line.close();
            // 16 kHz stereo, big-endian: frame k holds source sample k / 2 on both channels.
            for (int k = 0; k < 100; k++) {
                // Rebuilds a signed big-endian sample. For example k = 5 holds source sample 2,
                // which is 20.
                short left = (short) ((buffer[4 * k] << 8) | (buffer[4 * k + 1] & 0xFF));
                short right = (short) ((buffer[4 * k + 2] << 8) | (buffer[4 * k + 3] & 0xFF));
                assertEquals((k / 2) * 10, left);
                assertEquals(left, right);
            }
        } finally {
            // Removed even on failure, so later tests do not hear this ramp.
            Files.deleteIfExists(DEVICE.resolve("capture.wav"));
        }
    }

    @Test
    void linesRefuseFormatsTheDeviceCannotTake() {
        // 8-bit, unsigned 16-bit and three-channel formats are refused when opened. A 24-bit
        // request is refused earlier, by AudioSystem, with IllegalArgumentException.
        assertThrows(LineUnavailableException.class,
                () -> new PhoenixSourceDataLine(null).open(new AudioFormat(44100.0f, 8, 1, true, false)));
        assertThrows(LineUnavailableException.class, () -> new PhoenixSourceDataLine(null)
                .open(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 44100.0f, 16, 1, 2, 44100.0f, false)));
        assertThrows(LineUnavailableException.class,
                () -> new PhoenixTargetDataLine(null).open(new AudioFormat(8000.0f, 16, 3, true, false)));
        assertThrows(IllegalArgumentException.class,
                () -> AudioSystem.getSourceDataLine(new AudioFormat(44100.0f, 24, 2, true, false)));
    }

    @Test
    void aStopDuringAReadStopsTheMicrophoneWhenTheReadEnds() throws Exception {
        AudioFormat mono8k = new AudioFormat(8000.0f, 16, 1, true, false);
        TargetDataLine line = AudioSystem.getTargetDataLine(mono8k);
        line.open(mono8k);
        line.start();
        // A read of 0.1 s waits until the microphone has heard it; the line stops meanwhile.
        Thread reader = new Thread(() -> line.read(new byte[1600], 0, 1600));
        reader.start();
        Thread.sleep(30L);
        line.stop();
        reader.join();
        // While the line is stopped, 300 ms pass. If the microphone had kept listening, the next
        // read would be satisfied at once from that audio.
        Thread.sleep(300L);
        line.start();
        long restarted = System.nanoTime();
        assertEquals(1600, line.read(new byte[1600], 0, 1600));
        // The read after restart took at least 80 ms of the 0.1 s it asks for, so it waited for
        // fresh audio.
        assertTrue(System.nanoTime() - restarted >= 80_000_000L, "the stopped microphone heard nothing");
        line.close();
    }

    @Test
    void aLineClosedDuringAReadIsReleasedBeforeItOpensAgain() throws Exception {
        AudioFormat mono8k = new AudioFormat(8000.0f, 16, 1, true, false);
        TargetDataLine line = AudioSystem.getTargetDataLine(mono8k);
        line.open(mono8k);
        long started = System.nanoTime();
        line.start();
        // A read of the first 0.5 s holds the stream; the line is closed and opened again meanwhile.
        Thread reader = new Thread(() -> line.read(new byte[8000], 0, 8000));
        reader.start();
        Thread.sleep(100L);
        line.close();
        line.open(mono8k);
        // open had to wait for the blocked read to release the old stream. 450 ms leaves some
        // margin under the read's 0.5 s.
        assertTrue(System.nanoTime() - started >= 450_000_000L, "the old stream is released by its read before a new one opens");
        reader.join();
        line.close();
    }

    @Test
    void aStartListenerMayCloseAndReopenTheLine() throws Exception {
        AudioFormat format = new AudioFormat(8000.0f, 16, 1, true, false);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        AtomicBoolean reopened = new AtomicBoolean();
        line.addLineListener(event -> {
            // compareAndSet lets only the first START close and reopen, so the reopened line's own
            // start cannot loop back into the listener.
            if (event.getType() == LineEvent.Type.START && reopened.compareAndSet(false, true)) {
                line.close();
                try {
                    line.open(format);
                } catch (LineUnavailableException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        // The preemptive timeout turns a hang inside write, such as the listener's close and open
        // blocking against it, into a failure.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> line.write(new byte[400], 0, 400));
        assertTrue(line.isOpen());
        line.close();
    }
}
