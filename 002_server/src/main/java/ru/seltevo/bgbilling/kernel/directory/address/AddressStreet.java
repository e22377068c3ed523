package ru.seltevo.bgbilling.kernel.directory.address;

/**
 * A street of a city (table address_street).
 */
public class AddressStreet {
    private int id;
    private String title;
    private int cityId;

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

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }
}
