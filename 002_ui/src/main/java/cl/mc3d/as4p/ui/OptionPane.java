/*
 * A JOptionPane subclass that adds nothing to it.
 */
package cl.mc3d.as4p.ui;

import javax.swing.JOptionPane;

public class OptionPane extends JOptionPane {
}
