/*
 * Shows the pending permission requests of each execution in its own Swing window and passes the
 * user's allow, block or dismiss choice to PhoenixPermissionCoordinator. The coordinator calls
 * openOrUpdate on the event dispatch thread with a Snapshot. The bridge keeps one PermissionWindow
 * per execution id: an internal frame when the parent is a JDesktopPane, otherwise a modeless
 * JDialog. It then refreshes that window's table and labels and brings the window forward. Each
 * window narrows the scope combo to the scopes every selected request accepts, and turns a button
 * press into a Resolution or a dismiss call carrying the selected request keys. close(context)
 * disposes one window, while close() disposes all of them and turns later openOrUpdate calls into
 * no-ops.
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
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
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
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumnModel;

/**
 * Separate permission decision window for each Phoenix execution.
 *
 * <p>
 * The dialog does not decide permissions itself; decisions selected by the
 * user are handed to {@link PhoenixPermissionCoordinator}.</p>
 *
 * <p>
 * When the parent component is a {@link JDesktopPane}, the queue is displayed
 * as a {@link JInternalFrame} inside that desktop. Otherwise the queue is
 * displayed as a modeless {@link JDialog}.</p>
 */
public final class PhoenixPermissionQueueDialog
		implements PhoenixPermissionCoordinator.PermissionView,
		AutoCloseable {

	/**
	 * Shared palette for cards, borders and text; the last four colours are chosen by riskColor
	 * for the Risk column, one per RiskLevel value.
	 */
	private static final Color BACKGROUND = new Color(245, 247, 250);
	private static final Color CARD_BACKGROUND = Color.WHITE;
	private static final Color BORDER_COLOR = new Color(214, 220, 228);
	private static final Color TEXT_COLOR = new Color(37, 50, 67);
	private static final Color SECONDARY_TEXT = new Color(91, 104, 120);
	private static final Color LOW_RISK = new Color(48, 144, 92);
	private static final Color MEDIUM_RISK = new Color(196, 132, 31);
	private static final Color HIGH_RISK = new Color(198, 85, 37);
	private static final Color CRITICAL_RISK = new Color(179, 42, 42);

	/**
	 * The system zone is attached because an Instant carries no zone and cannot be formatted into
	 * hours without one; last-attempt times therefore show as local wall-clock time such as
	 * 14:05:09.
	 */
	private static final DateTimeFormatter TIME_FORMAT =
			DateTimeFormatter.ofPattern("HH:mm:ss")
					.withZone(ZoneId.systemDefault());

	/**
	 * Checked each time a window is created: a JDesktopPane yields an internal frame, and anything
	 * else, including null, yields a dialog that starts its owner search from this component.
	 */
	private final Component parentComponent;
	/**
	 * One window per execution id. Insertion order is kept, so close() disposes windows in the
	 * order they were first opened. The map is read and written only from code running on the
	 * event dispatch thread.
	 */
	private final Map<String, PermissionWindow> windows =
			new LinkedHashMap<String, PermissionWindow>();

	/**
	 * Set once by close() and never cleared; after that, openOrUpdate returns without creating or
	 * showing anything.
	 */
	private boolean closed;

	/**
	 * Creates a queue dialog bridge using the supplied parent component.
	 *
	 * @param parentComponent host component; a {@link JDesktopPane} hosts the
	 *                        queue as an internal frame
	 */
	public PhoenixPermissionQueueDialog(Component parentComponent) {
		// The parent is stored as given; a null parent is accepted and simply leads to the dialog
		// host with an owner found from the currently showing windows.
		this.parentComponent = parentComponent;
	}

	@Override
	public void openOrUpdate(final PhoenixExecutionContext executionContext,
							 final PhoenixPermissionCoordinator.Snapshot snapshot,
							 final PhoenixPermissionCoordinator coordinator) {
		// Unlike the close methods, this entry point does not hop threads; a call from any other
		// thread fails here before any argument is checked.
		requireEdt();
		Objects.requireNonNull(executionContext,
				"executionContext no puede ser null");
		Objects.requireNonNull(snapshot, "snapshot no puede ser null");
		Objects.requireNonNull(coordinator, "coordinator no puede ser null");

		if (closed) {
			return;
		}

		String executionId = executionContext.getExecutionId();
		PermissionWindow window = windows.get(executionId);
		// A window the user closed is only hidden (HIDE_ON_CLOSE), so it is reused and shown
		// again. Only a disposed window, or a closed internal frame, is replaced by a fresh one
		// under the same execution id.
		if (window == null || window.isDisposed()) {
			window = createWindow(executionContext, coordinator);
			windows.put(executionId, window);
		}

		// The content is updated before showing, so the first time a window appears it already
		// holds this snapshot's rows and labels.
		window.update(snapshot, coordinator);
		window.showWindow();
	}

	@Override
	public void close(final PhoenixExecutionContext executionContext) {
		// A null context has no execution id to look up, so the call does nothing.
		if (executionContext == null) {
			return;
		}

		// Runs at once on the event dispatch thread, otherwise queued with invokeLater. The entry
		// is removed before disposal, so a later openOrUpdate for the same execution id builds a
		// new window.
		runOnEdt(new Runnable() {
			public void run() {
				PermissionWindow window = windows.remove(
						executionContext.getExecutionId());
				if (window != null) {
					window.disposeWindow();
				}
			}
		});
	}

	@Override
	public void close() {
		// Callable from any thread. When called off the event dispatch thread, windows stay open
		// until the queued task runs.
		runOnEdt(new Runnable() {
			public void run() {
				// Repeated calls are harmless; only the first one disposes anything.
				if (closed) {
					return;
				}
				closed = true;

				// The windows are copied out and the map is cleared before any window is disposed.
				// The loop therefore walks a list that nothing else changes.
				List<PermissionWindow> current =
						new ArrayList<PermissionWindow>(windows.values());
				windows.clear();
				for (PermissionWindow window : current) {
					window.disposeWindow();
				}
			}
		});
	}

	private PermissionWindow createWindow(
			PhoenixExecutionContext executionContext,
			PhoenixPermissionCoordinator coordinator) {
		// The host kind depends only on the parent's type at creation time; both hosts share the
		// same content built by PermissionWindow.
		if (parentComponent instanceof JDesktopPane) {
			return new InternalPermissionWindow(
					(JDesktopPane) parentComponent,
					executionContext,
					coordinator);
		}
		return new DialogPermissionWindow(parentComponent,
				executionContext,
				coordinator);
	}

	/**
	 * Lets close calls come from worker threads. Work is run inline on the event dispatch thread
	 * so that a close followed by an openOrUpdate on that thread happens in call order.
	 */
	private static void runOnEdt(Runnable operation) {
		if (SwingUtilities.isEventDispatchThread()) {
			operation.run();
		} else {
			SwingUtilities.invokeLater(operation);
		}
	}

	/**
	 * Guards openOrUpdate, whose Swing updates and map access must happen on the event dispatch
	 * thread.
	 */
	private static void requireEdt() {
		if (!SwingUtilities.isEventDispatchThread()) {
			throw new IllegalStateException(
					"PhoenixPermissionQueueDialog debe ejecutarse en el EDT");
		}
	}

	/**
	 * Common Swing-side implementation shared by internal-frame and dialog host
	 * windows.
	 */
	private abstract static class PermissionWindow {
		private final PhoenixExecutionContext executionContext;

		/**
		 * Not final, because every update hands over the coordinator that the buttons must use
		 * next.
		 */
		private PhoenixPermissionCoordinator coordinator;
		/**
		 * The same model instance is passed to PermissionCellRenderer, which reads each row's risk
		 * level from it for colouring.
		 */
		private final PermissionTableModel tableModel =
				new PermissionTableModel();
		private final JTable table = new JTable(tableModel);
		private final JLabel applicationLabel = new JLabel();
		private final JLabel summaryLabel = new JLabel();
		private final JLabel selectionLabel = new JLabel();
		private final JComboBox<PhoenixPermissionScope> scopeCombo =
				new JComboBox<PhoenixPermissionScope>();
		private final JLabel scopeDescription = new JLabel();
		private final JButton allowButton = new JButton("Allow selected");
		private final JButton blockButton = new JButton("Block selected");
		private final JButton dismissButton = new JButton("Dismiss selected");
		private final JButton selectAllButton = new JButton("Select all");
		/**
		 * This panel becomes the content pane of whichever host window the subclass creates.
		 */
		private final JPanel rootPanel = new JPanel(new BorderLayout(0, 12));

		/**
		 * The interface is built before listeners are installed, because installListeners ends by
		 * reading the scope combo and setting labels and buttons that buildInterface has already
		 * placed.
		 */
		private PermissionWindow(
				PhoenixExecutionContext executionContext,
				PhoenixPermissionCoordinator coordinator) {
			this.executionContext = Objects.requireNonNull(executionContext,
					"executionContext no puede ser null");
			this.coordinator = Objects.requireNonNull(coordinator,
					"coordinator no puede ser null");
			buildInterface();
			installListeners();
		}

		final JPanel getRootPanel() {
			return rootPanel;
		}

		/**
		 * Replaces the table rows with the snapshot's requests and rewrites the header and summary
		 * texts. It keeps the user's selection across the refresh, then re-derives button state
		 * and the scope list from that selection.
		 */
		final void update(
				PhoenixPermissionCoordinator.Snapshot snapshot,
				PhoenixPermissionCoordinator coordinator) {
			this.coordinator = Objects.requireNonNull(coordinator,
					"coordinator no puede ser null");

			// Keys are read before the data change, because replacing the rows resets the table's
			// selection. They are matched again by request key rather than row index, since rows
			// may move between snapshots.
			List<String> selectedKeys = selectedRequestKeys();
			tableModel.setSnapshot(snapshot);
			restoreSelection(selectedKeys);

			// The application name is escaped, and the execution id is cut to 46 characters before
			// escaping; a 50-character id shows its first 43 characters followed by "...".
			applicationLabel.setText("<html><b>"
					+ escapeHtml(snapshot.getApplicationName())
					+ "</b><br><span style='color:#5b6878;'>Execution: "
					+ escapeHtml(shorten(snapshot.getExecutionId(), 46))
					+ "</span></html>");
			// Only numbers come from the snapshot here, so nothing is escaped. Three requests with
			// one attempt read "3 permission requests blocked pending authorization • 1 attempt".
			summaryLabel.setText("<html>"
					+ snapshot.getRequests().size()
					+ " permission request"
					+ (snapshot.getRequests().size() == 1 ? "" : "s")
					+ " blocked pending authorization &nbsp;•&nbsp; "
					+ snapshot.getTotalAttempts()
					+ " attempt"
					+ (snapshot.getTotalAttempts() == 1 ? "" : "s")
					+ "</html>");

			// Both refreshes are run after restoreSelection, so buttons, the selection count and
			// the offered scopes match the restored rows.
			updateSelectionState();
			updateCompatibleScopes();
		}

		abstract void showWindow();

		abstract void disposeWindow();

		abstract boolean isDisposed();

		private void buildInterface() {
			rootPanel.setBackground(BACKGROUND);
			rootPanel.setBorder(new EmptyBorder(16, 16, 16, 16));
			rootPanel.add(createHeader(), BorderLayout.NORTH);
			rootPanel.add(createCenter(), BorderLayout.CENTER);
			rootPanel.add(createDecisionPanel(), BorderLayout.SOUTH);
		}

		private Component createHeader() {
			JPanel card = createCard();
			card.setLayout(new BorderLayout(14, 0));

			// A fixed square text badge is used in place of an image icon.
			JLabel icon = new JLabel("SEC", JLabel.CENTER);
			icon.setOpaque(true);
			icon.setBackground(new Color(54, 102, 153));
			icon.setForeground(Color.WHITE);
			icon.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 15));
			icon.setPreferredSize(new Dimension(62, 62));

			JPanel text = new JPanel();
			text.setOpaque(false);
			text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));

			JLabel title = new JLabel("Permission requests blocked");
			title.setForeground(TEXT_COLOR);
			title.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));

			applicationLabel.setForeground(SECONDARY_TEXT);
			applicationLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));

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
			summaryLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 13));

			// Multiple selection lets one decision cover several requests. The auto-created row
			// sorter means view rows can differ from model rows, which is why every row lookup in
			// this class converts indices.
			table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			table.setFillsViewportHeight(true);
			table.setAutoCreateRowSorter(true);
			table.setRowHeight(28);
			table.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));
			table.getTableHeader().setReorderingAllowed(false);
			table.getTableHeader().setFont(new Font(Font.SANS_SERIF,
					Font.BOLD,
					12));
			// Registered for Object, so it is used for the String-typed columns declared by
			// PermissionTableModel.
			table.setDefaultRenderer(Object.class,
					new PermissionCellRenderer(tableModel));
			// Preferred widths are set here, after the model has created the eight columns.
			configureColumns(table.getColumnModel());

			JScrollPane scroll = new JScrollPane(table);
			scroll.setBorder(BorderFactory.createLineBorder(BORDER_COLOR));
			scroll.setPreferredSize(new Dimension(1020, 340));

			JPanel card = createCard();
			card.setLayout(new BorderLayout(0, 8));
			card.add(summaryLabel, BorderLayout.NORTH);
			card.add(scroll, BorderLayout.CENTER);

			center.add(card, BorderLayout.CENTER);
			return center;
		}

		private Component createDecisionPanel() {
			JPanel card = createCard();
			card.setLayout(new BorderLayout(0, 10));

			JPanel scopePanel = new JPanel(new BorderLayout(10, 4));
			scopePanel.setOpaque(false);

			JLabel scopeTitle = new JLabel("Decision scope");
			scopeTitle.setForeground(TEXT_COLOR);
			scopeTitle.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 13));

			// Placeholder model holding only SESSION until updateCompatibleScopes replaces it from
			// the current selection.
			scopeCombo.setModel(
					new DefaultComboBoxModel<PhoenixPermissionScope>(
							new PhoenixPermissionScope[]{
									PhoenixPermissionScope.SESSION
							}));

			scopeDescription.setForeground(SECONDARY_TEXT);
			scopeDescription.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));

			scopePanel.add(scopeTitle, BorderLayout.WEST);
			scopePanel.add(scopeCombo, BorderLayout.CENTER);
			scopePanel.add(scopeDescription, BorderLayout.SOUTH);

			// Right-aligned buttons, with Allow placed last in the row.
			JPanel buttonPanel = new JPanel(new FlowLayout(
					FlowLayout.RIGHT,
					8,
					0));
			buttonPanel.setOpaque(false);
			buttonPanel.add(selectAllButton);
			buttonPanel.add(dismissButton);
			buttonPanel.add(blockButton);
			buttonPanel.add(allowButton);

			selectionLabel.setForeground(SECONDARY_TEXT);
			selectionLabel.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 12));

			JPanel footer = new JPanel(new BorderLayout(8, 0));
			footer.setOpaque(false);
			footer.add(selectionLabel, BorderLayout.WEST);
			footer.add(buttonPanel, BorderLayout.EAST);

			card.add(scopePanel, BorderLayout.NORTH);
			card.add(footer, BorderLayout.SOUTH);
			return card;
		}

		private void installListeners() {
			// Updates run only once a selection gesture settles, not on every intermediate change
			// while dragging.
			table.getSelectionModel().addListSelectionListener(
					new javax.swing.event.ListSelectionListener() {
						public void valueChanged(
								javax.swing.event.ListSelectionEvent event) {
							if (!event.getValueIsAdjusting()) {
								updateSelectionState();
								updateCompatibleScopes();
							}
						}
					});

			// Fires when the chosen scope changes, keeping the description line in step with the
			// combo.
			scopeCombo.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					updateScopeDescription();
				}
			});

			selectAllButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent event) {
							// Does nothing on an empty table.
							if (table.getRowCount() > 0) {
								table.selectAll();
							}
						}
					});

			allowButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					resolveSelected(true);
				}
			});

			blockButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent event) {
					resolveSelected(false);
				}
			});

			dismissButton.addActionListener(
					new java.awt.event.ActionListener() {
						public void actionPerformed(
								java.awt.event.ActionEvent event) {
							dismissSelected();
						}
					});

			// Initial state before any snapshot: the description shows SESSION, and the action
			// buttons are disabled because no row is selected.
			updateScopeDescription();
			updateSelectionState();
		}

		/**
		 * Gathers the selected keys, applies the chosen scope (SESSION if none is chosen), and
		 * asks for confirmation when allowing something risky. It then sends one Resolution for
		 * all selected requests to the current coordinator.
		 */
		private void resolveSelected(boolean allowed) {
			List<String> keys = selectedRequestKeys();
			if (keys.isEmpty()) {
				showNoSelection();
				return;
			}

			// Falls back to SESSION when the combo holds no selected scope.
			PhoenixPermissionScope scope = selectedScope();
			if (scope == null) {
				scope = PhoenixPermissionScope.SESSION;
			}

			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					selectedInfos = selectedRequestInfos();

			// Only allowing can trigger the confirmation; blocking never asks, whatever the scope
			// or risk.
			boolean warningRequired = allowed
					&& requiresStrongWarning(selectedInfos, scope);
			// Any answer other than Yes, including closing the prompt, cancels without calling the
			// coordinator.
			if (warningRequired) {
				int confirmation = JOptionPane.showConfirmDialog(
						getRootPanel(),
						buildStrongWarningMessage(selectedInfos, scope),
						"Confirm permission authorization",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE);
				if (confirmation != JOptionPane.YES_OPTION) {
					return;
				}
			}

			PhoenixPermissionCoordinator currentCoordinator = coordinator;
			if (currentCoordinator == null) {
				return;
			}

			// The Resolution carries the decision, the scope, the keys, a reason text naming the
			// scope, and whether the strong warning was shown. It gets an expiration only for
			// TEMPORARY; every other scope passes null.
			try {
				currentCoordinator.resolve(
						new PhoenixPermissionCoordinator.Resolution(
								allowed,
								scope,
								keys,
								allowed
										? "Permission authorized by the user. Scope="
										+ scope.name()
										: "Permission blocked by the user. Scope="
										+ scope.name(),
								warningRequired,
								scope == PhoenixPermissionScope.TEMPORARY
										? scope.calculateSuggestedExpiration()
										: null));
			} catch (RuntimeException error) {
				// A failed resolve leaves the window and selection as they were, so the user can
				// retry or pick another scope.
				JOptionPane.showMessageDialog(
						getRootPanel(),
						"Phoenix could not apply the selected permission decision.\n"
								+ error.getMessage(),
						"Permission error",
						JOptionPane.ERROR_MESSAGE);
			}
		}

		/**
		 * Dismissal sends only the selected keys, with no scope and no confirmation step.
		 */
		private void dismissSelected() {
			List<String> keys = selectedRequestKeys();
			if (keys.isEmpty()) {
				showNoSelection();
				return;
			}

			PhoenixPermissionCoordinator currentCoordinator = coordinator;
			if (currentCoordinator != null) {
				currentCoordinator.dismiss(keys);
			}
		}

		private void showNoSelection() {
			JOptionPane.showMessageDialog(
					getRootPanel(),
					"Select at least one permission request.",
					"No selection",
					JOptionPane.INFORMATION_MESSAGE);
		}

		/**
		 * Keys come back in the view order of the selected rows.
		 */
		private List<String> selectedRequestKeys() {
			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo> infos =
					selectedRequestInfos();
			if (infos.isEmpty()) {
				return Collections.emptyList();
			}

			List<String> result = new ArrayList<String>();
			for (PhoenixPermissionCoordinator.PendingPermissionRequestInfo info :
					infos) {
				result.add(info.getRequestKey());
			}
			return result;
		}

		private List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
		selectedRequestInfos() {
			// Selected indices are view rows; each is mapped to its model row before reading the
			// request, because sorting may reorder the view.
			int[] selectedRows = table.getSelectedRows();
			if (selectedRows == null || selectedRows.length == 0) {
				return Collections.emptyList();
			}

			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					result =
					new ArrayList<PhoenixPermissionCoordinator
							.PendingPermissionRequestInfo>();
			for (int selectedRow : selectedRows) {
				int modelRow = table.convertRowIndexToModel(selectedRow);
				PhoenixPermissionCoordinator.PendingPermissionRequestInfo info =
						tableModel.getRequestAt(modelRow);
				// An index outside the model's range yields null and is skipped rather than
				// failing.
				if (info != null) {
					result.add(info);
				}
			}
			return result;
		}

		/**
		 * Reselects every model row whose request key was selected before, one row at a time, so
		 * non-adjacent rows can be restored together.
		 */
		private void restoreSelection(List<String> selectedKeys) {
			table.clearSelection();
			if (selectedKeys == null || selectedKeys.isEmpty()) {
				return;
			}

			for (int modelRow = 0;
				 modelRow < tableModel.getRowCount();
				 modelRow++) {
				PhoenixPermissionCoordinator.PendingPermissionRequestInfo info =
						tableModel.getRequestAt(modelRow);
				if (info != null && selectedKeys.contains(info.getRequestKey())) {
					// A model row with no visible view row gives -1 and is left unselected.
					int viewRow = table.convertRowIndexToView(modelRow);
					if (viewRow >= 0) {
						table.addRowSelectionInterval(viewRow, viewRow);
					}
				}
			}
		}

		/**
		 * Buttons need at least one selected row. For example, two selected rows enable all three
		 * action buttons and show "2 requests selected".
		 */
		private void updateSelectionState() {
			int selected = table.getSelectedRowCount();
			boolean enabled = selected > 0;
			allowButton.setEnabled(enabled);
			blockButton.setEnabled(enabled);
			dismissButton.setEnabled(enabled);
			selectionLabel.setText(selected == 0
					? "No requests selected"
					: selected
					+ " request"
					+ (selected == 1 ? "" : "s")
					+ " selected");
		}

		/**
		 * With nothing selected, the combo shows only SESSION and is disabled. Otherwise it offers
		 * just the scopes every selected request accepts.
		 */
		private void updateCompatibleScopes() {
			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					selected = selectedRequestInfos();
			if (selected.isEmpty()) {
				scopeCombo.setModel(new DefaultComboBoxModel<
						PhoenixPermissionScope>(
						new PhoenixPermissionScope[]{
								PhoenixPermissionScope.SESSION
						}));
				scopeCombo.setEnabled(false);
				updateScopeDescription();
				return;
			}

			List<PhoenixPermissionScope> scopes =
					compatibleScopes(selected);
			// The previous choice is read before setModel replaces the combo's contents.
			PhoenixPermissionScope previous = selectedScope();
			scopeCombo.setModel(new DefaultComboBoxModel<
					PhoenixPermissionScope>(
					scopes.toArray(
							new PhoenixPermissionScope[scopes.size()])));
			// Keeps the user's earlier scope if it is still offered; otherwise it prefers SESSION,
			// and then falls back to the first offered scope.
			if (previous != null && scopes.contains(previous)) {
				scopeCombo.setSelectedItem(previous);
			} else if (scopes.contains(PhoenixPermissionScope.SESSION)) {
				scopeCombo.setSelectedItem(PhoenixPermissionScope.SESSION);
			} else if (!scopes.isEmpty()) {
				scopeCombo.setSelectedIndex(0);
			}
			scopeCombo.setEnabled(!scopes.isEmpty());
			updateScopeDescription();
		}

		/**
		 * Shows the chosen scope's description escaped inside html, or a single blank line when no
		 * scope is selected.
		 */
		private void updateScopeDescription() {
			PhoenixPermissionScope scope = selectedScope();
			scopeDescription.setText(scope == null
					? " "
					: "<html>" + escapeHtml(
					scope.getDescription()) + "</html>");
		}

		/**
		 * Returns null for an empty combo or a non-scope item, which callers treat as "no scope
		 * chosen".
		 */
		private PhoenixPermissionScope selectedScope() {
			Object selected = scopeCombo.getSelectedItem();
			return selected instanceof PhoenixPermissionScope
					? (PhoenixPermissionScope) selected
					: null;
		}
	}

	/**
	 * Hosts the shared panel in a JInternalFrame added to the desktop's modal layer, so it sits
	 * above frames in the desktop's default layer.
	 */
	private static final class InternalPermissionWindow extends PermissionWindow {
		private final JDesktopPane desktopPane;
		private final JInternalFrame internalFrame;
		private boolean disposed;

		private InternalPermissionWindow(
				JDesktopPane desktopPane,
				PhoenixExecutionContext executionContext,
				PhoenixPermissionCoordinator coordinator) {
			super(executionContext, coordinator);
			this.desktopPane = desktopPane;
			// The flags make the frame resizable and closable but neither maximizable nor
			// iconifiable.
			internalFrame = new JInternalFrame(
					"Phoenix AWR Security — Permission requests",
					true,
					true,
					false,
					false);
			// The close box only hides the frame, so later updates can show the same frame again.
			internalFrame.setDefaultCloseOperation(
					WindowConstants.HIDE_ON_CLOSE);
			internalFrame.setContentPane(getRootPanel());
			internalFrame.setSize(new Dimension(1100, 630));
			internalFrame.setMinimumSize(new Dimension(800, 450));
			internalFrame.setVisible(false);
			// The frame is added hidden; showWindow makes it visible after centring it.
			desktopPane.add(internalFrame, JDesktopPane.MODAL_LAYER);
		}

		/**
		 * Centres the frame only when it becomes visible, so a frame the user moved keeps its
		 * place across updates. It then restores, selects and raises the frame.
		 */
		void showWindow() {
			if (disposed) {
				return;
			}

			if (!internalFrame.isVisible()) {
				positionInternalFrame(desktopPane, internalFrame);
				internalFrame.setVisible(true);
			}

			// setIcon and setSelected can be vetoed with a PropertyVetoException, hence the catch.
			try {
				internalFrame.setIcon(false);
				internalFrame.setSelected(true);
				internalFrame.moveToFront();
			} catch (Exception ignored) {
				// A failed frame-selection request must not prevent the queue from
				// remaining visible for the user.
			}
		}

		/**
		 * Disposes the frame at most once; the flag also makes showWindow a no-op afterwards.
		 */
		void disposeWindow() {
			if (disposed) {
				return;
			}
			disposed = true;
			internalFrame.dispose();
		}

		boolean isDisposed() {
			// A frame closed through the desktop also counts as disposed, so openOrUpdate replaces
			// it with a new window.
			return disposed || internalFrame.isClosed();
		}
	}

	/**
	 * Hosts the shared panel in a modeless JDialog owned by the nearest suitable showing window;
	 * when no such window exists, the dialog is ownerless and kept above others.
	 */
	private static final class DialogPermissionWindow
			extends PermissionWindow {
		private static final String DIALOG_TITLE =
				"Phoenix AWR Security — Permission requests";

		private final JDialog dialog;
		private final Window owner;
		private boolean disposed;

		private DialogPermissionWindow(
				Component parentComponent,
				PhoenixExecutionContext executionContext,
				PhoenixPermissionCoordinator coordinator) {
			super(executionContext, coordinator);
			// The owner is found once, at construction, and is reused later for centring in
			// showWindow.
			this.owner = resolveDialogOwner(parentComponent);
			if (owner instanceof Frame) {
				dialog = new JDialog((Frame) owner, DIALOG_TITLE, false);
			} else if (owner instanceof Dialog) {
				dialog = new JDialog((Dialog) owner, DIALOG_TITLE, false);
			} else {
				// Casting null to Frame selects the Frame constructor overload, which gives the
				// dialog Swing's shared hidden owner frame.
				dialog = new JDialog((Frame) null, DIALOG_TITLE, false);
			}
			// Modeless, so the rest of the application stays usable while requests are pending.
			dialog.setModalityType(Dialog.ModalityType.MODELESS);
			dialog.setDefaultCloseOperation(
					WindowConstants.HIDE_ON_CLOSE);
			dialog.setContentPane(getRootPanel());
			dialog.setResizable(true);
			dialog.setFocusableWindowState(true);
			dialog.setAutoRequestFocus(true);
			configureDialogSize(dialog);
			// Only an ownerless dialog is made always-on-top, since it has no owner window to stay
			// in front of.
			if (owner == null) {
				try {
					dialog.setAlwaysOnTop(true);
				} catch (RuntimeException ignored) {
					// Always-on-top may be refused; the dialog still works
					// without it.
				}
			}
			dialog.addWindowListener(new WindowAdapter() {
				// Also fires after disposeWindow or any other dispose, so the flag tracks disposal
				// from any source.
				public void windowClosed(WindowEvent event) {
					disposed = true;
				}

				// Raises the dialog whenever it is activated.
				public void windowActivated(WindowEvent event) {
					dialog.toFront();
				}
			});
		}

		/**
		 * Size is recomputed and the dialog centred on its owner each time it is shown from
		 * hidden; a null owner centres it on the screen.
		 */
		void showWindow() {
			if (disposed) {
				return;
			}

			if (!dialog.isVisible()) {
				configureDialogSize(dialog);
				dialog.setLocationRelativeTo(owner);
				dialog.setVisible(true);
			}
			// Raising and focusing happen on every update, even when already visible, so new
			// requests bring the dialog forward.
			dialog.toFront();
			dialog.requestFocus();
			dialog.requestFocusInWindow();
		}

		/**
		 * Drops always-on-top before disposing, and disposes at most once.
		 */
		void disposeWindow() {
			if (disposed) {
				return;
			}
			disposed = true;
			try {
				dialog.setAlwaysOnTop(false);
			} catch (RuntimeException ignored) {
				// Cleanup is best-effort.
			}
			dialog.dispose();
		}

		/**
		 * A dialog disposed elsewhere is no longer displayable and therefore counts as disposed.
		 */
		boolean isDisposed() {
			return disposed || !dialog.isDisplayable();
		}

		/**
		 * Tries, in order: the parent itself if it is a showing window, the parent's window
		 * ancestor, the active window, the focused window, the first showing window that is not a
		 * JDialog, and then any showing window. It returns null if none is showing.
		 */
		private static Window resolveDialogOwner(Component parentComponent) {
			// Application window closest to the component that opened Phoenix.
			if (parentComponent instanceof Window) {
				Window parentWindow = (Window) parentComponent;
				if (parentWindow.isDisplayable() && parentWindow.isShowing()) {
					return parentWindow;
				}
			}

			if (parentComponent != null) {
				Window ancestor = SwingUtilities.getWindowAncestor(parentComponent);
				if (ancestor != null
						&& ancestor.isDisplayable()
						&& ancestor.isShowing()) {
					return ancestor;
				}
			}

			KeyboardFocusManager focusManager =
					KeyboardFocusManager.getCurrentKeyboardFocusManager();

			Window activeWindow = focusManager.getActiveWindow();
			if (activeWindow != null
					&& activeWindow.isDisplayable()
					&& activeWindow.isShowing()) {
				return activeWindow;
			}

			Window focusedWindow = focusManager.getFocusedWindow();
			if (focusedWindow != null
					&& focusedWindow.isDisplayable()
					&& focusedWindow.isShowing()) {
				return focusedWindow;
			}

			Window[] windows = Window.getWindows();

			// Prefer a showing window that is not a JDialog.
			for (Window window : windows) {
				if (window == null
						|| !window.isDisplayable()
						|| !window.isShowing()) {
					continue;
				}
				if (window instanceof JDialog) {
					continue;
				}
				return window;
			}

			// Otherwise accept any showing window.
			for (Window window : windows) {
				if (window != null
						&& window.isDisplayable()
						&& window.isShowing()) {
					return window;
				}
			}

			return null;
		}

		/**
		 * Fits the preferred 1100x630 size to the screen. On 1920x1080 the margins are 76 and 43,
		 * so the size stays 1100x630. On 1024x768 the margins are 40 and 30, giving a maximum
		 * width of 984, so the size is 984x630 with a minimum of 800x450.
		 */
		private static void configureDialogSize(JDialog dialog) {
			Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
			int horizontalMargin = Math.max(20, screen.width / 25);
			int verticalMargin = Math.max(20, screen.height / 25);
			int maximumWidth = Math.max(360, screen.width - horizontalMargin);
			int maximumHeight = Math.max(320, screen.height - verticalMargin);
			int width = Math.min(1100, maximumWidth);
			int height = Math.min(630, maximumHeight);

			dialog.setSize(new Dimension(width, height));

			int minimumWidth = Math.min(800, width);
			int minimumHeight = Math.min(450, height);
			dialog.setMinimumSize(new Dimension(minimumWidth, minimumHeight));
		}
	}

	/**
	 * Read-only model over a private copy of the snapshot's request list. Row indices here are
	 * model rows, which callers obtain through the table's row-index conversion.
	 */
	private static final class PermissionTableModel
			extends AbstractTableModel {
		/**
		 * Column positions are relied on elsewhere: index 4 is Risk in the renderer, index 5 is
		 * Attempts in getColumnClass, and configureColumns sets widths by these indices.
		 */
		private static final String[] COLUMNS = {
				"Category", "Permission", "Target", "Operation",
				"Risk", "Attempts", "Last attempt", "Requested by"
		};

		private List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
				requests = Collections.emptyList();

		/**
		 * The requests are copied into a new list, and a null snapshot empties the table. Firing a
		 * data change makes the table drop its selection, which update restores afterwards.
		 */
		void setSnapshot(PhoenixPermissionCoordinator.Snapshot snapshot) {
			requests = snapshot == null
					? Collections.<PhoenixPermissionCoordinator
					.PendingPermissionRequestInfo>emptyList()
					: new ArrayList<PhoenixPermissionCoordinator
					.PendingPermissionRequestInfo>(
					snapshot.getRequests());
			fireTableDataChanged();
		}

		/**
		 * Returns null instead of throwing for an out-of-range row.
		 */
		PhoenixPermissionCoordinator.PendingPermissionRequestInfo getRequestAt(
				int modelRow) {
			if (modelRow < 0 || modelRow >= requests.size()) {
				return null;
			}
			return requests.get(modelRow);
		}

		public int getRowCount() {
			return requests.size();
		}

		public int getColumnCount() {
			return COLUMNS.length;
		}

		public String getColumnName(int column) {
			return COLUMNS[column];
		}

		/**
		 * Declaring Attempts as Integer lets the row sorter compare counts as numbers, so 2 sorts
		 * before 10.
		 */
		public Class<?> getColumnClass(int columnIndex) {
			if (columnIndex == 5) {
				return Integer.class;
			}
			return String.class;
		}

		public boolean isCellEditable(int rowIndex, int columnIndex) {
			return false;
		}

		/**
		 * Maps each column to one field of the request. The operation shows a dash when blank, the
		 * time is formatted locally, and the caller is formatted by callerText.
		 */
		public Object getValueAt(int rowIndex, int columnIndex) {
			PhoenixPermissionCoordinator.PendingPermissionRequestInfo info =
					requests.get(rowIndex);
			switch (columnIndex) {
				case 0:
					return info.getCategory().getDisplayName();
				case 1:
					return info.getPermission().getDisplayName();
				case 2:
					return info.getDisplayTarget();
				case 3:
					return emptyAsDash(info.getOperation());
				case 4:
					return info.getRiskLevel().getDisplayName();
				case 5:
					return info.getAttemptCount();
				case 6:
					return formatTime(info.getLastSeenAt());
				case 7:
					return callerText(info);
				default:
					return "";
			}
		}

		/**
		 * Gives "" without a class name, the class alone without a method name, and "Class#method"
		 * when both are present.
		 */
		private static String callerText(
				PhoenixPermissionCoordinator.PendingPermissionRequestInfo info) {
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
	 * Colours the Risk cell by the request's level and all other cells in the normal text colour.
	 * It also sets padding, alignment and a full-text tooltip.
	 */
	private static final class PermissionCellRenderer
			extends DefaultTableCellRenderer {
		private final PermissionTableModel model;

		private PermissionCellRenderer(PermissionTableModel model) {
			this.model = model;
			// Targets, operations and callers come from the application, so cells show them as
			// text, never as HTML.
			putClientProperty("html.disable", Boolean.TRUE);
		}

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

			// Custom colours are applied only to unselected rows, so selected rows keep the
			// table's selection colours.
			if (!isSelected && component instanceof JLabel) {
				int modelRow = table.convertRowIndexToModel(row);
				PhoenixPermissionCoordinator.PendingPermissionRequestInfo info =
						model.getRequestAt(modelRow);
				if (info != null) {
					component.setForeground(column == 4
							? riskColor(info.getRiskLevel())
							: TEXT_COLOR);
				}
			}

			// The renderer reuses one label for every cell, so the border, alignment and tooltip
			// are reset on every call. The tooltip shows the full text of cells cut off by the
			// column width, escaped inside html because it does not share the cell's html.disable.
			if (component instanceof JLabel) {
				JLabel label = (JLabel) component;
				label.setBorder(new EmptyBorder(0, 5, 0, 5));
				label.setHorizontalAlignment(column == 5
						? JLabel.RIGHT
						: JLabel.LEFT);
				label.setToolTipText(value == null ? null
						: "<html>" + escapeHtml(String.valueOf(value)) + "</html>");
			}
			return component;
		}
	}

	/**
	 * A scope is kept only when validateFor accepts the latest request of every selected row. A
	 * row without a latest request rules out every scope. The result follows the enum's
	 * declaration order.
	 */
	private static List<PhoenixPermissionScope> compatibleScopes(
			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					selected) {
		List<PhoenixPermissionScope> result =
				new ArrayList<PhoenixPermissionScope>();
		for (PhoenixPermissionScope scope : PhoenixPermissionScope.values()) {
			boolean supportedByAll = true;
			for (PhoenixPermissionCoordinator.PendingPermissionRequestInfo info :
					selected) {
				PhoenixPermissionRequest request = info.getLatestRequest();
				if (request == null) {
					supportedByAll = false;
					break;
				}
				try {
					scope.validateFor(request);
				} catch (RuntimeException error) {
					supportedByAll = false;
					break;
				}
			}
			if (supportedByAll) {
				result.add(scope);
			}
		}

		// If, for example, one selected request rejects every scope, the list is empty at this
		// point and ONCE becomes the only choice.
		if (result.isEmpty()) {
			// Always offer at least one scope.
			result.add(PhoenixPermissionScope.ONCE);
		}
		return result;
	}

	/**
	 * True when the scope itself demands a warning, or when any selected request's latest request
	 * does.
	 */
	private static boolean requiresStrongWarning(
			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					selected,
			PhoenixPermissionScope scope) {
		if (scope != null && scope.requiresStrongWarning()) {
			return true;
		}

		for (PhoenixPermissionCoordinator.PendingPermissionRequestInfo info :
				selected) {
			PhoenixPermissionRequest request = info.getLatestRequest();
			if (request != null && request.requiresStrongWarning()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses the stronger sandbox text if any selected request leaves the Java sandbox, and the
	 * general text otherwise; both name the scope. The scope must not be null here, and
	 * resolveSelected ensures that.
	 */
	private static String buildStrongWarningMessage(
			List<PhoenixPermissionCoordinator.PendingPermissionRequestInfo>
					selected,
			PhoenixPermissionScope scope) {
		boolean exitsSandbox = false;
		for (PhoenixPermissionCoordinator.PendingPermissionRequestInfo info :
				selected) {
			PhoenixPermissionRequest request = info.getLatestRequest();
			if (request != null && request.exitsJavaSandbox()) {
				exitsSandbox = true;
				break;
			}
		}

		if (exitsSandbox) {
			return "One or more selected permissions allow the application to leave Phoenix's restricted Java environment.\n"
					+ "Native code may access files, memory, devices, processes and operating-system services with the permissions of the current user.\n\n"
					+ "Scope: " + scope.getDisplayName() + "\n\n"
					+ "Continue?";
		}

		return "The selected permissions or scope can significantly affect your computer, information or privacy.\n\n"
				+ "Scope: " + scope.getDisplayName() + "\n\n"
				+ "Continue?";
	}

	/**
	 * Widths are applied only when all eight columns exist, matching the column order in
	 * PermissionTableModel.
	 */
	private static void configureColumns(TableColumnModel columns) {
		if (columns.getColumnCount() < 8) {
			return;
		}
		columns.getColumn(0).setPreferredWidth(110);
		columns.getColumn(1).setPreferredWidth(165);
		columns.getColumn(2).setPreferredWidth(280);
		columns.getColumn(3).setPreferredWidth(170);
		columns.getColumn(4).setPreferredWidth(75);
		columns.getColumn(5).setPreferredWidth(65);
		columns.getColumn(6).setPreferredWidth(85);
		columns.getColumn(7).setPreferredWidth(250);
	}

	/**
	 * Centres the frame in the desktop, clamped at zero. A 1400x900 desktop and a 1100x630 frame
	 * give (150, 135); a desktop narrower than the frame puts it at x = 0.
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
	 * White panel with a thin border and 12-pixel inner padding, used for the header, table and
	 * decision sections.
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
	 * A null or unrecognised level gets the medium colour.
	 */
	private static Color riskColor(PhoenixPermission.RiskLevel riskLevel) {
		if (riskLevel == null) {
			return MEDIUM_RISK;
		}
		switch (riskLevel) {
			case LOW:
				return LOW_RISK;
			case MEDIUM:
				return MEDIUM_RISK;
			case HIGH:
				return HIGH_RISK;
			case CRITICAL:
				return CRITICAL_RISK;
			default:
				return MEDIUM_RISK;
		}
	}

	/**
	 * A missing time shows as an empty cell.
	 */
	private static String formatTime(Instant instant) {
		return instant == null ? "" : TIME_FORMAT.format(instant);
	}

	/**
	 * Blank or null text becomes "—"; other text is trimmed, so " read " shows as "read".
	 */
	private static String emptyAsDash(String value) {
		return value == null || value.trim().isEmpty() ? "—" : value.trim();
	}

	/**
	 * Texts longer than the limit keep the first maximumLength - 3 characters plus "...", so the
	 * result is exactly maximumLength long; null passes through unchanged.
	 */
	private static String shorten(String value, int maximumLength) {
		if (value == null || value.length() <= maximumLength) {
			return value;
		}
		return value.substring(0, Math.max(0, maximumLength - 3)) + "...";
	}

	/**
	 * The ampersand is replaced first, so the entities added afterwards are not escaped again;
	 * "a<b" becomes "a&lt;b", and null becomes "".
	 */
	private static String escapeHtml(String value) {
		if (value == null) {
			return "";
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&#39;");
	}
}
