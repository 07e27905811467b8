/*
 * Installs one AWT event listener for the whole process. Whenever a dialog that holds a
 * JOptionPane opens, activates or is shown, the listener schedules normalizeDialog on the Swing
 * event thread. normalizeDialog takes the usable area from the main window or the screen, chooses
 * portrait or landscape caps, and in portrait hides the side icons and enlarges any radio-button
 * choice panel. It can wrap oversized content in a JScrollPane, then resizes the dialog and moves
 * it inside the margin. The first computed sizes are stored as client properties so later passes
 * reuse them, and the static settings apply to every dialog handled afterwards.
 */
package cl.mc3d.as4p.ui;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Capa global de seguridad Java/Swing para AS4P.
 *
 * Objetivo:
 * - Evitar diálogos con JOptionPane fuera de los bounds utilizables.
 * - Envolver JOptionPane/JDialog con scroll cuando el contenido excede el máximo.
 *
 * Importante:
 * - Trabaja únicamente sobre ventanas AWT/Swing visibles del proceso Java.
 */
public final class PhoenixAwtDialogBoundsGuard {

    private static final Logger LOG =
            Logger.getLogger(PhoenixAwtDialogBoundsGuard.class.getName());

    /**
     * Set once by the first install call, which registers the listener. Calls after that only
     * replace mainWindow, so the listener is never added twice.
     */
    private static volatile boolean installed = false;
    /**
     * Never treated as a target dialog. When its size is positive, that size becomes the usable
     * area the dialog is fitted into.
     */
    private static Window mainWindow;

    /**
     * Pixels kept between the dialog and the edge of the usable area. In portrait, normalizeDialog
     * caps it at 4.
     */
    private static int margin = 12;
    /**
     * Landscape caps, as fractions of the usable width and height, before the margins are
     * subtracted.
     */
    private static float maxWidthRatio = 0.94f;
    private static float maxHeightRatio = 0.82f;
    private static float verticalMaxWidthRatio = 1.00f;
    /**
     * Portrait height cap. The portrait width is recomputed from the full usable width in
     * normalizeDialog.
     */
    private static float verticalMaxHeightRatio = 0.94f;
    /**
     * Marker put on a JOptionPane after its icon labels have been scanned, so the label scan runs
     * once per option pane.
     */
    private static final String OPTIONPANE_SIDE_ICONS_HIDDEN_PROPERTY =
            "phoenix.optionpane.guard.sideIconsHidden";

    /**
     * Scroll size stored on the JScrollPane on the first pass, so later passes keep it even if the
     * content's preferred size changes.
     */
    private static final String OPTIONPANE_SCROLL_STABLE_SIZE_PROPERTY =
            "phoenix.optionpane.guard.stableScrollSize";

    /**
     * Portrait dialog size stored on the JDialog's root pane. normalizeDialog uses it instead of
     * computing a new target.
     */
    private static final String OPTIONPANE_DIALOG_STABLE_BOUNDS_PROPERTY =
            "phoenix.optionpane.guard.stableDialogBounds";
    /**
     * When false, normalizeDialog never touches the content pane and only resizes and moves the
     * dialog.
     */
    private static boolean wrapOversizedOptionPaneDialogs = true;

    private PhoenixAwtDialogBoundsGuard() {
    }

    /**
     * Installs only when "android" appears, in any letter case, in the os.version or os.name
     * system property. On any other runtime it just logs and returns.
     */
    public static synchronized void installIfAndroid(Window owner) {
        String version = String.valueOf(System.getProperty("os.version", ""));
        String os = String.valueOf(System.getProperty("os.name", ""));

        if (version.toLowerCase().contains("android") || os.toLowerCase().contains("android")) {
            install(owner);
            return;
        }

        LOG.log(Level.INFO, "Phoenix dialog bounds guard not installed: non Android runtime");
    }

