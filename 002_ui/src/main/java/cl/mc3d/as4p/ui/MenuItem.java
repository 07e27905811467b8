/*
 * A JMenuItem that keeps its label text in data, stores a theme name without applying it, and
 * makes itself opaque when the pointer enters.
 */
package cl.mc3d.as4p.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;

public class MenuItem extends JMenuItem
{
    String data = null;

    public MenuItem(String data)
    {
        super(data);
        this.data = data;
        // mouseAction is assigned by its field initializer before this body runs, so it is not
        // null here.
        addMouseListener(mouseAction);
    }

    private String theme = null;

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
    }

    private final MouseListener mouseAction = new MouseAdapter()
    {
        @Override
        public void mouseEntered(MouseEvent e) {
            // The cast holds because this listener is added only to MenuItem instances.
            MenuItem item = (MenuItem) e.getSource();
            item.setOpaque(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            MenuItem item = (MenuItem) e.getSource();
            item.setOpaque(true);
        }
    };
}
