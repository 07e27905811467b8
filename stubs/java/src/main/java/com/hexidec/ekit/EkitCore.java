/*
 * Stand-in for com.hexidec.ekit.EkitCore, the Ekit HTML editor panel, which is not on Maven
 * Central. Written from its one caller (cl.mc3d.as4p.ui.TextPane) with only the members that
 * caller uses: an editable HTML text pane (JTextPane with an HTMLEditorKit), its menu bar and its
 * main, format and styles tool bars, all with working Swing editor actions.
 */
package com.hexidec.ekit;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLEditorKit;

/**
 * HTML editor panel: the text pane in a scroll pane, with the menu bar and tool bars handed out
 * for the caller to place.
 */
public class EkitCore extends JPanel {

	private final JTextPane textPane = new JTextPane();

	private final HTMLEditorKit kit = new HTMLEditorKit();

	private JMenuBar menuBar;

	private JToolBar toolBarMain;

	private JToolBar toolBarFormat;

	private JToolBar toolBarStyles;

	public EkitCore() {

		super(new BorderLayout());

		textPane.setEditorKit(kit);
		textPane.setDocument(kit.createDefaultDocument());
		textPane.setEditable(true);

		add(new JScrollPane(textPane), BorderLayout.CENTER);
	}

	public JTextPane getTextPane() {
		return textPane;
	}

	/**
	 * Replaces the whole document with the given HTML page.
	 */
	public void setDocumentText(String text) {
		textPane.setText(text);
		textPane.setCaretPosition(0);
	}

	/**
	 * The document written back as an HTML page.
	 */
	public String getDocumentText() {
		return textPane.getText();
	}

	/**
	 * Enabling also decides whether the text can be edited.
	 */
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		textPane.setEditable(enabled);
	}

	public JMenuBar getMenuBar() {

		if (menuBar == null) {
			menuBar = new JMenuBar();

			JMenu edit = new JMenu("Edit");
			edit.add(action(new DefaultEditorKit.CutAction(), "Cut"));
			edit.add(action(new DefaultEditorKit.CopyAction(), "Copy"));
			edit.add(action(new DefaultEditorKit.PasteAction(), "Paste"));
			edit.addSeparator();
			edit.add(action(textPane.getActionMap().get(DefaultEditorKit.selectAllAction), "Select all"));
			menuBar.add(edit);

			JMenu format = new JMenu("Format");
			format.add(action(new StyledEditorKit.BoldAction(), "Bold"));
			format.add(action(new StyledEditorKit.ItalicAction(), "Italic"));
			format.add(action(new StyledEditorKit.UnderlineAction(), "Underline"));
			format.addSeparator();
			format.add(action(new StyledEditorKit.AlignmentAction("left", StyleConstants.ALIGN_LEFT), "Align left"));
			format.add(action(new StyledEditorKit.AlignmentAction("center", StyleConstants.ALIGN_CENTER), "Align center"));
			format.add(action(new StyledEditorKit.AlignmentAction("right", StyleConstants.ALIGN_RIGHT), "Align right"));
			menuBar.add(format);

			JMenu insert = new JMenu("Insert");
			insert.add(action(new HTMLEditorKit.InsertHTMLTextAction("hr", "<hr>", HTML.Tag.BODY, HTML.Tag.HR), "Horizontal rule"));
			insert.add(action(new HTMLEditorKit.InsertHTMLTextAction("ul", "<ul><li></li></ul>", HTML.Tag.BODY, HTML.Tag.UL), "Bulleted list"));
			insert.add(action(new HTMLEditorKit.InsertHTMLTextAction("ol", "<ol><li></li></ol>", HTML.Tag.BODY, HTML.Tag.OL), "Numbered list"));
			menuBar.add(insert);
		}
		return menuBar;
	}

	/**
	 * Cut, copy and paste.
	 */
	public JToolBar getToolBarMain(boolean isShowing) {

		if (toolBarMain == null) {
			toolBarMain = toolBar("Main");
			toolBarMain.add(action(new DefaultEditorKit.CutAction(), "Cut"));
			toolBarMain.add(action(new DefaultEditorKit.CopyAction(), "Copy"));
			toolBarMain.add(action(new DefaultEditorKit.PasteAction(), "Paste"));
		}
		toolBarMain.setVisible(isShowing);
		return toolBarMain;
	}

	/**
	 * Bold, italic, underline and alignment.
	 */
	public JToolBar getToolBarFormat(boolean isShowing) {

		if (toolBarFormat == null) {
			toolBarFormat = toolBar("Format");
			toolBarFormat.add(action(new StyledEditorKit.BoldAction(), "B"));
			toolBarFormat.add(action(new StyledEditorKit.ItalicAction(), "I"));
			toolBarFormat.add(action(new StyledEditorKit.UnderlineAction(), "U"));
			toolBarFormat.addSeparator();
			toolBarFormat.add(action(new StyledEditorKit.AlignmentAction("left", StyleConstants.ALIGN_LEFT), "Left"));
			toolBarFormat.add(action(new StyledEditorKit.AlignmentAction("center", StyleConstants.ALIGN_CENTER), "Center"));
			toolBarFormat.add(action(new StyledEditorKit.AlignmentAction("right", StyleConstants.ALIGN_RIGHT), "Right"));
		}
		toolBarFormat.setVisible(isShowing);
		return toolBarFormat;
	}

	/**
	 * Font family and size of the selection.
	 */
	public JToolBar getToolBarStyles(boolean isShowing) {

		if (toolBarStyles == null) {
			toolBarStyles = toolBar("Styles");

			final JComboBox<String> family = new JComboBox<String>(new String[] { "SansSerif", "Serif", "Monospaced" });
			family.addActionListener(e -> action(new StyledEditorKit.FontFamilyAction("family", (String) family.getSelectedItem()), "Font").actionPerformed(e));
			toolBarStyles.add(family);

			final JComboBox<Integer> size = new JComboBox<Integer>(new Integer[] { 10, 12, 14, 18, 24 });
			size.setSelectedItem(12);
			size.addActionListener(e -> action(new StyledEditorKit.FontSizeAction("size", (Integer) size.getSelectedItem()), "Size").actionPerformed(e));
			toolBarStyles.add(size);
		}
		toolBarStyles.setVisible(isShowing);
		return toolBarStyles;
	}

	private JToolBar toolBar(String name) {
		JToolBar bar = new JToolBar(name);
		bar.setFloatable(false);
		return bar;
	}

	/**
	 * A named action for a button or menu item that runs the editor action on this text pane,
	 * focused or not.
	 */
	private Action action(final Action a, String name) {
		return new AbstractAction(name) {
			public void actionPerformed(ActionEvent e) {
				a.actionPerformed(new ActionEvent(textPane, ActionEvent.ACTION_PERFORMED, name));
			}
		};
	}
}
