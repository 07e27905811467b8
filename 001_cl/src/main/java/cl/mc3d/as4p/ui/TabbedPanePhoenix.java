/*
 * Tabbed pane with flat themed tabs and an optional hover-to-select mode. When the mode is on,
 * pointer moves are mapped to a tab index, and requestHoverSelection selects that tab after a
 * delay through a one-shot Swing Timer; leaving the tabs, pointing at the selected or a disabled
 * tab, or exiting the pane cancels it. The timer and pendingHoverIndex are shared state that
 * cancelHoverSelection resets together. setTheme turns a name into four colors and installs a new
 * FalconTabbedPaneUI built from them; until setTheme is called, the pane keeps the look-and-feel's
 * own delegate.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * TabbedPanePhoenix
 * Custom JTabbedPane con estética Phoenix.
 * Incluye:
 * - Selección automática por hover con delay.
 * - Tema personalizado por UIManager + UIDelegate.
 * - selectOnHover inicia desactivado.
 */
public class TabbedPanePhoenix extends JTabbedPane {

    /**
     * Null means the colors come from UIManager; the constructor does not set a theme.
     */
    private String theme = null;

    private boolean selectOnHover = false;
    /**
     * Milliseconds between reaching a tab and selecting it; zero selects at once.
     */
    private int hoverSelectionDelay = 140;
    /**
     * Non-null only while a selection is waiting. pendingHoverIndex holds that tab, or -1 when
     * nothing waits.
     */
    private Timer hoverSelectionTimer = null;
    private int pendingHoverIndex = -1;

    public TabbedPanePhoenix() {
        super();

        setFont(new Font("Segoe UI", Font.PLAIN, 14));
        setFocusable(false);
        // Tabs that don't fit scroll in one row instead of wrapping.
        setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        setOpaque(true);

        installHoverSelectionSupport();
    }

