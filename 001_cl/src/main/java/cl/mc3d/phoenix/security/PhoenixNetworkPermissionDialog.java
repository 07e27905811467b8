/*
 * Shows the network requests that a permission coordinator has blocked, with one window for each
 * execution, and lets the user allow, block or dismiss the selected requests. The coordinator
 * pushes a snapshot through openOrUpdate on the Swing event thread. That call creates or reuses
 * the window stored under the execution id, refills its table and brings it forward. A window is
 * an internal frame when the parent is a JDesktopPane and a modeless dialog otherwise. Button
 * actions send the selected request keys back to the coordinator that came with the latest
 * snapshot. Both close methods run their work on the event thread, and once close() has run,
 * openOrUpdate does nothing.
 */
package cl.mc3d.phoenix.security;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * The windows map and the closed flag are read and written only on the event thread: openOrUpdate
 * throws off it, and both close methods hop onto it through runOnEdt.
 */
public final class PhoenixNetworkPermissionDialog
        implements PhoenixNetworkPermissionCoordinator.NetworkPermissionView, AutoCloseable {

    /**
     * The two network colours are used only by the renderer, for the Network column; the other
     * colours style the cards and labels.
     */
    private static final Color BACKGROUND = new Color(245, 247, 250);
    private static final Color CARD_BACKGROUND = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(214, 220, 228);
    private static final Color TEXT_COLOR = new Color(37, 50, 67);
    private static final Color SECONDARY_TEXT = new Color(91, 104, 120);
    private static final Color PRIVATE_NETWORK_COLOR = new Color(48, 144, 92);
    private static final Color PUBLIC_NETWORK_COLOR = new Color(198, 85, 37);

    /**
     * The pattern keeps only the time of day in the JVM's default zone, so attempts on different
     * days can show the same text.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter
            .ofPattern("HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    /**
     * The type of the parent picks the window kind in createWindow: a JDesktopPane gives internal
     * frames, and anything else, including null, gives a dialog owned by the parent's window
     * ancestor.
     */
    private final Component parentComponent;

    /**
     * Windows are keyed by execution id, in insertion order. Both window kinds only hide when the
     * user closes them, so their entry stays here, and the next openOrUpdate for that id shows the
     * same window again with its selection and scope choice kept.
     */
    private final Map<String, NetworkWindow> windows = new LinkedHashMap<String, NetworkWindow>();

    /**
     * This flag is set once by close() and never cleared, so a closed dialog cannot be reused for
     * new executions.
     */
    private boolean closed;

    public PhoenixNetworkPermissionDialog(Component parentComponent) {

        this.parentComponent = parentComponent;
    }

    @Override
    public void openOrUpdate(
            PhoenixExecutionContext executionContext,
            PhoenixNetworkPermissionCoordinator.Snapshot snapshot,
            PhoenixNetworkPermissionCoordinator coordinator) {

        // The thread check comes before the null checks, so a call from another thread throws
        // IllegalStateException even when its arguments are null.
        requireEdt();

        Objects.requireNonNull(executionContext, "executionContext no puede ser null");
        Objects.requireNonNull(snapshot, "snapshot no puede ser null");
        Objects.requireNonNull(coordinator, "coordinator no puede ser null");

        if (closed) {
            return;
        }

        String executionId = executionContext.getExecutionId();

        NetworkWindow window = windows.get(executionId);

        // A disposed window is replaced under the same key rather than shown again. This happens
        // after close(executionContext), or after the frame was closed or the dialog made
        // undisplayable outside this class.
        if (window == null || window.isDisposed()) {

            window = createWindow(
                    executionContext,
                    coordinator);

            windows.put(executionId, window);
        }

        // The window is updated before it is shown, so it first appears with the snapshot's rows.
        // It also starts using the coordinator passed with this snapshot for its later button
        // actions.
        window.update(snapshot, coordinator);
        window.showWindow();
    }

    @Override
    public void close(PhoenixExecutionContext executionContext) {

        // A null context is ignored here, while openOrUpdate rejects one with an exception.
        if (executionContext == null) {
            return;
        }

        // When called off the event thread, this returns before the window is removed or disposed.
        Runnable operation = new Runnable() {

            @Override
            public void run() {

                // The entry is removed before disposal, so a later openOrUpdate for the same id
                // builds a new window.
                NetworkWindow window = PhoenixNetworkPermissionDialog.this.windows.remove(executionContext.getExecutionId());

                if (window != null) {
                    window.disposeWindow();
                }
            }
        };

        runOnEdt(operation);
    }

    @Override
    public void close() {

        Runnable operation = new Runnable() {

            @Override
            public void run() {

                // This guard makes repeated calls no-ops, including calls queued from several
                // threads.
                if (PhoenixNetworkPermissionDialog.this.closed) {
                    return;
                }

                PhoenixNetworkPermissionDialog.this.closed = true;

                // The map is emptied, and the windows are then disposed from this copy.
                List<NetworkWindow> current = new ArrayList<NetworkWindow>(PhoenixNetworkPermissionDialog.this.windows.values());

                PhoenixNetworkPermissionDialog.this.windows.clear();

                for (NetworkWindow window : current) {
                    window.disposeWindow();
                }
            }
        };

        runOnEdt(operation);
    }
    /**
     * Each new window receives the coordinator from the current call. update replaces it on every
     * later snapshot.
     */
    private NetworkWindow createWindow(
            PhoenixExecutionContext executionContext,
            PhoenixNetworkPermissionCoordinator coordinator) {

        if (parentComponent instanceof JDesktopPane) {

            return new InternalNetworkWindow(
                    (JDesktopPane) parentComponent,
                    executionContext,
                    coordinator);
        }

        return new DialogNetworkWindow(
                parentComponent,
                executionContext,
                coordinator);
    }

    /**
     * On the event thread the operation runs at once. From any other thread it is queued, and its
     * effect may not have happened when the caller continues.
     */
    private static void runOnEdt(Runnable operation) {

        if (SwingUtilities.isEventDispatchThread()) {
            operation.run();
        } else {
            SwingUtilities.invokeLater(operation);
        }
    }

    private static void requireEdt() {

        if (!SwingUtilities.isEventDispatchThread()) {

            throw new IllegalStateException(
                    "PhoenixNetworkPermissionDialog debe ejecutarse en el EDT");
        }
    }

    /**
     * Holds the content shared by both window kinds: the header, the request table, the scope
     * choice and the decision buttons. Subclasses provide the container and its show and dispose
     * lifecycle. The table rows and the selected keys are tied to this one execution's snapshots.
     */
    private abstract static class NetworkWindow {

        private final PhoenixExecutionContext executionContext;

        /**
         * This field is not final because update swaps in the coordinator of each new snapshot.
         * The button handlers read it when they are clicked.
         */
        private PhoenixNetworkPermissionCoordinator coordinator;

        private final NetworkTableModel tableModel = new NetworkTableModel();

        private final JTable table = new JTable(tableModel);

        private final JLabel applicationLabel = new JLabel();

        private final JLabel summaryLabel = new JLabel();

        private final JLabel selectionLabel = new JLabel();

        /**
         * The list comes from networkScopes() and SESSION is selected first. The chosen item
         * decides the Resolution scope.
         */
        private final JComboBox<PhoenixPermissionScope> scopeCombo = new JComboBox<PhoenixPermissionScope>();

        private final JLabel scopeDescription = new JLabel();

        private final JButton allowButton = new JButton("Allow selected");

        private final JButton blockButton = new JButton("Block selected");

        private final JButton dismissButton = new JButton("Dismiss selected");

        private final JButton selectAllButton = new JButton("Select all");

        private final JPanel rootPanel = new JPanel(new BorderLayout(0, 12));

        /**
         * buildInterface must run before installListeners. The listener setup ends by reading the
         * combo model and the table selection, which buildInterface prepares. Because the combo is
         * filled before its listener exists, selecting SESSION during the build fires no handler.
         */
        private NetworkWindow(
                PhoenixExecutionContext executionContext,
                PhoenixNetworkPermissionCoordinator coordinator) {

            this.executionContext = Objects.requireNonNull(
                    executionContext,
                    "executionContext no puede ser null");

            this.coordinator = Objects.requireNonNull(
                    coordinator,
                    "coordinator no puede ser null");

            buildInterface();
            installListeners();
        }

        final JPanel getRootPanel() {

            return rootPanel;
        }

        final PhoenixExecutionContext getExecutionContext() {

            return executionContext;
        }

        /**
         * fireTableDataChanged drops the table selection, so the selected request keys are
         * captured before the data changes and reapplied after. For example, with A and C selected
         * and a new snapshot holding A and B, only A is selected afterwards. updateSelectionState
         * then matches the buttons and the count to what survived.
         */
        final void update(
                PhoenixNetworkPermissionCoordinator.Snapshot snapshot,
                PhoenixNetworkPermissionCoordinator coordinator) {

            this.coordinator = Objects.requireNonNull(
                    coordinator,
                    "coordinator no puede ser null");

            List<String> selectedKeys = selectedRequestKeys();

            tableModel.setSnapshot(snapshot);

            restoreSelection(selectedKeys);

            // The application name and the execution id are escaped because the label renders
            // HTML. The id is cut to 46 characters by shorten.
            applicationLabel.setText(
                    "<html><b>"
                            + escapeHtml(snapshot.getApplicationName())
                            + "</b><br><span style='color:#5b6878;'>Execution: "
                            + escapeHtml(shorten(snapshot.getExecutionId(), 46))
                            + "</span></html>");

            // Each count is made plural on its own: one destination with three attempts reads "1
            // destination … 3 attempts".
            summaryLabel.setText(
                    "<html>"
                            + snapshot.getRequests().size()
                            + " destination"
                            + (snapshot.getRequests().size() == 1 ? "" : "s")
                            + " blocked pending authorization &nbsp;•&nbsp; "
                            + snapshot.getTotalAttempts()
                            + " attempt"
                            + (snapshot.getTotalAttempts() == 1L ? "" : "s")
                            + "</html>");

            updateSelectionState();
        }

        /**
         * Three cards are stacked in the root panel: the header at the top, the table in the
         * centre and the decision controls at the bottom.
         */
        private void buildInterface() {

            rootPanel.setBackground(BACKGROUND);
            rootPanel.setBorder(new EmptyBorder(16, 16, 16, 16));

            rootPanel.add(createHeader(), BorderLayout.NORTH);
            rootPanel.add(createCenter(), BorderLayout.CENTER);
            rootPanel.add(createDecisionPanel(), BorderLayout.SOUTH);
        }

        /**
         * Builds a 62×62 badge beside the title and the application label. That label stays empty
         * until update fills it.
         */
        private Component createHeader() {

            JPanel card = createCard();

            card.setLayout(new BorderLayout(14, 0));

            JLabel icon = new JLabel("NET", SwingConstants.CENTER);

            icon.setOpaque(true);
            icon.setBackground(new Color(54, 102, 153));
            icon.setForeground(Color.WHITE);
            icon.setFont(new Font("SansSerif", Font.BOLD, 15));
            icon.setPreferredSize(new Dimension(62, 62));

            JPanel text = new JPanel();

            text.setOpaque(false);
            text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));

            JLabel title = new JLabel("Network access blocked");

            title.setForeground(TEXT_COLOR);
            title.setFont(new Font("SansSerif", Font.BOLD, 22));

            applicationLabel.setForeground(SECONDARY_TEXT);
            applicationLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));

            text.add(title);
            text.add(Box.createVerticalStrut(4));
            text.add(applicationLabel);

            card.add(icon, BorderLayout.WEST);
            card.add(text, BorderLayout.CENTER);

            return card;
        }

        private Component createCenter() {

            JPanel center = new JPanel(new BorderLayout(0, 8));

            center.setOpaque(false);

            summaryLabel.setForeground(SECONDARY_TEXT);
            summaryLabel.setFont(new Font("SansSerif", Font.PLAIN, 13));

            // Several rows can be selected so that one decision covers several destinations. The
            // auto row sorter makes view order differ from model order once the user sorts, which
            // is why the rest of the class converts row indexes.
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
            table.setFillsViewportHeight(true);
            table.setAutoCreateRowSorter(true);
            table.setRowHeight(28);
            table.setFont(new Font("SansSerif", Font.PLAIN, 12));
            table.getTableHeader().setReorderingAllowed(false);
            table.getTableHeader().setFont(new Font("SansSerif", Font.BOLD, 12));
            table.setDefaultRenderer(Object.class, new NetworkCellRenderer(tableModel));

            // Runs after the model is set, so the column model already holds the model's nine
            // columns.
            configureColumns(table.getColumnModel());

            JScrollPane scroll = new JScrollPane(table);

            scroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
            scroll.setPreferredSize(new Dimension(940, 330));

            JPanel card = createCard();

            card.setLayout(new BorderLayout(0, 8));
            card.add(summaryLabel, BorderLayout.NORTH);
            card.add(scroll, BorderLayout.CENTER);

            center.add(card, BorderLayout.CENTER);

            return center;
        }

        /**
         * Builds the scope selector with its description line above a footer. The footer puts the
         * selection count on the left and the four buttons on the right.
         */
        private Component createDecisionPanel() {

            JPanel card = createCard();

            card.setLayout(new BorderLayout(0, 10));

            JPanel scopePanel = new JPanel(new BorderLayout(10, 4));

            scopePanel.setOpaque(false);

            JLabel scopeTitle = new JLabel("Decision scope");

            scopeTitle.setForeground(TEXT_COLOR);
            scopeTitle.setFont(new Font("SansSerif", Font.BOLD, 13));

            scopeCombo.setModel(new DefaultComboBoxModel<PhoenixPermissionScope>(networkScopes()));
            scopeCombo.setSelectedItem(PhoenixPermissionScope.SESSION);

            scopeDescription.setForeground(SECONDARY_TEXT);
            scopeDescription.setFont(new Font("SansSerif", Font.PLAIN, 12));

            scopePanel.add(scopeTitle, BorderLayout.WEST);
            scopePanel.add(scopeCombo, BorderLayout.CENTER);
            scopePanel.add(scopeDescription, BorderLayout.SOUTH);

            JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));

            buttonPanel.setOpaque(false);
            buttonPanel.add(selectAllButton);
            buttonPanel.add(dismissButton);
            buttonPanel.add(blockButton);
            buttonPanel.add(allowButton);

            selectionLabel.setForeground(SECONDARY_TEXT);
            selectionLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

            JPanel footer = new JPanel(new BorderLayout(8, 0));

            footer.setOpaque(false);
            footer.add(selectionLabel, BorderLayout.WEST);
            footer.add(buttonPanel, BorderLayout.EAST);

            card.add(scopePanel, BorderLayout.NORTH);
            card.add(footer, BorderLayout.SOUTH);

            return card;
        }

        /**
         * Selection events with getValueIsAdjusting set are skipped, so a mouse drag updates the
         * buttons and the label once, at the end. The two closing calls fill the initial
         * description and disable the buttons, because no event has fired yet.
         */
        private void installListeners() {

            table.getSelectionModel().addListSelectionListener(event -> {

                if (!event.getValueIsAdjusting()) {
                    updateSelectionState();
                }
            });

            scopeCombo.addActionListener(event -> updateScopeDescription());

            // Selection happens only when the table has rows.
            selectAllButton.addActionListener(event -> {

                if (table.getRowCount() > 0) {
                    table.selectAll();
                }
            });

            allowButton.addActionListener(event -> resolveSelected(true));
            blockButton.addActionListener(event -> resolveSelected(false));
            dismissButton.addActionListener(event -> dismissSelected());

            updateScopeDescription();
            updateSelectionState();
        }

        /**
         * Sends one Resolution covering every selected request key. Allowing with a scope that
         * requiresStrongWarning asks the user to confirm first, and that Resolution is flagged as
         * strong. Only TEMPORARY gets the scope's suggested expiration; every other scope passes
         * null. A RuntimeException from the coordinator is shown in an error dialog and not
         * rethrown.
         */
        private void resolveSelected(boolean allowed) {

            List<String> keys = selectedRequestKeys();

            if (keys.isEmpty()) {

                showNoSelection();
                return;
            }

            // If the combo has nothing selected, or holds something that is not a scope, SESSION
            // is used.
            PhoenixPermissionScope scope = selectedScope();
            if (scope == null) {
                scope = PhoenixPermissionScope.SESSION;
            }

            // Only allowing can ask for confirmation; blocking never does. Answering No or closing
            // the prompt cancels without calling the coordinator.
            if (allowed && scope.requiresStrongWarning()) {

                int confirmation = JOptionPane.showConfirmDialog(
                        getRootPanel(),
                        "This scope may authorize broad network access for the selected capability. Continue?",
                        "Confirm network authorization",
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.WARNING_MESSAGE);

                if (confirmation != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The field is copied to a local once, so the null check and the call use the same
            // coordinator.
            PhoenixNetworkPermissionCoordinator currentCoordinator = coordinator;

            if (currentCoordinator == null) {
                return;
            }

            try {

                currentCoordinator.resolve(
                        new PhoenixNetworkPermissionCoordinator.Resolution(
                                allowed,
                                scope,
                                keys,
                                allowed
                                        ? "Network permission authorized by the user. Scope=" + scope.name()
                                        : "Network permission blocked by the user. Scope=" + scope.name(),
                                allowed && scope.requiresStrongWarning(),
                                scope == PhoenixPermissionScope.TEMPORARY ? scope.calculateSuggestedExpiration() : null));

            } catch (RuntimeException error) {

                JOptionPane.showMessageDialog(
                        getRootPanel(),
                        "Phoenix could not apply the selected network decision.\n" + error.getMessage(),
                        "Network permission error",
                        JOptionPane.ERROR_MESSAGE);
            }
        }

        /**
         * Dismissal sends only the keys. The scope and the confirmation are not used, and unlike
         * resolveSelected, an exception from the coordinator is not caught here.
         */
        private void dismissSelected() {

            List<String> keys = selectedRequestKeys();

            if (keys.isEmpty()) {

                showNoSelection();
                return;
            }

            PhoenixNetworkPermissionCoordinator currentCoordinator = coordinator;

            if (currentCoordinator != null) {
                currentCoordinator.dismiss(keys);
            }
        }

        private void showNoSelection() {

            JOptionPane.showMessageDialog(
                    getRootPanel(),
                    "Select at least one network request.",
                    "No selection",
                    JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Each selected view row is converted to its model row before lookup, because sorting
         * reorders the view. Keys follow the order of the view selection. Rows that getRequestAt
         * cannot find are skipped, so the list can be shorter than the selection.
         */
        private List<String> selectedRequestKeys() {

            int[] selectedRows = table.getSelectedRows();

            if (selectedRows == null || selectedRows.length == 0) {
                return Collections.emptyList();
            }

            List<String> result = new ArrayList<String>();

            for (int selectedRow : selectedRows) {

                int modelRow = table.convertRowIndexToModel(selectedRow);

                PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo info = tableModel.getRequestAt(modelRow);

                if (info != null) {
                    result.add(info.getRequestKey());
                }
            }

            return result;
        }

        /**
         * Walks every model row and selects the view row of each one whose key was kept. A model
         * row with no view row, where convertRowIndexToView returns -1, is skipped. Keys missing
         * from the new snapshot are simply dropped.
         */
        private void restoreSelection(List<String> selectedKeys) {

            table.clearSelection();

            if (selectedKeys == null || selectedKeys.isEmpty()) {
                return;
            }

            for (int modelRow = 0; modelRow < tableModel.getRowCount(); modelRow++) {

                PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo info = tableModel.getRequestAt(modelRow);

                if (info == null || !selectedKeys.contains(info.getRequestKey())) {
                    continue;
                }

                int viewRow = table.convertRowIndexToView(modelRow);

                if (viewRow >= 0) {
                    table.addRowSelectionInterval(viewRow, viewRow);
                }
            }
        }

        /**
         * Allow, Block and Dismiss are enabled only while at least one row is selected. Select all
         * stays enabled.
         */
        private void updateSelectionState() {

            int selected = table.getSelectedRowCount();
            boolean enabled = selected > 0;

            allowButton.setEnabled(enabled);
            blockButton.setEnabled(enabled);
            dismissButton.setEnabled(enabled);

            selectionLabel.setText(
                    selected == 0
                            ? "No destinations selected"
                            : selected + " destination" + (selected == 1 ? "" : "s") + " selected");
        }

        /**
         * With no scope selected the label gets a single space. Otherwise the description is
         * escaped and wrapped in HTML so long text can wrap.
         */
        private void updateScopeDescription() {

            PhoenixPermissionScope scope = selectedScope();

            scopeDescription.setText(
                    scope == null
                            ? " "
                            : "<html>" + escapeHtml(scope.getDescription()) + "</html>");
        }

        /**
         * Returns null when the combo selection is empty or is not a PhoenixPermissionScope.
         */
        private PhoenixPermissionScope selectedScope() {

            Object selected = scopeCombo.getSelectedItem();

            return selected instanceof PhoenixPermissionScope
                    ? (PhoenixPermissionScope) selected
                    : null;
        }

        abstract void showWindow();

        abstract void disposeWindow();

        abstract boolean isDisposed();
    }

    /**
     * The frame sits in the desktop's modal layer, above frames in the default layer. Its
     * constructor flags make it resizable and closable but neither maximizable nor iconifiable,
     * and closing it only hides it.
     */
    private static final class InternalNetworkWindow extends NetworkWindow {

        private final JDesktopPane desktopPane;

        private final JInternalFrame internalFrame;

        private boolean disposed;

        private InternalNetworkWindow(
                JDesktopPane desktopPane,
                PhoenixExecutionContext executionContext,
                PhoenixNetworkPermissionCoordinator coordinator) {

            super(executionContext, coordinator);

            this.desktopPane = desktopPane;

            internalFrame = new JInternalFrame(
                    "Phoenix AWR Security — Network access",
                    true,
                    true,
                    false,
                    false);

            internalFrame.setDefaultCloseOperation(JInternalFrame.HIDE_ON_CLOSE);
            internalFrame.setContentPane(getRootPanel());
            internalFrame.setSize(new Dimension(1020, 610));
            internalFrame.setMinimumSize(new Dimension(760, 430));
            internalFrame.setVisible(false);

            // The frame is added hidden. showWindow centres it and makes it visible the first
            // time.
            desktopPane.add(internalFrame, JDesktopPane.MODAL_LAYER);
        }

        /**
         * The frame is centred only when it goes from hidden to visible, so a position the user
         * chose survives later updates. setIcon and setSelected may throw a veto exception; it is
         * ignored and the frame stays visible.
         */
        @Override
        void showWindow() {

            if (disposed) {
                return;
            }

            if (!internalFrame.isVisible()) {

                positionInternalFrame(desktopPane, internalFrame);

                internalFrame.setVisible(true);
            }

            try {

                internalFrame.setIcon(false);
                internalFrame.setSelected(true);
                internalFrame.moveToFront();

            } catch (Exception ignored) {
                // La ventana queda visible aunque el LAF vete la seleccion inicial.
            }
        }

        /**
         * disposed is set before dispose, and the guard makes repeated calls no-ops.
         */
        @Override
        void disposeWindow() {

            if (disposed) {
                return;
            }

            disposed = true;

            internalFrame.dispose();
        }

        /**
         * The isClosed check also reports a frame that was closed by some path other than
         * disposeWindow.
         */
        @Override
        boolean isDisposed() {

            return disposed || internalFrame.isClosed();
        }
    }

    /**
     * The dialog is owned by the parent's window when that window is a Frame or a Dialog, and has
     * no owner otherwise. It is modeless, so the rest of the application stays usable. Closing it
     * only hides it.
     */
    private static final class DialogNetworkWindow extends NetworkWindow {

        private final JDialog dialog;

        private boolean disposed;

        private DialogNetworkWindow(
                Component parentComponent,
                PhoenixExecutionContext executionContext,
                PhoenixNetworkPermissionCoordinator coordinator) {

            super(executionContext, coordinator);

            Window owner = parentComponent == null ? null : SwingUtilities.getWindowAncestor(parentComponent);

            if (owner instanceof Frame) {

                dialog = new JDialog(
                        (Frame) owner,
                        "Phoenix AWR Security — Network access",
                        false);

            } else if (owner instanceof Dialog) {

                dialog = new JDialog(
                        (Dialog) owner,
                        "Phoenix AWR Security — Network access",
                        false);

            } else {

                dialog = new JDialog(
                        (Frame) null,
                        "Phoenix AWR Security — Network access",
                        false);
            }

            dialog.setModalityType(Dialog.ModalityType.MODELESS);
            dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
            dialog.setContentPane(getRootPanel());
            dialog.setSize(new Dimension(1020, 610));
            dialog.setMinimumSize(new Dimension(760, 430));

            // windowClosed fires when the dialog is disposed, not when it is hidden. This marks
            // disposed even if dispose came from outside this class.
            dialog.addWindowListener(new WindowAdapter() {

                @Override
                public void windowClosed(WindowEvent event) {

                    disposed = true;
                }
            });
        }

        @Override
        void showWindow() {

            if (disposed) {
                return;
            }

            // The dialog is centred on its owner only when it becomes visible, so updates do not
            // move a dialog the user has placed.
            if (!dialog.isVisible()) {

                dialog.setLocationRelativeTo(dialog.getOwner());
                dialog.setVisible(true);
            }

            dialog.toFront();
        }

        @Override
        void disposeWindow() {

            if (disposed) {
                return;
            }

            disposed = true;

            dialog.dispose();
        }

        /**
         * The isDisplayable check covers a dialog disposed before its windowClosed event arrives.
         */
        @Override
        boolean isDisposed() {

            return disposed || !dialog.isDisplayable();
        }
    }

    /**
     * A read-only model over a copy of the snapshot's request list. Column indexes are fixed: the
     * renderer and configureColumns rely on 2 for Port, 5 for Network, 6 for Attempts and 8 for
     * Requested by.
     */
    private static final class NetworkTableModel extends AbstractTableModel {

        private static final String[] COLUMNS = new String[]{
                "Permission",
                "Target",
                "Port",
                "Protocol",
                "Transport",
                "Network",
                "Attempts",
                "Last attempt",
                "Requested by"
        };

        /**
         * The model starts empty, so the table can render before the first snapshot arrives.
         */
        private List<PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo> requests =
                Collections.emptyList();

        /**
         * The request list is copied, so later changes to the snapshot's list do not alter the
         * rows. A null snapshot empties the table.
         */
        void setSnapshot(PhoenixNetworkPermissionCoordinator.Snapshot snapshot) {

            requests = snapshot == null
                    ? Collections.<PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo>emptyList()
                    : new ArrayList<PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo>(snapshot.getRequests());

            fireTableDataChanged();
        }

        /**
         * Bounds are checked here, so callers get null for an index outside the current rows
         * instead of an exception.
         */
        PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo getRequestAt(int modelRow) {

            if (modelRow < 0 || modelRow >= requests.size()) {
                return null;
            }

            return requests.get(modelRow);
        }

        @Override
        public int getRowCount() {

            return requests.size();
        }

        @Override
        public int getColumnCount() {

            return COLUMNS.length;
        }

        @Override
        public String getColumnName(int column) {

            return COLUMNS[column];
        }

        /**
         * Port and Attempts report Integer, so the row sorter orders them by number rather than as
         * text.
         */
        @Override
        public Class<?> getColumnClass(int columnIndex) {

            if (columnIndex == 2 || columnIndex == 6) {
                return Integer.class;
            }

            return String.class;
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {

            return false;
        }

        /**
         * Unlike getRequestAt, this does no bounds check. JTable asks only for rows below
         * getRowCount.
         */
        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {

            PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo info = requests.get(rowIndex);

            switch (columnIndex) {

                case 0:
                    return info.getPermission().getDisplayName();

                case 1:
                    return info.getDisplayTarget();

                case 2:
                    return info.getPort();

                case 3:
                    return displayValue(info.getProtocol());

                case 4:
                    return displayValue(info.getTransport());

                // The renderer colours this same column by the same isPrivateNetwork flag, so the
                // text and the colour always agree.
                case 5:
                    return info.isPrivateNetwork()
                            ? "Private / local"
                            : "Public / unknown";

                case 6:
                    return info.getAttemptCount();

                case 7:
                    return formatTime(info.getLastSeenAt());

                case 8:
                    return callerText(info);

                default:
                    return "";
            }
        }

        /**
         * For class "a.B" and method "run" this gives "a.B#run". With no method it gives "a.B",
         * and with no class it gives "" even when a method is known.
         */
        private static String callerText(
                PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo info) {

            String className = info.getCallerClassName();
            String methodName = info.getCallerMethodName();

            if (className == null) {
                return "";
            }

            return methodName == null
                    ? className
                    : className + "#" + methodName;
        }
    }

    /**
     * Cells that are not selected get the network colour in column 5 and the normal text colour
     * elsewhere, while selected cells keep the table's selection colours. Every cell rendered here
     * also gets padding and a tooltip.
     */
    private static final class NetworkCellRenderer extends DefaultTableCellRenderer {

        private final NetworkTableModel model;

        private NetworkCellRenderer(NetworkTableModel model) {

            this.model = model;
            // Targets and callers come from the application, so cells show them as text, never as
            // HTML.
            putClientProperty("html.disable", Boolean.TRUE);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,
                int column) {

            Component component = super.getTableCellRendererComponent(
                    table,
                    value,
                    isSelected,
                    hasFocus,
                    row,
                    column);

            if (!isSelected && component instanceof JLabel) {

                // The view row is converted to the model row because the sorter may have reordered
                // the rows.
                int modelRow = table.convertRowIndexToModel(row);

                PhoenixNetworkPermissionCoordinator.PendingNetworkRequestInfo info = model.getRequestAt(modelRow);

                if (info != null) {

                    component.setForeground(
                            column == 5
                                    ? info.isPrivateNetwork()
                                    ? PRIVATE_NETWORK_COLOR
                                    : PUBLIC_NETWORK_COLOR
                                    : TEXT_COLOR);
                }
            }

            if (component instanceof JLabel) {

                JLabel label = (JLabel) component;

                // The border adds 5 pixels of padding on the left and right of every cell this
                // renderer draws.
                label.setBorder(new EmptyBorder(0, 5, 0, 5));

                if (column == 2 || column == 6) {
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                } else {
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                }

                // The tooltip carries the full cell value, which narrow columns may cut off. It is
                // escaped inside html, because the tooltip does not share the cell's html.disable.
                label.setToolTipText(value == null
                        ? null
                        : "<html>" + escapeHtml(String.valueOf(value)) + "</html>");
            }

            return component;
        }
    }

    /**
     * Builds the scopes in a fixed order. PRIVATE_NETWORK is looked up by name through fromString
     * and added last if it resolves and is not already in the list. Duplicates and nulls are
     * skipped.
     */
    private static PhoenixPermissionScope[] networkScopes() {

        List<PhoenixPermissionScope> result = new ArrayList<PhoenixPermissionScope>();

        addScopeIfPresent(result, PhoenixPermissionScope.ONCE);
        addScopeIfPresent(result, PhoenixPermissionScope.SESSION);
        addScopeIfPresent(result, PhoenixPermissionScope.TEMPORARY);
        addScopeIfPresent(result, PhoenixPermissionScope.EXACT_TARGET);
        addScopeIfPresent(result, PhoenixPermissionScope.HOST_PORT);
        addScopeIfPresent(result, PhoenixPermissionScope.HOST);
        addScopeIfPresent(result, PhoenixPermissionScope.NETWORK_ORIGIN);

        PhoenixPermissionScope privateNetwork = PhoenixPermissionScope.fromString("PRIVATE_NETWORK");

        if (privateNetwork != null && !result.contains(privateNetwork)) {
            result.add(privateNetwork);
        }

        return result.toArray(new PhoenixPermissionScope[result.size()]);
    }

    private static void addScopeIfPresent(
            List<PhoenixPermissionScope> target,
            PhoenixPermissionScope scope) {

        if (scope != null && !target.contains(scope)) {
            target.add(scope);
        }
    }

    /**
     * The widths add up to 1080 pixels, while the scroll pane prefers 940, so they act as
     * proportions that the table's default auto-resize mode fits to the visible width. With fewer
     * than nine columns the widths are left alone.
     */
    private static void configureColumns(TableColumnModel columns) {

        if (columns.getColumnCount() < 9) {
            return;
        }

        columns.getColumn(0).setPreferredWidth(145);
        columns.getColumn(1).setPreferredWidth(245);
        columns.getColumn(2).setPreferredWidth(55);
        columns.getColumn(3).setPreferredWidth(70);
        columns.getColumn(4).setPreferredWidth(70);
        columns.getColumn(5).setPreferredWidth(105);
        columns.getColumn(6).setPreferredWidth(65);
        columns.getColumn(7).setPreferredWidth(85);
        columns.getColumn(8).setPreferredWidth(240);
    }

    /**
     * Centres the frame and clamps negative offsets to 0. A 1280×800 desktop with a 1020×610 frame
     * gives (130, 95). A desktop narrower than the frame, or one not yet laid out with size 0,
     * puts it at the left or top edge.
     */
    private static void positionInternalFrame(
            JDesktopPane desktopPane,
            JInternalFrame internalFrame) {

        Dimension desktopSize = desktopPane.getSize();
        Dimension frameSize = internalFrame.getSize();

        int x = Math.max(0, (desktopSize.width - frameSize.width) / 2);
        int y = Math.max(0, (desktopSize.height - frameSize.height) / 2);

        internalFrame.setLocation(x, y);
    }

    /**
     * The panel has a one-pixel border and 12 pixels of padding. Every caller replaces its default
     * layout.
     */
    private static JPanel createCard() {

        JPanel panel = new JPanel();

        panel.setBackground(CARD_BACKGROUND);

        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(BORDER_COLOR),
                new EmptyBorder(12, 12, 12, 12)));

        return panel;
    }

    /**
     * A null time becomes an empty cell instead of an error.
     */
    private static String formatTime(Instant instant) {

        return instant == null ? "" : TIME_FORMAT.format(instant);
    }

    /**
     * " tcp " becomes "TCP", while null, blank or any casing of "unknown" becomes an em dash.
     */
    private static String displayValue(String value) {

        if (value == null || value.trim().isEmpty() || "unknown".equalsIgnoreCase(value.trim())) {
            return "—";
        }

        return value.trim().toUpperCase();
    }

    /**
     * Keeps maximumLength characters in total, counting the ellipsis. A 50-character id with a
     * limit of 46 becomes its first 43 characters plus "...". Null is returned unchanged.
     */
    private static String shorten(String value, int maximumLength) {

        if (value == null || value.length() <= maximumLength) {
            return value;
        }

        return value.substring(0, Math.max(0, maximumLength - 3)) + "...";
    }

    /**
     * The ampersand is replaced first, so the entities added by the later replacements are not
     * escaped twice. Null becomes an empty string.
     */
    private static String escapeHtml(String value) {

        if (value == null) {
            return "";
        }

        return value
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&#39;");
    }
}
