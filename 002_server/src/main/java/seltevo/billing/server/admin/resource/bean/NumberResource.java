/*
 * Holds one number of a module with its category and period, plus the contract and reserve details
 * of a use, which NumberResourceManager copies in when it builds a free, busy, reserved or
 * last-use list.
 */
package seltevo.billing.server.admin.resource.bean;

import java.util.Date;

/**
 * A number of a module from dateFrom to dateTo (null: open); the contract and reserve fields tell of a use when a list has one.
 */
public class NumberResource {
    private int id;
    /**
     * A String, though NumberResourceManager parses it to a long to compare it with range bounds.
     */
    private String number;
    /**
     * The manager's queries treat a requested category 0 as every category, so a resource stored
     * with 0 shows up only in those unfiltered lists.
     */
    private int categoryId;
    private Date dateFrom;
    private Date dateTo;
    /**
     * This and the three fields below stay null unless a manager list copies them from a use;
     * updateResource does not store them.
     */
    private String contractTitle;
    private String contractComment;
    private Date dateReserve;
    private String reserveComment;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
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
}
