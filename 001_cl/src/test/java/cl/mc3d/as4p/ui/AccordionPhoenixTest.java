/*
 * Tests drive an accordion on the Swing event thread by building three titled items and checking
 * which one is open after header clicks, hover events, orientation changes and animated slides.
 * The helpers reach into the component's children: each child is taken as a container whose first
 * component is the header button, and an item counts as open when its content's parent is visible.
 * The timed test splits its work across several invokeAndWait calls with sleeps between them, so
 * the hover and slide timers can fire on the event thread.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class AccordionPhoenixTest {

	/**
	 * Assumes every direct child is a container whose component 0 is an AbstractButton; any other
	 * child layout throws ClassCastException here.
	 */
	private static List<AbstractButton> headers(AccordionPhoenix a) {
		List<AbstractButton> out = new ArrayList<>();
		for (java.awt.Component item : a.getComponents()) {
			out.add((AbstractButton) ((java.awt.Container) item).getComponent(0));
		}
		return out;
	}

	/**
	 * Reads what is on screen from the visibility of the content's parent, not from the selected
	 * index, so it stays accurate while a slide is running.
	 */
	private static boolean open(AccordionPhoenix a, int i) {
		return a.getItemAt(i).getParent().isVisible();
	}

	/**
	 * Right after this, item 0 is expected to be selected and open.
	 */
	private AccordionPhoenix build() {
		AccordionPhoenix a = new AccordionPhoenix();
		a.setTheme("falcon");
		a.addItem("Uno", new JLabel("1"));
		a.addItem("Dos", new JLabel("2"));
		a.addItem("Tres", new JLabel("3"));
		return a;
	}

	@Test
	void itemsOpenOneAtATimeAndAClickedOpenItemStaysOpen() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AccordionPhoenix a = build();
			assertEquals(List.of("Uno", "Dos", "Tres"), a.getItemTitles());
			assertEquals(0, a.getSelectedIndex());
			assertTrue(open(a, 0));
			headers(a).get(2).doClick();
			assertEquals(2, a.getSelectedIndex());
			assertTrue(open(a, 2));
			assertFalse(open(a, 0));
			// A second click on the header that is already open must not close it.
			headers(a).get(2).doClick();
			assertTrue(open(a, 2));
			assertTrue(headers(a).get(2).isSelected());

			// Horizontal: stacked vertical header text; back to vertical restores the title.
			a.setAccordionOrientation(AccordionPhoenix.HORIZONTAL);
			assertTrue(headers(a).get(1).getText().contains("D<br>o<br>s"));
			a.setAccordionOrientation(AccordionPhoenix.VERTICAL);
			assertEquals("Dos", headers(a).get(1).getText());
		});
	}

	@Test
	void hoverActivatesAfterItsDelayAndSlideClosesThenOpens() throws Exception {
		// A one-element array lets the lambdas share the component across separate invokeAndWait
		// calls, because captured locals must be effectively final.
		AccordionPhoenix[] a = new AccordionPhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			a[0] = build();
			a[0].setActivateOnHover(true);
			a[0].setHoverActivationDelay(40);
			AbstractButton h = headers(a[0]).get(1);
			h.dispatchEvent(new MouseEvent(h, MouseEvent.MOUSE_ENTERED, 0, 0, 5, 5, 0, false));
			// The 40 ms delay has not passed yet, so the selection is still 0.
			assertEquals(0, a[0].getSelectedIndex());
		});
		// Sleeping off the event thread gives the 40 ms hover timer ample time to fire.
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(1, a[0].getSelectedIndex());
			a[0].setAccordionSlideEnabled(true);
			a[0].setAccordionSlideDuration(60);
			a[0].setAccordionSlideSteps(3);
			a[0].setSelectedIndex(2);
			// While the old item slides closed the selection still names it.
			assertEquals(1, a[0].getSelectedIndex());
			assertTrue(headers(a[0]).get(2).isSelected());
		});
		// Far longer than the 60 ms slide, so both the closing and the opening steps should be
		// done.
		Thread.sleep(600);
		SwingUtilities.invokeAndWait(() -> {
			assertEquals(2, a[0].getSelectedIndex());
			assertTrue(open(a[0], 2));
			assertFalse(open(a[0], 1));
			// Fails if the opened item's container still has an explicit preferred size after the
			// slide ends.
			assertNull(a[0].getItemAt(2).getParent().isPreferredSizeSet() ? "pinned" : null);
		});
	}

	@Test
	void aSlideCutShortByAClickOrBySlidesOffLeavesOneOpenItem() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			AccordionPhoenix a = build();
			a.setAccordionSlideEnabled(true);
			// A 5000 ms, 50-step slide keeps running through this whole synchronous block, so
			// every later step happens mid-slide.
			a.setAccordionSlideDuration(5000);
			a.setAccordionSlideSteps(50);
			a.setSelectedIndex(2);
			assertEquals("⌄", ((JLabel) headers(a).get(2).getComponent(0)).getText());
			// A click on the header that is still closing takes that item back.
			headers(a).get(0).doClick();
			assertTrue(headers(a).get(0).isSelected());
			assertFalse(headers(a).get(2).isSelected());
			assertTrue(open(a, 0));
			// Slides switched off while the old item closes: the new item opens at once.
			a.setSelectedIndex(1);
			a.setAccordionSlideEnabled(false);
			assertEquals(1, a.getSelectedIndex());
			assertTrue(open(a, 1));
			assertFalse(open(a, 0));
		});
	}
}
