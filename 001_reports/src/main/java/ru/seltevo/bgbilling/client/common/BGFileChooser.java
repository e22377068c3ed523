package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * A file chooser of a panel.
 */
public class BGFileChooser extends JFileChooser
{
    /**
     * The chooser opens in the default directory of JFileChooser.
     */
    public BGFileChooser(Component parent)
    {
        super();
    }
}
