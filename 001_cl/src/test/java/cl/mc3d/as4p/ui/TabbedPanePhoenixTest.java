/*
 * Checks that hover selection is off by default, and that once switched on it waits for its delay
 * before selecting the hovered tab. It also checks that the "falcon" theme colours the background
 * and paints an accent bar under the selected tab. Setup and the hover event run on the event
 * thread, the test sleeps off it so the delay can run out, and a second event-thread task reads
 * the results.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TabbedPanePhoenixTest {

	/**
	 * Lays out the whole tree of containers recursively, so the unshown pane's children have
	 * bounds before it is painted into an image.
	 */
	private static void layout(java.awt.Container c) {
		c.doLayout();
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof java.awt.Container) {
				layout((java.awt.Container) child);
			}
		}
	}

	@Test
	void hoverSelectsAfterItsDelayOnlyWhenOnAndThemePaintsTheAccent() throws Exception {
		TabbedPanePhoenix[] t = new TabbedPanePhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			t[0] = new TabbedPanePhoenix();
			t[0].setTheme("falcon");
			t[0].addTab("Uno", new JLabel("1"));
			t[0].addTab("Dos", new JLabel("2"));
			t[0].setSize(500, 300);
			t[0].doLayout();
			Rectangle r = t[0].getBoundsAt(1);
			MouseEvent over = new MouseEvent(t[0], MouseEvent.MOUSE_MOVED, 0, 0, r.x + 5, r.y + 5, 0, false);
			t[0].dispatchEvent(over);
			// With hover selection still off, the same hover leaves the first tab selected.
			assertEquals(0, t[0].getSelectedIndex());
			t[0].setSelectOnHover(true);
			t[0].setHoverSelectionDelay(50);
			t[0].dispatchEvent(over);
			// Right after the hover, with a 50 ms delay, the selection has not changed yet.
			assertEquals(0, t[0].getSelectedIndex());
		});
		// 300 ms is well past the 50 ms delay. Sleeping here, off the event thread, lets the
		// delay's timer fire.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(1, t[0].getSelectedIndex());
			assertEquals(new Color(3, 18, 28), t[0].getBackground());
			layout(t[0]);
			BufferedImage img = new BufferedImage(500, 300, BufferedImage.TYPE_INT_RGB);
			java.awt.Graphics2D g = img.createGraphics();
			t[0].paint(g);
			g.dispose();
			Rectangle r = t[0].getBoundsAt(1);
			// Selected tab: accent bar along its bottom edge.
			assertEquals(new Color(38, 215, 155).getRGB(), img.getRGB(r.x + r.width / 2, r.y + r.height - 2));
		});
	}
}
