/*
 * Provides a tabbed pane with a fixed font and scrolling tabs, whose background and foreground
 * colors follow a theme name matched case-insensitively.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JTabbedPane;
import javax.swing.UIManager;

public class TabbedPane extends JTabbedPane
{
    private String theme = null;

    public TabbedPane()
    {
        // Font and focus are set once here; setTheme changes only colors.
        setFont(new Font("Segoe UI", Font.PLAIN, 14));
        setFocusable(false);
        // Tabs that do not fit stay on one row and scroll instead of wrapping into extra rows.
        setTabLayoutPolicy(SCROLL_TAB_LAYOUT);
    }

    /**
     * The theme must not be null, because toLowerCase is called on it. Eggplant and bluesky have
     * no case of their own and take the UIManager TabbedPane colors.
     */
    public void setTheme(String theme)
    {
        this.theme = theme;

        switch (theme.toLowerCase())
        {
            case "le-frog" ->
            {
                this.setBackground(new Color(0xE9FFD9));
                this.setForeground(new Color(0x32640A));
            }
            case "midnight" ->
            {
                this.setBackground(new Color(0x26262D));
                this.setForeground(new Color(0xB4B4B4));
            }
            case "redmond" ->
            {
                this.setBackground(new Color(0xEAF4FD));
                this.setForeground(new Color(0x2E6E9E));
            }
            case "humanity" ->
            {
                this.setBackground(new Color(0xF5EEE6));
                this.setForeground(new Color(0x785014));
            }
            default ->
            {
                this.setBackground(UIManager.getColor("TabbedPane.background"));
                this.setForeground(UIManager.getColor("TabbedPane.foreground"));
            }
        }

    }
}
