/*
 * Formats and parses dates, and converts between Date, Calendar, java.sql.Date and Timestamp.
 * Formatting a null date gives an empty string. Parsing null, blank or unreadable text gives null.
 * Each conversion passes null through, so calls can be chained without checks.
 */
package seltevo.billing.common;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers. Dates travel as text in the form dd.MM.yyyy.
 */
public class TimeUtils {
    public static final String DATE_FORMAT = "dd.MM.yyyy";

    public static final String[] monthNames = {"Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
        "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь"};

    /**
     * A new SimpleDateFormat is built for each call, so no formatter instance is shared between
     * threads.
     */
    public static String format(Date date, String pattern) {
        return date == null ? "" : new SimpleDateFormat(pattern).format(date);
    }

    public static String format(Calendar date, String pattern) {
        return date == null ? "" : format(date.getTime(), pattern);
    }

    public static String formatDate(Date date) {
        return format(date, DATE_FORMAT);
    }

    public static String formatDate(Calendar date) {
        return format(date, DATE_FORMAT);
    }

    public static String formatFullDate(Date date) {
        return format(date, "dd.MM.yyyy HH:mm:ss");
    }

    public static String formatSQLDate(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String formatTimestamp(Timestamp time, String pattern) {
        return format(time, pattern);
    }

    /**
     * A null end prints as empty, so two null ends give " - ".
     */
    public static String formatPeriod(Date from, Date to) {
        return formatDate(from) + " - " + formatDate(to);
    }

    public static String formatPeriod(Calendar from, Calendar to) {
        return formatDate(from) + " - " + formatDate(to);
    }

    /**
     * Seconds as d hh:mm:ss.
     */
    public static String formatDeltaTime(long seconds) {
        // For example, 90061 seconds is 1 day and 3661 seconds, printed as "1 д. 01:01:01". Under
        // a day, the day part is left out.
        long days = seconds / 86400;
        String time = String.format("%02d:%02d:%02d", seconds % 86400 / 3600, seconds % 3600 / 60, seconds % 60);
        return days > 0 ? days + " д. " + time : time;
    }

    public static Date parseDate(String s, String pattern) {
        return parseDate(s, new SimpleDateFormat(pattern));
    }

    /**
     * The text is trimmed before parsing. A ParseException yields null instead of propagating, so
     * a caller cannot tell blank text from malformed text.
     */
    public static Date parseDate(String s, DateFormat format) {
        try {
            return s == null || s.trim().length() == 0 ? null : format.parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar parseCalendar(String s, String pattern) {
        return convertDateToCalendar(parseDate(s, pattern));
    }

    public static Calendar parseCalendar(String s, DateFormat format) {
        return convertDateToCalendar(parseDate(s, format));
    }

    public static Date convertStringToDate(String s) {
        return parseDate(s, DATE_FORMAT);
    }

    public static Calendar convertStringToCalendar(String s) {
        return parseCalendar(s, DATE_FORMAT);
    }

    public static java.sql.Date convertDateToSqlDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    public static Date convertSqlDateToDate(java.sql.Date date) {
        return date == null ? null : new Date(date.getTime());
    }

    public static Calendar convertDateToCalendar(Date date) {
        if (date == null) {
            return null;
        }
        // Calendar.getInstance uses the default time zone and locale.
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        return result;
    }

    public static Date convertCalendarToDate(Calendar date) {
        return date == null ? null : date.getTime();
    }

    public static java.sql.Date convertCalendarToSqlDate(Calendar date) {
        return date == null ? null : new java.sql.Date(date.getTimeInMillis());
    }

    public static Timestamp convertCalendarToTimestamp(Calendar date) {
        return date == null ? null : new Timestamp(date.getTimeInMillis());
    }

    public static Calendar convertTimestampToCalendar(Timestamp time) {
        return convertDateToCalendar(time);
    }

    public static Date getNextDay(Calendar date) {
        // Works on a clone, so the caller's calendar is not moved. Adding a day rolls over month
        // and year ends.
        Calendar result = (Calendar) date.clone();
        result.add(Calendar.DAY_OF_MONTH, 1);
        return result.getTime();
    }

    /**
     * Compares the days of two dates only.
     */
    public static boolean dateBefore(Date d1, Date d2) {
        // The yyyy-MM-dd strings compare in the same order as the days for four-digit years, so
        // the time of day is ignored. A null date formats as an empty string and so counts as
        // before any date.
        return formatSQLDate(d1).compareTo(formatSQLDate(d2)) < 0;
    }

    /**
     * Is the day within [from, to]; a null end is open.
     */
    public static boolean dateInRange(Calendar date, Calendar from, Calendar to) {
        // The date itself must not be null. Both ends are inclusive and, as in dateBefore, only
        // the day is compared.
        String d = formatSQLDate(date.getTime());
        return (from == null || formatSQLDate(from.getTime()).compareTo(d) <= 0)
            && (to == null || d.compareTo(formatSQLDate(to.getTime())) <= 0);
    }
}
