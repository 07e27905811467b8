/*
 * Swing radio button that draws its own look. paintComponent fills a rounded background chosen
 * from the pressed, hover and selected states, then draws a 16 px circle with a dot when selected,
 * and only then lets the superclass paint the text. setTheme maps a name to eight colors that both
 * painters use, and it sets the foreground. init, updateUI and setEnabled keep look-and-feel
 * painting off and keep the foreground and cursor in step with the enabled state. A mouse listener
 * keeps a hover flag, and getIcon returns a blank icon, so the text is laid out after the painted
 * circle.
 */
package cl.mc3d.as4p.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JRadioButton;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * RadioButtonPhoenix
 *
 * Custom RadioButton de AS4P con estilo Phoenix para Swing.
 *
 * Características:
 * - Estados: normal, hover, pressed, disabled y selected.
 */
public class RadioButtonPhoenix extends JRadioButton {

    /**
     * Read by init and updateUI. The superclass constructor calls updateUI before this initializer
     * runs, so at that moment this field is still null and every color field is null too; init
     * then applies this default.
     */
    private String theme = "redmond";

    private Color normalBackground;
    private Color hoverBackground;
    private Color selectedBackground;
    private Color foregroundColor;
    private Color radioBorderColor;
    private Color radioFillColor;
    private Color radioInnerColor;
    private Color disabledForegroundColor;

    /**
     * Set by the listener added in init. paintBackground treats this flag and the model's rollover
     * flag alike, so either one gives the hover color.
     */
    private boolean mouseOver = false;

    public RadioButtonPhoenix() {
        super();
        init();
    }

    public RadioButtonPhoenix(String text) {
        super(text);
        init();
    }

    public RadioButtonPhoenix(String text, boolean selected) {
        super(text, selected);
        init();
    }

    public RadioButtonPhoenix(Icon icon) {
        super(icon);
        init();
    }

    public RadioButtonPhoenix(Icon icon, boolean selected) {
        super(icon, selected);
        init();
    }

    public RadioButtonPhoenix(String text, Icon icon) {
        super(text, icon);
        init();
    }

    public RadioButtonPhoenix(String text, Icon icon, boolean selected) {
        super(text, icon, selected);
        init();
    }

