/*
 * A Swing toggle button that takes its colours from a named theme and can also act as a file
 * picker for a linked text input. Both constructors register the button as its own action
 * listener, apply font, cursor and opacity defaults, and turn on rollover. setTheme picks four
 * colours, stores them in fields, and installs one mouse listener and one model change listener
 * that repaint the background from those fields as hover, press and selection change. When a
 * selection input is set, each action opens an open-file dialog and copies the chosen path into
 * that input.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ButtonModel;
import javax.swing.JFileChooser;
import javax.swing.JToggleButton;

public class ToggleButtonPhoenix extends JToggleButton implements ActionListener {

    private String id = null;
    private String theme = null;
    /**
     * Text input that receives the chosen file path. While it is null, clicking only toggles the
     * button and opens no dialog.
     */
    private cl.mc3d.as4p.ui.InputTextPhoenix selectionFile = null;

    /**
     * Both listeners are kept so that a later setTheme call can remove them before adding new
     * ones. They are transient, so serialization skips them.
     */
    private transient MouseAdapter themeHoverListener = null;
    private transient javax.swing.event.ChangeListener themeModelListener = null;

    /**
     * The listeners read these fields when an event arrives instead of capturing copies. They stay
     * null until setTheme runs with a non-null name.
     */
    private Color themeBg = null;
    private Color themeFg = null;
    private Color themeHover = null;
    private Color themeSelected = null;

    public ToggleButtonPhoenix() {
        super();
        super.addActionListener(this);
        initDefaults();
        // The model only reports isRollover when rollover is enabled, and the theme's change
        // listener needs that to show the hover colour.
        super.setRolloverEnabled(true);
    }

    public ToggleButtonPhoenix(String text) {
        super();
        setText(text);
        super.addActionListener(this);
        initDefaults();
        super.setRolloverEnabled(true);
        // The tooltip is set once from the constructor text, so later setText calls leave it
        // unchanged.
        super.setToolTipText(text);
    }

    private void initDefaults() {
        setFont(new Font("Segoe UI", Font.PLAIN, 14));
        setFocusPainted(false);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        setOpaque(true);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        this.theme = theme;
        // A null theme is stored but changes no colours and leaves any existing listeners in
        // place.
        if (theme == null) return;

        // Names are matched case-insensitively, so "Midnight" and "midnight" get the same palette.
        String t = theme.toLowerCase();

        // These greys apply to any name not matched below, e.g. an unknown theme gets background
        // 230,230,230 with black text.
        Color bg = new Color(230, 230, 230);
        Color fg = Color.BLACK;
        Color hover = new Color(200, 200, 200);
        Color selected = new Color(190, 190, 190);

        if (t.equals("eggplant")) {
            bg = new Color(222, 220, 224);
            fg = new Color(102, 88, 116);
            hover = new Color(200, 190, 215);
            selected = new Color(185, 175, 200);
        } else if (t.equals("le-frog")) {
            bg = new Color(167, 230, 103);
            fg = Color.BLACK;
            hover = new Color(145, 209, 64);
            selected = new Color(130, 190, 55);
        } else if (t.equals("bluesky")) {
            bg = new Color(198, 222, 255);
            fg = Color.BLACK;
            hover = new Color(170, 205, 245);
            selected = new Color(150, 190, 235);
        } else if (t.equals("humanity")) {
            bg = new Color(241, 235, 223);
            fg = Color.BLACK;
            hover = new Color(230, 223, 210);
            selected = new Color(215, 208, 195);
        } else if (t.equals("midnight")) {
            bg = new Color(38, 38, 45);
            fg = Color.WHITE;
            hover = new Color(60, 60, 70);
            selected = new Color(75, 75, 90);
        } else if (t.equals("redmond")) {
            bg = new Color(234, 244, 253);
            fg = new Color(46, 110, 158);
            hover = new Color(210, 230, 248);
            selected = new Color(190, 220, 245);
        } else if (t.equals("falcon") || t.equals("falcon-2026")) {
            bg = new Color(7, 28, 38);
            fg = new Color(235, 250, 248);
            hover = new Color(10, 52, 62);
            selected = new Color(7, 39, 48);
        }

        themeBg = bg;
        themeFg = fg;
        themeHover = hover;
        themeSelected = selected;

        // The colours are applied at once, so the button shows the theme before any mouse or model
        // event arrives.
        setBackground(bg);
        setForeground(fg);

        // Un solo listener de hover
        if (themeHoverListener != null) {
            // Without this removal, each setTheme call would stack another handler that also
            // repaints the background.
            try {
                removeMouseListener(themeHoverListener);
            } catch (Exception ex) {
            }
        }
        themeHoverListener = new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent evt) {
                // A selected button keeps its selected colour under the pointer, so hovering never
                // hides the toggle state.
                if (isSelected()) {
                    setBackground(themeSelected);
                } else {
                    setBackground(themeHover);
                }
            }

            @Override
            public void mouseExited(MouseEvent evt) {
                setBackground(isSelected() ? themeSelected : themeBg);
            }
        };
        addMouseListener(themeHoverListener);

        // Un solo ChangeListener del modelo
        if (themeModelListener != null) {
            try {
                // Removal acts on whatever model getModel returns now, which is also the model the
                // new listener is attached to below.
                getModel().removeChangeListener(themeModelListener);
            } catch (Exception ex) {
            }
        }
        themeModelListener = new javax.swing.event.ChangeListener() {
            @Override
            public void stateChanged(javax.swing.event.ChangeEvent e) {
                ButtonModel m = getModel();
                // A disabled button shows the plain theme colours whatever its pressed, selected
                // or hover state.
                if (!isEnabled()) {
                    setBackground(themeBg);
                    setForeground(themeFg);
                    return;
                }
                // The checks run in this order: pressed-and-armed, then selected, then rollover,
                // then plain. For example, an unselected button under the pointer shows the hover
                // colour, and once it is toggled on it shows the selected colour even while
                // hovered.
                if (m.isPressed() && m.isArmed()) {
                    setBackground(themeSelected);
                } else if (m.isSelected()) {
                    setBackground(themeSelected);
                } else if (m.isRollover()) {
                    setBackground(themeHover);
                } else {
                    setBackground(themeBg);
                }
            }
        };
        getModel().addChangeListener(themeModelListener);
    }

    public cl.mc3d.as4p.ui.InputTextPhoenix getSelectionFile() {
        return selectionFile;
    }

    public void setSelectionFile(cl.mc3d.as4p.ui.InputTextPhoenix selectionFile) {
        this.selectionFile = selectionFile;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (selectionFile != null) {
            // A new chooser is created for each click, so it opens in the default directory each
            // time.
            JFileChooser jf = new JFileChooser();
            if (jf.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                // Only an approved choice updates the input. Cancelling or closing the dialog
                // leaves the text unchanged.
                selectionFile.setText(jf.getSelectedFile().toString());
            }
        }
    }
}
