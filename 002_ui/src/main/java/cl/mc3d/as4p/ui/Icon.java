/*
 * Loads a picture from a URL string, scales it for the screen width and keeps the result in
 * imageIcon. The width and height getters report that stored icon, so getImage must run with a
 * non-null string before they are called.
 */
package cl.mc3d.as4p.ui;

import java.awt.Dimension;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class Icon extends ImageIcon
{
    ImageIcon imageIcon = null;
    int iconWidth;
    int iconHeight;

    public void Icon() {}

    @Override
    public int getIconWidth()
     {
         return imageIcon.getIconWidth();
     }

    public void setIconWidth(int iconWidth)
    {
        this.iconWidth = iconWidth;
    }

    @Override
    public int getIconHeight()
    {
        return imageIcon.getIconHeight();
    }

    public void setIconHeight(int iconHeight)
    {
        this.iconHeight = iconHeight;
    }

    /**
     * With a null icon nothing is loaded and the previous imageIcon, null until a first load, is
     * returned; a string that is not a valid URL throws MalformedURLException.
     */
    public ImageIcon getImage(String icon, Dimension screenDimension) throws MalformedURLException
    {
        if (icon != null)
        {
            imageIcon = new ImageIcon(new URL(icon));
            Image image = imageIcon.getImage();
            Dimension dimension = screenDimension;
            int width = imageIcon.getIconWidth();
            int height = imageIcon.getIconHeight();
            // screens narrower than 1920 px get the image scaled down proportionally
            if (dimension.getWidth() < 1920)
            {
                // A 1366-pixel-wide screen gives a factor of 1366/1920 ≈ 0.711, so a 100×50 image
                // becomes 71×36 after rounding.
                double factor = dimension.getWidth() / 1920;
                // Math.round on a double returns a long; the string round trip turns it into the
                // int that getScaledInstance needs.
                width = Integer.parseInt("" + Math.round(width * factor));
                height = Integer.parseInt("" + Math.round(height * factor));
            }
            // Screens 1920 pixels or wider keep the original size, but a scaled instance is still
            // created and wrapped.
            Image newimg = image.getScaledInstance(width,
                    height, Image.SCALE_SMOOTH);
            imageIcon = new ImageIcon(newimg);
        }

        return imageIcon;
    }
}
