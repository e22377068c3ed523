/*
 * Two spinners pick a start and an end hour, each held to 0..23 and starting at 0 and 23, which
 * together cover the whole day.
 */
package seltevo.billing.module.common;

import java.awt.FlowLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Hours from .. to of a day, 0..23.
 */
public class BGControlPanelHours extends JPanel
{
    private final JSpinner hour1 = new JSpinner(new SpinnerNumberModel(0, 0, 23, 1));
    private final JSpinner hour2 = new JSpinner(new SpinnerNumberModel(23, 0, 23, 1));

    public BGControlPanelHours()
    {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBorder(new BGTitleBorder(" Часы "));
        add(new JLabel("с"));
        add(hour1);
        add(new JLabel("по"));
        add(hour2);
    }

    public int getHour1()
    {
        // The number models hold Integer values, so the cast holds; nothing keeps hour1 at or
        // below hour2.
        return (Integer)hour1.getValue();
    }

    public int getHour2()
    {
        return (Integer)hour2.getValue();
    }
}
