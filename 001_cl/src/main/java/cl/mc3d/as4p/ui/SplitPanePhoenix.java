/*
 * Extends JSplitPane so that its divider is painted as a flat bar with a dotted grip in colors
 * picked from a named theme, and so that the divider also works as a click toggle and, optionally,
 * as a hover-driven auto-hide edge. Theme changes run on the event dispatch thread. They recolor
 * the pane and its divider, then pass the theme to each child, either through the child's own
 * setTheme(String) or by copying colors onto it. Divider clicks either collapse and restore the
 * first component, or, once setAutoHide has chosen a side, expand and collapse that side's
 * component. A hover expansion starts a polling timer that collapses the side once the pointer
 * leaves both the component and the divider. Auto-hide divider moves go through moveDividerTo,
 * which can animate them with a timer.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.reflect.Method;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * The constructor installs its own UI delegate, and the click, hover and painting behavior all
 * live in that delegate's divider. Replacing the delegate, for example through updateUI, removes
 * that behavior.
 */
public class SplitPanePhoenix extends JSplitPane {

    /**
     * Theme name as given by the caller, with null meaning the default colors. Every reader
     * lower-cases it, so matching ignores case.
     */
    private String theme = null;

    /**
     * Divider position saved just before a plain-click collapse. The next click restores it only
     * if it is positive.
     */
    private int lastDividerLocation = -1;
    /**
     * True while the first component is hidden by a plain click; setAutoHide resets it.
     */
    private boolean collapsedByDividerClick = false;

    private boolean autoHideEnabled = false;
    /**
     * Either null while auto-hide is off, or one of the canonical names Left, Right, Top or Bottom
     * produced by normalizeAutoHideSide.
     */
    private String autoHideSide = null;
    /**
     * Last known expanded divider position, used as a fallback when the pane has no size to
     * compute from.
     */
    private int autoHideLastDividerLocation = -1;
    /**
     * True while the side is open after expandAutoHideSide, whether a hover or a click opened it.
     * Both timers stop acting once it turns false.
     */
    private boolean autoHideExpandedByHover = false;
    /**
     * One-shot 250 ms timer started when the pointer leaves the divider.
     */
    private Timer autoHideCollapseTimer = null;
    /**
     * Repeating 150 ms poll that starts after an expansion has finished moving the divider.
     */
    private Timer autoHideMonitorTimer = null;
    /**
     * Share of the pane's width or height given to the auto-hide side when it is open. The setter
     * keeps it strictly between 0 and 1.
     */
    private double autoHideVisibleRatio = 0.25d;
    private boolean autoHideAnimated = false;
    private int autoHideAnimationDuration = 180;
    /**
     * Frame count for an animation. moveDividerTo animates only when this is above 1 and the
     * duration is positive.
     */
    private int autoHideAnimationSteps = 12;
    /**
     * Only one animation runs at a time. A new move stops the running timer, and that animation's
     * afterMove callback then never runs.
     */
    private Timer autoHideAnimationTimer = null;

    /**
     * Installing ModernSplitPaneUI makes the pane use ModernSplitPaneDivider. One-touch expansion
     * is off, and the divider is 30 pixels thick.
     */
    public SplitPanePhoenix() {
        super();

        setUI(new ModernSplitPaneUI());
        setOpaque(true);
        setOneTouchExpandable(false);
        setDividerSize(30);
    }

    public String getTheme() {
        return theme;
    }

