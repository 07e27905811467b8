/*
 * A JPasswordField that carries an id, a use and a base; setting the use to PROHIBITED makes it
 * read-only.
 */
package cl.mc3d.as4p.ui;

import cl.mc3d.as4p.common.DefinitionOptionsBase;
import cl.mc3d.as4p.common.DefinitionOptionsUse;

import javax.swing.JPasswordField;

public class Password extends JPasswordField
{
    private String id = null;
    private DefinitionOptionsUse use;
    private DefinitionOptionsBase base;

    public Password(){}

    public Password(String text, int size)
    {
        // super(text, size) already sets the column count; the next call sets the same value
        // again.
        super(text, size);
        setColumns(size);
    }

    public DefinitionOptionsUse getUse()
    {
        return use;
    }

    public void setUse(DefinitionOptionsUse use)
    {
        this.use = use;

        // use must be non-null, since equals is called on it; values other than PROHIBITED leave
        // editability as it was.
        if (use.equals(DefinitionOptionsUse.PROHIBITED))
        {
            setEditable(false);
        }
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
    }
}