    /**
     * Can be called more than once. After the first call it only replaces the main window, and
     * only with a non-null owner, so a null owner never clears an earlier one.
     */
    public static synchronized void install(Window owner) {
        if (installed) {
            if (owner != null) {
                mainWindow = owner;
            }
            return;
        }

        mainWindow = owner;
        installed = true;

        // Window and component events are both needed because a dialog shown again raises
        // COMPONENT_SHOWN rather than WINDOW_OPENED.
        long mask = AWTEvent.WINDOW_EVENT_MASK | AWTEvent.COMPONENT_EVENT_MASK;
        Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
            public void eventDispatched(AWTEvent event) {
                try {
                    Window w = resolveWindow(event);
                    if (!isTargetDialog(w)) {
                        return;
                    }

                    // Moved and resized events are ignored, so the setSize and setLocation calls
                    // made by normalizeDialog do not schedule another pass.
                    int id = event.getID();
                    if (id == WindowEvent.WINDOW_OPENED
                            || id == WindowEvent.WINDOW_ACTIVATED
                            || id == ComponentEvent.COMPONENT_SHOWN) {
                        scheduleNormalizeDialog(w);
                    }
                } catch (Throwable t) {
                    // Any failure is logged and swallowed, so no exception from the guard reaches
                    // the event dispatch of unrelated windows.
                    LOG.log(Level.INFO, "Phoenix dialog bounds guard event failed: " + t.toString());
                }
            }
        }, mask);

        LOG.log(Level.INFO, "Phoenix dialog bounds guard installed");
    }

    /**
     * Negative values become 0.
     */
    public static void setMargin(int px) {
        margin = Math.max(0, px);
    }

    /**
     * Each ratio is checked on its own and kept only when it lies in (0.10, 1.0]. For example,
     * (0.05f, 0.9f) leaves the width ratio as it was and sets the height ratio to 0.9.
     */
    public static void setMaxDialogRatio(float widthRatio, float heightRatio) {
        if (widthRatio > 0.10f && widthRatio <= 1.0f) {
            maxWidthRatio = widthRatio;
        }
        if (heightRatio > 0.10f && heightRatio <= 1.0f) {
            maxHeightRatio = heightRatio;
        }
    }

    /**
     * Same range check as the landscape setter. Only the height ratio has a visible effect,
     * because normalizeDialog replaces the portrait width with the full usable width minus
     * margins.
     */
    public static void setVerticalMaxDialogRatio(float widthRatio, float heightRatio) {
        if (widthRatio > 0.10f && widthRatio <= 1.0f) {
            verticalMaxWidthRatio = widthRatio;
        }
        if (heightRatio > 0.10f && heightRatio <= 1.0f) {
            verticalMaxHeightRatio = heightRatio;
        }
    }

    public static void setWrapOversizedOptionPaneDialogs(boolean enabled) {
        wrapOversizedOptionPaneDialogs = enabled;
    }

    /**
     * For a component event on a child component, this returns that component's window ancestor.
     * Events of any other type give null, which isTargetDialog rejects.
     */
    private static Window resolveWindow(AWTEvent event) {
        if (event instanceof WindowEvent) {
            return ((WindowEvent) event).getWindow();
        }
        if (event instanceof ComponentEvent) {
            Component c = ((ComponentEvent) event).getComponent();
            if (c instanceof Window) {
                return (Window) c;
            }
            return SwingUtilities.getWindowAncestor(c);
        }
        return null;
    }

    /**
     * Accepts only a visible or showing Dialog that is not the main window and contains a
     * JOptionPane somewhere in its component tree.
     */
    private static boolean isTargetDialog(Window window) {
        if (window == null) {
            return false;
        }

        if (window == mainWindow) {
            return false;
        }

        if (!window.isVisible() && !window.isShowing()) {
            return false;
        }

        if (!(window instanceof Dialog)) {
            return false;
        }

        return containsOptionPane(window);
    }

    /**
     * Depth-first search that stops at the first JOptionPane found.
     */
    private static boolean containsOptionPane(Component component) {
        if (component == null) {
            return false;
        }

        if (component instanceof JOptionPane) {
            return true;
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (Component child : children) {
                    if (containsOptionPane(child)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * The nested invokeLater makes the second pass run after everything the first pass queued,
     * such as revalidation after wrapping. The second pass then sees the settled layout, and the
     * stored sizes keep it consistent with the first.
     */
    private static void scheduleNormalizeDialog(final Window window) {
        if (window == null) {
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                normalizeDialog(window);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        normalizeDialog(window);
                    }
                });
            }
        });
    }

    /**
     * Ajusta tamaño y posición de un diálogo con JOptionPane a los bounds utilizables.
     *
     * - En vertical se usa casi todo el ancho disponible y se ocultan los íconos laterales.
     * - En horizontal se mantiene el cap por proporción.
     * - Si el contenido excede el máximo, se envuelve en un scroll interno.
     */
    public static void normalizeDialog(Window window) {
        // Checked again because the dialog may have been closed between scheduling and running.
        if (!isTargetDialog(window)) {
            return;
        }

        Rectangle usable = getUsableBounds();
        if (usable.width <= 0 || usable.height <= 0) {
            return;
        }

        // A square area counts as portrait.
        boolean vertical = usable.height >= usable.width;
        float widthRatio = vertical ? verticalMaxWidthRatio : maxWidthRatio;
        float heightRatio = vertical ? verticalMaxHeightRatio : maxHeightRatio;
        // Vertical mode caps the margin at 4 so narrow portrait areas keep as much width as
        // possible. Positioning further down uses the same effective margin.
        int effectiveMargin = vertical ? Math.min(margin, 4) : margin;

        // Example in landscape with usable 1280x720 and margin 12: maxW = round(1203.2) - 24 =
        // 1179 and maxH = round(590.4) - 24 = 566. The floors of 220 and 180 apply on very small
        // areas.
        int maxW = Math.max(220, Math.round(usable.width * widthRatio) - (effectiveMargin * 2));
        int maxH = Math.max(180, Math.round(usable.height * heightRatio) - (effectiveMargin * 2));

        if (vertical) {
            // Example in portrait with usable 540x960: the effective margin is 4, so maxW = 540 -
            // 8 = 532 and maxH = round(902.4) - 8 = 894.
            maxW = Math.max(220, usable.width - (effectiveMargin * 2));
        }

        // These run before wrapping so that the preferred size measured for wrapping already
        // includes the hidden icons and the enlarged choice panel.
        hideOptionPaneSideIconIfVertical(window, vertical);
        expandOptionPaneChoicePanelIfVertical(window, maxW, maxH, vertical);

        if (wrapOversizedOptionPaneDialogs && window instanceof JDialog) {
            wrapOptionPaneDialogIfNeeded((JDialog) window, maxW, maxH, vertical);
        }

        // Read after any wrapping, so a wrapped dialog is measured through its new scroll pane.
        Dimension pref = safePreferredSize(window);
        int targetW = pref.width > 0 ? pref.width : window.getWidth();
        int targetH = pref.height > 0 ? pref.height : window.getHeight();

        targetW = clamp(targetW, 180, maxW);
        targetH = clamp(targetH, 140, maxH);

        // Portrait always fills the maximum, whatever the content's preferred size.
        if (vertical) {
            targetW = maxW;
            targetH = maxH;
        }

        // Estabilización centralizada:
        // en vertical reutiliza el primer tamaño calculado y guardado para el Dialog.
        Dimension stableDialogSize = getStableDialogSize(window, vertical);
        // A stored size overrides the target just computed. Only a portrait JDialog with no stored
        // size stores one, so the size from its first pass stays fixed.
        if (stableDialogSize != null) {
            targetW = stableDialogSize.width;
            targetH = stableDialogSize.height;
        } else if (vertical && window instanceof JDialog) {
            stableDialogSize = new Dimension(targetW, targetH);
            putStableDialogSize(window, stableDialogSize);
        }

        // A 1-pixel tolerance avoids resizing again over rounding differences.
        if (Math.abs(window.getWidth() - targetW) > 1 || Math.abs(window.getHeight() - targetH) > 1) {
            window.setSize(targetW, targetH);
            window.validate();
        }

        // The allowed top-left range inside the margin. If the dialog is wider or taller than the
        // space, maxX or maxY falls below the minimum and is pinned to it, so the dialog sits at
        // the top-left margin.
        int minX = usable.x + effectiveMargin;
        int minY = usable.y + effectiveMargin;
        int maxX = usable.x + usable.width - targetW - effectiveMargin;
        int maxY = usable.y + usable.height - targetH - effectiveMargin;

        if (maxX < minX) {
            maxX = minX;
        }
        if (maxY < minY) {
            maxY = minY;
        }

        int x = window.getX();
        int y = window.getY();

        // A dialog already inside the margins keeps its position. Only one that crosses an edge is
        // centred and then clamped. Example with usable 540x960, size 532x894 and margin 4: the
        // centre gives y = 33, which stays within [4, 62], while x is forced to 4.
        boolean outside = x < minX
                || y < minY
                || x + targetW > usable.x + usable.width - effectiveMargin
                || y + targetH > usable.y + usable.height - effectiveMargin;

        if (outside) {
            x = usable.x + (usable.width - targetW) / 2;
            y = usable.y + (usable.height - targetH) / 2;
        }

        x = clamp(x, minX, maxX);
        y = clamp(y, minY, maxY);

        if (window.getX() != x || window.getY() != y) {
            window.setLocation(x, y);
        }

        window.validate();
        window.repaint();
    }
