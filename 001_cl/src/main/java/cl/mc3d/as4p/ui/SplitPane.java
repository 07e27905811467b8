/*
 * A JSplitPane whose look comes from CustomSplitPaneUI, installed at construction.
 */
package cl.mc3d.as4p.ui;

import javax.swing.JSplitPane;

public class SplitPane extends JSplitPane
{
    public SplitPane()
    {
        this.setUI(new CustomSplitPaneUI());
    }
}