    /**
     * The name is stored at once, but the colors are applied on the event dispatch thread:
     * directly when the caller is already on it, otherwise queued. A caller on another thread can
     * therefore see getTheme change before the colors do.
     */
    public void setTheme(String theme) {
        this.theme = theme;

        Runnable r = new Runnable() {
            @Override
            public void run() {
                applyThemeInternal();
            }
        };

        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    /**
     * Maps the lower-cased name to a background and foreground pair, and unknown names get the
     * same fallback colors as null. The null branch returns early, so children are not re-themed
     * for it. Any other name, known or not, is pushed to the children and the divider.
     */
    private void applyThemeInternal() {
        if (theme == null) {
            setBackground(Color.LIGHT_GRAY);
            setForeground(Color.BLACK);
            paintDividerLikeBackground();
            repaint();
            return;
        }

        // Lower-casing means "Midnight" and "MIDNIGHT" both select the midnight branch.
        String t = theme.toLowerCase();

        if ("eggplant".equals(t)) {

            setBackground(new Color(202, 192, 224));
            setForeground(new Color(85, 70, 115));

        } else if ("le-frog".equals(t)) {

            setBackground(new Color(6, 45, 38));
            setForeground(new Color(220, 250, 235));

        } else if ("bluesky".equals(t)) {

            setBackground(new Color(185, 215, 245));
            setForeground(new Color(40, 50, 70));

        } else if ("humanity".equals(t)) {

            setBackground(new Color(245, 235, 220));
            setForeground(new Color(85, 65, 50));

        } else if ("midnight".equals(t)) {

            setBackground(new Color(45, 45, 55));
            setForeground(new Color(210, 210, 210));

        } else if ("redmond".equals(t)) {

            setBackground(new Color(220, 235, 250));
            setForeground(new Color(20, 90, 140));

        } else if ("ui-darkness".equals(t)) {

            setBackground(new Color(57, 57, 57));
            setForeground(Color.WHITE);

        } else if ("falcon".equals(t) || "falcon-2026".equals(t)) {

            setBackground(new Color(3, 18, 28));
            setForeground(new Color(235, 250, 248));

        } else {
            setBackground(Color.LIGHT_GRAY);
            setForeground(Color.BLACK);
        }

        // JSplitPane's top and bottom getters return the same children as left and right, so each
        // child goes through tryPropagateTheme twice with the same values.
        tryPropagateTheme(getLeftComponent());
        tryPropagateTheme(getRightComponent());
        tryPropagateTheme(getTopComponent());
        tryPropagateTheme(getBottomComponent());

        // Runs after the pane's own colors are set, because it copies them from getBackground and
        // getForeground.
        paintDividerLikeBackground();
        revalidate();
        repaint();
    }

    /**
     * Copies the pane's colors onto the divider when the UI is a BasicSplitPaneUI. Exceptions are
     * swallowed so that this step cannot interrupt a theme change.
     */
    private void paintDividerLikeBackground() {
        try {
            SplitPaneUI ui = getUI();

            if (ui instanceof BasicSplitPaneUI) {
                Component divider = ((BasicSplitPaneUI) ui).getDivider();
                if (divider != null) {
                    divider.setBackground(getBackground());
                    divider.setForeground(getForeground());
                    divider.repaint();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Looks up a public setTheme(String) on the child by reflection and passes it the raw theme
     * name. If the lookup fails or the call throws, the child instead receives the pane's colors
     * and, if it is a JComponent, is made opaque so that background gets painted.
     */
    private void tryPropagateTheme(Component c) {
        if (c == null) {
            return;
        }

        try {
            // Components that expose setTheme(String) receive the theme name directly
            Method m = c.getClass().getMethod("setTheme", String.class);
            m.invoke(c, theme);
        } catch (Exception ignore) {
            try {
                c.setBackground(getBackground());
                c.setForeground(getForeground());

                if (c instanceof JComponent) {
                    ((JComponent) c).setOpaque(true);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Plain click toggle used while auto-hide is off. It acts on the left component in a
     * horizontal split and on the top component in a vertical split.
     */
    private void toggleDividerByClick() {
        Component first;

        if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
            first = getLeftComponent();
        } else {
            first = getTopComponent();
        }

        if (first == null) {
            return;
        }

        if (!collapsedByDividerClick) {
            // The location is saved before the component is hidden and the divider is moved to 0,
            // otherwise it would be lost.
            lastDividerLocation = getDividerLocation();

            first.setVisible(false);
            collapsedByDividerClick = true;

            // The move is queued with invokeLater, so it runs after the current mouse event has
            // been handled.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    setDividerLocation(0);
                    revalidate();
                    repaint();
                }
            });

        } else {
            first.setVisible(true);
            collapsedByDividerClick = false;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // A saved location of 0 or less, for example from a pane that was never laid
                    // out, leaves the divider wherever the layout puts it.
                    if (lastDividerLocation > 0) {
                        setDividerLocation(lastDividerLocation);
                    }

                    revalidate();
                    repaint();
                }
            });
        }
    }

    /**
     * Accepts several words for each side, in any case, and sets the orientation to match: Left
     * and Right give a horizontal split, Top and Bottom a vertical one. A null or unknown name
     * throws IllegalArgumentException before any field changes.
     */
    public void setAutoHide(String direction) {
        String side = normalizeAutoHideSide(direction);

        if (side == null) {
            throw new IllegalArgumentException("Dirección inválida. Use: Left, Right, Top o Bottom.");
        }

        autoHideEnabled = true;
        autoHideSide = side;
        autoHideExpandedByHover = false;
        // Clears any leftover plain-click collapse, since divider clicks now go to
        // toggleAutoHideByClick.
        collapsedByDividerClick = false;

        if ("Left".equals(side) || "Right".equals(side)) {
            setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        } else {
            setOrientation(JSplitPane.VERTICAL_SPLIT);
        }

        // On a later event, picks the expanded location to remember and then collapses the side.
        // The choice is the ratio-based position when the pane has a size, else the current
        // divider location, else a quarter of the width (at least 160) or of the height (at least
        // 120). For a 1000-pixel-wide Left pane with ratio 0.25, that gives 250.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int expandedLocation = calculateAutoHideExpandedDividerLocation();

                if (expandedLocation > 0) {
                    autoHideLastDividerLocation = expandedLocation;
                } else {
                    int current = getDividerLocation();
                    if (current > 0) {
                        autoHideLastDividerLocation = current;
                    } else if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                        autoHideLastDividerLocation = Math.max(160, getWidth() / 4);
                    } else {
                        autoHideLastDividerLocation = Math.max(120, getHeight() / 4);
                    }
                }

                collapseAutoHideSide();
            }
        });
    }

    public void setAutoHideVisibleRatio(double ratio) {
        // Both bounds are exclusive, so 0.0 and 1.0 themselves throw.
        if (ratio <= 0.0d || ratio >= 1.0d) {
            throw new IllegalArgumentException("El ratio debe estar entre 0.0 y 1.0");
        }

        autoHideVisibleRatio = ratio;

        // An open side is moved to the new position on a later event. A collapsed side simply uses
        // the new ratio on its next expansion.
        if (autoHideEnabled && autoHideExpandedByHover) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    int location = calculateAutoHideExpandedDividerLocation();

                    if (location > 0) {
                        moveDividerTo(location, null);
                        autoHideLastDividerLocation = location;
                    }

                    revalidate();
                    repaint();
                }
            });
        }
    }

    public double getAutoHideVisibleRatio() {
        return autoHideVisibleRatio;
    }

    public void setAutoHideAnimated(boolean animated) {
        this.autoHideAnimated = animated;
    }

    public boolean isAutoHideAnimated() {
        return autoHideAnimated;
    }

    public void setAutoHideAnimationDuration(int durationMillis) {
        // A negative duration becomes 0, which makes moveDividerTo jump instead of animating.
        if (durationMillis < 0) {
            durationMillis = 0;
        }

        this.autoHideAnimationDuration = durationMillis;
    }

    public int getAutoHideAnimationDuration() {
        return autoHideAnimationDuration;
    }

    public void setAutoHideAnimationSteps(int steps) {
        // A count below 1 becomes 1, and a count of 1 also makes moveDividerTo jump.
        if (steps < 1) {
            steps = 1;
        }

        this.autoHideAnimationSteps = steps;
    }

    public int getAutoHideAnimationSteps() {
        return autoHideAnimationSteps;
    }

    public void disableAutoHide() {
        // The component must be looked up before autoHideSide is cleared, because
        // getAutoHideComponent depends on the side. All three timers are stopped and the side is
        // shown again, but the divider location itself is not changed here.
        Component c = getAutoHideComponent();

        autoHideEnabled = false;
        autoHideExpandedByHover = false;
        autoHideSide = null;

        if (autoHideCollapseTimer != null) {
            autoHideCollapseTimer.stop();
            autoHideCollapseTimer = null;
        }

        if (autoHideAnimationTimer != null) {
            autoHideAnimationTimer.stop();
            autoHideAnimationTimer = null;
        }

        stopAutoHideMonitor();

        if (c != null) {
            c.setVisible(true);
        }

        revalidate();
        repaint();
    }

    public boolean isAutoHideEnabled() {
        return autoHideEnabled;
    }

    public String getAutoHideSide() {
        return autoHideSide;
    }

    /**
     * Trims and lower-cases the input, then maps a fixed set of alternative words for each side to
     * one canonical capitalized name. A null input or any word outside the lists gives null.
     */
    private String normalizeAutoHideSide(String direction) {
        if (direction == null) {
            return null;
        }

        String d = direction.trim().toLowerCase();

        if ("left".equals(d) || "west".equals(d) || "izquierda".equals(d) || "oeste".equals(d)) {
            return "Left";
        }

        if ("right".equals(d) || "east".equals(d) || "derecha".equals(d) || "este".equals(d)) {
            return "Right";
        }

        if ("top".equals(d) || "north".equals(d) || "arriba".equals(d) || "norte".equals(d)) {
            return "Top";
        }

        if ("bottom".equals(d) || "botton".equals(d) || "south".equals(d) || "abajo".equals(d) || "sur".equals(d)) {
            return "Bottom";
        }

        return null;
    }

    /**
     * Returns the child in the chosen side's slot. It is null when auto-hide is off or that slot
     * is empty, and Left and Top share a slot, as do Right and Bottom.
     */
    private Component getAutoHideComponent() {
        if ("Left".equals(autoHideSide)) {
            return getLeftComponent();
        }

        if ("Right".equals(autoHideSide)) {
            return getRightComponent();
        }

        if ("Top".equals(autoHideSide)) {
            return getTopComponent();
        }

        if ("Bottom".equals(autoHideSide)) {
            return getBottomComponent();
        }

        return null;
    }

    /**
     * Left and Top use size × ratio; Right and Bottom use size × (1 − ratio), so the auto-hide
     * side keeps the ratio's share. For an 800-pixel-high Bottom pane with ratio 0.25, round(800 ×
     * 0.75) = 600. The result is -1 until the pane has a positive size, and callers take -1 as a
     * signal to use a fallback.
     */
    private int calculateAutoHideExpandedDividerLocation() {
        int w = getWidth();
        int h = getHeight();

        if ("Left".equals(autoHideSide) && w > 0) {
            return (int) Math.round(w * autoHideVisibleRatio);
        }

        if ("Right".equals(autoHideSide) && w > 0) {
            return (int) Math.round(w * (1.0d - autoHideVisibleRatio));
        }

        if ("Top".equals(autoHideSide) && h > 0) {
            return (int) Math.round(h * autoHideVisibleRatio);
        }

        if ("Bottom".equals(autoHideSide) && h > 0) {
            return (int) Math.round(h * (1.0d - autoHideVisibleRatio));
        }

        return -1;
    }

    /**
     * Pushes the divider to the side's own edge: 0 for Left or Top, or the size minus the divider
     * size for Right or Bottom, floored at 0. For a width of 1000 and a 30-pixel divider that is
     * 970. With no size, the current location is kept.
     */
    private int calculateAutoHideCollapsedDividerLocation() {
        if ("Left".equals(autoHideSide) || "Top".equals(autoHideSide)) {
            return 0;
        }

        if ("Right".equals(autoHideSide)) {
            int w = getWidth();

            if (w > 0) {
                return Math.max(0, w - getDividerSize());
            }
        }

        if ("Bottom".equals(autoHideSide)) {
            int h = getHeight();

            if (h > 0) {
                return Math.max(0, h - getDividerSize());
            }
        }

        return getDividerLocation();
    }

    /**
     * Stops the monitor first, so its ticks cannot start a second collapse while the divider
     * moves. It records the expanded position while the side is still visible, moves the divider
     * to the edge, and hides the component only when that move finishes.
     */
    private void collapseAutoHideSide() {
        if (!autoHideEnabled || autoHideSide == null) {
            return;
        }

        final Component c = getAutoHideComponent();

        if (c == null) {
            return;
        }

        stopAutoHideMonitor();

        if (c.isVisible()) {
            int expandedLocation = calculateAutoHideExpandedDividerLocation();

            if (expandedLocation > 0) {
                autoHideLastDividerLocation = expandedLocation;
            } else {
                int current = getDividerLocation();

                if (current > 0) {
                    autoHideLastDividerLocation = current;
                }
            }
        }

        int targetLocation = calculateAutoHideCollapsedDividerLocation();

        moveDividerTo(targetLocation, new Runnable() {
            @Override
            public void run() {
                // Hiding happens in the callback, so the component stays visible during an
                // animated collapse. This is also the only place where autoHideExpandedByHover
                // becomes false.
                c.setVisible(false);
                autoHideExpandedByHover = false;

                revalidate();
                repaint();
            }
        });
    }

    /**
     * Cancels any pending delayed collapse and shows the component at once. On a later event it
     * moves the divider to the expanded position, and it starts the hover monitor only after that
     * move finishes, so polling does not begin in the middle of an animation.
     */
    private void expandAutoHideSide() {
        if (!autoHideEnabled || autoHideSide == null) {
            return;
        }

        final Component c = getAutoHideComponent();

        if (c == null) {
            return;
        }

        if (autoHideCollapseTimer != null) {
            autoHideCollapseTimer.stop();
            autoHideCollapseTimer = null;
        }

        c.setVisible(true);
        autoHideExpandedByHover = true;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Uses the ratio-based position when the pane has a size, else the last remembered
                // one, else a quarter of the width or height with minimums of 160 and 120.
                int location = calculateAutoHideExpandedDividerLocation();

                if (location > 0) {
                    autoHideLastDividerLocation = location;
                } else if (autoHideLastDividerLocation > 0) {
                    location = autoHideLastDividerLocation;
                } else {
                    if (getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {
                        location = Math.max(160, getWidth() / 4);
                    } else {
                        location = Math.max(120, getHeight() / 4);
                    }
                }

                final int finalLocation = location;

                moveDividerTo(finalLocation, new Runnable() {
                    @Override
                    public void run() {
                        startAutoHideMonitor();
                    }
                });
            }
        });
    }

    /**
     * Decides by the component's visibility: a visible side collapses and a hidden one expands.
     * During an animated collapse the component is still visible, so a click then restarts the
     * collapse.
     */
    private void toggleAutoHideByClick() {
        Component c = getAutoHideComponent();

        if (c == null) {
            return;
        }

        if (c.isVisible()) {
            collapseAutoHideSide();
        } else {
            expandAutoHideSide();
        }
    }

    /**
     * Called when the pointer leaves the divider, and does nothing unless the side is open. Each
     * call replaces any earlier pending collapse. After 250 ms the side collapses only if the
     * pointer is in neither the component nor the divider, so moving from the divider into the
     * opened component keeps it open.
     */
    private void scheduleAutoHideCollapse() {
        if (!autoHideEnabled || !autoHideExpandedByHover) {
            return;
        }

        if (autoHideCollapseTimer != null) {
            autoHideCollapseTimer.stop();
        }

        autoHideCollapseTimer = new Timer(250, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The state is checked again when the timer fires, since the side may have
                // collapsed, or auto-hide may have been disabled, during the delay.
                if (!autoHideEnabled || !autoHideExpandedByHover) {
                    return;
                }

                if (!isMouseInsideAutoHideZone()) {
                    collapseAutoHideSide();
                }
            }
        });

        autoHideCollapseTimer.setRepeats(false);
        autoHideCollapseTimer.start();
    }

    /**
     * Polls every 150 ms while the side is open. It stops itself once the side is no longer open,
     * and collapseAutoHideSide also stops it directly.
     */
    private void startAutoHideMonitor() {
        stopAutoHideMonitor();

        autoHideMonitorTimer = new Timer(150, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!autoHideEnabled || !autoHideExpandedByHover) {
                    stopAutoHideMonitor();
                    return;
                }

                if (!isMouseInsideAutoHideZone()) {
                    collapseAutoHideSide();
                }
            }
        });

        autoHideMonitorTimer.setRepeats(true);
        autoHideMonitorTimer.start();
    }

    private void stopAutoHideMonitor() {
        if (autoHideMonitorTimer != null) {
            autoHideMonitorTimer.stop();
            autoHideMonitorTimer = null;
        }
    }

    /**
     * Reads the global pointer position, converts it into the auto-hide component's coordinates
     * and then the divider's, and returns true if either one contains it. A pane that is not
     * showing counts as outside, as does any exception such as no pointer information being
     * available, and that lets the timers collapse the side.
     */
    private boolean isMouseInsideAutoHideZone() {
        try {
            if (!isShowing()) {
                return false;
            }

            Point mouse = MouseInfo.getPointerInfo().getLocation();

            Component autoHideComponent = getAutoHideComponent();
            Component divider = getDividerComponent();

            if (autoHideComponent != null && autoHideComponent.isShowing()) {
                Point p = new Point(mouse);
                SwingUtilities.convertPointFromScreen(p, autoHideComponent);

                if (autoHideComponent.contains(p)) {
                    return true;
                }
            }

            if (divider != null && divider.isShowing()) {
                Point p = new Point(mouse);
                SwingUtilities.convertPointFromScreen(p, divider);

                if (divider.contains(p)) {
                    return true;
                }
            }

        } catch (Exception e) {
            return false;
        }

        return false;
    }

    /**
     * Returns null when the installed UI is not a BasicSplitPaneUI, or on any exception. In that
     * case isMouseInsideAutoHideZone checks only the component.
     */
    private Component getDividerComponent() {
        try {
            SplitPaneUI ui = getUI();

            if (!(ui instanceof BasicSplitPaneUI)) {
                return null;
            }

            return ((BasicSplitPaneUI) ui).getDivider();

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sets the divider to targetLocation and then runs afterMove, either at once or after an eased
     * animation. It jumps straight there when animation is off, when the duration is 0, when the
     * step count is 1, or when the distance is at most one pixel.
     */
    private void moveDividerTo(final int targetLocation, final Runnable afterMove) {
        if (!autoHideAnimated || autoHideAnimationDuration <= 0 || autoHideAnimationSteps <= 1) {
            setDividerLocation(targetLocation);
            revalidate();
            repaint();

            if (afterMove != null) {
                afterMove.run();
            }

            return;
        }

        if (autoHideAnimationTimer != null) {
            autoHideAnimationTimer.stop();
            autoHideAnimationTimer = null;
        }

        final int startLocation = getDividerLocation();
        final int distance = targetLocation - startLocation;

        if (Math.abs(distance) <= 1) {
            setDividerLocation(targetLocation);
            revalidate();
            repaint();

            if (afterMove != null) {
                afterMove.run();
            }

            return;
        }

        final int steps = Math.max(2, autoHideAnimationSteps);
        // The frame delay is the duration divided by the steps, with a minimum of 1 ms. With the
        // defaults, 180 / 12 gives 15 ms per frame.
        final int delay = Math.max(1, autoHideAnimationDuration / steps);

        autoHideAnimationTimer = new Timer(delay, null);

        autoHideAnimationTimer.addActionListener(new ActionListener() {
            // The frame counter lives in this listener, so every animation starts again from 0.
            private int step = 0;

            public void actionPerformed(ActionEvent e) {
                step++;

                double progress = step / (double) steps;

                // Progress is clamped, so eased can never go past 1 and overshoot the target.
                if (progress > 1.0d) {
                    progress = 1.0d;
                }

                // Cubic ease-out
                double eased = 1.0d - Math.pow(1.0d - progress, 3.0d);
                // Ease-out covers most of the distance early. With 12 steps, step 6 gives progress
                // 0.5 and eased 1 − 0.5³ = 0.875, so a 250-pixel move starting at 0 is at
                // round(218.75) = 219.
                int nextLocation = startLocation + (int) Math.round(distance * eased);

                setDividerLocation(nextLocation);
                revalidate();
                repaint();

                if (step >= steps) {
                    // After the last frame the timer stops itself and clears the shared field,
                    // which marks that no animation is running.
                    autoHideAnimationTimer.stop();
                    autoHideAnimationTimer = null;

                    setDividerLocation(targetLocation);
                    revalidate();
                    repaint();

                    if (afterMove != null) {
                        afterMove.run();
                    }
                }
            }
        });

        autoHideAnimationTimer.start();
    }

    /**
     * Color of the grip dots, keyed by the same case-insensitive names as applyThemeInternal. A
     * null or unknown name gets the shared default.
     */
    private Color getDividerAccentColor() {
        if (theme == null) {
            return new Color(150, 150, 150);
        }

        String t = theme.toLowerCase();

        if ("falcon".equals(t) || "falcon-2026".equals(t)) {
            return new Color(38, 215, 155);
        }

        if ("le-frog".equals(t)) {
            return new Color(46, 214, 125);
        }

        if ("midnight".equals(t)) {
            return new Color(90, 90, 105);
        }

        if ("bluesky".equals(t)) {
            return new Color(64, 142, 210);
        }

        if ("redmond".equals(t)) {
            return new Color(46, 110, 158);
        }

        if ("eggplant".equals(t)) {
            return new Color(120, 100, 145);
        }

        if ("humanity".equals(t)) {
            return new Color(203, 142, 47);
        }

        if ("ui-darkness".equals(t)) {
            return new Color(95, 95, 95);
        }

        return new Color(150, 150, 150);
    }

    /**
     * Only the divider factory is overridden, so layout and dragging stay with BasicSplitPaneUI.
     */
    private class ModernSplitPaneUI extends BasicSplitPaneUI {

        @Override
        public BasicSplitPaneDivider createDefaultDivider() {
            return new ModernSplitPaneDivider(this);
        }
    }

    /**
     * Divider that paints itself, hides the one-touch buttons, and turns the pointer events it
     * receives into hover and click actions on the enclosing pane.
     */
    private class ModernSplitPaneDivider extends BasicSplitPaneDivider {

        /**
         * Screen coordinates of the last press, compared on release to tell a click from a drag.
         */
        private int pressX = -1;
        private int pressY = -1;

        public ModernSplitPaneDivider(BasicSplitPaneUI ui) {
            super(ui);

            SplitPanePhoenix.this.setOpaque(true);
            setBackground(SplitPanePhoenix.this.getBackground());
            setForeground(SplitPanePhoenix.this.getForeground());

            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

            addMouseListener(new MouseAdapter() {

                // Entering the divider is what opens an auto-hide side; leaving it only schedules
                // a delayed check.
                public void mouseEntered(MouseEvent e) {
                    if (autoHideEnabled) {
                        expandAutoHideSide();
                    }
                }

                public void mouseExited(MouseEvent e) {
                    if (autoHideEnabled) {
                        scheduleAutoHideCollapse();
                    }
                }

                public void mousePressed(MouseEvent e) {
                    // Screen coordinates are used because the divider itself moves while it is
                    // dragged, so coordinates relative to it would not compare.
                    pressX = e.getXOnScreen();
                    pressY = e.getYOnScreen();
                }

                public void mouseReleased(MouseEvent e) {
                    int dx = Math.abs(e.getXOnScreen() - pressX);
                    int dy = Math.abs(e.getYOnScreen() - pressY);

                    // A drag is not treated as a click
                    if (dx > 3 || dy > 3) {
                        return;
                    }

                    // With auto-hide on, the click acts on the chosen side; otherwise it toggles
                    // the first component.
                    if (autoHideEnabled) {
                        toggleAutoHideByClick();
                    } else {
                        toggleDividerByClick();
                    }
                }
            });
        }

        @Override
        protected JButton createLeftOneTouchButton() {
            // The button is invisible and has zero size, so it cannot show even if one-touch
            // expansion is turned on.
            JButton b = new JButton();
            b.setVisible(false);
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        @Override
        protected JButton createRightOneTouchButton() {
            JButton b = new JButton();
            b.setVisible(false);
            b.setPreferredSize(new Dimension(0, 0));
            b.setMinimumSize(new Dimension(0, 0));
            b.setMaximumSize(new Dimension(0, 0));
            return b;
        }

        /**
         * Works on a copy of the Graphics, disposed in finally, so the antialiasing hint does not
         * leak to other painting. It fills with the pane's background rather than the divider's
         * own, draws a center line with each channel lowered by 8 and floored at 0, and then draws
         * five 3×3 accent dots centered on that line.
         */
        public void paint(Graphics g) {
            Graphics2D g2 = (Graphics2D) g.create();

            try {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

                int w = getWidth();
                int h = getHeight();

                Color bg = SplitPanePhoenix.this.getBackground();
                Color accent = getDividerAccentColor();

                g2.setColor(bg);
                g2.fillRect(0, 0, w, h);

                if (SplitPanePhoenix.this.getOrientation() == JSplitPane.HORIZONTAL_SPLIT) {

                    // In a horizontal split the line runs vertically. For a 30-pixel divider x is
                    // 14, the dots cover x 14 to 16, and their y runs from h/2 − 12 to h/2 + 12 in
                    // steps of 6.
                    int x = Math.max(0, w / 2 - 1);

                    g2.setColor(new Color(
                            Math.max(0, bg.getRed() - 8),
                            Math.max(0, bg.getGreen() - 8),
                            Math.max(0, bg.getBlue() - 8)
                    ));
                    g2.drawLine(x, 0, x, h);

                    g2.setColor(accent);

                    for (int y = h / 2 - 12; y <= h / 2 + 12; y += 6) {
                        g2.fillRoundRect(w / 2 - 1, y, 3, 3, 3, 3);
                    }

                } else {

                    // In a vertical split the line runs horizontally through the middle, and the
                    // five dots are spaced 6 pixels apart along x around the center.
                    int y = Math.max(0, h / 2 - 1);

                    g2.setColor(new Color(
                            Math.max(0, bg.getRed() - 8),
                            Math.max(0, bg.getGreen() - 8),
                            Math.max(0, bg.getBlue() - 8)
                    ));
                    g2.drawLine(0, y, w, y);

                    g2.setColor(accent);

                    for (int x = w / 2 - 12; x <= w / 2 + 12; x += 6) {
                        g2.fillRoundRect(x, h / 2 - 1, 3, 3, 3, 3);
                    }
                }

            } finally {
                g2.dispose();
            }
        }
    }
}
