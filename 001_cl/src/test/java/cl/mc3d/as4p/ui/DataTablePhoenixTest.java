/*
 * Tests a filterable, sortable table with an editable header, all on the event thread. build makes
 * a three-row model, turns on header filtering, and sizes the table and a 46 px header by hand, so
 * header rectangles exist without a window. click sends press, release and clicked events, so a
 * listener on any of the three sees a full click. typeIntoHeader opens the filter editor by
 * clicking the lower part of a column header and commits its text through the field's action. The
 * tests then read back the per-column filter map, the sort state after right double clicks, and
 * the hover row.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JTextField;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.Test;

class DataTablePhoenixTest {

	/**
	 * Reassigned by build at the start of each test, so no state carries over between tests.
	 */
	private DataTablePhoenix table;
	private EditableHeaderPhoenix header;

	private void build() {
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Id", "Nombre" }, 0);
		model.addRow(new Object[] { "2", "Beatriz" });
		model.addRow(new Object[] { "1", "Carla" });
		model.addRow(new Object[] { "3", "Andrés" });
		table = new DataTablePhoenix(model);
		table.setFilterBy(true);
		table.setTheme("redmond");
		// The cast relies on filtering being on, which the previous line ensures.
		header = (EditableHeaderPhoenix) table.getTableHeader();
		// Nothing is shown, so the sizes are set by hand; doLayout then spreads the 400 px over
		// both columns so that getHeaderRect has real widths.
		table.setSize(400, 100);
		header.setSize(400, 46);
		table.doLayout();
	}

	private void click(Component c, int x, int y, int button, int count) {
		// Only buttons 1 and 3 are used here; any other button would get the button-3 mask.
		int mask = button == MouseEvent.BUTTON1 ? InputEvent.BUTTON1_DOWN_MASK : InputEvent.BUTTON3_DOWN_MASK;
		long t = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, t, mask, x, y, count, false, button));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, t, mask, x, y, count, false, button));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, t, mask, x, y, count, false, button));
	}

	private void typeIntoHeader(int column, String text) {
		Rectangle r = header.getHeaderRect(column);
		// Five pixels above the header's bottom edge falls in the filter field, while y = 5 in the
		// sort test hits the title.
		click(header, r.x + r.width / 2, r.y + r.height - 5, MouseEvent.BUTTON1, 1);
		JTextField field = (JTextField) header.getEditorComponent();
		assertEquals(column, header.getEditingColumn());
		// Typing and Enter, as the field takes them (key events need a showing, focused window).
		field.replaceSelection(text);
		field.postActionEvent();
	}

	@Test
	void typedHeaderFiltersAreReturnedPerColumnAndBlankRemovesOne() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			typeIntoHeader(1, "and");
			typeIntoHeader(0, "2");
			// Committing with the action closes the editor, so nothing is left editing after the
			// second column.
			assertFalse(header.isEditing());
			// The filter map is keyed by column name, not by index.
			assertEquals("and", table.getFilter().get("Nombre"));
			assertEquals("2", table.getFilter().get("Id"));

			// Reopening shows the stored text; clearing it drops the column from the filter.
			Rectangle r = header.getHeaderRect(1);
			click(header, r.x + 5, r.y + r.height - 5, MouseEvent.BUTTON1, 1);
			JTextField field = (JTextField) header.getEditorComponent();
			assertEquals("and", field.getText());
			field.setText("");
			field.postActionEvent();
			assertNull(table.getFilter().get("Nombre"));
			assertEquals("2", table.getFilter().get("Id"));
		});
	}

	@Test
	void rightDoubleClickOnTitleSortsAndTogglesButFilterRowDoesNot() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			// Column 0 ascending is the default mark.
			assertTrue(table.isColumnSortedAscending(0));
			Rectangle r = header.getHeaderRect(1);
			// Right button, click count 2, near the top of column 1's title area.
			click(header, r.x + 5, 5, MouseEvent.BUTTON3, 2);
			assertEquals(SortOrder.ASCENDING, table.getVisualSortOrder());
			assertEquals(1, table.getVisualSortColumnModel());
			// Ascending by name puts Andrés before Beatriz and Carla.
			assertEquals("Andrés", table.getValueAt(0, 1));
			click(header, r.x + 5, 5, MouseEvent.BUTTON3, 2);
			assertTrue(table.isColumnSortedDescending(1));
			// The second double click flips to descending, so Carla comes first.
			assertEquals("Carla", table.getValueAt(0, 1));
			// The lower half holds the filter field: no sort change there.
			click(header, r.x + 5, r.height - 3, MouseEvent.BUTTON3, 2);
			assertTrue(table.isColumnSortedDescending(1));
		});
	}

	@Test
	void hoverRowFollowsTheMouse() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			// One row height plus 3 px lands inside row 1 (zero-based).
			int y = table.getRowHeight() + 3;
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, 10, y, 0, false));
			assertEquals(1, table.getHoverRow());
			Component c = table.prepareRenderer(table.getCellRenderer(1, 0), 1, 0);
			// The hover background expected under the redmond theme.
			assertEquals(new java.awt.Color(210, 230, 245), c.getBackground());
			// y = 500 is below all three rows, so no row is hovered.
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_MOVED, 0, 0, 10, 500, 0, false));
			assertEquals(-1, table.getHoverRow());
		});
	}

	@Test
	void rightDoubleClickStillSortsAfterFilteringIsSwitchedOnAgain() throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			build();
			table.setFilterBy(false);
			table.setFilterBy(true);
			// The header is fetched and sized again after the toggle, and its rectangle is taken
			// from that new reference.
			header = (EditableHeaderPhoenix) table.getTableHeader();
			header.setSize(400, 46);
			Rectangle r = header.getHeaderRect(1);
			click(header, r.x + 5, 5, MouseEvent.BUTTON3, 2);
			assertTrue(table.isColumnSortedAscending(1));
			assertEquals("Andrés", table.getValueAt(0, 1));
		});
	}
}
