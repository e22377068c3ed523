/*
 * Holds one contract's fields as plain properties, with no loading or checks of its own;
 * BalanceUtils.updateBalance reads only its id.
 */
package seltevo.billing.server.contract.bean;

import java.util.Date;

/**
 * A contract (table contract).
 */
public class Contract {
    private int id;
    private String title;
    private String comment;
    /**
     * A long, wide enough for the 63 group bits that ContractGroupManager.getStatMap tests in
     * contract.gr.
     */
    private long groups;
    private Date dateFrom;
    private Date dateTo;
    private int status;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getGroups() {
        return groups;
    }

    public void setGroups(long groups) {
        this.groups = groups;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
