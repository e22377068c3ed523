/*
 * Plain holder of an address range row: every field is a property without checks, ip1 and ip2 are
 * kept as long numbers, and nothing enforces an order between the two bounds or between the two
 * dates.
 */
package seltevo.billing.server.admin.resource.bean.ip;

import java.util.Date;

/**
 * A range of addresses ip1..ip2 of a module from dateFrom to dateTo (null: open); in a list of uses itemId is the using item.
 */
public class IPResourceRange {
    private int id;
    private int categoryId;
    private long ip1;
    /**
     * Upper bound of the range, paired with ip1 as the lower one; the class accepts any pair as
     * given.
     */
    private long ip2;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Stays 0 unless it is set, as in a range that does not describe a use.
     */
    private int itemId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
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

    public int getItemId() {
        return itemId;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }
}
