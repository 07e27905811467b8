/*
 * Runs each Android bridge with the native library directory property cleared. Each must report
 * itself unavailable and return its empty value (zero, false or null) without throwing. The
 * load-error getters instead return something non-null. The checks cover the audio mixer provider,
 * the file chooser and file bridges, location, motion, keyboard, browser and video.
 */
package cl.mc3d.file.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import cl.mc3d.audio.android.PhoenixMixerProvider;
import cl.mc3d.audio.android.PhoenixNativeAudio;
import cl.mc3d.browser.android.PhoenixNativeBrowserBridge;
import cl.mc3d.input.android.PhoenixNativeKeyboard;
import cl.mc3d.location.android.PhoenixLocationNativeBridge;
import cl.mc3d.motion.android.PhoenixMotionNativeBridge;
import cl.mc3d.video.android.PhoenixVideoNativeBridge;

/**
 * Off the Android runtime (no device properties, no device library) every bridge reports itself
 * unavailable and gives its empty result without throwing.
 */
class PhoenixBridgesOffDeviceTest {

    @BeforeAll
    static void noDevice() {
        // The property is JVM-wide and is cleared before any test runs, so no bridge here gets
        // that library directory.
        System.clearProperty("phoenix.native.lib.dir");
    }

    @Test
    void everyBridgeGivesItsEmptyResult() {
        // The mixer provider lists no mixers and rejects a null info.
        assertEquals(0, new PhoenixMixerProvider().getMixerInfo().length);
        assertFalse(new PhoenixMixerProvider().isMixerSupported(null));
        assertFalse(PhoenixNativeAudio.load());

        assertFalse(PhoenixFileChooserBridge.isAvailable());
        assertNull(PhoenixFileChooserBridge.openFile("Abrir"));
        assertNull(PhoenixFileChooserBridge.saveFile("Guardar", "a.txt"));
        assertNull(PhoenixNativeFileBridge.openDirectory("Carpeta", null));
        // With the bridge unloaded, a load error is recorded.
        assertNotNull(PhoenixNativeFileBridge.getLoadError());

        assertFalse(PhoenixLocationNativeBridge.isLocationSupported());
        assertNull(PhoenixLocationNativeBridge.getLastKnownLocationJson());
        assertFalse(PhoenixLocationNativeBridge.startLocationTracking(1000L, 5.0f));
        // stopLocationTracking returns nothing. It is called to show it does not throw when
        // tracking never started.
        PhoenixLocationNativeBridge.stopLocationTracking();

        assertFalse(PhoenixMotionNativeBridge.isMotionSupported());
        assertNull(PhoenixMotionNativeBridge.getLastKnownMotionJson());
        assertFalse(PhoenixMotionNativeBridge.startMotionTracking(100L));
        assertNotNull(PhoenixMotionNativeBridge.getNativeLoadError());

        assertFalse(PhoenixNativeKeyboard.load());
        assertFalse(PhoenixNativeBrowserBridge.isAvailable());
        assertFalse(PhoenixNativeBrowserBridge.openUrl("https://example.org/"));
        assertFalse(PhoenixVideoNativeBridge.load());
    }
}
