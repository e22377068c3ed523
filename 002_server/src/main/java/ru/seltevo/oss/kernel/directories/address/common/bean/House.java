/*
 * Holds one house of the address directory as HouseDao.list fills it. The ids and the post index
 * go to the inherited AddressHouse setters. This class adds the city id, the titles read through
 * the joins, and the amount, date, comment and pod columns.
 */
package ru.seltevo.oss.kernel.directories.address.common.bean;

import ru.seltevo.bgbilling.kernel.directory.address.AddressHouse;

/**
 * A house of the address directory with the titles of its city, area, quarter and street.
 */
public class House extends AddressHouse {
    /**
     * Taken from the street's city (street.cityid), not from the house row. It is 0 when the
     * house's street has no row, because the join leaves the column null and getInt reads null as
     * 0.
     */
    private int cityId;
    private String cityTitle;
    private String areaTitle;
    private String quarterTitle;
    private String streetTitle;
    private int amount;
    /**
     * Null when the dt column is null.
     */
    private java.util.Date date;
    private String comment;
    private String pod;

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public String getCityTitle() {
        return cityTitle;
    }

    public void setCityTitle(String cityTitle) {
        this.cityTitle = cityTitle;
    }

    public String getAreaTitle() {
        return areaTitle;
    }

    public void setAreaTitle(String areaTitle) {
        this.areaTitle = areaTitle;
    }

    public String getQuarterTitle() {
        return quarterTitle;
    }

    public void setQuarterTitle(String quarterTitle) {
        this.quarterTitle = quarterTitle;
    }

    public String getStreetTitle() {
        return streetTitle;
    }

    public void setStreetTitle(String streetTitle) {
        this.streetTitle = streetTitle;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getPod() {
        return pod;
    }

    public void setPod(String pod) {
        this.pod = pod;
    }
}
