/*
 * Renders the rows of a Swing tree with colors picked from a theme name, matched
 * case-insensitively. For each row it first applies any per-node icon, lets
 * DefaultTreeCellRenderer build the label, then recolors it for one of three states: the hovered
 * unselected row, a selected row, or a plain row. The hovered row comes from the tree's
 * "hoverPath" client property, which the tree's mouse listeners keep up to date. updateColors sets
 * the renderer's own selection and non-selection colors, and the render step resets them on every
 * call so that a hover color set for one row does not carry over to the next.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class MyTreeCellRenderer extends DefaultTreeCellRenderer
{
    /**
     * Null means no theme colors are applied, and both render and updateColors then keep the
     * superclass defaults.
     */
    private String theme = null;

    public MyTreeCellRenderer()
    {
    }

    public String getTheme()
    {
        return theme;
    }

    /**
     * Applies the theme's renderer colors right away, so rows painted next already use them.
     */
    public void setTheme(String theme)
    {
        this.theme = theme;
        updateColors();
    }

    /**
     * Re-applies the theme colors after the look-and-feel refresh; while theme is still null this
     * call does nothing extra.
     */
    @Override
    public void updateUI()
    {
        super.updateUI();
        updateColors();
    }

    @Override
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
    {
        // Icons have to be set before the superclass call, because the superclass picks the open,
        // closed or leaf icon when it configures the label.
        customIcons(tree, value, leaf, expanded);

        Component c = super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

        // Null when the pointer is outside the tree or not over any row.
        TreePath hoverPath = (TreePath) tree.getClientProperty("hoverPath");
        // Compared with hoverPath by equals, so the row matches when its node path is the same
        // even if the TreePath object differs.
        TreePath currentPath = tree.getPathForRow(row);
        // The same orange hover text color is used by every named theme.
        Color hoverText = new Color(255, 140, 0);

        if (theme != null)
        {
            // Restores the theme's non-selection background, which a hovered row may have replaced.
            updateColors();
            switch (theme.toLowerCase())
            {
                // Each theme case uses the same three-way test: hover wins only for an unselected
                // row, so a selected row under the pointer keeps its selected colors. Example for
                // midnight: an unselected hovered row gets background 0x2C2C36 with orange text,
                // while a selected hovered row gets 0x3A3F44 with white text.
                case "midnight" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0x2C2C36));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0x3A3F44));
                        c.setForeground(Color.WHITE);
                    }
                    else
                    {
                        c.setBackground(new Color(0x1A1A1F));
                        c.setForeground(new Color(0xE6E6E6));
                    }
                }
                case "le-frog" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0xAAE68C));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0xFFF0C9));
                        c.setForeground(Color.BLACK);
                    }
                    else
                    {
                        c.setBackground(new Color(0x619A35));
                        c.setForeground(Color.BLACK);
                    }
                }
                case "eggplant" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0xC8BED2));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0xB4AAC8));
                        c.setForeground(new Color(0x3C3250));
                    }
                    else
                    {
                        c.setBackground(new Color(0xDEDCE0));
                        c.setForeground(new Color(0x665874));
                    }
                }
                case "humanity" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0xFFE5B4));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0xF5D7AF));
                        c.setForeground(Color.BLACK);
                    }
                    else
                    {
                        c.setBackground(new Color(0xF1EBDF));
                        c.setForeground(Color.BLACK);
                    }
                }
                case "bluesky" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0xB4D2FF));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0x96C8FF));
                        c.setForeground(Color.BLACK);
                    }
                    else
                    {
                        c.setBackground(new Color(0xC6DEFF));
                        c.setForeground(Color.BLACK);
                    }
                }
                case "redmond" ->
                {
                    if (!sel && hoverPath != null && hoverPath.equals(currentPath))
                    {
                        c.setBackground(new Color(0xDCF0FF));
                        c.setForeground(hoverText);
                    }
                    else if (sel)
                    {
                        c.setBackground(new Color(0xFFFFC8));
                        c.setForeground(new Color(0x2E6E9E));
                    }
                    else
                    {
                        c.setBackground(new Color(0xEAF4FD));
                        c.setForeground(new Color(0x2E6E9E));
                    }
                }
                // Any other name, such as one not listed here, takes the look-and-feel tree colors
                // from UIManager.
                default ->
                {
                    c.setForeground(UIManager.getColor("Tree.textForeground"));
                    c.setBackground(UIManager.getColor("Tree.textBackground"));
                }
            }
            // The superclass paints unselected rows with the non-selection background, so the
            // hover background is passed through it for this row.
            if (!sel && hoverPath != null && hoverPath.equals(currentPath) && c.getBackground() != null)
            {
                // The next rendered row calls updateColors first, so this override lasts only for
                // the current row.
                setBackgroundNonSelectionColor(c.getBackground());
            }
        }

        return c;
    }

    /**
     * Sets the four colors the superclass uses when it paints labels; a null or unlisted theme
     * leaves them untouched.
     */
    protected void updateColors()
    {
        if (theme == null)
        {
            return;
        }
        switch (theme.toLowerCase())
        {
            case "midnight" ->
            {
                this.setTextSelectionColor(Color.WHITE);
                this.setBackgroundSelectionColor(new Color(0x3A3F44));
                this.setTextNonSelectionColor(new Color(0xE6E6E6));
                this.setBackgroundNonSelectionColor(new Color(0x1A1A1F));
            }
            case "le-frog" ->
            {
                this.setTextSelectionColor(Color.BLACK);
                this.setBackgroundSelectionColor(new Color(0xFFF0C9));
                this.setTextNonSelectionColor(Color.BLACK);
                this.setBackgroundNonSelectionColor(new Color(0x619A35));
            }
            case "eggplant" ->
            {
                this.setTextSelectionColor(Color.WHITE);
                this.setBackgroundSelectionColor(new Color(0x968CA0));
                this.setTextNonSelectionColor(new Color(0x665874));
                this.setBackgroundNonSelectionColor(new Color(0xDEDCE0));
            }
            case "bluesky" ->
            {
                this.setTextSelectionColor(Color.BLACK);
                this.setBackgroundSelectionColor(new Color(0xB4C8F0));
                this.setTextNonSelectionColor(Color.BLACK);
                this.setBackgroundNonSelectionColor(new Color(0xC6DEFF));
            }
            case "humanity" ->
            {
                this.setTextSelectionColor(Color.BLACK);
                this.setBackgroundSelectionColor(new Color(203, 142, 47));
                this.setTextNonSelectionColor(Color.BLACK);
                this.setBackgroundNonSelectionColor(new Color(0xF1EBDF));
            }
            case "redmond" ->
            {
                this.setTextSelectionColor(new Color(0x2E6E9E));
                this.setBackgroundSelectionColor(new Color(0xEAF4FD));
                this.setTextNonSelectionColor(new Color(0x2E6E9E));
                this.setBackgroundNonSelectionColor(new Color(0xFDFEFE));
            }
            default ->
            {
            }
        }
    }


    /**
     * A node's icon is used for the open, closed and leaf states alike. Other nodes, and nodes
     * whose icon is null, are drawn with the icons the renderer currently holds, which may have
     * been set by an earlier row.
     */
    protected void customIcons(JTree tree, Object value, boolean leaf, boolean expanded)
    {
        if (value instanceof VDMutableTreeNode)
        {
            VDMutableTreeNode node = (VDMutableTreeNode)value;

            if (node.getIcon() != null)
            {
                this.setOpenIcon(new ImageIcon(node.getIcon()));
                this.setClosedIcon(new ImageIcon(node.getIcon()));
                this.setLeafIcon(new ImageIcon(node.getIcon()));
            }
        }
    }
}
