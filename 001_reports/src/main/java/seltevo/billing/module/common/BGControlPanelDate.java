/*
 * Edits a date as text in a titled field. setDateCalendar writes a Calendar through format,
 * getDateCalendar reads the text back through parse, and getDateString re-formats the parsed
 * value, so it is either normalised text or null.
 */
package seltevo.billing.module.common;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JPanel;

/**
 * A date typed as dd.MM.yyyy; an empty or wrong text is no date.
 */
public class BGControlPanelDate extends JPanel
{
    private final BGTextField field = new BGTextField();
    private final BGTitleBorder border = new BGTitleBorder(" Дата ");

    public BGControlPanelDate()
    {
        setLayout(new GridBagLayout());
        setBorder(border);
        field.setColumns(10);
        add(field, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
    }

    public void setDateCalendar(Calendar calendar)
    {
        field.setText(format(calendar));
    }

    public Calendar getDateCalendar()
    {
        return parse(field.getText());
    }

    public String getDateString()
    {
        // Null when the text does not parse; otherwise the parsed date written again in
        // dd.MM.yyyy.
        return format(getDateCalendar());
    }

    public void setTitleBorderName(String title)
    {
        border.setTitle(title);
        // Repaint so the border is drawn with its new title.
        repaint();
    }

    /**
     * dd.MM.yyyy, null for no date.
     */
    public static String format(Calendar calendar)
    {
        return calendar == null ? null : new SimpleDateFormat("dd.MM.yyyy").format(calendar.getTime());
    }

    public static Calendar parse(String text)
    {
        // A new format on each call keeps no state shared between calls.
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        // Non-lenient parsing rejects an out-of-range day or month instead of rolling it over into
        // the next month or year.
        format.setLenient(false);
        try
        {
            Calendar result = new GregorianCalendar();
            result.setTime(format.parse(text.trim()));
            return result;
        }
        catch (ParseException | NullPointerException e)
        {
            // Catching NullPointerException covers a null text reaching trim, so null text also
            // gives no date.
            return null;
        }
    }
}
