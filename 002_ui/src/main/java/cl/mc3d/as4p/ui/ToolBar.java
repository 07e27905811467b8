/*
 * Paints a toolbar whose background can be replaced by a vertical two-color gradient chosen by a
 * theme name; setTheme only stores the name, and the gradient appears at the next paint.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JToolBar;

public class ToolBar extends JToolBar {


	private String theme = null;

	public void paintComponent(Graphics g) {

		// Default painting runs first so the gradient fill below covers it.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;

		// With no theme only the default background is painted.
		if (theme != null) {

			if (theme.toLowerCase().equals("eggplant")) {
				// Both points share x = 230 and run from y 0 to the height, so the color changes
				// only from top to bottom.
				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						92, 86, 98), 230, getHeight(),
						new Color(61, 54, 68));
				g2.setPaint(gpPrincipal);
			}

			if (theme.toLowerCase().equals("humanity")) {
				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						208, 144, 66), 230, getHeight(), new Color(
						203, 142, 47));
				g2.setPaint(gpPrincipal);
			}

			if (theme.toLowerCase().equals("le-frog")) {

				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						97, 154, 53), 230, getHeight(), new Color(
						53, 101, 15));
				g2.setPaint(gpPrincipal);
			}

			if (theme.toLowerCase().equals("midnight")) {
				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						68, 68, 78), 230, getHeight(),
						new Color(50, 50, 61));
				g2.setPaint(gpPrincipal);
			}

			if (theme.toLowerCase().equals("ui-darkness")) {
				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						76, 76, 76), 230, getHeight(), new Color(57, 57,
						57));
				g2.setPaint(gpPrincipal);
			}

			if (theme.toLowerCase().equals("redmond")) {
				GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(
						136, 182, 217), 230, getHeight(), new Color(102,
						162, 207));
				g2.setPaint(gpPrincipal);
			}

			// Reached for any non-null theme; a name that matches no branch fills with the paint
			// the graphics context already holds.
			g2.fillRect(0, 0, getWidth(), getHeight());
		}

	}

	public String getTheme() {
		return theme;
	}

	/**
	 * Does not repaint; the new theme shows on the next paint.
	 */
	public void setTheme(String theme) {
		this.theme = theme;
	}

}
