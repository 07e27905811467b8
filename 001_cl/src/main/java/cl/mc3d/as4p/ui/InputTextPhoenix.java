/*
 * A text field that stays transparent until a theme is applied. setTheme then sets the text,
 * background, caret and selection colours from the theme name, which is compared
 * case-insensitively. Unknown themes get the same colours as a null theme.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;

import javax.swing.JTextField;

public class InputTextPhoenix extends JTextField{

	private String id = null;
	private String theme = null;

	/**
	 * Every constructor leaves the field non-opaque, so its background is not painted until
	 * setTheme switches opacity on.
	 */
	public InputTextPhoenix(){
		super();
		setOpaque(false);
	}
	public InputTextPhoenix(String text){
		super(text);
		setOpaque(false);
	}
	public InputTextPhoenix(int size){
		super(size);
		setColumns(size);
		setOpaque(false);
	}
	public InputTextPhoenix(String text, int size){
		super(text);
		setColumns(size);
		setOpaque(false);
	}

	public String getTheme() {
		return theme;
	}
	/**
	 * The header argument does not change anything here. A null theme sets the default colours but
	 * returns before setOpaque, so opacity stays as it was, for example false straight after
	 * construction. Any non-null theme, including an unknown one, ends with the field opaque.
	 */
	public void setTheme(String theme, boolean header) {
		this.theme = theme;
		if (theme == null){
			setForeground(Color.BLACK);
			setBackground(Color.WHITE);
			setCaretColor(Color.BLACK);
			setSelectionColor(new Color(180,200,240));
			setSelectedTextColor(Color.BLACK);
			return;
		}
		switch(theme.toLowerCase()){
		case "eggplant":
			setForeground(new Color(102,88,116));
			setBackground(new Color(222,220,224));
			setCaretColor(new Color(102,88,116));
			setSelectionColor(new Color(200,190,215));
			setSelectedTextColor(Color.BLACK);
			break;
		case "humanity":
			setForeground(Color.BLACK);
			setBackground(new Color(241,235,223));
			setCaretColor(Color.BLACK);
			setSelectionColor(new Color(230,205,170));
			setSelectedTextColor(Color.BLACK);
			break;
		case "le-frog":
			setForeground(new Color(220,250,235));
			setBackground(new Color(6,45,38));
			setCaretColor(new Color(220,250,235));
			setSelectionColor(new Color(46,214,125));
			setSelectedTextColor(new Color(2,28,22));
			break;
		case "midnight":
			setForeground(Color.WHITE);
			setBackground(new Color(38,38,45));
			setCaretColor(Color.WHITE);
			setSelectionColor(new Color(90,90,110));
			setSelectedTextColor(Color.ORANGE);
			break;
		case "redmond":
			setForeground(new Color(46,110,158));
			setBackground(new Color(234,244,253));
			setCaretColor(new Color(46,110,158));
			setSelectionColor(new Color(251,236,136));
			setSelectedTextColor(new Color(46,110,158));
			break;
		case "bluesky":
			setForeground(new Color(24,48,72));
			setBackground(new Color(226,239,252));
			setCaretColor(new Color(24,48,72));
			setSelectionColor(new Color(64,142,210));
			setSelectedTextColor(Color.WHITE);
			break;
		case "ui-darkness":
			setForeground(Color.WHITE);
			setBackground(new Color(57,57,57));
			setCaretColor(Color.WHITE);
			setSelectionColor(new Color(95,95,95));
			setSelectedTextColor(Color.WHITE);
			break;
		case "falcon":
		case "falcon-2026":
			setForeground(new Color(235,250,248));
			setBackground(new Color(3,18,28));
			setCaretColor(new Color(235,250,248));
			setSelectionColor(new Color(20,135,110));
			setSelectedTextColor(Color.WHITE);
			break;
		default:
			setForeground(Color.BLACK);
			setBackground(Color.WHITE);
			setCaretColor(Color.BLACK);
			setSelectionColor(new Color(180,200,240));
			setSelectedTextColor(Color.BLACK);
			break;
		}
		setOpaque(true);
	}
	/**
	 * Shorthand for callers that have no header flag, for example a call with only the theme name.
	 */
	public void setTheme(String theme) {
		setTheme(theme, false);
	}
	/**
	 * Plain identifier stored with the field and returned unchanged, with no effect on appearance.
	 */
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
}