/**
 * Returns null in landscape, for a non-JDialog, without a root pane, when no positive size is
 * stored, or on any exception.
 */
private static Dimension getStableDialogSize(Window window, boolean vertical) {
    if (!vertical || !(window instanceof JDialog)) {
        return null;
    }

    try {
        JDialog dialog = (JDialog) window;
        if (dialog.getRootPane() == null) {
            return null;
        }

        Object value = dialog.getRootPane().getClientProperty(OPTIONPANE_DIALOG_STABLE_BOUNDS_PROPERTY);
        if (value instanceof Dimension) {
            Dimension d = (Dimension) value;
            if (d.width > 0 && d.height > 0) {
                return d;
            }
        }
    } catch (Throwable ignored) {
    }

    return null;
}

/**
 * Does nothing for a non-JDialog, a null size, or a missing root pane.
 */
private static void putStableDialogSize(Window window, Dimension size) {
    if (!(window instanceof JDialog) || size == null) {
        return;
    }

    try {
        JDialog dialog = (JDialog) window;
        if (dialog.getRootPane() != null) {
            dialog.getRootPane().putClientProperty(OPTIONPANE_DIALOG_STABLE_BOUNDS_PROPERTY, size);
        }
    } catch (Throwable ignored) {
    }
}

    /**
     * Falls back to the current size, floored at 1x1, when the preferred size is missing, not
     * positive, or throws.
     */
    private static Dimension safePreferredSize(Window window) {
        try {
            Dimension d = window.getPreferredSize();
            if (d != null && d.width > 0 && d.height > 0) {
                return d;
            }
        } catch (Throwable ignored) {
        }

        return new Dimension(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()));
    }

    /**
     * Uses the first source that gives a positive size: the main window's size placed at origin
     * 0,0, then the maximum window bounds, then the screen size, then a fixed 540x960 portrait
     * area. The main window's own screen position is not used.
     */
    private static Rectangle getUsableBounds() {
        try {
            if (mainWindow != null) {
                int w = mainWindow.getWidth();
                int h = mainWindow.getHeight();
                if (w > 0 && h > 0) {
                    return new Rectangle(0, 0, w, h);
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Rectangle r = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getMaximumWindowBounds();
            if (r != null && r.width > 0 && r.height > 0) {
                return r;
            }
        } catch (Throwable ignored) {
        }

        try {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            return new Rectangle(0, 0, d.width, d.height);
        } catch (Throwable ignored) {
            return new Rectangle(0, 0, 540, 960);
        }
    }

    /**
     * Clears the option pane icon on every portrait pass. The labels are scanned only once per
     * option pane, and the marker is set even when no label was hidden.
     */
    private static void hideOptionPaneSideIconIfVertical(Component root, boolean vertical) {
        if (!vertical) {
            return;
        }

        try {
            JOptionPane optionPane = findOptionPane(root);
            if (optionPane == null) {
                return;
            }

            try {
                optionPane.setIcon(null);
            } catch (Throwable ignored) {
            }

            if (Boolean.TRUE.equals(optionPane.getClientProperty(OPTIONPANE_SIDE_ICONS_HIDDEN_PROPERTY))) {
                return;
            }

            int hidden = hideStandardOptionPaneIconLabels(optionPane);
            optionPane.putClientProperty(OPTIONPANE_SIDE_ICONS_HIDDEN_PROPERTY, Boolean.TRUE);

            // Only revalidates and prints when something was actually hidden.
            if (hidden > 0) {
                optionPane.revalidate();
                optionPane.repaint();
                System.out.println(
                        "[PhoenixAwtDialogBoundsGuard] hidden JOptionPane side icon labels="
                                + hidden
                );
            }
        } catch (Throwable t) {
            LOG.log(Level.INFO,
                    "Phoenix dialog bounds guard could not hide JOptionPane side icon: "
                            + t.toString());
        }
    }

    /**
     * Returns the first JOptionPane found in depth-first child order, or null.
     */
    private static JOptionPane findOptionPane(Component component) {
        if (component == null) {
            return null;
        }

        if (component instanceof JOptionPane) {
            return (JOptionPane) component;
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    JOptionPane found = findOptionPane(children[i]);
                    if (found != null) {
                        return found;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Hides a label when its icon is one of the standard option pane icons, or when it has any
     * icon and blank or null text. Caller-supplied icon-only labels inside the message are hidden
     * too. The return value counts every hidden label in the subtree.
     */
    private static int hideStandardOptionPaneIconLabels(Component component) {
        if (component == null) {
            return 0;
        }

        int count = 0;

        if (component instanceof JLabel) {
            JLabel label = (JLabel) component;
            Icon icon = label.getIcon();
            String text = label.getText();

            if (isStandardOptionPaneIcon(icon)
                    || (icon != null && (text == null || text.trim().length() == 0))) {
                // The label is also collapsed to 1x1, so it takes almost no room even where a
                // layout still measures it.
                label.setVisible(false);
                label.setPreferredSize(new Dimension(1, 1));
                label.setMinimumSize(new Dimension(1, 1));
                label.setMaximumSize(new Dimension(1, 1));
                count++;
            }
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    count += hideStandardOptionPaneIconLabels(children[i]);
                }
            }
        }

        return count;
    }

    /**
     * Compares by identity against the current look-and-feel icons, so an equal icon in a
     * different instance does not match.
     */
    private static boolean isStandardOptionPaneIcon(Icon icon) {
        if (icon == null) {
            return false;
        }

        try {
            return icon == UIManager.getIcon("OptionPane.errorIcon")
                    || icon == UIManager.getIcon("OptionPane.informationIcon")
                    || icon == UIManager.getIcon("OptionPane.warningIcon")
                    || icon == UIManager.getIcon("OptionPane.questionIcon");
        } catch (Throwable ignored) {
            return false;
        }
    }


    /**
     * Ajuste del modo vertical.
     *
     * Los labels largos se pasan a HTML con ancho fijo para que hagan wrap, y los
     * componentes cuyo ancho preferido excede targetW se limitan a ese ancho.
     */
    private static void squeezeOptionPaneContentForVertical(Component component, int targetW) {
        if (component == null || targetW <= 0) {
            return;
        }

        try {
            if (component instanceof JLabel) {
                JLabel label = (JLabel) component;
                if (label.isVisible()) {
                    String text = label.getText();
                    // Example: with targetW 496, a plain label longer than 28 trimmed characters
                    // becomes HTML with a body width of 472px. Text already starting with "<html"
                    // is left as it is.
                    if (text != null
                            && text.trim().length() > 28
                            && !text.trim().toLowerCase().startsWith("<html")) {
                        label.setText(toHtmlBody(text, Math.max(120, targetW - 24)));
                    }
                }
            }

            if (component instanceof JComponent) {
                JComponent jc = (JComponent) component;
                Dimension pref = jc.getPreferredSize();

                // Only components wider than targetW are limited, and their height is kept.
                if (pref != null && pref.width > targetW) {
                    jc.setMaximumSize(new Dimension(targetW, Math.max(1, pref.height)));
                    // Every JComponent is also a Container, so this sets the preferred width of
                    // every component except buttons, labels included.
                    if (!(jc instanceof AbstractButton) && jc instanceof Container) {
                        jc.setPreferredSize(new Dimension(targetW, Math.max(1, pref.height)));
                    }
                }
            }

            if (component instanceof Container) {
                Component[] children = ((Container) component).getComponents();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        squeezeOptionPaneContentForVertical(children[i], targetW);
                    }
                }
            }

        } catch (Throwable ignored) {
        }
    }

    /**
     * Escapes the text first and then turns newlines into <br>, so the added tags are not escaped.
     * The width is floored at 100px.
     */
    private static String toHtmlBody(String text, int width) {
        if (text == null) {
            return "";
        }

        return "<html><body style='width:" + Math.max(100, width) + "px;'>"
                + escapeHtmlForLabel(text).replace("\n", "<br>")
                + "</body></html>";
    }

    private static String escapeHtmlForLabel(String text) {
        if (text == null) {
            return "";
        }

        String s = text;
        // The ampersand is replaced first so the entities added by the later replacements are not
        // escaped twice.
        s = s.replace("&", "&amp;");
        s = s.replace("<", "&lt;");
        s = s.replace(">", "&gt;");
        s = s.replace("\"", "&quot;");
        return s;
    }

    /**
     * A positive size already stored on this scroll pane wins. Otherwise the size is computed from
     * pref and stored. A scroll pane created for wrapping has nothing stored yet, so its first
     * call always computes.
     */
    private static Dimension getOrCreateStableScrollSize(
            JScrollPane scroll,
            Dimension pref,
            int maxW,
            int maxH,
            boolean vertical
    ) {
        if (scroll != null) {
            try {
                Object old = scroll.getClientProperty(OPTIONPANE_SCROLL_STABLE_SIZE_PROPERTY);
                if (old instanceof Dimension) {
                    Dimension d = (Dimension) old;
                    if (d.width > 0 && d.height > 0) {
                        return d;
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        Dimension size = computeOptionPaneScrollSize(pref, maxW, maxH, vertical);

        if (scroll != null) {
            try {
                scroll.putClientProperty(OPTIONPANE_SCROLL_STABLE_SIZE_PROPERTY, size);
            } catch (Throwable ignored) {
            }
        }

        return size;
    }

    private static void applyStableScrollPaneSettings(
            JScrollPane scroll,
            Dimension scrollSize,
            int maxW,
            int maxH,
            boolean vertical
    ) {
        if (scroll == null || scrollSize == null) {
            return;
        }

        // The minimum is the stored size, but no larger than the maximum less 12 (floored at
        // 220x180). The maximum is the full cap.
        scroll.setPreferredSize(scrollSize);
        scroll.setMinimumSize(new Dimension(
                Math.min(scrollSize.width, Math.max(220, maxW - 12)),
                Math.min(scrollSize.height, Math.max(180, maxH - 12))
        ));
        scroll.setMaximumSize(new Dimension(maxW, maxH));

        // Portrait always shows the vertical bar, so the viewport width does not change when the
        // content becomes taller than the view.
        if (vertical) {
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        } else {
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }

        if (vertical) {
            scroll.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        }

        // The viewport is made smaller than the scroll pane to leave room for the bars: 36x48 in
        // portrait and 28x28 in landscape, floored at 180x100. Example: 532x894 in portrait gives
        // 496x846.
        scroll.getViewport().setPreferredSize(new Dimension(
                Math.max(180, scrollSize.width - (vertical ? 36 : 28)),
                Math.max(100, scrollSize.height - (vertical ? 48 : 28))
        ));
        // Scrolling by 24px per unit instead of the default small step.
        scroll.getVerticalScrollBar().setUnitIncrement(24);
        scroll.getHorizontalScrollBar().setUnitIncrement(24);
        scroll.setWheelScrollingEnabled(true);
    }

    /**
     * Portrait only. The choice panel is the smallest container holding two or more radio buttons.
     * Example with maxW 532, maxH 894 and an old size of 300x200: width = min(412, max(300, 382))
     * = 382 and height = max(200, 704) = 704. A later pass reads 382x704 back as the old size, so
     * the result stays the same while the caps do not change.
     */
    private static void expandOptionPaneChoicePanelIfVertical(
            Component root,
            int maxW,
            int maxH,
            boolean vertical
    ) {
        if (!vertical) {
            return;
        }

        try {
            JOptionPane optionPane = findOptionPane(root);
            if (optionPane == null) {
                return;
            }

            Component choicePanel = findBestChoiceContainer(optionPane);
            if (!(choicePanel instanceof JComponent)) {
                return;
            }

            JComponent jc = (JComponent) choicePanel;

            // Runs before the old size is read, so the panel's own preferred size is not reset.
            // Only its maximum is widened.
            relaxChoiceDescendantSizes(jc);

            Dimension oldPref = jc.getPreferredSize();
            int oldW = oldPref != null && oldPref.width > 0 ? oldPref.width : jc.getWidth();
            int oldH = oldPref != null && oldPref.height > 0 ? oldPref.height : jc.getHeight();

            int targetW = Math.max(220, Math.min(maxW - 120, Math.max(oldW, maxW - 150)));
            int targetH = Math.max(oldH, Math.max(360, maxH - 190));

            jc.setPreferredSize(new Dimension(targetW, targetH));
            jc.setMinimumSize(new Dimension(Math.min(targetW, 240), Math.min(targetH, 220)));
            // Width is fixed at the target, while height has no upper limit.
            jc.setMaximumSize(new Dimension(targetW, Short.MAX_VALUE));

            // Ancestors are grown too, since otherwise they could keep the panel at their smaller
            // preferred size.
            growParentsUntilOptionPane(jc, optionPane, targetW, targetH);

            jc.revalidate();
            jc.repaint();
            optionPane.revalidate();
            optionPane.repaint();

            System.out.println("[PhoenixAwtDialogBoundsGuard] expanded OptionPane choice panel relaxed "
                    + targetW + "x" + targetH
                    + " old=" + oldW + "x" + oldH);

        } catch (Throwable t) {
            LOG.log(Level.INFO,
                    "Phoenix dialog bounds guard could not expand choice panel: " + t.toString());
        }
    }

    /**
     * Applies to the component itself and to every descendant. Labels and buttons drop their
     * explicit sizes and go back to computed ones. Other JComponents keep their preferred size and
     * get a maximum at least 320 wide with unbounded height.
     */
    private static void relaxChoiceDescendantSizes(Component component) {
        if (component == null) {
            return;
        }

        try {
            if (component instanceof JComponent) {
                JComponent jc = (JComponent) component;

                // Labels y botones vuelven a sus tamaños por defecto; los contenedores solo amplían su máximo.
                if (component instanceof JLabel || component instanceof AbstractButton) {
                    jc.setMinimumSize(null);
                    jc.setPreferredSize(null);
                    jc.setMaximumSize(null);
                } else if (component instanceof Container) {
                    Dimension pref = jc.getPreferredSize();
                    if (pref != null && pref.width > 0 && pref.height > 0) {
                        jc.setMaximumSize(new Dimension(Math.max(pref.width, 320), Short.MAX_VALUE));
                    }
                }
            }

            if (component instanceof Container) {
                Component[] children = ((Container) component).getComponents();
                if (children != null) {
                    for (int i = 0; i < children.length; i++) {
                        relaxChoiceDescendantSizes(children[i]);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Walks up from the parent and stops before the option pane. Each JComponent ancestor's
     * preferred size only grows, to at least the target size, and its maximum height becomes
     * unbounded.
     */
    private static void growParentsUntilOptionPane(
            Component component,
            JOptionPane optionPane,
            int targetW,
            int targetH
    ) {
        try {
            Component p = component.getParent();
            while (p != null && p != optionPane) {
                if (p instanceof JComponent) {
                    JComponent jc = (JComponent) p;
                    Dimension pref = jc.getPreferredSize();
                    int w = pref != null && pref.width > 0 ? pref.width : jc.getWidth();
                    int h = pref != null && pref.height > 0 ? pref.height : jc.getHeight();

                    jc.setPreferredSize(new Dimension(
                            Math.max(w, targetW),
                            Math.max(h, targetH)
                    ));
                    jc.setMaximumSize(new Dimension(
                            Math.max(w, targetW),
                            Short.MAX_VALUE
                    ));
                }
                p = p.getParent();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns null when no container in the tree qualifies.
     */
    private static Component findBestChoiceContainer(Component root) {
        ChoiceCandidate best = new ChoiceCandidate();
        findBestChoiceContainerRecursive(root, best);
        return best.component;
    }

    private static void findBestChoiceContainerRecursive(Component component, ChoiceCandidate best) {
        if (component == null) {
            return;
        }

        if (component instanceof Container) {
            int radioCount = countRadioButtons(component);
            int buttonCount = countButtons(component);

            // A container with two or more radio buttons qualifies. Example: an option pane of
            // 400x300 holding a 200x80 panel of three radio buttons gives two candidates, and the
            // panel wins because its area is smaller.
            if (radioCount >= 2 && buttonCount >= radioCount) {
                Dimension d = component.getPreferredSize();
                int area = 0;
                if (d != null && d.width > 0 && d.height > 0) {
                    area = d.width * d.height;
                }

                // A zero area means the size is unknown, and any later candidate replaces it.
                if (best.component == null || area < best.area || best.area <= 0) {
                    best.component = component;
                    best.area = area;
                }
            }

            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    findBestChoiceContainerRecursive(children[i], best);
                }
            }
        }
    }

    /**
     * Counts the component itself and all its descendants.
     */
    private static int countRadioButtons(Component component) {
        if (component == null) {
            return 0;
        }

        int count = 0;
        if (component instanceof JRadioButton) {
            count++;
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    count += countRadioButtons(children[i]);
                }
            }
        }

        return count;
    }

    /**
     * JRadioButton is an AbstractButton, so each radio button counted above is counted here too.
     */
    private static int countButtons(Component component) {
        if (component == null) {
            return 0;
        }

        int count = 0;
        if (component instanceof AbstractButton) {
            count++;
        }

        if (component instanceof Container) {
            Component[] children = ((Container) component).getComponents();
            if (children != null) {
                for (int i = 0; i < children.length; i++) {
                    count += countButtons(children[i]);
                }
            }
        }

        return count;
    }

    /**
     * Mutable holder that carries the best match through the recursion. An area of 0 means no
     * usable preferred size.
     */
    private static final class ChoiceCandidate {
        Component component;
        int area;
    }

    /**
     * Landscape takes the preferred size, capped at the maximum, and uses the maximum for any
     * missing dimension. Example: a preferred size of 300x1200 with caps of 1179x566 gives
     * 300x566. Portrait always returns exactly maxW by maxH.
     */
    private static Dimension computeOptionPaneScrollSize(
            Dimension pref,
            int maxW,
            int maxH,
            boolean vertical
    ) {
        int prefW = pref != null && pref.width > 0 ? pref.width : maxW;
        int prefH = pref != null && pref.height > 0 ? pref.height : maxH;

        int targetW = Math.min(prefW, maxW);
        int targetH = Math.min(prefH, maxH);

        if (vertical) {
            int generousH = maxH;
            targetH = Math.min(maxH, Math.max(targetH, generousH));
            targetW = maxW;
        }

        return new Dimension(targetW, targetH);
    }

    /**
     * Tries the view's preferred size, then the scroll pane's own preferred size, then 1x1. A null
     * scroll pane throws in the second step, and the exception is swallowed, so the result is 1x1.
     */
    private static Dimension getViewportPreferredSize(JScrollPane scroll) {
        try {
            if (scroll != null && scroll.getViewport() != null) {
                Component view = scroll.getViewport().getView();
                if (view != null) {
                    Dimension d = view.getPreferredSize();
                    if (d != null && d.width > 0 && d.height > 0) {
                        return d;
                    }
                }
            }
        } catch (Throwable ignored) {
        }

        try {
            Dimension d = scroll.getPreferredSize();
            if (d != null && d.width > 0 && d.height > 0) {
                return d;
            }
        } catch (Throwable ignored) {
        }

        return new Dimension(1, 1);
    }

    /**
     * Only the content pane is examined. The option pane that made the dialog a target may be
     * elsewhere in it.
     */
    private static void wrapOptionPaneDialogIfNeeded(
            JDialog dialog,
            int maxW,
            int maxH,
            boolean vertical
    ) {
        try {
            Container content = dialog.getContentPane();
            if (content == null) {
                return;
            }

            if (!containsOptionPane(content)) {
                return;
            }

            // A content pane that is one JScrollPane was most likely wrapped by an earlier pass.
            // Its stored size is applied again and its structure is left as it is.
            if (content.getComponentCount() == 1) {
                Component only = content.getComponent(0);
                if (only instanceof JScrollPane) {
                    JScrollPane scroll = (JScrollPane) only;
                    Dimension viewPref = getViewportPreferredSize(scroll);
                    Dimension scrollSize = getOrCreateStableScrollSize(scroll, viewPref, maxW, maxH, vertical);

                    applyStableScrollPaneSettings(scroll, scrollSize, maxW, maxH, vertical);

                    if (vertical) {
                        try {
                            dialog.setResizable(false);
                        } catch (Throwable ignored) {
                        }
                    }

                    return;
                }
            }

            // The content pane or one of its ancestors is already scrolled, so it is left
            // untouched.
            if (isAlreadyInsideScrollPane(content)) {
                return;
            }

            // Cura estructural vertical:
            // independiente de si realmente hay wrap por HTML o no, evitamos que el contenido
            // preferido sea más ancho que el diálogo vertical visible.
            if (vertical) {
                // The squeeze width is maxW minus 36, the same amount the viewport is reduced by
                // in portrait, so the squeezed content fits without horizontal scrolling.
                squeezeOptionPaneContentForVertical(content, Math.max(180, maxW - 36));
            }

            Dimension pref = content.getPreferredSize();
            if (pref == null || pref.width <= 0 || pref.height <= 0) {
                return;
            }

            // Landscape wraps when either dimension exceeds its cap. Portrait checks height only,
            // because the width has just been squeezed.
            if (!vertical && pref.width <= maxW && pref.height <= maxH) {
                return;
            }

            if (vertical && pref.height <= maxH) {
                return;
            }

            if (!(content instanceof JComponent)) {
                return;
            }

            JComponent oldContent = (JComponent) content;
            // The old content pane becomes the scroll pane's view, and the scroll pane becomes the
            // new content pane. The next pass then takes the single-JScrollPane branch above.
            JScrollPane scroll = new JScrollPane(oldContent);
            scroll.setBorder(null);

            Dimension scrollSize = getOrCreateStableScrollSize(scroll, pref, maxW, maxH, vertical);
            applyStableScrollPaneSettings(scroll, scrollSize, maxW, maxH, vertical);

            dialog.setContentPane(scroll);

            // Portrait dialogs are made non-resizable once wrapped, which keeps the user from
            // changing the stored size.
            if (vertical) {
                try {
                    dialog.setResizable(false);
                } catch (Throwable ignored) {
                }
            }

            System.out.println("[PhoenixAwtDialogBoundsGuard] JOptionPane wrapped stableScrollSize="
                    + scrollSize.width + "x" + scrollSize.height
                    + " max=" + maxW + "x" + maxH
                    + " vertical=" + vertical);

            dialog.validate();

        } catch (Throwable t) {
            LOG.log(Level.INFO,
                    "Phoenix dialog bounds guard could not wrap JOptionPane dialog: "
                            + t.toString());
        }
    }

    /**
     * Checks the component itself first and then each ancestor, including the viewports that
     * JScrollPane creates.
     */
    private static boolean isAlreadyInsideScrollPane(Component c) {
        Component p = c;
        while (p != null) {
            if (p instanceof JScrollPane || p instanceof JViewport) {
                return true;
            }
            p = p.getParent();
        }

        return false;
    }
    /**
     * The minimum is tested first, so when min is greater than max the result is min.
     * normalizeDialog avoids this by raising maxX and maxY to their minimums.
     */
    private static int clamp(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }
}
