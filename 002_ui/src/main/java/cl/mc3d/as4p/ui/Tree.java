/*
 * Extends JTree with theme-based colors: setTheme sets background and foreground for known names
 * and, for any non-null theme, installs a new MyTreeCellRenderer given the same theme.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class Tree extends JTree {


	private String theme = null;
	private MyTreeCellRenderer treeCellRenderer = null;

	public Tree(TreeModel treeModel) {
		super(treeModel);
	}

	public Tree(DefaultMutableTreeNode root) {
		super(root);
	}

	public String getTheme() {
		return theme;
	}

	/**
	 * An unknown name keeps the current colors but still replaces the cell renderer; le-frog and
	 * midnight change only the background. A null theme changes nothing.
	 */
	public void setTheme(String theme) {
		this.theme = theme;

		if (theme != null) {

			if (theme.toLowerCase().equals("eggplant")) {
				setBackground(new Color(222, 220, 224));
				setForeground(new Color(102, 88, 116));
			} else if (theme.toLowerCase().equals("le-frog")) {
				setBackground(new Color(97, 154, 53));
			} else if (theme.toLowerCase().equals("bluesky")) {
				setBackground(new Color(198, 222, 255));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("humanity")) {
				setBackground(new Color(241, 235, 223));
				setForeground(Color.BLACK);
			} else if (theme.toLowerCase().equals("midnight")) {
				setBackground(new Color(38, 38, 45));
			} else if (theme.toLowerCase().equals("redmond")) {
				setBackground(new Color(234, 244, 253));
				setForeground(new Color(46, 110, 158));
			}

			treeCellRenderer = new MyTreeCellRenderer();
			treeCellRenderer.setTheme(theme);
			setCellRenderer(treeCellRenderer);
		}
	}

}
