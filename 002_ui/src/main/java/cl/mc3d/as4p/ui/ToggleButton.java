/*
 * Provides a toggle button that registers itself as its own action listener; when it is linked to
 * an InputText, each click opens a file-open dialog and writes the chosen file's path into that
 * field. Theme names pick fixed background and foreground colors, and a PROHIBITED use disables
 * the button.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;
import javax.swing.JToggleButton;

public class ToggleButton extends JToggleButton implements ActionListener {


	private String id = null;
	private DefinitionOptionsUse use;
	private DefinitionOptionsBase base;

	private String theme = null;
	private InputText selectionFile = null;

	public ToggleButton() {
		super();

		// Without this registration actionPerformed would never run and a linked field would never
		// be filled.
		super.addActionListener(this);
	}

	public ToggleButton(String text) {
		super();
		setText(text);
		super.addActionListener(this);
		super.setRolloverEnabled(true); // To enable animation on mouse over !
	}

	public DefinitionOptionsUse getUse() {
		return use;
	}

	/**
	 * Only disables; use must not be null, and other values never re-enable the button.
	 */
	public void setUse(DefinitionOptionsUse use) {
		this.use = use;
		if (use.equals(DefinitionOptionsUse.PROHIBITED))
			setEnabled(false);
	}

	public DefinitionOptionsBase getBase() {
		return base;
	}

	public void setBase(DefinitionOptionsBase base) {
		this.base = base;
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

	/**
	 * Matched case-insensitively; only the first matching branch runs, and a null or unknown name
	 * leaves the current colors.
	 */
	public void setTheme(String theme) {
		this.theme = theme;

		if (theme != null) {

			if (theme.toLowerCase().equals("eggplant")) {
				setBackground(new Color(222, 220, 224));
				setForeground(new Color(102, 88, 116));
			} else if (theme.toLowerCase().equals("le-frog")) {
				setBackground(new Color(255, 240, 201));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("bluesky")) {
				setBackground(new Color(198, 222, 255));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("humanity")) {
				setBackground(new Color(241, 235, 223));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("midnight")) {
				setBackground(new Color(38, 38, 45));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("redmond")) {
				setBackground(new Color(234, 244, 253));
				setForeground(new Color(46, 110, 158));
			}

		}
	}

	public InputText getSelectionFile() {
		return selectionFile;
	}

	public void setSelectionFile(InputText selectionFile) {
		this.selectionFile = selectionFile;
	}

	/**
	 * Does nothing unless setSelectionFile supplied a field; cancelling the dialog leaves the
	 * field's text unchanged.
	 */
	public void actionPerformed(ActionEvent e) {

		if (selectionFile != null) {
			JFileChooser jf = new JFileChooser();

			if (jf.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				selectionFile.setText(jf.getSelectedFile().toString());
		}
	}

}
