/*
 * Shows a demo window built on the event thread. It has themed menus, a tool bar whose button
 * steps through the tabs, and six tabs, each made by one private builder: desktop, table, form,
 * accordion, tree and decorations. Every themed component takes the one `THEME` constant. `show`
 * resolves the `punto.png` resource once and passes its URL to the builders that need an image.
 */
package cl.mc3d.as4p.example;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;
import cl.mc3d.as4p.ui.AccordionPhoenix;
import cl.mc3d.as4p.ui.BodyPhoenix;
import cl.mc3d.as4p.ui.CommandButtonPhoenix;
import cl.mc3d.as4p.ui.DataTablePhoenix;
import cl.mc3d.as4p.ui.DesktopPhoenix;
import cl.mc3d.as4p.ui.GridPane;
import cl.mc3d.as4p.ui.Icon;
import cl.mc3d.as4p.ui.InputText;
import cl.mc3d.as4p.ui.InputTextPhoenix;
import cl.mc3d.as4p.ui.Menu;
import cl.mc3d.as4p.ui.MenuBar;
import cl.mc3d.as4p.ui.MenuItem;
import cl.mc3d.as4p.ui.OptionPane;
import cl.mc3d.as4p.ui.OutputLabel;
import cl.mc3d.as4p.ui.OutputLabelPhoenix;
import cl.mc3d.as4p.ui.Password;
import cl.mc3d.as4p.ui.Pleca;
import cl.mc3d.as4p.ui.PopupMenu;
import cl.mc3d.as4p.ui.RadioButtonPhoenix;
import cl.mc3d.as4p.ui.ScrollPane;
import cl.mc3d.as4p.ui.SplitPane;
import cl.mc3d.as4p.ui.SplitPanePhoenix;
import cl.mc3d.as4p.ui.Summary;
import cl.mc3d.as4p.ui.TabbedPane;
import cl.mc3d.as4p.ui.TabbedPanePhoenix;
import cl.mc3d.as4p.ui.TextPane;
import cl.mc3d.as4p.ui.Time;
import cl.mc3d.as4p.ui.ToggleButton;
import cl.mc3d.as4p.ui.ToggleButtonPhoenix;
import cl.mc3d.as4p.ui.ToolBar;
import cl.mc3d.as4p.ui.Tree;
import cl.mc3d.as4p.ui.VDMutableTreeNode;
import cl.mc3d.as4p.ui.View;
import cl.mc3d.as4p.ui.WayPoint;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.net.URL;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.table.DefaultTableModel;

/**
 * Example window that puts the cl.mc3d.as4p.ui components to use: a themed desktop, a table with
 * header filters, the form fields tied to a definition, an accordion, a tree in an auto-hiding
 * split pane and the decorations.
 */
public class ComponentsExample {

	/**
	 * The one theme name every themed component receives; changing it rethemes the whole demo.
	 */
	private static final String THEME = "redmond";

