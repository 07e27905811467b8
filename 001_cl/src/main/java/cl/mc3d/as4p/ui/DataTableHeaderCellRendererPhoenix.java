/*
 * Table header cell that stacks a column title over a small filter text field and marks sorted or
 * filtered columns. One instance is returned for every column, so getTableCellRendererComponent
 * resets text, visibility, tooltip and borders on each call. A header value that differs from the
 * plain or decorated title is read as filter input and written into the shared filter map under
 * the model column name. The field then shows whatever the map holds. Sort state and the filter
 * switch come from the optional DataTablePhoenix; without it the field stays hidden and no sort
 * marks appear.
 */
package cl.mc3d.as4p.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.table.TableCellRenderer;

public class DataTableHeaderCellRendererPhoenix extends BodyPhoenix implements TableCellRenderer {

	private final OutputLabelPhoenix label = new OutputLabelPhoenix();
	/**
	 * Exposes the same field instance that every header cell paints.
	 */
	public InputTextPhoenix getField() {
		return field;
	}

	private final InputTextPhoenix field = new InputTextPhoenix();
	/**
	 * Shared map from column name to filter text, written by this renderer. Entries are non-empty
	 * trimmed strings, and columns with the same name share one entry.
	 */
	private final ConcurrentHashMap<String, String> filter;
	private final DataTablePhoenix dataTable;

	private final Font headerFont = new Font("Segoe UI", Font.BOLD, 13);
	private final Font filterFont = new Font("Segoe UI", Font.PLAIN, 11);

	public DataTableHeaderCellRendererPhoenix(ConcurrentHashMap<String, String> filter, String theme) {
		this(filter, theme, null);
	}

	public DataTableHeaderCellRendererPhoenix(ConcurrentHashMap<String, String> filter, String theme,
			DataTablePhoenix dataTable) {

		super(new BorderLayout(0, 2));

		// setTheme runs before any border is set, so no stored border exists yet. Later setBorder
		// calls go through the BodyPhoenix override, which leaves empty borders as they are and
		// keeps these custom line colors.
		this.setTheme(theme);
		this.filter = filter;
		this.dataTable = dataTable;

		label.setTheme(theme, true);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setFont(headerFont);
		label.setBorder(new EmptyBorder(2, 6, 2, 4));
		label.setPreferredSize(new Dimension(10, 24));

		field.setFont(filterFont);
		field.setMargin(new Insets(1, 4, 1, 4));
		field.setPreferredSize(new Dimension(10, 18));
		field.setToolTipText("Filtro de columna. Doble click derecho en el titulo para ordenar.");

		this.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));

		add(label, BorderLayout.CENTER);
		add(field, BorderLayout.SOUTH);
	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {

		// The view index is converted so that a dragged column still reads the right name, and
		// sort queries use the model index.
		int modelColumn = table.convertColumnIndexToModel(column);
		String columnName = table.getModel().getColumnName(modelColumn);

		String rawValue = value == null ? "" : String.valueOf(value).trim();

		boolean mostrarFiltro = dataTable != null && dataTable.isFilterBy();
		field.setVisible(mostrarFiltro);

		if (mostrarFiltro) {
			// For column "Name", the value "abc" stores "abc" and an empty value removes the
			// entry. "Name" and "[A] [F] Name" are titles and change nothing.
			boolean esValorEditadoDelFiltro = !rawValue.equals(columnName) && !esTituloDecorado(rawValue, columnName);

			if (esValorEditadoDelFiltro) {
				if (rawValue.length() > 0) {
					filter.put(columnName, rawValue);
				} else {
					filter.remove(columnName);
				}
			}
		}

		String filterValue = filter.get(columnName);
		if (filterValue == null) {
			filterValue = "";
		}

		if (mostrarFiltro) {
			field.setText(filterValue);
		} else {
			// With filtering off the field is cleared but map entries remain, so they show again
			// when filtering returns; filtrada stays false, so no [F] mark appears.
			field.setText("");
		}

		boolean filtrada = mostrarFiltro && filterValue.trim().length() > 0;

		boolean ascendente = dataTable != null && dataTable.isColumnSortedAscending(modelColumn);
		boolean descendente = dataTable != null && dataTable.isColumnSortedDescending(modelColumn);
		boolean ordenada = ascendente || descendente;

		label.setText(crearTituloVisual(columnName, ascendente, descendente, filtrada));
		label.setToolTipText(crearToolTip(columnName, ascendente, descendente, filtrada, filterValue));

		aplicarMarcaVisual(ordenada, filtrada);

		return this;
	}

	/**
	 * Recognizes titles built by crearTituloVisual, for example "[D] [F] Price" for column
	 * "Price", so redrawing a marked header is not taken as filter input.
	 */
	private boolean esTituloDecorado(String rawValue, String columnName) {
		if (rawValue.equals(columnName)) {
			return true;
		}

		if (rawValue.endsWith(columnName) && (rawValue.startsWith("[A] ") || rawValue.startsWith("[D] ")
				|| rawValue.startsWith("[F] ") || rawValue.startsWith("[A] [F] ") || rawValue.startsWith("[D] [F] "))) {
			return true;
		}

		return false;
	}

	private String crearTituloVisual(String columnName, boolean ascendente, boolean descendente, boolean filtrada) {

		String prefijoOrden = "";

		// Ascending is tested first, so it wins in title and tooltip if both report true.
		if (ascendente) {
			prefijoOrden = "[A] ";
		} else if (descendente) {
			prefijoOrden = "[D] ";
		}

		String prefijoFiltro = filtrada ? "[F] " : "";

		return prefijoOrden + prefijoFiltro + columnName;
	}

	private String crearToolTip(String columnName, boolean ascendente, boolean descendente, boolean filtrada,
			String filterValue) {

		StringBuilder sb = new StringBuilder();
		sb.append(columnName);

		if (ascendente) {
			sb.append(" - Orden ascendente");
		} else if (descendente) {
			sb.append(" - Orden descendente");
		}

		if (filtrada) {
			sb.append(" - Filtro: ").append(filterValue);
		}

		return sb.toString();
	}

	private void aplicarMarcaVisual(boolean ordenada, boolean filtrada) {

		// Sorting uses one line color and filtering another. When both apply, the cell border
		// takes the sort color and the field takes the filter color.
		if (ordenada && filtrada) {
			this.setBorder(new LineBorder(new Color(30, 110, 210), 1));
			field.setBorder(new LineBorder(new Color(50, 150, 80), 1));
			label.setForeground(new Color(30, 110, 210));

		} else if (ordenada) {
			this.setBorder(new LineBorder(new Color(30, 110, 210), 1));
			field.setBorder(BorderFactory.createEmptyBorder());
			label.setForeground(new Color(30, 110, 210));

		} else if (filtrada) {
			this.setBorder(new LineBorder(new Color(50, 150, 80), 1));
			field.setBorder(new LineBorder(new Color(50, 150, 80), 1));
			label.setForeground(new Color(50, 150, 80));

		} else {
			// This uses the same padding as the constructor, and a null label foreground makes the
			// label take its color from its parent again.
			this.setBorder(BorderFactory.createEmptyBorder(1, 2, 1, 2));
			field.setBorder(BorderFactory.createEmptyBorder());
			label.setForeground(null);
		}
	}

	@Override
	public String toString() {
		return field.toString();
	}
}
