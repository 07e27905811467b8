/*
 * Parses a string with Double.parseDouble when constructed and records the outcome in a boolean
 * flag that callers read with isValid or override with setValid.
 */
package cl.mc3d.as4p.ui;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DoubleValidator
{
    boolean valid = false;

    public DoubleValidator(String text)
    {
        // Empty text is never parsed, so the flag keeps its false default; a null text fails here
        // on length().
        if (text.length() > 0)
        {
            try
            {
                Double.parseDouble(text);
            }
            catch (NumberFormatException e)
            {
                // the flag is raised when the text cannot be parsed as a number
                valid = true;
                // The exception's text is logged at SEVERE and not rethrown, so construction
                // always completes.
                Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.toString());
            }
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    public void setValid(boolean valid)
    {
        this.valid = valid;
    }
}
