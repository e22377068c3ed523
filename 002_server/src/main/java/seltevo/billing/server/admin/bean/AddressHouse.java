/*
 * Holds one house of the address directory as a mutable bean: the ids of its area, quarter, street
 * and city as ints, and the matching AddressItem objects, which stay null unless a caller loads
 * and sets them. The label shown for the house is built by getHouseFrac from the int number and
 * the text fraction.
 */
package seltevo.billing.server.admin.bean;

/**
 * A house of the address directory (table address_house) with its area, quarter and street when loaded.
 */
public class AddressHouse {
    /**
     * Zero until set, as nothing in this class assigns it.
     */
    private int id;
    private int areaId;
    private int quarterId;
    private int streetId;
    private int cityId;
    /**
     * The number alone as an int; a letter or other suffix is kept in frac, and getHouseFrac joins
     * the two.
     */
    private int house;
    private String frac;
    private String boxIndex;
    private int amount;
    private String comment;
    private java.util.Date date;
    private String podRange;
    /**
     * These are set apart from the ids above and never checked against them, so a caller that
     * changes areaId, quarterId or streetId must also reset the matching item.
     */
    private AddressItem addressArea;
    private AddressItem addressQuarter;
    private AddressItem addressStreet;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAreaId() {
        return areaId;
    }

    public void setAreaId(int areaId) {
        this.areaId = areaId;
    }

    public int getQuarterId() {
        return quarterId;
    }

    public void setQuarterId(int quarterId) {
        this.quarterId = quarterId;
    }

    public int getStreetId() {
        return streetId;
    }

    public void setStreetId(int streetId) {
        this.streetId = streetId;
    }

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getHouse() {
        return house;
    }

    public void setHouse(int house) {
        this.house = house;
    }

    public String getFrac() {
        return frac;
    }

    public void setFrac(String frac) {
        this.frac = frac;
    }

    public String getBoxIndex() {
        return boxIndex;
    }

    public void setBoxIndex(String boxIndex) {
        this.boxIndex = boxIndex;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public java.util.Date getDate() {
        return date;
    }

    public void setDate(java.util.Date date) {
        this.date = date;
    }

    public String getPodRange() {
        return podRange;
    }

    public void setPodRange(String podRange) {
        this.podRange = podRange;
    }

    public AddressItem getAddressArea() {
        return addressArea;
    }

    public void setAddressArea(AddressItem addressArea) {
        this.addressArea = addressArea;
    }

    public AddressItem getAddressQuarter() {
        return addressQuarter;
    }

    public void setAddressQuarter(AddressItem addressQuarter) {
        this.addressQuarter = addressQuarter;
    }

    public AddressItem getAddressStreet() {
        return addressStreet;
    }

    public void setAddressStreet(AddressItem addressStreet) {
        this.addressStreet = addressStreet;
    }

    /**
     * The number with its fraction, e.g. 12 and "а" give "12а"; a number of 0 or less gives the fraction alone.
     */
    public String getHouseFrac() {
        // A number of 0 or less is dropped and a null fraction counts as nothing, e.g. 7 with null
        // gives "7" and 0 with "b" gives "b".
        return (house > 0 ? String.valueOf(house) : "") + (frac != null ? frac : "");
    }
}
