/*
 * Loads a JPEG through a guest class that is compiled at test time and loaded by a
 * PhoenixSandboxClassLoader. It checks that the JavaFX image aspect handled the decode once, that
 * the file security aspect still refuses the guest's file read, and that the picture appears in a
 * rendered frame. A handler on the aspect's logger counts the interception messages, the guest's
 * methods are called by reflection, and awaitFrame picks a frame in which both halves of the
 * picture show their colours.
 */
package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cl.mc3d.phoenix.security.PhoenixFileSecurityAspect;
import cl.mc3d.phoenix.security.PhoenixSandboxClassLoader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.tools.ToolProvider;

import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PhoenixJavaFxImageTest {

    /**
     * In the guest source, load builds an Image from raw JPEG bytes. read opens a file and returns
     * either "read" or the class name of whatever was thrown, so a refusal can be checked as text.
     */
    private static final String GUEST = "package guest;\n"
            + "public class Pictures {\n"
            + "    public static Object load(byte[] jpeg) {\n"
            + "        return new javafx.scene.image.Image(new java.io.ByteArrayInputStream(jpeg));\n"
            + "    }\n"
            + "    public static String read(String path) {\n"
            + "        try { new java.io.FileInputStream(path).close(); return \"read\"; } catch (Throwable t) { return t.getClass().getName(); }\n"
            + "    }\n"
            + "}\n";

    /** Held here so the handler stays on the logger the aspect will use. */
    private static final Logger IMAGE_ASPECT_LOG = Logger.getLogger(PhoenixJavaFxImageAspect.class.getName());

    @BeforeAll
    static void startPhoenixPlatform() throws Exception {
        PhoenixFxScreen.start(320, 240);
    }

    /** A guest class compiled into its own folder, loaded the way Phoenix loads a guest. */
    private static Class<?> guest(Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("Pictures.java"), GUEST);
        // The compiler gets the test's own class path so the guest compiles against JavaFX. A
        // return value of 0 means it compiled without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        // The loader reads classes from the temporary folder only, is given
        // PhoenixFileSecurityAspect as its aspect class, and has the test's loader as parent.
        PhoenixSandboxClassLoader loader = new PhoenixSandboxClassLoader("image-test",
                new URL[] {dir.toUri().toURL()}, PhoenixFileSecurityAspect.class, PhoenixJavaFxImageTest.class.getClassLoader());
        return loader.loadClass("guest.Pictures");
    }

    private static byte[] redBlueJpeg() throws Exception {
        // The picture is 80 by 40, red in x 0 to 39 and blue in x 40 to 79. Each half is large
        // enough that its middle keeps a strong colour after lossy JPEG encoding.
        BufferedImage picture = new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = picture.createGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 40, 40);
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(40, 0, 40, 40);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(picture, "jpg", out);
        return out.toByteArray();
    }

    @Test
    void aGuestJpegIsDecodedByTheImageAspectOnceAndShowsInTheFrame(@TempDir Path dir) throws Exception {
        List<String> intercepted = new CopyOnWriteArrayList<>();
        IMAGE_ASPECT_LOG.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                // Only records that mention JPEG interception are kept, so other messages on the
                // aspect's logger leave the count alone.
                if (record.getMessage().contains("JPEG intercepted")) {
                    intercepted.add(record.getMessage());
                }
            }
            @Override public void flush() { }
            @Override public void close() { }
        });
        Class<?> guest = guest(dir);

        Image image = (Image) guest.getMethod("load", byte[].class).invoke(null, (Object) redBlueJpeg());
        assertInstanceOf(WritableImage.class, image);
        assertEquals(1, intercepted.size(), "the guest is woven once");
        // The security aspects keep working beside the JavaFX ones: the guest's file read reaches
        // PhoenixSecurity, which refuses it on the guest's thread (no application is registered).
        Thread.currentThread().setContextClassLoader(guest.getClassLoader());
        assertTrue(((String) guest.getMethod("read", String.class).invoke(null, dir.resolve("Pictures.java").toString()))
                .contains("PhoenixSecurity"));

        PhoenixFxScreen.onFx(() -> {
            ImageView view = new ImageView(image);
            view.relocate(10, 10);
            Stage stage = new Stage();
            stage.setScene(new Scene(new Pane(view), 120, 60));
            stage.show();
            return null;
        });
        // The view sits at (10, 10), so frame point (25, 30) falls at (15, 20) in the red half and
        // (75, 30) falls at (65, 20) in the blue half.
        PhoenixFxScreen.Frame frame = PhoenixFxScreen.awaitFrame(f -> isRed(f.argb(25, 30)) && isBlue(f.argb(75, 30)));
        assertTrue(isRed(frame.argb(25, 30)), Integer.toHexString(frame.argb(25, 30)));
        assertTrue(isBlue(frame.argb(75, 30)), Integer.toHexString(frame.argb(75, 30)));
    }

    private static boolean isRed(int argb) {
        // The bounds of above 200 and below 60 leave room for the colour shifts that JPEG
        // compression adds.
        return (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 60 && (argb & 0xFF) < 60;
    }

    private static boolean isBlue(int argb) {
        return (argb >> 16 & 0xFF) < 60 && (argb >> 8 & 0xFF) < 60 && (argb & 0xFF) > 200;
    }
}
