/*
 * A subclass of TabbedPaneCustom from raven.tabbed whose constructor only calls the superclass.
 */
package cl.mc3d.as4p.ui;

import raven.tabbed.TabbedPaneCustom;

public class TabbedPane extends TabbedPaneCustom
{
    public TabbedPane()
    {
        super();
    }
}
