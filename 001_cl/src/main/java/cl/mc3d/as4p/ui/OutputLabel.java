/*
 * Displays text in a label whose foreground and background colors follow a theme name matched
 * case-insensitively. A null theme resets only the text color to black and leaves the background
 * as it was. The background shows only if the label is made opaque, since a JLabel is non-opaque
 * by default.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;

import javax.swing.JLabel;

public class OutputLabel extends JLabel
{
    private String theme = null;

    public OutputLabel()
    {
        super();
    }

    public OutputLabel(String text)
    {
        super(text);
    }

    public OutputLabel(String text, int position)
    {
        super(text, position);
    }

    public String getTheme()
    {
        return theme;
    }

    /**
     * Names without a case, such as bluesky, get the default branch: black text on light gray. The
     * header argument does not change the colors chosen here.
     */
    public void setTheme(String theme, boolean header)
    {
        this.theme = theme;
        if (theme != null)
        {
            switch (theme.toLowerCase())
            {
                case "eggplant" ->
                {
                    this.setForeground(Color.LIGHT_GRAY);
                    this.setBackground(new Color(0x5C5662));
                }
                case "humanity" ->
                {
                    this.setForeground(Color.BLACK);
                    this.setBackground(new Color(0xF1EBDF));
                }
                case "le-frog" ->
                {
                    this.setForeground(new Color(0x1D4002));
                    this.setBackground(new Color(0xE5FFCF));
                }
                case "midnight" ->
                {
                    this.setForeground(Color.LIGHT_GRAY);
                    this.setBackground(new Color(0x26262D));
                }
                case "redmond" ->
                {
                    this.setForeground(new Color(0x2E6E9E));
                    this.setBackground(new Color(0xEAF4FD));
                }
                default ->
                {
                    this.setForeground(Color.BLACK);
                    this.setBackground(Color.LIGHT_GRAY);
                }
            }
        }
        else
        {
            this.setForeground(Color.BLACK);
        }
    }
}
