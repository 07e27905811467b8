/*
 * Icon-only button with transparent content area and hand cursor, loading its icon from the
 * class-relative resource path passed as text.
 */
package cl.mc3d.as4p.ui;

import java.awt.Cursor;

import javax.swing.ImageIcon;
import javax.swing.JButton;

public class WayPoint extends JButton
{

	public WayPoint(String text)
	{
		setContentAreaFilled(false);
		
		setIcon(new ImageIcon(getClass().getResource(text)));
		
		setCursor(new Cursor(Cursor.HAND_CURSOR)); 
	}
	
}
