/*
 * Checks a themed Tree. The "midnight" theme sets its background, and a mouse move over a row
 * stores that row's path in the "hoverPath" client property. The cell renderer draws the hovered
 * row in the hover colour and other rows in the normal text colour, and shows each node's image as
 * its icon. A mouse exit clears the stored path.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TreeTest {

	@Test
	void hoveredRowTakesTheThemeHoverColoursAndNodesShowTheirIcon() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			BufferedImage icon = new BufferedImage(12, 12, BufferedImage.TYPE_INT_ARGB);
			VDMutableTreeNode root = new VDMutableTreeNode("raiz", icon);
			root.add(new VDMutableTreeNode("hoja", icon));
			Tree tree = new Tree(root);
			tree.setTheme("midnight");
			tree.setSize(200, 100);
			assertEquals(new Color(0x1A1A1F), tree.getBackground());

			Rectangle row1 = tree.getRowBounds(1);
			// The point sits 2 px inside row 1, the child node, so the hover is on that row.
			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, row1.x + 2, row1.y + 2, 0, false));
			assertEquals(tree.getPathForRow(1), tree.getClientProperty("hoverPath"));

			JLabel hovered = render(tree, 1);
			assertEquals(new Color(255, 140, 0), hovered.getForeground());
			assertSame(icon, ((ImageIcon) hovered.getIcon()).getImage());
			// The root row is not hovered and keeps the theme's normal foreground.
			assertEquals(new Color(0xE6E6E6), render(tree, 0).getForeground());

			tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_EXITED, 0, 0, 0, 0, 0, false));
			assertNull(tree.getClientProperty("hoverPath"));
		});
	}

	/**
	 * Calls the renderer directly with selected and focused false and expanded true. Only row 0
	 * (the root, which has a child) is passed as a non-leaf. The cast assumes the renderer returns
	 * a label.
	 */
	private static JLabel render(Tree tree, int row) {
		Object node = tree.getPathForRow(row).getLastPathComponent();
		return (JLabel) tree.getCellRenderer().getTreeCellRendererComponent(tree, node, false, true, row > 0, row, false);
	}
}
