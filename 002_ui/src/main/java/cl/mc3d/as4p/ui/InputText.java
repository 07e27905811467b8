/*
 * A JTextField that carries form metadata: an id, a use and a base from the common definitions,
 * and a mandatory flag. setMandatory makes the field read-only when it is mandatory and its use is
 * PROHIBITED.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import javax.swing.JTextField;

public class InputText extends JTextField
{
    private String id = null;
    private DefinitionOptionsUse use;
    private DefinitionOptionsBase base;
    private boolean mandatory = false;

    public InputText(){}

    public InputText(String text)
    {
        super(text);
    }
    /**
     * The column count sets the field's preferred width; the text itself is not cut to it.
     */
    public InputText(String text, int size)
    {
        super(text);
        setColumns(size);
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

    public void setId(String id)
    {
        this.id = id;

        // The id must be non-null, since contains is called on it below.
        String prompt = id;

        if (prompt.contains("_"))
        {
            prompt = prompt.replaceAll("_", " ");
        }

        String baseDefault = "" + base;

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

    public void setMandatory(boolean mandatory)
    {
        this.mandatory = mandatory;

        // getUse() is reached only when mandatory is true, so setUse must run before
        // setMandatory(true); a false argument never touches use. No path here makes the field
        // editable again.
        if (mandatory && getUse().equals(DefinitionOptionsUse.PROHIBITED))
        {
            setEditable(false);
        }
    }
}
