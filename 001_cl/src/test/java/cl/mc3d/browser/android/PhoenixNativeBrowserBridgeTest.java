/*
 * Checks the Android browser bridge against the device directory. openUrl hands https, http, file
 * and mailto URIs to the device and returns true. It returns false for a missing file, an unknown
 * scheme and null. The device's browser log must then hold exactly the accepted URIs, in the order
 * they were given.
 */
package cl.mc3d.browser.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoenixNativeBrowserBridgeTest {

    private static final Path LOG = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"), "browser.log");

    @Test
    void openUrlHandsEachUriToTheDevice(@TempDir Path dir) throws Exception {
        // The space in the file name makes the file URI percent-encoded, and that encoded form is
        // what the log must hold.
        File page = Files.writeString(dir.resolve("page one.html"), "<p>hi</p>").toFile();
        assertTrue(PhoenixNativeBrowserBridge.isAvailable());
        // Clearing the log first means only this test's URIs are compared at the end.
        Files.deleteIfExists(LOG);
        assertTrue(PhoenixNativeBrowserBridge.openUrl("https://example.org/a?b=c"));
        assertTrue(PhoenixNativeBrowserBridge.openUrl("http://127.0.0.1:8080/"));
        assertTrue(PhoenixNativeBrowserBridge.openUrl(page.toURI().toString()));
        assertTrue(PhoenixNativeBrowserBridge.openUrl("mailto:someone@example.org?subject=Hola"));
        // Nothing on the device opens these.
        assertFalse(PhoenixNativeBrowserBridge.openUrl(new File(dir.toFile(), "missing.html").toURI().toString()));
        assertFalse(PhoenixNativeBrowserBridge.openUrl("gopher://example.org/"));
        assertFalse(PhoenixNativeBrowserBridge.openUrl(null));
        // The refused calls add no line, so the log holds four entries.
        assertEquals(List.of("https://example.org/a?b=c", "http://127.0.0.1:8080/", page.toURI().toString(),
                "mailto:someone@example.org?subject=Hola"), Files.readAllLines(LOG));
    }
}
