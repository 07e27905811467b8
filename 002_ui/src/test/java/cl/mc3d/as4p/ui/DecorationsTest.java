/*
 * Checks the themed Swing decorations by painting them into an image and sampling one pixel. It
 * also checks menu hover opacity, icon scaling, `WayPoint`, viewport views and the grid layout.
 * All component work runs on the event dispatch thread through `invokeAndWait`. That call wraps an
 * assertion error in an `InvocationTargetException`, which the `throws` clause passes on, so the
 * test still fails.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class DecorationsTest {

	/** Paints the component and tells whether the pixel at (100, y) is near the colour. */
	private static boolean paintsNear(JComponent c, Consumer<JComponent> setUp, int y, Color expected) {
		// The size must be set before painting. The image has the same 200x40 size, so (100, y) is
		// the middle column.
		c.setSize(200, 40);
		setUp.accept(c);
		BufferedImage img = new BufferedImage(200, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		c.paint(g);
		g.dispose();
		Color got = new Color(img.getRGB(100, y));
		// Each channel may differ by up to 2 from the expected colour.
		return Math.abs(got.getRed() - expected.getRed()) <= 2 && Math.abs(got.getGreen() - expected.getGreen()) <= 2
				&& Math.abs(got.getBlue() - expected.getBlue()) <= 2;
	}

	@Test
	void themedBarsAndSummaryPaintTheirGradient() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Color redmondTop = new Color(136, 182, 217);
			// Row 0 is the top of the gradient. The redmond theme must give the same top colour on
			// `MenuBar`, `ToolBar` and `Pleca`.
			assertTrue(paintsNear(new MenuBar(), c -> ((MenuBar) c).setTheme("redmond"), 0, redmondTop));
			assertTrue(paintsNear(new ToolBar(), c -> ((ToolBar) c).setTheme("redmond"), 0, redmondTop));
			// Summary: the gradient box under a 1 px black outline.
			assertTrue(paintsNear(new Summary("Resumen"), c -> ((Summary) c).setTheme("eggplant"), 1, new Color(92, 86, 98)));
			assertTrue(paintsNear(new Pleca("Pleca"), c -> ((Pleca) c).setTheme("redmond"), 0, redmondTop));
			// A `Summary` built without text still takes text later; it goes into its first child,
			// an `OutputLabel`.
			Summary empty = new Summary();
			empty.setText("Resumen");
			assertEquals("Resumen", ((OutputLabel) empty.getComponent(0)).getText());
		});
	}

	@Test
	void menusIconsWayPointAndContainersDoTheirPart() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			Menu menu = new Menu("Archivo");
			menu.setTheme("eggplant");
			// Entering the menu makes it opaque and exiting reverts it. `MenuItem` is expected to
			// stay opaque after exit.
			menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_ENTERED, 0, 0, 1, 1, 0, false));
			assertTrue(menu.isOpaque());
			menu.dispatchEvent(new MouseEvent(menu, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
			assertFalse(menu.isOpaque());

			MenuItem item = new MenuItem("Salir");
			item.dispatchEvent(new MouseEvent(item, MouseEvent.MOUSE_EXITED, 0, 0, 1, 1, 0, false));
			assertTrue(item.isOpaque());

			// 64 px image on a 1280 px screen: scaled by 1280 / 1920.
			try {
				Icon icon = new Icon();
				ImageIcon scaled = icon.getImage(DecorationsTest.class.getResource("punto.png").toString(), new Dimension(1280, 720));
				// Worked: 64 × 1280 / 1920 = 42.67, which is expected as 43. Both the returned
				// icon and the `Icon` itself must report that width.
				assertEquals(43, scaled.getIconWidth());
				assertEquals(43, icon.getIconWidth());
			} catch (Exception e) {
				// Reports the checked exception as a test failure, with the exception as cause.
				fail(e);
			}

			WayPoint wayPoint = new WayPoint("punto.png");
			// `WayPoint` keeps its 64 px image unscaled.
			assertEquals(64, wayPoint.getIcon().getIconWidth());

			JPanel view = new JPanel();
			// `View` and `ScrollPane` must both place the given component as their viewport's
			// view.
			assertSame(view, new View(view).getViewport().getView());
			assertSame(view, new ScrollPane(view).getViewport().getView());
			GridPane grid = new GridPane();
			grid.setTheme("midnight");
			grid.setColumns(2);
			grid.setRows(0);
			JPanel cells = new JPanel(grid);
			for (int i = 0; i < 4; i++) {
				cells.add(new OutputLabel("c" + i));
			}
			cells.setSize(200, 100);
			cells.doLayout();
			// Two columns with rows 0 put the four labels in a 2x2 grid. In 200x100 each cell is
			// 100x50, so cell 1 starts at x 100 and cell 2 at y 50.
			assertEquals(100, cells.getComponent(1).getX());
			assertEquals(50, cells.getComponent(2).getY());
		});
	}
}
