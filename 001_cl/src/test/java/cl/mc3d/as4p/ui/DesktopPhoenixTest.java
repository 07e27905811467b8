package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DesktopPhoenixTest {

	private static BufferedImage paint(DesktopPhoenix d) {
		// Width and height come from the component; a zero size would make the BufferedImage
		// constructor throw IllegalArgumentException.
		BufferedImage img = new BufferedImage(d.getWidth(), d.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		d.paint(g);
		g.dispose();
		return img;
	}

	@Test
	void themeImageBadgeAndLeftHtmlSurviveRemoveAll(@TempDir Path dir) throws Exception {
		BufferedImage red = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		Graphics2D rg = red.createGraphics();
		rg.setColor(Color.RED);
		rg.fillRect(0, 0, 4, 4);
		rg.dispose();
		File png = dir.resolve("fondo.png").toFile();
		ImageIO.write(red, "png", png);

		SwingUtilities.invokeAndWait(() -> {
			DesktopPhoenix d = new DesktopPhoenix();
			d.setSize(600, 400);
			d.setTheme("redmond", false);
			assertEquals(new Color(136, 182, 217).getRGB(), paint(d).getRGB(300, 0));

			// Badge: 34 px from the left, 86 px above the bottom edge.
			int badgeY = 400 - 86 - 10;
			int plain = paint(d).getRGB(40, badgeY);
			d.setCopyrightText("© Phoenix");
			assertNotEquals(plain, paint(d).getRGB(40, badgeY));

			d.setBackgroundImage(png.toURI().toString());
			// A 4x4 image that colours pixel (300, 200) must have been scaled or repeated across
			// the pane.
			assertEquals(Color.RED.getRGB(), paint(d).getRGB(300, 200));
			d.setBackgroundImage(null);
			assertNotEquals(Color.RED.getRGB(), paint(d).getRGB(300, 200));

			d.setLeftHtmlText("<html><b>Hola</b></html>");
			d.setLeftHtmlBounds(10, 20, 200, 100);
			d.add(new OutputLabelPhoenix("otro"));
			d.removeAll();
			// removeAll drops the added label but keeps the left HTML label.
			assertEquals(1, d.getComponentCount());
			OutputLabelPhoenix left = (OutputLabelPhoenix) d.getComponent(0);
			assertEquals("<html><b>Hola</b></html>", left.getText());
			assertTrue(left.isVisible());
			assertEquals(new java.awt.Rectangle(10, 20, 200, 100), left.getBounds());

			// Blank HTML hides the block.
			d.setLeftHtmlText("  ");
			assertFalse(left.isVisible());
		});
	}
}
