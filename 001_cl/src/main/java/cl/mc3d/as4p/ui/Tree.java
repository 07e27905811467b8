/*
 * Extends a Swing tree so that it tracks which row is under the mouse and applies a color theme.
 * The mouse listeners store the hovered TreePath in the "hoverPath" client property and repaint
 * the tree, and MyTreeCellRenderer reads that property to highlight the row. setTheme installs a
 * new renderer carrying the same theme and sets the tree's own colors to match.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class Tree extends JTree
{
    private String theme = null;
    private MyTreeCellRenderer treeCellRenderer = null;


    /**
     * Hover tracking is set up in both constructors, so every instance supports the renderer's
     * hover colors.
     */
    public Tree(TreeModel treeModel)
    {
        super(treeModel);
        setupHoverSupport();
    }

    public Tree(DefaultMutableTreeNode root)
    {
        super(root);
        setupHoverSupport();
    }

    public String getTheme()
    {
        return theme;
    }

    /**
     * Each call builds and installs a fresh renderer, replacing any renderer set before, even when
     * the theme is null. For a named theme, the tree background is set to the color the renderer
     * uses for unselected rows, so the area below the last row matches the rows.
     */
    public void setTheme(String theme)
    {
        this.theme = theme;

        treeCellRenderer = new MyTreeCellRenderer();
        treeCellRenderer.setTheme(theme);
        this.setCellRenderer(treeCellRenderer);

        if (theme != null)
        {
            switch (theme.toLowerCase())
            {
                case "midnight" ->
                {
                    this.setBackground(new Color(0x1A1A1F));
                    this.setForeground(new Color(0xE6E6E6));
                }
                case "eggplant" ->
                {
                    this.setBackground(new Color(0xDEDCE0));
                    this.setForeground(new Color(0x665874));
                }
                case "le-frog" ->
                {
                    this.setBackground(new Color(0x619A35));
                    this.setForeground(Color.BLACK);
                }
                case "bluesky" ->
                {
                    this.setBackground(new Color(0xC6DEFF));
                    this.setForeground(Color.BLACK);
                }
                case "humanity" ->
                {
                    this.setBackground(new Color(0xF1EBDF));
                    this.setForeground(Color.BLACK);
                }
                case "redmond" ->
                {
                    this.setBackground(new Color(0xEAF4FD));
                    this.setForeground(new Color(0x2E6E9E));
                }
                default ->
                {
                }
            }
        }
    }

    /**
     * Every mouse move stores the path under the pointer, or null when it is between or below
     * rows. The whole tree is then repainted, so the row that was hovered before is redrawn
     * without its highlight. Leaving the tree clears the property, so no row stays highlighted
     * after the pointer exits.
     */
    private void setupHoverSupport()
    {
        this.addMouseMotionListener(new MouseMotionAdapter()
        {
            @Override
            public void mouseMoved(MouseEvent e)
            {
                TreePath path = getPathForLocation(e.getX(), e.getY());
                putClientProperty("hoverPath", path);
                Tree.this.repaint();
            }
        });

        this.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseExited(MouseEvent e)
            {
                putClientProperty("hoverPath", null);
                Tree.this.repaint();
            }
        });
    }
}
