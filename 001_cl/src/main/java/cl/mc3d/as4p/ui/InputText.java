/*
 * Builds a transparent text field that carries an identifier plus the use and base options from
 * the common definitions. Its editability depends on the use and mandatory settings: the field
 * becomes read-only only when it is marked mandatory while its use is PROHIBITED.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import javax.swing.JTextField;

public class InputText extends JTextField
{
    /**
     * Null until setId is called.
     */
    private        String                 id        = null;
    private        DefinitionOptionsUse   use;
    private        DefinitionOptionsBase  base;
    private        boolean                mandatory = false;

    public InputText()
    {
        // A non-opaque field skips painting its background, so the container behind it shows
        // through.
        setOpaque(false);
    }

    public InputText(String text)
    {
        super(text);
        setOpaque(false);
    }

    public InputText(String text, int size)
    {
        super(text);
        // Column count sets the preferred width in characters, not a limit on input length.
        setColumns(size);
        setOpaque(false);
    }

    public DefinitionOptionsUse getUse()
    {
        return use;
    }

    public void setUse(DefinitionOptionsUse use)
    {
        this.use = use;
    }

    public DefinitionOptionsBase getBase()
    {
        return base;
    }

    public void setBase(DefinitionOptionsBase base)
    {
        this.base = base;
    }

    public String getId()
    {
        return id;
    }

    /**
     * Besides storing the id, the method reads the current base, so calling setBase first gives
     * base its value here.
     */
    public void setId(String id)
    {
        this.id = id;
        String prompt = id;
        if (prompt.contains("_"))
        {
            prompt = prompt.replaceAll("_", " ");
        }

        String baseDefault = base + "";
        if (base == null)
        {
            baseDefault = "STRING";
        }
        if (baseDefault.equals("STRING"))
        {
            baseDefault = "Alfanumericos";
        }
        else if (baseDefault.equals("LONG"))
        {
            baseDefault = "Numericos Enteros";
        }
        else if (baseDefault.equals("DOUBLE"))
        {
            baseDefault = "Numericos y decimales";
        }
    }

    public boolean isMandatory()
    {
        return mandatory;
    }

    /**
     * setUse must run before this is called with true, because getUse() is dereferenced on that
     * path; with false the use is never read. Example: use PROHIBITED and mandatory true makes the
     * field non-editable, while false leaves editability as it was.
     */
    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;

        if (mandatory == true && this.getUse().equals(DefinitionOptionsUse.PROHIBITED))
        {
            this.setEditable(false);
        }
    }

}
