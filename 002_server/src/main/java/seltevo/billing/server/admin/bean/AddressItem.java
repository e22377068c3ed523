package seltevo.billing.server.admin.bean;

/**
 * An area, quarter or street of a city (tables address_area, address_quarter, address_street).
 */
public class AddressItem {
    private int id;
    private String title;
    private int cityId;
    private AddressCity addressCity;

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

    public AddressCity getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(AddressCity addressCity) {
        this.addressCity = addressCity;
    }
}
