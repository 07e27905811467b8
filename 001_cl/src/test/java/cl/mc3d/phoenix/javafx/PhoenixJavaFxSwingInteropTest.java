package cl.mc3d.phoenix.javafx;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.GraphicsEnvironment;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** Needs a display (xvfb-run): a JFXPanel lives in a shown Swing frame. */
class PhoenixJavaFxSwingInteropTest {

    /**
     * Polls the condition every 50 ms for up to 20 s, then returns the result of one last call. A
     * condition that turns true right at the deadline still passes, and false means it never held.
     */
    private static boolean await(Callable<Boolean> condition) throws Exception {
        long until = System.currentTimeMillis() + 20_000L;
        while (!condition.call() && System.currentTimeMillis() < until) {
            Thread.sleep(50L);
        }
        return condition.call();
    }

    private static void dispatch(JFXPanel panel, java.awt.AWTEvent... events) throws Exception {
        // Runs on the Swing event thread and waits for it, so the events reach the panel in order
        // and before the caller moves on.
        SwingUtilities.invokeAndWait(() -> {
            for (java.awt.AWTEvent event : events) {
                panel.dispatchEvent(event);
            }
        });
    }

    @Test
    void aJfxPanelInASwingFrameShowsItsSceneAndTakesMouseAndKeys() throws Exception {
        // Without a display the test is skipped rather than failed, because a JFrame cannot be
        // shown headless.
        Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        // These properties are set before the first JFXPanel is created, because creating one
        // starts the JavaFX runtime, which reads them when it starts.
        System.setProperty("glass.platform", "Phoenix");
        System.setProperty("prism.order", "phoenix");
        AtomicReference<JFXPanel> panel = new AtomicReference<>();
        // A one-element array, so that the button's action lambda can count presses the test
        // thread then reads.
        int[] presses = new int[1];
        AtomicReference<TextField> field = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("JFXPanel");
            panel.set(new JFXPanel());
            frame.add(panel.get());
            frame.setSize(240, 160);
            frame.setVisible(true);
        });
        Platform.runLater(() -> {
            Button button = new Button("Count");
            button.setOnAction(e -> presses[0]++);
            field.set(new TextField());
            Scene scene = new Scene(new VBox(8, button, field.get()));
            panel.get().setScene(scene);
        });
        JFXPanel host = panel.get();
        // JFXPanel's calls into its Swing interop are woven by the agent with PhoenixJavaFxSwingInteropAspect.
        assertTrue(java.util.Arrays.stream(JFXPanel.class.getDeclaredMethods()).anyMatch(m -> m.getName().contains("_aroundBody")));
        // The panel paints the scene's frame: the button's dark label in its top left corner.
        assertTrue(await(() -> {
            // Paints the panel into an off-screen image on the event thread. It then counts pixels
            // whose blue channel is below 100 in the top-left 60 by 25 area, where the button's
            // label sits.
            BufferedImage shot = new BufferedImage(host.getWidth(), host.getHeight(), BufferedImage.TYPE_INT_RGB);
            SwingUtilities.invokeAndWait(() -> host.paint(shot.getGraphics()));
            int dark = 0;
            for (int y = 0; y < 25; y++) {
                for (int x = 0; x < 60; x++) {
                    dark += (shot.getRGB(x, y) & 0xFF) < 100 ? 1 : 0;
                }
            }
            return dark > 10;
        }), "the scene is painted in the JFXPanel");

        // The first events may come before the embedded scene takes input: click until it does.
        long now = System.currentTimeMillis();
        assertTrue(await(() -> {
            // Sends a press and release of button 1 at (20, 10), inside the button at the top of
            // the VBox. This repeats each await round until the action counter rises.
            dispatch(host,
                    new MouseEvent(host, MouseEvent.MOUSE_PRESSED, now, InputEvent.BUTTON1_DOWN_MASK, 20, 10, 1, false, MouseEvent.BUTTON1),
                    new MouseEvent(host, MouseEvent.MOUSE_RELEASED, now, 0, 20, 10, 1, false, MouseEvent.BUTTON1));
            Thread.sleep(100L);
            return presses[0] > 0;
        }), "the button was pressed");

        // Focus is requested and awaited first, since the key events must reach the TextField.
        Platform.runLater(() -> field.get().requestFocus());
        assertTrue(await(() -> field.get().isFocused()));
        // Pressed, typed and released in that order make one keystroke, and the typed event
        // carries the character that lands in the field.
        dispatch(host,
                new KeyEvent(host, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_H, 'h'),
                new KeyEvent(host, KeyEvent.KEY_TYPED, now, 0, KeyEvent.VK_UNDEFINED, 'h'),
                new KeyEvent(host, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_H, 'h'));
        assertTrue(await(() -> "h".equals(field.get().getText())), "typed text");
    }
}
