package seltevo.billing.server.admin.bean;

/**
 * A city of the address directory (table address_city) with its country when loaded.
 */
public class AddressCity {
    private int id;
    private String title;
    private int countryId;
    private AddressCountry addressCountry;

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

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public AddressCountry getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(AddressCountry addressCountry) {
        this.addressCountry = addressCountry;
    }
}
