/*
 * Button with a fixed font, hand cursor and no focus ring, whose colors come from a named scheme
 * passed to setTheme. setTheme sets the background and foreground and optionally enlarges the font
 * for header use. It also attaches a mouse listener that switches the background to a hover color
 * on enter and back on exit.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

public class CommandButtonPhoenix extends JButton {
	private String id = null;
	static final long serialVersionUID = -3681654295856629607L;
	private String theme = null;

	public CommandButtonPhoenix() {
		super();
	}

	/**
	 * Only this constructor applies the defaults and uses the text as tooltip; the no-argument one
	 * keeps plain JButton defaults.
	 */
	public CommandButtonPhoenix(String text) {
		super(text);

		this.setText(text);
		super.setRolloverEnabled(true);

		super.setRolloverEnabled(true);
		super.setToolTipText(text);

		initDefaults();
	}

	private void initDefaults() {
		this.setFont(new Font("Segoe UI", java.awt.Font.PLAIN, 14));
		this.setFocusPainted(false);
		this.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTheme() {
		return theme;
	}

	public void setTheme(String theme, boolean header) {
		this.theme = theme;

		// A null theme is stored but leaves the current colors and listeners unchanged.
		if (theme == null) {
			return;
		}

		String t = theme.toLowerCase();

		// These start values serve unknown names. Schemes that set only some colors keep them for
		// the rest, such as "bluesky" (background only) or "redmond" (no hover).
		Color bg = new Color(230, 230, 230);
		Color fg = Color.BLACK;
		Color hover = new Color(200, 200, 200);

		switch (t) {

		case "eggplant":
			bg = new Color(222, 220, 224);
			fg = new Color(102, 88, 116);
			hover = new Color(200, 190, 215);
			break;

		case "le-frog":
			bg = new Color(46, 214, 125);
			fg = new Color(2, 28, 22);
			hover = new Color(72, 235, 145);
			break;

		case "bluesky":
			bg = new Color(198, 222, 255);
			break;

		case "humanity":
			bg = new Color(241, 235, 223);
			break;

		case "midnight":
			bg = new Color(38, 38, 45);
			fg = Color.WHITE;
			hover = new Color(60, 60, 70);
			break;

		case "redmond":
			bg = new Color(234, 244, 253);
			fg = new Color(46, 110, 158);
			break;

		case "falcon":
		case "falcon-2026":
			bg = new Color(7, 28, 38);
			fg = new Color(235, 250, 248);
			hover = new Color(10, 52, 62);
			break;
		}
		if(header) {
			// Header buttons get a bold 18-point font derived from the current one, so the family
			// is kept.
			this.setFont(this.getFont().deriveFont(Font.BOLD, 18));
		}

		this.setBackground(bg);
		this.setForeground(fg);

		// bg and hover are reassigned in the switch, so they are not effectively final, and these
		// copies let the anonymous listener capture them.
		Color finalBg = bg;
		Color finalHover = hover;

		this.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent evt) {
				CommandButtonPhoenix.this.setBackground(finalHover);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				CommandButtonPhoenix.this.setBackground(finalBg);
			}
		});
	}
}
