/*
 * Holds a from date and a to date exactly as given; either one may be null.
 */
package ru.seltevo.common.model;

import java.util.Date;

public class Period {
    private Date dateFrom;
    private Date dateTo;

    public Period() {
    }

    public Period(Date dateFrom, Date dateTo) {
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
    }

    public Date getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(Date dateFrom) {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo() {
        return dateTo;
    }

    public void setDateTo(Date dateTo) {
        this.dateTo = dateTo;
    }
}
