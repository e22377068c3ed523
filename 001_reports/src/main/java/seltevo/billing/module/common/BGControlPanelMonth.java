/*
 * Picks a month by name from a combo box and a year from a spinner, starting at the current month.
 * getDay builds a Calendar on the chosen month and year, and getDateString formats its first day
 * through BGControlPanelDate.format.
 */
package seltevo.billing.module.common;

import java.awt.FlowLayout;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

/**
 * A month of a year; its date is the month's first day, dd.MM.yyyy.
 */
public class BGControlPanelMonth extends JPanel
{
    protected final JComboBox<String> month = new JComboBox<String>();
    /**
     * Years run from 1970 to 2100; the starting 2000 is replaced by the constructor's setCalendar.
     */
    protected final JSpinner year = new JSpinner(new SpinnerNumberModel(2000, 1970, 2100, 1));

    public BGControlPanelMonth()
    {
        setLayout(new FlowLayout(FlowLayout.LEFT));
        setBorder(new BGTitleBorder(" Месяц "));
        for (Month m : Month.values())
        {
            // Names are added in Month order, so a combo index equals the Calendar.MONTH value, 0
            // for the first month.
            month.addItem(m.getDisplayName(TextStyle.FULL_STANDALONE, new Locale("ru")));
        }
        // The "0" pattern shows the year without grouping separators.
        year.setEditor(new JSpinner.NumberEditor(year, "0"));
        add(month);
        add(year);
        setCalendar(new GregorianCalendar());
    }

    public void setCalendar(Calendar calendar)
    {
        month.setSelectedIndex(calendar.get(Calendar.MONTH));
        year.setValue(calendar.get(Calendar.YEAR));
    }

    /**
     * The given day of the chosen month, cut to the month's last day.
     */
    protected Calendar getDay(int day)
    {
        Calendar result = new GregorianCalendar((Integer)year.getValue(), month.getSelectedIndex(), 1);
        // Day 31 in a 30-day month gives 30, and 0 or less gives 1.
        result.set(Calendar.DAY_OF_MONTH, Math.max(1, Math.min(day, result.getActualMaximum(Calendar.DAY_OF_MONTH))));
        return result;
    }

    public String getDateString()
    {
        return BGControlPanelDate.format(getDay(1));
    }
}
