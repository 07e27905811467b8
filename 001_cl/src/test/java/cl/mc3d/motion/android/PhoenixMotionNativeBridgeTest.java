/*
 * Feeds the motion bridge a fake device through motion.txt, one three-component sensor vector per
 * line. Before any test runs, it also points the explicit library path at a missing file. One test
 * checks that loading still succeeds through the library directory and records no error. The other
 * covers every sensor-support query, permission, the JSON of a single update, and the floor on the
 * tracking interval.
 */
package cl.mc3d.motion.android;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PhoenixMotionNativeBridgeTest {

    private static final Path DEVICE = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"));

    @BeforeAll
    static void deviceLyingFlatTopToTheEast() throws Exception {
        // Gravity on z, turning slowly, the magnetic field along -x (north is to the device's left).
        Files.createDirectories(DEVICE);
        // The first line is reported as the accelerometer vector, formatted to four decimals, as
        // the JSON check below shows.
        Files.writeString(DEVICE.resolve("motion.txt"), "0 0 9.81\n0.1 0.2 0.3\n-20 0 -40\n");
        // Unlike the other bridges, a missing explicit file moves on to phoenix.native.lib.dir.
        System.setProperty("phoenix.motion.lib", "/nonexistent/libphoenix_motion.so");
    }

    @AfterAll
    static void removeSensors() throws Exception {
        Files.deleteIfExists(DEVICE.resolve("motion.txt"));
    }

    @Test
    void aMissingExplicitLibraryFallsThroughToTheLibraryDirectory() {
        assertTrue(PhoenixMotionNativeBridge.isNativeLibraryLoaded());
        // A null error means the failed explicit path did not leave an error behind once the
        // directory fallback succeeded.
        assertNull(PhoenixMotionNativeBridge.getNativeLoadError());
    }

    @Test
    void motionComesFromTheDeviceSensors() {
        assertTrue(PhoenixMotionNativeBridge.isMotionSupported());
        assertTrue(PhoenixMotionNativeBridge.isAccelerometerSupported());
        assertTrue(PhoenixMotionNativeBridge.isGyroscopeSupported());
        assertTrue(PhoenixMotionNativeBridge.isCompassSupported());
        assertTrue(PhoenixMotionNativeBridge.isRotationVectorSupported());
        assertTrue(PhoenixMotionNativeBridge.hasMotionPermission());
        assertTrue(PhoenixMotionNativeBridge.requestMotionPermission());
        assertTrue(PhoenixMotionNativeBridge.requestSingleMotionUpdate());
        String json = PhoenixMotionNativeBridge.getLastKnownMotionJson();
        assertTrue(json.contains("\"accelerometer\":[0.0000,0.0000,9.8100]"), json);
        // An azimuth of 1.5708 is pi/2 radians, a quarter turn from north, which matches the top
        // facing east. Pitch and roll are zero because gravity lies entirely on z.
        assertTrue(json.contains("\"azimuth\":1.5708,\"pitch\":0.0000,\"roll\":0.0000"), json);

        // Intervals under 10 ms are raised to 10 before they reach the device.
        assertTrue(PhoenixMotionNativeBridge.startMotionTracking(0L));
        assertTrue(PhoenixMotionNativeBridge.isMotionTracking());
        // The interval written into the JSON is the raised value, not the 0 that was requested.
        assertTrue(PhoenixMotionNativeBridge.getLastKnownMotionJson().contains("\"intervalMillis\":10"));
        PhoenixMotionNativeBridge.stopMotionTracking();
        assertFalse(PhoenixMotionNativeBridge.isMotionTracking());
    }
}
