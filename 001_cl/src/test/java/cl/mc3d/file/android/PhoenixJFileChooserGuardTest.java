/*
 * Checks that on the Android runtime a JFileChooser shown by guest code gets a button that picks
 * through the device, then approves the chooser with a local result. Opened files and folders are
 * copied into the import directory, and a saved name points into the export directory. A cancelled
 * pick leaves the chooser open and unchanged, and the fitted dialog keeps bounds the user sets.
 * Setup sets two system properties, shows an owner frame and installs the guard once. Each pick
 * writes the device user's answer into pick.txt before pressing the button.
 */
package cl.mc3d.file.android;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A guest's JFileChooser on the Android runtime picks through the stand-in device's picker
 * (needs a display: run under xvfb-run).
 */
class PhoenixJFileChooserGuardTest {

    /**
     * The file the device reads as the user's pick. Present holds a path or name, absent means the
     * user cancelled.
     */
    private static final Path PICK = Path.of(System.getenv().getOrDefault("PHOENIX_DEVICE_DIR",
            System.getProperty("java.io.tmpdir") + "/phoenix-device"), "pick.txt");

    /**
     * Shared by every test as the device's file home, since it is static.
     */
    @TempDir
    static Path home;

    /**
     * The frame that owns every chooser. awaitButton skips it when scanning windows.
     */
    private static JFrame owner;

