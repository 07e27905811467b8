package cl.mc3d.as4p.ui;

import java.awt.Image;

import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Tree node with an icon of its own. MyTreeCellRenderer shows it for open, closed and leaf states.
 */
public class VDMutableTreeNode extends DefaultMutableTreeNode
{
    private Image icon = null;

    public VDMutableTreeNode(Object userObject, Image icon)
    {
        super(userObject);
        this.icon = icon;
    }

    public Image getIcon()
    {
        return icon;
    }
}
