package cl.mc3d.as4p.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header whose filter cells take typed text. A left click opens a text editor over the
 * column's filter field; Enter makes the typed text the column's header value, which
 * DataTableHeaderCellRendererPhoenix reads into the table's filter map.
 */
public class EditableHeaderPhoenix extends JTableHeader implements CellEditorListener {

	private static final int EDITOR_HEIGHT = 20;

	private final DefaultCellEditor cellEditor = new DefaultCellEditor(new JTextField());
	private Component editorComponent = null;
	private int editingColumn = -1;

	public EditableHeaderPhoenix(TableColumnModel columnModel) {
		super(columnModel);
		cellEditor.setClickCountToStart(1);
		cellEditor.addCellEditorListener(this);
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (SwingUtilities.isLeftMouseButton(e)) {
					editCellAt(columnAtPoint(e.getPoint()));
				}
			}
		});
	}

	public boolean isEditing() {
		return editorComponent != null;
	}

	public int getEditingColumn() {
		return editingColumn;
	}

	public Component getEditorComponent() {
		return editorComponent;
	}

	/**
	 * Opens the editor on a view column with the column's current filter text; the plain title
	 * counts as no filter.
	 */
	public boolean editCellAt(int column) {
		JTable table = getTable();
		if (table == null || column < 0 || column >= columnModel.getColumnCount()) {
			return false;
		}
		if (isEditing()) {
			cellEditor.stopCellEditing();
		}
		TableColumn tableColumn = columnModel.getColumn(column);
		String columnName = table.getModel().getColumnName(table.convertColumnIndexToModel(column));
		Object value = tableColumn.getHeaderValue();
		String text = value == null || columnName.equals(value) ? "" : String.valueOf(value);

		editingColumn = column;
		editorComponent = cellEditor.getTableCellEditorComponent(table, text, true, -1, column);
		Rectangle rect = getHeaderRect(column);
		editorComponent.setBounds(rect.x, rect.y + rect.height - EDITOR_HEIGHT, rect.width, EDITOR_HEIGHT);
		add(editorComponent);
		editorComponent.validate();
		editorComponent.requestFocusInWindow();
		repaint();
		return true;
	}

	@Override
	public void editingStopped(ChangeEvent e) {
		int column = editingColumn;
		Object value = cellEditor.getCellEditorValue();
		removeEditor();
		if (column < 0 || column >= columnModel.getColumnCount()) {
			return;
		}
		TableColumn tableColumn = columnModel.getColumn(column);
		tableColumn.setHeaderValue(value == null ? "" : value);

		// The renderer keeps the filter map; it reads the new value now, not only at the next paint.
		TableCellRenderer renderer = tableColumn.getHeaderRenderer();
		if (renderer != null && getTable() != null) {
			renderer.getTableCellRendererComponent(getTable(), tableColumn.getHeaderValue(), false, false, -1, column);
		}
		resizeAndRepaint();
	}

	@Override
	public void editingCanceled(ChangeEvent e) {
		removeEditor();
	}

	private void removeEditor() {
		if (editorComponent != null) {
			remove(editorComponent);
		}
		editorComponent = null;
		editingColumn = -1;
		repaint();
	}
}
