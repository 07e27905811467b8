/*
 * Renders table cells with a highlight colour for the row that DataTablePhoenix reports as
 * hovered. The highlight is chosen by that table's theme, compared case-insensitively. Selected
 * cells keep the selection colours set by the base class. Every other unselected cell is reset to
 * the table's own colours.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public class HoverTableCellRendererPhoenix extends DefaultTableCellRenderer{

	/**
	 * The table whose hover row and theme are read. The table passed to
	 * getTableCellRendererComponent shadows this field, so this code uses this.table explicitly.
	 */
	private final DataTablePhoenix table;

	public HoverTableCellRendererPhoenix(DataTablePhoenix table){
		this.table = table;
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,boolean isSelected, boolean hasFocus, int row,int column){

		Component c = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);

		// The hover check only applies to unselected cells, so selection always wins over hover.
		if(!isSelected && row == this.table.getHoverRow()){

			String theme = null;
			try{
				theme = this.table.getTheme();
			}catch(Throwable ignored){

			}

			if(theme != null){

				switch(theme.toLowerCase()){

					case "le-frog":
						c.setBackground(new Color(9,58,45));
						c.setForeground(new Color(72,235,145));
						break;

					case "falcon":
					case "falcon-2026":
						c.setBackground(new Color(8,44,54));
						c.setForeground(new Color(235,250,248));
						break;

					case "midnight":
						c.setBackground(new Color(0x2F2F3A));
						c.setForeground(new Color(0xFFA500));
						break;

					case "eggplant":
						c.setBackground(new Color(200,190,215));
						c.setForeground(new Color(85,70,115));
						break;

					case "humanity":
						c.setBackground(new Color(230,205,170));
						c.setForeground(new Color(85,65,50));
						break;

					case "redmond":
						c.setBackground(new Color(210,230,245));
						c.setForeground(new Color(20,90,140));
						break;

					case "bluesky":
						c.setBackground(new Color(170,205,245));
						c.setForeground(new Color(40,50,70));
						break;

					default:
						// For an unlisted theme, or a null theme, the hover background is simply a
						// brighter version of the table background.
						c.setBackground(this.table.getBackground().brighter());
						c.setForeground(this.table.getForeground());
						break;
				}

			}else{

				c.setBackground(this.table.getBackground().brighter());
				c.setForeground(this.table.getForeground());
			}

		}else if(!isSelected){

			c.setBackground(this.table.getBackground());
			c.setForeground(this.table.getForeground());
		}

		return c;
	}
}
