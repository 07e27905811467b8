/*
 * A JPanel strip that shows centred text in one OutputLabel and paints a vertical two-colour
 * gradient behind it for six named themes. setTheme only stores the name and paintComponent reads
 * it, so a change shows at the next repaint.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Pleca extends JPanel
{
    private String theme = null;
    private String text = "";

    /**
     * The no-argument constructor adds no label and keeps JPanel's default FlowLayout.
     */
    public Pleca(){}

    public Pleca(String textLocal)
    {
        // GridLayout(1, 1) gives the single label the whole panel, so CENTER alignment centres the
        // text across the full width.
        super(new GridLayout(1, 1));

        text = textLocal;
        // The label keeps its own default colours, because no theme is ever passed to it.
        add(new OutputLabel(textLocal, SwingConstants.CENTER));
    }

    /**
     * The paint is chosen here and fills the panel; a null or unknown theme leaves the default
     * background.
     */
    @Override
    public void paintComponent(Graphics g)
    {
        // The superclass clears the background first; Swing paints the child label after this
        // method returns, so the text lands on top of the gradient.
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        if (theme != null)
        {
            // Names are lowered before comparison, so "Le-Frog" matches "le-frog"; each branch
            // fills on its own, so a name outside the six paints nothing beyond the default
            // background.
            if (theme.toLowerCase().equals("eggplant"))
            {
                //	5c5662
                //	3d3644

                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(92, 86, 98), 230, getHeight(), new Color(61, 54, 68));
                // Both points use x = 230, so the colour is constant across the width and runs
                // from the first colour at y 0 to the second at the bottom edge.
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (theme.toLowerCase().equals("humanity"))
            {
                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(208, 144, 66), 230, getHeight(), new Color(203, 142, 47));
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (theme.toLowerCase().equals("le-frog"))
            {
                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(97, 154, 53), 230, getHeight(), new Color(53, 101, 15));
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (theme.toLowerCase().equals("midnight"))
            {
                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(68, 68, 78), 230, getHeight(), new Color(50, 50, 61));
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (theme.toLowerCase().equals("ui-darkness"))
            {
                //  4c4c4c
                //  393939

                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(76, 76, 76), 230, getHeight(), new Color(57, 57, 57));
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
            else if (theme.toLowerCase().equals("redmond"))
            {
                //  88b6d9
                //  66a2cf

                GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(136, 182, 217), 230, getHeight(), new Color(102, 162, 207));
                g2.setPaint(gpPrincipal);
                g2.fillRect(0, 0, getWidth(), getHeight());
            }
        }
    }

    public String getTheme() {
        return theme;
    }

    public void setTheme(String theme) {
        // No repaint is requested here, so the new gradient appears only when the panel is next
        // painted.
        this.theme = theme;
    }
}
