/*
 * A JPanel that holds a centred title label. When its text is non-empty and a theme is set, it
 * paints a rounded, black-outlined gradient box behind the label. setText keeps the text field and
 * the label in step, setTheme passes the theme to the label as a non-header label, and the text
 * field alone decides whether anything is drawn.
 */
package cl.mc3d.as4p.ui;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class Summary extends JPanel
{
    private String theme = null;
    private String text = "";
    /**
     * Initialised at declaration so setText and setTheme have a label after either constructor;
     * the one-argument constructor replaces it.
     */
    private OutputLabel jlTitle = new OutputLabel("", SwingConstants.CENTER);

    public Summary()
    {
        // JPanel's default layout is already a centred FlowLayout, so both constructors centre the
        // title.
        add(this.jlTitle);
    }

    public Summary(String textLocal)
    {
        super(new FlowLayout(FlowLayout.CENTER));

        text = textLocal;
        jlTitle =  new OutputLabel(textLocal, SwingConstants.CENTER);
        add(this.jlTitle);
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        // text must stay non-null, because paintComponent calls length() on it.
        this.text = text;
        jlTitle.setText(text);
    }

    @Override
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D) g;

        // Empty text skips all drawing, so an untitled summary shows only the plain panel
        // background.
        if (text.length() > 0)
        {
            if (theme != null)
            {
                // The checks are separate ifs, but the names differ, so at most one gradient is
                // set.
                if (theme.toLowerCase().equals("eggplant"))
                {
                    //	5c5662
                    //	3d3644

                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(92, 86, 98), 230, getHeight(), new Color(61, 54, 68));
                    g2.setPaint(gpPrincipal);
                }
                if (theme.toLowerCase().equals("humanity"))
                {
                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(208, 144, 66), 230, getHeight(), new Color(203, 142, 47));
                    g2.setPaint(gpPrincipal);
                }
                if (theme.toLowerCase().equals("le-frog"))
                {
                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(97, 154, 53), 230, getHeight(), new Color(53, 101, 15));
                    g2.setPaint(gpPrincipal);
                }
                if (theme.toLowerCase().equals("midnight"))
                {
                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(68, 68, 78), 230, getHeight(), new Color(50, 50, 61));
                    g2.setPaint(gpPrincipal);
                }
                if (theme.toLowerCase().equals("ui-darkness"))
                {
                    //	4c4c4c
                    //	393939

                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(76, 76, 76), 230, getHeight(), new Color(57, 57, 57));
                    g2.setPaint(gpPrincipal);
                }
                if (theme.toLowerCase().equals("redmond"))
                {
                    //	88b6d9
                    //	66a2cf

                    GradientPaint gpPrincipal = new GradientPaint(230, 0, new Color(136, 182, 217), 230, getHeight(), new Color(102, 162, 207));
                    g2.setPaint(gpPrincipal);
                }

                // The box starts 5 pixels in from the left with corner arcs of 10; for a 200×30
                // panel it spans x 5–199 and y 0–29. A name outside the six fills with the paint
                // the Graphics already holds.
                g2.fillRoundRect(5, 0, getWidth()-5, getHeight(), 10, 10);
                // The outline colour is set after the fill, so the black never tints the gradient.
                g2.setColor(Color.black);
                // An outline of width w covers w + 1 pixels, so it is one pixel narrower and
                // shorter than the fill: for 200×30, width 194 and height 29 keep the stroke on x
                // 5–199 and y 0–29, inside the panel.
                g2.drawRoundRect(5, 0, getWidth()-6, getHeight()-1, 10, 10);
            }
        }
    }

    public String getTheme()
    {
        return theme;
    }

    public void setTheme(String theme)
    {
        this.theme = theme;
        // The label gets the same theme with header false, so its text colour follows the box
        // theme.
        jlTitle.setTheme(theme, false);
    }
}
