/*
 * Tests form fields tied to a definition: they keep their id, base and use, and PROHIBITED use
 * makes them read-only or disabled. It also covers `Time`'s three combo boxes and its current-time
 * button, and `TextPane` in plain mode and in HTML mode with the Ekit editor. `find` collects
 * every descendant of a type, so tests can reach the inner widgets.
 */
package cl.mc3d.as4p.ui;

import static org.junit.jupiter.api.Assertions.*;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import java.awt.Component;
import java.awt.Container;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class FormFieldsTest {

	/**
	 * Walks depth-first in child order and includes nested matches. The tests rely on this order
	 * when they take `get(0)` and when they expect the item counts in hour, minute, second order.
	 */
	private static <T> List<T> find(Container c, Class<T> type) {
		List<T> out = new ArrayList<>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				out.add(type.cast(child));
			}
			if (child instanceof Container) {
				out.addAll(find((Container) child, type));
			}
		}
		return out;
	}

	@Test
	void fieldsKeepIdUseAndBaseAndProhibitedMakesThemReadOnly() {
		InputText input = new InputText("x", 10);
		input.setBase(DefinitionOptionsBase.LONG);
		input.setUse(DefinitionOptionsUse.PROHIBITED);
		input.setId("numero_cuenta");
		assertEquals("numero_cuenta", input.getId());
		assertEquals(DefinitionOptionsBase.LONG, input.getBase());
		// `setUse(PROHIBITED)` alone leaves `InputText` editable; it becomes read-only only once
		// `setMandatory(true)` follows. The order of these calls matters.
		assertTrue(input.isEditable());
		input.setMandatory(true);
		assertFalse(input.isEditable());

		Password password = new Password("clave", 8);
		password.setUse(DefinitionOptionsUse.OPTIONAL);
		assertTrue(password.isEditable());
		// `Password` reacts to `setUse` directly, in both directions.
		password.setUse(DefinitionOptionsUse.PROHIBITED);
		assertFalse(password.isEditable());

		ToggleButton toggle = new ToggleButton("Archivo");
		toggle.setUse(DefinitionOptionsUse.PROHIBITED);
		// A prohibited `ToggleButton` is disabled, where text fields become non-editable.
		assertFalse(toggle.isEnabled());

		Time time = new Time();
		time.setUse(DefinitionOptionsUse.PROHIBITED);
		for (ComboBox box : find(time, ComboBox.class)) {
			assertFalse(box.isEnabled());
		}
		// The current-time button does not change a read-only time either.
		time.setText("07:05:09");
		find(time, CommandButtonPhoenix.class).get(0).doClick();
		assertEquals("07:05:09", time.getText());
	}

	@Test
	void timeShowsWhatItIsGivenAndTheCurrentTimeButtonFillsItIn() {
		Time time = new Time();
		time.setText("07:05:09");
		assertEquals("07:05:09", time.getText());
		// The hour, minute and second boxes hold 24, 60 and 60 items, in that order.
		assertEquals(List.of(24, 60, 60), find(time, ComboBox.class).stream().map(ComboBox::getItemCount).toList());
		// Unpadded parts match no list item, so the selection stays.
		time.setText("7:5:9");
		assertEquals("07:05:09", time.getText());
		// One colon: hour and second; the minute stays.
		time.setText("08:30");
		// Worked: "08:30" sets hour 08 and second 30, while the minute keeps the 05 from before,
		// giving "08:05:30".
		assertEquals("08:05:30", time.getText());

		find(time, CommandButtonPhoenix.class).get(0).doClick();
		LocalTime shown = LocalTime.parse(time.getText());
		// The time filled in by the button must be within 2 seconds of the current time.
		assertTrue(Math.abs(ChronoUnit.SECONDS.between(shown, LocalTime.now())) <= 2, shown.toString());
	}

	@Test
	void textPaneShowsAndReturnsItsTextInPlainAndHtmlModes() throws Exception {
		// `true` selects plain mode, which holds a `JTextArea`. `setEditable` must reach that
		// inner area.
		TextPane plain = new TextPane(true);
		plain.setText("línea uno");
		assertEquals("línea uno", plain.getText());
		plain.setEditable(false);
		assertFalse(find(plain, javax.swing.JTextArea.class).get(0).isEditable());
		plain.setTheme("eggplant", false);

		// An array lets the lambdas assign the panes for the second event-thread block.
		TextPane[] html = new TextPane[3];
		SwingUtilities.invokeAndWait(() -> {
			html[0] = new TextPane(false);
			html[0].setText("hola <b>mundo</b>");
			// Before the editor exists: read the text, theme it, lock it.
			assertTrue(html[0].getText().contains("mundo"));
			html[0].setTheme("eggplant", false);
			html[2] = new TextPane(false);
			html[2].setEditable(false);
			html[1] = new TextPane(false);
			html[1].setUse(DefinitionOptionsUse.PROHIBITED);
			html[1].setText("<p>fijo</p>");
		});
		// This second `invokeAndWait` runs only after the events queued during the first, so the
		// editors the panes post to the queue exist when these checks run.
		SwingUtilities.invokeAndWait(() -> {
			String text = html[0].getText();
			// `getText` must return the HTML markup, not just the visible words.
			assertTrue(text.contains("hola <b>mundo</b>"), text);
			JTextPane editor = find(html[0], JTextPane.class).get(0);
			assertTrue(editor.isEditable());
			assertTrue(editor.getDocument().getLength() > 0);
			// This eggplant background is the same colour `DecorationsTest` samples in the
			// `Summary` gradient.
			assertEquals(new java.awt.Color(92, 86, 98), find(html[0], com.hexidec.ekit.EkitCore.class).get(0).getBackground());
			assertFalse(find(html[2], JTextPane.class).get(0).isEditable());
			// Optional use: menu bar and main, format and styles tool bars above the text.
			assertEquals(4, ((Container) html[0].getComponent(0)).getComponentCount());

			assertFalse(find(html[1], JTextPane.class).get(0).isEditable());
			// A prohibited pane shows no bars at all (no components in its first child), against 4
			// for optional use.
			assertEquals(0, ((Container) html[1].getComponent(0)).getComponentCount());
			assertTrue(html[1].getText().contains("fijo"));
		});
	}
}
