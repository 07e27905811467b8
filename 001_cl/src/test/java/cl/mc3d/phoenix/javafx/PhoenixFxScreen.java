/*
 * Starts JavaFX once per JVM on the Phoenix glass platform and pipeline, then reads rendered
 * frames for assertions. start must be called first, because the system properties it sets choose
 * the platform and the screen size before Platform.startup. onFx runs work on the FX thread and
 * waits up to 20 s for it. frame wraps the first window's pixel buffer as a Frame, and awaitFrame
 * polls it until a check passes.
 */
package cl.mc3d.phoenix.javafx;

import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.sun.glass.ui.phoenix.PhoenixView;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javafx.application.Platform;

/**
 * Starts JavaFX on the Phoenix platform (glass Phoenix, PHOENIX pipeline) and reads the frames the
 * way the device's screen host does, through PhoenixView's public getters.
 */
final class PhoenixFxScreen {

    private PhoenixFxScreen() {
    }

    static void start(int width, int height) throws Exception {
        System.setProperty("glass.platform", "Phoenix");
        System.setProperty("prism.order", "phoenix");
        System.setProperty("phoenix.javafx.screen.width", String.valueOf(width));
        System.setProperty("phoenix.javafx.screen.height", String.valueOf(height));
        // Platform.startup can run only once per JVM, so every test in a run shares this screen
        // size.
        CompletableFuture<Void> started = new CompletableFuture<>();
        Platform.startup(() -> started.complete(null));
        started.get(20, TimeUnit.SECONDS);
        // Keeps the FX thread running after the last window closes, so later tests can still use
        // onFx.
        Platform.setImplicitExit(false);
    }

    static <T> T onFx(Callable<T> task) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                // Exceptions from the task are passed on through the future, so get rethrows them,
                // wrapped in an ExecutionException.
                result.complete(task.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** The first window's latest frame, as ARGB (premultiplied) ints. */
    static Frame frame() throws Exception {
        return onFx(() -> {
            for (Window window : Window.getWindows()) {
                View view = window.getView();
                // Views with no pixel buffer yet are skipped, and the result is null when no
                // window has rendered.
                if (view instanceof PhoenixView && ((PhoenixView) view).getPhoenixPixels() != null) {
                    PhoenixView phoenixView = (PhoenixView) view;
                    return new Frame(phoenixView.getPhoenixPixels(),
                            phoenixView.getPhoenixPixelWidth(), phoenixView.getPhoenixPixelHeight());
                }
            }
            return null;
        });
    }

    /** Waits up to 20 s for a frame that passes the check. */
    static Frame awaitFrame(Predicate<Frame> check) throws Exception {
        long until = System.currentTimeMillis() + 20_000L;
        Frame frame = frame();
        while ((frame == null || !check.test(frame)) && System.currentTimeMillis() < until) {
            Thread.sleep(50L);
            frame = frame();
        }
        // On timeout, the last frame is returned even if it failed the check, or null if none
        // rendered, so callers must assert on it.
        return frame;
    }

    static final class Frame {
        final int width;
        final int height;
        private final byte[] bgraPre;

        Frame(byte[] bgraPre, int width, int height) {
            this.bgraPre = bgraPre;
            this.width = width;
            this.height = height;
        }

        int argb(int x, int y) {
            // Each pixel takes 4 bytes in B, G, R, A order. For example, bytes 10, 20, 30, 255
            // give 0xFF1E140A.
            int p = (y * width + x) * 4;
            return (bgraPre[p + 3] & 0xFF) << 24 | (bgraPre[p + 2] & 0xFF) << 16
                    | (bgraPre[p + 1] & 0xFF) << 8 | (bgraPre[p] & 0xFF);
        }

        /** Pixels in [x, x + w) x [y, y + h) darker than mid grey. */
        int darkPixels(int x, int y, int w, int h) {
            int count = 0;
            for (int yy = y; yy < y + h; yy++) {
                for (int xx = x; xx < x + w; xx++) {
                    int c = argb(xx, yy);
                    // A sum of red, green and blue below 300 means an average below 100. For
                    // example, (90, 100, 100) sums to 290 and counts. A fully transparent
                    // premultiplied pixel has zero colour, so it also counts as dark.
                    if (((c >> 16 & 0xFF) + (c >> 8 & 0xFF) + (c & 0xFF)) < 3 * 100) {
                        count++;
                    }
                }
            }
            return count;
        }
    }
}
