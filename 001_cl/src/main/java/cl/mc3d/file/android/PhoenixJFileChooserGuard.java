/*
 * Adds buttons to every shown JDialog that contains a JFileChooser, so the user can pick a file
 * through PhoenixFileChooserBridge and have the result applied to the Swing chooser. install
 * registers one global AWT listener and scans windows that are already open. Each relevant window
 * or component event queues patchWindow on the event dispatch thread. patchWindow finds the
 * chooser, replaces its accessory, adds a top bar, adapts the layout to portrait and sizes the
 * dialog to the screen. Client properties on the chooser and root pane mark finished steps,
 * because the same dialog is patched again on every show, move, resize or focus event. A button
 * press runs the blocking bridge call on a daemon thread, then sets and approves the selection
 * back on the event dispatch thread.
 */
package cl.mc3d.file.android;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Java-side safety net for Android.
 *
 * Watches for Swing/AWT JFileChooser dialogs and adds a button inside the
 * dialog that opens the Android native selector.
 */
public final class PhoenixJFileChooserGuard {

    private static final Logger LOG = Logger.getLogger(PhoenixJFileChooserGuard.class.getName());

    /**
     * Client property keys that make repeated patching a no-op. The chooser flag sits on the
     * JFileChooser; the dialog flag and the fitted screen size sit on the dialog's root pane.
     */
    private static final String PATCHED_CHOOSER_PROPERTY = "phoenix.jfilechooser.guard.patchedChooser";
    private static final String PATCHED_DIALOG_PROPERTY = "phoenix.jfilechooser.guard.patchedDialog";
    /**
     * Holds the accessory that patchChooser replaced; the same component is also placed inside the
     * new accessory panel.
     */
    private static final String ORIGINAL_ACCESSORY_PROPERTY = "phoenix.jfilechooser.guard.originalAccessory";
    /**
     * Its value is the Dimension of the screen the dialog was last sized for, compared with equals
     * in fitFileChooserDialogToAndroid.
     */
    private static final String FITTED_SCREEN_PROPERTY = "phoenix.jfilechooser.guard.fittedScreen";

    /**
     * installed limits install to one successful registration per JVM. mainWindow is written in
     * install and read by the listener on the event dispatch thread, so it is volatile.
     */
    private static volatile boolean installed;
    private static volatile Window mainWindow;

    private PhoenixJFileChooserGuard() {
    }

    /**
     * Does nothing unless isAndroidRuntime reports Android, or the phoenix.filechooser.android
     * property forces it.
     */
    public static void installIfAndroid(Window owner) {
        if (isAndroidRuntime() == false) {
            return;
        }

        install(owner);
    }

    /**
     * synchronized together with the installed flag, so concurrent or repeated calls register the
     * listener at most once. The flag is set before registration and cleared if anything throws,
     * which lets a later call try again.
     */
    public static synchronized void install(Window owner) {
        if (installed) {
            return;
        }

        mainWindow = owner;
        installed = true;

        try {
            // The mask limits the listener to window and component events, but it still receives
            // them for every component in the application, not only for dialogs.
            Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
                @Override
                public void eventDispatched(AWTEvent event) {
                    handleAwtEvent(event);
                }
            }, AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK);

