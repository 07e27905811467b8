/*
 * Drives the location bridge against a fake device whose current fix is location.txt, holding
 * latitude, longitude and an optional accuracy. The tests run in a fixed order because the load
 * state carries from one test to the next within the JVM. The first test shows that a failed
 * explicit library path is not remembered. The second walks through permission, a single update
 * and tracking. The third defines a second copy of the class in another class loader after this
 * loader already holds the library.
 */
package cl.mc3d.location.android;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhoenixLocationNativeBridgeTest {

    /**
     * This is the same directory the other bridge tests use; location.txt is written here for the
     * device to report.
     */
    private static final Path DEVICE = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"));

    @Test
    @Order(1)
    void aFailingExplicitLibraryEndsTheSearchAndIsTriedAgainLater() {
        // An explicit path to a missing file makes the calls report unsupported or null instead of
        // searching further.
        System.setProperty("phoenix.location.lib", "/nonexistent/libphoenix_location.so");
        try {
            assertFalse(PhoenixLocationNativeBridge.isLocationSupported());
            assertNull(PhoenixLocationNativeBridge.getLastKnownLocationJson());
        } finally {
            System.clearProperty("phoenix.location.lib");
        }
        // Once the property is cleared, load() succeeds, so the earlier failure was not cached as
        // a permanent result.
        assertTrue(PhoenixLocationNativeBridge.load());
    }

    @Test
    @Order(2)
    void locationComesFromTheDevice() throws Exception {
        Files.createDirectories(DEVICE);
        Files.writeString(DEVICE.resolve("location.txt"), "-33.4489 -70.6693 12.5\n");
        try {
            assertTrue(PhoenixLocationNativeBridge.isLocationSupported());
            assertFalse(PhoenixLocationNativeBridge.hasLocationPermission());
            // No fix is reported until permission is granted, even though the file already holds
            // one.
            assertNull(PhoenixLocationNativeBridge.getLastKnownLocationJson());
            assertTrue(PhoenixLocationNativeBridge.requestLocationPermission());
            assertTrue(PhoenixLocationNativeBridge.hasLocationPermission());
            assertTrue(PhoenixLocationNativeBridge.requestSingleLocationUpdate());
            String json = PhoenixLocationNativeBridge.getLastKnownLocationJson();
            // Latitude and longitude are formatted with seven decimals and accuracy with two, so
            // 12.5 appears as 12.50.
            assertTrue(json.contains("\"latitude\":-33.4489000,\"longitude\":-70.6693000,\"accuracy\":12.50"), json);

            assertTrue(PhoenixLocationNativeBridge.startLocationTracking(20L, 100.0f));
            assertTrue(PhoenixLocationNativeBridge.isTracking());
            // The device moves about 1.1 km north; tracking picks the new fix up.
            Files.writeString(DEVICE.resolve("location.txt"), "-33.4389 -70.6693\n");
            // The loop polls every 20 ms for at most 5 s; the assertion after it fails if tracking
            // never reported the fix that is 0.01 degrees further north.
            long until = System.currentTimeMillis() + 5000L;
            while (!PhoenixLocationNativeBridge.getLastKnownLocationJson().contains("-33.4389") && System.currentTimeMillis() < until) {
                Thread.sleep(20L);
            }
            assertTrue(PhoenixLocationNativeBridge.getLastKnownLocationJson().contains("\"latitude\":-33.4389000"));
            PhoenixLocationNativeBridge.stopLocationTracking();
            assertFalse(PhoenixLocationNativeBridge.isTracking());
        } finally {
            // Deleting the file in finally leaves no fix behind for later tests, even when an
            // assertion fails.
            Files.deleteIfExists(DEVICE.resolve("location.txt"));
        }
    }

    @Test
    @Order(3)
    void aCopyInAnotherClassLoaderFallsBackInsteadOfThrowing() throws Exception {
        assertTrue(PhoenixLocationNativeBridge.load());
        URL classes = PhoenixLocationNativeBridge.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the platform loader, so the class is defined again from the same code
        // location rather than being shared with the test's loader.
        try (URLClassLoader other = new URLClassLoader(new URL[] {classes}, ClassLoader.getPlatformClassLoader())) {
            Class<?> copy = Class.forName(PhoenixLocationNativeBridge.class.getName(), true, other);
            // The library belongs to this test's class loader, so the copy's natives stay unbound.
            assertFalse((Boolean) copy.getMethod("load").invoke(null));
            assertFalse((Boolean) copy.getMethod("isLocationSupported").invoke(null));
        }
    }
}
