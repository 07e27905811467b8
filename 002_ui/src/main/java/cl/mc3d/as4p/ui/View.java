/*
 * Scroll pane whose two constructors just pass through to JScrollPane.
 */
package cl.mc3d.as4p.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class View extends JScrollPane {


	
	public View() {
		super();		
	}
	
	public View(Component component)
	{
		super(component);
	}

}