            // Windows that were already open before install sent their OPENED event earlier, so
            // they are scanned here once.
            patchExistingWindows();
            LOG.log(Level.INFO, "PhoenixJFileChooserGuard installed");
            System.out.println("[PhoenixJFileChooserGuard] installed");
        }
        catch (Throwable t) {
            installed = false;
            LOG.log(Level.INFO, "PhoenixJFileChooserGuard install failed: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] install failed: " + t);
        }
    }

    /**
     * Filters events to Window sources other than the main window, with ids that mean the window
     * appeared, got focus, or changed size or position. Each match queues a full patch, so every
     * patch step must be safe to repeat. RESIZED and MOVED events are what let a rotated screen
     * trigger a new fit.
     */
    private static void handleAwtEvent(final AWTEvent event) {
        try {
            Object source;

            source = event.getSource();

            if (source instanceof Window == false) {
                return;
            }

            final Window window = (Window)source;

            // Skips the owner passed to install, so the application's own frame is never searched
            // or resized.
            if (window == mainWindow) {
                return;
            }

            // WindowEvent is a subclass of ComponentEvent, so it must be tested first; the else
            // branch only sees plain component events.
            if (event instanceof WindowEvent) {
                int id;

                id = ((WindowEvent)event).getID();

                if (id == WindowEvent.WINDOW_OPENED
                        || id == WindowEvent.WINDOW_ACTIVATED
                        || id == WindowEvent.WINDOW_GAINED_FOCUS) {
                    patchWindowLater(window);
                }
            }
            else if (event instanceof ComponentEvent) {
                int id;

                id = ((ComponentEvent)event).getID();

                if (id == ComponentEvent.COMPONENT_SHOWN
                        || id == ComponentEvent.COMPONENT_RESIZED
                        || id == ComponentEvent.COMPONENT_MOVED) {
                    patchWindowLater(window);
                }
            }
        }
        catch (Throwable t) {
            // Any failure is logged and swallowed, so a patching error never propagates into AWT
            // event dispatch.
            LOG.log(Level.INFO, "PhoenixJFileChooserGuard event error: " + t.toString());
        }
    }

    private static void patchExistingWindows() {
        try {
            Window windows[];
            int i;

            windows = Window.getWindows();

            if (windows == null) {
                return;
            }

            for (i = 0; i < windows.length; i++) {
                patchWindowLater(windows[i]);
            }
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "PhoenixJFileChooserGuard patchExistingWindows error: " + t.toString());
        }
    }

    /**
     * Swing components must be changed on the event dispatch thread, and install may run on
     * another thread. Deferring also lets the current event finish before the component tree is
     * modified. A null window is dropped before anything is queued.
     */
    private static void patchWindowLater(final Window window) {
        if (window == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                patchWindow(window);
            }
        });
    }

    /**
     * Runs the steps in a fixed order. The one-shot accessory and top bar come first; the
     * orientation layout and the screen fit run after them and on every call. vertical is sampled
     * once, so all steps use the same orientation. validate and repaint are called last, once the
     * whole tree has changed.
     */
    private static void patchWindow(Window window) {
        try {
            JFileChooser chooser;
            JDialog dialog;
            boolean vertical;

            if (window == null) {
                return;
            }

            // A window that is neither visible nor showing is skipped; its later SHOWN or OPENED
            // event queues it again.
            if (window.isVisible() == false && window.isShowing() == false) {
                return;
            }

            // Only JDialog windows are handled, so a chooser inside a JFrame or another window
            // type is never patched.
            if (window instanceof JDialog == false) {
                return;
            }

            dialog = (JDialog)window;
            chooser = findFileChooser(dialog);

            if (chooser == null) {
                return;
            }

            vertical = isVerticalScreen();

            patchChooser(chooser);
            patchDialog(dialog, chooser);
            reorderForAndroidOrientation(dialog, chooser, vertical);
            fitFileChooserDialogToAndroid(dialog, chooser, vertical);

            dialog.validate();
            dialog.repaint();
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "PhoenixJFileChooserGuard patchWindow error: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] patchWindow error: " + t);
        }
    }

    /**
     * Depth-first, pre-order search that returns the first JFileChooser found. It stops at that
     * chooser and does not look inside it. A non-container leaf or an empty container yields null.
     */
    private static JFileChooser findFileChooser(Component component) {
        int i;

        if (component == null) {
            return null;
        }

        if (component instanceof JFileChooser) {
            return (JFileChooser)component;
        }

        if (component instanceof Container == false) {
            return null;
        }

        Component children[];
        Container container;

        container = (Container)component;
        children = container.getComponents();

        if (children == null) {
            return null;
        }

        for (i = 0; i < children.length; i++) {
            JFileChooser chooser;

            chooser = findFileChooser(children[i]);

            if (chooser != null) {
                return chooser;
            }
        }

        return null;
    }

    /**
     * Replaces the chooser's accessory with a Phoenix panel once per chooser. Any existing
     * accessory is kept: it is wrapped inside the new panel and also stored under
     * ORIGINAL_ACCESSORY_PROPERTY. A null accessory leaves originalAccessory null, so no wrapper
     * section is built.
     */
    private static void patchChooser(JFileChooser chooser) {
        JComponent originalAccessory;
        JPanel accessory;

        if (chooser == null) {
            return;
        }

        if (Boolean.TRUE.equals(chooser.getClientProperty(PATCHED_CHOOSER_PROPERTY))) {
            return;
        }

        // The flag is set before any work is done, so a failure later in this method is not
        // retried on the next event.
        chooser.putClientProperty(PATCHED_CHOOSER_PROPERTY, Boolean.TRUE);

        originalAccessory = null;

        try {
            Component component;

            component = chooser.getAccessory();

            if (component instanceof JComponent) {
                originalAccessory = (JComponent)component;
                chooser.putClientProperty(ORIGINAL_ACCESSORY_PROPERTY, originalAccessory);
            }
        }
        catch (Throwable e) {
            // Keep going.
        }

        accessory = createAccessoryPanel(chooser, originalAccessory);
        chooser.setAccessory(accessory);

        LOG.log(Level.INFO, "JFileChooser accessory patched for Android SAF bridge");
        System.out.println("[PhoenixJFileChooserGuard] JFileChooser accessory patched");
    }

    /**
     * Adds the Android bar to the top of the dialog once per dialog. The flag is set before the
     * content pane and its layout are checked, so a dialog that lacks a BorderLayout content pane
     * is marked and never checked again.
     */
    private static void patchDialog(JDialog dialog, JFileChooser chooser) {
        JPanel androidBar;
        Container content;

        if (dialog == null || chooser == null) {
            return;
        }

        if (Boolean.TRUE.equals(dialog.getRootPane().getClientProperty(PATCHED_DIALOG_PROPERTY))) {
            return;
        }

        dialog.getRootPane().putClientProperty(PATCHED_DIALOG_PROPERTY, Boolean.TRUE);

        androidBar = createDialogAndroidBar(chooser);

        content = dialog.getContentPane();

        if (content == null) {
            return;
        }

        try {
            if (content.getLayout() instanceof BorderLayout) {
                // If another component already occupies NORTH, BorderLayout stops laying that
                // component out and lays out the bar instead.
                content.add(androidBar, BorderLayout.NORTH);
                // pack resizes the dialog to its new preferred size. fitFileChooserDialogToAndroid
                // runs after this step and overrides the size when the current screen size has not
                // been fitted yet.
                dialog.pack();
                dialog.validate();
                dialog.repaint();

                LOG.log(Level.INFO, "JFileChooser dialog top Android button added");
                System.out.println("[PhoenixJFileChooserGuard] top Android button added");
            }
            else {
                // If the layout is not BorderLayout, keep only the accessory fallback.
                LOG.log(Level.INFO, "JFileChooser dialog layout is not BorderLayout. Keeping accessory-only fallback.");
                System.out.println("[PhoenixJFileChooserGuard] dialog layout is not BorderLayout; accessory fallback only");
            }
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "Could not add top Android button to JFileChooser dialog: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] could not add top button: " + t);
        }
    }

    /**
     * Label and button sizes depend on the orientation at the moment the bar is built. patchDialog
     * builds it only once, so the bar keeps those sizes after a rotation.
     */
    private static JPanel createDialogAndroidBar(JFileChooser chooser) {
        JPanel bar;
        JLabel label;
        JButton button;
        boolean vertical;

        vertical = isVerticalScreen();

        bar = new JPanel(new BorderLayout(8, 4));
        bar.setBorder(BorderFactory.createEmptyBorder(6, 8, 6, 8));
        bar.setBackground(new Color(236, 244, 238));

        // In portrait the HTML label wraps onto two lines, so it fits next to the button.
        label = new JLabel(vertical
                ? "<html><b>Phoenix Android</b><br>Adjuntar desde el teléfono</html>"
                : "Phoenix Android: adjuntar desde el teléfono");
        label.setFont(label.getFont().deriveFont(Font.BOLD, 12.0f));

        button = createAndroidButton(chooser);

        if (vertical) {
            button.setPreferredSize(new Dimension(205, 44));
            button.setMinimumSize(new Dimension(170, 40));
        }
        else {
            button.setPreferredSize(new Dimension(230, 36));
            button.setMinimumSize(new Dimension(180, 34));
        }

        bar.add(label, BorderLayout.CENTER);
        bar.add(button, BorderLayout.EAST);

        return bar;
    }

    /**
     * Builds a panel with the title and hint at the top, the Android button centered below them,
     * and the original accessory, when present, at the bottom under a titled border. The fixed
     * preferred size keeps the chooser's side column narrow.
     */
    private static JPanel createAccessoryPanel(JFileChooser chooser, JComponent originalAccessory) {
        JPanel panel;
        JPanel info;
        JPanel buttons;
        JLabel title;
        JLabel hint;
        JButton button;

        panel = new JPanel(new BorderLayout(0, 8));
        panel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        panel.setPreferredSize(new Dimension(240, 185));
        panel.setMinimumSize(new Dimension(220, 160));

        info = new JPanel();
        info.setLayout(new BoxLayout(info, BoxLayout.Y_AXIS));
        info.setOpaque(false);

        title = new JLabel("Phoenix Android");
        title.setFont(title.getFont().deriveFont(Font.BOLD, 15.0f));

        hint = new JLabel("<html>Adjuntar desde Descargas,<br>Documentos, Imágenes o Videos.</html>");
        hint.setFont(hint.getFont().deriveFont(12.0f));

        info.add(title);
        info.add(Box.createVerticalStrut(6));
        info.add(hint);

        buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        buttons.setOpaque(false);

        button = createAndroidButton(chooser);
        button.setPreferredSize(new Dimension(210, 42));
        button.setMinimumSize(new Dimension(190, 38));
        buttons.add(button);

        panel.add(info, BorderLayout.NORTH);
        panel.add(buttons, BorderLayout.CENTER);

        if (originalAccessory != null) {
            JPanel originalWrapper;

            originalWrapper = new JPanel(new BorderLayout());
            originalWrapper.setBorder(BorderFactory.createTitledBorder("Accesorio"));
            originalWrapper.add(originalAccessory, BorderLayout.CENTER);
            panel.add(originalWrapper, BorderLayout.SOUTH);
        }

        return panel;
    }

    /**
     * Each call creates a separate button bound to one chooser. One chooser can have up to three
     * of them: top bar, accessory and portrait bottom panel. Only the button that was pressed is
     * disabled during a selection.
     */
    private static JButton createAndroidButton(final JFileChooser chooser) {
        final JButton androidButton;

        androidButton = new JButton(resolveButtonText(chooser));
        androidButton.setFocusPainted(false);

        androidButton.setEnabled(true);
        androidButton.setOpaque(true);
        androidButton.setFont(androidButton.getFont().deriveFont(Font.BOLD, 13.0f));
        androidButton.setBackground(new Color(220, 242, 226));
        androidButton.setForeground(Color.BLACK);

        androidButton.setToolTipText("Abrir selector nativo de Android");
        androidButton.addActionListener(e -> {
            System.out.println("[PhoenixJFileChooserGuard] Android button pressed");
            selectFromAndroidAsync(chooser, androidButton);
        });

        return androidButton;
    }

    /**
     * Save mode is checked before directory mode, so a save dialog in DIRECTORIES_ONLY mode still
     * shows the save label. The same order is used in selectFromAndroidBlocking.
     */
    private static String resolveButtonText(JFileChooser chooser) {
        if (chooser == null) {
            return "Seleccionar desde Android";
        }

        if (chooser.getDialogType() == JFileChooser.SAVE_DIALOG) {
            return "Guardar vía Android";
        }

        if (chooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
            return "Seleccionar carpeta Android";
        }

        return "Seleccionar desde Android";
    }

    /**
     * Disables and relabels the pressed button on the event dispatch thread, then runs the
     * blocking bridge call on a separate thread so the UI stays responsive. The outcome is always
     * handled back on the event dispatch thread: the button is restored first, then an error shows
     * a message, a null result counts as cancelled, and a file is applied.
     */
    private static void selectFromAndroidAsync(final JFileChooser chooser, final JButton button) {
        Thread t;

        if (chooser == null) {
            return;
        }

        if (button != null) {
            button.setEnabled(false);
            button.setText("Abriendo Android...");
        }

        // The thread is a daemon, so a bridge call that never returns does not keep the JVM alive
        // at exit.
        t = new Thread(new Runnable() {
            @Override
            public void run() {
                File selectedTmp = null;
                Throwable errorTmp = null;

                try {
                    selectedTmp = selectFromAndroidBlocking(chooser);
                }
                catch (Throwable t) {
                    errorTmp = t;
                }

                // Copied into final locals because the inner Runnable can only capture effectively
                // final variables.
                final File result;
                final Throwable finalError;

                result = selectedTmp;
                finalError = errorTmp;

                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        if (button != null) {
                            button.setEnabled(true);
                            button.setText(resolveButtonText(chooser));
                        }

                        if (finalError != null) {
                            LOG.log(Level.INFO, "Phoenix Android file selection failed: " + finalError.toString());
                            System.out.println("[PhoenixJFileChooserGuard] Android selection failed: " + finalError);
                            showBridgeError(chooser, finalError);
                            return;
                        }

                        if (result == null) {
                            System.out.println("[PhoenixJFileChooserGuard] Android selection cancelled or returned null");
                            return;
                        }

                        applySelectedFile(chooser, result);
                    }
                });
            }
        }, "Phoenix-JFileChooser-Android-SAF");

        t.setDaemon(true);
        t.start();
    }

    /**
     * Chooses the bridge call in the same order as resolveButtonText: save, then directory, then
     * open file. For save, the name of the currently selected file is passed as a suggestion, or
     * null when nothing is selected or the lookup throws. Exceptions from the bridge propagate to
     * the catch in selectFromAndroidAsync.
     */
    private static File selectFromAndroidBlocking(JFileChooser chooser) {
        String suggestedName;
        File current;

        if (chooser.getDialogType() == JFileChooser.SAVE_DIALOG) {
            suggestedName = null;

            try {
                current = chooser.getSelectedFile();

                if (current != null) {
                    suggestedName = current.getName();
                }
            }
            catch (Throwable e) {
                suggestedName = null;
            }

            System.out.println("[PhoenixJFileChooserGuard] calling saveFile bridge");

            return PhoenixFileChooserBridge.saveFile(
                    titleOrDefault(chooser, "Guardar archivo"),
                    suggestedName);
        }

        if (chooser.getFileSelectionMode() == JFileChooser.DIRECTORIES_ONLY) {
            System.out.println("[PhoenixJFileChooserGuard] calling openDirectory bridge");

            return PhoenixFileChooserBridge.openDirectory(
                    titleOrDefault(chooser, "Seleccionar carpeta"));
        }

        System.out.println("[PhoenixJFileChooserGuard] calling openFile bridge");

        return PhoenixFileChooserBridge.openFile(
                titleOrDefault(chooser, "Seleccionar archivo"),
                resolveMimeTypes(chooser));
    }

    /**
     * Puts the returned file into the chooser and approves it. For a chooser shown by a
     * showXxxDialog call, approveSelection closes the dialog with APPROVE_OPTION, so the calling
     * code receives the file as if the user had picked it in Swing.
     */
    private static void applySelectedFile(JFileChooser chooser, File selected) {
        File parent;

        try {
            System.out.println("[PhoenixJFileChooserGuard] selected=" + selected);

            chooser.setSelectedFile(selected);

            parent = selected.getParentFile();

            // The current directory changes only when the parent exists on the local file system;
            // a failure here does not stop the approval.
            if (parent != null && parent.exists()) {
                try {
                    chooser.setCurrentDirectory(parent);
                }
                catch (Throwable e) {
                    // Not fatal.
                }
            }

            chooser.approveSelection();
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "Could not approve JFileChooser selection: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] approveSelection failed: " + t);
            showBridgeError(chooser, t);
        }
    }

    /**
     * Warns the user with the chooser as parent; a failure to show the dialog itself, for example
     * in a headless environment, is ignored.
     */
    private static void showBridgeError(Component parent, Throwable t) {
        try {
            JOptionPane.showMessageDialog(
                    parent,
                    "No se pudo abrir el selector nativo de Android.\n"
                    + "Revise phoenix.file.lib, libphoenix_file.so y PhoenixAndroidFileBridge.\n\n"
                    + String.valueOf(t),
                    "Phoenix Android",
                    JOptionPane.WARNING_MESSAGE);
        }
        catch (Throwable ignored) {
            // Ignored.
        }
    }

    // -----------------------------------------------------------------------
    // Android layout helpers
    // -----------------------------------------------------------------------

    private static void reorderForAndroidOrientation(JDialog dialog, JFileChooser chooser, boolean vertical) {
        // Runs on every patch and only for BorderLayout content panes. In portrait it swaps the
        // accessory for a 1x1 panel and sizes the chooser from the screen. For a 1080x2340 screen
        // the preferred size is max(360, 1048) by max(420, 2190), which is 1048x2190. The bottom
        // panel is added only once, guarded by its marker.
        Container content;
        Dimension chooserSize;
        int chooserWidth;
        int chooserHeight;

        if (dialog == null || chooser == null) {
            return;
        }

        try {
            content = dialog.getContentPane();

            if (content == null) {
                return;
            }

            if (content.getLayout() instanceof BorderLayout == false) {
                return;
            }

            if (vertical) {
                // Portrait: replace the side accessory with a compact one and
                // move the button into a bottom panel.
                chooser.setAccessory(createCompactAccessoryPanel());

                chooserSize = getScreenSizeSafe();
                chooserWidth = Math.max(360, chooserSize.width - 32);
                chooserHeight = Math.max(420, chooserSize.height - 150);

                chooser.setPreferredSize(new Dimension(chooserWidth, chooserHeight));
                // The minimum is capped by the preferred size, so it never exceeds it; with the
                // 540x900 fallback the preferred size is 508x750 and the minimum is 340x360.
                chooser.setMinimumSize(new Dimension(Math.min(340, chooserWidth), Math.min(360, chooserHeight)));

                if (hasPhoenixBottomPanel(content) == false) {
                    content.add(createVerticalBottomPanel(chooser), BorderLayout.SOUTH);
                }

                System.out.println("[PhoenixJFileChooserGuard] vertical layout applied");
            }
            else {
                // Landscape: layout is left as it is.
                System.out.println("[PhoenixJFileChooserGuard] horizontal layout kept");
            }

            content.validate();
            content.repaint();
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "reorderForAndroidOrientation failed: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] reorder layout failed: " + t);
        }
    }

    /**
     * Searches only the direct children of the content pane for the marker property that
     * createVerticalBottomPanel sets. The two key strings must stay identical, or a new bottom
     * panel would be added on every event.
     */
    private static boolean hasPhoenixBottomPanel(Container content) {
        int i;
        Component components[];
        Object value;

        try {
            components = content.getComponents();

            if (components == null) {
                return false;
            }

            for (i = 0; i < components.length; i++) {
                if (components[i] instanceof JComponent == false) {
                    continue;
                }

                value = ((JComponent)components[i]).getClientProperty("phoenix.jfilechooser.guard.verticalBottomPanel");

                if (Boolean.TRUE.equals(value)) {
                    return true;
                }
            }
        }
        catch (Throwable ignored) {
            // Not fatal.
        }

        return false;
    }

    /**
     * The 1x1 size, fixed for minimum, preferred and maximum, makes the accessory column take
     * almost no width on a narrow portrait screen.
     */
    private static JPanel createCompactAccessoryPanel() {
        JPanel panel;

        panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        panel.setPreferredSize(new Dimension(1, 1));
        panel.setMinimumSize(new Dimension(1, 1));
        panel.setMaximumSize(new Dimension(1, 1));
        panel.setOpaque(false);
        return panel;
    }

    private static JPanel createVerticalBottomPanel(JFileChooser chooser) {
        JPanel panel;
        JLabel hint;
        JButton button;

        panel = new JPanel(new BorderLayout(8, 4));
        // Marker read by hasPhoenixBottomPanel to avoid adding this panel twice.
        panel.putClientProperty("phoenix.jfilechooser.guard.verticalBottomPanel", Boolean.TRUE);
        panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 8, 8));
        panel.setBackground(new Color(246, 248, 250));

        hint = new JLabel("<html>Usa <b>Seleccionar desde Android</b> para Descargas, Documentos, Imágenes o Videos.</html>");
        hint.setFont(hint.getFont().deriveFont(11.0f));

        button = createAndroidButton(chooser);
        // Replaces the label from resolveButtonText with a two-line HTML label that fits the
        // narrower portrait button.
        button.setText("<html><center>Seleccionar<br>desde Android</center></html>");
        button.setPreferredSize(new Dimension(145, 48));
        button.setMinimumSize(new Dimension(130, 44));

        panel.add(hint, BorderLayout.CENTER);
        panel.add(button, BorderLayout.EAST);

        // A SOUTH component in BorderLayout is stretched to the container's width and only its
        // height is used, so the width of 10 has no effect and 64 sets the bar's height.
        panel.setPreferredSize(new Dimension(10, 64));
        panel.setMinimumSize(new Dimension(10, 58));

        return panel;
    }

    /**
     * Sizes the dialog to the screen minus margins and centers it. In portrait the margins are at
     * least 8 and 10 px; in landscape they are at least 14 and 18 px. The result is floored to a
     * minimum size, then capped to the screen.
     */
    private static void fitFileChooserDialogToAndroid(JDialog dialog, JFileChooser chooser, boolean vertical) {
        Dimension screen;
        int sw;
        int sh;
        int marginX;
        int marginY;
        int targetW;
        int targetH;
        int x;
        int y;

        if (dialog == null || chooser == null) {
            return;
        }

        try {
            screen = getScreenSizeSafe();

            // Fitted once per screen size, so the user can resize or move the dialog afterwards;
            // a rotation changes the size and fits it again.
            if (screen.equals(dialog.getRootPane().getClientProperty(FITTED_SCREEN_PROPERTY))) {
                return;
            }

            sw = screen.width;
            sh = screen.height;

            if (vertical) {
                // Portrait 1080x2340: marginX max(8, 21) = 21 and marginY max(10, 39) = 39, giving
                // 1038x2262 placed at 21,39. Landscape 2340x1080: marginX max(14, 52) = 52 and
                // marginY max(18, 24) = 24, giving 2236x1032 placed at 52,24.
                marginX = Math.max(8, sw / 50);
                marginY = Math.max(10, sh / 60);
            }
            else {
                marginX = Math.max(14, sw / 45);
                marginY = Math.max(18, sh / 45);
            }

            targetW = sw - (marginX * 2);
            targetH = sh - (marginY * 2);

            targetW = Math.max(vertical ? 380 : 540, targetW);
            targetH = Math.max(vertical ? 520 : 420, targetH);

            // The floors can exceed a small screen. For a 300x400 portrait screen, 284x380 is
            // raised to 380x520 and then capped back to 300x400, placed at 0,0.
            targetW = Math.min(targetW, sw);
            targetH = Math.min(targetH, sh);

            dialog.setResizable(true);
            // The minimum is also capped by the target: min(360, 300) = 300 and min(420, 400) =
            // 400 in the small-screen example.
            dialog.setMinimumSize(new Dimension(Math.min(360, targetW), Math.min(420, targetH)));
            dialog.setPreferredSize(new Dimension(targetW, targetH));
            dialog.setSize(targetW, targetH);

            x = Math.max(0, (sw - targetW) / 2);
            y = Math.max(0, (sh - targetH) / 2);

            dialog.setLocation(x, y);
            // Recorded only after sizing succeeds; if anything above throws, the next event tries
            // again.
            dialog.getRootPane().putClientProperty(FITTED_SCREEN_PROPERTY, screen);

            System.out.println("[PhoenixJFileChooserGuard] dialog fitted "
                    + targetW + "x" + targetH
                    + " screen=" + sw + "x" + sh
                    + " vertical=" + vertical);
        }
        catch (Throwable t) {
            LOG.log(Level.INFO, "fitFileChooserDialogToAndroid failed: " + t.toString());
            System.out.println("[PhoenixJFileChooserGuard] fit dialog failed: " + t);
        }
    }

    /**
     * Returns the toolkit screen size when both sides are positive. Otherwise, including when it
     * throws (for example headless), it returns 540x900, which isVerticalScreen treats as
     * portrait.
     */
    private static Dimension getScreenSizeSafe() {
        Dimension d;

        try {
            d = Toolkit.getDefaultToolkit().getScreenSize();

            if (d != null && d.width > 0 && d.height > 0) {
                return d;
            }
        }
        catch (Throwable ignored) {
            // Fallback size.
        }

        return new Dimension(540, 900);
    }

    private static boolean isVerticalScreen() {
        Dimension d;

        d = getScreenSizeSafe();
        // A square screen counts as vertical because of the >= comparison.
        return d.height >= d.width;
    }

    /**
     * A null, empty or whitespace-only title gives the fallback, and any other title is trimmed. A
     * null chooser throws inside the try block, so it also gives the fallback.
     */
    private static String titleOrDefault(JFileChooser chooser, String fallback) {
        String title;

        try {
            title = chooser.getDialogTitle();

            if (title == null || title.trim().length() <= 0) {
                return fallback;
            }

            return title.trim();
        }
        catch (Throwable e) {
            return fallback;
        }
    }

    /**
     * Every open-file request uses the same wildcard MIME type; file filters set on the chooser
     * are not passed to the bridge.
     */
    private static String resolveMimeTypes(JFileChooser chooser) {
        return "*/*";
    }

    /**
     * The phoenix.filechooser.android property forces true. Otherwise the check is a
     * case-insensitive substring match for android in the OS name, OS version or runtime name. A
     * failure to read a property, such as a SecurityException, gives false.
     */
    private static boolean isAndroidRuntime() {
        String osName;
        String osVersion;
        String runtimeName;

        try {
            if ("true".equalsIgnoreCase(System.getProperty("phoenix.filechooser.android", "false"))) {
                return true;
            }

            osName = String.valueOf(System.getProperty("os.name", "")).toLowerCase();
            osVersion = String.valueOf(System.getProperty("os.version", "")).toLowerCase();
            runtimeName = String.valueOf(System.getProperty("java.runtime.name", "")).toLowerCase();

            return osName.contains("android")
                    || osVersion.contains("android")
                    || runtimeName.contains("android");
        }
        catch (Throwable t) {
            return false;
        }
    }
}
