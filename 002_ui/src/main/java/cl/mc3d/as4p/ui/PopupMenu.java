/*
 * A JPopupMenu subclass whose constructors only pass through; text becomes the popup's label.
 */
package cl.mc3d.as4p.ui;

import javax.swing.JPopupMenu;

public class PopupMenu extends JPopupMenu
{
    public PopupMenu(){}

    public PopupMenu(String text)
    {
        super(text);
    }
}