	public static void main(String[] args) {
		// Swing components should be created on the event dispatch thread, so `main` only queues
		// `show`.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new ComponentsExample().show();
			}
		});
	}

	private void show() {
		// The name has no leading slash, so it resolves in this class's package.
		URL punto = ComponentsExample.class.getResource("punto.png");

		JFrame frame = new JFrame("Phoenix: componentes cl.mc3d.as4p.ui");
		// `DISPOSE_ON_CLOSE` frees the window rather than calling `System.exit`, the same as the
		// Salir item does.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

		MenuBar menuBar = new MenuBar();
		menuBar.setTheme(THEME);
		Menu archivo = new Menu("Archivo");
		archivo.setTheme(THEME);
		MenuItem salir = new MenuItem("Salir");
		salir.addActionListener(e -> frame.dispose());
		archivo.add(salir);
		Menu ayuda = new Menu("Ayuda");
		ayuda.setTheme(THEME);
		MenuItem acerca = new MenuItem("Acerca de");
		acerca.addActionListener(e -> OptionPane.showMessageDialog(frame, "Ejemplo de componentes Phoenix"));
		ayuda.add(acerca);
		menuBar.add(archivo);
		menuBar.add(ayuda);
		frame.setJMenuBar(menuBar);

		TabbedPanePhoenix tabs = new TabbedPanePhoenix();
		tabs.setTheme(THEME);
		tabs.setSelectOnHover(true);
		tabs.addTab("Escritorio", desktop(punto));
		tabs.addTab("Tabla", table());
		tabs.addTab("Formulario", form());
		tabs.addTab("Acordeón", accordion());
		tabs.addTab("Árbol", tree(punto));
		tabs.addTab("Decoraciones", decorations(punto));

		ToolBar toolBar = new ToolBar();
		toolBar.setTheme(THEME);
		CommandButtonPhoenix siguiente = new CommandButtonPhoenix("Siguiente pestaña");
		siguiente.setTheme(THEME, false);
		// The modulo wraps from the last tab back to the first: with 6 tabs, index 5 + 1 gives 0.
		siguiente.addActionListener(e -> tabs.setSelectedIndex((tabs.getSelectedIndex() + 1) % tabs.getTabCount()));
		toolBar.add(siguiente);

		frame.getContentPane().add(toolBar, BorderLayout.NORTH);
		frame.getContentPane().add(tabs, BorderLayout.CENTER);
		frame.setSize(1000, 720);
		// Passing null centres the frame on the screen.
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
	}

	private DesktopPhoenix desktop(URL punto) {
		DesktopPhoenix desktop = new DesktopPhoenix();
		desktop.setTheme(THEME, false);
		desktop.setCopyrightText("© Phoenix, ejemplo de componentes");
		desktop.setCopyrightPosition("right");
		desktop.setLeftHtmlText("<html><h2>Escritorio Phoenix</h2><p>Degradado del tema, imagen de fondo"
				+ " desde una URL, la placa de copyright y este bloque HTML, que se conserva tras"
				+ " removeAll().</p></html>");
		// The HTML block spans y 40..240, and the buttons below start at y 260, leaving a 20 px
		// gap.
		desktop.setLeftHtmlBounds(40, 40, 420, 200);

		BodyPhoenix botones = new BodyPhoenix(new FlowLayout(FlowLayout.LEFT));
		botones.setTheme(THEME);
		botones.setBounds(40, 260, 420, 50);
		CommandButtonPhoenix imagen = new CommandButtonPhoenix("Imagen de fondo");
		imagen.setTheme(THEME, false);
		// Toggles the background: with no image URL set it shows `punto.png`, otherwise passing
		// null removes it.
		imagen.addActionListener(e -> desktop.setBackgroundImage(
				desktop.getBackgroundImageUrl() == null ? punto.toString() : null));
		CommandButtonPhoenix limpiar = new CommandButtonPhoenix("removeAll()");
		limpiar.setTheme(THEME, false);
		limpiar.addActionListener(e -> desktop.removeAll());
		botones.add(imagen);
		botones.add(limpiar);
		desktop.add(botones);
		return desktop;
	}

	private JPanel table() {
		// The model starts with zero rows and headers Id, Nombre, Ciudad. The Ids are added as 3,
		// 1, 2, 4, and as single-digit strings they sort the same as numbers.
		DefaultTableModel model = new DefaultTableModel(new Object[] { "Id", "Nombre", "Ciudad" }, 0);
		model.addRow(new Object[] { "3", "Carla", "Valparaíso" });
		model.addRow(new Object[] { "1", "Andrés", "Santiago" });
		model.addRow(new Object[] { "2", "Beatriz", "Concepción" });
		model.addRow(new Object[] { "4", "Diego", "Santiago" });

		DataTablePhoenix table = new DataTablePhoenix(model);
		table.setFilterBy(true);
		table.setTheme(THEME);

		OutputLabelPhoenix filtro = new OutputLabelPhoenix(
				"Click en la cabecera para filtrar (Enter aplica); doble click derecho en el título ordena.");
		filtro.setTheme(THEME, false);
		CommandButtonPhoenix mostrar = new CommandButtonPhoenix("getFilter()");
		mostrar.setTheme(THEME, false);
		// Shows the table's current filter each time the button is clicked.
		mostrar.addActionListener(e -> filtro.setText("Filtro: " + table.getFilter()));

		JPanel sur = new JPanel(new BorderLayout());
		sur.add(filtro, BorderLayout.CENTER);
		sur.add(mostrar, BorderLayout.EAST);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new ScrollPane(table), BorderLayout.CENTER);
		panel.add(sur, BorderLayout.SOUTH);
		return panel;
	}

	private BodyPhoenix form() {
		BodyPhoenix body = new BodyPhoenix(new BorderLayout(8, 8));
		body.setTheme(THEME);
		body.setBorder(new TitledBorder("Campos ligados a una definición"));
		// Zero rows and two columns let the grid grow a row for each label/field pair added below.
		JPanel form = new JPanel(new GridLayout(0, 2, 8, 4));
		// Not opaque, so the themed body behind shows through. The same holds for the other inner
		// panels here.
		form.setOpaque(false);
		body.add(form, BorderLayout.NORTH);
		JPanel textos = new JPanel(new GridLayout(1, 2, 8, 0));
		textos.setOpaque(false);
		body.add(textos, BorderLayout.CENTER);

		InputText nombre = new InputText("", 20);
		nombre.setBase(DefinitionOptionsBase.STRING);
		nombre.setUse(DefinitionOptionsUse.OPTIONAL);
		nombre.setId("nombre_completo");
		form.add(new OutputLabel("InputText"));
		form.add(nombre);

		InputTextPhoenix correo = new InputTextPhoenix("correo@ejemplo.cl", 20);
		correo.setTheme(THEME, false);
		form.add(new OutputLabel("InputTextPhoenix"));
		form.add(correo);

		Password clave = new Password("secreto", 12);
		// With PROHIBITED use the password field is read-only, as `FormFieldsTest` checks.
		clave.setUse(DefinitionOptionsUse.PROHIBITED);
		form.add(new OutputLabel("Password (PROHIBITED)"));
		form.add(clave);

		Time hora = new Time();
		// `Time` selects items only from zero-padded `hh:mm:ss` text; an unpadded part matches no
		// list item.
		hora.setText("07:05:09");
		form.add(new OutputLabel("Time"));
		form.add(hora);

		InputText archivo = new InputText("", 20);
		ToggleButton elegir = new ToggleButton("Elegir archivo...");
		elegir.setTheme(THEME);
		elegir.setSelectionFile(archivo);
		JPanel archivoPanel = new JPanel(new BorderLayout());
		archivoPanel.setOpaque(false);
		archivoPanel.add(archivo, BorderLayout.CENTER);
		archivoPanel.add(elegir, BorderLayout.EAST);
		form.add(new OutputLabel("ToggleButton"));
		form.add(archivoPanel);

		InputTextPhoenix otroArchivo = new InputTextPhoenix(20);
		otroArchivo.setTheme(THEME);
		ToggleButtonPhoenix elegirPhoenix = new ToggleButtonPhoenix("Elegir...");
		elegirPhoenix.setTheme(THEME);
		elegirPhoenix.setSelectionFile(otroArchivo);
		JPanel otroPanel = new JPanel(new BorderLayout());
		otroPanel.setOpaque(false);
		otroPanel.add(otroArchivo, BorderLayout.CENTER);
		otroPanel.add(elegirPhoenix, BorderLayout.EAST);
		form.add(new OutputLabel("ToggleButtonPhoenix"));
		form.add(otroPanel);

		JPanel radios = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		radios.setOpaque(false);
		ButtonGroup grupo = new ButtonGroup();
		// One `ButtonGroup` keeps exactly one shift selected. The second constructor argument is
		// true only for "Tarde", so it starts selected.
		for (String s : new String[] { "Mañana", "Tarde", "Noche" }) {
			RadioButtonPhoenix rb = new RadioButtonPhoenix(s, s.equals("Tarde"));
			rb.setTheme(THEME);
			grupo.add(rb);
			radios.add(rb);
		}
		form.add(new OutputLabel("RadioButtonPhoenix"));
		form.add(radios);

		// `true` makes a plain-text pane. The HTML pane below uses OPTIONAL use, which, as
		// `FormFieldsTest` shows, gives it a menu bar and three tool bars.
		TextPane plano = new TextPane(true);
		plano.setText("Texto plano en un TextPane");
		plano.setBorder(new TitledBorder("TextPane (texto plano)"));
		textos.add(plano);

		TextPane html = new TextPane(false);
		html.setUse(DefinitionOptionsUse.OPTIONAL);
		html.setText("Texto <b>HTML</b> en un TextPane: click aquí para ver sus barras");
		html.setBorder(new TitledBorder("TextPane (HTML)"));
		textos.add(html);

		return body;
	}

	private AccordionPhoenix accordion() {
		AccordionPhoenix accordion = new AccordionPhoenix();
		accordion.setTheme(THEME);
		accordion.setAccordionSlideEnabled(true);
		accordion.setActivateOnHover(true);
		accordion.addItem("Uno", new JLabel("Contenido del primer ítem"));
		accordion.addItem("Dos", new JLabel("Contenido del segundo ítem"));
		accordion.addItem("Tres", new JLabel("Contenido del tercer ítem"));
		accordion.setAutoOrder(true);
		return accordion;
	}

	private SplitPanePhoenix tree(URL punto) {
		// One 16x16 scaled image serves as the icon of every node.
		Image image = new ImageIcon(punto).getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH);
		VDMutableTreeNode raiz = new VDMutableTreeNode("Phoenix", image);
		VDMutableTreeNode runtime = new VDMutableTreeNode("Runtime", image);
		runtime.add(new VDMutableTreeNode("Seguridad", image));
		runtime.add(new VDMutableTreeNode("Puentes Android", image));
		raiz.add(runtime);
		raiz.add(new VDMutableTreeNode("Componentes", image));

		Tree tree = new Tree(raiz);
		tree.setTheme(THEME);
		// With the root shown as row 0, row 1 is "Runtime", so this expands it and shows its two
		// children.
		tree.expandRow(1);

		OutputLabelPhoenix detalle = new OutputLabelPhoenix("Seleccione un nodo");
		detalle.setTheme(THEME, false);
		// Puts the text of the last node in the selected path into the label.
		tree.addTreeSelectionListener(e -> detalle.setText("Nodo: " + e.getPath().getLastPathComponent()));

		SplitPanePhoenix split = new SplitPanePhoenix();
		split.setLeftComponent(new View(tree));
		split.setRightComponent(detalle);
		split.setTheme(THEME);
		split.setAutoHideVisibleRatio(0.35d);
		split.setAutoHideAnimated(true);
		split.setAutoHide("Left");
		return split;
	}

	private JPanel decorations(URL punto) {
		JPanel panel = new JPanel(new BorderLayout(6, 6));

		Pleca pleca = new Pleca("Pleca");
		pleca.setTheme(THEME);
		// In `BorderLayout.NORTH` the height comes from the preferred size, so this fixes the
		// pleca at 36 px tall.
		pleca.setPreferredSize(new Dimension(100, 36));
		panel.add(pleca, BorderLayout.NORTH);

		GridPane grid = new GridPane();
		grid.setTheme(THEME);
		grid.setColumns(2);
		// Two columns with rows 0: the six cells added below form three rows.
		grid.setRows(0);
		JPanel cuadro = new JPanel(grid);

		Summary summary = new Summary("Summary");
		summary.setTheme(THEME);
		cuadro.add(summary);

		// WayPoint finds its icon through its own class, so the path must be on the host class
		// path, which does not hold this jar when it runs as a guest.
		WayPoint wayPoint = new WayPoint("/com/sun/javafx/scene/control/skin/modena/dialog-information.png");
		wayPoint.setToolTipText("WayPoint");
		cuadro.add(wayPoint);

		try {
			// The icon uses the same 1280x720 screen size as in `DecorationsTest`. If loading
			// fails, a label with the exception text fills the cell instead, so the grid still
			// gets six cells.
			cuadro.add(new JLabel("Icon", new Icon().getImage(punto.toString(), new Dimension(1280, 720)), JLabel.LEFT));
		} catch (Exception e) {
			cuadro.add(new JLabel("Icon: " + e));
		}

		TabbedPane tabbedPane = new TabbedPane();
		tabbedPane.setTheme(THEME);
		tabbedPane.addTab("TabbedPane", new JLabel("Primera"));
		tabbedPane.addTab("Otra", new JLabel("Segunda"));
		cuadro.add(tabbedPane);

		SplitPane splitPane = new SplitPane();
		splitPane.setLeftComponent(new JLabel("SplitPane"));
		splitPane.setRightComponent(new JLabel("derecha"));
		cuadro.add(splitPane);

		OutputLabel menuLabel = new OutputLabel("Click derecho: PopupMenu");
		PopupMenu popup = new PopupMenu("Menú");
		MenuItem mensaje = new MenuItem("Mostrar OptionPane");
		mensaje.addActionListener(e -> OptionPane.showMessageDialog(panel, "OptionPane desde un PopupMenu"));
		popup.add(mensaje);
		// `setComponentPopupMenu` shows the popup on the platform's popup trigger, such as a right
		// click on the label.
		menuLabel.setComponentPopupMenu(popup);
		cuadro.add(menuLabel);

		panel.add(cuadro, BorderLayout.CENTER);
		return panel;
	}
}
