package cl.mc3d.phoenix.security;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDesktopPane;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

/**
 * Diálogo Swing de Phoenix AWR Security.
 */
public final class PhoenixPermissionDialog
        implements PhoenixPermissionManager.PermissionPrompt {

    private static final Logger LOGGER = Logger.getLogger(PhoenixPermissionDialog.class.getName());

    private static final Color BACKGROUND = new Color(245, 247, 250);
    private static final Color CARD_BACKGROUND = Color.WHITE;
    private static final Color BORDER_COLOR = new Color(214, 220, 228);
    private static final Color TEXT_COLOR = new Color(37, 50, 67);
    private static final Color SECONDARY_TEXT = new Color(91, 104, 120);
    private static final Color LOW_RISK = new Color(48, 144, 92);
    private static final Color MEDIUM_RISK = new Color(196, 132, 31);
    private static final Color HIGH_RISK = new Color(198, 85, 37);
    private static final Color CRITICAL_RISK = new Color(179, 42, 42);

    private final Component parentComponent;
    private final boolean denyOnClose;

    /**
     * By default, closing or cancelling is reported as a user cancellation.
     */
    public PhoenixPermissionDialog(final Component parentComponent) {
        this(parentComponent, true);
    }

    public PhoenixPermissionDialog(
            final Component parentComponent,
            final boolean denyOnClose) {
        this.parentComponent = parentComponent;
        this.denyOnClose = denyOnClose;
    }

    @Override
    public PhoenixPermissionDecision requestDecision(
            final PhoenixPermissionRequest request) {
        Objects.requireNonNull(request, "request no puede ser null");

        // The modal dialog is built and shown on the calling thread. Calls from other threads are
        // rejected instead of being redirected to the EDT.
        if (!SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException(
                "PhoenixPermissionDialog debe ejecutarse en el EDT"
            );
        }

        // Automatically blocked requests return a deny without any dialog being shown.
        if (request.mustBeAutomaticallyBlocked()) {
            return PhoenixPermissionDecision.automaticDeny(
                request,
                "Phoenix internal capability blocked"
            );
        }

        final PermissionDialogPanel panel = new PermissionDialogPanel(request);
        final int result = showDialog(panel, buildDialogTitle(request));

        // Any result other than OK becomes a one-time DENY, including Cancel, closing the window,
        // or a dialog hidden without a value. The panel is only read when OK is returned.
        if (result != JOptionPane.OK_OPTION) {
            return createCancelledDecision(request);
        }

        return panel.createDecision();
    }

    private int showDialog(final PermissionDialogPanel panel, final String title) {
        // Inside a JDesktopPane, the prompt is shown as an internal frame instead of a separate
        // window.
        if (parentComponent instanceof JDesktopPane) {
            return JOptionPane.showInternalConfirmDialog(
                parentComponent,
                panel,
                title,
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE
            );
        }

        return showWindowDialog(panel, title);
    }

    private int showWindowDialog(final PermissionDialogPanel panel, final String title) {
        // This is a one-element array because the listeners below can only capture effectively
        // final locals. It starts at CLOSED_OPTION, so if the dialog is hidden without a recorded
        // choice, the request is treated as closed and denied.
        final int[] result = new int[] { JOptionPane.CLOSED_OPTION };
        final Window owner = resolveDialogOwner();

        final JOptionPane optionPane = new JOptionPane(
            panel,
            JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION
        );

        final JDialog dialog;
        if (owner != null) {
            dialog = new JDialog(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        } else {
            // The cast picks the Frame constructor overload. This gives an ownerless, modal
            // dialog.
            dialog = new JDialog((Frame) null, title, true);
        }

        // Closing is routed through the window listener below, which records CLOSED_OPTION before
        // hiding. The frame therefore never disappears without a result.
        dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dialog.setContentPane(optionPane);

        optionPane.addPropertyChangeListener(event -> {
            // This ignores events fired while hidden, events forwarded from nested panes, and
            // properties other than the value. Otherwise a stray event could end the dialog early.
            if (!dialog.isVisible()
                    || event.getSource() != optionPane
                    || !JOptionPane.VALUE_PROPERTY.equals(event.getPropertyName())) {
                return;
            }

            final Object value = optionPane.getValue();
            // JOptionPane resets its value to UNINITIALIZED_VALUE, and that reset also fires this
            // property. Only a real button choice may close the dialog.
            if (value == null || value == JOptionPane.UNINITIALIZED_VALUE) {
                return;
            }

            // A non-Integer value still hides the dialog, but the result stays CLOSED_OPTION,
            // which leads to a deny.
            if (value instanceof Integer) {
                result[0] = (Integer) value;
            }

            dialog.setVisible(false);
        });

        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent event) {
                result[0] = JOptionPane.CLOSED_OPTION;
                dialog.setVisible(false);
            }
        });

        dialog.setResizable(true);
        dialog.pack();
        fitDialogToScreen(dialog);
        // Centring happens after fitting, so it uses the final size.
        dialog.setLocationRelativeTo(owner);

        LOGGER.log(
            Level.INFO,
            "Showing Phoenix permission window. title={0}, owner={1}, size={2}x{3}",
            new Object[] {
                title,
                owner != null ? owner.getClass().getName() : "null",
                Integer.valueOf(dialog.getWidth()),
                Integer.valueOf(dialog.getHeight())
            }
        );

        try {
            // The dialog is modal, so this call blocks until one of the listeners hides it. The
            // finally block releases the native window even if showing fails.
            dialog.setVisible(true);
        } finally {
            dialog.dispose();
        }

        return result[0];
    }

    /**
     * Owners are tried in this order: the parent's window, the active window, the focused window,
     * then the first window from Window.getWindows(). Only displayable, showing windows qualify.
     * The result is null if none do.
     */
    private Window resolveDialogOwner() {
        if (parentComponent != null) {
            final Window parentWindow = SwingUtilities.getWindowAncestor(parentComponent);
            if (parentWindow != null && parentWindow.isDisplayable() && parentWindow.isShowing()) {
                return parentWindow;
            }
        }

        final KeyboardFocusManager focusManager =
            KeyboardFocusManager.getCurrentKeyboardFocusManager();

        final Window activeWindow = focusManager.getActiveWindow();
        if (activeWindow != null && activeWindow.isDisplayable() && activeWindow.isShowing()) {
            return activeWindow;
        }

        final Window focusedWindow = focusManager.getFocusedWindow();
        if (focusedWindow != null && focusedWindow.isDisplayable() && focusedWindow.isShowing()) {
            return focusedWindow;
        }

        for (final Window window : Window.getWindows()) {
            if (window != null && window.isDisplayable() && window.isShowing()) {
                return window;
            }
        }

        return null;
    }

    /**
     * This only ever shrinks the dialog to the default screen's size less a 40 px margin. For
     * example, on a 1366x768 screen the cap is 1326x728. The 320 px floor means screens under 360
     * px can still be exceeded.
     */
    private static void fitDialogToScreen(final JDialog dialog) {
        final java.awt.Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        final int margin = 40;
        final int maximumWidth = Math.max(320, screen.width - margin);
        final int maximumHeight = Math.max(320, screen.height - margin);
        final int width = Math.min(dialog.getWidth(), maximumWidth);
        final int height = Math.min(dialog.getHeight(), maximumHeight);

        dialog.setSize(width, height);
    }

    private PhoenixPermissionDecision createCancelledDecision(
            final PhoenixPermissionRequest request) {
        // Both branches deny. The flag only chooses the reason text.
        final String reason = denyOnClose
            ? "Permission dialog closed or cancelled by the user"
            : "No permission decision was provided";

        return PhoenixPermissionDecision.builder(request)
            .decision(PhoenixPermissionDecision.Decision.DENY)
            .scope(PhoenixPermissionScope.ONCE)
            .source(PhoenixPermissionDecision.DecisionSource.USER)
            .reason(reason)
            .automatic(false)
            .build();
    }

    private static String buildDialogTitle(final PhoenixPermissionRequest request) {
        return "Phoenix AWR Security — " + request.getPermission().getDisplayName();
    }

    private static final class PermissionDialogPanel extends JPanel {

        private final PhoenixPermissionRequest request;
        private final JRadioButton allowOption = new JRadioButton("Allow");
        private final JRadioButton denyOption = new JRadioButton("Block");
        private final JComboBox<PhoenixPermissionScope> scopeCombo = new JComboBox<>();
        private final JCheckBox strongWarningCheck = new JCheckBox();
        private final JLabel scopeDescription = new JLabel();
        private final JLabel decisionExplanation = new JLabel();

        /**
         * The order matters. Components must exist before defaults are set, and defaults are set
         * before listeners are installed, so the model changes fire nothing. The final updateState
         * then syncs the labels with those defaults.
         */
        private PermissionDialogPanel(final PhoenixPermissionRequest request) {
            this.request = request;
            buildInterface();
            configureDefaults();
            installListeners();
            updateState();
        }

        private void buildInterface() {
            setLayout(new BorderLayout(0, 14));
            setBackground(BACKGROUND);
            setBorder(new EmptyBorder(16, 16, 16, 16));
            // The taller size leaves room for the warning card, which is added only when
            // showsWarningCard() is true.
            setPreferredSize(new Dimension(
                640,
                showsWarningCard() ? 600 : 540
            ));

            add(createHeader(), BorderLayout.NORTH);
            add(createCenter(), BorderLayout.CENTER);
            add(createDecisionPanel(), BorderLayout.SOUTH);
        }

        private Component createHeader() {
            final JPanel header = createCard();
            header.setLayout(new BorderLayout(14, 0));

            final JLabel iconLabel = new JLabel(
                riskSymbol(request.getRiskLevel()),
                SwingConstants.CENTER
            );
            iconLabel.setOpaque(true);
            iconLabel.setBackground(riskColor(request.getRiskLevel()));
            iconLabel.setForeground(Color.WHITE);
            iconLabel.setFont(new Font("SansSerif", Font.BOLD, 24));
            iconLabel.setPreferredSize(new Dimension(58, 58));

            final JPanel textPanel = new JPanel();
            textPanel.setOpaque(false);
            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.Y_AXIS));

            final JLabel title = new JLabel(request.getPermission().getDisplayName());
            title.setFont(new Font("SansSerif", Font.BOLD, 22));
            title.setForeground(TEXT_COLOR);

            // The description is escaped before being wrapped in html. Markup inside it then
            // displays as text, while the wrapper lets the label wrap lines.
            final JLabel subtitle = new JLabel(
                "<html>" + escapeHtml(request.getPermission().getDescription()) + "</html>"
            );
            subtitle.setFont(new Font("SansSerif", Font.PLAIN, 14));
            subtitle.setForeground(SECONDARY_TEXT);

            textPanel.add(title);
            textPanel.add(Box.createVerticalStrut(5));
            textPanel.add(subtitle);

            header.add(iconLabel, BorderLayout.WEST);
            header.add(textPanel, BorderLayout.CENTER);

            return header;
        }

        private Component createCenter() {
            final JPanel center = new JPanel();
            center.setOpaque(false);
            center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

            center.add(createApplicationCard());
            center.add(Box.createVerticalStrut(12));
            center.add(createRequestCard());

            if (showsWarningCard()) {
                center.add(Box.createVerticalStrut(12));
                center.add(createWarningCard());
            }

            return center;
        }

        private boolean showsWarningCard() {
            return request.requiresStrongWarning()
                || compatibleScopes(request).stream()
                    .anyMatch(PhoenixPermissionScope::requiresStrongWarning);
        }

        private Component createApplicationCard() {
            final JPanel card = createCard();
            card.setLayout(new BorderLayout(10, 10));

            final JLabel title = createSectionTitle("Application");
            final JPanel data = new JPanel(new GridLayout(0, 1, 0, 5));
            data.setOpaque(false);

            addDataLine(data, "Name", request.getApplicationName());
            // Long IDs are cut to 82 characters, that is 79 characters plus "...".
            addDataLine(data, "Application ID", shorten(request.getApplicationId(), 82));
            addDataLine(data, "Execution mode", request.getExecutionMode().getDisplayName());

            final PhoenixExecutionContext context = request.getExecutionContext();
            if (context.getApplicationSource() != null) {
                addDataLine(data, "Source", context.getApplicationSource());
            }
            if (context.getMainClassName() != null) {
                addDataLine(data, "Main class", context.getMainClassName());
            }

            card.add(title, BorderLayout.NORTH);
            card.add(data, BorderLayout.CENTER);

            return card;
        }

        private Component createRequestCard() {
            final JPanel card = createCard();
            card.setLayout(new BorderLayout(10, 10));

            final JLabel title = createSectionTitle("Requested capability");
            final JPanel data = new JPanel(new GridLayout(0, 1, 0, 5));
            data.setOpaque(false);

            addDataLine(data, "Permission", request.getPermission().name());
            addDataLine(data, "Category", request.getCategory().getDisplayName());
            addDataLine(data, "Risk", request.getRiskLevel().getDisplayName());

            if (request.getTarget() != null) {
                addDataLine(data, "Target", request.getTarget());
            }
            if (request.getOperation() != null) {
                addDataLine(data, "Operation", request.getOperation());
            }
            if (request.getCallerClassName() != null) {
                String caller = request.getCallerClassName();
                if (request.getCallerMethodName() != null) {
                    caller += "#" + request.getCallerMethodName();
                }
                addDataLine(data, "Requested by", caller);
            }
            // A location is shown only with a file name and a non-negative line number.
            if (request.getSourceFileName() != null
                    && request.getSourceLineNumber() >= 0) {
                addDataLine(
                    data,
                    "Source location",
                    request.getSourceFileName()
                        + ":"
                        + request.getSourceLineNumber()
                );
            }

            card.add(title, BorderLayout.NORTH);
            card.add(data, BorderLayout.CENTER);

            return card;
        }

        private Component createWarningCard() {
            final JPanel warning = createCard();
            warning.setLayout(new BorderLayout(10, 10));
            warning.setBackground(new Color(255, 245, 239));
            warning.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(CRITICAL_RISK, 1),
                new EmptyBorder(14, 14, 14, 14)
            ));

            // Sandbox-exiting requests get their own title, text and checkbox wording. All other
            // strong warnings share the generic high-risk wording.
            final JLabel warningTitle = new JLabel(
                request.exitsJavaSandbox()
                    ? "Unrestricted native execution"
                    : "High-risk capability"
            );
            warningTitle.setForeground(CRITICAL_RISK);
            warningTitle.setFont(new Font("SansSerif", Font.BOLD, 16));

            final String message;
            if (request.exitsJavaSandbox()) {
                message = "<html>Authorizing this request allows the application to "
                    + "execute outside Phoenix's restricted Java environment. "
                    + "Native code may access files, memory, devices, processes "
                    + "and operating-system services with the permissions of the "
                    + "current user.</html>";
            } else {
                message = "<html>This capability can significantly affect your "
                    + "computer, information or privacy. Authorize it only when "
                    + "you trust the application and understand the requested "
                    + "operation.</html>";
            }

            final JLabel warningText = new JLabel(message);
            warningText.setForeground(TEXT_COLOR);

            strongWarningCheck.setOpaque(false);
            strongWarningCheck.setText(
                request.exitsJavaSandbox()
                    ? "I understand that this application will run without Java sandbox restrictions."
                    : "I understand the risk and authorize this high-risk operation."
            );
            strongWarningCheck.setForeground(TEXT_COLOR);

            warning.add(warningTitle, BorderLayout.NORTH);
            warning.add(warningText, BorderLayout.CENTER);
            warning.add(strongWarningCheck, BorderLayout.SOUTH);

            return warning;
        }

        private Component createDecisionPanel() {
            final JPanel card = createCard();
            card.setLayout(new BorderLayout(0, 12));

            final JPanel decisionRow = new JPanel(new GridLayout(1, 2, 12, 0));
            decisionRow.setOpaque(false);

            allowOption.setFont(new Font("SansSerif", Font.BOLD, 16));
            denyOption.setFont(new Font("SansSerif", Font.BOLD, 16));
            allowOption.setOpaque(false);
            denyOption.setOpaque(false);

            final ButtonGroup group = new ButtonGroup();
            group.add(allowOption);
            group.add(denyOption);

            decisionRow.add(allowOption);
            decisionRow.add(denyOption);

            final JPanel scopePanel = new JPanel(new BorderLayout(10, 5));
            scopePanel.setOpaque(false);

            final JLabel scopeTitle = new JLabel("Decision scope");
            scopeTitle.setForeground(TEXT_COLOR);
            scopeTitle.setFont(new Font("SansSerif", Font.BOLD, 14));

            scopeCombo.setFont(new Font("SansSerif", Font.PLAIN, 14));

            scopeDescription.setForeground(SECONDARY_TEXT);
            scopeDescription.setFont(new Font("SansSerif", Font.PLAIN, 12));

            decisionExplanation.setForeground(SECONDARY_TEXT);
            decisionExplanation.setFont(new Font("SansSerif", Font.PLAIN, 12));

            scopePanel.add(scopeTitle, BorderLayout.NORTH);
            scopePanel.add(scopeCombo, BorderLayout.CENTER);
            scopePanel.add(scopeDescription, BorderLayout.SOUTH);

            card.add(decisionRow, BorderLayout.NORTH);
            card.add(scopePanel, BorderLayout.CENTER);
            card.add(decisionExplanation, BorderLayout.SOUTH);

            return card;
        }

        private void configureDefaults() {
            // Block is preselected, so confirming without touching the choice denies the request.
            denyOption.setSelected(true);

            final List<PhoenixPermissionScope> scopes = compatibleScopes(request);
            scopeCombo.setModel(
                new DefaultComboBoxModel<>(
                    scopes.toArray(new PhoenixPermissionScope[scopes.size()])
                )
            );

            final PhoenixPermissionScope defaultScope =
                PhoenixPermissionScope.defaultFor(request);

            // The request's default scope is used when it is compatible. Otherwise the first
            // listed scope is used, and the list is never empty.
            if (scopes.contains(defaultScope)) {
                scopeCombo.setSelectedItem(defaultScope);
            } else if (!scopes.isEmpty()) {
                scopeCombo.setSelectedIndex(0);
            }
        }

        private void installListeners() {
            allowOption.addActionListener(event -> updateState());
            denyOption.addActionListener(event -> updateState());
            scopeCombo.addActionListener(event -> updateState());
            strongWarningCheck.addActionListener(event -> updateState());
        }

        /**
         * The warning box is enabled only when allowing and when either the request or the chosen
         * scope demands it. It is cleared whenever it is not required, so a tick cannot carry over
         * after switching to Block or to a lighter scope.
         */
        private void updateState() {
            final PhoenixPermissionScope scope = getSelectedScope();
            final boolean allowed = allowOption.isSelected();

            final boolean warningRequired = allowed
                && (request.requiresStrongWarning()
                    || (scope != null && scope.requiresStrongWarning()));

            strongWarningCheck.setEnabled(warningRequired);
            if (!warningRequired) {
                strongWarningCheck.setSelected(false);
            }

            // A single space, not an empty string, keeps the label's row height so the layout does
            // not jump.
            if (scope == null) {
                scopeDescription.setText(" ");
            } else {
                scopeDescription.setText(
                    "<html>"
                        + escapeHtml(scope.getDescription())
                        + "</html>"
                );
            }

            if (allowed) {
                decisionExplanation.setText(
                    warningRequired
                        ? "<html>Authorization requires explicit confirmation of the warning above.</html>"
                        : "<html>The operation will continue when the decision is confirmed.</html>"
                );
            } else {
                decisionExplanation.setText(
                    "<html>The operation will be interrupted with a security exception.</html>"
                );
            }
        }

        /**
         * Everything is checked again at confirm time from the current widget state. An invalid
         * scope, a missing warning confirmation, or a builder failure each end in a one-time deny,
         * never an allow.
         */
        private PhoenixPermissionDecision createDecision() {
            PhoenixPermissionScope selectedScope = getSelectedScope();
            // The combo can report no selection. In that case the decision falls back to ONCE, the
            // narrowest scope.
            if (selectedScope == null) {
                selectedScope = PhoenixPermissionScope.ONCE;
            }

            try {
                selectedScope.validateFor(request);
            } catch (RuntimeException error) {
                LOGGER.log(Level.WARNING, "Invalid permission scope selected", error);
                return PhoenixPermissionDecision.denyOnce(
                    request,
                    "Invalid permission scope"
                );
            }

            final boolean allowed = allowOption.isSelected();
            final boolean warningRequired = allowed
                && (request.requiresStrongWarning()
                    || selectedScope.requiresStrongWarning());

            // The user is told why, and the request is then denied once. The permission dialog has
            // already closed at this point and is not shown again.
            if (warningRequired && !strongWarningCheck.isSelected()) {
                showWarningConfirmationRequired();
                return PhoenixPermissionDecision.denyOnce(
                    request,
                    "Required security warning was not accepted"
                );
            }

            final PhoenixPermissionDecision.Builder builder =
                PhoenixPermissionDecision.builder(request)
                    .decision(allowed
                        ? PhoenixPermissionDecision.Decision.ALLOW
                        : PhoenixPermissionDecision.Decision.DENY)
                    .scope(selectedScope)
                    .source(PhoenixPermissionDecision.DecisionSource.USER)
                    .reason(allowed
                        ? buildAllowReason(selectedScope)
                        : buildDenyReason(selectedScope))
                    .strongWarningAccepted(allowed
                        && warningRequired
                        && strongWarningCheck.isSelected())
                    .automatic(false);

            // Only TEMPORARY carries an expiry. Every other scope is built without one.
            if (selectedScope == PhoenixPermissionScope.TEMPORARY) {
                builder.expiresAt(selectedScope.calculateSuggestedExpiration());
            }

            try {
                return builder.build();
            } catch (RuntimeException error) {
                LOGGER.log(
                    Level.WARNING,
                    "Phoenix could not create permission decision",
                    error
                );
                return PhoenixPermissionDecision.denyOnce(
                    request,
                    "Phoenix could not validate the selected decision"
                );
            }
        }

        private void showWarningConfirmationRequired() {
            JOptionPane.showMessageDialog(
                this,
                "You must accept the security warning before authorizing this request.",
                "Confirmation required",
                JOptionPane.WARNING_MESSAGE
            );
        }

        private PhoenixPermissionScope getSelectedScope() {
            final Object selected = scopeCombo.getSelectedItem();
            return selected instanceof PhoenixPermissionScope
                ? (PhoenixPermissionScope) selected
                : null;
        }

        private static String buildAllowReason(
                final PhoenixPermissionScope scope) {
            return "Permission authorized by the user. Scope=" + scope.name();
        }

        private static String buildDenyReason(
                final PhoenixPermissionScope scope) {
            return "Permission blocked by the user. Scope=" + scope.name();
        }
    }

    /**
     * The order here is the order shown in the combo. ONCE, SESSION and TEMPORARY come first.
     * Persistent scopes are added only when the request allows them, with category-specific ones
     * before the broad PERMISSION, CATEGORY and APPLICATION_VERSION.
     */
    private static List<PhoenixPermissionScope> compatibleScopes(
            final PhoenixPermissionRequest request) {
        final List<PhoenixPermissionScope> result = new ArrayList<>();

        addIfSupported(result, PhoenixPermissionScope.ONCE, request);
        addIfSupported(result, PhoenixPermissionScope.SESSION, request);
        addIfSupported(result, PhoenixPermissionScope.TEMPORARY, request);

        if (request.isPersistentDecisionAllowed()) {
            addIfSupported(result, PhoenixPermissionScope.EXACT_TARGET, request);

            // This switches on the permission's own category, not on request.getCategory().
            switch (request.getPermission().getCategory()) {
                case FILE_SYSTEM:
                    addIfSupported(result, PhoenixPermissionScope.DIRECTORY_EXACT, request);
                    addIfSupported(result, PhoenixPermissionScope.DIRECTORY_RECURSIVE, request);
                    break;

                case NETWORK:
                    addIfSupported(result, PhoenixPermissionScope.HOST, request);
                    addIfSupported(result, PhoenixPermissionScope.HOST_PORT, request);
                    addIfSupported(result, PhoenixPermissionScope.NETWORK_ORIGIN, request);
                    break;

                case HARDWARE:
                    addIfSupported(result, PhoenixPermissionScope.DEVICE, request);
                    break;

                case NATIVE_CODE:
                    addIfSupported(
                        result,
                        PhoenixPermissionScope.NATIVE_LIBRARY_VERSION,
                        request
                    );
                    break;

                default:
                    break;
            }

            addIfSupported(result, PhoenixPermissionScope.PERMISSION, request);
            addIfSupported(result, PhoenixPermissionScope.CATEGORY, request);
            addIfSupported(
                result,
                PhoenixPermissionScope.APPLICATION_VERSION,
                request
            );
        }

        // Requests that leave the Java sandbox never get these broad persistent scopes, even if
        // they passed the checks above.
        if (request.exitsJavaSandbox()) {
            result.remove(PhoenixPermissionScope.EXACT_TARGET);
            result.remove(PhoenixPermissionScope.PERMISSION);
            result.remove(PhoenixPermissionScope.CATEGORY);
            result.remove(PhoenixPermissionScope.APPLICATION_VERSION);
        }

        // If nothing qualified, ONCE is added without running addIfSupported's checks, so the
        // combo always has at least one entry.
        if (result.isEmpty()) {
            result.add(PhoenixPermissionScope.ONCE);
        }

        return Collections.unmodifiableList(result);
    }

    /**
     * A scope is kept only if it supports the permission and validateFor does not throw. Any
     * RuntimeException from validation silently drops the scope.
     */
    private static void addIfSupported(
            final List<PhoenixPermissionScope> target,
            final PhoenixPermissionScope scope,
            final PhoenixPermissionRequest request) {
        if (!scope.supports(request.getPermission())) {
            return;
        }

        try {
            scope.validateFor(request);
            target.add(scope);
        } catch (RuntimeException ignored) {
            // Alcance no compatible para esta solicitud.
        }
    }

    private static JPanel createCard() {
        final JPanel panel = new JPanel();
        panel.setBackground(CARD_BACKGROUND);
        panel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR),
            new EmptyBorder(14, 14, 14, 14)
        ));

        return panel;
    }

    private static JLabel createSectionTitle(final String text) {
        final JLabel label = new JLabel(text);
        label.setForeground(TEXT_COLOR);
        label.setFont(new Font("SansSerif", Font.BOLD, 16));
        return label;
    }

    private static void addDataLine(
            final JPanel parent,
            final String label,
            final String value) {
        // A null value adds no row. GridLayout(0, 1) then sizes the card to the rows present.
        if (value == null) {
            return;
        }

        // Both label and value are escaped, because the line is rendered as HTML.
        final JLabel line = new JLabel(
            "<html><b>"
                + escapeHtml(label)
                + ":</b> "
                + escapeHtml(value)
                + "</html>"
        );

        line.setForeground(TEXT_COLOR);
        line.setFont(new Font("SansSerif", Font.PLAIN, 13));
        parent.add(line);
    }

    /**
     * A null or unlisted risk level falls back to the medium colour.
     */
    private static Color riskColor(final PhoenixPermission.RiskLevel riskLevel) {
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
     * A null or unlisted risk level falls back to "!". Medium and high share the same symbol and
     * differ only by colour.
     */
    private static String riskSymbol(final PhoenixPermission.RiskLevel riskLevel) {
        if (riskLevel == null) {
            return "!";
        }

        switch (riskLevel) {
            case LOW:
                return "i";
            case MEDIUM:
                return "!";
            case HIGH:
                return "!";
            case CRITICAL:
                return "!!";
            default:
                return "!";
        }
    }

    /**
     * Results are exactly maximumLength long when cut. For example, a limit of 10 keeps 7
     * characters plus "...". For limits below 3, the max(0, …) guard avoids a negative index, but
     * the result is "...", which is longer than the limit.
     */
    private static String shorten(final String value, final int maximumLength) {
        if (value == null || value.length() <= maximumLength) {
            return value;
        }

        return value.substring(0, Math.max(0, maximumLength - 3)) + "...";
    }

    /**
     * "&" must be replaced first. Otherwise the ampersands in the entities added afterwards would
     * be escaped again. A null value yields "".
     */
    private static String escapeHtml(final String value) {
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
