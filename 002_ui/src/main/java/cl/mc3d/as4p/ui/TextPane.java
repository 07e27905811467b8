/*
 * Wraps either a plain text area or an HTML editor with a four-row strip for its menu bar and
 * toolbars, chosen once at construction. In HTML mode the editor is built later on the Swing event
 * thread, so setText, setEditable and setTheme also queue their work there. Because invokeLater
 * runs tasks in the order they were queued, tasks queued after construction find the editor
 * already built. The stored text and the use level are read by that queued setup as well as by the
 * caller's thread.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import com.hexidec.ekit.EkitCore;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class TextPane extends JPanel {


	private String id = null;
	private DefinitionOptionsUse use;
	private DefinitionOptionsBase base;
	private String theme = null;
	private EkitCore htmlEditorPane;

	private JTextArea editorPane = new JTextArea();

	private String text = "";
	
	/**
	 * Fixed at construction; every method branches on it to pick the plain area or the HTML
	 * editor.
	 */
	private boolean plainTextarea = false;

	
	public TextPane(boolean plainTextarea) {

		super();

		setLayout(new BorderLayout(5, 5));
		
		this.plainTextarea = plainTextarea;

		// Holds the menu bar and three toolbars, one per row; it stays empty when use is
		// PROHIBITED.
		final JPanel jp = new JPanel(new GridLayout(4, 1));
		
		jp.addFocusListener(new FocusListener() {
					public void focusGained(FocusEvent e) {
						jp.setVisible(true);
					}

					public void focusLost(FocusEvent e) {

					}
				});
		
		
		add("North", jp);

		if( !plainTextarea )
		{
			// The editor is created on the event thread, so use is read here rather than in the
			// constructor: setUse must be called before this task runs to take effect, and an
			// unset use defaults to OPTIONAL.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {

					htmlEditorPane = new EkitCore();

					if (use == null)
						setUse(DefinitionOptionsUse.OPTIONAL);

					if (use.equals(DefinitionOptionsUse.PROHIBITED)) {
						// Si no tiene permitido editar la pagina se pone como
						// no editble
						htmlEditorPane.getTextPane().setEditable(false);
					} else {
						// Hidden until the editor's text pane gains focus.
						jp.setVisible(false);
						jp.add(htmlEditorPane.getMenuBar());
						jp.add(htmlEditorPane.getToolBarMain(true));
						jp.add(htmlEditorPane.getToolBarFormat(true));
						jp.add(htmlEditorPane.getToolBarStyles(true));
					}

					// Oculta las herramientas si el editor no recupera el foco
					final Timer t = new Timer(10000, new ActionListener() {

						public void actionPerformed(ActionEvent e) {
							if (htmlEditorPane.getTextPane().isFocusOwner() == false)
								jp.setVisible(false);

						}
					});

					// Each focus loss starts the timer, which fires once after 10000 ms and hides
					// the strip only if focus has not come back to the text pane; regaining focus
					// shows the strip again.
					htmlEditorPane.getTextPane().addFocusListener(
							new FocusListener() {
								public void focusGained(FocusEvent e) {
									jp.setVisible(true);

								}

								public void focusLost(FocusEvent e) {
									t.start();
									t.setRepeats(false);
								}
							});

					add("Center", htmlEditorPane);

				}
			});
		}else
		{
			add("Center", editorPane);
		}

	}

	
	/**
	 * In HTML mode, text without "<p" is wrapped in a minimal HTML document, so "hola" becomes a
	 * body with one top-margin-free paragraph holding "hola"; text already containing "<p" passes
	 * unchanged. The wrapped form is what gets stored, and the editor update is queued behind the
	 * editor's creation.
	 */
	public void setText( String text )
	{
		if( !plainTextarea )
		{
			if( !text.contains("<p") )
				text = "<html><head></head><body><p style=\"margin-top: 0\">" + text + "</p></body></html>";
			
			final String textFinal =  text;
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					htmlEditorPane.setDocumentText(textFinal);
				}
			});
		}else
			editorPane.setText(text);

		this.text = text;
	}
	
	public String getText()
	{	
		// Reads straight from the editor; before the HTML editor is created, returns the stored copy.
		if( !plainTextarea )
			return htmlEditorPane != null ? htmlEditorPane.getDocumentText() : text;
		else 
			return editorPane.getText();
					
	}
	
	/**
	 * Queued like setText; if the editor still does not exist when the task runs, the call has no
	 * effect.
	 */
	public void setEditable( final boolean editable )
	{
		if( !plainTextarea)
		{
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if( htmlEditorPane != null )
					{
						htmlEditorPane.setEnabled(editable) ;
						htmlEditorPane.getTextPane().setEditable(editable);
					}
				}
			});
		}else
			editorPane.setEditable(editable);
	}


	public DefinitionOptionsUse getUse() {
		return use;
	}

	public void setUse(DefinitionOptionsUse use) {
		this.use = use;
	}

	public DefinitionOptionsBase getBase() {
		return base;
	}

	public void setBase(DefinitionOptionsBase base) {
		this.base = base;
	}

	public String getId() {
		return id;
	}

	/**
	 * Each colon becomes a double underscore, so "form:name" is stored as "form__name". A null id
	 * throws.
	 */
	public void setId(String id) {
		if (id.contains(":"))
			id = id.replaceAll(":", "__");
		this.id = id;
	}

	public String getTheme() {
		return theme;
	}

	/**
	 * header only matters for humanity, where it keeps the default background. Before the HTML
	 * editor exists, the call is retried once on the event thread; if the editor is still missing
	 * then, only the field is updated. Names match case-insensitively, and unknown names leave the
	 * colors untouched.
	 */
	public void setTheme(final String theme, final boolean header) {
		this.theme = theme;

		if (!plainTextarea && htmlEditorPane == null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					if( htmlEditorPane != null )
						setTheme(theme, header);
				}
			});
			return;
		}

		if (theme != null && !plainTextarea) {

			if (theme.toLowerCase().equals("eggplant")) {
				htmlEditorPane.setForeground(Color.WHITE);
				htmlEditorPane.setBackground(new Color(92, 86, 98));
			}

			if (theme.toLowerCase().equals("humanity")) {
				htmlEditorPane.setForeground(Color.BLACK);
				if (!header)
					htmlEditorPane.setBackground(new Color(241, 235, 223));
			}

			if (theme.toLowerCase().equals("le-frog")) {
				htmlEditorPane.setForeground(Color.WHITE);
			}

			if (theme.toLowerCase().equals("midnight")) {
				htmlEditorPane.setForeground(Color.WHITE);
			}

		}
	}

}