    @BeforeAll
    static void androidDesktop() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
        // Both properties are set before the guard is installed.
        System.setProperty("phoenix.filechooser.android", "true");
        System.setProperty("phoenix.files.home", home.toString());
        SwingUtilities.invokeAndWait(() -> {
            owner = new JFrame("Phoenix");
            owner.setSize(300, 200);
            owner.setVisible(true);
            // Installed on the event thread, once the owner frame is showing.
            PhoenixJFileChooserGuard.installIfAndroid(owner);
        });
    }

    @Test
    void openFileIsApprovedWithACopyInTheImportFolder() throws Exception {
        Path picked = Files.writeString(home.resolve("notes.txt"), "hola");
        JFileChooser chooser = new JFileChooser();
        assertEquals(JFileChooser.APPROVE_OPTION, pick(chooser, JFileChooser.OPEN_DIALOG, "Seleccionar desde Android", picked.toString()));
        File selected = chooser.getSelectedFile();
        // The parent is the import directory, not home, so the chooser got a copy rather than the
        // picked file itself.
        assertEquals(PhoenixFileChooserBridge.getImportDirectory(), selected.getParentFile());
        assertEquals("hola", Files.readString(selected.toPath()));
    }

    @Test
    void saveFileIsApprovedWithTheTypedNameInTheExportFolder() throws Exception {
        JFileChooser chooser = new JFileChooser();
        // The preset name is replaced by the name typed on the device, placed in the export
        // directory.
        chooser.setSelectedFile(new File("draft.txt"));
        assertEquals(JFileChooser.APPROVE_OPTION, pick(chooser, JFileChooser.SAVE_DIALOG, "Guardar vía Android", "report.txt"));
        assertEquals(new File(PhoenixFileChooserBridge.getExportDirectory(), "report.txt"), chooser.getSelectedFile());
    }

    @Test
    void openDirectoryIsApprovedWithACopyOfTheTree() throws Exception {
        // A nested folder, so the copy must keep its tree: 2024/a.jpg under the selected folder.
        Path photos = Files.createDirectories(home.resolve("photos/2024"));
        Files.writeString(photos.resolve("a.jpg"), "jpg");
        JFileChooser chooser = new JFileChooser();
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        assertEquals(JFileChooser.APPROVE_OPTION, pick(chooser, JFileChooser.OPEN_DIALOG, "Seleccionar carpeta Android", home.resolve("photos").toString()));
        File selected = chooser.getSelectedFile();
        assertEquals(PhoenixFileChooserBridge.getImportDirectory(), selected.getParentFile());
        assertEquals("jpg", Files.readString(selected.toPath().resolve("2024/a.jpg")));
    }

    @Test
    void aCancelledPickLeavesTheChooserAsItWas() throws Exception {
        JFileChooser chooser = new JFileChooser();
        assertEquals(JFileChooser.CANCEL_OPTION, pick(chooser, JFileChooser.OPEN_DIALOG, "Seleccionar desde Android", null));
        assertNull(chooser.getSelectedFile());
    }

    @Test
    void theUserCanResizeAndMoveTheFittedChooser() throws Exception {
        JFileChooser chooser = new JFileChooser();
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // showOpenDialog blocks until the dialog closes, so it is started with invokeLater and its
        // result arrives through the future.
        SwingUtilities.invokeLater(() -> result.complete(chooser.showOpenDialog(owner)));
        Window dialog = SwingUtilities.getWindowAncestor(awaitButton("Seleccionar desde Android"));
        // Gives the guard time to fit the dialog before it is moved.
        Thread.sleep(500L);
        AtomicReference<java.awt.Rectangle> moved = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            java.awt.Rectangle r = dialog.getBounds();
            // Moved by (5, 3) and shrunk by 40 by 10 px.
            moved.set(new java.awt.Rectangle(r.x + 5, r.y + 3, r.width - 40, r.height - 10));
            dialog.setBounds(moved.get());
        });
        // Waits so any later refit would already have happened before the bounds are read back.
        Thread.sleep(500L);
        AtomicReference<java.awt.Rectangle> shown = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> shown.set(dialog.getBounds()));
        SwingUtilities.invokeAndWait(chooser::cancelSelection);
        assertEquals(JFileChooser.CANCEL_OPTION, result.get(10, TimeUnit.SECONDS));
        assertEquals(moved.get(), shown.get());
    }

    /**
     * Shows the chooser, presses its Android button with the device user's answer (null: the user
     * cancels) and returns the chooser's result. After a cancelled pick the chooser must still be
     * open once the pressed button is back; it is then cancelled here.
     */
    private static int pick(JFileChooser chooser, int type, String buttonText, String answer) throws Exception {
        // A null answer deletes the pick file, so the device reports a cancel.
        if (answer == null) {
            Files.deleteIfExists(PICK);
        } else {
            Files.createDirectories(PICK.getParent());
            Files.writeString(PICK, answer + "\n");
        }
        CompletableFuture<Integer> result = new CompletableFuture<>();
        // The dialog blocks until closed, so it is shown with invokeLater. The future carries
        // APPROVE_OPTION or CANCEL_OPTION back.
        SwingUtilities.invokeLater(() -> result.complete(type == JFileChooser.SAVE_DIALOG
                ? chooser.showSaveDialog(owner) : chooser.showOpenDialog(owner)));
        JButton button = awaitButton(buttonText);
        SwingUtilities.invokeAndWait(button::doClick);
        if (answer == null) {
            long until = System.currentTimeMillis() + 10000L;
            // The pressed button is taken to be disabled while the pick runs. Waits up to 10 s for
            // it to come back.
            while (!button.isEnabled() && System.currentTimeMillis() < until) {
                Thread.sleep(20L);
            }
            // After the cancel the chooser's window must still be showing with its button enabled,
            // before the test cancels it itself.
            SwingUtilities.invokeAndWait(() -> assertTrue(button.isEnabled() && SwingUtilities.getWindowAncestor(chooser).isShowing()));
            SwingUtilities.invokeAndWait(chooser::cancelSelection);
        }
        // Waits at most 10 s for the chooser to close.
        return result.get(10, TimeUnit.SECONDS);
    }

    /**
     * Polls every 20 ms for up to 10 s, scanning every showing window except the owner on the
     * event thread. compareAndSet keeps the first match, and the assertion fails if none was
     * found.
     */
    private static JButton awaitButton(String text) throws Exception {
        AtomicReference<JButton> found = new AtomicReference<>();
        long until = System.currentTimeMillis() + 10000L;
        while (found.get() == null && System.currentTimeMillis() < until) {
            Thread.sleep(20L);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    if (window != owner && window.isShowing()) {
                        found.compareAndSet(null, find(window, text));
                    }
                }
            });
        }
        assertTrue(found.get() != null, "no enabled button " + text);
        return found.get();
    }

    private static JButton find(Component component, String text) {
        // Only an enabled, showing button with exactly this text matches. The search is
        // depth-first and returns the first match.
        if (component instanceof JButton && text.equals(((JButton) component).getText()) && component.isShowing() && component.isEnabled()) {
            return (JButton) component;
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                JButton button = find(child, text);
                if (button != null) {
                    return button;
                }
            }
        }
        return null;
    }
}
