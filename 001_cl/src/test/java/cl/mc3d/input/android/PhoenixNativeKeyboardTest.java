/*
 * Checks that the native soft keyboard calls change the device state: after each show, toggle or
 * hide, keyboard.txt is read back and must say "visible" or "hidden", so two toggles return to the
 * starting state.
 */
package cl.mc3d.input.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class PhoenixNativeKeyboardTest {

    /**
     * The device directory is PHOENIX_DEVICE_DIR when set, otherwise phoenix-device under the
     * system temp directory.
     */
    private static final Path KEYBOARD = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"), "keyboard.txt");

    @Test
    void showHideAndToggleChangeTheSoftKeyboard() throws Exception {
        // This check comes before load(), so it shows that the query does not load the library
        // itself.
        assertFalse(PhoenixNativeKeyboard.isLoaded(), "isLoaded() never loads");
        assertTrue(PhoenixNativeKeyboard.load());
        PhoenixNativeKeyboard.nativeShowKeyboard();
        assertEquals("visible", Files.readString(KEYBOARD).trim());
        PhoenixNativeKeyboard.nativeToggleKeyboard();
        assertEquals("hidden", Files.readString(KEYBOARD).trim());
        PhoenixNativeKeyboard.nativeToggleKeyboard();
        assertEquals("visible", Files.readString(KEYBOARD).trim());
        PhoenixNativeKeyboard.nativeHideKeyboard();
        assertEquals("hidden", Files.readString(KEYBOARD).trim());
    }
}
