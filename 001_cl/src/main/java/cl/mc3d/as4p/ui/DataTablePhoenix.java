/*
 * Extends JTable with a hover-row highlight, named color themes and a header whose renderers all
 * share one filter map. It also has a single-column sort that changes only through right
 * double-clicks on the upper half of the header or through the public sort methods. Calling
 * setFilterBy(true) swaps in an EditableHeaderPhoenix, installs a TableRowSorter whose own click
 * toggling is disabled, marks column 0 ascending and hooks the header mouse listener. Sort state
 * lives in visualSortColumnModel and visualSortOrder, which are rebuilt from the sorter's first
 * sort key on every query and every sorter event. setTheme picks colors by name and rebuilds the
 * header renderers with the new theme.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JTable;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

public class DataTablePhoenix extends JTable {
    private boolean filterBy = false;
    /**
     * One live map instance handed to every header renderer this class creates, so all columns see
     * the same entries; ConcurrentHashMap rejects null keys and values.
     */
    private final ConcurrentHashMap<String, String> filter;
    private String theme = null;
    /**
     * View row under the mouse, or -1 when the pointer is outside the rows or has left the table;
     * exposed through getHoverRow.
     */
    private int hoverRow = -1;
    /**
     * Model column index, not view index, so it stays correct when columns are dragged; -1 means
     * no sorted column.
     */
    private int visualSortColumnModel = -1;
    private SortOrder visualSortOrder = SortOrder.UNSORTED;
    private TableRowSorter<DefaultTableModel> visualSorter = null;
    /**
     * Cleared whenever setFilterBy installs a new header, so the new header gets exactly one click
     * listener.
     */
    private boolean visualSortHeaderListenerInstalled = false;
    private boolean visualSortSorterListenerInstalled = false;
    /**
     * While true, an unsorted state is reported as column 0 ascending; aplicarOrdenVisual and
     * limpiarOrdenVisual turn it off, and only aplicarOrdenInicialIdentificadorSiCorresponde turns
     * it back on.
     */
    private boolean marcarIdentificadorAscendentePorDefecto = true;

    public DataTablePhoenix(DefaultTableModel defaultTableModel) {

        super(defaultTableModel);

        filter = new ConcurrentHashMap<>();

        setRowHeight(24);

        JTableHeader header = this.getTableHeader();
        if (header != null) {
            Font fontHeader = new Font("Segoe UI", Font.BOLD, 14);
            header.setFont(fontHeader);
            header.setOpaque(true);
        }

        // Deferred to the event thread so the header renderers are installed after construction
        // finishes; theme is still null at that point unless setTheme has run first.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                configurarRendererCabecera();
            }
        });

        addMouseMotionListener(new MouseMotionAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // rowAtPoint returns -1 below the last row, which also clears the hover; repaint
                // only happens when the row actually changes, so plain mouse moves inside one row
                // cost nothing.
                int row = rowAtPoint(e.getPoint());
                if (row != hoverRow) {
                    hoverRow = row;
                    repaint();
                }
            }
        });

        // Without this reset the last hovered row would stay highlighted after the pointer leaves
        // the table.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseExited(MouseEvent e) {
                if (hoverRow != -1) {
                    hoverRow = -1;
                    repaint();
                }
            }
        });

    }

    public boolean isFilterBy() {
        return this.filterBy;
    }

    /**
     * Turning the flag on replaces the header and sorter each time it is called; turning it off
     * only stores the flag and rebuilds renderers on whatever header is current.
     */
    public void setFilterBy(boolean value) {

        this.filterBy = value;

        if (isFilterBy()) {

            TableColumnModel tableColumnModel = this.getColumnModel();

            // The previous header keeps its own click listener, so the installed flag is reset so
            // that the new header gets one.
            this.setTableHeader(new EditableHeaderPhoenix(tableColumnModel));
            visualSortHeaderListenerInstalled = false;

            JTableHeader header = this.getTableHeader();

            if (header != null) {
                Font fontHeader = new Font("Segoe UI", Font.BOLD, 14);

                header.setFont(fontHeader);
                header.setOpaque(true);
            }

            configurarOrdenVisualSiCorresponde();
            configurarDobleClickDerechoCabecera();
        }

        // Runs for both values so the renderers always match the header currently attached.
        configurarRendererCabecera();
    }

    /**
     * Gives each column a fresh renderer built from the current filter map and theme, then syncs
     * the sort fields and repaints so the renderers start from up-to-date state; returns quietly
     * if there is no header or column model.
     */
    private void configurarRendererCabecera() {

        if (this.getTableHeader() == null) {
            return;
        }

        if (this.getTableHeader().getColumnModel() == null) {
            return;
        }

        int colCount = this.getTableHeader().getColumnModel().getColumnCount();

        for (int i = 0; i < colCount; i++) {
            this.getTableHeader().getColumnModel().getColumn(i)
                    .setHeaderRenderer(new DataTableHeaderCellRendererPhoenix(filter, theme, this));
        }

        actualizarOrdenDesdeRowSorter();
        refrescarCabeceraOrdenFiltro();
    }

    /**
     * Only a DefaultTableModel can back the typed sorter; any other model leaves visualSorter
     * unset and the table unsorted.
     */
    private void configurarOrdenVisualSiCorresponde() {

        if (!(this.getModel() instanceof DefaultTableModel)) {
            return;
        }

        // An empty toggleSortOrder means clicks handled by the standard header cannot change the
        // order; sorting happens only through setSortKeys calls in this class.
        visualSorter = new TableRowSorter<DefaultTableModel>((DefaultTableModel) this.getModel()) {
            @Override
            public void toggleSortOrder(int column) {
            }
        };

        // Marks every column as not sortable in the sorter as well, matching the disabled toggle.
        for (int i = 0; i < this.getModel().getColumnCount(); i++) {
            visualSorter.setSortable(i, false);
        }

        this.setRowSorter(visualSorter);
        // A new sorter has no listener yet, so the flag is cleared before installing one.
        visualSortSorterListenerInstalled = false;
        instalarListenerRowSorter();
        aplicarOrdenInicialIdentificadorSiCorresponde();
    }

    /**
     * Sets the default mark to column 0 ascending and, if the sorter has no keys yet, really sorts
     * by column 0; a table with zero columns is left untouched.
     */
    private void aplicarOrdenInicialIdentificadorSiCorresponde() {

        if (this.getModel() == null || this.getModel().getColumnCount() <= 0) {
            return;
        }

        marcarIdentificadorAscendentePorDefecto = true;
        visualSortColumnModel = 0;
        visualSortOrder = SortOrder.ASCENDING;

        if (visualSorter == null) {
            refrescarCabeceraOrdenFiltro();
            return;
        }

        // Existing sort keys win over the default: the fields are re-read from the sorter instead
        // of being forced to column 0.
        if (visualSorter.getSortKeys() != null && !visualSorter.getSortKeys().isEmpty()) {
            actualizarOrdenDesdeRowSorter();
            refrescarCabeceraOrdenFiltro();
            return;
        }

        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
        sortKeys.add(new RowSorter.SortKey(0, SortOrder.ASCENDING));
        visualSorter.setSortKeys(sortKeys);
        visualSorter.sort();

        visualSortColumnModel = 0;
        visualSortOrder = SortOrder.ASCENDING;
        refrescarCabeceraOrdenFiltro();
    }

    private void instalarListenerRowSorter() {

        // Guarded by a flag so only one listener is added to this sorter. The flag is cleared
        // whenever configurarOrdenVisualSiCorresponde makes a new sorter, so each sorter gets one.
        if (visualSorter == null || visualSortSorterListenerInstalled) {
            return;
        }

        visualSortSorterListenerInstalled = true;

        // Any sort change, including those from setSortKeys below, refreshes the fields and
        // repaints the header.
        visualSorter.addRowSorterListener(new RowSorterListener() {
            @Override
            public void sorterChanged(RowSorterEvent e) {
                actualizarOrdenDesdeRowSorter();
                refrescarCabeceraOrdenFiltro();
            }
        });
    }

    /**
     * Adds at most one click listener per header; does nothing while no header is attached.
     */
    private void configurarDobleClickDerechoCabecera() {

        if (visualSortHeaderListenerInstalled) {
            return;
        }

        if (this.getTableHeader() == null) {
            return;
        }

        visualSortHeaderListenerInstalled = true;

        this.getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a right-button double click sorts; single clicks and left clicks fall
                // through to the header's other handlers.
                if (!SwingUtilities.isRightMouseButton(e)) {
                    return;
                }
                if (e.getClickCount() != 2) {
                    return;
                }

                // Solo el área superior del encabezado, no la fila del filtro.
                int headerHeight = DataTablePhoenix.this.getTableHeader().getHeight();
                // For a 48-pixel header, clicks at y 25 or lower sort and clicks lower down are
                // ignored; a height of 0 skips this check.
                if (headerHeight > 0 && e.getY() > headerHeight / 2) {
                    return;
                }

                ordenarVisualmentePorColumna(e);
                // Consumed so later listeners can see the click was already handled.
                e.consume();
            }
        });
    }

    private void ordenarVisualmentePorColumna(MouseEvent e) {

        // columnAtPoint gives -1 when the click is past the last column, so nothing is sorted.
        int columnaVista = this.columnAtPoint(e.getPoint());
        if (columnaVista < 0) {
            return;
        }

        // Sort keys are in model coordinates, so the view index is converted first; reordered
        // columns still sort the right data.
        int columnaModelo = this.convertColumnIndexToModel(columnaVista);
        aplicarOrdenVisual(columnaModelo);
    }

    /**
     * Toggles a single-column sort on the given model column. Trace: column 2 unsorted gives
     * ASCENDING, a second call gives DESCENDING, a third ASCENDING again; switching to another
     * column always starts at ASCENDING. Right after the initial default, column 0 goes straight
     * to DESCENDING.
     */
    public void aplicarOrdenVisual(int columnaModelo) {

        marcarIdentificadorAscendentePorDefecto = false;

        // Creates the sorter on demand so this works even when setFilterBy(true) was never called.
        if (visualSorter == null && this.getModel() instanceof DefaultTableModel) {
            configurarOrdenVisualSiCorresponde();
        }

        if (visualSorter == null) {
            return;
        }

        SortOrder ordenActual = getOrdenActualColumna(columnaModelo);
        SortOrder nuevoOrden;

        // Both DESCENDING and UNSORTED lead to ASCENDING, so the cycle never returns to unsorted;
        // limpiarOrdenVisual is the way back.
        if (ordenActual == SortOrder.ASCENDING) {
            nuevoOrden = SortOrder.DESCENDING;
        } else {
            nuevoOrden = SortOrder.ASCENDING;
        }

        List<RowSorter.SortKey> sortKeys = new ArrayList<RowSorter.SortKey>();
        sortKeys.add(new RowSorter.SortKey(columnaModelo, nuevoOrden));
        visualSorter.setSortKeys(sortKeys);
        visualSorter.sort();

        actualizarOrdenDesdeRowSorter();
        refrescarCabeceraOrdenFiltro();
    }

    /**
     * Drops all sorting and the column 0 default mark, so isColumnSorted is false for every column
     * afterwards.
     */
    public void limpiarOrdenVisual() {

        marcarIdentificadorAscendentePorDefecto = false;
        visualSortColumnModel = -1;
        visualSortOrder = SortOrder.UNSORTED;

        if (visualSorter != null) {
            // Null sort keys make the sorter show rows in model order.
            visualSorter.setSortKeys(null);
            visualSorter.sort();
        }

        refrescarCabeceraOrdenFiltro();
    }

    /**
     * Rebuilds the two sort fields from scratch each time: reset to unsorted, read the sorter's
     * first key if any, then apply the column 0 default if its flag is on.
     */
    private void actualizarOrdenDesdeRowSorter() {

        visualSortColumnModel = -1;
        visualSortOrder = SortOrder.UNSORTED;

        RowSorter rowSorter = this.getRowSorter();

        if (rowSorter == null) {
            aplicarMarcaInicialIdentificadorSiEstaActiva();
            return;
        }

        List sortKeysRaw = rowSorter.getSortKeys();

        if (sortKeysRaw == null || sortKeysRaw.isEmpty()) {
            aplicarMarcaInicialIdentificadorSiEstaActiva();
            return;
        }

        // Only the first key matters; this class never sets more than one.
        Object firstKeyObject = sortKeysRaw.get(0);

        if (firstKeyObject instanceof RowSorter.SortKey) {
            RowSorter.SortKey sk = (RowSorter.SortKey) firstKeyObject;
            visualSortColumnModel = sk.getColumn();
            visualSortOrder = sk.getSortOrder();
        }

        aplicarMarcaInicialIdentificadorSiEstaActiva();
    }

    /**
     * Fills in column 0 ascending only when nothing is sorted, the flag is on and the model has
     * columns. Because the flag starts true, a table with no sorter still reports column 0
     * ascending.
     */
    private void aplicarMarcaInicialIdentificadorSiEstaActiva() {

        if (!marcarIdentificadorAscendentePorDefecto) {
            return;
        }

        if (this.getModel() == null || this.getModel().getColumnCount() <= 0) {
            return;
        }

        if (visualSortColumnModel < 0 || visualSortOrder == SortOrder.UNSORTED) {
            visualSortColumnModel = 0;
            visualSortOrder = SortOrder.ASCENDING;
        }
    }

    /**
     * Reads the sorter's first key when one exists; without a sorter or keys it falls back to the
     * cached fields, returning UNSORTED for any other column.
     */
    private SortOrder getOrdenActualColumna(int columnaModelo) {

        RowSorter rowSorter = this.getRowSorter();

        if (rowSorter == null) {
            if (visualSortColumnModel == columnaModelo) {
                return visualSortOrder;
            }
            return SortOrder.UNSORTED;
        }

        List sortKeysRaw = rowSorter.getSortKeys();

        if (sortKeysRaw == null || sortKeysRaw.isEmpty()) {
            if (visualSortColumnModel == columnaModelo) {
                return visualSortOrder;
            }
            return SortOrder.UNSORTED;
        }

        Object firstKeyObject = sortKeysRaw.get(0);

        if (firstKeyObject instanceof RowSorter.SortKey) {
            RowSorter.SortKey sk = (RowSorter.SortKey) firstKeyObject;
            if (sk.getColumn() == columnaModelo) {
                return sk.getSortOrder();
            }
        }

        return SortOrder.UNSORTED;
    }

    /**
     * Revalidates before repainting so header size changes are laid out before drawing.
     */
    private void refrescarCabeceraOrdenFiltro() {
        if (this.getTableHeader() != null) {
            this.getTableHeader().revalidate();
            this.getTableHeader().repaint();
        }
        this.repaint();
    }

    /**
     * Each getter re-syncs from the sorter first, so callers never read stale values even if the
     * sorter changed without an event here.
     */
    public int getVisualSortColumnModel() {
        actualizarOrdenDesdeRowSorter();
        return visualSortColumnModel;
    }

    public SortOrder getVisualSortOrder() {
        actualizarOrdenDesdeRowSorter();
        return visualSortOrder;
    }

    /**
     * True only for ASCENDING or DESCENDING on that model column; UNSORTED never counts.
     */
    public boolean isColumnSorted(int modelColumn) {
        actualizarOrdenDesdeRowSorter();
        return visualSortColumnModel == modelColumn
                && (visualSortOrder == SortOrder.ASCENDING
                || visualSortOrder == SortOrder.DESCENDING);
    }

    public boolean isColumnSortedAscending(int modelColumn) {
        actualizarOrdenDesdeRowSorter();
        return visualSortColumnModel == modelColumn
                && visualSortOrder == SortOrder.ASCENDING;
    }

    public boolean isColumnSortedDescending(int modelColumn) {
        actualizarOrdenDesdeRowSorter();
        return visualSortColumnModel == modelColumn
                && visualSortOrder == SortOrder.DESCENDING;
    }

    /**
     * Every cell is closed to editing in the table body, whatever the column or row.
     */
    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        return false;
    }

    public ConcurrentHashMap<String, String> getFilter() {
        return this.filter;
    }

    public String getTheme() {
        return this.theme;
    }

    public void setCritical() {
    }

    /**
     * The name is matched after lowercasing, so "Redmond" and "redmond" give the same colors; null
     * and unknown names both get the white default.
     */
    public void setTheme(String theme) {

        this.theme = theme;

        final JTableHeader header = this.getTableHeader();
        if (header != null) {
            header.setOpaque(true);
            Font fontHeader = new Font("Segoe UI", Font.BOLD, 14);
            header.setFont(fontHeader);
        }

        // Installs a new hover-aware renderer for all Object columns on every call, passing this
        // table so it can reach getHoverRow.
        setDefaultRenderer(Object.class, new HoverTableCellRendererPhoenix(this));

        if (theme != null) {

            switch (theme.toLowerCase()) {

                case "le-frog":
                    // Tema oscuro verde
                    setForeground(new Color(235, 250, 248));
                    setBackground(new Color(3, 18, 28));
                    setSelectionBackground(new Color(46, 214, 125));
                    setSelectionForeground(new Color(2, 28, 22));
                    if (header != null) {
                        header.setBackground(new Color(7, 39, 48));
                        header.setForeground(new Color(235, 250, 248));
                    }
                    break;

                case "falcon":
                case "falcon-2026":
                    // Tema oscuro verde
                    setForeground(new Color(235, 250, 248));
                    setBackground(new Color(3, 18, 28));
                    setSelectionBackground(new Color(38, 215, 155));
                    setSelectionForeground(new Color(2, 28, 22));
                    if (header != null) {
                        header.setBackground(new Color(7, 39, 48));
                        header.setForeground(new Color(235, 250, 248));
                    }
                    break;

                case "eggplant":
                    // Tema oscuro
                    setForeground(Color.WHITE);
                    setBackground(new Color(92, 86, 98));
                    setSelectionBackground(new Color(250, 250, 250));
                    setSelectionForeground(Color.BLACK);
                    if (header != null) {
                        header.setBackground(Color.BLACK);
                        header.setForeground(Color.WHITE);
                    }
                    break;

                case "redmond":
                    // Tema claro
                    setForeground(Color.BLACK);
                    setBackground(new Color(253, 254, 254));
                    setSelectionBackground(new Color(251, 236, 136));
                    setSelectionForeground(Color.BLACK);
                    if (header != null) {
                        header.setBackground(new Color(234, 244, 253));
                        header.setForeground(new Color(46, 110, 158));
                    }
                    break;

                case "humanity":
                    // Tema amarillo
                    setForeground(Color.BLACK);
                    setBackground(new Color(255, 204, 0));
                    setSelectionBackground(new Color(255, 230, 160));
                    setSelectionForeground(Color.BLACK);
                    if (header != null) {
                        header.setBackground(new Color(241, 235, 223));
                        header.setForeground(Color.BLACK);
                    }
                    break;

                case "midnight":
                    // Tema oscuro
                    setForeground(new Color(223, 223, 227));
                    setBackground(new Color(24, 24, 31));
                    setSelectionBackground(new Color(61, 72, 88));
                    setSelectionForeground(new Color(143, 221, 255));
                    if (header != null) {
                        header.setBackground(new Color(29, 29, 37));
                        header.setForeground(new Color(200, 200, 200));
                    }
                    break;

                default:
                    // Tema por defecto (blanco)
                    setForeground(Color.BLACK);
                    setBackground(Color.WHITE);
                    setSelectionBackground(new Color(220, 220, 255));
                    setSelectionForeground(Color.BLACK);
                    if (header != null) {
                        header.setBackground(Color.LIGHT_GRAY);
                        header.setForeground(Color.BLACK);
                    }
                    break;
            }

        } else {

            // Si theme es null, default claro
            setForeground(Color.BLACK);
            setBackground(Color.WHITE);
            setSelectionBackground(new Color(220, 220, 255));
            setSelectionForeground(Color.BLACK);
            if (header != null) {
                header.setBackground(Color.LIGHT_GRAY);
                header.setForeground(Color.BLACK);
            }
        }

        // Rebuilds the header renderers so they receive the new theme string; without it they
        // would keep the old one.
        configurarRendererCabecera();

        // Refresca la tabla
        revalidate();
        repaint();
    }

    public int getHoverRow() {
        return hoverRow;
    }

}
