/*
 * Holds one row of a module's number use table together with the title and comment of the contract
 * it points to, as NumberResourceUseManager.getResourceUse fills it; every field is a plain
 * property with no checks or defaults.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * A use of a number by a contract: reserved from dateReserve, used from dateFrom to dateTo (null: open).
 */
public class NumberResourceUse {
    private int id;
    /**
     * Id of the number resource the use belongs to (column resource_id); 0 is that column's
     * default.
     */
    private int resourceId;
    private String number;
    /**
     * Contract id from column cid; the title and comment below come from a left join on it, so
     * they are null when no contract row matches.
     */
    private int contractId;
    private String contractTitle;
    private String contractComment;
    /**
     * The manager orders uses and tests their lower bound by this date, falling back to dateFrom
     * when it is null.
     */
    private Date dateReserve;
    private String reserveComment;
    private Date dateFrom;
    /**
     * A null end counts as reaching past any upper bound in checkResourceOutRange.
     */
    private Date dateTo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getResourceId() {
        return resourceId;
    }

    public void setResourceId(int resourceId) {
        this.resourceId = resourceId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getContractId() {
        return contractId;
    }

    public void setContractId(int contractId) {
        this.contractId = contractId;
    }

    public String getContractTitle() {
        return contractTitle;
    }

    public void setContractTitle(String contractTitle) {
        this.contractTitle = contractTitle;
    }

    public String getContractComment() {
        return contractComment;
    }

    public void setContractComment(String contractComment) {
        this.contractComment = contractComment;
    }

    public Date getDateReserve() {
        return dateReserve;
    }

    public void setDateReserve(Date dateReserve) {
        this.dateReserve = dateReserve;
    }

    public String getReserveComment() {
        return reserveComment;
    }

    public void setReserveComment(String reserveComment) {
        this.reserveComment = reserveComment;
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
