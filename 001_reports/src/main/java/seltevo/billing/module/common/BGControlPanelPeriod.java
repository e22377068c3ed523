/*
 * Holds a period as two text fields on one row, "с" field "по" field, in a titled frame whose
 * title can be changed later. Dates go in and out through BGControlPanelDate: the setters format a
 * Calendar into a field, the getters parse a field's text, and the string getters parse and then
 * format again, so they give the parsed form rather than the typed text.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A period of two dates typed as dd.MM.yyyy; either may be left empty.
 */
public class BGControlPanelPeriod extends JPanel
{
    private final BGTextField field1 = new BGTextField();
    private final BGTextField field2 = new BGTextField();
    private final BGTitleBorder border = new BGTitleBorder(" Период ");

    public BGControlPanelPeriod()
    {
        setLayout(new GridBagLayout());
        setBorder(border);
        field1.setColumns(10);
        field2.setColumns(10);
        // The labels take no extra width (weightx 0) while both fields share what is left; only
        // the last field has a right inset of 5, which keeps it off the frame.
        add(new JLabel("с"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        add(field1, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        add(new JLabel("по"), new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        add(field2, new GridBagConstraints(3, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    }

    public void setDateCalendar1(Calendar calendar)
    {
        field1.setText(BGControlPanelDate.format(calendar));
    }

    public void setDateCalendar2(Calendar calendar)
    {
        field2.setText(BGControlPanelDate.format(calendar));
    }

    public Calendar getDateCalendar1()
    {
        return BGControlPanelDate.parse(field1.getText());
    }

    public Calendar getDateCalendar2()
    {
        return BGControlPanelDate.parse(field2.getText());
    }

    public String getDateString1()
    {
        return BGControlPanelDate.format(getDateCalendar1());
    }

    public String getDateString2()
    {
        return BGControlPanelDate.format(getDateCalendar2());
    }

    public void setTitleBorderName(String title)
    {
        border.setTitle(title);
        // Setting a border's title does not redraw the panel, so the repaint is needed to show the
        // new title.
        repaint();
    }
}
