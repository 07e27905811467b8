/*
 * A JMenu that applies a theme's text colour, and for one theme a background colour. Its mouse
 * listener turns opacity on when the pointer enters and off when it leaves, so a set background is
 * painted only while the pointer is over the menu.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenu;

public class Menu extends JMenu
{
    public Menu(String data)
    {
        super(data);
        // mouseAction is a field initializer, which runs before this constructor body, so it is
        // already assigned here.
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

        if (theme != null)
        {
            // The checks are separate ifs, but the names differ, so at most one branch runs; other
            // names leave the colours unchanged.
            if (theme.toLowerCase().equals("eggplant"))
            {
                setForeground(Color.BLACK);
                setBackground(new Color(92, 86, 98));
            }
            if (theme.toLowerCase().equals("humanity"))
            {
                setForeground(Color.BLACK);
            }
            if (theme.toLowerCase().equals("le-frog"))
            {
                setForeground(Color.BLACK);
            }
            if (theme.toLowerCase().equals("midnight"))
            {
                setForeground(Color.WHITE);
            }
        }
    }

    private final MouseListener mouseAction = new MouseAdapter()
    {
        @Override
        public void mouseEntered(MouseEvent e) {
            // The cast holds because this listener is added only to this menu.
            JMenu item = (JMenu) e.getSource();
            item.setOpaque(true);
        }

        @Override
        public void mouseExited(MouseEvent e) {
            JMenu item = (JMenu) e.getSource();
            item.setOpaque(false);
        }
    };
}
