/*
 * Checks that, on a faked Android system, an option pane dialog is reshaped to fit a portrait main
 * window. The test appends "-android" to os.version before installing the guard, then builds a
 * 400x700 frame and a non-modal option pane with forty radio buttons. It sleeps so the guard can
 * react before the dialog is measured. The test is skipped without a display, and the finally
 * block restores the property and disposes both windows even after a failure.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

class PhoenixAwtDialogBoundsGuardTest {

	@Test
	void portraitOptionPaneIsFittedToTheMainWindowScrollsAndWidensItsChoices() throws Exception {
		Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display (xvfb-run)");
		String os = System.getProperty("os.version");
		JFrame[] main = new JFrame[1];
		JDialog[] dialog = new JDialog[1];
		JPanel[] choices = new JPanel[1];
		try {
			// The property must be changed before installIfAndroid, the only call in this test
			// that reads it.
			System.setProperty("os.version", os + "-android");
			SwingUtilities.invokeAndWait(() -> {
				main[0] = new JFrame("main");
				main[0].setSize(400, 700);
				PhoenixAwtDialogBoundsGuard.installIfAndroid(main[0]);
				choices[0] = new JPanel(new GridLayout(0, 1));
				ButtonGroup group = new ButtonGroup();
				for (int i = 0; i < 40; i++) {
					JRadioButton rb = new JRadioButton("Opción " + i);
					group.add(rb);
					choices[0].add(rb);
				}
				JOptionPane pane = new JOptionPane(choices[0], JOptionPane.QUESTION_MESSAGE);
				dialog[0] = pane.createDialog(main[0], "Elegir");
				// Non-modal, so setVisible returns instead of blocking the event thread inside
				// this lambda.
				dialog[0].setModal(false);
				dialog[0].setVisible(true);
			});
			// Gives queued window events time to run before measuring.
			Thread.sleep(800);
			SwingUtilities.invokeAndWait(() -> {
				// Portrait: full width minus a 4 px margin each side, 94% of the height minus 8.
				assertEquals(392, dialog[0].getWidth());
				assertEquals(650, dialog[0].getHeight());
				// Placed with the same 4 px margin, so it ends 4 px inside the right edge.
				assertEquals(4, dialog[0].getX());
				// Too tall: the old content, option pane and all, now scrolls.
				assertTrue(dialog[0].getContentPane() instanceof JScrollPane);
				assertSame(dialog[0].getContentPane(), SwingUtilities.getAncestorOfClass(JScrollPane.class, choices[0]));
				// Choice panel width: maxW - 150 = 242, within maxW - 120.
				assertEquals(242, choices[0].getPreferredSize().width);
			});
		} finally {
			// Restored first, so later tests see the real value even if disposing fails.
			System.setProperty("os.version", os);
			SwingUtilities.invokeAndWait(() -> {
				if (dialog[0] != null) dialog[0].dispose();
				if (main[0] != null) main[0].dispose();
			});
		}
	}
}
