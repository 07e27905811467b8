/*
 * A JScrollPane subclass whose constructors pass straight through; the second shows the given
 * component as its view.
 */
package cl.mc3d.as4p.ui;

import java.awt.Component;

import javax.swing.JScrollPane;

public class ScrollPane extends JScrollPane
{
    public ScrollPane(){}

    public ScrollPane(Component component)
    {
        super(component);
    }
}
