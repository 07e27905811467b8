/*
 * A JSplitPane subclass that adds no members of its own.
 */
package cl.mc3d.as4p.ui;

import javax.swing.JSplitPane;

public class SplitPane extends JSplitPane
{}
