/*
 * A label that takes its colours from a theme name, compared case-insensitively. When the header
 * flag is set, it also gets a bold 20-point font. A null theme resets only the foreground colour.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JLabel;

public class OutputLabelPhoenix extends JLabel{

	private String theme = null;

	public OutputLabelPhoenix(){
		super();
	}
	public OutputLabelPhoenix(String text){
		super(text);
	}
	public OutputLabelPhoenix(String text, int position){
		super(text,position);
	}

	public String getTheme() {
		return theme;
	}
	/**
	 * The background colour set here only shows if the label has been made opaque, since labels
	 * are transparent by default. The header font is applied only when the theme is non-null. With
	 * a null theme, the font and background are left unchanged, so values from an earlier theme
	 * remain.
	 */
	public void setTheme(String theme, boolean header) {
		this.theme = theme;
		if (theme != null) {
			if (header){
				setFont(new java.awt.Font("Tahoma", java.awt.Font.BOLD, 20));
			}
			switch(theme.toLowerCase()){

			case "eggplant":
				setForeground(Color.LIGHT_GRAY);
				setBackground(new Color(92,86,98));
				break;

			case "humanity":
				setForeground(Color.BLACK);
				setBackground(new Color(241,235,223));
				break;

			case "le-frog":
				setForeground(new Color(220,250,235));
				setBackground(new Color(6,45,38));
				break;

			case "midnight":
				setForeground(Color.LIGHT_GRAY);
				setBackground(new Color(38,38,45));
				break;

			case "redmond":
				setForeground(new Color(46,110,158));
				setBackground(new Color(234,244,253));
				break;

			case "bluesky":
				setForeground(new Color(40,50,70));
				setBackground(new Color(185,215,245));
				break;

			case "ui-darkness":
				setForeground(Color.WHITE);
				setBackground(new Color(57,57,57));
				break;

			case "falcon":
			case "falcon-2026":
				setForeground(new Color(235,250,248));
				setBackground(new Color(3,18,28));
				break;

			default:
				setForeground(Color.BLACK);
				setBackground(Color.LIGHT_GRAY);
				break;
			}
		}else {
			setForeground(Color.BLACK);
		}
	}
}