    private void installHoverSelectionSupport() {
        MouseAdapter hoverAdapter = new MouseAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                if (!selectOnHover) {
                    return;
                }

                // Gives -1 when the pointer is not over any tab.
                int index = indexAtLocation(e.getX(), e.getY());

                // Each of these cases stops a waiting selection. Moving from a tab onto empty
                // strip, the current tab or a disabled tab before the delay ends therefore leaves
                // the selection unchanged.
                if (index < 0) {
                    cancelHoverSelection();
                    return;
                }

                if (index == getSelectedIndex()) {
                    cancelHoverSelection();
                    return;
                }

                if (!isEnabledAt(index)) {
                    cancelHoverSelection();
                    return;
                }

                requestHoverSelection(index);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                cancelHoverSelection();
            }
        };

        // The same adapter is added twice because mouseMoved arrives only through the motion
        // listener and mouseExited only through the mouse listener.
        addMouseMotionListener(hoverAdapter);
        addMouseListener(hoverAdapter);
    }

    /**
     * Activa o desactiva selección automática por hover.
     *
     * @param selectOnHover true para activar. Valor por defecto: false.
     */
    public void setSelectOnHover(boolean selectOnHover) {
        this.selectOnHover = selectOnHover;

        // Turning the mode off drops any waiting selection; applyHoverSelection also checks the
        // flag in case the timer still fires.
        if (!selectOnHover) {
            cancelHoverSelection();
        }
    }

    public boolean isSelectOnHover() {
        return selectOnHover;
    }

    /**
     * Delay para selección por hover, en milisegundos.
     *
     * @param hoverSelectionDelay milisegundos.
     */
    public void setHoverSelectionDelay(int hoverSelectionDelay) {
        // Negative values are clamped to 0, which selects immediately. The new delay applies only
        // to timers started afterwards.
        if (hoverSelectionDelay < 0) {
            hoverSelectionDelay = 0;
        }

        this.hoverSelectionDelay = hoverSelectionDelay;
    }

    public int getHoverSelectionDelay() {
        return hoverSelectionDelay;
    }

    private void requestHoverSelection(int index) {
        // Repeats the checks made in mouseMoved, so this method holds its own preconditions.
        if (index < 0 || index >= getTabCount()) {
            return;
        }

        if (index == getSelectedIndex()) {
            return;
        }

        if (!isEnabledAt(index)) {
            return;
        }

        // Further moves within the tab already waiting do not restart the timer, so the delay
        // counts from first entering it. With 140 ms, the tab is selected 140 ms after entry even
        // if the pointer keeps moving; without this check, selection would wait until the pointer
        // rested.
        if (pendingHoverIndex == index && hoverSelectionTimer != null && hoverSelectionTimer.isRunning()) {
            return;
        }

        // Drops the timer for any other tab first, so at most one selection waits.
        cancelHoverSelection();
        pendingHoverIndex = index;

        if (hoverSelectionDelay <= 0) {
            applyHoverSelection(index);
            return;
        }

        // The lambda keeps this index, and the timer fires once on the event dispatch thread.
        hoverSelectionTimer = new Timer(hoverSelectionDelay, e -> applyHoverSelection(index));
        hoverSelectionTimer.setRepeats(false);
        hoverSelectionTimer.start();
    }

    private void applyHoverSelection(int index) {
        // Clears the timer and pending index before anything else, so a rejected selection leaves
        // no state behind.
        cancelHoverSelection();

        // Rechecked because, during the delay, the mode may have been turned off or tabs removed
        // or disabled.
        if (!selectOnHover) {
            return;
        }

        if (index < 0 || index >= getTabCount()) {
            return;
        }

        if (!isEnabledAt(index)) {
            return;
        }

        if (index != getSelectedIndex()) {
            setSelectedIndex(index);
        }
    }

    private void cancelHoverSelection() {
        if (hoverSelectionTimer != null) {
            hoverSelectionTimer.stop();
            hoverSelectionTimer = null;
        }

        pendingHoverIndex = -1;
    }

    /**
     * Every call builds a new UI delegate, since the delegate's colors are final. An unknown name
     * gets the same colors as null but is still stored.
     */
    public void setTheme(String theme) {
        this.theme = theme;

        Color background;
        Color foreground;
        Color selectedBackground;
        Color accentColor;

        if (theme == null) {
            // Look-and-feel colors, each with a fallback when its key is missing. The accent is
            // the text color, so the selected tab's bar uses the foreground.
            background = UIManager.getColor("TabbedPane.background");
            foreground = UIManager.getColor("TabbedPane.foreground");
            selectedBackground = UIManager.getColor("TabbedPane.selected");
            accentColor = foreground;

            if (background == null) {
                background = Color.WHITE;
            }
            if (foreground == null) {
                foreground = Color.BLACK;
            }
            if (selectedBackground == null) {
                selectedBackground = background;
            }

        } else {
            // Names are compared in lower case, so "Midnight" and "midnight" give the same colors.
            // Two names share the last palette.
            switch (theme.toLowerCase()) {
                case "le-frog":
                    background = new Color(6, 45, 38);
                    foreground = new Color(220, 250, 235);
                    selectedBackground = new Color(10, 70, 58);
                    accentColor = new Color(90, 220, 150);
                    break;

                case "midnight":
                    background = new Color(38, 38, 45);
                    foreground = new Color(180, 180, 180);
                    selectedBackground = new Color(55, 55, 68);
                    accentColor = new Color(120, 170, 230);
                    break;

                case "redmond":
                    background = new Color(234, 244, 253);
                    foreground = new Color(46, 110, 158);
                    selectedBackground = new Color(210, 230, 250);
                    accentColor = new Color(46, 110, 158);
                    break;

                case "humanity":
                    background = new Color(245, 238, 230);
                    foreground = new Color(120, 80, 20);
                    selectedBackground = new Color(235, 220, 200);
                    accentColor = new Color(180, 120, 40);
                    break;

                case "ui-darkness":
                    background = new Color(57, 57, 57);
                    foreground = Color.WHITE;
                    selectedBackground = new Color(75, 75, 75);
                    accentColor = new Color(180, 180, 180);
                    break;

                case "eggplant":
                    background = new Color(202, 192, 224);
                    foreground = new Color(85, 70, 115);
                    selectedBackground = new Color(185, 170, 215);
                    accentColor = new Color(110, 80, 160);
                    break;

                case "bluesky":
                    background = new Color(185, 215, 245);
                    foreground = new Color(40, 50, 70);
                    selectedBackground = new Color(160, 200, 240);
                    accentColor = new Color(40, 120, 200);
                    break;

                case "falcon":
                case "falcon-2026":
                    background = new Color(3, 18, 28);
                    foreground = new Color(235, 250, 248);
                    selectedBackground = new Color(7, 39, 48);
                    accentColor = new Color(38, 215, 155);
                    break;

                default:
                    background = UIManager.getColor("TabbedPane.background");
                    foreground = UIManager.getColor("TabbedPane.foreground");
                    selectedBackground = UIManager.getColor("TabbedPane.selected");
                    accentColor = foreground;

                    if (background == null) {
                        background = Color.WHITE;
                    }
                    if (foreground == null) {
                        foreground = Color.BLACK;
                    }
                    if (selectedBackground == null) {
                        selectedBackground = background;
                    }
                    break;
            }
        }

        // Set before setUI; the delegate's installDefaults sets the same font and colors again
        // when it is installed.
        setBackground(background);
        setForeground(foreground);
        setFont(new Font("Segoe UI", Font.PLAIN, 14));
        setOpaque(true);

        // setUI uninstalls the old delegate and calls installDefaults on the new one. revalidate
        // then lays the tabs out again with the new insets and minimum sizes.
        setUI(new FalconTabbedPaneUI(background, foreground, selectedBackground, accentColor));

        revalidate();
        repaint();
    }

    public String getTheme() {
        return theme;
    }

    /**
     * Paints flat tabs: a plain fill behind the whole strip, a fill per tab, a 3 px accent bar on
     * the selected tab only, no focus ring, and dimmed text on unselected tabs.
     */
    private static class FalconTabbedPaneUI extends javax.swing.plaf.basic.BasicTabbedPaneUI {

        private final Color background;
        private final Color foreground;
        private final Color selectedBackground;
        private final Color accentColor;

        public FalconTabbedPaneUI(Color background, Color foreground, Color selectedBackground, Color accentColor) {
            this.background = background;
            this.foreground = foreground;
            this.selectedBackground = selectedBackground;
            this.accentColor = accentColor;
        }

        @Override
        protected void installDefaults() {
            super.installDefaults();

            // Zero insets put the tabs and content flush to the edges. tabInsets pads each tab 12
            // px top and bottom and 24 px left and right.
            tabAreaInsets = new Insets(0, 0, 0, 0);
            tabInsets = new Insets(12, 24, 12, 24);
            selectedTabPadInsets = new Insets(0, 0, 0, 0);
            contentBorderInsets = new Insets(0, 0, 0, 0);

            tabPane.setFont(new Font("Segoe UI", Font.PLAIN, 14));
            tabPane.setBackground(background);
            tabPane.setForeground(foreground);
            tabPane.setOpaque(true);
        }

        @Override
        protected void paintTabArea(Graphics g, int tabPlacement, int selectedIndex) {
            Graphics2D g2 = (Graphics2D) g.create();
            // Fills the whole pane with the background before the tabs are drawn, so gaps between
            // and after tabs show the theme color.
            g2.setColor(background);
            g2.fillRect(0, 0, tabPane.getWidth(), tabPane.getHeight());
            g2.dispose();

            super.paintTabArea(g, tabPlacement, selectedIndex);
        }

        @Override
        protected void paintTabBackground(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            Graphics2D g2 = (Graphics2D) g.create();

            if (isSelected) {
                g2.setColor(selectedBackground);
            } else {
                g2.setColor(background);
            }

            g2.fillRect(x, y, w, h);
            g2.dispose();
        }

        @Override
        protected void paintTabBorder(Graphics g, int tabPlacement, int tabIndex, int x, int y, int w, int h, boolean isSelected) {
            // Unselected tabs get no border. The bar lies on the tab's side facing the content:
            // with tabs on TOP, it covers the bottom 3 px of the tab.
            if (isSelected) {
                g.setColor(accentColor);

                if (tabPlacement == JTabbedPane.TOP) {
                    g.fillRect(x, y + h - 3, w, 3);
                } else if (tabPlacement == JTabbedPane.BOTTOM) {
                    g.fillRect(x, y, w, 3);
                } else if (tabPlacement == JTabbedPane.LEFT) {
                    g.fillRect(x + w - 3, y, 3, h);
                } else if (tabPlacement == JTabbedPane.RIGHT) {
                    g.fillRect(x, y, 3, h);
                }
            }
        }

        @Override
        protected void paintText(Graphics g, int tabPlacement, Font font, FontMetrics metrics, int tabIndex, String title, Rectangle textRect, boolean isSelected) {
            g.setFont(font);

            if (isSelected) {
                g.setColor(foreground);
            } else {
                // Unselected text uses each channel minus 35, stopped at 0. A foreground of (235,
                // 250, 248) becomes (200, 215, 213), and (40, 50, 70) becomes (5, 15, 35).
                g.setColor(new Color(
                        Math.max(0, foreground.getRed() - 35),
                        Math.max(0, foreground.getGreen() - 35),
                        Math.max(0, foreground.getBlue() - 35)
                ));
            }

            int mnemIndex = tabPane.getDisplayedMnemonicIndexAt(tabIndex);

            // textRect.y is the top of the text box, so the ascent is added to reach the baseline.
            SwingUtilities2.drawStringUnderlineCharAt(
                    tabPane,
                    g,
                    title,
                    mnemIndex,
                    textRect.x,
                    textRect.y + metrics.getAscent()
            );
        }

        @Override
        protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
            // Draws a 1 px frame in the background color around the whole pane, in place of the
            // look-and-feel's content border.
            g.setColor(background);
            g.drawRect(0, 0, tabPane.getWidth() - 1, tabPane.getHeight() - 1);
        }

        /**
         * Left empty so no focus ring is drawn on any tab.
         */
        @Override
        protected void paintFocusIndicator(Graphics g, int tabPlacement, Rectangle[] rects, int tabIndex, Rectangle iconRect, Rectangle textRect, boolean isSelected) {
        }

        @Override
        protected int calculateTabHeight(int tabPlacement, int tabIndex, int fontHeight) {
            // At least 42 px tall, and taller when the font and insets need it.
            return Math.max(42, super.calculateTabHeight(tabPlacement, tabIndex, fontHeight));
        }

        @Override
        protected int calculateTabWidth(int tabPlacement, int tabIndex, FontMetrics metrics) {
            // Adds 12 px to the computed width and enforces 110 px: a base width of 80 gives 110,
            // and one of 150 gives 162.
            return Math.max(110, super.calculateTabWidth(tabPlacement, tabIndex, metrics) + 12);
        }
    }

    /**
     * Helper that draws a string and underlines one of its characters.
     */
    private static class SwingUtilities2 {

        static void drawStringUnderlineCharAt(JComponent c, Graphics g, String text, int underlinedIndex, int x, int y) {
            if (text == null) {
                return;
            }

            // y is the baseline.
            g.drawString(text, x, y);

            // An index outside the text, such as -1 when the tab has no mnemonic, skips the
            // underline. For index 0 of "Files", the line runs 1 px below the baseline from x
            // across the width of 'F'.
            if (underlinedIndex >= 0 && underlinedIndex < text.length()) {
                FontMetrics fm = g.getFontMetrics();
                int underlineX = x + fm.stringWidth(text.substring(0, underlinedIndex));
                int underlineY = y + 1;
                int underlineWidth = fm.charWidth(text.charAt(underlinedIndex));

                g.drawLine(underlineX, underlineY, underlineX + underlineWidth, underlineY);
            }
        }
    }
}
