/*
 * Stand-in for the Android device's screen host, which on the device reads every PhoenixView's
 * frame (BGRA_PRE bytes) through PhoenixView's public getters and puts it on the display. Here it
 * reads them the same way and writes each window's latest frame to a PNG file,
 * window-<view handle>.png, in the folder named by the phoenix.screen.dir setting (default
 * phoenix-screen under the working directory), so a person can look at it.
 */
package cl.mc3d.phoenix.device;

import com.sun.glass.ui.Application;
import com.sun.glass.ui.View;
import com.sun.glass.ui.Window;
import com.sun.glass.ui.phoenix.PhoenixView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Polls the Glass windows every 200 ms and writes a PNG whenever a view's frame changed.
 */
public final class PhoenixDeviceScreen {

    private static final long PERIOD_MILLIS = 200L;

    private final File folder;
    private final Map<Long, byte[]> lastFrames = new HashMap<>();

    public PhoenixDeviceScreen(File folder) {
        this.folder = folder;
    }

    /**
     * Starts the frame writer, then the Phoenix start with the same arguments.
     */
    public static void main(String[] args) throws Exception {
        start();
        cl.mc3d.phoenix.PhoenixMain.main(args);
    }

    /**
     * Starts the writer on a daemon thread and returns it.
     */
    public static PhoenixDeviceScreen start() {
        File folder = new File(System.getProperty("phoenix.screen.dir", "phoenix-screen"));
        PhoenixDeviceScreen screen = new PhoenixDeviceScreen(folder);
        Thread thread = new Thread(screen::run, "Phoenix device screen");
        thread.setDaemon(true);
        thread.start();
        return screen;
    }

    private void run() {
        while (true) {
            try {
                Thread.sleep(PERIOD_MILLIS);
                writeChangedFrames();
            } catch (InterruptedException e) {
                return;
            } catch (Throwable t) {
                System.err.println("[PhoenixScreen] " + t);
            }
        }
    }

    /**
     * The window list belongs to the Glass event thread, so the views are collected there; the
     * pixels are read and written out on this thread.
     */
    void writeChangedFrames() throws Exception {
        Application application = Application.GetApplication();
        if (application == null) {
            return;
        }
        List<PhoenixView> views = new ArrayList<>();
        try {
            Application.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    View view = window.getView();
                    if (view instanceof PhoenixView) {
                        views.add((PhoenixView) view);
                    }
                }
            });
        } catch (IllegalStateException notRunning) {
            return;
        }
        for (PhoenixView view : views) {
            int width = view.getPhoenixPixelWidth();
            int height = view.getPhoenixPixelHeight();
            byte[] pixels = view.getPhoenixPixels();
            if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height * 4) {
                continue;
            }
            long handle = view.getPhoenixHandle();
            if (Arrays.equals(pixels, lastFrames.get(handle))) {
                continue;
            }
            lastFrames.put(handle, pixels);
            write(pixels, width, height, new File(folder, "window-" + handle + ".png"));
        }
    }

    private static void write(byte[] bgraPre, int width, int height, File file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB_PRE);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            int p = i * 4;
            argb[i] = (bgraPre[p + 3] & 0xFF) << 24 | (bgraPre[p + 2] & 0xFF) << 16
                    | (bgraPre[p + 1] & 0xFF) << 8 | (bgraPre[p] & 0xFF);
        }
        image.getRaster().setDataElements(0, 0, width, height, argb);
        Files.createDirectories(file.getParentFile().toPath());
        File partial = new File(file.getParentFile(), file.getName() + ".part");
        ImageIO.write(image, "png", partial);
        Files.move(partial.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }
}
