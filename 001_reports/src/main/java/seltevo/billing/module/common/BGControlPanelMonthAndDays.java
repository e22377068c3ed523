package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Days from .. to of one month.
 */
public class BGControlPanelMonthAndDays extends BGControlPanelMonth
{
    /**
     * Both spinners allow 1 to 31 whatever the month; setDate narrows the upper one to the month's
     * real length.
     */
    private final JSpinner day1 = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
    private final JSpinner day2 = new JSpinner(new SpinnerNumberModel(31, 1, 31, 1));

    public BGControlPanelMonthAndDays()
    {
        // the month on one row, its days on the next, so that the narrow column of a card shows both
        setLayout(new GridLayout(2, 1));
        // Drops any border the BGControlPanelMonth constructor set, since it runs before this one.
        setBorder(null);
        JPanel monthRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        monthRow.add(month);
        monthRow.add(year);
        JPanel daysRow = new JPanel(new FlowLayout(FlowLayout.LEFT));
        daysRow.add(new JLabel("с"));
        daysRow.add(day1);
        daysRow.add(new JLabel("по"));
        daysRow.add(day2);
        add(monthRow);
        add(daysRow);
    }

    /**
     * The month of the date, from its first to its last day.
     */
    public void setDate(Calendar calendar)
    {
        setCalendar(calendar);
        day1.setValue(1);
        // The last day of the month given, so February 2024 gives 29 and April gives 30.
        day2.setValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    public String getDateString1()
    {
        return BGControlPanelDate.format(getDay((Integer)day1.getValue()));
    }

    public String getDateString2()
    {
        return BGControlPanelDate.format(getDay((Integer)day2.getValue()));
    }
}
