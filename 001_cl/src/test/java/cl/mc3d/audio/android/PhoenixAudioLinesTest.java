package cl.mc3d.audio.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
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
        System.setProperty("os.version", System.getProperty("os.version") + "-android");
    }

    @Test
    void playbackLandsInAWavWithTheLineFormat() throws Exception {
        AudioFormat format = new AudioFormat(22050.0f, 16, 2, true, true);
        SourceDataLine line = AudioSystem.getSourceDataLine(format);
        assertInstanceOf(PhoenixSourceDataLine.class, line);
        byte[] pcm = new byte[4 * 1000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (i * 7);
        }
        line.open(format);
        line.start();
        assertEquals(pcm.length, line.write(pcm, 0, pcm.length));
        line.drain();
        line.close();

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
            assertEquals(pcm[0], data[1]);
            assertEquals(pcm[1], data[0]);
        }
    }

    @Test
    void captureReadsWhatTheMicrophoneHears() throws Exception {
        // The microphone hears an 8 kHz mono ramp: sample i is i * 10.
        byte[] ramp = new byte[2 * 800];
        for (int i = 0; i < 800; i++) {
            ramp[2 * i] = (byte) (i * 10);
            ramp[2 * i + 1] = (byte) ((i * 10) >> 8);
        }
        AudioFormat mono8k = new AudioFormat(8000.0f, 16, 1, true, false);
        Files.createDirectories(DEVICE);
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(ramp), mono8k, 800), AudioFileFormat.Type.WAVE,
                DEVICE.resolve("capture.wav").toFile());
        try {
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
                short left = (short) ((buffer[4 * k] << 8) | (buffer[4 * k + 1] & 0xFF));
                short right = (short) ((buffer[4 * k + 2] << 8) | (buffer[4 * k + 3] & 0xFF));
                assertEquals((k / 2) * 10, left);
                assertEquals(left, right);
            }
        } finally {
            Files.deleteIfExists(DEVICE.resolve("capture.wav"));
        }
    }

    @Test
    void linesRefuseFormatsTheDeviceCannotTake() {
        assertThrows(LineUnavailableException.class,
                () -> new PhoenixSourceDataLine(null).open(new AudioFormat(44100.0f, 8, 1, true, false)));
        assertThrows(LineUnavailableException.class, () -> new PhoenixSourceDataLine(null)
                .open(new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, 44100.0f, 16, 1, 2, 44100.0f, false)));
        assertThrows(LineUnavailableException.class,
                () -> new PhoenixTargetDataLine(null).open(new AudioFormat(8000.0f, 16, 3, true, false)));
        assertThrows(IllegalArgumentException.class,
                () -> AudioSystem.getSourceDataLine(new AudioFormat(44100.0f, 24, 2, true, false)));
    }
}
