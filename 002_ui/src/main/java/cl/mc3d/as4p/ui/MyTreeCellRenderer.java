/*
 * A tree cell renderer whose colours follow a theme name: both setTheme and updateUI run
 * updateIcons and then updateColors. Only midnight and le-frog change any colour; other names keep
 * the renderer defaults.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;

import javax.swing.tree.DefaultTreeCellRenderer;

public class MyTreeCellRenderer extends DefaultTreeCellRenderer
{
	private String theme = null;

	public String getTheme()
	{
		return theme;
	}

	public void setTheme(String theme)
	{
		this.theme = theme;

		updateIcons();
		updateColors();
	}

	@Override
	public void updateUI() {
		// The theme colours are applied after super.updateUI(), so they sit on top of what the
		// superclass sets; this can run while theme is still null, and then the null checks skip
		// every change.
		super.updateUI();

		updateIcons();
		updateColors();
	}

	protected void updateColors() {
		if (theme != null)
		{
			// Across this block and the three checks below, midnight sets all four selection and
			// non-selection colours, while le-frog sets only the two selection colours.
			if (theme.toLowerCase().equals("midnight"))
			{
				setTextSelectionColor(Color.ORANGE);
			}
			else if (theme.toLowerCase().equals("le-frog"))
			{
				setTextSelectionColor(Color.BLACK);
				setBackgroundSelectionColor(new Color(255, 240, 201));
			}
		}

		if ((theme != null) && theme.toLowerCase().equals("midnight"))
		{
			setTextNonSelectionColor(Color.WHITE);
		}

		if ((theme != null) && theme.toLowerCase().equals("midnight"))
		{
			setBackgroundSelectionColor(Color.black);
		}

		if ((theme != null) && theme.toLowerCase().equals("midnight"))
		{
			setBackgroundNonSelectionColor(new Color(38, 38, 45));
		}
	}

	protected void updateIcons() {
	}
}
