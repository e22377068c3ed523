/*
 * Holds one stored error record: month, marker, subject and text are fixed by the constructor,
 * while id and registration time have setters.
 */
package seltevo.billing.server.admin.errorlog.bean;

import java.util.Date;

/**
 * One row of periodic_errors: the errors of one recalculation of a month.
 */
public class PeriodicProcessErrorMessage
{
    /**
     * Stays 0 until setId is called.
     */
    private int id;

    private Date month;

    private String marker;

    private String subject;

    /**
     * Unlike the other fields it is package-private, so code in the same package can change it
     * directly.
     */
    String text;

    /**
     * Defaults to the moment the object is built, unless setRegistrationTime replaces it.
     */
    private Date registrationTime = new Date();

    public PeriodicProcessErrorMessage(Date month, String marker, String subject, String text)
    {
        this.month = month;
        this.marker = marker;
        this.subject = subject;
        this.text = text;
    }

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public Date getMonth()
    {
        return month;
    }

    public String getMarker()
    {
        return marker;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getText()
    {
        return text;
    }

    public Date getRegistrationTime()
    {
        return registrationTime;
    }

    public void setRegistrationTime(Date registrationTime)
    {
        this.registrationTime = registrationTime;
    }
}
