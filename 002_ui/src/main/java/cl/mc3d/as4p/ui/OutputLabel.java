/*
 * A JLabel whose setTheme sets the text colour, and for eggplant and midnight a background colour,
 * matching the theme name case-insensitively.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;

import javax.swing.JLabel;

public class OutputLabel extends JLabel
{
    public OutputLabel(){}

    public OutputLabel(String text)
    {
        super(text);
    }

    public OutputLabel(String text, int position)
    {
        // position is the horizontal alignment, such as SwingConstants.CENTER as Pleca and Summary
        // pass it.
        super(text, position);
    }

    private String theme = null;

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme, boolean header)
    {
        this.theme = theme;

        if (theme != null)
        {
            if (theme.toLowerCase().equals("eggplant"))
            {
                setForeground(Color.WHITE);
                // A JLabel is not opaque by default, so this background shows only if the label is
                // made opaque.
                setBackground(new Color(92, 86, 98));
            }
            else if (theme.toLowerCase().equals("humanity"))
            {
                // header is read only in this branch, and both of its branches choose black.
                if (header)
                {
                    setForeground(Color.BLACK);
                }
                else
                {
                    setForeground(Color.BLACK);
                }
            }
            else if (theme.toLowerCase().equals("le-frog"))
            {
                setForeground(Color.BLACK);
            }
            else if (theme.toLowerCase().equals("midnight"))
            {
                setForeground(Color.WHITE);
                setBackground(new Color(68, 68, 78));
            }
        }
    }
}
