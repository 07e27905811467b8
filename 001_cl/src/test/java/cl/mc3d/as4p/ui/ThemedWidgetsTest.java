/*
 * Tests themed widgets. The first test covers colours a named theme sets on a body panel and its
 * titled border, a command button's hover colours, a selected toggle, a text field's opacity and a
 * label's colour and font size. The second covers a radio button's own painted circle, and the
 * third a toggle button that fills a text field from a file chooser. The first two tests run
 * wholly on the event thread. The chooser test needs a real display and answers the modal dialog
 * from a Swing timer.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThemedWidgetsTest {

	@Test
	void themesColourBodyButtonsFieldsAndLabels() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			BodyPhoenix body = new BodyPhoenix();
			body.setBorder(BorderFactory.createTitledBorder("Datos"));
			// The theme is applied after the titled border is set, so it recolours the border's
			// inner line as well as the background.
			body.setTheme("redmond");
			assertEquals(new Color(220, 235, 250), body.getBackground());
			TitledBorder titled = (TitledBorder) body.getBorder();
			assertEquals(new Color(80, 145, 200), ((LineBorder) titled.getBorder()).getLineColor());
			// A chosen line colour survives the theme.
			body.setBorder(new LineBorder(Color.MAGENTA));
			assertEquals(Color.MAGENTA, ((LineBorder) body.getBorder()).getLineColor());

			CommandButtonPhoenix button = new CommandButtonPhoenix("Aceptar");
			button.setTheme("midnight", false);
			assertEquals(new Color(38, 38, 45), button.getBackground());
			// Entering switches to the hover background and exiting restores the theme's base
			// colour.
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
			assertEquals(new Color(60, 60, 70), button.getBackground());
			button.dispatchEvent(new MouseEvent(button, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
			assertEquals(new Color(38, 38, 45), button.getBackground());

			ToggleButtonPhoenix toggle = new ToggleButtonPhoenix("Modo");
			toggle.setTheme("le-frog");
			toggle.setSelected(true);
			assertEquals(new Color(130, 190, 55), toggle.getBackground());

			InputTextPhoenix field = new InputTextPhoenix("x");
			// With no theme the field stays transparent. A named theme makes it opaque with that
			// theme's background.
			field.setTheme(null);
			assertFalse(field.isOpaque());
			field.setTheme("falcon");
			assertTrue(field.isOpaque());
			assertEquals(new Color(3, 18, 28), field.getBackground());

			OutputLabelPhoenix label = new OutputLabelPhoenix("Título");
			label.setTheme("bluesky", true);
			assertEquals(new Color(40, 50, 70), label.getForeground());
			assertEquals(20, label.getFont().getSize());
		});
	}

	@Test
	void radioButtonPaintsOnlyItsOwnCircle() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			RadioButtonPhoenix radio = new RadioButtonPhoenix("");
			radio.setTheme("midnight");
			radio.setSize(40, 30);
			// An ARGB image leaves unpainted pixels at alpha 0, so painted and empty pixels can be
			// told apart.
			BufferedImage img = new BufferedImage(40, 30, BufferedImage.TYPE_INT_ARGB);
			java.awt.Graphics2D g = img.createGraphics();
			radio.paint(g);
			g.dispose();
			// The unselected circle is an outline (8..24, 7..23): its centre stays empty, where
			// a look-and-feel radio icon would paint its face.
			assertEquals(0, img.getRGB(16, 15) >>> 24);
			// x = 8 is the outline's left edge, so that pixel must be painted.
			assertNotEquals(0, img.getRGB(8, 15) >>> 24);
		});
	}

	@Test
	void toggleButtonWritesTheChosenFileIntoItsField(@TempDir Path dir) throws Exception {
		// The test is skipped on a headless runtime, since it shows a real chooser dialog.
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		File chosen = Files.createFile(dir.resolve("datos.txt")).toFile();
		InputTextPhoenix field = new InputTextPhoenix();
		ToggleButtonPhoenix[] button = new ToggleButtonPhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			button[0] = new ToggleButtonPhoenix("Elegir");
			button[0].setSelectionFile(field);
			// Answers the modal chooser as a user would, once it is on screen.
			Timer answer = new Timer(100, null);
			answer.addActionListener(e -> {
				for (Window w : Window.getWindows()) {
					// Only a showing dialog is answered. Its content pane's first child is taken
					// to be the chooser.
					if (w instanceof JDialog && w.isShowing()) {
						JFileChooser chooser = (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
						chooser.setSelectedFile(chosen);
						chooser.approveSelection();
						// Stopping after the answer keeps the timer from acting on any later
						// dialog.
						answer.stop();
					}
				}
			});
			answer.start();
			// If the click opens a modal chooser, doClick returns only once it closes. The modal
			// loop still runs the timer's events meanwhile.
			button[0].doClick();
		});
		// The field is read in a later event-thread task, after the click's handling has finished.
		SwingUtilities.invokeAndWait(() -> assertEquals(chosen.toString(), field.getText()));
	}
}
