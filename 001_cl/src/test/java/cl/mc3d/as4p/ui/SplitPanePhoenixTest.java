/*
 * Tests the split pane's divider: an auto-hidden side that starts collapsed and opens to a set
 * ratio on a divider click, a click that collapses and then restores the first side, and a
 * continuous drag that must not count as a click. Each test builds an 800 by 400 pane with two
 * labels and the "falcon" theme. It keeps the pane in a one-element array so later event-thread
 * lambdas can reach it. Between steps it calls flush so that layout updates queued by a click are
 * applied before the next assertions.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import org.junit.jupiter.api.Test;

class SplitPanePhoenixTest {

	/**
	 * The first empty task runs after every event already queued. The second runs after anything
	 * those events queued in turn, so a chained update has finished when this returns. Must be
	 * called off the event thread, where invokeAndWait is allowed.
	 */
	private static void flush() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * A press and a release at the same point (5, 5) on the divider component, with nothing in
	 * between, so the pair carries no pointer movement.
	 */
	private static void clickDivider(SplitPanePhoenix sp) {
		Component d = ((BasicSplitPaneUI) sp.getUI()).getDivider();
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
		d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_DOWN_MASK, 5, 5, 1, false, MouseEvent.BUTTON1));
	}

	private static SplitPanePhoenix build() {
		SplitPanePhoenix sp = new SplitPanePhoenix();
		sp.setLeftComponent(new JLabel("izquierda"));
		sp.setRightComponent(new JLabel("derecha"));
		// The pane is never shown, so this size is what the expected divider locations (770, 600,
		// 400, 300) are measured against.
		sp.setSize(800, 400);
		sp.setTheme("falcon");
		return sp;
	}

	@Test
	void autoHideSideStartsCollapsedAndAClickShowsItAtItsRatio() throws Exception {
		SplitPanePhoenix[] sp = new SplitPanePhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			sp[0] = build();
			sp[0].setAutoHide("derecha");
		});
		flush();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("Right", sp[0].getAutoHideSide());
			assertEquals(770, sp[0].getDividerLocation());
			assertFalse(sp[0].getRightComponent().isVisible());
			clickDivider(sp[0]);
		});
		// The expanded side is checked before the hover monitor's first tick (150 ms).
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(sp[0].getRightComponent().isVisible());
			// At ratio 0.5 the divider sits at 400, half of the 800 px width. The default ratio
			// puts it at 600.
			assertEquals(600, sp[0].getDividerLocation());
			sp[0].setAutoHideVisibleRatio(0.5d);
		});
		// Read in a later event-thread task, so any update queued by the ratio change has run
		// first.
		SwingUtilities.invokeAndWait(() -> assertEquals(400, sp[0].getDividerLocation()));
		// An unknown side name and a ratio of 1.0 are both rejected.
		assertThrows(IllegalArgumentException.class, () -> sp[0].setAutoHide("diagonal"));
		assertThrows(IllegalArgumentException.class, () -> sp[0].setAutoHideVisibleRatio(1.0d));
	}

	@Test
	void dividerClickCollapsesTheFirstSideAndRestoresIt() throws Exception {
		SplitPanePhoenix[] sp = new SplitPanePhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			sp[0] = build();
			// The divider location set here, 300, is what the second click must bring back after
			// the collapse to 0.
			sp[0].setDividerLocation(300);
			clickDivider(sp[0]);
		});
		flush();
		SwingUtilities.invokeAndWait(() -> {
			assertFalse(sp[0].getLeftComponent().isVisible());
			assertEquals(0, sp[0].getDividerLocation());
			clickDivider(sp[0]);
		});
		flush();
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(sp[0].getLeftComponent().isVisible());
			assertEquals(300, sp[0].getDividerLocation());
			assertEquals(new java.awt.Color(3, 18, 28), sp[0].getBackground());
		});
	}

	@Test
	void aContinuousDividerDragIsNotTakenForAClick() throws Exception {
		SplitPanePhoenix[] sp = new SplitPanePhoenix[1];
		SwingUtilities.invokeAndWait(() -> {
			sp[0] = build();
			sp[0].setContinuousLayout(true);
			sp[0].setDividerLocation(300);
			sp[0].doLayout();
			Component d = ((BasicSplitPaneUI) sp[0].getUI()).getDivider();
			int m = InputEvent.BUTTON1_DOWN_MASK;
			// The divider follows the pointer 100 px to the right, so the pointer keeps x = 5 on it.
			d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_PRESSED, 0, m, 5, 5, 305, 5, 1, false, MouseEvent.BUTTON1));
			// The drag moves 100 px. doLayout then moves the divider under the pointer, so the
			// release lands at x = 5 on the divider again.
			d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_DRAGGED, 0, m, 105, 5, 405, 5, 0, false, MouseEvent.BUTTON1));
			sp[0].doLayout();
			d.dispatchEvent(new MouseEvent(d, MouseEvent.MOUSE_RELEASED, 0, m, 5, 5, 405, 5, 1, false, MouseEvent.BUTTON1));
		});
		flush();
		SwingUtilities.invokeAndWait(() -> {
			assertTrue(sp[0].getLeftComponent().isVisible());
			// 300 plus the 100 px drag gives 400, and the left side stays shown, so the drag was
			// not taken for a collapse click.
			assertEquals(400, sp[0].getDividerLocation());
		});
	}
}
