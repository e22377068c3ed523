package seltevo.billing.module.common;

import java.util.Calendar;

import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * Days from .. to of one month.
 */
public class BGControlPanelMonthAndDays extends BGControlPanelMonth
{
    private final JSpinner day1 = new JSpinner(new SpinnerNumberModel(1, 1, 31, 1));
    private final JSpinner day2 = new JSpinner(new SpinnerNumberModel(31, 1, 31, 1));

    public BGControlPanelMonthAndDays()
    {
        setBorder(null);
        add(new JLabel("с"));
        add(day1);
        add(new JLabel("по"));
        add(day2);
    }

    /**
     * The month of the date, from its first to its last day.
     */
    public void setDate(Calendar calendar)
    {
        setCalendar(calendar);
        day1.setValue(1);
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
