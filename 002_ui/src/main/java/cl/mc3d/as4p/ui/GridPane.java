/*
 * A GridLayout that also stores a theme name; setTheme picks a pair of colour strings for six
 * known theme names and falls back to black for anything else.
 */
package cl.mc3d.as4p.ui;

import java.awt.GridLayout;

public class GridPane extends GridLayout
{
    private String theme = null;

    public void setTheme(String theme)
    {
        this.theme = theme;

        // Both strings start as black and keep that value for a null theme or a name outside the
        // six below.
        String c1 = "0, 0, 0";
        String c2 = "0, 0, 0";

        if (theme != null)
        {
            // Names are lowered before comparison, so "Eggplant" and "EGGPLANT" both take this
            // branch; the branches are chained, so at most one runs.
            if (theme.toLowerCase().equals("eggplant"))
            {
                c1 = "92, 86, 98";
                c2 = "61, 54, 68";
            }
            else if (theme.toLowerCase().equals("humanity"))
            {
                c1 = "208, 144, 66";
                c2 = "203, 142, 47";
            }
            else if (theme.toLowerCase().equals("le-frog"))
            {
                c1 = "97, 154, 53";
                c2 = "53, 101, 15";
            }
            else if (theme.toLowerCase().equals("midnight"))
            {
                c1 = "68, 68, 78";
                c2 = "50, 50, 61";
            }
            else if (theme.toLowerCase().equals("ui-darkness"))
            {
                c1 = "76, 76, 76";
                c2 = "57, 57, 57";
            }
            else if (theme.toLowerCase().equals("redmond"))
            {
                c1 = "136, 182, 217";
                c2 = "102, 162, 207";
            }
        }
    }

    public String getTheme()
    {
        return theme;
    }
}