    private void init() {
        // With no opaque fill and no look-and-feel content, border or focus painting, only the
        // rounded shape from paintBackground shows, and the parent shows through its corners.
        setOpaque(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);

        setHorizontalAlignment(SwingConstants.LEFT);
        setHorizontalTextPosition(SwingConstants.RIGHT);
        setIconTextGap(8);

        setFont(new Font("Segoe UI", Font.PLAIN, 14));
        // The 8 px left inset matches x = 8 in paintRadio, so the painted circle sits exactly over
        // the 16 px blank icon; with the 8 px gap, the text starts at 8 + 16 + 8 = 32 px.
        setBorder(new EmptyBorder(5, 8, 5, 8));
        setCursor(new Cursor(Cursor.HAND_CURSOR));

        // Fills the color fields for the first time; until this call they are null.
        setTheme(theme);

        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(java.awt.event.MouseEvent e) {
                mouseOver = true;
                repaint();
            }

            @Override
            public void mouseExited(java.awt.event.MouseEvent e) {
                mouseOver = false;
                repaint();
            }
        });
    }

    public void setTheme(String theme) {
        // Null or blank names fall back to the default. The matching below ignores case but not
        // surrounding spaces, so " eggplant" is stored as given yet gets the final palette.
        if (theme == null || theme.trim().length() == 0) {
            theme = "redmond";
        }

        this.theme = theme;

        if ("eggplant".equalsIgnoreCase(theme)) {
            normalBackground = new Color(63, 43, 74);
            hoverBackground = new Color(92, 64, 107);
            selectedBackground = new Color(118, 82, 138);
            foregroundColor = new Color(245, 238, 250);
            radioBorderColor = new Color(180, 135, 200);
            radioFillColor = new Color(210, 170, 230);
            radioInnerColor = new Color(63, 43, 74);
            disabledForegroundColor = new Color(150, 135, 160);

        } else if ("le-frog".equalsIgnoreCase(theme)) {
            normalBackground = new Color(54, 94, 43);
            hoverBackground = new Color(76, 130, 60);
            selectedBackground = new Color(106, 170, 80);
            foregroundColor = new Color(245, 255, 238);
            radioBorderColor = new Color(150, 210, 110);
            radioFillColor = new Color(200, 245, 150);
            radioInnerColor = new Color(54, 94, 43);
            disabledForegroundColor = new Color(150, 170, 140);

        } else if ("bluesky".equalsIgnoreCase(theme)) {
            normalBackground = new Color(215, 235, 250);
            hoverBackground = new Color(185, 220, 245);
            selectedBackground = new Color(145, 200, 235);
            foregroundColor = new Color(20, 55, 85);
            radioBorderColor = new Color(60, 145, 200);
            radioFillColor = new Color(20, 110, 175);
            radioInnerColor = Color.WHITE;
            disabledForegroundColor = new Color(120, 145, 160);

        } else if ("humanity".equalsIgnoreCase(theme)) {
            normalBackground = new Color(246, 232, 215);
            hoverBackground = new Color(235, 205, 175);
            selectedBackground = new Color(220, 165, 110);
            foregroundColor = new Color(80, 45, 25);
            radioBorderColor = new Color(190, 120, 60);
            radioFillColor = new Color(170, 85, 30);
            radioInnerColor = Color.WHITE;
            disabledForegroundColor = new Color(150, 120, 95);

        } else if ("midnight".equalsIgnoreCase(theme)) {
            normalBackground = new Color(30, 36, 48);
            hoverBackground = new Color(45, 55, 72);
            selectedBackground = new Color(60, 78, 105);
            foregroundColor = new Color(235, 242, 250);
            radioBorderColor = new Color(100, 185, 255);
            radioFillColor = new Color(100, 185, 255);
            radioInnerColor = new Color(24, 24, 31);
            disabledForegroundColor = new Color(130, 140, 150);

        } else if ("falcon".equalsIgnoreCase(theme) || "falcon-2026".equalsIgnoreCase(theme)) {
            normalBackground = new Color(3, 18, 28);
            hoverBackground = new Color(8, 42, 50);
            selectedBackground = new Color(10, 65, 60);
            foregroundColor = new Color(235, 250, 248);
            radioBorderColor = new Color(155, 180, 190);
            radioFillColor = new Color(38, 215, 155);
            radioInnerColor = new Color(3, 18, 28);
            disabledForegroundColor = new Color(115, 135, 145);

        } else {
            // Any name not matched above, including the default name, gets this palette.
            normalBackground = new Color(235, 242, 250);
            hoverBackground = new Color(210, 228, 245);
            selectedBackground = new Color(185, 215, 240);
            foregroundColor = new Color(30, 45, 65);
            radioBorderColor = new Color(80, 140, 200);
            radioFillColor = new Color(40, 110, 190);
            radioInnerColor = Color.WHITE;
            disabledForegroundColor = new Color(130, 130, 130);
        }

        // Chooses the color from the current enabled state, so a theme change on a disabled button
        // keeps the dimmed text.
        setForeground(isEnabled() ? foregroundColor : disabledForegroundColor);
        repaint();
    }

    public String getTheme() {
        return theme;
    }

    @Override
    public void updateUI() {
        // Reapplies the painting flags and the palette after the superclass installs a new UI
        // delegate. The null check covers the call made during superclass construction, before the
        // theme field is set.
        super.updateUI();

        setOpaque(false);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorderPainted(false);

        if (theme != null) {
            setTheme(theme);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The text color and cursor follow the state; a disabled button shows the default cursor.
        if (enabled) {
            setForeground(foregroundColor);
            setCursor(new Cursor(Cursor.HAND_CURSOR));
        } else {
            setForeground(disabledForegroundColor);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        repaint();
    }

    @Override
    public void setSelected(boolean selected) {
        // Repaints so the dot and the selected background change at once.
        super.setSelected(selected);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Drawing happens on a copy so the antialiasing hint does not reach the superclass
        // painting. The copy is released in finally even if a painter throws.
        Graphics2D g2 = (Graphics2D) g.create();

        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            paintBackground(g2);
            paintRadio(g2);

        } finally {
            g2.dispose();
        }

        // Called last so the text is drawn over the background and circle. Content-area filling is
        // off, so it paints no background over them.
        super.paintComponent(g);
    }

    private void paintBackground(Graphics2D g2) {
        // A disabled button gets no background at all, whatever its state.
        if (!isEnabled()) {
            return;
        }

        Color bg = null;

        // The order sets priority: pressed, then hover, then selected. An unselected button that
        // is neither pressed nor hovered stays transparent.
        if (getModel().isPressed()) {
            bg = selectedBackground;
        } else if (mouseOver || getModel().isRollover()) {
            bg = hoverBackground;
        } else if (isSelected()) {
            bg = selectedBackground;
        }

        if (bg != null) {
            g2.setColor(bg);
            // Inset 2 px on each side, with 10 px rounded corners.
            g2.fillRoundRect(2, 2, getWidth() - 4, getHeight() - 4, 10, 10);
        }
    }

    private void paintRadio(Graphics2D g2) {
        int size = 16;
        int x = 8;
        // Centers the circle vertically; for a 30 px tall button, y = (30 - 16) / 2 = 7.
        int y = (getHeight() - size) / 2;

        Color border = isEnabled() ? radioBorderColor : disabledForegroundColor;
        Color fill = isEnabled() ? radioFillColor : disabledForegroundColor;

        g2.setStroke(new BasicStroke(1.6f));

        g2.setColor(border);
        g2.drawOval(x, y, size, size);

        if (isSelected()) {
            g2.setColor(fill);
            // Inset 4 px on each side, giving an 8 px dot centered in the 16 px circle.
            g2.fillOval(x + 4, y + 4, size - 8, size - 8);
        }
    }

    /**
     * A blank 16 px icon takes the place of the look-and-feel radio icon (a null icon would let
     * the look and feel paint its own), so only the painted circle appears, in the icon's slot.
     */
    @Override
    public Icon getIcon() {
        return BLANK_ICON;
    }

    /**
     * Paints nothing. Its 16 x 16 size reserves the slot where paintRadio draws a circle of the
     * same size.
     */
    private static final Icon BLANK_ICON = new Icon() {
        public void paintIcon(Component c, Graphics g, int x, int y) {
        }

        public int getIconWidth() {
            return 16;
        }

        public int getIconHeight() {
            return 16;
        }
    };

    @Override
    public Icon getSelectedIcon() {
        // No separate selected icon is supplied; selection shows only through the dot from
        // paintRadio.
        return null;
    }
}
