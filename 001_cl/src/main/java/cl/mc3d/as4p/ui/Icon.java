/*
 * Loads an image from a URL string and wraps it in a Swing icon that reports the loaded image's
 * size. getImage stores the loaded icon in a field, and the width and height getters read from
 * that stored icon, so they reflect the most recent getImage call.
 */
package cl.mc3d.as4p.ui;

import java.awt.Dimension;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

public class Icon extends ImageIcon
{
    /**
     * Replaced on each getImage call with a non-null argument; returned unchanged when the
     * argument is null.
     */
    ImageIcon _imageIcon = null;
    int _iconWidth;
    int _iconHeight;

    public void Icon()
    {

    }

    @Override
    public int getIconWidth()
    {
        return _imageIcon.getIconWidth();
    }

    public void setIconWidth(int iconWidth)
    {
        this._iconWidth = iconWidth;
    }

    @Override
    public int getIconHeight()
    {
        return _imageIcon.getIconHeight();
    }

    public void setIconHeight(int iconHeight)
    {
        this._iconHeight = iconHeight;
    }

    /**
     * The URL string is parsed by java.net.URL, so a malformed string throws before anything is
     * stored.
     */
    public ImageIcon getImage(String icon, Dimension screenDimension) throws MalformedURLException
    {
        if (icon != null)
        {
            _imageIcon = new ImageIcon(new URL(icon));
            Image image = _imageIcon.getImage();

            Dimension dimension = screenDimension;
            int width = _imageIcon.getIconWidth();
            int height = _imageIcon.getIconHeight();

            // Scaling uses the image's own width and height, so the result keeps the source size
            // with smooth resampling.
            Image newimg = image.getScaledInstance(width, height, java.awt.Image.SCALE_SMOOTH);
            _imageIcon = new ImageIcon(newimg);
        }
        return _imageIcon;
    }
}
