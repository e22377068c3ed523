package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JSplitPane;

/**
 * A split pane without a border; the divider starts at the given location.
 */
public class BGSplitPaneNoBorder extends JSplitPane
{
    public BGSplitPaneNoBorder(int orientation, Component left, Component right, long dividerLocation)
    {
        super(orientation, left, right);
        setBorder(null);
        // The location is in pixels; the long is narrowed to int.
        setDividerLocation((int)dividerLocation);
    }
}
