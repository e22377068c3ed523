/*
 * Holds one use of part of an address resource: the resource, the using item and its contract,
 * that contract's title and comment, the address bounds and the dates. It follows the same
 * plain-property pattern as NumberResourceUse, with an address range in place of a number, and it
 * checks none of its fields.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import java.util.Date;

/**
 * A use of the addresses ip1..ip2 of a resource by an item of a contract from dateFrom to dateTo (null: open).
 */
public class IPResourceRangeUse {
    private int id;
    /**
     * Id of the address resource the use lies in; ip1 and ip2 of the use are its own bounds, not
     * those of the resource.
     */
    private int resourceId;
    private int itemId;
    private int contractId;
    /**
     * Title and comment are contract details carried next to the ids for display, held as given,
     * including null.
     */
    private String contractTitle;
    private String contractComment;
    private long ip1;
    private long ip2;
    private Date dateFrom;
    /**
     * A null end means the use has no end date.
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

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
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

    public long getIp1() {
        return ip1;
    }

    public void setIp1(long ip1) {
        this.ip1 = ip1;
    }

    public long getIp2() {
        return ip2;
    }

    public void setIp2(long ip2) {
        this.ip2 = ip2;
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
