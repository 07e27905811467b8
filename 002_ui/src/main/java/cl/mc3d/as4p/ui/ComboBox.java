package cl.mc3d.as4p.ui;

import javax.swing.JComboBox;

/**
 * Combo box of text items, as Time's hour, minute and second pickers use it.
 */
public class ComboBox extends JComboBox<String> {
	static final long serialVersionUID = 1L;
}
