/*
 * Panel that paints itself in one of several named color schemes and restyles whatever border it
 * is given to match. setTheme picks background, foreground and border colors, applies the first
 * two to the panel, then rebuilds the border from the last one a caller passed to setBorder. The
 * setBorder override keeps that caller border untouched in originalBorder and installs a themed
 * copy. Each theme change therefore starts again from the caller's border and not from an earlier
 * themed copy. The applyingBorder flag is raised only around the direct super.setBorder calls.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;

public class BodyPhoenix extends JPanel {

	/**
	 * A null theme means no named scheme, and applyThemeToBorder then leaves borders as given.
	 */
	private String theme = null;
	private Color themeBackground = null;
	private Color themeForeground = null;
	private Color themeBorderColor = null;
	/**
	 * Last border passed in by a caller, never the themed copy; reapplyStoredBorder rebuilds from
	 * it.
	 */
	private Border originalBorder = null;

	/**
	 * While true, any call reaching the setBorder override passes the border straight through
	 * without replacing originalBorder.
	 */
	private boolean applyingBorder = false;

	public BodyPhoenix() {
		super();
	}

	public BodyPhoenix(LayoutManager layout) {
		super(layout);
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme) {
		this.theme = theme;
		if (theme == null) {
			// Sin tema: se usan los colores del Look and Feel actual
			themeBackground = UIManager.getColor("Panel.background");
			themeForeground = UIManager.getColor("Panel.foreground");
			themeBorderColor = UIManager.getColor("Component.borderColor");

			if (themeBackground != null) {
				this.setBackground(themeBackground);
			}
			if (themeForeground != null) {
				this.setForeground(themeForeground);
			}

			reapplyStoredBorder();
			revalidate();
			repaint();
			return;
		}

		// Names match case-insensitively, so "Midnight" and "midnight" pick the same colors, and
		// any unknown name falls to the default branch.
		switch (theme.toLowerCase()) {

		case "eggplant":
			themeBackground = new Color(202, 192, 224);
			themeForeground = new Color(85, 70, 115);
			themeBorderColor = new Color(120, 95, 160);
			break;

		case "le-frog":
			themeBackground = new Color(141, 199, 63);
			themeForeground = new Color(28, 33, 20);
			themeBorderColor = new Color(70, 130, 40);
			break;

		case "bluesky":
			themeBackground = new Color(185, 215, 245);
			themeForeground = new Color(40, 50, 70);
			themeBorderColor = new Color(70, 130, 190);
			break;

		case "humanity":
			themeBackground = new Color(245, 235, 220);
			themeForeground = new Color(85, 65, 50);
			themeBorderColor = new Color(170, 125, 80);
			break;

		case "midnight":
			themeBackground = new Color(45, 45, 55);
			themeForeground = new Color(210, 210, 210);
			themeBorderColor = new Color(90, 90, 110);
			break;

		case "redmond":
			themeBackground = new Color(220, 235, 250);
			themeForeground = new Color(20, 90, 140);
			themeBorderColor = new Color(80, 145, 200);
			break;

		case "falcon":
		case "falcon-2026":
			themeBackground = new Color(3, 18, 28);
			themeForeground = new Color(235, 250, 248);
			themeBorderColor = new Color(155, 180, 190);
			break;

		default:
			themeBackground = Color.LIGHT_GRAY;
			themeForeground = Color.BLACK;
			themeBorderColor = Color.GRAY;
			break;
		}

		this.setBackground(themeBackground);
		this.setForeground(themeForeground);

		// The themed border captured the previous colors, so it must be rebuilt after they change.
		reapplyStoredBorder();

		revalidate();
		repaint();
	}

	@Override
	public void setBorder(Border border) {
		if (applyingBorder) {
			super.setBorder(border);
			return;
		}

		originalBorder = border;

		Border themedBorder = applyThemeToBorder(border);

		// The finally block clears the flag even if super.setBorder throws, so later setBorder
		// calls still record originalBorder.
		applyingBorder = true;
		try {
			super.setBorder(themedBorder);
		} finally {
			applyingBorder = false;
		}
	}

	private void reapplyStoredBorder() {
		if (originalBorder == null) {
			return;
		}

		Border themedBorder = applyThemeToBorder(originalBorder);

		applyingBorder = true;
		try {
			super.setBorder(themedBorder);
		} finally {
			applyingBorder = false;
		}
	}

	/**
	 * Returns new border objects for the kinds it knows and the same object for all others. A
	 * compound border is split and each half is themed recursively, so nested compounds and titled
	 * borders inside them are handled too.
	 */
	private Border applyThemeToBorder(Border border) {
		if (border == null) {
			return null;
		}

		// This also covers a null theme and a look and feel that lacked these colors: no theming
		// is attempted.
		if (theme == null || themeForeground == null || themeBorderColor == null) {
			return border;
		}

		if (border instanceof TitledBorder) {
			return applyThemeToTitledBorder((TitledBorder) border);
		}

		if (border instanceof CompoundBorder) {
			CompoundBorder compound = (CompoundBorder) border;

			Border outside = applyThemeToBorder(compound.getOutsideBorder());
			Border inside = applyThemeToBorder(compound.getInsideBorder());

			return BorderFactory.createCompoundBorder(outside, inside);
		}

		if (border instanceof EmptyBorder) {
			// EmptyBorder normalmente no tiene color propio. Solo sirve para padding.
			return border;
		}

		if (border instanceof LineBorder) {
			return applyThemeToLineBorder((LineBorder) border);
		}

		// Bordes desconocidos (por ejemplo EtchedBorder, SoftBevelBorder, etc.).
		return border;
	}

	/**
	 * Only colors that look like defaults are swapped. For example, under "midnight" a 2-pixel
	 * Color.BLACK line becomes a 2-pixel line in themeBorderColor, while a line in any other
	 * custom color keeps it. Thickness and rounded corners are copied.
	 */
	private Border applyThemeToLineBorder(LineBorder line) {
		Color currentColor = line.getLineColor();

		boolean looksLikeDefaultColor = currentColor == null || currentColor.equals(Color.BLACK)
				|| currentColor.equals(Color.GRAY) || currentColor.equals(Color.LIGHT_GRAY)
				|| currentColor.equals(UIManager.getColor("controlDkShadow"))
				|| currentColor.equals(UIManager.getColor("controlShadow"))
				|| currentColor.equals(UIManager.getColor("Separator.foreground"))
				|| currentColor.equals(UIManager.getColor("Component.borderColor"));

		Color colorToUse = looksLikeDefaultColor ? themeBorderColor : currentColor;

		return BorderFactory.createLineBorder(colorToUse, line.getThickness(), line.getRoundedCorners());
	}

	/**
	 * The inner border becomes a 1-pixel line in the theme border color when it is null or its
	 * class name contains etched, borderuiresource or abstractborder, ignoring case. Otherwise it
	 * is themed recursively. Title justification and position are copied.
	 */
	private Border applyThemeToTitledBorder(TitledBorder old) {
		String title = old.getTitle();
		Border inner = old.getBorder();

		boolean defaultInnerBorder = inner == null || inner.getClass().getName().toLowerCase().contains("etched")
				|| inner.getClass().getName().toLowerCase().contains("borderuiresource")
				|| inner.getClass().getName().toLowerCase().contains("abstractborder");

		if (defaultInnerBorder) {
			inner = BorderFactory.createLineBorder(themeBorderColor, 1);
		} else {
			inner = applyThemeToBorder(inner);
		}

		TitledBorder titled = BorderFactory.createTitledBorder(inner, title, old.getTitleJustification(),
				old.getTitlePosition());

		Color currentTitleColor = old.getTitleColor();

		// Title colors that match these defaults take the theme foreground, and any other color is
		// kept.
		boolean titleLooksDefault = currentTitleColor == null || currentTitleColor.equals(Color.BLACK)
				|| currentTitleColor.equals(Color.GRAY) || currentTitleColor.equals(UIManager.getColor("Label.foreground"))
				|| currentTitleColor.equals(UIManager.getColor("TitledBorder.titleColor"));

		if (titleLooksDefault) {
			titled.setTitleColor(themeForeground);
		} else {
			titled.setTitleColor(currentTitleColor);
		}

		// The title font is always made bold, and a fixed bold 13-point font is used when none is
		// set. Rebuilding starts from originalBorder, so repeated theme changes do not stack.
		Font titleFont = old.getTitleFont();
		if (titleFont != null) {
			titled.setTitleFont(titleFont.deriveFont(Font.BOLD));
		} else {
			titled.setTitleFont(new Font("Segoe UI", Font.BOLD, 13));
		}

		return titled;
	}

	/**
	 * These return the colors from the last setTheme call. They are null before any call, and
	 * after setTheme(null) for any color the look and feel does not define.
	 */
	public Color getThemeBackground() {
		return themeBackground;
	}

	public Color getThemeForeground() {
		return themeForeground;
	}

	public Color getThemeBorderColor() {
		return themeBorderColor;
	}
}
